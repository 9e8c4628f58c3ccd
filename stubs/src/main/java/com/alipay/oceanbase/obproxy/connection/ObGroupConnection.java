/*
 * Stand-in for the proxy client's group connection (the proxy client of the target database is
 * not used here): a connection of the group data source's pool that also knows the server it is
 * open on.
 */
package com.alipay.oceanbase.obproxy.connection;

import com.alipay.oceanbase.obproxy.data.ObServerAddr;

import java.sql.Connection;

import lombok.experimental.Delegate;

public class ObGroupConnection implements Connection {
    @Delegate(types = Connection.class)
    private final Connection connection;
    private final ObServerAddr serverAddr;

    public ObGroupConnection(Connection connection, ObServerAddr serverAddr) {
        this.connection = connection;
        this.serverAddr = serverAddr;
    }

    public ObServerAddr getServerAddr() {
        return serverAddr;
    }
}
