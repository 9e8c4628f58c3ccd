package com.veldevel.tools.loaddump.partition;

import com.alibaba.druid.pool.DruidDataSource;
import com.google.common.collect.Lists;
import com.veldevel.partition.calculator.helper.TableEntryExtractor;
import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.partition.calculator.model.TableEntryKey;
import com.veldevel.tools.loaddump.common.SessionManager;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.Pair;
import com.veldevel.tools.loaddump.jdbc.JdbcExecutor;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * abstract tools for parser partition
 */
public abstract class AbstractPartitionHelper {

    private static final Logger log = LoggerFactory.getLogger(AbstractPartitionHelper.class);

    protected ServerMode serverMode;

    protected ConnectionKey connectionKey;

    protected SessionManager sessionManager;

    protected TableEntryExtractor tableEntryExtractor;

    /**
     * Server mode and session manager come from the key. The no-arg constructor leaves every field
     * null, so the query methods need this constructor.
     */
    public AbstractPartitionHelper(ConnectionKey connectionKey) {
        this.connectionKey = connectionKey;
        this.serverMode = connectionKey.getServerMode();
        this.sessionManager = connectionKey.getSessionManager();
        this.tableEntryExtractor = new TableEntryExtractor();
    }

    public AbstractPartitionHelper() {
    }

    /**
     * get the partition information of a table.
     */
    public TableEntry queryTableEntry(String table) throws Exception {
        // Before V4 the entry is read through the system data source; the comment below notes that
        // this needs system privilege. From V4 on, the business data source is used and the flag
        // passed is true.
        boolean isPreviousV4 = serverMode.isPreviousV4();
        TableEntryKey tableEntryKey = connectionKey.createTableEntryKey(table);
        DruidDataSource dataSource = isPreviousV4 ? sessionManager.getSystemDataSource() : sessionManager.getBusinessDataSource();
        // here require system privilege.
        return this.tableEntryExtractor.queryTableEntry(dataSource, tableEntryKey, !isPreviousV4);
    }

    /**
     * get partition name list by query all_virtual_tables
     * There are two different methods provided
     * execute {@link AbstractPartitionHelper#queryPartitionNames} if having root$sys user,
     * otherwise execute {@link AbstractPartitionHelper#queryPartitionForPub}
     *
     * @param table  table
     * @param hasNoSysPrivileges whether has no sys user privileges
     * @param isPreviousV4 whether the version is earlier than 4.x(v4.x,v2.x)
     * @return {List<String>}
     */
    public List<String> queryPartitionNames(String table, boolean hasNoSysPrivileges, boolean isPreviousV4) throws Exception{
        // If the version is earlier than 4.x(v4.x,v2.x),obtain the relationship between sys tables.
        try {
            // The public-view path is taken only when both flags hold. From V4 on, the entry
            // lookup runs even without sys privileges. isPreviousV4 comes from the caller, not
            // from serverMode.
            if (hasNoSysPrivileges && (isPreviousV4)) {
                // non-sys enter here
                return queryPartitionForPub(table);
            }
            TableEntryKey tableEntryKey = connectionKey.createTableEntryKey(table);
            DruidDataSource dataSource = isPreviousV4 ? sessionManager.getSystemDataSource() : sessionManager.getBusinessDataSource();
            TableEntry tableEntry = tableEntryExtractor
                    .queryTableEntry(dataSource, tableEntryKey, !isPreviousV4);
            // A missing entry means non-partitioned, so the result is an empty list.
            if (tableEntry == null) {
                log.warn("Query table entry for table: \"{}\" is null. Consider the table as non-partitioned table.", table);
                return Lists.newArrayList();
            }
            // Each part id may map to several names, and all of them are flattened into one list.
            List<String> partNames =
                    tableEntry.getPartIdNameMap().values().stream().flatMap(Collection::stream).collect(
                            Collectors.toList());
            if(partNames.size() == 0){
                log.info("Query partition names for table: \"{}\" success. (Non-partitioned)", table);
            }else {
                log.info("Query partition names for table: \"{}\" success. Partitions: {}", table,
                        partNames.size());
            }
            return partNames;
        }catch (Exception e){
            log.error("Query partition names for table: \"{}\" failed. Reason: {}", table, ExceptionUtils.getRootCauseMessage(e));
            // Every failure is rethrown as IllegalStateException, including one already wrapped by
            // queryPartitionForPub.
            throw new IllegalStateException(e);
        }

    }

