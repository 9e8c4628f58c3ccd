/*
 * Builds an in-memory model of one database schema by running catalog queries and mapping result
 * rows onto schema objects: tables, views, routines, sequences, users, table groups and
 * dependencies. queryMetadata drives the flow. It loads the schema row, then dependencies, then
 * each object kind that isChecked enables and the DbType gates allow, filling the maps of an
 * ObMySqlDatabase. Table loading then fans out per table into columns, keys, indexes, checks,
 * table group and partitions. Most kinds have two forms chosen by isPrior40: one reads system
 * tables through the queryFromSysTable family, and the other uses the ordinary query methods. On
 * the system-table path, several queries return empty or partial results with a warning when the
 * session manager lacks sys support. Most queries take their SQL from sqlMapper by key and bind
 * the schema name, plus a table or index name where needed.
 */
package com.veldevel.tools.loaddump.schema.accessor;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.configure.Configure;
import com.veldevel.tools.loaddump.jdbc.JdbcExecutor;
import com.veldevel.tools.loaddump.jdbc.ResultMapHandler;
import com.veldevel.tools.loaddump.jdbc.ResultsHandler;
import com.veldevel.tools.loaddump.schema.AbstractIndexPartition;
import com.veldevel.tools.loaddump.schema.AbstractIndexPartition.IndexPartitionColumn;
import com.veldevel.tools.loaddump.schema.AbstractIndexPartition.IndexPartitionItem;
import com.veldevel.tools.loaddump.schema.AbstractSchema;
import com.veldevel.tools.loaddump.schema.AbstractTable;
import com.veldevel.tools.loaddump.schema.TableGroupPartition;
import com.veldevel.tools.loaddump.schema.TableGroupSubPartition;
import com.veldevel.tools.loaddump.schema.base.KeyColumn;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlCheck;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlColumn;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlDatabase;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlDependency;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlForeignKey;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlFunction;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlIndex;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlIndexPartition;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlObjUser;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlPrimaryKey;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlProcedure;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlRoutine;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlSchema;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlSequence;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlTable;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlTableGroup;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlTablePartition;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlTablePartition.MySqlPartitionItem;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlUniqueKey;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlView;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleTablePartition.OracleTablePartitionItem;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleTablePartition.OracleTablePartitionTemplate;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declares no instance state of its own beyond the static logger. Everything the queries read,
 * such as sqlMapper, jdbcTemplate, sessionManager and configure, is inherited from
 * AbstractMetadataAccessor, and every call builds fresh result objects.
 */
public class ObMySqlMetadataAccessor extends AbstractMetadataAccessor {

    private static final Logger log = LoggerFactory.getLogger(ObMySqlMetadataAccessor.class);

    /**
     * The configuration goes to the base class, which then serves the schema name, database type
     * and query helpers used by every method here.
     */
    public ObMySqlMetadataAccessor(Configure configure) {
        super(configure);
    }

    /**
     * Loads the schema first. When querySchema finds no row, it returns early with a database
     * whose schema is null and whose maps are all empty, so callers must check the schema before
     * relying on the maps. Otherwise dependencies are loaded and passed to checkReference before
     * any object kind, and each later section runs only when isChecked enables its ObjectType.
     */
    @Override
    public ObMySqlDatabase queryMetadata() throws Exception {
        // One unstarted stopwatch is reused for every section. Each section calls reset().start(),
        // so each log line shows only that section's time; the schema lookup before it is not
        // timed.
        Stopwatch stopwatch = Stopwatch.createUnstarted();
        ObMySqlSchema schema = querySchema();

        ObMySqlDatabase database = new ObMySqlDatabase(schema);
        if (schema == null) {
            log.error("Schema: {} was not found.", getSchemaName());
            return database;
        }

        stopwatch.reset().start();
        // Dependencies are loaded on every call, not gated by isChecked, and checkReference runs
        // on the filled list right after.
        database.getDependencies().addAll(queryDependencies(schema));
        super.checkReference(database);
        log.info("Query {} dependencies elapsed {}", database.getDependencies().size(), stopwatch);

        if (isChecked(ObjectType.TABLE_GROUP)) {
            stopwatch.reset().start();
            database.getTableGroupMapping().putAll(queryTableGroupMapping(schema));
            log.info("Query {} tablegroups elapsed {}", database.getTableGroupMapping().size(), stopwatch);
        }

        if (isChecked(ObjectType.TABLE)) {
            stopwatch.reset().start();
            database.getTableMapping().putAll(queryTableMapping(schema));
            log.info("Query {} tables elapsed {}", database.getTableMapping().size(), stopwatch);
        }

        if (isChecked(ObjectType.VIEW)) {
            stopwatch.reset().start();
            database.getViewMapping().putAll(queryViewMapping(schema));
            log.info("Query {} views elapsed {}", database.getViewMapping().size(), stopwatch);
        }

        // Functions need a version gate as well as FUNCTION being checked: the query runs only
        // when OBMYSQL_2230.isPrior holds for the current type. Procedures below use the same
        // gate.
        if (DbType.OBMYSQL_2230.isPrior(getDbType()) && isChecked(ObjectType.FUNCTION)) {
            stopwatch.reset().start();
            database.getFunctionMapping().putAll(queryFunctionMapping(schema));
            log.info("Query {} functions elapsed {}", database.getFunctionMapping().size(), stopwatch);
        }

        if (DbType.OBMYSQL_2230.isPrior(getDbType()) && isChecked(ObjectType.PROCEDURE)) {
            stopwatch.reset().start();
            database.getProcedureMapping().putAll(queryProcedureMapping(schema));
            log.info("Query {} procedures elapsed {}", database.getProcedureMapping().size(), stopwatch);
        }

        // Sequences are gated the other way round: they are skipped whenever
        // OBMYSQL_323.isSubsequent holds for the current type, even if SEQUENCE is checked.
        if (!DbType.OBMYSQL_323.isSubsequent(getDbType()) && isChecked(ObjectType.SEQUENCE)) {
            stopwatch.reset().start();
            database.getSequenceMapping().putAll(querySequenceMapping(schema));
            log.info("Query {} sequences elapsed {}", database.getSequenceMapping().size(), stopwatch);
        }

        // Users are loaded last, and queryObjUserMapping issues one extra statement per user, so
        // this section's time grows with the number of accounts.
        if (isChecked(ObjectType.OBJ_USER)) {
            stopwatch.reset().start();
            database.getObjUserMapping().putAll(queryObjUserMapping(schema));
            log.info("Query {} users elapsed {}", database.getObjUserMapping().size(), stopwatch);
        }

        return database;
    }

    /**
     * Borrows a pooled business connection, and try-with-resources closes it after the single
     * query. Only the first row is read; an empty result yields null, which queryMetadata treats
     * as a missing schema. The returned schema carries the global settings and DbType that every
     * object built later refers to.
     */
    @Override
    public ObMySqlSchema querySchema() throws Exception {
        String sql = sqlMapper.getSql("getSchema");
        Object[] args = new Object[] {getSchemaName()};
        try (Connection conn = getSessionManager().getPooledBizConnection()) {
            return JdbcExecutor.query(conn, sql, args, rs -> {
                ObMySqlSchema schema = new ObMySqlSchema(getGlobal(), getDbType(), getSchemaName());
                if (rs.next()) {
                    schema.setCatalogName(rs.getString("CATALOG_NAME"));
                    schema.setDefaultCollationName(rs.getString("DEFAULT_COLLATION_NAME"));
                    schema.setDefaultCharacterSetName(rs.getString("DEFAULT_CHARACTER_SET_NAME"));
                    return schema;
                }
                return null;
            });
        }
    }

    /**
     * Returns an empty list with a warning when isPrior40 holds and the session manager has no sys
     * support, since on that path the query goes through queryListFromSysTable.
     */
    @Override
    public List<ObMySqlDependency> queryDependencies(AbstractSchema schema) throws SQLException {
        if (!getSessionManager().isSupportSys() && isPrior40()) {
            log.warn("cannot fetch dependencies, skip topology check");
            return Lists.newArrayList();
        }

        String sql = sqlMapper.getSql("getDependencies");
        Object[] args = new Object[] {getSchemaName()};
        // One handler is built here and shared by both query paths below, so rows are mapped the
        // same way whichever path runs.
        ResultsHandler<ObMySqlDependency> handler = rs -> {
            List<ObMySqlDependency> dependencies = new ArrayList<>();
            while (rs.next()) {
                ObMySqlDependency dependency = new ObMySqlDependency((ObMySqlSchema) schema);
                dependency.setObjType(rs.getString("OBJ_TYPE"));
                dependency.setObjName(rs.getString("OBJ_NAME"));
                dependency.setRefObjType(rs.getString("REF_TYPE"));
                dependency.setRefObjName(rs.getString("REF_NAME"));
                dependency.setRefObjOwner(rs.getString("REF_OWNER"));
                // A row missing either the object type or the referenced type is logged and
                // dropped, so every returned dependency has both types set; names and owner may
                // still be null.
                if (dependency.getObjType() == null || dependency.getRefObjType() == null) {
                    log.warn("ObjType: {} RefObjType: {}", dependency.getObjType(), dependency.getRefObjType());
                } else {
                    dependencies.add(dependency);
                }
            }
            return dependencies;
        };
        // isPrior40 decides only the execution path, system-table query or the ordinary queryList;
        // the SQL key and arguments are the same for both.
        if (isPrior40()) {
            return jdbcTemplate.queryListFromSysTable(sql, args, handler);
        }
        return jdbcTemplate.queryList(sql, args, handler);
    }

