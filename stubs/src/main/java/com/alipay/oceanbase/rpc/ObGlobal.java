/*
 * Stand-in for the direct-load RPC client's global settings (the target database's RPC client is
 * not used here): the server version the caller found, as one number.
 */
package com.alipay.oceanbase.rpc;

public final class ObGlobal {

    /** Server version set by the caller (see calcVersion); 0 until it is set. */
    public static volatile long OB_VERSION = 0L;

    private ObGlobal() {}

    /**
     * Packs a four-part version into one comparable number: 4.2.1.0 is greater than 4.2.0.9.
     */
    public static long calcVersion(int major, short minor, byte majorPatch, byte minorPatch) {
        return ((long) major << 32) | ((long) (minor & 0xffff) << 16) | ((majorPatch & 0xff) << 8)
                | (minorPatch & 0xff);
    }
}
