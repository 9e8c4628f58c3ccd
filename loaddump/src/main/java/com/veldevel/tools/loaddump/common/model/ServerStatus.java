/*
 * Renders per-table, per-partition load statuses as a text report for the log. Within each table,
 * partitions are grouped by their leader server, so each leader prints one line with its merge
 * flag, memory percent, load mode and the ids of the partitions it leads. toString builds the
 * report afresh on each call, and log writes it at info level.
 */
package com.veldevel.tools.loaddump.common.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerStatus {

    private static final Logger log = LoggerFactory.getLogger(ServerStatus.class);

    static final String TITLE = "\n\n(OceanBase Server Status)";
    static final String FORMAT =
            "\n\tLeader Server: %s \t Merge Status: %s \t Mem Used Ratio: %s \t Load Mode: %s \t Partition: [%s] ";
    static final String HORIZEN_LINE =
            "\n-----------------------------------------------------------------------------------------------------------------\n";

    // { table: { partitionId: LoadStatus } }
    private Map<String, Map<Long, LoadStatus>> loadStatusMap;
    // 业务无对memTable的查询权限
    private boolean noAuthOnMonitorMemTable;

    /**
     * Only the outer map is wrapped as an unmodifiable view. The inner maps and LoadStatus objects
     * stay shared with the caller, so later changes to them show up in the next report.
     */
    public ServerStatus(Map<String, Map<Long, LoadStatus>> loadStatusMap,
            boolean noAuthOnMonitorMemTable) {
        this.loadStatusMap = Collections.unmodifiableMap(loadStatusMap);
        this.noAuthOnMonitorMemTable = noAuthOnMonitorMemTable;
    }

    public ServerStatus(Map<String, Map<Long, LoadStatus>> loadStatusMap) {
        this(loadStatusMap, false);
    }

    @Override
    public String toString() {
        // A null or empty map, or a missing permission to read memory tables, yields the fixed
        // placeholder instead of a report.
        if (MapUtils.isEmpty(loadStatusMap) || noAuthOnMonitorMemTable) {
            return "No Server Status";
        }
        StringBuilder builder = new StringBuilder(256);
        builder.append(TITLE).append(HORIZEN_LINE);

        for (Map.Entry<String, Map<Long, LoadStatus>> e1 : loadStatusMap.entrySet()) {
            builder.append("Table: \"").append(e1.getKey()).append("\"\n");

            Set<Map.Entry<Long, LoadStatus>> loadStatusMapSet = e1.getValue().entrySet();
            Map<String, LeaderStatus> leaderStatusMap = new LinkedHashMap<>();
            try {
                for (Map.Entry<Long, LoadStatus> e2 : loadStatusMapSet) {

                    // 按 Leader 归并分区
                    String leaderServer = e2.getValue().getLeaderServer();
                    // Leaders are kept in first-seen order. The status shown for a leader is that
                    // of the last partition seen for it. With partitions 1 and 2 both on leader A,
                    // the line for A shows partition 2's status and "1,2".
                    leaderStatusMap.putIfAbsent(leaderServer, new LeaderStatus());
                    LeaderStatus loadStatus = leaderStatusMap.get(leaderServer);
                    loadStatus.setLoadStatus(e2.getValue());
                    loadStatus.getPartitionIds().add(e2.getKey());
                }

                for (Map.Entry<String, LeaderStatus> entry : leaderStatusMap.entrySet()) {
                    LoadStatus status = entry.getValue().getLoadStatus();
                    builder.append(String.format(FORMAT, entry.getKey(),
                            status.isMerging(), status.getMemUsedPercent(),
                            status.getLoadMode(),
                            entry.getValue().getPartitionIdsString()));
                }
            } finally {
                leaderStatusMap.clear();
            }

            builder.append("\n\n");
        }
        builder.append("\n");
        return builder.toString();
    }

    public void log() {
        // Only emptiness is checked here, so when the permission flag is set the placeholder text
        // is still logged.
        if (MapUtils.isNotEmpty(loadStatusMap)) {
            log.info(toString());
        }
    }

    /**
     * Collects one leader's partition ids in insertion order, together with the status to print
     * for that leader.
     */
    static class LeaderStatus {

        private final Set<Long> partitionIds = new LinkedHashSet<>();
        private LoadStatus loadStatus;

        public String getPartitionIdsString() {
            return partitionIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        }

        public Set<Long> getPartitionIds() {
            return partitionIds;
        }

        public LoadStatus getLoadStatus() {
            return loadStatus;
        }

        public void setLoadStatus(LoadStatus loadStatus) {
            this.loadStatus = loadStatus;
        }
    }


    /**
     * Leaves the map null. toString then returns the placeholder, since MapUtils.isEmpty treats
     * null as empty.
     */
    public ServerStatus() {

    }

    public Map<String, Map<Long, LoadStatus>> getLoadStatusMap() {
        return loadStatusMap;
    }

    public boolean isNoAuthOnMonitorMemTable() {
        return noAuthOnMonitorMemTable;
    }
}
