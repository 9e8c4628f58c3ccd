package com.veldevel.tools.loaddump.loader.partition;

import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.common.model.TableInfo;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * Treats every table as a non-partitioned table with partition id 0 and a placeholder leader server.
 */
public class DummyPartitionCalculator implements PartitionCalculator {

    /**
     * Every record maps to partition 0, the same id that calculatePartIdForNonPartitionTable
     * returns, so all rows go to a single group.
     */
    @Override
    public Long calculatePartIdForRecord(@NonNull Record record, @NonNull TableInfo tableInfo,
            Map<String, Integer> fieldIndexMapping) {
        return 0L;
    }

    @Override
    public boolean isPartitionTable(@NonNull TableInfo tableInfo) {
        return false;
    }

    @Override
    public Long calculatePartIdForNonPartitionTable(@NonNull TableInfo tableInfo) {
        return 0L;
    }

    @Override
    public String getLeaderServer(@NonNull String table, @NonNull Long partId) {
        return "0.0.0.0";
    }

    @Override
    public Map<String, Map<Long, String>> getTableName2PartId2LeaderServer(@NonNull Set<String> tableNames) {
        // Each requested table gets a one-entry map from 0 to the placeholder. Duplicate names
        // cannot occur here because the input is a Set.
        return tableNames.stream().collect(Collectors.toMap(s -> s, s -> Collections.singletonMap(0L, "0.0.0.0")));
    }
}
