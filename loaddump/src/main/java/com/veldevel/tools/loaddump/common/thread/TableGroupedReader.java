/*
 * Runs a task and then always notifies the listener, even if the task threw; any listener
 * exception is discarded, so the task's own exception still propagates.
 */
package com.veldevel.tools.loaddump.common.thread;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class TableGroupedReader implements Runnable {

    @NonNull
    private final Runnable target;
    @NonNull
    private final TableGroupedReaderListener listener;

    @Override
    public void run() {
        try {
            target.run();
        } finally {
            try {
                listener.onComplete();
            } catch (Exception e) {
                // eat it
            }
        }
    }

}
