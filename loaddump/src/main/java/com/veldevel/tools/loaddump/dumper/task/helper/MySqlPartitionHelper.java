/*
 * Supplies MySQL-mode SQL over the internal oceanbase tables for the abstract helper, finding a
 * table by name and database, then listing its partitions by table_id. Partition names come from
 * one LEFT JOIN of __all_part and __all_sub_part, folded into a map from each partition to its set
 * of sub-partitions.
 */
package com.veldevel.tools.loaddump.dumper.task.helper;

import com.google.common.collect.Sets;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.jdbc.JdbcExecutor;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class MySqlPartitionHelper extends AbstractPartitionHelper{
    static final String QUERY_TABLE_PARTITIONS_LEVEL_MYSQL_1 = "select t.table_id,t.part_level from oceanbase.__all_table t,oceanbase.__all_database d where t.table_name=? and d.database_name=? and t.database_id=d.database_id";
    static final String QUERY_TABLE_PARTITIONS_LEVEL_MYSQL_2 = "select t.table_id, t.part_level from oceanbase.__all_table_v2 t,oceanbase.__all_database d where t.table_name=? and d.database_name=? and t.database_id=d.database_id";
    static final String QUERY_TABLE_PARTITIONS_MYSQL = "select part_name from oceanbase.__all_part where table_id=?";
    static final String QUERY_TABLE_SUB_PARTITIONS_MYSQL = "select sub_part_name as part_name from oceanbase.__all_sub_part where table_id=?";
    static final String QUERY_ALL_PARTITION_NAMES =
            "SELECT p.part_name, sp.sub_part_name FROM oceanbase.__all_part p "
            + "LEFT JOIN oceanbase.__all_sub_part sp ON p.part_id = sp.part_id AND p.table_id = sp.table_id "
            + "WHERE p.table_id = ?";
    public MySqlPartitionHelper(ConnectionKey connectionKey) {
        super(connectionKey);
    }

    @Override
    protected String getQueryPartitionLevelSql() {
        // __all_table serves when isPreviousV2270 holds or from V4 on; __all_table_v2 serves only
        // the modes in between.
        if (serverMode.isPreviousV2270() || !serverMode.isPreviousV4()) {
            return QUERY_TABLE_PARTITIONS_LEVEL_MYSQL_1;
        } else {
            return QUERY_TABLE_PARTITIONS_LEVEL_MYSQL_2;
        }
    }

    @Override
    protected String getQueryTablePartitionsSql(int partLevel) {
        // Level 1 lists partition names; any other level lists sub-partition names, labelled
        // part_name.
        if (partLevel == 1) {
            return QUERY_TABLE_PARTITIONS_MYSQL;
        } else {
            return QUERY_TABLE_SUB_PARTITIONS_MYSQL;
        }
    }

    @Override
    protected Map<String, Set<String>> queryPartMap(String tableId) throws Exception {
        try (Connection conn = sessionManager.getPooledBizConnection()) {
            return JdbcExecutor.queryMap(conn, QUERY_ALL_PARTITION_NAMES, new Object[]{tableId}, rs -> {
                Map<String, Set<String>> m = new HashMap<>();
                // The join gives one row per sub-partition, or one row with null sub_part_name for
                // a partition without any; computeIfAbsent keeps such partitions, so rows (p0,s0),
                // (p0,s1), (p1,null) give {p0:{s0,s1}, p1:{}}.
                while (rs.next()) {
                    String partName = rs.getString("part_name");
                    String subPartName = rs.getString("sub_part_name");
                    // 添加分区名，如果有二级分区，则同时添加二级分区名

                    Set<String> subParts = m.computeIfAbsent(partName, t -> Sets.newHashSet());
                    if (subPartName != null) {
                        subParts.add(subPartName);
                    }
                }
                // An id with no rows in __all_part gives an empty map.
                return m;
            });
        }
    }
}
