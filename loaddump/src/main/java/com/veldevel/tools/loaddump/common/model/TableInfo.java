/*
 * Keeps the column metadata of one table and turns it into SQL text for dumping and loading.
 * Columns arrive either through the constructors, from a column map and an optional
 * name-to-MapObject selection, or through resetTableInfo from JDBC result-set metadata. Both
 * routes go through fillingColumnInfoMetadata, which keeps columnInfoList and the name-keyed maps
 * in step. The order of columnInfoList is the logic position used by the lookup and placeholder
 * methods, while each MapObject's source and target hold the logic and physical offsets. Key
 * setters such as setPrimaryCols must run before preparePrimaryForReplace or the MERGE builders,
 * and statements are cached per instance.
 */
package com.veldevel.tools.loaddump.common.model;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;
import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.constants.JdbcType;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.datatype.DataType;
import com.veldevel.tools.loaddump.common.model.datatype.factory.JdbcDataTypeFactory;
import com.veldevel.tools.loaddump.control.generation.AbstractGeneratedDefine;
import com.veldevel.tools.loaddump.control.generation.sequence.DatabaseSequence;
import com.veldevel.tools.loaddump.dumper.typehandler.TypeHandler;
import com.veldevel.tools.loaddump.dumper.typehandler.TypeHandlerFactory;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The meta info of a table
 *
 */
public class TableInfo implements Serializable {
    /**
     * Used only by preparePrimaryForReplace to warn when a primary key column has no logic offset.
     */
    private static final Logger log = LoggerFactory.getLogger(TableInfo.class);
    private static final long serialVersionUID = 535985870192322263L;

    /**
     * Filled only by preparePrimaryForReplace, in the order of primaryCols; hasPrimaryKey reads
     * this list and not primaryCols.
     */
    private final List<Integer> primaryLogicOffsets = new ArrayList<>(16);
    private final List<String> primaryColumnNames = new ArrayList<>(16);
    private final List<ColumnInfo> columnInfoList = new ArrayList<>(16);
    /**
     * The name-keyed maps below are all filled by fillingColumnInfoMetadata; the linked maps keep
     * the order in which columns were added.
     */
    private final Map<String, Boolean> nullableMap = new LinkedHashMap<>(16);
    private final List<String> virtualColumnList = new ArrayList<>(16);
    private final Map<String, Boolean> quotaFlagMap = new LinkedHashMap<>(16);
    private final Map<String, Boolean> escapeFlagMap = new LinkedHashMap<>(16);
    /**
     * Filled alongside columnInfoList, but getColumnType never reads it; type lookups go to
     * allColumnTypeMap.
     */
    private final Map<String, DataType> columnTypeMap = new LinkedHashMap<>(16);
    /**
     * Read by getColumnType; only resetTableInfo and setAllColumnTypeMap fill it, so on the
     * constructor path type lookups fail until setAllColumnTypeMap has been called.
     */
    private Map<String, DataType> allColumnTypeMap = new LinkedHashMap<>(16);
    /**
     * Column name to MapObject: getLogicOffset reads its source (the field index within a record)
     * and getPhysicOffset reads its target; a null source means the column takes no record field.
     */
    private final Map<String, MapObject> columnIndexMapping = new LinkedHashMap<>(16);
    /**
     * Physical column position to name, used by the deprecated logic-position overloads to get
     * back to a column name.
     */
    private final Map<Integer, String> indexColumnMap = new LinkedHashMap<>(16);
    private final Map<String, TypeHandler<?>> typeHandlerMap = new HashMap<>(16);
    private String schema;
    private String table;
    /**
     * Built once at the end of the full constructor and used in cache keys and error messages; the
     * no-arg constructor leaves it null, and being transient it is not restored on
     * deserialization.
     */
    private transient String schemaTable;
    private ServerMode server;
    private boolean ignoreUnhex;
    /**
     * Whether the table exists in a logical database.
     */
    private boolean logicalDatabase;
    /**
     * Table is empty or not
     *
     */
    private boolean emptyTable;
    /**
     * Table contains some non-empty data files or not
     */
    private boolean withNonEmptyDatafiles;
    /**
     * Table contains some data files
     */
    private boolean withDatafiles;
    /**
     * Chooses in the constructor whether the dump basics (select list, optional hidden key) or the
     * load basics (insert and replace prefixes) are built.
     */
    private boolean dumpOperation;
    private boolean hiddenPrimaryKeyEnabled;
    private boolean excludeVirtualColumns;
    // INSERT INTO `TABLE_NAME` (`COL1`, ... , `COLN`)
    private StringBuilder insertPrefix;
    // REPLACE INTO `TABLE_NAME` (`COL1`, ... , `COLN`)
    private StringBuilder replacePrefix;
    // `COL1`,`COL2`,... ,`COLN`
    private transient String selectColumns;
    // `COL1`,`COL2`,... ,`COLN`
    private transient String insertColumns;
    /**
     * The key fields below are only set through setters; primaryCols and notNullUniqueKeyMap
     * decide the ON clause and the columns left out of UPDATE SET in buildMergeIntoStatement.
     */
    private Map<Integer, String> rowKeyMap;
    private List<String> primaryCols;
    private Map<String, List<String>> uniqueKeyMap;
    private Map<String, List<String>> notNullUniqueKeyMap;

    // Caches of the generated sql statements.
    private final Cache<String, String> INSERT_INTO_STMT_CACHE = CacheBuilder.newBuilder().initialCapacity(64)
            .maximumSize(100000)
            .concurrencyLevel(Constants.AVAILABLE_CPUS)
            .expireAfterAccess(30, TimeUnit.SECONDS)
            .build();

    /**
     * Keyed by schemaTable plus either a value count or the wrapped column list, so each column
     * subset gets its own MERGE text; entries expire 30 seconds after their last access.
     */
    private final Cache<String, String> MERGE_INTO_STMT_CACHE = CacheBuilder.newBuilder().initialCapacity(64)
            .maximumSize(100000)
            .concurrencyLevel(Constants.AVAILABLE_CPUS)
            .expireAfterAccess(30, TimeUnit.SECONDS)
            .build();

    /**
     * Keyed by the caller's column-name list itself, holding the joined wrapped column names used
     * by toLogSql; at most 10 entries are kept.
     */
    private final Cache<List<String>, String> INSERT_INTO_PREFIX_CACHE = CacheBuilder.newBuilder().initialCapacity(1)
            .maximumSize(10)
            .concurrencyLevel(Constants.AVAILABLE_CPUS)
            .expireAfterAccess(30, TimeUnit.SECONDS)
            .build();

