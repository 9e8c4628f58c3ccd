/*
 * Stand-in for the direct-load RPC client's entry point: hands out connection builders.
 */
package com.alipay.oceanbase.rpc.direct_load;

public final class ObDirectLoadManager {

    private ObDirectLoadManager() {}

    public static ObDirectLoadConnection.Builder getConnectionBuilder() {
        return new ObDirectLoadConnection.Builder();
    }
}
