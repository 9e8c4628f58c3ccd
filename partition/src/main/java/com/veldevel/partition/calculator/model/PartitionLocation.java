/*
 * Collects one partition's replicas and finds its leader by scanning them in insertion order for
 * the LEADER role; the first match wins, and with none the leader address is null.
 */
package com.veldevel.partition.calculator.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The replicas of one partition (or tablet).
 */
@Getter
@Setter
@ToString
public class PartitionLocation {

    private Long partId;
    private long schemaVersion;
    /**
     * Starts empty with room for three; addReplica appends as given, with no check of validity or
     * duplicates.
     */
    private List<ReplicaLocation> replicas = new ArrayList<>(3);

    public void addReplica(ReplicaLocation replica) {
        replicas.add(replica);
    }

    public boolean existLeader() {
        return getLeader() != null;
    }

    /**
     * @return the leader's "ip:port", or null without a leader
     */
    public String getLeaderAddress() {
        ReplicaLocation leader = getLeader();
        return leader == null ? null : leader.getAddr().toString();
    }

    private ReplicaLocation getLeader() {
        for (ReplicaLocation replica : replicas) {
            if (replica.getRole() == ObServerRole.LEADER) {
                return replica;
            }
        }
        return null;
    }
}