    /**
     * Starts with empty maps in load mode, so no columns are registered and the prefixes end in an
     * empty column list.
     */
    public TableInfo(ServerMode serverMode, String schemaName, String tableName) {
        this(serverMode, schemaName, tableName, Maps.newHashMap(), Maps.newHashMap(), Maps.newHashMap(), false);
    }

    public TableInfo(ServerMode serverMode, String schemaName, String tableName,
            Map<String, ColumnInfo> columnMap, Map<String, MapObject> columnIndexMap,
            Map<String, TypeHandler<?>> typeHandlerMap, boolean isDumpOperation) {
        this(serverMode, schemaName, tableName, columnMap, columnIndexMap, typeHandlerMap, isDumpOperation, false);
    }

    /**
     * The order matters: server and dumpOperation must be set before initializeTableInfoMetadata,
     * since it reads both, and the column list must be filled before the prefixes are built from
     * it.
     */
    public TableInfo(ServerMode serverMode, String schemaName, String tableName, Map<String, ColumnInfo> columnMap,
            Map<String, MapObject> columnIndexMap, Map<String, TypeHandler<?>> typeHandlerMap, boolean isDumpOperation,
            boolean hiddenPrimaryKeyEnabled) {
        server = serverMode;
        schema = schemaName;
        table = tableName;
        dumpOperation = isDumpOperation;
        this.hiddenPrimaryKeyEnabled = hiddenPrimaryKeyEnabled;
        this.typeHandlerMap.putAll(typeHandlerMap);
        initializeTableInfoMetadata(columnMap, columnIndexMap);
        if (dumpOperation) {
            initializeBasicsForDumpling();
        } else {
            initializeBasicsForLoading();
        }
        // Computed last because it only needs server and the names; cache keys built before this
        // point would contain null.
        schemaTable = server.wrapName(schema) + "." + server.wrapName(table);
    }

    /**
     * Names come back in columnInfoList order, which is the logic-position order used elsewhere.
     */
    public String[] getColumnNames() {
        return columnInfoList.stream().map(ColumnInfo::getColumnName).toArray(String[]::new);
    }

    /**
     * Appends one column per result-set column to the existing lists and maps without clearing
     * them, then rebuilds the dump basics; the new columns get equal logic and physical offsets.
     */
    public void resetTableInfo(ResultSet rs, ServerMode serverMode, boolean isUseRunTimeName,
            @NonNull AdvancedOption option) throws Exception {
        server = serverMode;
        boolean isMySqlMode = ServerMode.MYSQL.equals(serverMode);
        ResultSetMetaData rsmd = rs.getMetaData();
        // JDBC metadata is 1-based, so every rsmd call uses i + 1 while the factory, ColumnInfo
        // and MapObject receive the 0-based i; for three columns, i runs 0..2 and rsmd is read at
        // 1..3.
        for (int i = 0; i < rsmd.getColumnCount(); i++) {
            // With isUseRunTimeName the underlying column name is used, otherwise the label, which
            // carries any alias from the query.
            String columnName = isUseRunTimeName ? rsmd.getColumnName(i + 1) : rsmd.getColumnLabel(i + 1);
            DataType dataType = new JdbcDataTypeFactory(rsmd, i).generate();
            ColumnInfo columnInfo = new ColumnInfo(columnName, dataType, i);
            columnInfo.setSchemaName(rsmd.getCatalogName(i + 1));
            columnInfo.setTableName(rsmd.getTableName(i + 1));
            fillingColumnInfoMetadata(columnInfo);
            allColumnTypeMap.put(columnName, dataType);
            columnIndexMapping.put(columnName, new MapObject(i, i));
            // Each column gets its own handler, built from its type, the MySQL flag and the
            // advanced option.
            typeHandlerMap.put(columnName, TypeHandlerFactory.createTypeHandler(dataType, isMySqlMode, option));
        }
        // Because buildSelectColumns returns its memoized value once it is non-empty, an earlier
        // select list is kept here rather than rebuilt from the added columns.
        initializeBasicsForDumpling();
    }

    private void initializeTableInfoMetadata(@NonNull Map<String, ColumnInfo> columnInfoMap,
            Map<String, MapObject> columnIndexMap) {
        Collection<ColumnInfo> columnInfos = columnInfoMap.values();
        // Selection branch: columnInfoList follows the iteration order of columnIndexMap, names
        // are compared exactly (case-sensitive), and names with no matching ColumnInfo are skipped
        // here without error.
        if (MapUtils.isNotEmpty(columnIndexMap)) {
            int logicOffset = 0;
            for (Map.Entry<String, MapObject> entry : columnIndexMap.entrySet()) {
                for (ColumnInfo columnInfo : columnInfos) {
                    if (columnInfo.getColumnName().equals(entry.getKey())) {
                        MapObject mapObj = entry.getValue();
                        // A source is assigned only when none was given, and during loading not to
                        // generated columns, so those consume no record field. Example while
                        // loading, with sources all null: a, seq (generated), b give a=0,
                        // seq=null, b=1.
                        if (mapObj.getSource() == null
                                && (this.dumpOperation || mapObj.getGeneratedDefine() == null)) {
                            mapObj.setSource(logicOffset++);
                        }
                        fillingColumnInfoMetadata(columnInfo);
                    }
                }
            }
            // Throws IllegalStateException when none of the selected names matched a column, so an
            // all-misspelled selection fails here instead of producing empty statements.
            Preconditions.checkState(!this.columnInfoList.isEmpty(),
                    "No columns selected for the table \"%s\". Your selection: %s.\n"
                            + "-\tNOTE: Ensure column names are correctly spelled.\n"
                            + "-\tIf not typo, it may caused by case sensitivity settings of database. Try enclosing the column names in square brackets to resolve the error.",
                    this.table, columnIndexMap.keySet());
        } else {
            // No selection: every column is taken in the iteration order of the map's values, and
            // the caller's columnIndexMap is written to, so the caller sees the generated mapping
            // afterwards.
            int logicOffset = 0;
            for (ColumnInfo columnInfo : columnInfos) {
                columnIndexMap.put(columnInfo.getColumnName(),
                        new MapObject(logicOffset++, columnInfo.getColumnPosition()));
                fillingColumnInfoMetadata(columnInfo);
            }
        }
        // Merges whichever mapping was used into this instance's own map.
        this.columnIndexMapping.putAll(columnIndexMap);
    }

