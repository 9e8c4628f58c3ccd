/*
 * Stand-in for the direct-load RPC client's statement future: the outcome of a begin or commit.
 * The JDBC work behind it is done before the future is handed out, so it is always done.
 */
package com.alipay.oceanbase.rpc.direct_load.future;

import com.alipay.oceanbase.rpc.direct_load.ObDirectLoadException;

public final class ObDirectLoadStatementFuture {

    private final ObDirectLoadException cause;

    private ObDirectLoadStatementFuture(ObDirectLoadException cause) {
        this.cause = cause;
    }

    public static ObDirectLoadStatementFuture succeeded() {
        return new ObDirectLoadStatementFuture(null);
    }

    public static ObDirectLoadStatementFuture failed(ObDirectLoadException cause) {
        return new ObDirectLoadStatementFuture(cause);
    }

    public boolean isDone() {
        return true;
    }

    public void await() {
        // already done
    }

    public boolean isSuccess() {
        return cause == null;
    }

    /** The failure, or null after a success. */
    public ObDirectLoadException cause() {
        return cause;
    }
}
