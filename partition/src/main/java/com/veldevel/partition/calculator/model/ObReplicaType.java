package com.veldevel.partition.calculator.model;

/**
 * Replica kinds by the server's replica type code; any other code is UNKNOWN.
 */
public enum ObReplicaType {

    FULL(0),
    LOGONLY(5),
    READONLY(16),
    UNKNOWN(-1);

    private final int index;

    ObReplicaType(int index) {
        this.index = index;
    }

    public static ObReplicaType getObReplicaType(int index) {
        // Codes are unique. A code of -1 matches UNKNOWN itself, and any unlisted code falls
        // through to UNKNOWN as well.
        for (ObReplicaType type : values()) {
            if (type.index == index) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