    /**
     * The single place where a column is registered; a repeated name appends a second list entry
     * while the maps keep one entry per name.
     */
    private void fillingColumnInfoMetadata(ColumnInfo columnInfo) {
        String columnName = columnInfo.getColumnName();
        DataType dataType = columnInfo.getDataType();
        Integer physicOffset = columnInfo.getColumnPosition();
        this.columnInfoList.add(columnInfo);
        this.columnTypeMap.put(columnName, dataType);
        // Keyed by the ColumnInfo position, which is the physical offset the deprecated
        // logic-position lookups expect to get back from getPhysicOffset.
        this.indexColumnMap.put(physicOffset, columnName);
        this.nullableMap.put(columnName, columnInfo.isNullable());
        if (columnInfo.isVirtual()) {
            this.virtualColumnList.add(columnName);
        }
        // Quote and escape flags are decided once per column by the server mode from the type
        // name, then read by isNeedQuote and isNeedEscape.
        this.quotaFlagMap.put(columnName, this.server.isNeedQuote(dataType.getDataTypeName()));
        this.escapeFlagMap.put(columnName, this.server.isNeedEscape(dataType.getDataTypeName()));
    }

    /**
     * Builds the select list and INSERT prefix for dumping; when the hidden key is enabled it adds
     * a __pk_increment column after both are built, so the INSERT prefix never includes it.
     */
    private void initializeBasicsForDumpling() {
        this.selectColumns = this.buildSelectColumns();
        String table = server.wrapName(this.table);
        String insertColumns = buildInsertColumns();
        // The 16 extra characters cover the fixed text: "INSERT INTO " (12), " (" (2) and ")" (1)
        // make 15.
        int capacity = 16 + table.length() + insertColumns.length();
        this.insertPrefix = new StringBuilder(capacity).append("INSERT INTO ").append(table).append(" (")
                .append(insertColumns).append(")");
        if (this.hiddenPrimaryKeyEnabled) {
            // Appended by hand because selectColumns was memoized before the hidden column
            // existed.
            this.selectColumns += "," + this.server.wrapName("__pk_increment");
            // The hidden column is placed after every mapped column: with 5 mapped columns it gets
            // logic and physical offset 5.
            int size = columnIndexMapping.size();
            ColumnInfo columnInfo = new ColumnInfo("__pk_increment",
                    new DataType("BIGINT", Collections.emptyList()), false, size);
            this.fillingColumnInfoMetadata(columnInfo);
            columnIndexMapping.put("__pk_increment", new MapObject(size, size));
        }
    }

    /**
     * Builds both prefixes from the same column list; replacePrefix is only built here, so
     * switchToReplaceIntoPrefix is meant for load-mode instances, and selectColumns stays null in
     * this mode.
     */
    private void initializeBasicsForLoading() {
        String table = server.wrapName(this.table);
        String insertColumns = buildInsertColumns();
        int capacity = 16 + table.length() + insertColumns.length();
        this.insertPrefix = new StringBuilder(capacity).append("INSERT INTO ").append(table).append(" (")
                .append(insertColumns).append(")");
        this.replacePrefix = new StringBuilder(capacity).append("REPLACE INTO ").append(table).append(" (")
                .append(insertColumns).append(")");
    }

