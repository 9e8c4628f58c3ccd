/*
 * Callback through which a wrapped reader reports that it has finished.
 */
package com.veldevel.tools.loaddump.common.thread;

interface TableGroupedReaderListener {

    void onComplete();

}
