package com.veldevel.tools.loaddump.partition;

import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.jdbc.JdbcExecutor;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In Oracle mode the left value of the level pair is the table name, aliased as TABLE_ID.
 */
public class OraclePartitionHelper extends AbstractPartitionHelper {

    private static final Logger log = LoggerFactory.getLogger(OraclePartitionHelper.class);

    /**
     * Query the number of partition levels, version of OB is lower than 2270.
     */
    static final String QUERY_TABLE_PARTITIONS_LEVEL_ORACLE_1 =
            "SELECT TABLE_NAME AS TABLE_ID, "
                    + "(CASE WHEN DEF_SUBPARTITION_COUNT>1 THEN 2 ELSE 1 END) AS PART_LEVEL  "
                    + "FROM SYS.ALL_PART_TABLES WHERE TABLE_NAME=? "
                    + "AND OWNER=?";

    /**
     * Query the number of partition levels, version of OB is higher than 2270.
     */
    static final String QUERY_TABLE_PARTITIONS_LEVEL_ORACLE_2 =
            "SELECT T.TABLE_NAME AS TABLE_ID,T.PART_LEVEL "
                    + "FROM SYS.ALL_VIRTUAL_TABLE_REAL_AGENT T,SYS.ALL_USERS U "
                    + "WHERE T.TABLE_NAME=? AND U.USERNAME=? AND  T.DATABASE_ID=U.USERID";

    /**
     * Query partition names sql for the first level partition.
     */
    static final String QUERY_TABLE_PARTITIONS_ORACLE =
            "SELECT PARTITION_NAME AS PART_NAME "
                    + "FROM SYS.ALL_TAB_PARTITIONS WHERE TABLE_NAME=? AND TABLE_OWNER=?";

    /**
     * Query partition names sql for the second level partition.
     */
    static final String QUERY_TABLE_SUB_PARTITIONS_ORACLE =
            "SELECT SUBPARTITION_NAME AS PART_NAME FROM SYS.ALL_TAB_SUBPARTITIONS"
                    + " WHERE TABLE_NAME=? AND TABLE_OWNER=?";

    public OraclePartitionHelper(ConnectionKey connectionKey) {
        super(connectionKey);
    }

    public OraclePartitionHelper() {
    }

    /**
     * @param sql          sql for partition name
     * @param tableName table_name in schema(oracle mode)
     * @return all partition_name of table
     */
    @Override
    protected List<String> queryPartitionNamesForPub(String sql, String tableName) throws Exception {

        try (Connection conn = sessionManager.getPooledBizConnection()) {
            // Binds the table name and the connection's database as owner, matching both
            // placeholders. "part_name" finds the PART_NAME alias because JDBC column labels
            // ignore case.
            Object[] args = new Object[]{tableName, connectionKey.getDatabase()};
            return JdbcExecutor.queryList(conn, sql, args,
                    rs -> {
                        List<String> partNames = new ArrayList<>();
                        while (rs.next()) {
                            partNames.add(rs.getString("part_name"));
                        }
                        return partNames;
                    });
        }
    }

    @Override
    protected String getQueryPartitionLevelSql() {
        // The older query derives the level from DEF_SUBPARTITION_COUNT: more than 1 gives 2,
        // otherwise 1, so it never yields 0. A table absent from ALL_PART_TABLES returns no row
        // and is treated as non-partitioned.
        return this.serverMode.isPreviousV2270() ? QUERY_TABLE_PARTITIONS_LEVEL_ORACLE_1 : QUERY_TABLE_PARTITIONS_LEVEL_ORACLE_2;
    }

    @Override
    protected String getQueryTablePartitionsSql(int partLevel) {
        // Any level other than 1 returns subpartition names only.
        return partLevel == 1 ? QUERY_TABLE_PARTITIONS_ORACLE : QUERY_TABLE_SUB_PARTITIONS_ORACLE;
    }
}