    /**
     * Memoized in selectColumns; an empty result is not treated as cached, so a table with no
     * columns rebuilds it on every call.
     */
    private String buildSelectColumns() {
        if (StringUtils.isNotEmpty(this.selectColumns)) {
            return this.selectColumns;
        }
        StringBuilder sb = new StringBuilder(this.columnInfoList.size() * 32);
        for (ColumnInfo columnInfo : this.columnInfoList) {
            String columnName = columnInfo.getColumnName();
            // excludeVirtualColumns is read only when the list is first built, and the constructor
            // builds it, so setting the flag afterwards leaves the stored list unchanged.
            if (this.excludeVirtualColumns && this.isVirtualColumn(columnName)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(this.server.wrapName(columnName));
        }
        return this.selectColumns = sb.toString();
    }

    /**
     * Unlike the select list, virtual columns are always left out here, because INSERT statements
     * cannot write them.
     */
    private String buildInsertColumns() {
        if (StringUtils.isNotEmpty(this.insertColumns)) {
            return this.insertColumns;
        }
        StringBuilder sb = new StringBuilder(this.columnInfoList.size() * 32);
        for (ColumnInfo columnInfo : this.columnInfoList) {
            String columnName = columnInfo.getColumnName();
            if (this.isVirtualColumn(columnName)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(this.server.wrapName(columnName));
        }
        return this.insertColumns = sb.toString();
    }

    /**
     * Keeps the caller's order and any duplicates, dropping names without a mapping and virtual
     * columns; returns a new builder on each call so callers may append to it.
     */
    public StringBuilder buildInsertColumns(List<String> columnNameList) {
        StringBuilder sb = new StringBuilder(columnNameList.size() * 32);
        for (String columnName : columnNameList) {
            // 过滤掉columnName对应mapping为空值的column
            if (!this.columnIndexMapping.containsKey(columnName) || this.isVirtualColumn(columnName)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(this.server.wrapName(columnName));
        }
        return sb;
    }

    /**
     * Collects the logic offsets and names of the primary key columns.
     */
    public void preparePrimaryForReplace() {
        // Does nothing once offsets were collected or when no primary key columns are set, so
        // calling it more than once has no further effect.
        if (!this.primaryLogicOffsets.isEmpty() || CollectionUtils.isEmpty(this.primaryCols)) {
            return;
        }
        for (int i = 0; i < this.primaryCols.size(); i++) {
            Integer ordinalPosition = i;
            String columnName = this.primaryCols.get(i);
            Integer logicOffset = this.getLogicOffset(columnName);
            // Stops at the first key column without a logic offset and keeps what was collected:
            // for primaryCols [id, code] with code unmapped, the lists end as [0] and [id], and
            // hasPrimaryKey then reports true.
            if (logicOffset == null) {
                log.warn("The logic offset of primary key column: [{},\"{}\"] is null. Maybe the primary key data "
                        + "doesn't exist in the data file.", ordinalPosition, columnName);
                return;
            }
            this.primaryLogicOffsets.add(logicOffset);
            this.primaryColumnNames.add(columnName);
        }
    }

    /**
     * Null both for an unknown name and for a mapped column whose source was never assigned, such
     * as a generated column while loading.
     */
    public Integer getLogicOffset(String columnName) {
        MapObject obj = this.columnIndexMapping.get(columnName);
        return obj == null ? null : obj.getSource();
    }

    /**
     * Follows the insertion order of columnIndexMapping and drops null sources, so the result can
     * be shorter than the column count.
     */
    public Collection<Integer> getLogicOffsets() {
        return this.columnIndexMapping.values().stream().map(MapObject::getSource).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * The cache key holds only the table, the value count and the row count, so every call with
     * the same counts shares one text. Example: 3 plain columns, 2 rows give "... VALUES
     * (?,?,?),(?,?,?)".
     */
    public String cachedInsertIntoSqlStmt(int valueSize, int recordCount) {
        try {
            return this.INSERT_INTO_STMT_CACHE.get(this.schemaTable + "_" + valueSize + "_" + recordCount, () -> {
                String basicPlaceHolder = "(" + String.join(",", this.assemblePlaceholders(valueSize)) + ")";
                // StringUtils.repeat joins recordCount copies with commas; a recordCount of 0
                // yields an empty VALUES list.
                String placeHolder = StringUtils.repeat(basicPlaceHolder, ",", recordCount);

                // INSERT INTO tableName(col1,col2, .., colN) values(?,?,..,?) , ..,(?,?, .., ?)
                return this.insertPrefix + " VALUES " + placeHolder;
            });
        } catch (ExecutionException e) {
            // Guava's Cache.get wraps checked failures of the loader in ExecutionException,
            // rethrown here unchecked with the table name.
            throw new RuntimeException("Get cached sql statement failed. Table: " + this.schemaTable, e);
        }
    }

    /**
     * Builds the insert statement for the given subset of columns.
     *
     */
    public String cachedInsertIntoSqlStmtWithPartialColumns(int recordCount, List<String> fieldNameList) {
        // Passing no sample record means plain placeholders are built from the column count.
        return this.cachedInsertIntoSqlStmtWithPartialColumns(null, recordCount, fieldNameList);
    }

    /**
     * Builds the insert statement for the given subset of columns, taking geometry values of the sample record
     * into account.
     *
     */
    public String cachedInsertIntoSqlStmtWithPartialColumns(Record sampleRecord, int recordCount, List<String> fieldNameList) {
        // Builds a fresh prefix for the subset on each call and only caches the full statement;
        // the verb is REPLACE INTO once switchToReplaceIntoPrefix has been applied.
        int capacity = 16 + this.table.length() + fieldNameList.size() * 32;
        String table = server.wrapName(this.table);
        StringBuilder insertPrefix = new StringBuilder(capacity)
                .append(this.insertPrefix.toString().startsWith("REPLACE INTO") ? "REPLACE INTO " : "INSERT INTO ")
                .append(table)
                .append(" (");

        int realColumnCount = 0;
        try {
            for (String columnName : fieldNameList) {
                // 过滤掉columnName对应mapping为空值的column
                if (!this.columnIndexMapping.containsKey(columnName) || this.isVirtualColumn(columnName)) {
                    continue;
                }
                if (realColumnCount > 0) {
                    insertPrefix.append(",");
                }
                insertPrefix.append(server.wrapName(columnName));
                realColumnCount++;
            }
            insertPrefix.append(")");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Without geometry the placeholder kinds come from the first valueSize columns of
        // columnInfoList, by logic position, not from the names in fieldNameList.
        int valueSize = realColumnCount;
        boolean useGeometryPlaceholders = sampleRecord != null && sampleRecord.isHasGeometryField();
        try {
            // The key holds the full prefix text, so each column subset gets its own entry; with
            // geometry the placeholder list is appended, because different sample values yield
            // different placeholders.
            String cacheKey = schemaTable + "_" + recordCount + "_"
                + insertPrefix + (useGeometryPlaceholders ? "_" + assemblePlaceholders(sampleRecord, fieldNameList) : "");
            return this.INSERT_INTO_STMT_CACHE.get(
                cacheKey,
                () -> {
                    List<String> placeholders = useGeometryPlaceholders ?
                        assemblePlaceholders(sampleRecord, fieldNameList) :
                        assemblePlaceholders(valueSize);
                    String basicPlaceHolder = "(" + String.join(",", placeholders) + ")";
                    String placeHolder = StringUtils.repeat(basicPlaceHolder, ",", recordCount);

                    // INSERT INTO tableName(col1,col2, .., colN) values(?,?,..,?) , ..,(?,?, .., ?)
                    return insertPrefix.append(" VALUES ").append(placeHolder).toString();
                }
            );
        } catch (ExecutionException e) {
            throw new RuntimeException("Get cached sql statement failed. Table: " + this.schemaTable, e);
        }
    }

    /**
     * The sample record must be non-null because it is read before any branch; only records with
     * geometry values take the extended path.
     */
    public String cachedInsertIntoSqlStmt(Record sampleRecord, int recordCount){

        // 有Geometry类型的字段时 使用ST_GeomFromText转换 同时无法使用insertPrefix缓存
        if (sampleRecord.isHasGeometryField()) {
            // Built before the lookup because the placeholder list is part of the cache key, e.g.
            // "_[?, ST_GeomFromText(?, ?)]", which keeps geometry and plain shapes of the same
            // size apart.
            List<String> placeholders = this.assemblePlaceholders(sampleRecord);
            int valueSize = sampleRecord.size();
            try {
                return this.INSERT_INTO_STMT_CACHE.get(
                    this.schemaTable + "_" + valueSize + "_" + recordCount + "_" + placeholders,
                    () -> {
                        String basicPlaceHolder = "(" + String.join(",", placeholders) + ")";
                        String placeHolder = StringUtils.repeat(basicPlaceHolder, ",", recordCount);

                        // INSERT INTO tableName(col1,col2, .., colN) values(?,?,..,?) , ..,(?,?, .., ?)
                        return insertPrefix + " VALUES " + placeHolder;
                    }
                );
            } catch (ExecutionException e) {
                throw new RuntimeException("Get cached sql statement failed. Table: " + this.schemaTable, e);
            }
        }else {
            // Without geometry, the record only supplies the value count.
            return cachedInsertIntoSqlStmt(sampleRecord.size(), recordCount);
        }
    }

    /**
     * The statement always covers every column of the table; valueSize only takes part in the
     * cache key.
     */
    public String cachedMergeIntoSqlStmt(int valueSize) {
        try {
            return this.MERGE_INTO_STMT_CACHE.get(this.schemaTable + "_" + valueSize,
                // use all column names of the table info
                    () -> buildMergeIntoStatement(Arrays.asList(this.getColumnNames())));
        } catch (ExecutionException e) {
            throw new RuntimeException(
                    "Get cached `merge into` sql statement failed. Table: " + this.schemaTable, e);
        }
    }

    /**
     * Keyed by the wrapped column list after filtering, so lists that differ only in unknown or
     * virtual names share one entry.
     */
    public String cachedMergeIntoSqlStmt(List<String> fieldNameList) {
        try {
            return this.MERGE_INTO_STMT_CACHE.get(
                this.schemaTable + "_" + this.buildInsertColumns(fieldNameList), () -> buildMergeIntoStatement(fieldNameList)
            );
        } catch (ExecutionException e) {
            throw new RuntimeException(
                "Get cached `merge into` sql statement failed. Table: " + this.schemaTable, e);
        }
    }

    /**
     * Builds the SELECT list, UPDATE SET and INSERT values in one pass over the filtered names,
     * then the ON clause from the keys. Example with primaryCols [id] and fields [id, name]: MERGE
     * INTO t USING (SELECT ? AS id,? AS name FROM dual) DUAL_TABLE ON (t.id=DUAL_TABLE.id) WHEN
     * MATCHED THEN UPDATE SET t.name=DUAL_TABLE.name WHEN NOT MATCHED THEN INSERT (id,name) VALUES
     * (DUAL_TABLE.id,DUAL_TABLE.name), with names wrapped by the server mode.
     */
    public String buildMergeIntoStatement(List<String> fieldNameList) {
        // MERGE INTO tableName USING (SELECT ? AS COL1, ? AS COL2 ... ? AS COLN FROM dual) DUAL_TABLE ON
        // (tableName.c1=DUAL_TABLE.c1 AND tableName.c2=DUAL_TABLE.c2 ...) WHEN MATCHED THEN UPDATE SET
        // tableName.c1=DUAL_TABLE.c1, ... WHEN NOT MATCHED THEN INSERT (COL) VALUES (DUAL_TABLE.COL)
        String table = server.wrapName(this.table);
        StringBuilder stmtBuilder = new StringBuilder(fieldNameList.size() * 100);
        StringBuilder updateSetBuilder = new StringBuilder(fieldNameList.size() * 32);
        StringBuilder assignBuilder = new StringBuilder(fieldNameList.size() * 32);
        stmtBuilder.append("MERGE INTO ").append(table).append(" USING (SELECT ");

        int realColumnCount = 0;
        for (String columnName : fieldNameList) {
            // 过滤掉columnName对应mapping为空值的column
            if (!this.columnIndexMapping.containsKey(columnName) || this.isVirtualColumn(columnName)) {
                continue;
            }
            if (realColumnCount > 0) {
                stmtBuilder.append(",");
                assignBuilder.append(",");
            }

            String wrappedCol = server.wrapName(columnName);
            stmtBuilder.append("? AS ").append(wrappedCol);
            // Key columns are left out of UPDATE SET: the primary key if one is set, otherwise
            // every column of any not-null unique key; with neither, every column is updated.
            boolean columnIncludedInUpdateSet = true;
            if (CollectionUtils.isNotEmpty(this.primaryCols)) {
                columnIncludedInUpdateSet = !this.primaryCols.contains(columnName);
            } else if (MapUtils.isNotEmpty(this.notNullUniqueKeyMap)) {
                columnIncludedInUpdateSet = this.notNullUniqueKeyMap.values().stream().noneMatch(colList -> colList.contains(columnName));
            }
            if (columnIncludedInUpdateSet) {
                if (updateSetBuilder.length() > 0) {
                    updateSetBuilder.append(",");
                }
                updateSetBuilder.append(table)
                        .append(".")
                        .append(wrappedCol)
                        .append("=")
                        .append("DUAL_TABLE.")
                        .append(wrappedCol);
            }
            assignBuilder.append("DUAL_TABLE.").append(wrappedCol);
            realColumnCount++;
        }
        stmtBuilder.append(" FROM dual) DUAL_TABLE ON ");
        // builds the condition `(TABLE.C1=DUAL_TABLE.C1 AND ... TABLE.CN=DUAL_TABLE.CN)`
        StringBuilder onClauseBuilder = new StringBuilder(fieldNameList.size() * 32);
        {
            // The primary key columns are joined with AND; without a primary key, each not-null
            // unique key forms an AND group and the groups are joined with OR, so a match on any
            // unique key counts.
            if (CollectionUtils.isNotEmpty(this.primaryCols)) {
                onClauseBuilder.append("(");
                int i = 0;
                for (String primaryCol : this.primaryCols) {
                    if (i > 0) {
                        onClauseBuilder.append(" AND ");
                    }
                    // Key column names are appended as stored in primaryCols and
                    // notNullUniqueKeyMap, not passed through wrapName.
                    onClauseBuilder.append(table)
                            .append(".")
                            .append(primaryCol)
                            .append("=")
                            .append("DUAL_TABLE.")
                            .append(primaryCol);
                    ++i;
                }
                onClauseBuilder.append(")");
            } else if (MapUtils.isNotEmpty(this.notNullUniqueKeyMap)) {
                onClauseBuilder.append("(");
                int i = 0;
                for (Map.Entry<String, List<String>> entry : this.notNullUniqueKeyMap.entrySet()) {
                    if (i++ > 0) {
                        onClauseBuilder.append(" OR ");
                    }
                    onClauseBuilder.append("(");
                    int j = 0;
                    for (String col : entry.getValue()) {
                        if (j > 0) {
                            onClauseBuilder.append(" AND ");
                        }
                        onClauseBuilder.append(table)
                                .append(".")
                                .append(col)
                                .append("=")
                                .append("DUAL_TABLE.")
                                .append(col);
                        ++j;
                    }
                    onClauseBuilder.append(")");
                }
                onClauseBuilder.append(")");
            }
        }
        // Uses the same filter as the loop above, so the INSERT column list and the DUAL_TABLE
        // values line up one to one.
        StringBuilder columnsBuilder = this.buildInsertColumns(fieldNameList);
        // The 80 extra characters cover the fixed keywords appended below: 30 + 30 for the two
        // WHEN phrases, 9 for " VALUES (" and 3 brackets make 72.
        stmtBuilder.ensureCapacity(stmtBuilder.length() + onClauseBuilder.length() + updateSetBuilder.length()
                + columnsBuilder.length() + assignBuilder.length() + 80);
        stmtBuilder.append(onClauseBuilder);
        stmtBuilder.append(" WHEN MATCHED THEN UPDATE SET ");
        stmtBuilder.append(updateSetBuilder);
        stmtBuilder.append(" WHEN NOT MATCHED THEN INSERT ");
        stmtBuilder.append("(").append(columnsBuilder).append(")").append(" VALUES (").append(assignBuilder)
                .append(")");
        return stmtBuilder.toString();
    }

    /**
     * Walks logic positions 0..valueSize-1; positions past the last column return a null offset
     * and are skipped, so an oversized valueSize yields fewer placeholders, not an error.
     */
    private List<String> assemblePlaceholders(int valueSize) {
        List<String> placeHolders = new ArrayList<>(valueSize);

        for (int logicPosition = 0; logicPosition < valueSize; logicPosition++) {
            Integer offset = this.getPhysicOffset(logicPosition);
            if (offset == null || this.isVirtualColumn(logicPosition)) {
                continue;
            }
            String columnName = this.getColumnName(logicPosition);
            String dataType = this.getColumnTypeName(columnName);
            boolean isUseUnhex = this.isMySqlMode() && !this.isIgnoreUnhex();
            // The branches are checked in order, so a binary column in MySQL mode gets unhex(?)
            // even if it also carries a sequence.
            if (isUseUnhex && JdbcType.isBinaryType(dataType)) {
                placeHolders.add("unhex(?)");
            } else if ("YEAR".equalsIgnoreCase(dataType)) {
                placeHolders.add("CAST( ? AS UNSIGNED)");
            } else if (this.containsDbSequence(columnName)) {
                // A sequence column gets the sequence's value text written into the SQL in place
                // of a "?", so that column takes no bind parameter in each row.
                DatabaseSequence dbSequence = (DatabaseSequence) this.columnIndexMapping.get(columnName)
                        .getGeneratedDefine();
                placeHolders.add(dbSequence.getValue());
            } else {
                placeHolders.add("?");
            }
        }
        return placeHolders;
    }

    // If the table has a spatial column, we need to use function ST_GeomFromText for spatial value.
    private List<String> assemblePlaceholders(Record sampleRecord) {
        int valueSize = sampleRecord.size();
        List<String> placeHolders = new ArrayList<>(valueSize);

        for (int logicPosition = 0; logicPosition < valueSize; logicPosition++) {
            Integer offset = this.getPhysicOffset(logicPosition);
            if (offset == null || this.isVirtualColumn(logicPosition)) {
                continue;
            }
            String columnName = this.getColumnName(logicPosition);
            String dataType = this.getColumnTypeName(columnName);
            boolean isUseUnhex = this.isMySqlMode() && !this.isIgnoreUnhex();
            Object colValueObj = sampleRecord.get(logicPosition);
            if (colValueObj instanceof GeometryObject) {

                // The second placeholder carries the srs id.
                placeHolders.add("ST_GeomFromText(?, ?)");
            } else if (isUseUnhex && JdbcType.isBinaryType(dataType)) {
                placeHolders.add("unhex(?)");
            } else if ("YEAR".equalsIgnoreCase(dataType)) {
                placeHolders.add("CAST( ? AS UNSIGNED)");
            } else if (this.containsDbSequence(columnName)) {
                DatabaseSequence dbSequence = (DatabaseSequence) this.columnIndexMapping.get(columnName)
                    .getGeneratedDefine();
                placeHolders.add(dbSequence.getValue());
            } else {
                placeHolders.add("?");
            }
        }
        return placeHolders;
    }

    /**
     * Walks the caller's names instead of logic positions; the sample value is taken at the same
     * index in the name list, skipped names still use up an index, and a short or null record
     * gives no geometry.
     */
    private List<String> assemblePlaceholders(Record sampleRecord, List<String> fieldNameList) {
        List<String> placeHolders = new ArrayList<>(fieldNameList.size());

        for (int i = 0; i < fieldNameList.size(); i++) {
            String columnName = fieldNameList.get(i);
            if (!this.columnIndexMapping.containsKey(columnName) || this.isVirtualColumn(columnName)) {
                continue;
            }
            String dataType = this.getColumnTypeName(columnName);
            boolean isUseUnhex = this.isMySqlMode() && !this.isIgnoreUnhex();
            Object colValueObj = sampleRecord != null && i < sampleRecord.size() ? sampleRecord.get(i) : null;
            if (colValueObj instanceof GeometryObject) {

                // The second placeholder carries the srs id.
                placeHolders.add("ST_GeomFromText(?, ?)");
            } else if (isUseUnhex && JdbcType.isBinaryType(dataType)) {
                placeHolders.add("unhex(?)");
            } else if ("YEAR".equalsIgnoreCase(dataType)) {
                placeHolders.add("CAST( ? AS UNSIGNED)");
            } else if (this.containsDbSequence(columnName)) {
                DatabaseSequence dbSequence = (DatabaseSequence) this.columnIndexMapping.get(columnName)
                        .getGeneratedDefine();
                placeHolders.add(dbSequence.getValue());
            } else {
                placeHolders.add("?");
            }
        }
        return placeHolders;
    }

    /**
     * ArrayList.get throws IndexOutOfBoundsException for a position outside the list before the
     * check runs; the check only catches a null entry.
     */
    public String getColumnName(int logicPosition) {
        ColumnInfo columnInfo = this.columnInfoList.get(logicPosition);
        Preconditions.checkArgument(columnInfo != null, "The column info is null. (%s:%s)", this.schemaTable,
                logicPosition);
        return columnInfo.getColumnName();
    }

    public DataType getColumnType(int logicPosition) {
        String columnName = this.getColumnName(logicPosition);
        Preconditions.checkArgument(StringUtils.isNotBlank(columnName), "The column name is null. (%s:%s)",
                this.schemaTable, logicPosition);
        return this.getColumnType(columnName);
    }

    /**
     * The hidden key column answers with a new bigint type even when it is absent from
     * allColumnTypeMap; any other unknown name throws IllegalArgumentException.
     */
    public DataType getColumnType(String columnName) {
        DataType columnType = this.allColumnTypeMap.get(columnName);
        // The hidden primary key is always a bigint
        if ("__pk_increment".equals(columnName)) {
            return new DataType("bigint", Collections.emptyList());
        }

        Preconditions.checkArgument(columnType != null, "The column type is null. (%s.%s)", this.schemaTable,
                columnName);

        return columnType;
    }

    public String getColumnTypeName(int logicPosition) {
        return this.getColumnType(logicPosition).getDataTypeName();
    }

    public String getColumnTypeName(String columnName) {
        return this.getColumnType(columnName).getDataTypeName();
    }

    /**
     * Linear search returning the first column with that name; null when none matches.
     */
    public Integer getColumnSrsId(String columnName) {
        for (ColumnInfo columnInfo : this.columnInfoList) {
            if (columnInfo.getColumnName().equals(columnName)) {
                return columnInfo.getSrsId();
            }
        }
        return null;
    }

    /**
     * The input param should be a logic postion and the physical position will be returned
     *
     */
    public Integer getPhysicOffset(int logicPosition) {
        // Positions at or past the column count give null, which the placeholder builders treat as
        // "skip"; a negative position throws from the list lookup instead.
        if(logicPosition >= columnInfoList.size()){
            return null;
        }
        String columnName = this.getColumnName(logicPosition);
        MapObject mapObject = this.columnIndexMapping.get(columnName);
        // Throws IllegalArgumentException when a listed column has no mapping, which the two
        // registration paths in this class do not produce.
        Preconditions.checkArgument(mapObject != null, "The column map object is null. (%s.%s:%s", this.schemaTable,
                columnName, logicPosition);
        return mapObject.getTarget();
    }

    @Deprecated
    public boolean isNeedEscape(int logicPosition) {
        // Goes logic position, then physical offset, then name through indexColumnMap, so it
        // relies on each MapObject target being equal to the ColumnInfo position.
        Integer physicalOffset = this.getPhysicOffset(logicPosition);
        Preconditions.checkArgument(physicalOffset != null, "The physical offset is null. (%s:%s)", this.schemaTable,
                logicPosition);
        return this.isNeedEscape(this.indexColumnMap.get(physicalOffset));
    }

    public boolean isNeedEscape(String columnName) {
        // An unknown name maps to null, and unboxing it into boolean throws NullPointerException;
        // isNeedQuote and isNullable behave the same.
        return this.escapeFlagMap.get(columnName);
    }

    @Deprecated
    public boolean isNeedQuote(int logicPosition) {
        Integer physicalOffset = this.getPhysicOffset(logicPosition);
        Preconditions.checkArgument(physicalOffset != null, "The physical offset is null. (%s:%s)", this.schemaTable,
                logicPosition);
        return this.isNeedQuote(this.indexColumnMap.get(physicalOffset));
    }

    public boolean isNeedQuote(@NonNull String columnName) {
        return this.quotaFlagMap.get(columnName);
    }

    @Deprecated
    public boolean isNullable(int logicPosition) {
        Integer physicalOffset = this.getPhysicOffset(logicPosition);
        Preconditions.checkArgument(physicalOffset != null, "The physical offset is null. (%s:%s)", this.schemaTable,
                logicPosition);
        return this.isNullable(this.indexColumnMap.get(physicalOffset));
    }

    public boolean isNullable(@NonNull String columnName) {
        return this.nullableMap.get(columnName);
    }

    public boolean isMySqlMode() {
        return ServerMode.MYSQL.equals(this.server);
    }

    public boolean isOracleMode() {
        return ServerMode.ORACLE.equals(this.server);
    }

    @Deprecated
    public boolean isVirtualColumn(int logicPosition) {
        return this.isVirtualColumn(this.getColumnName(logicPosition));
    }

    public boolean isVirtualColumn(String columnName) {
        List<String> virtualColumns = this.virtualColumnList;
        // The isEmpty check lets tables without virtual columns skip the list search.
        return !virtualColumns.isEmpty() && virtualColumns.contains(columnName);
    }

    @Deprecated
    public boolean containsDbSequence(int logicPosition) {
        return this.containsDbSequence(this.getColumnName(logicPosition));
    }

    /**
     * Unknown names return false rather than failing; only a null name throws
     * IllegalArgumentException.
     */
    public boolean containsDbSequence(String columnName) {
        Preconditions.checkArgument(columnName != null, "The column name is null. (%s)", this.schemaTable);

        MapObject mapObject = this.columnIndexMapping.get(columnName);
        if (mapObject == null) {
            return false;
        }

        AbstractGeneratedDefine generatedDefine = mapObject.getGeneratedDefine();
        // type 2 marks a database sequence
        return generatedDefine != null && generatedDefine.getType() == 2;
    }

    /**
     * Null when no handler was registered for the name.
     */
    public TypeHandler<?> getTypeHandler(String columnName) {
        return this.typeHandlerMap.get(columnName);
    }

    public boolean hasPrimaryKey() {
        // True only after preparePrimaryForReplace collected at least one offset; setting
        // primaryCols alone does not change it.
        return !this.primaryLogicOffsets.isEmpty();
    }

    public boolean hasUniqueKey() {
        // True only when a unique key map is set and has at least one entry.
        return this.uniqueKeyMap != null && !this.uniqueKeyMap.isEmpty();
    }

    /**
     * Makes insertPrefix the same builder object as replacePrefix, which changes later output of
     * cachedInsertIntoSqlStmt, toLogSql and the verb picked for partial columns.
     */
    public void switchToReplaceIntoPrefix() {
        this.insertPrefix = this.replacePrefix;
    }

    @Override
    public int hashCode() {
        // Identity covers schema and table only; server mode, columns and flags are ignored, so
        // two instances for the same table in different modes are equal.
        return Objects.hash(schema, table);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TableInfo tableInfo = (TableInfo) o;
        return Objects.equals(schema, tableInfo.schema) && Objects.equals(table, tableInfo.table);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TableInfo{");
        sb.append("schema='").append(schema).append('\'');
        sb.append(", table='").append(table).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Copies the prefix into a new builder so callers can append without changing the shared
     * prefix.
     */
    public StringBuilder toLogSql(Record record) {
        return new StringBuilder(this.insertPrefix).append(record.toLogValueClause());
    }

    /**
     * Renders one record as a literal INSERT for logs, always with INSERT INTO even after the
     * switch to REPLACE; an empty name list falls back to the full-table form.
     */
    public StringBuilder toLogSql(Record record, List<String> customColumnNames) {
        if (CollectionUtils.isEmpty(customColumnNames)) {
            return this.toLogSql(record);
        }
        try {
            String insertColumns = this.INSERT_INTO_PREFIX_CACHE.get(customColumnNames,
                    () -> this.buildInsertColumns(customColumnNames).toString());
            List<String> values = record.getStringValues();
            // Estimates the size from the fixed text, 3 characters per column for quotes and
            // comma, and the value lengths, counting a null value as the 4 characters of "null".
            int capacity = 16 + this.table.length() + insertColumns.length() + 20 + customColumnNames.size() * 3
                    + values.stream().mapToInt(e -> e != null ? e.length() : "null".length()).sum();
            String table = server.wrapName(this.table);
            StringBuilder sql = new StringBuilder(capacity).append("INSERT INTO ").append(table).append(" (")
                    .append(insertColumns).append(")")
                    .append(" VALUES (");
            int i = 0;
            for (String columnName : customColumnNames) {
                // 过滤掉columnName对应mapping为空值的column
                if (!this.columnIndexMapping.containsKey(columnName) || this.isVirtualColumn(columnName)) {
                    continue;
                }
                if (i > 0) {
                    sql.append(",");
                }
                MapObject mapObject = this.columnIndexMapping.get(columnName);
                // Values are looked up by the column's logic offset; a missing, negative or
                // too-large offset writes null instead of throwing.
                Integer columnIndex = mapObject.getSource();
                String columnValue = columnIndex == null || columnIndex < 0 || columnIndex >= values.size() ? null
                        : values.get(columnIndex);
                if (columnValue != null) {
                    // Backslashes are doubled and single quotes doubled before quoting: O'Brien\x
                    // becomes 'O''Brien\\x'.
                    String sqlValue = columnValue.toString().replace("\\", "\\\\").replace("'", "''");
                    sql.append("'").append(sqlValue).append("'");
                } else {
                    sql.append("null");
                }
                ++i;
            }
            sql.append(");");
            return sql;
        } catch (ExecutionException e) {
            throw new RuntimeException("Get cached insert into prefix failed. Table: " + this.schemaTable, e);
        }
    }

    /**
     * Leaves server, names, prefixes and schemaTable null and all collections empty, so methods
     * that use server or the prefixes throw NullPointerException until those are set.
     */
    public TableInfo() {}

    public List<String> getPrimaryColumnNames() {
        // The getters below return the live internal collections, so changes made through them
        // alter this instance.
        return primaryColumnNames;
    }

    public List<ColumnInfo> getColumnInfoList() {
        return columnInfoList;
    }

    public Map<String, DataType> getColumnTypeMap() {
        return columnTypeMap;
    }

    public void setAllColumnTypeMap(Map<String, DataType> allColumnTypeMap) {
        // Replaces the map reference outright; this is how callers on the constructor path make
        // getColumnType work.
        this.allColumnTypeMap = allColumnTypeMap;
    }

    public Map<String, MapObject> getColumnIndexMapping() {
        return columnIndexMapping;
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    public String getSchemaTable() {
        return schemaTable;
    }

    public ServerMode getServer() {
        return server;
    }

    public boolean isIgnoreUnhex() {
        return ignoreUnhex;
    }

    public void setIgnoreUnhex(boolean ignoreUnhex) {
        this.ignoreUnhex = ignoreUnhex;
    }

    public boolean isLogicalDatabase() {
        return logicalDatabase;
    }

    public void setLogicalDatabase(boolean logicalDatabase) {
        this.logicalDatabase = logicalDatabase;
    }

    public boolean isEmptyTable() {
        return emptyTable;
    }

    public void setEmptyTable(boolean emptyTable) {
        this.emptyTable = emptyTable;
    }

    public boolean isWithNonEmptyDatafiles() {
        return withNonEmptyDatafiles;
    }

    public void setWithNonEmptyDatafiles(boolean withNonEmptyDatafiles) {
        this.withNonEmptyDatafiles = withNonEmptyDatafiles;
    }

    public boolean isWithDatafiles() {
        return withDatafiles;
    }

    public void setWithDatafiles(boolean withDatafiles) {
        this.withDatafiles = withDatafiles;
    }

    public boolean isDumpOperation() {
        return dumpOperation;
    }

    public boolean isHiddenPrimaryKeyEnabled() {
        return hiddenPrimaryKeyEnabled;
    }

    public void setHiddenPrimaryKeyEnabled(boolean hiddenPrimaryKeyEnabled) {
        // Only read while the constructor builds the dump basics, so changing it later adds or
        // removes no hidden column.
        this.hiddenPrimaryKeyEnabled = hiddenPrimaryKeyEnabled;
    }

    public boolean isExcludeVirtualColumns() {
        return excludeVirtualColumns;
    }

    public void setExcludeVirtualColumns(boolean excludeVirtualColumns) {
        this.excludeVirtualColumns = excludeVirtualColumns;
    }

    public StringBuilder getInsertPrefix() {
        return insertPrefix;
    }

    public StringBuilder getReplacePrefix() {
        return replacePrefix;
    }

    public String getSelectColumns() {
        // Null for instances built for loading, since only the dump path builds the select list.
        return selectColumns;
    }

    public String getInsertColumns() {
        return insertColumns;
    }

    public Map<Integer, String> getRowKeyMap() {
        return rowKeyMap;
    }

    public void setRowKeyMap(Map<Integer, String> rowKeyMap) {
        this.rowKeyMap = rowKeyMap;
    }

    public List<String> getPrimaryCols() {
        return primaryCols;
    }

    public void setPrimaryCols(List<String> primaryCols) {
        // Should be set before preparePrimaryForReplace and before MERGE statements are built;
        // MERGE texts already cached keep their old key columns until they expire.
        this.primaryCols = primaryCols;
    }

    public Map<String, List<String>> getUniqueKeyMap() {
        return uniqueKeyMap;
    }

    public void setUniqueKeyMap(Map<String, List<String>> uniqueKeyMap) {
        this.uniqueKeyMap = uniqueKeyMap;
    }

    public Map<String, List<String>> getNotNullUniqueKeyMap() {
        return notNullUniqueKeyMap;
    }

    public void setNotNullUniqueKeyMap(Map<String, List<String>> notNullUniqueKeyMap) {
        // Used for MERGE matching only when primaryCols is empty, with the same caching caveat as
        // setPrimaryCols.
        this.notNullUniqueKeyMap = notNullUniqueKeyMap;
    }
}
