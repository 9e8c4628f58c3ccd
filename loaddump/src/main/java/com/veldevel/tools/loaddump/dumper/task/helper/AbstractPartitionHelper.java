/*
 * Finds a table's partition level and its partition and sub-partition names, choosing queries and
 * data sources by server mode. queryPartitionsNoSys first asks queryPartitionLevel for a table id
 * and level. For a partitioned table, one queryPartMap call then returns every partition mapped to
 * its sub-partitions, and the part and sub-part name lists are filled into the given
 * TableEntryInfo. Subclasses supply the dialect SQL and the map query. queryTableEntry separately
 * loads a TableEntry through TableEntryExtractor.
 */
package com.veldevel.tools.loaddump.dumper.task.helper;

import com.alibaba.druid.pool.DruidDataSource;
import com.veldevel.partition.calculator.enums.ObPartLevel;
import com.veldevel.partition.calculator.helper.TableEntryExtractor;
import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.partition.calculator.model.TableEntryKey;
import com.veldevel.tools.loaddump.common.SessionManager;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.Pair;
import com.veldevel.tools.loaddump.common.model.TableEntryInfo;
import com.veldevel.tools.loaddump.jdbc.JdbcExecutor;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@NoArgsConstructor
public abstract class AbstractPartitionHelper {


    /**
     * Drives every version branch below: which data source queryTableEntry uses and which SQL the
     * subclasses pick.
     */
    protected ServerMode serverMode;
    protected ConnectionKey connectionKey;
    protected SessionManager sessionManager;
    @Getter
    protected TableEntryExtractor tableEntryExtractor;
    /**
     * The no-argument constructor leaves all fields null, so only helpers built through this
     * constructor can run queries.
     */
    public AbstractPartitionHelper(ConnectionKey connectionKey) {
        this.connectionKey = connectionKey;
        this.serverMode = connectionKey.getServerMode();
        this.sessionManager = connectionKey.getSessionManager();
        tableEntryExtractor = new TableEntryExtractor();
    }

    public TableEntry queryTableEntry(String table) throws Exception {
        boolean isPreviousV4 = serverMode.isPreviousV4();
        TableEntryKey tableEntryKey = connectionKey.createTableEntryKey(table);

        // Pre-V4 servers are read through the system data source and later ones through the
        // business data source; the extractor's last flag is the inverse of isPreviousV4.
        DruidDataSource dataSource = isPreviousV4 ? sessionManager.getSystemDataSource() : sessionManager.getBusinessDataSource();
        return tableEntryExtractor.queryTableEntry(dataSource, tableEntryKey, !isPreviousV4);
    }

    public void queryPartitionsNoSys(String table, TableEntryInfo tableEntryInfo) throws Exception {
        try {
            if (serverMode.isPreviousV2()) {
                // v2 版本，返回0级分区
                tableEntryInfo.setPartLevel(ObPartLevel.LEVEL_ZERO);
                return;
            }
            Pair<String, Integer> pair = queryPartitionLevel(table);
            // No matching row gives null, and level 0 means not partitioned; both are recorded as
            // level zero without querying any names.
            if (pair == null || pair.getRight() == 0) {
                tableEntryInfo.setPartLevel(ObPartLevel.LEVEL_ZERO);
                return;
            }

            String tableId = pair.getLeft();
            int partLevel = pair.getRight();
            // 一次性拿到所有分区信息
            Map<String, Set<String>> partToSubPartMap = queryPartMap(tableId);

            tableEntryInfo.setPartToSubPartMaps(partToSubPartMap);
            tableEntryInfo.setPartNames(new ArrayList<>(partToSubPartMap.keySet()));
            // Sub-partition names are flattened from all parts and keep repeats across parts, e.g.
            // {p0:{s0,s1}, p1:{s0}} gives parts p0, p1 and sub-parts s0, s1, s0, in map and set
            // order; for a level-1 table every set is empty, so the list is empty.
            tableEntryInfo.setSubPartNames(partToSubPartMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));

            // A level other than 1 or 2 matches neither branch, so the names are stored but the
            // level is left unchanged.
            if (partLevel == 2) {
                tableEntryInfo.setPartLevel(ObPartLevel.LEVEL_TWO);
                log.info("Query partition names for level-2 partitioned table: \"{}\" success. (No sys). nPartitions: {}, nSubPartitions: {}.", table, tableEntryInfo.getPartNames().size(), tableEntryInfo.getSubPartNames().size());
            } else if (partLevel == 1) {
                tableEntryInfo.setPartLevel(ObPartLevel.LEVEL_ONE);
                log.info("Query partition names for level-1 partitioned table: \"{}\" success. (No sys). nPartitions: {}.", table, tableEntryInfo.getPartNames().size());
            }
        } catch (Exception e) {
            log.error("Query partition names for partitioned table:\" {}\" failed. (No sys). Reason: {}", table, e.getMessage());
            // Every failure, including one already wrapped by queryPartitionLevel, is logged and
            // rethrown as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    protected Pair<String,Integer> queryPartitionLevel(String tableName) throws Exception {
        try (Connection conn = sessionManager.getPooledBizConnection()) {
            // Bind order is table name then database, matching the placeholders of both
            // subclasses' level queries.
            Object[] args = {tableName, connectionKey.getDatabase()};
            return JdbcExecutor.query(conn, getQueryPartitionLevelSql(), args, rs -> {
                // Only the first row is read; the subclass SQL must label its columns table_id and
                // part_level.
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
     * 一次性查询所有分区
     */
    protected abstract Map<String,Set<String>> queryPartMap(String tableId) throws Exception;

    // 适配不同sql
    protected abstract String getQueryPartitionLevelSql();
    protected abstract String getQueryTablePartitionsSql(int partLevel);
    }