    /**
     * Dispatches on isPrior40. Both variants return a LinkedHashMap keyed by table group name in
     * result order, or a fresh empty map when no group is found.
     */
    @Override
    public Map<String, ObMySqlTableGroup> queryTableGroupMapping(AbstractSchema schema) throws SQLException {
        return isPrior40() ? queryTableGroupMappingV3(schema) : queryTableGroupMappingV4(schema);
    }

    /**
     * Reads table groups from system tables and keeps tablegroup_id, which the follow-up partition
     * queries bind. Without sys support on the isPrior40 path, it returns an empty map with a
     * warning. The part level is assigned here only inside the version branch, together with the
     * partition objects the follow-up queries read.
     */
    public Map<String, ObMySqlTableGroup> queryTableGroupMappingV3(AbstractSchema schema) throws SQLException {
        if (!sessionManager.isSupportSys() && isPrior40()) {
            log.warn("The tablegroups of schema: {} maybe lost. Suggest adding sys tenant information.",
                    schema.getSchemaName());
            return Maps.newLinkedHashMap();
        }

        // bindings replace object name
        String sql = bindings(ObjectType.TABLE_GROUP, getSqlMapper().getSql("getTableGroups"));
        // The query takes no bind arguments; the only change made to the SQL text comes from
        // bindings above.
        Map<String, ObMySqlTableGroup> tableGroupMap = jdbcTemplate.queryMapFromSysTable(sql, null, rs -> {
            Map<String, ObMySqlTableGroup> tempTableGroupMap = new LinkedHashMap<>();
            // tableGroup Partitions Some fields may not exist in different versions,
            // making a judgment to deal with the differences in results between
            // different versions of OB
            while (rs.next()) {
                ObMySqlTableGroup tableGroup = new ObMySqlTableGroup((ObMySqlSchema) schema);
                tableGroup.setTableGroupId(rs.getLong("tablegroup_id"));
                tableGroup.setObjectName(rs.getString("tablegroup_name"));
                tableGroup.setPrimaryZone(rs.getString("primary_zone"));
                tableGroup.setComment(rs.getString("comment"));
                // These columns are read only when OBMYSQL_22.isPriorFrom holds for the current
                // type. is_sub_part_template additionally needs OBMYSQL_2271.isPrior. On other
                // types these fields keep whatever the constructors give them.
                if (DbType.OBMYSQL_22.isPriorFrom(getDbType())) {
                    tableGroup.setLocality(rs.getString("locality"));
                    tableGroup.setBinding(rs.getString("binding"));
                    tableGroup.setPartLevel(rs.getInt("part_level"));
                    if (DbType.OBMYSQL_2271.isPrior(getDbType())) {
                        tableGroup.setIsSubPartTemplate(rs.getInt("is_sub_part_template"));
                    }

                    // The partition holds type, key column count and partition count. Its
                    // getJdbcFieldName later decides which result column carries the high value in
                    // queryTabGroupPartitionsV3.
                    TableGroupPartition groupPartition = new TableGroupPartition(schema);
                    groupPartition.setPartitionType(rs.getString("part_func_type"));
                    groupPartition.setPartitionColumnNum(rs.getInt("part_func_expr_num"));
                    groupPartition.setPartitionCount(rs.getInt("part_num"));
                    tableGroup.setTableGroupPartition(groupPartition);

                    TableGroupSubPartition groupSubPartition = new TableGroupSubPartition(schema);
                    groupSubPartition.setSubPartitionType(rs.getString("sub_part_func_type"));
                    groupSubPartition.setSubPartitionCount(rs.getInt("sub_part_num"));
                    groupSubPartition.setSubPartitionColumnNum(rs.getInt("sub_part_func_expr_num"));
                    groupPartition.setTableGroupSubPartition(groupSubPartition);
                }
                // putIfAbsent keeps the first row seen for a name, so a later row with the same
                // name is ignored.
                tempTableGroupMap.putIfAbsent(tableGroup.getObjectName(), tableGroup);
            }
            return tempTableGroupMap;
        });

        if (MapUtils.isEmpty(tableGroupMap)) {
            log.warn("No tablegroups was found in the schema [ {} ]", getSchemaName());
            return Maps.newLinkedHashMap();
        }
        // Second pass over the groups. Groups with level below 1 get nothing more, level 1 gets
        // partition items, and level 2 also gets concrete subpartitions when is_sub_part_template
        // is 0, or the subpartition templates for any other value. Example: part_level 2 with
        // is_sub_part_template 1 runs queryTabGroupPartitionsV3 and then
        // queryTabGroupSubPartTemplates.
        for (ObMySqlTableGroup tableGroup : tableGroupMap.values()) {
            if (tableGroup.getPartLevel() < 1) {
                continue;
            }
            // part_level of the table group is at least 1 here
            queryTabGroupPartitionsV3(tableGroup);
            if (tableGroup.getPartLevel() == 2) {
                if (tableGroup.getIsSubPartTemplate() == 0) {
                    queryTabGroupSubPartitionsV3(tableGroup);
                } else {
                    queryTabGroupSubPartTemplates(tableGroup);
                }
            }
        }
        return tableGroupMap;
    }

    /**
     * Reads table groups through the ordinary query path, keyed by name, with no sys requirement.
     * The level comes from the result: a non-blank partitioning type gives 1, and a non-blank
     * subpartitioning type then sets it to 2. Example: PARTITIONING_TYPE set and
     * SUBPARTITIONING_TYPE blank gives level 1, so only queryTabGroupPartitionsV4 runs for that
     * group.
     */
    private Map<String, ObMySqlTableGroup> queryTableGroupMappingV4(AbstractSchema schema) throws SQLException {
        // bindings replace object name
        String sql = bindings(ObjectType.TABLE_GROUP, getSqlMapper().getSql("getTableGroups"));
        Map<String, ObMySqlTableGroup> tableGroupMap = jdbcTemplate.queryMap(sql, null, rs -> {
            Map<String, ObMySqlTableGroup> tempTableGroupMap = new LinkedHashMap<>();
            while (rs.next()) {
                ObMySqlTableGroup tableGroup = new ObMySqlTableGroup((ObMySqlSchema) schema);
                tableGroup.setObjectName(rs.getString("TABLEGROUP_NAME"));
                // The template flag is fixed at 0 for every group on this path, and the loop below
                // never checks it, so level-2 groups here always load concrete subpartitions.
                tableGroup.setIsSubPartTemplate(0);

                TableGroupPartition partition = new TableGroupPartition(schema);
                partition.setPartitionType(rs.getString("PARTITIONING_TYPE"));
                partition.setPartitionColumnNum(rs.getInt("PARTITIONING_KEY_COUNT"));
                partition.setPartitionCount(rs.getInt("PARTITION_COUNT"));
                if (StringUtils.isNotBlank(partition.getPartitionType())) {
                    tableGroup.setPartLevel(1);
                }
                tableGroup.setTableGroupPartition(partition);

                TableGroupSubPartition subPartition = new TableGroupSubPartition(schema);
                subPartition.setSubPartitionType(rs.getString("SUBPARTITIONING_TYPE"));
                subPartition.setSubPartitionColumnNum(rs.getInt("SUBPARTITIONING_KEY_COUNT"));
                subPartition.setSubPartitionCount(rs.getInt("DEF_SUBPARTITION_COUNT"));
                partition.setTableGroupSubPartition(subPartition);

                if (StringUtils.isNotBlank(subPartition.getSubPartitionType())) {
                    tableGroup.setPartLevel(2);
                }
                tempTableGroupMap.putIfAbsent(tableGroup.getObjectName(), tableGroup);
            }
            return tempTableGroupMap;
        });
        if (MapUtils.isEmpty(tableGroupMap)) {
            log.warn("No tablegroup is found in the schema [ {} ]", getSchemaName());
            return Maps.newLinkedHashMap();
        }
        for (ObMySqlTableGroup tableGroup : tableGroupMap.values()) {
            if (tableGroup.getPartLevel() < 1) {
                continue;
            }
            queryTabGroupPartitionsV4(tableGroup);
            if (tableGroup.getPartLevel() == 2) {
                queryTabGroupSubPartitionsV4(tableGroup);
            }
        }

        return tableGroupMap;
    }

    /**
     * Appends one item per row, in result order, to the group's existing partition object, binding
     * the numeric tablegroup id. part_id becomes the item position, and the high-value column name
     * comes from the partition's getJdbcFieldName rather than being fixed. The handler returns
     * null because results are added in place.
     */
    private void queryTabGroupPartitionsV3(ObMySqlTableGroup tableGroup) throws SQLException {
        String sql = getSqlMapper().getSql("getTabGroupPartitions");
        Object[] args = new Object[] {tableGroup.getTableGroupId()};
        jdbcTemplate.queryFromSysTable(sql, args, rs -> {
            TableGroupPartition partition = tableGroup.getTableGroupPartition();
            while (rs.next()) {
                OracleTablePartitionItem item = new OracleTablePartitionItem();
                item.setPartitionName(rs.getString("part_name"));
                item.setPartitionPosition(rs.getInt("part_id"));
                item.setHighValue(rs.getString(partition.getJdbcFieldName()));
                partition.getPartitionItems().add(item);
            }
            return null;
        });
    }

