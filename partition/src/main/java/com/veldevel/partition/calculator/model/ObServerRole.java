package com.veldevel.partition.calculator.model;

/**
 * Role of a replica as the proxy views number it (role=1 is the leader).
 */
public enum ObServerRole {

    INVALID(0),
    LEADER(1),
    FOLLOWER(2);

    private final int index;

    ObServerRole(int index) {
        this.index = index;
    }

    public static ObServerRole getRole(int index) {
        // Code 0 and any code other than 1 or 2 give INVALID, which ReplicaLocation.isValid
        // rejects.
        for (ObServerRole role : values()) {
            if (role.index == index) {
                return role;
            }
        }
        return INVALID;
    }
}
