/*
 * Stand-in for the direct-load RPC client's duplicate-key action. Here it chooses the statement
 * the rows are written with: STOP_ON_DUP as INSERT (a duplicate key fails the write), REPLACE as
 * REPLACE, IGNORE as INSERT IGNORE.
 */
package com.alipay.oceanbase.rpc.protocol.payload.impl;

public enum ObLoadDupActionType {
    STOP_ON_DUP("INSERT"),
    REPLACE("REPLACE"),
    IGNORE("INSERT IGNORE");

    private final String verb;

    ObLoadDupActionType(String verb) {
        this.verb = verb;
    }

    /** The statement verb rows are written with. */
    public String getVerb() {
        return verb;
    }
}