    /**
     * Same accumulation as the V3 variant, but it binds the group name, reads the fixed HIGH_VALUE
     * and PARTITION_POSITION columns, and runs on the ordinary query path.
     */
    private void queryTabGroupPartitionsV4(ObMySqlTableGroup tableGroup) throws SQLException {
        String sql = getSqlMapper().getSql("getTabGroupPartitions");
        Object[] args = new Object[] {tableGroup.getObjectName()};
        jdbcTemplate.query(sql, args, rs -> {
            TableGroupPartition partition = tableGroup.getTableGroupPartition();
            while (rs.next()) {
                OracleTablePartitionItem item = new OracleTablePartitionItem();
                item.setPartitionName(rs.getString("PARTITION_NAME"));
                item.setPartitionPosition(rs.getInt("PARTITION_POSITION"));
                item.setHighValue(rs.getString("HIGH_VALUE"));
                partition.getPartitionItems().add(item);
            }
            return null;
        });
    }

    /**
     * Groups subpartition items by their parent part_id in the subpartition's item mapping,
     * appending to any list already there. Each item's position is the parent's part id, not its
     * own. Example: rows (0, sp_a), (0, sp_b), (1, sp_c) give {0=[sp_a, sp_b], 1=[sp_c]}.
     */
    private void queryTabGroupSubPartitionsV3(ObMySqlTableGroup tableGroup) throws SQLException {
        String sql = getSqlMapper().getSql("getTabGroupSubPartitions");
        Object[] args = new Object[] {tableGroup.getTableGroupId()};
        jdbcTemplate.queryFromSysTable(sql, args, rs -> {
            TableGroupSubPartition subPartition = tableGroup.getTableGroupSubPartition();
            Map<Integer, List<OracleTablePartitionItem>> map = subPartition.getSubPartitionItemMapping();
            while (rs.next()) {
                int partId = rs.getInt("part_id");
                OracleTablePartitionItem item = new OracleTablePartitionItem();
                item.setPartitionName(rs.getString("sub_part_name"));
                item.setPartitionPosition(partId);
                item.setHighValue(rs.getString(subPartition.getJdbcFieldName()));
                map.computeIfAbsent(partId, v -> new ArrayList<>()).add(item);
            }
            return null;
        });
    }

    /**
     * Same grouping, keyed by the parent's PARTITION_POSITION. Names come from SUBPARTITION_NAME
     * and high values from the fixed HIGH_VALUE column.
     */
    private void queryTabGroupSubPartitionsV4(ObMySqlTableGroup tableGroup) throws SQLException {
        String sql = getSqlMapper().getSql("getTabGroupSubPartitions");
        Object[] args = new Object[] {tableGroup.getObjectName()};
        jdbcTemplate.query(sql, args, rs -> {
            TableGroupSubPartition subPartition = tableGroup.getTableGroupSubPartition();
            Map<Integer, List<OracleTablePartitionItem>> map = subPartition.getSubPartitionItemMapping();
            while (rs.next()) {
                int partId = rs.getInt("PARTITION_POSITION");
                OracleTablePartitionItem item = new OracleTablePartitionItem();
                item.setPartitionName(rs.getString("SUBPARTITION_NAME"));
                item.setPartitionPosition(partId);
                item.setHighValue(rs.getString("HIGH_VALUE"));
                map.computeIfAbsent(partId, v -> new ArrayList<>()).add(item);
            }
            return null;
        });
    }

    /**
     * Used when the group's template flag is non-zero. Each row adds one template with a name and
     * a high bound to the subpartition's template list, instead of the per-partition item mapping;
     * the bound column again comes from getJdbcFieldName.
     */
    private void queryTabGroupSubPartTemplates(ObMySqlTableGroup tableGroup) throws SQLException {
        String sql = getSqlMapper().getSql("getTabGroupSubPartTemplates");
        Object[] args = new Object[] {tableGroup.getTableGroupId()};
        jdbcTemplate.queryFromSysTable(sql, args, rs -> {
            TableGroupSubPartition subPartition = tableGroup.getTableGroupSubPartition();
            while (rs.next()) {
                OracleTablePartitionTemplate template = new OracleTablePartitionTemplate();
                template.setSubPartitionName(rs.getString("sub_part_name"));
                template.setHighBound(rs.getString(subPartition.getJdbcFieldName()));
                subPartition.getSubPartitionTemplates().add(template);
            }
            return null;
        });
    }

    /**
     * Lists base tables, passing the BASE_TABLE type name as the second argument, then enriches
     * each table in turn with several queries, so cost grows with the table count. A repeated
     * table name overwrites the earlier row. When nothing is found, it returns an empty map with a
     * warning.
     */
    @Override
    public Map<String, ObMySqlTable> queryTableMapping(AbstractSchema schema) throws SQLException {
        String sql = bindings(ObjectType.TABLE, sqlMapper.getSql("getTables"));
        Object[] args = new Object[] {getSchemaName(), ObjectType.BASE_TABLE.getName()};
        Map<String, ObMySqlTable> tableMap = jdbcTemplate.queryMap(sql, args, rs -> {
            Map<String, ObMySqlTable> tableMapping = new LinkedHashMap<>();
            while (rs.next()) {
                ObMySqlTable table = new ObMySqlTable((ObMySqlSchema) schema);
                table.setObjectName(rs.getString("TABLE_NAME"));
                table.setRowFormat(rs.getString("ROW_FORMAT"));
                table.setEngine(rs.getString("ENGINE"));
                table.setAutoIncrement(rs.getLong("AUTO_INCREMENT"));
                table.setCreateOptions(rs.getString("CREATE_OPTIONS"));
                table.setTableCollation(rs.getString("TABLE_COLLATION"));
                table.setTableComment(rs.getString("TABLE_COMMENT"));
                table.setCharacterSetName(rs.getString("CHARACTER_SET_NAME"));
                tableMapping.put(table.getObjectName(), table);
            }
            return tableMapping;
        });
        if (MapUtils.isEmpty(tableMap)) {
            log.warn("No tables was found in the schema [ {} ]", getSchemaName());
            return Maps.newLinkedHashMap();
        }
        Collection<ObMySqlTable> tables = tableMap.values();
        // This counter only feeds the progress log. With 10 tables, the first finished table logs
        // Remain [9/10] and the last logs [0/10].
        AtomicInteger total = new AtomicInteger(tables.size());
        for (ObMySqlTable table : tables) {
            // column
            table.getColumnMapping().putAll(queryColumnMapping(table));
            // primary key
            table.setPrimaryKey(queryPrimaryKey(table));
            // unique index
            table.getUniqueMapping().putAll(queryUniqueMapping(table));
            // foreign
            table.getForeignMapping().putAll(queryForeignMapping(table));
            // regular index
            table.getIndexMapping().putAll(queryIndexMapping(table));
            // check
            if (DbType.OBMYSQL_323.isPriorFrom(getDbType())) {
                // Check constraints are queried only when OBMYSQL_323.isPriorFrom holds; otherwise
                // the table's check mapping is left as constructed.
                table.getCheckMapping().putAll(queryCheckMapping(table));
            }
            // tablegroup
            if (schema.getGlobal().isWithExtra()) {
                // The table group lookup is extra work, done only when the global isWithExtra
                // setting is on.
                table.setTableGroupName(queryTableGroup(table));
            }
            // partition
            ObMySqlTablePartition partition = queryTablePartition(table);
            // A null partition means the partition query returned no rows, or was skipped for lack
            // of sys support; the table then keeps no partition object.
            if (partition != null) {
                // Columns must already be loaded at this point, because the partition's column set
                // is taken from the key set of the table's column mapping.
                partition.setColumnSet(table.getColumnMapping().keySet());
                table.setTablePartition(partition);
            }
            total.decrementAndGet();
            log.info("Query table: \"{}\" attr finished. Remain: [{}/{}]", table.getObjectName(), total,
                    tables.size());
        }
        return tableMap;
    }

    /**
     * Columns are keyed by name in result order, and each records the table name as its object
     * name. Geometry details are added when the type is MySQL-like and isPrior(OBMYSQL_4100) does
     * not hold. On the isPrior40 path, system-table extras are merged in and may reorder the map;
     * without sys support those extras are skipped with a warning.
     */
    @Override
    public Map<String, ObMySqlColumn> queryColumnMapping(AbstractTable table) throws SQLException {
        String sql = sqlMapper.getSql("getColumns");
        Object[] args = new Object[] {getSchemaName(), table.getObjectName()};
        Map<String, ObMySqlColumn> columnMap = jdbcTemplate.queryMap(sql, args, rs -> {
            ObMySqlSchema schema = (ObMySqlSchema) table.getSchema();
            Map<String, ObMySqlColumn> columnMapping = new LinkedHashMap<>();

            while (rs.next()) {
                ObMySqlColumn column = new ObMySqlColumn(schema);
                column.setObjectName(table.getObjectName());
                column.setColumnName(rs.getString("COLUMN_NAME"));
                column.setOrdinalPosition(rs.getInt("ORDINAL_POSITION"));
                column.setCollationName(rs.getString("COLLATION_NAME"));
                column.setColumnComment(rs.getString("COLUMN_COMMENT"));
                column.setCharacterSetName(rs.getString("CHARACTER_SET_NAME"));
                column.setColumnDefault(rs.getString("COLUMN_DEFAULT"));
                column.setColumnType(rs.getString("COLUMN_TYPE"));
                column.setNullable(rs.getString("IS_NULLABLE"));
                column.setExtra(rs.getString("EXTRA"));
                column.setDataType(rs.getString("DATA_TYPE"));
                column.setNumericScale(rs.getInt("NUMERIC_SCALE"));
                column.setNumericPrecision(rs.getInt("NUMERIC_PRECISION"));
                column.setDateTimePrecision(rs.getInt("DATETIME_PRECISION"));
                column.setCharacterOctetLength(rs.getLong("CHARACTER_OCTET_LENGTH"));
                column.setCharacterMaximumLength(rs.getLong("CHARACTER_MAXIMUM_LENGTH"));
                // GENERATION_EXPRESSION is read from this result only under
                // OBMYSQL_40.isPriorFrom. Otherwise it may be filled later from system-table data
                // by fillingColumnExtra.
                if (DbType.OBMYSQL_40.isPriorFrom(getDbType())) {
                    column.setGenerationExpression(rs.getString("GENERATION_EXPRESSION"));
                }
                columnMapping.put(column.getColumnName(), column);
            }
            return columnMapping;
        });
        if (getDbType().isMySqlType() && !getDbType().isPrior(DbType.OBMYSQL_4100)) {
            fillingGeometryColumns(table, columnMap);
        }
        if (!sessionManager.isSupportSys() && isPrior40()) {
            log.warn("Column extra maybe lost. Such as: generated column, zerofill, on update current_timestamp "
                    + "and etc. Suggest adding sys tenant information.");
            return columnMap;
        }
        // fillingColumnExtra may return a new, reordered map, so its return value must be
        // returned, not columnMap.
        if (isPrior40()) {
            return fillingColumnExtra(table, columnMap);
        }
        return columnMap;
    }

