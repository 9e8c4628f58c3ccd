/*
 * Stand-in for the proxy client's server address (the proxy client of the target database is not
 * used here): the IP and SQL port of one database server.
 */
package com.alipay.oceanbase.obproxy.data;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class ObServerAddr {
    private final String ip;
    private final int port;

    public ObServerAddr(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public String toString() {
        return ip + ":" + port;
    }
}
