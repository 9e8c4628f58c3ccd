package com.veldevel.tools.loaddump.common.metadata;

import com.veldevel.tools.loaddump.common.SessionManager;
import com.veldevel.tools.loaddump.common.enums.MergeStatus;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.AdvancedOption;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.Database;
import com.veldevel.tools.loaddump.common.model.LoadStatus;
import com.veldevel.tools.loaddump.common.model.RowKey;
import com.veldevel.tools.loaddump.common.model.TableInfo;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

/**
 * 数据库中出现需要获取的元数据的地方
 */
public interface MetadataProvider {

    /**
     * In MetadataProviderV3 each query borrows a pooled connection from this session manager and
     * closes it when the query ends.
     */
    SessionManager getSessionManager();

    /**
     * 查询当前已使用的游标数量
     */
    int queryOpenCursors() throws Exception;

    /**
     * 查询当前冻结版本号
     */
    long queryFrozenVersion(ServerMode serverMode) throws Exception;

    /**
     * 查询当前冻结时间
     */
    long queryFrozenTime(ServerMode serverMode) throws Exception;

    /**
     * 查询上一次合并成功的版本号
     */
    long queryLatestMergedVersion(ServerMode serverMode) throws Exception;

    /**
     * 多版本下的合并进度
     */
    MergeStatus queryMergeStatus(ServerMode serverMode) throws Exception;

    /**
     * 最近一次合并的时间
     */
    long queryLatestMergedTime(ServerMode serverMode) throws Exception;

    /**
     * 获取 database 的创建时间
     */
    String queryDatabaseCreateTime(ServerMode serverMode, String tenantName, String schemaName) throws Exception;

    /**
     * 查询zone负载, key: server IP:PORT, value: LoadStatus
     */
    Map<String, LoadStatus> queryObserverLoad(ServerMode serverMode, String tenantName) throws Exception;

    /**
     * 获取数据库详情
     */
    Database queryDatabase(ConnectionKey connectKey, AdvancedOption advanced) throws Exception;

    /**
     * 获取数据库列表
     */
    List<Database> queryDatabases(ConnectionKey connectKey) throws Exception;

    /**
     * 获取表列表
     */
    List<TableInfo> queryTables(ConnectionKey connectKey, AdvancedOption advanced) throws Exception;

    /**
     * 获取sstable主键等边界数据
     */
    List<RowKey> queryRowKeys(ServerMode serverMode, String tableName, long randomSeed) throws SQLException;

    /**
     * The input maps each ob table id to its table name; the result is keyed by a Long with a list
     * of strings per key.
     */
    Map<Long, List<String>> queryMacroRangeMap(Map<Long, String> obTableIdNameMap, long cutCount,
            long randomSeed) throws Exception;

    /**
     * Never null by contract: a table without a primary key gives an empty list, as
     * MetadataProviderV3 returns in both its Oracle and MySQL branches.
     */
    @NonNull
    List<String> queryPrimaryKeyList(ServerMode serverMode, String schemaName, String tableName) throws Exception;

    /**
     * check if table is empty in table info map
     */
    void markEmptyTables(boolean isCaseSensitive, Map<String, TableInfo> emptyTables);

    /**
     * get unique key map
     *
     * @return key: unique key constraint, value: first position col list for unique key
     */
    @NonNull
    Map<String, List<String>> queryUniqueKeyMap(ServerMode serverMode, String schemaName, String tableName)
            throws Exception;

    /**
     * get unique key map constraining not null fields
     *
     * @return key: unique key constraint, value: first position col list for unique key
     */
    @NonNull
    Map<String, List<String>> queryNonNullUniqueKeyMap(ServerMode serverMode, String schemaName, String tableName)
            throws Exception;

    /**
     * get index names for ob oracle
     */
    @NonNull
    List<String> queryObOracleIndexNames(String schemaName, String tableName);

    /**
     * get sequence name and last_number for identity column on ob oracle
     *
     * @return key: sequence name, value: last number in cache
     */
    @NonNull
    Map<String, BigDecimal> queryObOracleIdentitySequenceLastNumbers(String schemaName) throws SQLException;

}