    /**
     * Adds spatial reference name, id and geometry type to columns already in the map. Rows whose
     * column name is absent from the map are ignored, and no columns are added.
     */
    private void fillingGeometryColumns(AbstractTable table, Map<String, ObMySqlColumn> columnMapping)
            throws SQLException {
        String sql = sqlMapper.getSql("getGeometryColumns");
        Object[] args = new Object[] {getSchemaName(), table.getObjectName()};
        jdbcTemplate.query(sql, args, rs -> {
            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                ObMySqlColumn column = columnMapping.get(columnName);
                if (column != null) {
                    column.setSrsName(rs.getString("SRS_NAME"));
                    column.setSrsId(rs.getInt("SRS_ID"));
                    column.setGeometryTypeName(rs.getString("GEOMETRY_TYPE_NAME"));
                }
            }
            return null;
        });
    }

    /**
     * Merges per-column flags from system tables into the existing column objects, matched by
     * column_name; unknown names are ignored. When OBMYSQL_2210.isSubsequentFrom holds, it then
     * returns a new LinkedHashMap in sorted order; otherwise it returns the input map unchanged.
     */
    private Map<String, ObMySqlColumn> fillingColumnExtra(AbstractTable table, Map<String, ObMySqlColumn> columnMapping)
            throws SQLException {
        String sql = sqlMapper.getSql("getColumnExtras");
        Object[] args = new Object[] {getSchemaName(), table.getObjectName()};
        jdbcTemplate.queryFromSysTable(sql, args, rs -> {
            while (rs.next()) {
                ObMySqlColumn column = columnMapping.get(rs.getString("column_name"));
                if (column != null) {
                    column.setPrevColumnId(rs.getInt("prev_column_id"));
                    // zero_fill and on_update_current_timestamp are integer flags, and only the
                    // value 1 counts as true.
                    column.setZerofill(rs.getInt("zero_fill") == 1);
                    column.setOnUpdateCurrentTimestamp(rs.getInt("on_update_current_timestamp") == 1);
                    // A BIT column's current default is stored separately, and only when
                    // OBMYSQL_2210.isSubsequent holds and the data type matches BIT in any letter
                    // case.
                    if (DbType.OBMYSQL_2210.isSubsequent(getDbType()) && "BIT".equalsIgnoreCase(column.getDataType())) {
                        column.setBitDefaultVal(rs.getString("cur_default_value"));
                    }
                    // flag 1: virtual generated column, flag 2: stored generated column
                    int columnFlags = rs.getInt("column_flags");
                    // Each flag is a bit test, so a value with both bits set counts as generated.
                    // For a generated column, the text default is moved into the generation
                    // expression, falling back to orig_default_value when the default is null, and
                    // the default is then cleared. Stored wins over virtual: flags 3 gives STORED
                    // GENERATED, flags 1 gives VIRTUAL GENERATED.
                    if ((columnFlags & 1) != 0
                            || (columnFlags & 2) != 0) {
                        String columnDefault = column.getColumnDefault();
                        if (columnDefault == null) {
                            columnDefault = rs.getString("orig_default_value");
                        }
                        column.setColumnDefault(null);
                        column.setGenerationExpression(columnDefault);
                        if ((columnFlags & 2) != 0) {
                            column.setExtra("STORED GENERATED");
                        } else if ((columnFlags & 1) != 0) {
                            column.setExtra("VIRTUAL GENERATED");
                        }
                    }
                }
            }
            return null;
        });
        // reorder the columns by ordinal position and prev_column_id
        if (DbType.OBMYSQL_2210.isSubsequentFrom(getDbType())) {
            // The sort key for each column is ordinal position plus prev_column_id, ascending.
            // Example: a at position 1 with prev 0 has key 1, b at position 2 with prev 5 has key
            // 7, and c at position 3 with prev 0 has key 3, so the order becomes a, c, b. The keys
            // come from a map, so the merge function never sees a duplicate, and
            // LinkedHashMap::new keeps the sorted order.
            return columnMapping.entrySet().stream()
                    .sorted((e1, e2) -> {
                        long prev = e1.getValue().getOrdinalPosition() + e1.getValue().getPrevColumnId();
                        long next = e2.getValue().getOrdinalPosition() + e2.getValue().getPrevColumnId();
                        return (int) (prev - next);
                    }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (x, y) -> y,
                            LinkedHashMap::new));
        }
        return columnMapping;
    }

    /**
     * Dispatches on isPrior40. Both variants return null for a table whose partition query yields
     * no rows.
     */
    @Override
    public ObMySqlTablePartition queryTablePartition(AbstractTable table) throws SQLException {
        return isPrior40() ? queryTablePartitionV3(table) : queryTablePartitionV4(table);
    }

    /**
     * Loads first-level partitions from system tables, then adds subpartitions into the same
     * object when the partitioning is composite. Without sys support it returns null, which
     * queryTableMapping handles like an unpartitioned table. Under OBMYSQL_2271.isPrior the
     * subpartition SQL is always used; otherwise the template SQL is chosen when the table uses a
     * subpartition template. Both go through queryTableSubPartitions.
     */
    public ObMySqlTablePartition queryTablePartitionV3(AbstractTable table) throws SQLException {
        if (!sessionManager.isSupportSys() && isPrior40()) {
            log.warn("Table partition of table: {} maybe lost. Suggest adding sys tenant information.",
                    table.getSchemaObjectName());
            return null;
        }
        ObMySqlTablePartition partition = queryTablePartitions(table);
        if (partition == null || !partition.isCompositePartitioned()) {
            // Non partitioned table or level-one partition table
            return partition;
        }
        if (super.getDbType().isPrior(DbType.OBMYSQL_2271)) {
            queryTableSubPartitions(partition, sqlMapper.getSql("getTabSubPartitions"));
        } else {
            if (partition.isSubPartTemplate()) {
                queryTableSubPartitions(partition, sqlMapper.getSql("getTabSubPartTemplates"));
            } else {
                queryTableSubPartitions(partition, sqlMapper.getSql("getTabSubPartitions"));
            }
        }

        return partition;
    }

    /**
     * The first row supplies the partition-wide fields, and every row, including the first, adds
     * one item. The description column depends on the method read from the first row: list_val for
     * LIST and LIST COLUMNS, high_bound_val for RANGE and RANGE COLUMNS, and none for any other
     * method. An empty result returns null.
     */
    private ObMySqlTablePartition queryTablePartitions(AbstractTable table) throws SQLException {
        String sql = sqlMapper.getSql("getTabPartitions");
        Object[] args = new Object[] {getSchemaName(), table.getObjectName()};
        return jdbcTemplate.queryFromSysTable(sql, args, rs -> {
            ObMySqlTablePartition partition = null;
            while (rs.next()) {
                if (partition == null) {
                    partition = new ObMySqlTablePartition((ObMySqlSchema) table.getSchema());
                    partition.setObjectName(table.getObjectName());
                    partition.setPartLevel(rs.getInt("part_level"));
                    partition.setPartitionMethod(rs.getString("partition_method"));
                    partition.setPartitionExpression(rs.getString("part_func_expr"));
                    partition.setSubPartitionMethod(rs.getString("subpartition_method"));
                    partition.setSubPartitionExpression(rs.getString("sub_part_func_expr"));
                    partition.setPartNum(rs.getInt("part_num"));
                    partition.setSubPartNum(rs.getInt("sub_part_num"));
                    // Only the value 1 marks the table as using a subpartition template.
                    partition.setSubPartTemplate(rs.getInt("is_sub_part_template") == 1);
                }

                String partName = rs.getString("part_name");
                String partMethod = partition.getPartitionMethod();
                MySqlPartitionItem item = new MySqlPartitionItem();
                item.setPartitionName(partName);
                item.setPartitionOrdinalPosition(rs.getInt("part_id"));
                if ("LIST".equals(partMethod) || "LIST COLUMNS".equals(partMethod)) {
                    item.setPartitionDescription(rs.getString("list_val"));
                } else if ("RANGE".equals(partMethod) || "RANGE COLUMNS".equals(partMethod)) {
                    item.setPartitionDescription(rs.getString("high_bound_val"));
                }
                partition.getTablePartitions().add(item);
            }
            return partition;
        });
    }

    /**
     * Builds the partition from one flat result in which each row is a partition, or a partition
     * paired with one of its subpartitions. The level starts at 1 and becomes 2 at the first row
     * with a non-blank SUBPARTITION_NAME, which also sets the subpartition method and expression.
     * An empty result returns null.
     */
    private ObMySqlTablePartition queryTablePartitionV4(AbstractTable table) throws SQLException {
        String sql = sqlMapper.getSql("getTabPartitions");
        Object[] args = new Object[] {getSchemaName(), table.getObjectName()};
        return jdbcTemplate.query(sql, args, rs -> {
            ObMySqlTablePartition partition = null;
            Map<String, List<MySqlPartitionItem>> subPartMap = new LinkedHashMap<>();
            Set<String> seenPartNames = new HashSet<>();
            while (rs.next()) {
                if (partition == null) {
                    partition = new ObMySqlTablePartition((ObMySqlSchema) table.getSchema());
                    partition.setObjectName(table.getObjectName());
                    partition.setPartitionMethod(rs.getString("PARTITION_METHOD"));
                    partition.setPartitionExpression(rs.getString("PARTITION_EXPRESSION"));
                    // IS_TEMPLATE, method and expression are taken from the first row only.
                    partition.setSubPartTemplate(rs.getBoolean("IS_TEMPLATE"));
                    partition.setPartLevel(1);
                }
                String partName = rs.getString("PARTITION_NAME");
                MySqlPartitionItem partItem = new MySqlPartitionItem();
                partItem.setPartitionName(partName);
                partItem.setTablespaceName(rs.getString("TABLESPACE_NAME"));
                partItem.setPartitionComment(rs.getString("PARTITION_COMMENT"));
                partItem.setPartitionDescription(rs.getString("PARTITION_DESCRIPTION"));
                partItem.setPartitionOrdinalPosition(rs.getInt("PARTITION_ORDINAL_POSITION"));
                // A parent partition item is added only for the first row of that partition, so a
                // composite partition with several subpartition rows is listed once.
                if (seenPartNames.add(partName)) {
                    partition.getTablePartitions().add(partItem);
                }

                // Subpartitions are grouped under the parent's ordinal position as a string key,
                // and their description comes from HIGH_VALUE rather than PARTITION_DESCRIPTION.
                // Example: rows (p0 at 1, sp0) and (p0 at 1, sp1) list p0 once and give {"1"=[sp0,
                // sp1]}.
                String subPartitionName = rs.getString("SUBPARTITION_NAME");
                if (StringUtils.isNotBlank(subPartitionName)) {
                    partition.setPartLevel(2);
                    partition.setSubPartitionMethod(rs.getString("SUBPARTITION_METHOD"));
                    partition.setSubPartitionExpression(rs.getString("SUBPARTITION_EXPRESSION"));
                    List<MySqlPartitionItem> subPartItems =
                            subPartMap.getOrDefault(String.valueOf(partItem.getPartitionOrdinalPosition()),
                                    new ArrayList<>());
                    MySqlPartitionItem subPartItem = new MySqlPartitionItem();
                    subPartItem.setSubPartitionName(subPartitionName);
                    subPartItem.setTablespaceName(rs.getString("TABLESPACE_NAME"));
                    subPartItem.setPartitionComment(rs.getString("PARTITION_COMMENT"));
                    subPartItem.setSubPartitionOrdinalPosition(rs.getInt("SUBPARTITION_ORDINAL_POSITION"));
                    subPartItem.setPartitionDescription(rs.getString("HIGH_VALUE"));
                    subPartItems.add(subPartItem);
                    subPartMap.putIfAbsent(String.valueOf(partItem.getPartitionOrdinalPosition()), subPartItems);
                }
                // This copy runs after every row, not only at the end. The stored lists are the
                // same objects held in subPartMap, so later additions show up there, and repeated
                // putAll calls only refresh the same entries.
                partition.getTableSubPartitionMapping().putAll(subPartMap);
            }
            return partition;
        });
    }

    /**
     * Takes its SQL from the caller, so the same row handling serves both the per-partition query
     * and the template query. Items are appended to the partition's own subpartition mapping,
     * grouped by part_id as a string. The description column follows the subpartition method:
     * list_val for LIST kinds, high_bound_val for RANGE kinds, none otherwise.
     */
    private void queryTableSubPartitions(ObMySqlTablePartition partition, String sql) throws SQLException {
        String subPartMethod = partition.getSubPartitionMethod();
        Object[] args = new Object[] {getSchemaName(), partition.getObjectName()};
        jdbcTemplate.queryFromSysTable(sql, args, rs -> {
            Map<String, List<MySqlPartitionItem>> subPartMap = partition.getTableSubPartitionMapping();
            while (rs.next()) {
                MySqlPartitionItem item = new MySqlPartitionItem();
                item.setSubPartitionName(rs.getString("sub_part_name"));
                item.setPartitionOrdinalPosition(rs.getInt("part_id"));
                item.setSubPartitionOrdinalPosition(rs.getInt("sub_part_id"));
                if ("LIST".equals(subPartMethod) || "LIST COLUMNS".equals(subPartMethod)) {
                    item.setPartitionDescription(rs.getString("list_val"));
                } else if ("RANGE".equals(subPartMethod) || "RANGE COLUMNS".equals(subPartMethod)) {
                    item.setPartitionDescription(rs.getString("high_bound_val"));
                }
                String partId = String.valueOf(item.getPartitionOrdinalPosition());
                subPartMap.computeIfAbsent(partId, v -> new ArrayList<>()).add(item);
            }
            return null;
        });
    }

    /**
     * Runs the shared key query with PRIMARY as the constraint type. The first row sets name and
     * comment, and each row adds one column with its ordinal position. Returns null when the table
     * has no primary key rows.
     */
    @Override
    public ObMySqlPrimaryKey queryPrimaryKey(AbstractTable table) throws SQLException {
        String sql = sqlMapper.getSql("getPrimaryKey");
        Object[] args = new Object[] {getSchemaName(), table.getObjectName(), ObjectType.PRIMARY.getName()};
        return jdbcTemplate.query(sql, args, rs -> {
            ObMySqlPrimaryKey primary = null;
            ObMySqlSchema schema = (ObMySqlSchema) table.getSchema();
            while (rs.next()) {
                if (primary == null) {
                    primary = new ObMySqlPrimaryKey(schema);
                    primary.setObjectName(table.getObjectName());
                    primary.setConstraintName(rs.getString("CONSTRAINT_NAME"));
                    primary.setIndexComment(rs.getString("INDEX_COMMENT"));
                }
                primary.getConstraintColumns().add(new KeyColumn(rs.getString("COLUMN_NAME"),
                        rs.getInt("ORDINAL_POSITION")));
            }
            return primary;
        });
    }

    /**
     * Reuses the getPrimaryKey SQL with UNIQUE as the type and groups rows by constraint name,
     * taking header fields from the first row of each. Columns carry SUB_PART and a fixed ASC
     * order. On the isPrior40 path with sys support, index types are then overwritten from
     * queryIndexPartitions for names already in the map; names found only in that result are
     * ignored.
     */
    @Override
    public Map<String, ObMySqlUniqueKey> queryUniqueMapping(AbstractTable table) throws SQLException {
        String sql = sqlMapper.getSql("getPrimaryKey");
        Object[] args = new Object[] {getSchemaName(), table.getObjectName(), ObjectType.UNIQUE.getName()};
        Map<String, ObMySqlUniqueKey> uniqueMapping = jdbcTemplate.queryMap(sql, args, rs -> {
            ObMySqlSchema schema = (ObMySqlSchema) table.getSchema();
            Map<String, ObMySqlUniqueKey> tempUniqueMapping = new LinkedHashMap<>();
            while (rs.next()) {
                String constName = rs.getString("CONSTRAINT_NAME");
                ObMySqlUniqueKey unique = tempUniqueMapping.getOrDefault(constName, new ObMySqlUniqueKey(schema));
                if (!tempUniqueMapping.containsKey(constName)) {
                    unique.setConstraintName(constName);
                    unique.setObjectName(table.getObjectName());
                    unique.setIndexComment(rs.getString("INDEX_COMMENT"));
                    tempUniqueMapping.put(unique.getConstraintName(), unique);
                }
                unique.getConstraintColumns().add(new KeyColumn(rs.getString("COLUMN_NAME"),
                        rs.getInt("ORDINAL_POSITION"), rs.getString("SUB_PART"), "ASC"));
            }
            return tempUniqueMapping;
        });

        if (!sessionManager.isSupportSys() && isPrior40()) {
            log.warn("Index partition of table: {} maybe lost. Suggest adding sys tenant information.",
                    table.getSchemaObjectName());
            return uniqueMapping;
        }
        if (isPrior40()) {
            Map<String, String> indexPartitionMap = queryIndexPartitions(table.getObjectName());
            if (MapUtils.isNotEmpty(indexPartitionMap)) {
                for (Entry<String, String> entry : indexPartitionMap.entrySet()) {
                    ObMySqlUniqueKey unique = uniqueMapping.get(entry.getKey());
                    if (unique != null) {
                        unique.setIndexType(entry.getValue());
                    }
                }
            }
        }

        return uniqueMapping;
    }

    /**
     * Groups rows by constraint name, but unlike the key queries every row rewrites all fields, so
     * for a repeated name the last row's CHECK_CLAUSE wins.
     */
    protected Map<String, ObMySqlCheck> queryCheckMapping(AbstractTable table) throws SQLException {
        String sql = sqlMapper.getSql("getChecks");
        Object[] args = new Object[] {getSchemaName(), table.getObjectName()};
        return jdbcTemplate.queryMap(sql, args, rs -> {
            ObMySqlSchema schema = (ObMySqlSchema) table.getSchema();
            Map<String, ObMySqlCheck> checkMapping = new LinkedHashMap<>();
            while (rs.next()) {
                String constName = rs.getString("CONSTRAINT_NAME");
                ObMySqlCheck check = checkMapping.getOrDefault(constName, new ObMySqlCheck(schema));
                check.setObjectName(table.getObjectName());
                check.setConstraintName(constName);
                check.setCheckClause(rs.getString("CHECK_CLAUSE"));
                checkMapping.put(check.getConstraintName(), check);
            }
            return checkMapping;
        });
    }

    /**
     * Returns the table group name, or an empty string when none is found or it cannot be read.
     */
    public String queryTableGroup(AbstractTable table) throws SQLException {
        return isPrior40() ? queryTableGroupV3(table) : queryTableGroupV4(table);
    }

    /**
     * Needs sys support whatever the version, returning an empty string with a warning otherwise;
     * only the first row is read.
     */
    public String queryTableGroupV3(AbstractTable table) throws SQLException {
        if (!sessionManager.isSupportSys()) {
            log.warn("Tablegroup of table: {} maybe lost. Suggest adding sys tenant information.",
                    table.getSchemaObjectName());
            return "";
        }

        String sql = sqlMapper.getSql("getTableGroup");
        Object[] args = new Object[] {getSchemaName(), table.getObjectName()};
        return jdbcTemplate.queryFromSysTable(sql, args, rs -> rs.next() ? rs.getString("TABLEGROUP_NAME") : "");
    }

    /**
     * Same single-row lookup on the ordinary query path, with no sys check.
     */
    public String queryTableGroupV4(AbstractTable table) throws SQLException {
        String sql = sqlMapper.getSql("getTableGroup");
        Object[] args = new Object[] {getSchemaName(), table.getObjectName()};
        return jdbcTemplate.query(sql, args, rs -> rs.next() ? rs.getString("TABLEGROUP_NAME") : "");
    }

    /**
     * Dispatches on isPrior40. The V3 variant sets index types from system-table partition data,
     * and the V4 variant attaches full partition objects to the indexes.
     */
    @Override
    public Map<String, ObMySqlIndex> queryIndexMapping(AbstractTable table) throws SQLException {
        return isPrior40() ? queryIndexMappingV3(table) : queryIndexMappingV4(table);
    }

    /**
     * Query table indexes
     *
     * @return indexes mapping
     */
    public Map<String, ObMySqlIndex> queryIndexes(AbstractTable table) throws SQLException {
        // Rows are grouped by INDEX_NAME. The first row of each index sets its header fields, and
        // each row appends one column with its SEQ_IN_INDEX position, sub-part length and
        // COLLATION.
        String sql = sqlMapper.getSql("getIndexes");
        Object[] args = new Object[] {getSchemaName(), table.getObjectName()};
        Map<String, ObMySqlIndex> indexMapping = jdbcTemplate.queryMap(sql, args, rs -> {
            ObMySqlSchema schema = (ObMySqlSchema) table.getSchema();
            Map<String, ObMySqlIndex> tempIndexMapping = new LinkedHashMap<>();
            while (rs.next()) {
                String indexName = rs.getString("INDEX_NAME");
                ObMySqlIndex index = tempIndexMapping.getOrDefault(indexName, new ObMySqlIndex(schema));
                if (!tempIndexMapping.containsKey(indexName)) {
                    index.setIndexName(indexName);
                    index.setObjectName(table.getObjectName());
                    index.setIndexSchema(rs.getString("INDEX_SCHEMA"));
                    index.setNonunique(rs.getInt("NON_UNIQUE"));
                    index.setIndexType(rs.getString("INDEX_TYPE"));
                    index.setIndexComment(rs.getString("INDEX_COMMENT"));
                    index.setVisible(rs.getString("IS_VISIBLE"));
                    tempIndexMapping.put(index.getIndexName(), index);
                }
                index.getIndexColumns().add(new KeyColumn(rs.getString("COLUMN_NAME"),
                        rs.getInt("SEQ_IN_INDEX"), rs.getString("SUB_PART"),
                        rs.getString("COLLATION")));
            }
            return tempIndexMapping;
        });

        // The index-type override below runs only on the isPrior40 path with sys support; without
        // sys, the plain mapping is returned with a warning.
        if (!sessionManager.isSupportSys() && isPrior40()) {
            log.warn("Index partition of table: {} maybe lost. Suggest adding sys tenant information.",
                    table.getSchemaObjectName());
            return indexMapping;
        }
        if (isPrior40()) {
            // index partition
            Map<String, String> indexPartitionMap = queryIndexPartitions(table.getObjectName());
            if (MapUtils.isNotEmpty(indexPartitionMap)) {
                for (Entry<String, String> entry : indexPartitionMap.entrySet()) {
                    ObMySqlIndex index = indexMapping.get(entry.getKey());
                    if (index != null) {
                        index.setIndexType(entry.getValue());
                    }
                }
            }
        }
        return indexMapping;
    }

    /**
     * Builds on queryIndexes and returns that result with a warning when sys support is missing.
     * Otherwise each index whose name matches a stripped name from queryIndexPartitions takes that
     * index_type, and unmatched names are ignored.
     */
    private Map<String, ObMySqlIndex> queryIndexMappingV3(AbstractTable table) throws SQLException {
        Map<String, ObMySqlIndex> indexMapping = queryIndexes(table);
        if (!sessionManager.isSupportSys()) {
            log.warn("Index partition of table: {} maybe lost. Suggest adding sys tenant information.",
                    table.getSchemaObjectName());
            return indexMapping;
        }

        // index partition
        Map<String, String> indexPartitionMap = queryIndexPartitions(table.getObjectName());
        if (MapUtils.isNotEmpty(indexPartitionMap)) {
            for (Entry<String, String> entry : indexPartitionMap.entrySet()) {
                ObMySqlIndex index = indexMapping.get(entry.getKey());
                if (index != null) {
                    index.setIndexType(entry.getValue());
                }
            }
        }
        return indexMapping;
    }

    /**
     * Attaches partition metadata to indexes by name. Only GLOBAL indexes trigger the extra
     * partition, key-column and subpartition queries; other localities keep only the fields from
     * queryPartIndexMap. Key-column queries run only for a positive key count, and subpartition
     * queries only when the subpartitioning type is neither null nor NONE. A partition entry whose
     * name matches no index is not attached anywhere.
     */
    public Map<String, ObMySqlIndex> queryIndexMappingV4(AbstractTable table) throws SQLException {
        Map<String, ObMySqlIndex> indexMapping = queryIndexes(table);

        // index partition
        Map<String, ObMySqlIndexPartition> indexPartitionMapping = queryPartIndexMap(table);
        for (Entry<String, ObMySqlIndexPartition> entry : indexPartitionMapping.entrySet()) {
            String indexName = entry.getKey();
            ObMySqlIndexPartition indexPartition = entry.getValue();
            if ("GLOBAL".equals(indexPartition.getLocality())) {
                indexPartition.getIndexPartitions().addAll(queryIndPartitions(indexName));
                // partition key columns are only queried when there are partitioning keys
                Integer partitioningKeyCount = indexPartition.getPartitioningKeyCount();
                if (partitioningKeyCount != null && partitioningKeyCount > 0) {
                    indexPartition.getIndexPartitionColumns().addAll(queryIndPartKeyColumns(indexName));
                }
                // two-level partition
                String subPartitioningType = indexPartition.getSubPartitioningType();
                if (subPartitioningType != null && !"NONE".equals(subPartitioningType)) {
                    indexPartition.getIndexSubPartitionMapping().putAll(queryIndSubPartitionMapping(indexName));
                    Integer subPartitioningKeyCountInteger = indexPartition.getSubPartitioningKeyCount();
                    if (subPartitioningKeyCountInteger != null && subPartitioningKeyCountInteger > 0) {
                        indexPartition.getIndexSubPartitionColumns().addAll(queryIndSubPartKeyColumns(indexName));
                    }
                }
            }
            ObMySqlIndex index = indexMapping.get(indexName);
            if (index != null) {
                index.setIndexPartition(indexPartition);
            }
        }

        return indexMapping;
    }

    /**
     * Maps index names to index_type from system tables. The code strips the fixed six-character
     * prefix shown in the example, then everything up to and including the next underscore. Each
     * name must be at least six characters long; with no underscore after the prefix, indexOf
     * gives -1 and the whole remainder is kept. The first row for a stripped name wins.
     */
    private Map<String, String> queryIndexPartitions(String tableName) throws SQLException {
        String sql = sqlMapper.getSql("getIndPartitions");
        Object[] args = new Object[] {getSchemaName(), tableName};
        return jdbcTemplate.queryMapFromSysTable(sql, args, rs -> {
            Map<String, String> indexPartitionMap = new HashMap<>(16);
            while (rs.next()) {
                // __idx_21969_idx_object_id_0 => idx_object_id_0
                String indexName = rs.getString("index_name");
                indexName = indexName.substring("__idx_".length());
                indexName = indexName.substring(indexName.indexOf('_') + 1);
                indexPartitionMap.putIfAbsent(indexName, rs.getString("index_type"));
            }
            return indexPartitionMap;
        });
    }

    /**
     * Holds one partition description per INDEX_NAME, with later rows replacing earlier ones of
     * the same name. The default tablespace is read only when TABLESPACE objects are checked.
     */
    private Map<String, ObMySqlIndexPartition> queryPartIndexMap(AbstractTable table) throws SQLException {
        String sql = sqlMapper.getSql("getPartIndexes");
        Object[] args = new Object[] {getSchemaName(), table.getObjectName()};
        return jdbcTemplate.queryMap(sql, args, rs -> {
            ObMySqlSchema schema = (ObMySqlSchema) table.getSchema();
            Map<String, ObMySqlIndexPartition> partIndexMapping = new LinkedHashMap<>();
            while (rs.next()) {
                ObMySqlIndexPartition partition = new ObMySqlIndexPartition(schema);
                partition.setObjectName(table.getObjectName());
                partition.setPartitioningType(rs.getString("PARTITIONING_TYPE"));
                partition.setSubPartitioningType(rs.getString("SUBPARTITIONING_TYPE"));
                partition.setPartitionCount(rs.getInt("PARTITION_COUNT"));
                partition.setDefSubPartitionCount(rs.getInt("DEF_SUBPARTITION_COUNT"));
                partition.setPartitioningKeyCount(rs.getInt("PARTITIONING_KEY_COUNT"));
                partition.setSubPartitioningKeyCount(rs.getInt("SUBPARTITIONING_KEY_COUNT"));
                partition.setLocality(rs.getString("LOCALITY"));
                partition.setAlignment(rs.getString("ALIGNMENT"));
                if (isChecked(ObjectType.TABLESPACE)) {
                    partition.setDefTablespaceName(rs.getString("DEF_TABLESPACE_NAME"));
                }
                partIndexMapping.put(rs.getString("INDEX_NAME"), partition);
            }
            return partIndexMapping;
        });
    }

    /**
     * Uses the same getIndPartitions SQL key as queryIndexPartitions, but through the ordinary
     * list query, bound to an index name instead of a table name, and reading a different column
     * set. Items keep result order; the tablespace is read only when TABLESPACE is checked.
     */
    private List<IndexPartitionItem> queryIndPartitions(String indexName) throws SQLException {
        String sql = sqlMapper.getSql("getIndPartitions");
        Object[] args = new Object[] {getSchemaName(), indexName};
        return jdbcTemplate.queryList(sql, args, rs -> {
            List<IndexPartitionItem> items = new ArrayList<>();
            while (rs.next()) {
                IndexPartitionItem item = new IndexPartitionItem();
                item.setLogging(rs.getString("LOGGING"));
                item.setInterval(rs.getString("INTERVAL"));
                item.setComposite(rs.getString("COMPOSITE"));
                item.setHighValue(rs.getString("HIGH_VALUE"));
                item.setParameters(rs.getString("PARAMETERS"));
                item.setCompression(rs.getString("COMPRESSION"));
                item.setPartitionName(rs.getString("PARTITION_NAME"));
                item.setDomidxOpstatus(rs.getString("DOMIDX_OPSTATUS"));
                item.setHighValueLength(rs.getInt("HIGH_VALUE_LENGTH"));
                item.setSubPartitionCount(rs.getInt("SUBPARTITION_COUNT"));
                item.setPartitionPosition(rs.getInt("PARTITION_POSITION"));
                if (isChecked(ObjectType.TABLESPACE)) {
                    item.setTablespaceName(rs.getString("TABLESPACE_NAME"));
                }
                items.add(item);
            }
            return items;
        });
    }

    /**
     * Returns the partition key columns of one index in result order; each column records the
     * index name as its name.
     */
    private List<IndexPartitionColumn> queryIndPartKeyColumns(String indexName) throws SQLException {
        String sql = sqlMapper.getSql("getIndPartKeyColumns");
        Object[] args = new Object[] {getSchemaName(), indexName};
        return jdbcTemplate.queryList(sql, args, rs -> {
            List<IndexPartitionColumn> columns = new ArrayList<>();
            while (rs.next()) {
                IndexPartitionColumn column = new IndexPartitionColumn();
                column.setName(indexName);
                column.setColumnName(rs.getString("COLUMN_NAME"));
                column.setColumnPosition(rs.getInt("COLUMN_POSITION"));
                columns.add(column);
            }
            return columns;
        });
    }

    /**
     * Groups index subpartitions by parent PARTITION_NAME in result order. Example: rows (P1,
     * SP1), (P1, SP2), (P2, SP3) give {P1=[SP1, SP2], P2=[SP3]}.
     */
    private Map<String, List<AbstractIndexPartition.IndexPartitionItem>> queryIndSubPartitionMapping(String indexName)
            throws SQLException {
        String sql = sqlMapper.getSql("getIndSubPartitions");
        Object[] args = new Object[] {getSchemaName(), indexName};
        return jdbcTemplate.queryMap(sql, args, rs -> {
            Map<String, List<IndexPartitionItem>> subPartMapping = new LinkedHashMap<>();
            while (rs.next()) {
                String partName = rs.getString("PARTITION_NAME");
                IndexPartitionItem item = new IndexPartitionItem();
                item.setPartitionName(partName);
                item.setSubPartitionName(rs.getString("SUBPARTITION_NAME"));
                item.setHighValue(rs.getString("HIGH_VALUE"));
                item.setHighValueLength(rs.getInt("HIGH_VALUE_LENGTH"));
                item.setSubPartitionPosition(rs.getInt("SUBPARTITION_POSITION"));
                item.setLogging(rs.getString("LOGGING"));
                item.setCompression(rs.getString("COMPRESSION"));
                if (isChecked(ObjectType.TABLESPACE)) {
                    item.setTablespaceName(rs.getString("TABLESPACE_NAME"));
                }
                subPartMapping.computeIfAbsent(partName, v -> new ArrayList<>()).add(item);
            }
            return subPartMapping;
        });
    }

    /**
     * Works like queryIndPartKeyColumns for subpartition keys, reading the column name from the
     * COLUNM_NAME column.
     */
    private List<IndexPartitionColumn> queryIndSubPartKeyColumns(String indexName) throws SQLException {
        String sql = sqlMapper.getSql("getIndSubPartKeyColumns");
        Object[] args = new Object[] {getSchemaName(), indexName};
        return jdbcTemplate.queryList(sql, args, rs -> {
            List<IndexPartitionColumn> columns = new ArrayList<>();
            while (rs.next()) {
                IndexPartitionColumn column = new IndexPartitionColumn();
                column.setName(indexName);
                column.setColumnName(rs.getString("COLUNM_NAME"));
                column.setColumnPosition(rs.getInt("COLUMN_POSITION"));
                columns.add(column);
            }
            return columns;
        });
    }

    /**
     * Views are keyed by the TABLE_NAME column and carry their check option and definition text.
     * bindings is applied to the SQL as for the other object lists, and a repeated name keeps the
     * last row.
     */
    @Override
    public Map<String, ObMySqlView> queryViewMapping(AbstractSchema schema) throws SQLException {
        String sql = bindings(ObjectType.VIEW, sqlMapper.getSql("getViews"));
        Object[] args = new Object[] {getSchemaName()};
        return jdbcTemplate.queryMap(sql, args, rs -> {
            Map<String, ObMySqlView> viewMap = new LinkedHashMap<>();
            while (rs.next()) {
                ObMySqlView view = new ObMySqlView((ObMySqlSchema) schema);
                view.setObjectName(rs.getString("TABLE_NAME"));
                view.setCheckOption(rs.getString("CHECK_OPTION"));
                view.setText(rs.getString("VIEW_DEFINITION"));
                viewMap.put(view.getObjectName(), view);
            }
            return viewMap;
        });
    }

    /**
     * On the isPrior40 path without sys support, returns an empty map with a warning, since that
     * path reads from system tables. Rows are grouped by constraint name with header fields from
     * each constraint's first row. Every row adds one foreign column and one referenced column at
     * the same position, so the two lists stay paired.
     */
    @Override
    public Map<String, ObMySqlForeignKey> queryForeignMapping(AbstractTable table) throws SQLException {
        if (!sessionManager.isSupportSys() && isPrior40()) {
            log.warn("Foreign keys of table: {} maybe lost. Suggest adding sys tenant information.",
                    table.getSchemaObjectName());
            return Maps.newLinkedHashMap();
        }
        String sql = sqlMapper.getSql("getForeignKeys");
        Object[] args = new Object[] {getSchemaName(), table.getObjectName()};
        ResultMapHandler<String, ObMySqlForeignKey> handler = rs -> {
            ObMySqlSchema schema = (ObMySqlSchema) table.getSchema();
            Map<String, ObMySqlForeignKey> foreignMap = new LinkedHashMap<>();
            int index = 0;
            while (rs.next()) {
                String constName = rs.getString("CONSTRAINT_NAME");
                ObMySqlForeignKey foreign = foreignMap.getOrDefault(constName, new ObMySqlForeignKey(schema));
                if (!foreignMap.containsKey(constName)) {
                    foreign.setConstraintName(constName);
                    foreign.setObjectName(table.getObjectName());
                    foreign.setDeleteRule(rs.getString("DELETE_RULE"));
                    foreign.setUpdateRule(rs.getString("UPDATE_RULE"));
                    foreign.setRefTableOwner(rs.getString("REFERENCED_TABLE_SCHEMA"));
                    foreign.setRefTableName(rs.getString("REFERENCED_TABLE_NAME"));
                    foreignMap.put(foreign.getConstraintName(), foreign);
                }

                // A position of -1 is replaced by a counter shared by all rows in this result, not
                // reset per constraint. Example: if fk_a has two such rows and fk_b one, fk_a gets
                // positions 0 and 1 and fk_b gets 2.
                int pos = rs.getInt("ORDINAL_POSITION");
                if (pos == -1) { // pos specify index to guarantee the sorting
                    pos = index++;
                }
                foreign.getForeignColumns().add(new KeyColumn(rs.getString("COLUMN_NAME"),
                        pos));
                foreign.getReferencedColumns().add(new KeyColumn(rs.getString("REFERENCED_COLUMN_NAME"),
                        pos));
            }
            return foreignMap;
        };
        if (isPrior40()) {
            return jdbcTemplate.queryMapFromSysTable(sql, args, handler);
        } else {
            return jdbcTemplate.queryMap(sql, args, handler);
        }
    }

    /**
     * Routine rows repeat once per parameter. Each row for a name rewrites the routine's header
     * fields, then either adds one parameter or, when PARAMETER_NAME is blank, stores
     * PARAM_IDENTIFIER on the routine itself. After all rows, each routine is wrapped in a
     * function keyed by routine name, in first-seen order.
     */
    @Override
    public Map<String, ObMySqlFunction> queryFunctionMapping(AbstractSchema schema) throws SQLException {
        String sql = bindings(ObjectType.FUNCTION, sqlMapper.getSql("getRoutines"));
        Object[] args = new Object[] {getSchemaName(), ObjectType.FUNCTION.name()};
        return jdbcTemplate.queryMap(sql, args, rs -> {
            Map<String, ObMySqlFunction> functionMap = new LinkedHashMap<>();
            Map<String, ObMySqlRoutine> routineMap = new LinkedHashMap<>();

            while (rs.next()) {
                String routineName = rs.getString("ROUTINE_NAME");
                ObMySqlRoutine routine = routineMap.getOrDefault(routineName, new ObMySqlRoutine());
                routine.setRoutineName(routineName);
                routine.setRoutineType(rs.getString("ROUTINE_TYPE"));
                routine.setCharacterSetName(rs.getString("CHARACTER_SET_NAME"));
                routine.setCollationName(rs.getString("COLLATION_NAME"));
                routine.setRoutineDefinition(rs.getString("ROUTINE_DEFINITION"));
                routine.setIsDeterministic(rs.getString("IS_DETERMINISTIC"));
                routine.setSecurityType(rs.getString("SECURITY_TYPE"));
                routine.setDefiner(rs.getString("DEFINER"));
                routine.setComment(rs.getString("ROUTINE_COMMENT"));

                // routine parameter
                ObMySqlRoutine.RoutineParam routineParam = new ObMySqlRoutine.RoutineParam();
                String parameterName = rs.getString("PARAMETER_NAME");
                // Example: rows (f, blank, INT) then (f, x, VARCHAR) give routine f with
                // identifier INT and a single parameter x.
                if (StringUtils.isBlank(parameterName)) {
                    routine.setDtdIdentifier(rs.getString("PARAM_IDENTIFIER"));
                } else {
                    routineParam.setParameterName(rs.getString("PARAMETER_NAME"));
                    routineParam.setParameterMode(rs.getString("PARAMETER_MODE"));
                    routineParam.setDtdIdentifier(rs.getString("PARAM_IDENTIFIER"));
                    routine.getParameters().add(routineParam);
                }

                routineMap.put(routineName, routine);
            }

            for (ObMySqlRoutine routine : routineMap.values()) {
                ObMySqlFunction function = new ObMySqlFunction((ObMySqlSchema) schema, routine);
                function.setObjectName(routine.getRoutineName());
                functionMap.put(function.getObjectName(), function);
            }
            return functionMap;
        });
    }

    /**
     * Uses the same row handling as queryFunctionMapping, filtered by the PROCEDURE type name and
     * wrapped as procedures; a change to row handling needs making in both methods.
     */
    @Override
    public Map<String, ObMySqlProcedure> queryProcedureMapping(AbstractSchema schema) throws SQLException {
        String sql = bindings(ObjectType.PROCEDURE, sqlMapper.getSql("getRoutines"));
        Object[] args = new Object[] {getSchemaName(), ObjectType.PROCEDURE.name()};
        return jdbcTemplate.queryMap(sql, args, rs -> {
            Map<String, ObMySqlProcedure> procedureMap = new LinkedHashMap<>();
            Map<String, ObMySqlRoutine> routineMap = new LinkedHashMap<>();

            while (rs.next()) {
                String routineName = rs.getString("ROUTINE_NAME");
                ObMySqlRoutine routine = routineMap.getOrDefault(routineName, new ObMySqlRoutine());
                routine.setRoutineName(routineName);
                routine.setRoutineType(rs.getString("ROUTINE_TYPE"));
                routine.setCharacterSetName(rs.getString("CHARACTER_SET_NAME"));
                routine.setCollationName(rs.getString("COLLATION_NAME"));
                routine.setRoutineDefinition(rs.getString("ROUTINE_DEFINITION"));
                routine.setIsDeterministic(rs.getString("IS_DETERMINISTIC"));
                routine.setSecurityType(rs.getString("SECURITY_TYPE"));
                routine.setDefiner(rs.getString("DEFINER"));
                routine.setComment(rs.getString("ROUTINE_COMMENT"));

                // routine parameter
                ObMySqlRoutine.RoutineParam routineParam = new ObMySqlRoutine.RoutineParam();
                String parameterName = rs.getString("PARAMETER_NAME");
                if (StringUtils.isBlank(parameterName)) {
                    routine.setDtdIdentifier(rs.getString("PARAM_IDENTIFIER"));
                } else {
                    routineParam.setParameterName(rs.getString("PARAMETER_NAME"));
                    routineParam.setParameterMode(rs.getString("PARAMETER_MODE"));
                    routineParam.setDtdIdentifier(rs.getString("PARAM_IDENTIFIER"));
                    routine.getParameters().add(routineParam);
                }

                routineMap.put(routineName, routine);
            }

            for (ObMySqlRoutine routine : routineMap.values()) {
                ObMySqlProcedure procedure = new ObMySqlProcedure((ObMySqlSchema) schema, routine);
                procedure.setObjectName(routine.getRoutineName());
                procedureMap.put(procedure.getObjectName(), procedure);
            }
            return procedureMap;
        });
    }

    /**
     * Numeric settings are read as BigDecimal, so values beyond the long range are kept. A null
     * next_value falls back to the start value, and every sequence gets the same mode from the
     * configured sequence policy.
     */
    @Override
    public Map<String, ObMySqlSequence> querySequenceMapping(AbstractSchema schema) throws SQLException {
        String sql = bindings(ObjectType.SEQUENCE, sqlMapper.getSql("getSequences"));
        Object[] args = new Object[] {getSchemaName()};
        return jdbcTemplate.queryMap(sql, args, rs -> {
            Map<String, ObMySqlSequence> sequenceMap = new LinkedHashMap<>();
            while (rs.next()) {
                ObMySqlSequence sequence = new ObMySqlSequence((ObMySqlSchema) schema);
                sequence.setObjectName(rs.getString("sequence_name"));
                sequence.setMinValue(rs.getBigDecimal("min_value"));
                sequence.setMaxValue(rs.getBigDecimal("max_value"));
                sequence.setIncrement(rs.getBigDecimal("increment_by"));
                sequence.setCycle(rs.getString("cycle_flag"));
                sequence.setOrder(rs.getString("order_flag"));
                sequence.setCache(rs.getBigDecimal("cache_size"));
                sequence.setStart(rs.getBigDecimal("start_with"));
                sequence.setNextValue(rs.getBigDecimal("next_value"));
                if (sequence.getNextValue() == null) {
                    sequence.setNextValue(sequence.getStart());
                }
                sequence.setMode(configure.getSequencePolicy());
                sequenceMap.put(sequence.getObjectName(), sequence);
            }
            return sequenceMap;
        });
    }

    /**
     * Reads accounts with no bind arguments. Each account is named name@host, or just the bare
     * name when the host is the wildcard %. One SHOW GRANTS statement per user is then built from
     * wrapObjectName, and the first column of each row is stored as a privilege string in result
     * order.
     */
    @Override
    public Map<String, ObMySqlObjUser> queryObjUserMapping(AbstractSchema schema) throws SQLException {
        String objUserSql = bindings(ObjectType.OBJ_USER, sqlMapper.getSql("getObjUsers"));
        Map<String, ObMySqlObjUser> objUserMap = jdbcTemplate.queryMap(objUserSql, rs -> {
            Map<String, ObMySqlObjUser> userMap = new LinkedHashMap<>();
            while (rs.next()) {
                ObMySqlObjUser objUser = new ObMySqlObjUser((ObMySqlSchema) schema);
                objUser.setName(rs.getString("user"));
                objUser.setHost(rs.getString("host"));
                objUser.setPassword(rs.getString("password"));
                // The host must not be null, since equals is called on it. A later user with the
                // same computed name replaces the earlier entry.
                if (!objUser.getHost().equals("%")) {
                    objUser.setObjectName(objUser.getName() + "@" + objUser.getHost());
                } else {
                    objUser.setObjectName(objUser.getName());
                }
                userMap.put(objUser.getObjectName(), objUser);
            }
            return userMap;
        });

        for (ObMySqlObjUser objUser : objUserMap.values()) {
            String sql = "show grants for " + objUser.wrapObjectName() + ";";
            List<String> privileges = jdbcTemplate.query(sql, rs -> {
                List<String> privilege = new ArrayList<>();
                while (rs.next()) {
                    privilege.add(rs.getString(1));
                }
                return privilege;
            });
            objUser.setPrivileges(privileges);
        }
        return objUserMap;
    }

    /**
     * Selects the system-table code paths used throughout this class. It is true only when the
     * type is MySQL-like and isPrior(OBMYSQL_40) holds, with the current type as the receiver.
     */
    private boolean isPrior40() {
        return getDbType().isMySqlType() && getDbType().isPrior(DbType.OBMYSQL_40);
    }

}
