/*
 * Supplies Oracle-mode SQL for the abstract helper, where tables are matched by name and owner
 * rather than by a numeric id. Both level queries alias TABLE_NAME as TABLE_ID, so the id handed
 * to queryPartMap is the table name, bound with the database name as owner. Partition names come
 * from one LEFT JOIN of ALL_TAB_PARTITIONS and ALL_TAB_SUBPARTITIONS, folded into a map from each
 * partition to its sub-partitions.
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
public class OraclePartitionHelper extends AbstractPartitionHelper {

    /**
     * Level is inferred from DEF_SUBPARTITION_COUNT: a count above 1 gives level 2, so 4 gives 2
     * and 1 gives 1; a table absent from ALL_PART_TABLES yields no row and so level zero.
     */
    static final String QUERY_TABLE_PARTITIONS_LEVEL_ORACLE_1 = "SELECT TABLE_NAME AS TABLE_ID, (CASE WHEN DEF_SUBPARTITION_COUNT>1 THEN 2 ELSE 1 END) AS PART_LEVEL "
                                                                + " FROM SYS.ALL_PART_TABLES WHERE TABLE_NAME=? AND OWNER=?";
    /**
     * Matches the table to its owner by joining DATABASE_ID to the USERID of the user named by the
     * database.
     */
    static final String QUERY_TABLE_PARTITIONS_LEVEL_ORACLE_2 = "SELECT T.TABLE_NAME AS TABLE_ID,T.PART_LEVEL FROM "
                                                                + "SYS.ALL_VIRTUAL_TABLE_REAL_AGENT T,SYS.ALL_USERS U "
                                                                + "WHERE T.TABLE_NAME=? AND U.USERNAME=? AND "
                                                                + " T.DATABASE_ID=U.USERID";
    static final String QUERY_TABLE_PARTITIONS_ORACLE = "SELECT PARTITION_NAME AS PART_NAME FROM SYS.ALL_TAB_PARTITIONS "
                                                        + "WHERE TABLE_NAME=? AND TABLE_OWNER=?";
    static final String QUERY_TABLE_SUB_PARTITIONS_ORACLE = "SELECT SUBPARTITION_NAME AS PART_NAME FROM SYS.ALL_TAB_SUBPARTITIONS "
                                                            + "WHERE TABLE_NAME=? AND TABLE_OWNER=?";
    /**
     * Sub-partitions join on partition name, table and owner so each attaches only to its own
     * parent partition.
     */
    static final String QUERY_ALL_PARTITION_NAMES = "SELECT p.PARTITION_NAME AS PART_NAME, sp.SUBPARTITION_NAME AS SUB_PART_NAME "
                                                    + "FROM SYS.ALL_TAB_PARTITIONS p "
                                                    + "LEFT JOIN SYS.ALL_TAB_SUBPARTITIONS sp "
                                                    + "ON p.PARTITION_NAME = sp.PARTITION_NAME AND p.TABLE_NAME = sp.TABLE_NAME AND p.TABLE_OWNER = sp.TABLE_OWNER "
                                                    + "WHERE p.TABLE_NAME = ? AND p.TABLE_OWNER = ?";

    public OraclePartitionHelper(ConnectionKey connectionKey) {
        super(connectionKey);
    }

    @Override
    protected Map<String, Set<String>> queryPartMap(String tableId) throws Exception {
        try (Connection conn = sessionManager.getPooledBizConnection()) {
            return JdbcExecutor.queryMap(conn, QUERY_ALL_PARTITION_NAMES, new Object[]{tableId, connectionKey.getDatabase()}, rs -> {
                Map<String, Set<String>> m = new HashMap<>();
                // As in the MySQL helper, a partition with no sub-partitions gives one row with
                // null SUB_PART_NAME and maps to an empty set.
                while(rs.next()) {
                    String partName = rs.getString("PART_NAME");
                    String subPartName = rs.getString("SUB_PART_NAME");
                    // 添加分区名，如果有二级分区，则同时添加二级分区名

                    Set<String> subParts = m.computeIfAbsent(partName, t -> Sets.newHashSet());
                    if (subPartName != null) {
                        subParts.add(subPartName);
                    }
                }
                return m;
            });
        }
    }

    @Override
    protected String getQueryPartitionLevelSql() {
        // isPreviousV2270 modes read the level from ALL_PART_TABLES; the rest use the virtual
        // table agent.
        if (serverMode.isPreviousV2270()) {
            return QUERY_TABLE_PARTITIONS_LEVEL_ORACLE_1;
        } else {
            return QUERY_TABLE_PARTITIONS_LEVEL_ORACLE_2;
        }
    }

    @Override
    protected String getQueryTablePartitionsSql(int partLevel) {
        if (partLevel == 1) {
            return QUERY_TABLE_PARTITIONS_ORACLE;
        } else {
            return QUERY_TABLE_SUB_PARTITIONS_ORACLE;
        }
    }
}