    /**
     * Query partition level for non sys user
     *
     * @param tableName the name of the table for which you want to query the partition level
     * @return Pair<String, Integer> where String is the table ID and Integer is the partition level
     * @throws IllegalStateException if there was an error executing the SQL query
     */
    protected Pair<String, Integer> queryPartitionLevel(String tableName) throws Exception {
        // The SQL must bind the table name first and the database second. Only the first row is
        // read, and no row gives null.
        try (Connection conn = sessionManager.getPooledBizConnection()) {
            Object[] args = new Object[]{tableName, this.connectionKey.getDatabase()};
            return JdbcExecutor.query(conn, getQueryPartitionLevelSql(), args, rs -> {
                if (rs.next()) {
                    int partLevel = rs.getInt("part_level");
                    log.info("Query partition level for table: \"{}\" success. Partition level: {}", tableName, partLevel);
                    return new Pair<>(rs.getString("table_id"), partLevel);
                }
                log.warn("Partition level of table: \"{}\" is null. It will be dumped as non-partitioned table", tableName);
                return null;
            });
        } catch (Exception e) {
            log.error("Query partition level for table: \"{}\" failed. Reason: {}", tableName, e.getMessage());
            throw new IllegalStateException(e);
        }
    }

    /**
     * get partition name list by query oceanbase.__all_part/__all_sub_part
     *
     * @param table table
     * @return {List<String>}
     */
    protected List<String> queryPartitionForPub(String table) throws Exception{
        // Declared outside the try so the error log can show the level reached.
        int partLevel = 0;
        try {
            List<String> partNames = new ArrayList<>();

            // Before V2 no query runs and the table counts as non-partitioned.
            if (this.serverMode.isPreviousV2()) {
                return partNames;
            }
            Pair<String, Integer> pair = queryPartitionLevel(table);
            // the pair is null if no partition level was found for the table.
            if (pair == null) {
                return partNames;
            }
            if (pair.getRight() == 0) {
                // non-partitioned table
                return partNames;
            }
            partLevel = pair.getRight();
            // The subclass maps level 1, or any other nonzero level, to its SQL. The pair's left
            // value becomes the tableId argument.
            String sql = getQueryTablePartitionsSql(partLevel);

            partNames.addAll(queryPartitionNamesForPub(sql, pair.getLeft()));
            log.info("Query partition names for {} level partitioned table: \"{}\" success. (No sys). Partitions: {}", partLevel, table, partNames.size());
            return partNames;
        }catch (Exception e){
            log.error("Query partition names for {} level partitioned table:\" {}\" failed. (No sys). Reason: {}", partLevel, table, e.getMessage());
            throw new IllegalStateException(e);
        }
    }

    /**
     * Query partition information from the system table (without using the sys tenant)
     * Gets the partition name of a table by table_id
     *
     * @param sql sql
     * @param tableId tabel id
     * @return partition name list
     * @throws IllegalStateException if there was an error executing the SQL query
     */
    protected abstract List<String> queryPartitionNamesForPub(String sql, String tableId) throws Exception;

    /**
     * Query partition level sql pattern (non-sys user)
     *
     * @return sql
     */
    protected abstract String getQueryPartitionLevelSql();

    /**
     * Query partition name sql pattern (non-sys user)
     *
     * @param partLevel partition level
     * @return sql
     */
    protected abstract String getQueryTablePartitionsSql(int partLevel);

    public TableEntryExtractor getTableEntryExtractor() {
        return tableEntryExtractor;
    }
}
