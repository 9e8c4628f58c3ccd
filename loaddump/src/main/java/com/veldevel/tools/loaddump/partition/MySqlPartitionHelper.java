/*
 * Supplies the MySQL-mode SQL and row reading used by the base class's path for users without sys
 * privileges. The base first runs the level query from getQueryPartitionLevelSql with the table
 * and database names, which returns table_id and part_level. For a non-zero level it then picks a
 * names query through getQueryTablePartitionsSql and passes the table_id to
 * queryPartitionNamesForPub. Every method here reads serverMode or sessionManager inherited from
 * the base, and only the ConnectionKey constructor sets those fields.
 */
package com.veldevel.tools.loaddump.partition;

import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.jdbc.JdbcExecutor;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySqlPartitionHelper extends AbstractPartitionHelper {

    private static final Logger log = LoggerFactory.getLogger(MySqlPartitionHelper.class);

    /**
     * Query partition level sql, version of OB is lower than 2270.
     */
    static final String QUERY_TABLE_PARTITIONS_LEVEL_MYSQL_1 =
            "select t.table_id,t.part_level from oceanbase.__all_table t,"
                    + "oceanbase.__all_database d where t.table_name=? and "
                    + "d.database_name=? and "
                    + "t.database_id=d.database_id";

    /**
     * Query partition level sql, version of OB is higher than 2270.
     */
    static final String QUERY_TABLE_PARTITIONS_LEVEL_MYSQL_2 =
            "select t.table_id, "
                    + "t.part_level from oceanbase.__all_table_v2 t,"
                    + "oceanbase.__all_database d where t.table_name=? "
                    + "and d.database_name=? and "
                    + "t.database_id=d.database_id";

    /**
     * Query partition names sql for the first level partition.
     */
    static final String QUERY_TABLE_PARTITIONS_MYSQL = "select part_name from oceanbase.__all_part "
            + "where table_id=?";

    /**
     * Query partition names sql for the second level partition.
     */
    static final String QUERY_TABLE_SUB_PARTITIONS_MYSQL =
            "select sub_part_name as part_name "
                    + "from oceanbase.__all_sub_part where table_id=?";

    public MySqlPartitionHelper(ConnectionKey connectionKey) {
        super(connectionKey);
    }

    public MySqlPartitionHelper() {
    }

    /**
     * @param sql    sql for partition name
     * @param tableId table_id in system table
     * @return all partition_name of table
     */
    @Override
    protected List<String> queryPartitionNamesForPub(String sql, String tableId) throws Exception {

        try (Connection conn = sessionManager.getPooledBizConnection()) {
            // Both names queries have a single placeholder, bound to the table_id that the level
            // query returned.
            Object[] args = new Object[]{tableId};
            return JdbcExecutor.queryList(conn, sql, args,
                    rs -> {
                        List<String> partNames = new ArrayList<>();
                        while (rs.next()) {
                            // The sub-partition query aliases sub_part_name to part_name, so this
                            // one column name serves both levels.
                            partNames.add(rs.getString("part_name"));
                        }
                        // The list is empty when no row matches the table_id.
                        return partNames;
                    });
        }
    }

    @Override
    protected String getQueryPartitionLevelSql() {
        // Both queries bind the table name first and the database name second, the order in which
        // the base class passes them.
        return this.serverMode.isPreviousV2270() ? QUERY_TABLE_PARTITIONS_LEVEL_MYSQL_1 : QUERY_TABLE_PARTITIONS_LEVEL_MYSQL_2;
    }

    @Override
    protected String getQueryTablePartitionsSql(int partLevel) {
        // Any level other than 1 picks the sub-partition query; the base never passes 0, so level
        // 2 reads __all_sub_part.
        return partLevel == 1 ? QUERY_TABLE_PARTITIONS_MYSQL : QUERY_TABLE_SUB_PARTITIONS_MYSQL;
    }
}
