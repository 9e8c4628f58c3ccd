/*
 * Stand-in for the direct-load RPC client's failure type: wraps what the JDBC work raised.
 */
package com.alipay.oceanbase.rpc.direct_load;

public class ObDirectLoadException extends Exception {

    private static final long serialVersionUID = 1L;

    public ObDirectLoadException(String message) {
        super(message);
    }

    public ObDirectLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
