/*
 * Contract the loader uses to route rows: compute a partition id for a record or for a
 * non-partitioned table, tell whether a table is partitioned, and look up the leader server
 * address for a table partition.
 */
package com.veldevel.tools.loaddump.loader.partition;

import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.common.model.TableInfo;

import java.util.Map;
import java.util.Set;

import lombok.NonNull;

public interface PartitionCalculator {

    Long calculatePartIdForRecord(@NonNull Record record, @NonNull TableInfo tableInfo,
            Map<String, Integer> fieldIndexMapping);

    boolean isPartitionTable(@NonNull TableInfo tableInfo);

    Long calculatePartIdForNonPartitionTable(@NonNull TableInfo tableInfo);

    String getLeaderServer(@NonNull String table, @NonNull Long partId);

    Map<String, Map<Long, String>> getTableName2PartId2LeaderServer(@NonNull Set<String> tableNames);

}
