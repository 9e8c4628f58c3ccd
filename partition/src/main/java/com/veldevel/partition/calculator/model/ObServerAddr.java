/*
 * Keeps an immutable ip and port; isValid needs the ip to pass CommonUtils.isIpValid and a port
 * above zero, and toString joins them as ip:port.
 */
package com.veldevel.partition.calculator.model;

import com.veldevel.partition.calculator.utils.CommonUtils;

import lombok.Getter;

/**
 * A server address, written "ip:port".
 */
@Getter
public class ObServerAddr {

    private final String ip;
    private final long port;

    public ObServerAddr(String ip, long port) {
        this.ip = ip;
        this.port = port;
    }

    public boolean isValid() {
        return CommonUtils.isIpValid(ip) && port > 0;
    }

    @Override
    public String toString() {
        return ip + ":" + port;
    }
}
