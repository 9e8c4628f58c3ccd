package com.veldevel.partition.calculator.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One replica of a partition: where it lives and its role.
 */
@Getter
@Setter
@ToString
public class ReplicaLocation {

    /**
     * All three fields stay null until set, so callers should check isValid before reading addr or
     * role.
     */
    private ObServerAddr addr;
    private ObServerRole role;
    private ObReplicaType replicaType;

    /**
     * Any replica type, UNKNOWN too, is accepted: only the address and the role are needed.
     */
    public boolean isValid() {
        return addr != null && addr.isValid() && role != null && role != ObServerRole.INVALID;
    }
}
