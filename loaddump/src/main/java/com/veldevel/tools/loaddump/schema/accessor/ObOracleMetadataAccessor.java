/*
 * Reads one schema's metadata from an ObOracle-mode database into an ObOracleDatabase of model
 * objects. queryMetadata builds the schema, loads dependencies, then fills one mapping per object
 * type, each gated by isChecked and DbType version checks; every query takes its SQL by key from
 * sqlMapper and maps rows in a jdbcTemplate handler. Several lookups have V3 and V4 forms chosen
 * by whether the DbType is prior to OBORACLE_40, and the V3 forms read sys-tenant tables,
 * returning empty results without sys support. Tables and views are listed, then enriched one at a
 * time, so a table's columns load before their checks; users and roles become GRANT strings.
 */
package com.veldevel.tools.loaddump.schema.accessor;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.veldevel.tools.loaddump.common.JavaOpts;
import com.veldevel.tools.loaddump.common.constants.SqlConst;
import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.model.Version;
import com.veldevel.tools.loaddump.configure.Configure;
import com.veldevel.tools.loaddump.jdbc.ResultHandler;
import com.veldevel.tools.loaddump.jdbc.ResultMapHandler;
import com.veldevel.tools.loaddump.jdbc.ResultsHandler;
import com.veldevel.tools.loaddump.schema.AbstractIndexPartition;
import com.veldevel.tools.loaddump.schema.AbstractSchema;
import com.veldevel.tools.loaddump.schema.AbstractTable;
import com.veldevel.tools.loaddump.schema.TableGroupPartition;
import com.veldevel.tools.loaddump.schema.TableGroupSubPartition;
import com.veldevel.tools.loaddump.schema.base.KeyColumn;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleCheck;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleColumn;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleDatabase;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleDependency;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleForeignKey;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleFunction;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleIndex;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleIndexPartition;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleObjUser;
import com.veldevel.tools.loaddump.schema.oboracle.ObOraclePackage;
import com.veldevel.tools.loaddump.schema.oboracle.ObOraclePackageBody;
import com.veldevel.tools.loaddump.schema.oboracle.ObOraclePrimaryKey;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleProcedure;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleRole;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleSchema;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleSequence;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleSynonym;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleTable;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleTableGroup;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleTablePartition;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleTablespace;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleTrigger;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleType;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleTypeBody;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleUniqueKey;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleView;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless apart from what AbstractMetadataAccessor holds (sqlMapper, jdbcTemplate,
 * sessionManager, configure); each query method builds fresh maps, so results from separate calls
 * share no collections except where a method fills objects passed in to it.
 */
public class ObOracleMetadataAccessor extends AbstractMetadataAccessor {

    private static final Logger log = LoggerFactory.getLogger(ObOracleMetadataAccessor.class);
    /**
     * Lower bound for two view decisions: views get the FORCE flag from this version up, and
     * isOb3x treats versions from here up to OB_VERSION_400 as the 3.x line.
     */
    private static final Version OB_VERSION_300 = new Version("3.0.0");
    /**
     * Exclusive upper bound of the 3.x range in isOb3x and inclusive lower bound of the range
     * isUnverifiedOb40Version reports.
     */
    private static final Version OB_VERSION_400 = new Version("4.0.0.0");
    /**
     * Exclusive upper bound for isUnverifiedOb40Version; a version at or above this one no longer
     * adds the unverified GET_DDL warning.
     */
    private static final Version OB_VERSION_42111 = new Version("4.2.1.11");
    /**
     * Without MULTILINE the trailing $ anchors to the end of the whole text, so the clause counts
     * only as the last thing in the DDL, with an optional semicolon and trailing whitespace; "...
     * FROM T WITH READ ONLY;" matches, "... WITH READ ONLY ORDER BY X" does not.
     */
    private static final Pattern READ_ONLY_DDL_PATTERN =
            Pattern.compile("\\bWITH\\s+READ\\s+ONLY\\s*;?\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Only forwards the configuration; all session, SQL and JDBC helpers come from the superclass.
     */
    public ObOracleMetadataAccessor(final Configure configure) {
        super(configure);
    }

    /**
     * Order matters here: dependencies and checkReference run before any object mapping is filled,
     * and each later step writes a separate mapping on the returned database, so a skipped step
     * leaves its mapping empty instead of failing.
     */
    @Override
    public ObOracleDatabase queryMetadata() throws SQLException {
        // One unstarted stopwatch is reused; every step calls reset().start() first, so each log
        // line reports only that step's elapsed time rather than a running total.
        Stopwatch stopwatch = Stopwatch.createUnstarted();
        ObOracleSchema schema = querySchema();
        ObOracleDatabase database = new ObOracleDatabase(schema);
        // A null schema yields a database built around null with nothing else loaded, after
        // logging the configured schema name.
        if (schema == null) {
            log.error("Schema: {} was not found", getSchemaName());
            return database;
        }

        stopwatch.reset().start();
        // Dependencies are always loaded, whatever object types are checked; with no sys support
        // on a pre-4.0 DbType this adds an empty list.
        database.getDependencies().addAll(queryDependencies(schema));
        // checkReference is handed the database while only its dependencies are filled, before any
        // tables, views or code objects exist in it.
        super.checkReference(database);
        log.info("Query {} dependencies elapsed {}", database.getDependencies().size(), stopwatch);
        // Tablespaces are read only when OBORACLE_22.isPrior holds for the current DbType and
        // TABLESPACE is checked; the same TABLESPACE check also decides whether tables, partitions
        // and indexes record tablespace names.
        if (DbType.OBORACLE_22.isPrior(getDbType()) && isChecked(ObjectType.TABLESPACE)) {
            stopwatch.reset().start();
            database.getTablespaceMapping().putAll(queryTablespaceMapping(schema));
            log.info("Query {} tablespaces elapsed {}", database.getTablespaceMapping().size(), stopwatch);
        }

        // Table groups carry no version gate here; the V3 or V4 form is chosen inside
        // queryTableGroupMapping.
        if (isChecked(ObjectType.TABLE_GROUP)) {
            stopwatch.reset().start();
            database.getTableGroupMapping().putAll(queryTableGroupMapping(schema));
            log.info("Query {} tablegroups elapsed {}", database.getTableGroupMapping().size(), stopwatch);
        }

        // Tables are the most expensive step: each table found triggers further queries for
        // columns, keys, partitions, checks, indexes, foreign keys and its table group.
        if (isChecked(ObjectType.TABLE)) {
            stopwatch.reset().start();
            database.getTableMapping().putAll(queryTableMapping(schema));
            log.info("Query {} tables elapsed {}", database.getTableMapping().size(), stopwatch);
        }

        // Views also run per-view column and key queries on older DbTypes, see queryViewMapping.
        if (isChecked(ObjectType.VIEW)) {
            stopwatch.reset().start();
            database.getViewMapping().putAll(queryViewMapping(schema));
            log.info("Query {} views elapsed {}", database.getViewMapping().size(), stopwatch);
        }

        // Synonyms load if either SYNONYM or PUBLIC_SYNONYM is checked; querySynonymMapping then
        // decides which binding to apply, with PUBLIC_SYNONYM taking precedence.
        if (DbType.OBORACLE_2220.isPrior(getDbType())
                && (isChecked(ObjectType.SYNONYM) || isChecked(ObjectType.PUBLIC_SYNONYM))) {
            stopwatch.reset().start();
            database.getSynonymMapping().putAll(querySynonymMapping(schema));
            log.info("Query {} synonyms elapsed {}", database.getSynonymMapping().size(), stopwatch);
        }

        // Sequence loading issues one extra GET_DDL query per sequence to recover its START WITH
        // value.
        if (DbType.OBORACLE_2220.isPrior(getDbType()) && isChecked(ObjectType.SEQUENCE)) {
            stopwatch.reset().start();
            database.getSequenceMapping().putAll(querySequenceMapping(schema));
            log.info("Query {} sequences elapsed {}", database.getSequenceMapping().size(), stopwatch);
        }

        if (DbType.OBORACLE_2220.isPrior(getDbType()) && isChecked(ObjectType.TRIGGER)) {
            stopwatch.reset().start();
            database.getTriggerMapping().putAll(queryTriggerMapping(schema));
            log.info("Query {} triggers elapsed {}", database.getTriggerMapping().size(), stopwatch);
        }

        // Functions and procedures are rebuilt by concatenating source rows, unlike types and type
        // bodies below, which come from GET_DDL.
        if (DbType.OBORACLE_2220.isPrior(getDbType()) && isChecked(ObjectType.FUNCTION)) {
            stopwatch.reset().start();
            database.getFunctionMapping().putAll(queryFunctionMapping(schema));
            log.info("Query {} functions elapsed {}", database.getFunctionMapping().size(), stopwatch);
        }

        if (DbType.OBORACLE_2220.isPrior(getDbType()) && isChecked(ObjectType.PROCEDURE)) {
            stopwatch.reset().start();
            database.getProcedureMapping().putAll(queryProcedureMapping(schema));
            log.info("Query {} procedures elapsed {}", database.getProcedureMapping().size(), stopwatch);
        }

        // Types use the GET_DDL variant driven by the configured whitelist, not queryTypeMapping,
        // so only whitelisted type names are fetched.
        if (DbType.OBORACLE_2250.isPrior(getDbType()) && isChecked(ObjectType.TYPE)) {
            stopwatch.reset().start();
            database.getTypeMapping().putAll(queryTypeMappingByGetDdl(schema));
            log.info("Query {} types elapsed {}", database.getTypeMapping().size(), stopwatch);
        }

        // Type bodies likewise come only from the whitelist for TYPE_BODY, with the GET_DDL text
        // stored unchanged.
        if (DbType.OBORACLE_2250.isPrior(getDbType()) && isChecked(ObjectType.TYPE_BODY)) {
            stopwatch.reset().start();
            database.getTypeBodyMapping().putAll(queryTypeBodyMappingByGetDdl(schema));
            log.info("Query {} type bodies elapsed {}", database.getTypeBodyMapping().size(), stopwatch);
        }

        // Packages and package bodies share the OBORACLE_2250 gate with types and are read from
        // source rows grouped by object name.
        if (DbType.OBORACLE_2250.isPrior(getDbType()) && isChecked(ObjectType.PACKAGE)) {
            stopwatch.reset().start();
            database.getPackageMapping().putAll(queryPackageMapping(schema));
            log.info("Query {} packages elapsed {}", database.getPackageMapping().size(), stopwatch);
        }

        if (DbType.OBORACLE_2250.isPrior(getDbType()) && isChecked(ObjectType.PACKAGE_BODY)) {
            stopwatch.reset().start();
            database.getPackageBodyMapping().putAll(queryPackageBodyMapping(schema));
            log.info("Query {} package bodies elapsed {}", database.getPackageBodyMapping().size(), stopwatch);
        }

        // Users and roles have no version gate; each user or role found costs three further
        // privilege queries.
        if (isChecked(ObjectType.OBJ_USER)) {
            stopwatch.reset().start();
            database.getObjUserMapping().putAll(queryObjUserMapping(schema));
            log.info("Query {} users elapsed {}", database.getObjUserMapping().size(), stopwatch);
        }

        if (isChecked(ObjectType.ROLE)) {
            stopwatch.reset().start();
            database.getRoleMapping().putAll(queryRoleMapping(schema));
            log.info("Query {} roles elapsed {}", database.getRoleMapping().size(), stopwatch);
        }

        return database;
    }

    @Override
    public ObOracleSchema querySchema() {
        return new ObOracleSchema(getGlobal(), getDbType(), getSchemaName());
    }

    @Override
    public Collection<ObOracleDependency> queryDependencies(final AbstractSchema schema) throws SQLException {
        return super.getDbType().isPrior(DbType.OBORACLE_40)
                ? queryDependenciesV3(schema)
                : queryDependenciesV4(schema);
    }

    /**
     * Needs sys-tenant access; without it the topology check is skipped by returning an empty
     * mutable list rather than failing the export.
     */
    public Collection<ObOracleDependency> queryDependenciesV3(final AbstractSchema schema) throws SQLException {
        if (!sessionManager.isSupportSys()) {
            log.warn("cannot fetch dependencies, skip topology check");
            return Lists.newArrayList();
        }
        // Binds the schema name once; the V4 template takes it twice, so the two forms expect
        // different placeholder counts under the same SQL key.
        String sql = sqlMapper.getSql("getDependencies");
        Object[] args = new Object[] {getSchemaName()};
        return jdbcTemplate.queryListFromSysTable(sql, args, rs -> {
            ObOracleSchema target = (ObOracleSchema) schema;
            List<ObOracleDependency> dependencies = new ArrayList<>();
            while (rs.next()) {
                ObOracleDependency dependency = new ObOracleDependency(target);
                dependency.setObjType(rs.getString("OBJ_TYPE"));
                dependency.setObjName(rs.getString("OBJ_NAME"));
                dependency.setDepType(rs.getString("DEP_TYPE"));
                dependency.setRefObjType(rs.getString("REF_TYPE"));
                dependency.setRefObjName(rs.getString("REF_NAME"));
                dependency.setRefObjOwner(rs.getString("REF_OWNER"));
                dependency.setRefLinkName(rs.getString("REF_LINK_NAME"));
                // A row missing either OBJ_TYPE or REF_TYPE is logged and dropped, so every
                // returned dependency has both types set.
                if (dependency.getObjType() == null || dependency.getRefObjType() == null) {
                    log.warn("ObjType: " + dependency.getObjType() + " RefObjType: " + dependency.getRefObjType());
                } else {
                    dependencies.add(dependency);
                }
            }
            return dependencies;
        });
    }

    /**
     * Same row mapping as the V3 form, but run through the ordinary connection, so no sys support
     * is needed.
     */
    public List<ObOracleDependency> queryDependenciesV4(final AbstractSchema schema) throws SQLException {
        String sql = sqlMapper.getSql("getDependencies");
        // The schema name fills both placeholders of the V4 template.
        Object[] args = new Object[] {getSchemaName(), getSchemaName()};
        return jdbcTemplate.queryList(sql, args, rs -> {
            ObOracleSchema target = (ObOracleSchema) schema;
            List<ObOracleDependency> dependencies = new ArrayList<>();
            while (rs.next()) {
                ObOracleDependency dependency = new ObOracleDependency(target);
                dependency.setObjType(rs.getString("OBJ_TYPE"));
                dependency.setObjName(rs.getString("OBJ_NAME"));
                dependency.setDepType(rs.getString("DEP_TYPE"));
                dependency.setRefObjType(rs.getString("REF_TYPE"));
                dependency.setRefObjName(rs.getString("REF_NAME"));
                dependency.setRefObjOwner(rs.getString("REF_OWNER"));
                dependency.setRefLinkName(rs.getString("REF_LINK_NAME"));
                // Rows lacking an object type or a referenced type are logged and left out of the
                // result.
                if (dependency.getObjType() == null || dependency.getRefObjType() == null) {
                    log.warn("ObjType: " + dependency.getObjType() + " RefObjType: " + dependency.getRefObjType());
                } else {
                    dependencies.add(dependency);
                }
            }
            return dependencies;
        });
    }

    @Override
    public Map<String, ObOracleTablespace> queryTablespaceMapping(final AbstractSchema schema) throws SQLException {
        String sql = getSqlMapper().getSql("getTablespaces");
        return jdbcTemplate.queryMap(sql, null, rs -> {
            Map<String, ObOracleTablespace> tablespaceMap = new LinkedHashMap<>();
            while (rs.next()) {
                ObOracleTablespace tablespace = new ObOracleTablespace((ObOracleSchema) schema);
                tablespace.setObjectName(rs.getString("TABLESPACE_NAME"));
                // Keyed by tablespace name; a repeated name overwrites the earlier entry, while
                // the LinkedHashMap keeps first-seen order.
                tablespaceMap.put(tablespace.getObjectName(), tablespace);
            }
            return tablespaceMap;
        });
    }

    @Override
    public Map<String, ObOracleTableGroup> queryTableGroupMapping(final AbstractSchema schema) throws SQLException {
        return super.getDbType().isPrior(DbType.OBORACLE_40)
                ? queryTableGroupMappingV3(schema)
                : queryTableGroupMappingV4(schema);
    }

    /**
     * Two passes: the first builds each table group with an empty partition and sub-partition
     * description, the second fills partition items by tablegroup_id for groups whose part_level
     * is 1 or more.
     */
    public Map<String, ObOracleTableGroup> queryTableGroupMappingV3(final AbstractSchema schema) throws SQLException {
        // Without sys-tenant credentials the table groups cannot be read at all, so an empty map
        // is returned with a warning.
        if (!sessionManager.isSupportSys()) {
            log.warn("The tablegroups of schema: {} maybe lost. "
                            + "Suggest adding sys tenant information.", schema.getSchemaName());
            return Maps.newLinkedHashMap();
        }

        // True when OBORACLE_2271.isPrior does not hold for the current DbType; in that case the
        // is_sub_part_template column is not read and 1 is assumed, which later routes level-2
        // groups to the template query.
        final boolean isPrevious227 = !DbType.OBORACLE_2271.isPrior(getDbType());
        final String sql = bindings(ObjectType.TABLE_GROUP, getSqlMapper().getSql("getTableGroups"));
        Map<String, ObOracleTableGroup> tableGroupMap = jdbcTemplate.queryMapFromSysTable(sql, null, rs -> {
            final Map<String, ObOracleTableGroup> tempTableGroupMap = new LinkedHashMap<>();
            while (rs.next()) {
                final ObOracleTableGroup tableGroup = new ObOracleTableGroup((ObOracleSchema) schema);
                tableGroup.setObjectName(rs.getString("tablegroup_name"));
                tableGroup.setLocality(rs.getString("locality"));
                tableGroup.setPrimaryZone(rs.getString("primary_zone"));
                tableGroup.setBinding(rs.getString("binding"));
                tableGroup.setComment(rs.getString("comment"));
                // Example: on such a version a group with part_level 2 gets isSubPartTemplate 1
                // and its sub-partitions come from queryTabGroupSubPartTemplates.
                tableGroup.setIsSubPartTemplate(isPrevious227 ? 1 : rs.getInt("is_sub_part_template"));
                tableGroup.setPartLevel(rs.getInt("part_level"));
                tableGroup.setTableGroupId(rs.getLong("tablegroup_id"));
                // The partition type set here is needed later: the V3 partition query reads the
                // bound column named by getJdbcFieldName on this object.
                final TableGroupPartition groupPartition = new TableGroupPartition(schema);
                groupPartition.setPartitionType(rs.getString("part_func_type"));
                groupPartition.setPartitionColumnNum(rs.getInt("part_func_expr_num"));
                groupPartition.setPartitionCount(rs.getInt("part_num"));
                tableGroup.setTableGroupPartition(groupPartition);
                // The sub-partition description hangs off the partition object, and its type
                // likewise picks the bound column read for sub-partitions and templates.
                final TableGroupSubPartition groupSubPartition = new TableGroupSubPartition(schema);
                groupSubPartition.setSubPartitionType(rs.getString("sub_part_func_type"));
                groupSubPartition.setSubPartitionCount(rs.getInt("sub_part_num"));
                groupSubPartition.setSubPartitionColumnNum(rs.getInt("sub_part_func_expr_num"));
                groupPartition.setTableGroupSubPartition(groupSubPartition);
                // putIfAbsent keeps the first row seen for a group name and ignores later
                // duplicates.
                tempTableGroupMap.putIfAbsent(tableGroup.getObjectName(), tableGroup);
            }
            return tempTableGroupMap;
        });
        // An empty or null result is replaced by a fresh empty map so callers can putAll it.
        if (MapUtils.isEmpty(tableGroupMap)) {
            log.warn("No tablegroups was found in the schema [ {} ]", getSchemaName());
            return Maps.newLinkedHashMap();
        }

        // Level 0 groups need no further queries. Level 1 fetches partitions only; level 2 also
        // fetches either explicit sub-partitions (isSubPartTemplate 0) or the sub-partition
        // template (any other value).
        for (ObOracleTableGroup tableGroup : tableGroupMap.values()) {
            if (tableGroup.getPartLevel() < 1) {
                continue;
            }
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
     * Reads the tenant's own table-group view, so no sys credentials are needed; the part level is
     * derived from which partitioning type columns are filled rather than read from a column.
     */
    private Map<String, ObOracleTableGroup> queryTableGroupMappingV4(final AbstractSchema schema) throws SQLException {
        final String sql = bindings(ObjectType.TABLE_GROUP, getSqlMapper().getSql("getTableGroups"));
        Map<String, ObOracleTableGroup> tableGroupMap = jdbcTemplate.queryMap(sql, null, rs -> {
            Map<String, ObOracleTableGroup> tempTableGroupMap = new LinkedHashMap<>();
            while (rs.next()) {
                final ObOracleTableGroup tableGroup = new ObOracleTableGroup((ObOracleSchema) schema);
                tableGroup.setObjectName(rs.getString("TABLEGROUP_NAME"));
                // V4 always records 0, so level-2 groups here fetch explicit sub-partitions and
                // never templates.
                tableGroup.setIsSubPartTemplate(0);
                TableGroupPartition partition = new TableGroupPartition(schema);
                partition.setPartitionType(rs.getString("PARTITIONING_TYPE"));
                partition.setPartitionColumnNum(rs.getInt("PARTITIONING_KEY_COUNT"));
                partition.setPartitionCount(rs.getInt("PARTITION_COUNT"));
                // Example: PARTITIONING_TYPE "RANGE" and a blank SUBPARTITIONING_TYPE gives level
                // 1; both filled gives level 2, because the second check overrides the first.
                if (StringUtils.isNotBlank(partition.getPartitionType())) {
                    tableGroup.setPartLevel(1);
                }
                tableGroup.setTableGroupPartition(partition);
                TableGroupSubPartition subPartition = new TableGroupSubPartition(schema);
                subPartition.setSubPartitionType(rs.getString("SUBPARTITIONING_TYPE"));
                subPartition.setSubPartitionColumnNum(rs.getInt("SUBPARTITIONING_KEY_COUNT"));
                subPartition.setSubPartitionCount(rs.getInt("DEF_SUBPARTITION_COUNT"));
                partition.setTableGroupSubPartition(subPartition);
                // When both types are blank the level is left unset, and the second pass skips the
                // group if that value is below 1.
                if (StringUtils.isNotBlank(subPartition.getSubPartitionType())) {
                    tableGroup.setPartLevel(2);
                }
                // The first row per table group name wins; later rows with the same name are
                // ignored.
                tempTableGroupMap.putIfAbsent(tableGroup.getObjectName(), tableGroup);
            }
            return tempTableGroupMap;
        });
        if (MapUtils.isEmpty(tableGroupMap)) {
            log.warn("No tablegroup is found in the schema [ {} ]", getSchemaName());
            return Maps.newLinkedHashMap();
        }
        // Level 1 groups get partition items; level 2 groups also get their sub-partitions grouped
        // by partition position.
        for (ObOracleTableGroup tableGroup : tableGroupMap.values()) {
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
     * Appends one item per row to the group's existing partition description, bound by
     * tablegroup_id; the handler returns null because the result lives in the group object.
     */
    private void queryTabGroupPartitionsV3(final ObOracleTableGroup tableGroup) throws SQLException {
        final String sql = getSqlMapper().getSql("getTabGroupPartitions");
        final Object[] args = new Object[] {tableGroup.getTableGroupId()};
        jdbcTemplate.queryFromSysTable(sql, args, rs -> {
            TableGroupPartition partition = tableGroup.getTableGroupPartition();
            while (rs.next()) {
                ObOracleTablePartition.OracleTablePartitionItem item = new ObOracleTablePartition.OracleTablePartitionItem();
                item.setPartitionName(rs.getString("part_name"));
                item.setPartitionPosition(rs.getInt("part_id"));
                // The bound column is named by getJdbcFieldName, which depends on the partition
                // type set during the first pass, so this must run after that pass.
                item.setHighValue(rs.getString(partition.getJdbcFieldName()));
                partition.getPartitionItems().add(item);
            }
            return null;
        });
    }

    /**
     * Same as the V3 form but looks the group up by name and always reads the bound from
     * HIGH_VALUE.
     */
    private void queryTabGroupPartitionsV4(final ObOracleTableGroup tableGroup) throws SQLException {
        final String sql = getSqlMapper().getSql("getTabGroupPartitions");
        final Object[] args = new Object[] {tableGroup.getObjectName()};
        jdbcTemplate.query(sql, args, rs -> {
            TableGroupPartition partition = tableGroup.getTableGroupPartition();
            while (rs.next()) {
                ObOracleTablePartition.OracleTablePartitionItem item = new ObOracleTablePartition.OracleTablePartitionItem();
                item.setPartitionName(rs.getString("PARTITION_NAME"));
                item.setPartitionPosition(rs.getInt("PARTITION_POSITION"));
                item.setHighValue(rs.getString("HIGH_VALUE"));
                partition.getPartitionItems().add(item);
            }
            return null;
        });
    }

    /**
     * Groups sub-partition rows by their parent part_id inside the group's sub-partition mapping.
     * Example: rows (0, SP0), (0, SP1), (1, SP2) give {0: [SP0, SP1], 1: [SP2]}.
     */
    private void queryTabGroupSubPartitionsV3(final ObOracleTableGroup tableGroup) throws SQLException {
        final String sql = getSqlMapper().getSql("getTabGroupSubPartitions");
        final Object[] args = new Object[] {tableGroup.getTableGroupId()};
        jdbcTemplate.queryFromSysTable(sql, args, rs -> {
            TableGroupSubPartition subPartition = tableGroup.getTableGroupSubPartition();
            Map<Integer, List<ObOracleTablePartition.OracleTablePartitionItem>> map = subPartition.getSubPartitionItemMapping();
            while (rs.next()) {
                int partId = rs.getInt("part_id");
                ObOracleTablePartition.OracleTablePartitionItem item = new ObOracleTablePartition.OracleTablePartitionItem();
                item.setPartitionName(rs.getString("sub_part_name"));
                // Each item's position holds the parent partition id, not a sub-partition
                // position, so items are only told apart within a list by order and name.
                item.setPartitionPosition(partId);
                item.setHighValue(rs.getString(subPartition.getJdbcFieldName()));
                // computeIfAbsent creates the list the first time a part id appears; rows for an
                // id already present extend the same list.
                map.computeIfAbsent(partId, v -> new ArrayList<>()).add(item);
            }
            return null;
        });
    }

    /**
     * V4 equivalent keyed by PARTITION_POSITION and bound by table group name, with the bound
     * always read from HIGH_VALUE.
     */
    private void queryTabGroupSubPartitionsV4(final ObOracleTableGroup tableGroup) throws SQLException {
        final String sql = getSqlMapper().getSql("getTabGroupSubPartitions");
        final Object[] args = new Object[] {tableGroup.getObjectName()};
        jdbcTemplate.query(sql, args, rs -> {
            TableGroupSubPartition subPartition = tableGroup.getTableGroupSubPartition();
            Map<Integer, List<ObOracleTablePartition.OracleTablePartitionItem>> map = subPartition.getSubPartitionItemMapping();
            while (rs.next()) {
                int partId = rs.getInt("PARTITION_POSITION");
                ObOracleTablePartition.OracleTablePartitionItem item = new ObOracleTablePartition.OracleTablePartitionItem();
                item.setPartitionName(rs.getString("SUBPARTITION_NAME"));
                item.setPartitionPosition(partId);
                item.setHighValue(rs.getString("HIGH_VALUE"));
                map.computeIfAbsent(partId, v -> new ArrayList<>()).add(item);
            }
            return null;
        });
    }

    /**
     * Used only for V3 groups whose isSubPartTemplate is not 0; each row becomes a template whose
     * bound column is chosen by the sub-partition's getJdbcFieldName.
     */
    private void queryTabGroupSubPartTemplates(final ObOracleTableGroup tableGroup) throws SQLException {
        final String sql = getSqlMapper().getSql("getTabGroupSubPartTemplates");
        final Object[] args = new Object[] {tableGroup.getTableGroupId()};
        jdbcTemplate.queryFromSysTable(sql, args, rs -> {
            TableGroupSubPartition subPartition = tableGroup.getTableGroupSubPartition();
            while (rs.next()) {
                ObOracleTablePartition.OracleTablePartitionTemplate template = new ObOracleTablePartition.OracleTablePartitionTemplate();
                template.setSubPartitionName(rs.getString("sub_part_name"));
                template.setHighBound(rs.getString(subPartition.getJdbcFieldName()));
                subPartition.getSubPartitionTemplates().add(template);
            }
            return null;
        });
    }

    @Override
    public Map<String, ObOracleTable> queryTableMapping(final AbstractSchema schema) throws SQLException {
        // enableTableComment picks both the SQL key and the argument list: with comments three
        // binds (schema, "VALID", "TABLE"), without them only the first two, so template and args
        // must change together.
        final String sql = bindings(ObjectType.TABLE,
                sqlMapper.getSql(JavaOpts.enableTableComment ? "getTables" : "getTablesNoComments"));
        final Object[] args = JavaOpts.enableTableComment
                ? new Object[] {getSchemaName(), "VALID", ObjectType.TABLE.name()}
                : new Object[] {getSchemaName(), "VALID"};
        Map<String, ObOracleTable> tableMap = jdbcTemplate.queryMap(sql, args, rs -> {
            final Map<String, ObOracleTable> tempTableMap = new LinkedHashMap<>();
            while (rs.next()) {
                final ObOracleTable table = new ObOracleTable((ObOracleSchema) schema);
                table.setObjectName(rs.getString("TABLE_NAME"));
                table.setClusterName(rs.getString("CLUSTER_NAME"));
                // Tablespace names are recorded only when TABLESPACE is checked; otherwise the
                // field stays unset on every table.
                if (isChecked(ObjectType.TABLESPACE)) {
                    table.setTablespaceName(rs.getString("TABLESPACE_NAME"));
                }
                // Temporary tables are always marked partitioned "NO", whatever PARTITIONED says,
                // which keeps them out of the partition lookup below.
                String partitioned = Objects.equals(rs.getString("TEMPORARY"), "Y") ? "NO" :
                        rs.getString("PARTITIONED");
                table.setPartitioned(partitioned);
                table.setTemporary(rs.getString("TEMPORARY"));
                table.setDuration(rs.getString("DURATION"));
                table.setRowMovement(rs.getString("ROW_MOVEMENT"));
                table.setCompression(rs.getString("COMPRESSION"));
                table.setCompressFor(rs.getString("COMPRESS_FOR"));
                table.setDropped(rs.getString("DROPPED"));
                table.setTableType(ObjectType.TABLE.name());
                if (JavaOpts.enableTableComment) {
                    table.setTableComment(rs.getString("COMMENTS"));
                }
                tempTableMap.put(table.getObjectName(), table);
            }
            return tempTableMap;
        });
        // With no tables the map is returned as received and none of the per-table queries run.
        if (MapUtils.isEmpty(tableMap)) {
            log.warn("No tables were found in the schema [ {} ]", getSchemaName());
            return tableMap;
        }

        final Collection<ObOracleTable> tables = tableMap.values();
        final AtomicInteger total = new AtomicInteger(tables.size());
        // Identity column defaults are rewritten only when the sequence policy is "preserve",
        // compared case-insensitively.
        final boolean identityPreserve = "preserve".equalsIgnoreCase(configure.getSequencePolicy());
        final boolean isOb3x = configure.getSessionManager().getConnectionKey().getServerMode().isOb3x();
        // The last numbers of identity sequences are fetched once for the whole schema, not per
        // table, and stay null when preservation is off.
        final Map<String, BigDecimal> lastNumberBySeqName =
                identityPreserve && !tables.isEmpty()
                        ? configure.getSessionManager().getConnectionKey().getMetadataProvider()
                                .queryObOracleIdentitySequenceLastNumbers(getSchemaName())
                        : null;
        for (ObOracleTable table : tables) {
            // Columns must load first: the identity rewrite edits column defaults and
            // queryCheckMapping reads each column's nullable flag from this mapping.
            table.getColumnMapping().putAll(queryColumnMapping(table));
            if (lastNumberBySeqName != null) {
                ObOracleIdentityDdlPreserve.rewriteColumnDefaults(
                        jdbcTemplate, getSchemaName(), table, lastNumberBySeqName, isOb3x);
            }
            table.setPrimaryKey(queryPrimaryKey(table));
            table.getUniqueMapping().putAll(queryUniqueMapping(table));
            // Only a PARTITIONED value of exactly "YES" triggers the partition lookup; temporary
            // tables never reach it.
            if ("YES".equals(table.getPartitioned())) {
                table.setTablePartition(queryTablePartition(table));
            }
            // Check constraints and foreign keys are read only when OBORACLE_22.isPrior holds for
            // the current DbType; indexes additionally need enableTableIndex.
            if (DbType.OBORACLE_22.isPrior(getDbType())) {
                table.getCheckMapping().putAll(queryCheckMapping(table));
            }
            if (JavaOpts.enableTableIndex) {
                table.getIndexMapping().putAll(queryIndexMapping(table));
            }
            if (DbType.OBORACLE_22.isPrior(getDbType())) {
                table.getForeignMapping().putAll(queryForeignMapping(table));
            }
            // The table-group name is looked up per table only when the global settings ask for
            // extra attributes.
            if (schema.getGlobal().isWithExtra()) {
                table.setTableGroupName(queryTableGroup(table));
            }
            // Counts down from the table total. Example: with 5 tables the first finished table
            // logs Remain [4/5].
            total.decrementAndGet();
            log.info("Query table: \"{}\" attr finished. Remain: [{}/{}]", table.getObjectName(), total,
                    tables.size());
        }
        return tableMap;
    }

    @Override
    public Map<String, ObOracleColumn> queryColumnMapping(final AbstractTable table) throws SQLException {
        String sql = JavaOpts.enableTableColumnComment ? sqlMapper.getSql("getColumns") :
                sqlMapper.getSql("getColumnsNoComments");
        final Object[] args = new Object[] {getSchemaName(), table.getObjectName()};
        return jdbcTemplate.queryMap(sql, args, rs -> {
            ObOracleSchema schema = (ObOracleSchema) table.getSchema();
            Map<String, ObOracleColumn> columnMapping = new LinkedHashMap<>();
            while (rs.next()) {
                ObOracleColumn column = new ObOracleColumn(schema);
                // The column's object name is the owning table or view name, not the column name.
                column.setObjectName(table.getObjectName());
                column.setColumnName(rs.getString("COLUMN_NAME"));
                column.setDataType(rs.getString("DATA_TYPE"));
                column.setOrdinalPosition(rs.getInt("COLUMN_ID"));
                column.setColumnDefault(rs.getString("DATA_DEFAULT"));
                column.setNullable(rs.getString("NULLABLE"));
                column.setDataLength(rs.getLong("DATA_LENGTH"));
                column.setDataPrecision(rs.getInt("DATA_PRECISION"));
                column.setDataScale(rs.getInt("DATA_SCALE"));
                column.setDefaultLength(rs.getInt("DEFAULT_LENGTH"));
                column.setCharacterSetName(rs.getString("CHARACTER_SET_NAME"));
                column.setCharColDeclLength(rs.getInt("CHAR_COL_DECL_LENGTH"));
                column.setCharLength(rs.getLong("CHAR_LENGTH"));
                column.setCharUsed(rs.getString("CHAR_USED"));
                column.setHiddenColumn(rs.getString("HIDDEN_COLUMN"));
                column.setVirtualColumn(rs.getString("VIRTUAL_COLUMN"));
                if (JavaOpts.enableTableColumnComment) {
                    column.setColumnComment(rs.getString("COMMENTS"));
                }
                // On DbTypes where OBORACLE_2250.isSubsequent holds, a default that is a whole
                // parenthesised expression marks the column virtual. matches() needs the full
                // string: "(A+B)" and "(A) + (B)" match, "'(x)'" and "NULL" do not.
                if (DbType.OBORACLE_2250.isSubsequent(getDbType())) {
                    // default 值以 "(" 开头、以 ")" 结尾的列视为虚拟列
                    String columnDefault = column.getColumnDefault();
                    if (columnDefault != null && columnDefault.matches("\\([\\s\\S]+\\)")) {
                        column.setVirtualColumn("YES");
                    }
                }
                // Keyed by column name; the LinkedHashMap keeps the order the rows arrive in.
                columnMapping.put(column.getColumnName(), column);
            }
            return columnMapping;
        });
    }

    @Override
    public ObOraclePrimaryKey queryPrimaryKey(final AbstractTable table) throws SQLException {
        String sql = sqlMapper.getSql("getPrimaryKey");
        final Object[] args = new Object[] {getSchemaName(), table.getObjectName(), SqlConst.PRI_TYPE};
        return jdbcTemplate.query(sql, args, rs -> {
            ObOraclePrimaryKey primary = null;
            ObOracleSchema schema = (ObOracleSchema) table.getSchema();
            while (rs.next()) {
                // Constraint-level fields are set only once, so if rows disagree the first row's
                // values win.
                if (primary == null) {
                    primary = new ObOraclePrimaryKey(schema);
                    primary.setObjectName(table.getObjectName());
                    primary.setConstraintName(rs.getString("CONSTRAINT_NAME"));
                    primary.setDeferrable(rs.getString("DEFERRABLE"));
                    primary.setDeferred(rs.getString("DEFERRED"));
                    primary.setValidated(rs.getString("VALIDATED"));
                    primary.setGenerated(rs.getString("GENERATED"));
                    primary.setRely(rs.getString("RELY"));
                    primary.setIndexOwner(rs.getString("INDEX_OWNER"));
                    primary.setIndexName(rs.getString("INDEX_NAME"));
                    primary.setIndexType(rs.getString("INDEX_TYPE"));
                    primary.setInvalid(rs.getString("INVALID"));
                    primary.setViewRelated(rs.getString("VIEW_RELATED"));
                }
                primary.getConstraintColumns().add(new KeyColumn(rs.getString("COLUMN_NAME"),
                        rs.getInt("POSITION")));
            }
            return primary;
        });
    }

    @Override
    public Map<String, ObOracleForeignKey> queryForeignMapping(final AbstractTable table) throws SQLException {
        return super.getDbType().isPrior(DbType.OBORACLE_40)
                ? queryForeignMappingV3(table)
                : queryForeignMappingV4(table);
    }

    /**
     * Without sys support every table's foreign keys come back empty, with one warning per table.
     */
    public Map<String, ObOracleForeignKey> queryForeignMappingV3(final AbstractTable table) throws SQLException {
        if (!sessionManager.isSupportSys()) {
            log.warn("Foreign keys of table: {} maybe lost. Suggest adding sys tenant information.",
                    table.getSchemaObjectName());
            return Maps.newLinkedHashMap();
        }

        String sql = sqlMapper.getSql("getForeignKeys");
        final Object[] args = new Object[] {getSchemaName(), table.getObjectName()};
        return jdbcTemplate.queryMapFromSysTable(sql, args, rs -> {
            ObOracleSchema schema = (ObOracleSchema) table.getSchema();
            LinkedHashMap<String, ObOracleForeignKey> foreignMapping = new LinkedHashMap<>();
            int index = 0;
            while (rs.next()) {
                String constName = rs.getString("CONSTRAINT_NAME");
                // A new key object is created for each row but kept only the first time its
                // constraint name appears; rows for a known name add columns to the stored one.
                ObOracleForeignKey foreign = foreignMapping.getOrDefault(constName,
                        new ObOracleForeignKey(schema));
                if (!foreignMapping.containsKey(constName)) {
                    foreign.setObjectName(table.getObjectName());
                    foreign.setConstraintName(constName);
                    foreign.setTableName(table.getObjectName());
                    foreign.setDeleteRule(rs.getString("DELETE_RULE"));
                    foreign.setRefTableOwner(rs.getString("R_OWNER"));
                    foreign.setRefTableName(rs.getString("R_TABLE_NAME"));
                    foreignMapping.put(foreign.getConstraintName(), foreign);
                }
                // A POSITION of -1 is replaced by a counter shared by all constraints of the
                // table. Example: two -1 rows in constraint A then one in B get positions 0, 1 and
                // 2.
                Integer pos = rs.getInt("POSITION");
                if (pos == null || pos == -1) {
                    pos = index++;
                }
                // Foreign and referenced columns are appended in pairs with the same position, so
                // both lists keep equal length and matching order.
                foreign.getForeignColumns().add(new KeyColumn(rs.getString("F_COLUMN_NAME"), pos));
                foreign.getReferencedColumns().add(new KeyColumn(rs.getString("R_COLUMN_NAME"), pos));
            }
            return foreignMapping;
        });
    }

    /**
     * Same grouping as the V3 form but read through the ordinary connection, so no sys credentials
     * are needed.
     */
    public Map<String, ObOracleForeignKey> queryForeignMappingV4(final AbstractTable table) throws SQLException {
        String sql = sqlMapper.getSql("getForeignKeys");
        final Object[] args = new Object[] {getSchemaName(), table.getObjectName()};
        return jdbcTemplate.queryMap(sql, args, rs -> {
            ObOracleSchema schema = (ObOracleSchema) table.getSchema();
            LinkedHashMap<String, ObOracleForeignKey> foreignMapping = new LinkedHashMap<>();
            int index = 0;
            while (rs.next()) {
                String constName = rs.getString("CONSTRAINT_NAME");
                ObOracleForeignKey foreign = foreignMapping.getOrDefault(constName,
                        new ObOracleForeignKey(schema));
                if (!foreignMapping.containsKey(constName)) {
                    foreign.setObjectName(table.getObjectName());
                    foreign.setConstraintName(constName);
                    foreign.setTableName(table.getObjectName());
                    foreign.setDeleteRule(rs.getString("DELETE_RULE"));
                    foreign.setRefTableOwner(rs.getString("R_OWNER"));
                    foreign.setRefTableName(rs.getString("R_TABLE_NAME"));
                    foreignMapping.put(foreign.getConstraintName(), foreign);
                }
                // Any -1 position takes the next value of the table-wide counter; other positions
                // are kept as read.
                Integer pos = rs.getInt("POSITION");
                if (pos == null || pos == -1) {
                    pos = index++;
                }
                foreign.getForeignColumns().add(new KeyColumn(rs.getString("F_COLUMN_NAME"), pos));
                foreign.getReferencedColumns().add(new KeyColumn(rs.getString("R_COLUMN_NAME"), pos));
            }
            return foreignMapping;
        });
    }

    @Override
    public Map<String, ObOracleUniqueKey> queryUniqueMapping(final AbstractTable table) throws SQLException {
        String sql = sqlMapper.getSql("getPrimaryKey");
        final Object[] args = new Object[] {getSchemaName(), table.getObjectName(), "U"};
        return jdbcTemplate.queryMap(sql, args, rs -> {
            ObOracleSchema schema = (ObOracleSchema) table.getSchema();
            Map<String, ObOracleUniqueKey> uniqueMap = new LinkedHashMap<>();
            while (rs.next()) {
                String constName = rs.getString("CONSTRAINT_NAME");
                // The first row of each constraint sets its attributes and registers it; every row
                // adds one key column with its POSITION.
                ObOracleUniqueKey unique = uniqueMap.getOrDefault(constName, new ObOracleUniqueKey(schema));
                if (!uniqueMap.containsKey(constName)) {
                    unique.setObjectName(table.getObjectName());
                    unique.setConstraintName(constName);
                    unique.setStatus(rs.getString("STATUS"));
                    unique.setDeferrable(rs.getString("DEFERRABLE"));
                    unique.setDeferred(rs.getString("DEFERRED"));
                    unique.setValidated(rs.getString("VALIDATED"));
                    unique.setGenerated(rs.getString("GENERATED"));
                    unique.setRely(rs.getString("RELY"));
                    unique.setIndexOwner(rs.getString("INDEX_OWNER"));
                    unique.setIndexName(rs.getString("INDEX_NAME"));
                    unique.setInvalid(rs.getString("INVALID"));
                    unique.setViewRelated(rs.getString("VIEW_RELATED"));
                    uniqueMap.put(constName, unique);
                }
                unique.getConstraintColumns().add(new KeyColumn(rs.getString("COLUMN_NAME"), rs.getInt("POSITION")));
            }
            return uniqueMap;
        });
    }

    /**
     * Reads the table's already loaded column mapping, so columns must be queried first and the
     * table must be an ObOracleTable or the cast fails.
     */
    private Map<String, ObOracleCheck> queryCheckMapping(final AbstractTable table)
            throws SQLException {
        String sql = sqlMapper.getSql("getChecks");
        final Object[] args = new Object[] {getSchemaName(), table.getObjectName(), "C"};
        return jdbcTemplate.queryMap(sql, args, rs -> {
            ObOracleSchema schema = (ObOracleSchema) table.getSchema();
            Map<String, ObOracleCheck> checkMap = new LinkedHashMap<>();
            Map<String, ObOracleColumn> columnMapping = ((ObOracleTable) table).getColumnMapping();
            while (rs.next()) {
                String searchCondition = rs.getString("SEARCH_CONDITION");
                // A NOT NULL check on a column already marked nullable "N" is dropped as
                // redundant. Example: "\"C1\" IS NOT NULL" is cut at the first space to "\"C1\"",
                // unquoted to C1, and skipped if C1 is not nullable; the phrase itself contains a
                // space, so indexOf never returns -1 here.
                if (StringUtils.contains(searchCondition, "IS NOT NULL")) {
                    int index = searchCondition.indexOf(" ");
                    String columnName = searchCondition.substring(0, index);
                    columnName = columnName.replace("\"", "").trim();
                    // If the column is unknown or nullable, the NOT NULL check is kept like any
                    // other check.
                    ObOracleColumn column = columnMapping.get(columnName);
                    if (column != null && "N".equals(column.getNullable())) {
                        continue;
                    }
                }
                String constName = rs.getString("CONSTRAINT_NAME");
                // One check per constraint name; later rows for the same name are ignored, so only
                // the first row's condition is stored.
                ObOracleCheck check = checkMap.getOrDefault(constName, new ObOracleCheck(schema));
                if (!checkMap.containsKey(constName)) {
                    check.setObjectName(table.getObjectName());
                    check.setConstraintName(constName);
                    check.setSearchCondition(searchCondition);
                    check.setStatus(rs.getString("STATUS"));
                    check.setDeferrable(rs.getString("DEFERRABLE"));
                    check.setDeferred(rs.getString("DEFERRED"));
                    check.setValidated(rs.getString("VALIDATED"));
                    check.setGenerated(rs.getString("GENERATED"));
                    check.setRely(rs.getString("RELY"));
                    check.setInvalid(rs.getString("INVALID"));
                    check.setViewRelated(rs.getString("VIEW_RELATED"));
                    checkMap.put(check.getConstraintName(), check);
                }
            }
            return checkMap;
        });
    }

    public String queryTableGroup(final AbstractTable table) throws SQLException {
        // Version dispatch for one table's group name; both forms return an empty string when
        // nothing is found.
        return super.getDbType().isPrior(DbType.OBORACLE_40)
                ? queryTableGroupV3(table)
                : queryTableGroupV4(table);
    }

    public String queryTableGroupV3(final AbstractTable table) throws SQLException {
        // Without sys support the group name is returned as an empty string rather than null, with
        // a warning naming the table.
        if (!sessionManager.isSupportSys()) {
            log.warn("Tablegroup of table: {} maybe lost. Suggest adding sys tenant information.",
                    table.getSchemaObjectName());
            return "";
        }

        String sql = sqlMapper.getSql("getTableGroup");
        final Object[] args = new Object[] {getSchemaName(), table.getObjectName()};
        // Only the first row is read; no row gives "".
        return jdbcTemplate.queryFromSysTable(sql, args, rs -> rs.next() ? rs.getString("TABLEGROUP_NAME") : "");
    }

    public String queryTableGroupV4(final AbstractTable table) throws SQLException {
        // V4 reads through the ordinary connection with the same binds and the same empty-string
        // fallback.
        String sql = sqlMapper.getSql("getTableGroup");
        final Object[] args = new Object[] {getSchemaName(), table.getObjectName()};
        return jdbcTemplate.query(sql, args, rs -> rs.next() ? rs.getString("TABLEGROUP_NAME") : "");
    }

    @Override
    public ObOracleTablePartition queryTablePartition(final AbstractTable table) throws SQLException {
        // 表分区 主表
        ObOracleTablePartition tablePartition = queryPartTable(table);
        // No header row means the table is treated as unpartitioned and null is returned.
        if (tablePartition == null) {
            return null;
        }

        final Integer partitionCount = tablePartition.getPartitionCount();
        final Object[] args = new Object[] {getSchemaName(), table.getObjectName()};
        if (partitionCount != null && partitionCount > 0) {
            // 分区明细 TABLE_PARTITIONS
            tablePartition.getTablePartitions().addAll(queryTabPartitions(table, args));
            // 分区字段 TABLE_PART_KEY_COLUMNS
            String partitioningType = tablePartition.getPartitioningType();
            // REFERENCE partitioning has no key columns of its own, so the key-column query is
            // skipped for it.
            boolean hasPartitioningKeys = !"REFERENCE".equals(partitioningType);
            // The key count is raised to at least 1 whenever partitions exist. Example: a stored 0
            // becomes 1, a stored 2 stays 2.
            tablePartition.setPartitioningKeyCount(Math.max(tablePartition.getPartitioningKeyCount(), 1));
            if (hasPartitioningKeys) {
                tablePartition.getTablePartitionColumns().addAll(queryTabPartKeyColumns(table, args));
            }
        }

        final Integer defSubPartitionCount = tablePartition.getDefSubPartitionCount();
        // Sub-partitions are considered only when a default sub-partition count was read; a null
        // or "NONE" sub-partitioning type then ends the method early.
        if (defSubPartitionCount != null) {
            // 二级分区 TABLE_SUB_PART_KEY_COLUMNS | TABLE_SUB_PART_TEMPLATES | TABLE_SUB_PARTITIONS
            String subPartitioningType = tablePartition.getSubPartitioningType();
            boolean hasSubPartitioningKeys = !"REFERENCE".equals(subPartitioningType);
            if (subPartitioningType == null || "NONE".equals(subPartitioningType)) {
                return tablePartition;
            }
            // As for partitions, the sub-partition key count is raised to at least 1 once
            // sub-partitioning is present.
            tablePartition.setSubPartitioningKeyCount(Math.max(tablePartition.getSubPartitioningKeyCount(), 1));

            // 二级分区列 TABLE_SUB_PART_KEY_COLUMNS
            if (hasSubPartitioningKeys) {
                tablePartition.getTableSubPartitionColumns().addAll(queryTabSubPartKeyColumns(table, args));
            }

            // 二级分区模板 TABLE_SUB_PART_TEMPLATES
            tablePartition.getTablePartitionTemplates().addAll(queryTableSubPartTemplates(args));
            // When a template exists, per-partition sub-partitions are not fetched; they are read
            // only for tables without a template.
            if (CollectionUtils.isNotEmpty(tablePartition.getTablePartitionTemplates())) {
                return tablePartition;
            }
            tablePartition.getTableSubPartitionMapping().putAll(queryTabSubPartitionMapping(table, args));
        }

        return tablePartition;
    }

    /**
     * Reads the partition header; only the first row is used, and null means no header was found.
     */
    private ObOracleTablePartition queryPartTable(final AbstractTable table) throws SQLException {
        final String sql = sqlMapper.getSql("getPartTable");
        Object[] args = null;
        // With validOnly the status bind is "VALID" exactly; otherwise "%VALID", whose leading
        // wildcard under a LIKE comparison also matches "INVALID". The same pattern recurs in the
        // other status-filtered queries.
        if (super.getGlobal().isValidOnly()) {
            args = new Object[] {getSchemaName(), table.getObjectName(), "VALID"};
        } else {
            args = new Object[] {getSchemaName(), table.getObjectName(), "%VALID"};
        }
        ResultHandler<ObOracleTablePartition> handler = rs -> {
            ObOracleTablePartition partition = null;
            if (rs.next()) {
                partition = new ObOracleTablePartition((ObOracleSchema) table.getSchema());
                partition.setObjectName(table.getObjectName());
                partition.setPartitioningType(rs.getString("PARTITIONING_TYPE"));
                partition.setSubPartitioningType(rs.getString("SUBPARTITIONING_TYPE"));
                partition.setPartitionCount(rs.getInt("PARTITION_COUNT"));
                partition.setDefSubPartitionCount(rs.getInt("DEF_SUBPARTITION_COUNT"));
                partition.setPartitioningKeyCount(rs.getInt("PARTITIONING_KEY_COUNT"));
                partition.setSubPartitioningKeyCount(rs.getInt("SUBPARTITIONING_KEY_COUNT"));
                partition.setDefCompression(rs.getString("COMPRESSION"));
                partition.setDefCompressFor(rs.getString("COMPRESS_FOR"));
                partition.setInterval(rs.getString("INTERVAL"));
                // The default tablespace is recorded only when TABLESPACE is checked.
                if (isChecked(ObjectType.TABLESPACE)) {
                    partition.setDefTablespaceName(rs.getString("DEF_TABLESPACE_NAME"));
                }
            }
            return partition;
        };
        // On DbTypes where OBORACLE_22.isSubsequent holds, the header is read from sys tables;
        // otherwise through the ordinary connection.
        return DbType.OBORACLE_22.isSubsequent(getDbType())
                ? jdbcTemplate.queryFromSysTable(sql, args, handler)
                : jdbcTemplate.query(sql, args, handler);
    }

    /**
     * One template per row, in row order; tablespace names only when TABLESPACE is checked.
     */
    private List<ObOracleTablePartition.OracleTablePartitionTemplate> queryTableSubPartTemplates(
            final Object[] args) throws SQLException {
        final String sql = sqlMapper.getSql("getTabSubPartTemplates");
        ResultsHandler<ObOracleTablePartition.OracleTablePartitionTemplate> handler = rs -> {
            List<ObOracleTablePartition.OracleTablePartitionTemplate> templates = new ArrayList<>();
            while (rs.next()) {
                ObOracleTablePartition.OracleTablePartitionTemplate template = new ObOracleTablePartition.OracleTablePartitionTemplate();
                template.setHighBound(rs.getString("HIGH_BOUND"));
                template.setSubPartitionName(rs.getString("SUBPARTITION_NAME"));
                template.setSubPartitionPosition(rs.getInt("SUBPARTITION_POSITION"));
                if (isChecked(ObjectType.TABLESPACE)) {
                    template.setTablespaceName(rs.getString("TABLESPACE_NAME"));
                }
                templates.add(template);
            }
            return templates;
        };
        // The sys route is taken when OBORACLE_2250.isSubsequentFrom holds, a different test from
        // the OBORACLE_22 one used for the header and key columns.
        return DbType.OBORACLE_2250.isSubsequentFrom(getDbType())
                ? jdbcTemplate.queryListFromSysTable(sql, args, handler)
                : jdbcTemplate.queryList(sql, args, handler);

    }

    /**
     * One item per partition row, tagged with the table name; SUBPARTITION_COUNT and COMPOSITE are
     * kept for later sub-partition handling.
     */
    private List<ObOracleTablePartition.OracleTablePartitionItem> queryTabPartitions(final AbstractTable table,
            final Object[] args) throws SQLException {
        final String sql = sqlMapper.getSql("getTabPartitions");
        ResultsHandler<ObOracleTablePartition.OracleTablePartitionItem> handler = rs -> {
            List<ObOracleTablePartition.OracleTablePartitionItem> partitions = new ArrayList<>();
            while (rs.next()) {
                ObOracleTablePartition.OracleTablePartitionItem item = new ObOracleTablePartition.OracleTablePartitionItem();
                item.setTableName(table.getObjectName());
                item.setLogging(rs.getString("LOGGING"));
                item.setInterval(rs.getString("INTERVAL"));
                item.setComposite(rs.getString("COMPOSITE"));
                item.setHighValue(rs.getString("HIGH_VALUE"));
                item.setCompression(rs.getString("COMPRESSION"));
                item.setCompressFor(rs.getString("COMPRESS_FOR"));
                item.setPartitionName(rs.getString("PARTITION_NAME"));
                item.setHighValueLength(rs.getInt("HIGH_VALUE_LENGTH"));
                item.setSubPartitionCount(rs.getInt("SUBPARTITION_COUNT"));
                item.setPartitionPosition(rs.getInt("PARTITION_POSITION"));
                item.setParentTablePartition(rs.getString("PARENT_TABLE_PARTITION"));
                if (isChecked(ObjectType.TABLESPACE)) {
                    item.setTablespaceName(rs.getString("TABLESPACE_NAME"));
                }
                partitions.add(item);
            }
            return partitions;
        };
        // Uses the same OBORACLE_2250.isSubsequentFrom test as the templates to choose the sys
        // route.
        return DbType.OBORACLE_2250.isSubsequentFrom(getDbType())
                ? jdbcTemplate.queryListFromSysTable(sql, args, handler)
                : jdbcTemplate.queryList(sql, args, handler);
    }

    /**
     * Groups sub-partition rows by parent PARTITION_NAME. Example: rows (P1, S1), (P1, S2), (P2,
     * S3) give {P1: [S1, S2], P2: [S3]} in first-seen order.
     */
    private Map<String, List<ObOracleTablePartition.OracleTablePartitionItem>> queryTabSubPartitionMapping(
            final AbstractTable table, final Object[] args) throws SQLException {
        final String sql = sqlMapper.getSql("getTabSubPartitions");
        ResultMapHandler<String, List<ObOracleTablePartition.OracleTablePartitionItem>> handler = rs -> {
            Map<String, List<ObOracleTablePartition.OracleTablePartitionItem>> subPartMapping = new LinkedHashMap<>();
            while (rs.next()) {
                String partName = rs.getString("PARTITION_NAME");
                // The list is registered only when a partition name first appears; later rows
                // reuse the stored list because getOrDefault returns it.
                List<ObOracleTablePartition.OracleTablePartitionItem> items = subPartMapping.getOrDefault(partName,
                        new ArrayList<>());
                if (!subPartMapping.containsKey(partName)) {
                    subPartMapping.put(partName, items);
                }
                ObOracleTablePartition.OracleTablePartitionItem item = new ObOracleTablePartition.OracleTablePartitionItem();
                item.setPartitionName(partName);
                item.setTableName(table.getObjectName());
                item.setSubPartitionName(rs.getString("SUBPARTITION_NAME"));
                item.setHighValue(rs.getString("HIGH_VALUE"));
                item.setHighValueLength(rs.getInt("HIGH_VALUE_LENGTH"));
                // For sub-partition items the position field holds SUBPARTITION_POSITION, the
                // position within the parent partition.
                item.setPartitionPosition(rs.getInt("SUBPARTITION_POSITION"));
                if (isChecked(ObjectType.TABLESPACE)) {
                    item.setTablespaceName(rs.getString("TABLESPACE_NAME"));
                }
                item.setLogging(rs.getString("LOGGING"));
                item.setCompression(rs.getString("COMPRESSION"));
                item.setCompressFor(rs.getString("COMPRESS_FOR"));
                item.setInterval(rs.getString("INTERVAL"));
                items.add(item);
            }
            return subPartMapping;
        };
        return DbType.OBORACLE_2250.isSubsequentFrom(getDbType())
                ? jdbcTemplate.queryMapFromSysTable(sql, args, handler)
                : jdbcTemplate.queryMap(sql, args, handler);
    }

    /**
     * One column per row with its COLUMN_POSITION; each column's name field holds the table name.
     */
    private List<ObOracleTablePartition.OracleTablePartitionColumn> queryTabPartKeyColumns(final AbstractTable table,
            final Object[] args) throws SQLException {
        final String sql = sqlMapper.getSql("getTabPartKeyColumns");
        ResultsHandler<ObOracleTablePartition.OracleTablePartitionColumn> handler = rs -> {
            List<ObOracleTablePartition.OracleTablePartitionColumn> columns = new ArrayList<>();
            while (rs.next()) {
                ObOracleTablePartition.OracleTablePartitionColumn column = new ObOracleTablePartition.OracleTablePartitionColumn();
                column.setName(table.getObjectName());
                // The column label "COLUNM_NAME" is tried first and, when reading it throws
                // SQLException, "COLUMN_NAME" is read instead, so either label in the result set
                // works.
                try {
                    column.setColumnName(rs.getString("COLUNM_NAME"));
                } catch (SQLException e) {
                    column.setColumnName(rs.getString("COLUMN_NAME"));
                }
                column.setColumnPosition(rs.getInt("COLUMN_POSITION"));
                columns.add(column);
            }
            return columns;
        };
        return DbType.OBORACLE_22.isSubsequent(getDbType())
                ? jdbcTemplate.queryListFromSysTable(sql, args, handler)
                : jdbcTemplate.queryList(sql, args, handler);
    }

    /**
     * Same shape as the partition key columns but for the sub-partitioning keys, with the same
     * two-label read and the same OBORACLE_22 routing.
     */
    private List<ObOracleTablePartition.OracleTablePartitionColumn> queryTabSubPartKeyColumns(
            final AbstractTable table, final Object[] args) throws SQLException {
        final String sql = sqlMapper.getSql("getTabSubPartKeyColumns");
        ResultsHandler<ObOracleTablePartition.OracleTablePartitionColumn> handler = rs -> {
            List<ObOracleTablePartition.OracleTablePartitionColumn> columns = new ArrayList<>();
            while (rs.next()) {
                ObOracleTablePartition.OracleTablePartitionColumn column = new ObOracleTablePartition.OracleTablePartitionColumn();
                column.setName(table.getObjectName());
                try {
                    column.setColumnName(rs.getString("COLUNM_NAME"));
                } catch (SQLException e) {
                    column.setColumnName(rs.getString("COLUMN_NAME"));
                }
                column.setColumnPosition(rs.getInt("COLUMN_POSITION"));
                columns.add(column);
            }
            return columns;
        };
        return DbType.OBORACLE_22.isSubsequent(getDbType())
                ? jdbcTemplate.queryListFromSysTable(sql, args, handler)
                : jdbcTemplate.queryList(sql, args, handler);
    }

    @Override
    public Map<String, ObOracleIndex> queryIndexMapping(final AbstractTable table) throws SQLException {
        Map<String, ObOracleIndex> indexMapping = queryIndexes(table);
        // No indexes means no further queries; the empty or null map is returned as is.
        if (MapUtils.isEmpty(indexMapping)) {
            return indexMapping;
        }

        // On these DbTypes queryIndexes stores plain column names, so expression columns must be
        // rewritten here before anything else reads them.
        if (DbType.OBORACLE_2250.isSubsequent(getDbType())) {
            queryIndexExprFromVirtualTable(indexMapping);
        }

        final boolean isPartitioned = indexMapping.values().stream()
                .filter(e -> e != null)
                .anyMatch(e -> "YES".equals(e.getPartitioned()));
        // On DbTypes where OBORACLE_2250.isPrior holds, the partition lookup is skipped unless at
        // least one index reports PARTITIONED "YES"; otherwise it always runs.
        if (DbType.OBORACLE_2250.isPrior(getDbType()) && !isPartitioned) {
            return indexMapping;
        }

        final Map<String, ObOracleIndexPartition> indexPartitionMapping = queryPartIndexMap(table);
        for (Map.Entry<String, ObOracleIndexPartition> entry : indexPartitionMapping.entrySet()) {
            String indexName = entry.getKey();
            ObOracleIndexPartition indexPartition = entry.getValue();
            // Only GLOBAL indexes get partition items, key columns and sub-partitions fetched;
            // other localities keep just the header read by queryPartIndexMap.
            if ("GLOBAL".equals(indexPartition.getLocality())) {
                // 全局索引分区 INDEX_PARTITIONS
                indexPartition.getIndexPartitions().addAll(queryIndPartitions(indexName));

                // 分区字段 INDEX_PART_KEY_COLUMNS
                Integer partitioningKeyCount = indexPartition.getPartitioningKeyCount();
                // Key columns are fetched only for a positive key count; null or 0 skips the
                // query.
                if (partitioningKeyCount != null && partitioningKeyCount > 0) {
                    indexPartition.getIndexPartitionColumns().addAll(queryIndPartKeyColumns(indexName));
                }

                // 二级分区 INDEX_SUB_PARTITIONS
                String subPartitioningType = indexPartition.getSubPartitioningType();
                // A null or "NONE" sub-partitioning type skips both sub-partition queries.
                if (subPartitioningType != null && !"NONE".equals(subPartitioningType)) {
                    indexPartition.getIndexSubPartitionMapping().putAll(queryIndSubPartitionMapping(indexName));

                    // 二级分区列 INDEX_SUB_PART_KEY_COLUMNS
                    Integer subPartitioningKeyCountInteger = indexPartition.getSubPartitioningKeyCount();
                    if (subPartitioningKeyCountInteger != null && subPartitioningKeyCountInteger > 0) {
                        indexPartition.getIndexSubPartitionColumns().addAll(queryIndSubPartKeyColumns(indexName));
                    }
                }
            }
            // A partition description whose index name is not in the index map is dropped
            // silently.
            ObOracleIndex index = indexMapping.get(indexName);
            if (index != null) {
                index.setIndexPartition(indexPartition);
            }
        }
        return indexMapping;
    }

    /**
     * One row per index column; the first row of an index sets its attributes and every row
     * appends one column. Binds are schema, table, table type, status (or its wildcard form) and
     * schema again.
     */
    Map<String, ObOracleIndex> queryIndexes(final AbstractTable table) throws SQLException {
        final String sql = sqlMapper.getSql("getIndexes");
        Object[] args = null;
        if (super.getGlobal().isValidOnly()) {
            args = new Object[] {getSchemaName(), table.getObjectName(), table.getTableType(), "VALID",
                    getSchemaName()};
        } else {
            args = new Object[] {getSchemaName(), table.getObjectName(), table.getTableType(), "%VALID",
                    getSchemaName()};
        }
        return jdbcTemplate.queryMap(sql, args, rs -> {
            ObOracleSchema schema = (ObOracleSchema) table.getSchema();
            Map<String, ObOracleIndex> indexMap = new LinkedHashMap<>();
            while (rs.next()) {
                String indexName = rs.getString("INDEX_NAME");
                String funcIdxStatus = rs.getString("FUNCIDX_STATUS");
                String domIdxStatus = rs.getString("DOMIDX_STATUS");
                String domIdxOpstatus = rs.getString("DOMIDX_OPSTATUS");
                // A fresh index object is built per row but kept only when the name is new, so
                // later rows extend the stored index.
                ObOracleIndex index = indexMap.getOrDefault(indexName, new ObOracleIndex(schema));
                if (!indexMap.containsKey(indexName)) {
                    index.setIndexName(indexName);
                    index.setObjectName(table.getObjectName());
                    index.setIndexSchema(rs.getString("OWNER"));
                    index.setIndexType(rs.getString("INDEX_TYPE"));
                    index.setUniqueness(rs.getString("UNIQUENESS"));
                    index.setCompression(rs.getString("COMPRESSION"));
                    index.setPrefixLength(rs.getInt("PREFIX_LENGTH"));
                    if (isChecked(ObjectType.TABLESPACE)) {
                        index.setTablespaceName(rs.getString("TABLESPACE_NAME"));
                    }
                    index.setIncludeColumn(rs.getString("INCLUDE_COLUMN"));
                    index.setLogging(rs.getString("LOGGING"));
                    index.setPartitioned(rs.getString("PARTITIONED"));
                    index.setTemporary(rs.getString("TEMPORARY"));
                    index.setGenerated(rs.getString("GENERATED"));
                    index.setSecondary(rs.getString("SECONDARY"));
                    index.setParameters(rs.getString("PARAMETERS"));
                    index.setDomIdxStatus(domIdxStatus);
                    index.setDomIdxOpStatus(domIdxOpstatus);
                    index.setFuncIdxStatus(funcIdxStatus);
                    index.setJoinIndex(rs.getString("JOIN_INDEX"));
                    index.setIotRedundantPkeyElim(rs.getString("IOT_REDUNDANT_PKEY_ELIM"));
                    index.setDropped(rs.getString("DROPPED"));
                    index.setVisibility(rs.getString("VISIBILITY"));
                    index.setDomIdxManagement(rs.getString("DOMIDX_MANAGEMENT"));
                    indexMap.putIfAbsent(indexName, index);
                }
                String columnName = rs.getString("COLUMN_NAME");
                String descend = rs.getString("DESCEND");
                Integer columnPosition = rs.getInt("C_COLUMN_POSITION");
                // On DbTypes where OBORACLE_2250.isSubsequent holds, plain names are stored and
                // queryIndexExprFromVirtualTable turns expression columns into expressions later.
                // On others a column becomes an expression right here when both FUNCIDX_STATUS and
                // COLUMN_EXPRESSION are present.
                if (DbType.OBORACLE_2250.isSubsequent(getDbType())) {
                    index.getIndexColumns().add(new KeyColumn(columnName, columnPosition, descend));
                } else {
                    String columnExpr = rs.getString("COLUMN_EXPRESSION");
                    if (funcIdxStatus != null && columnExpr != null) {
                        KeyColumn col = new KeyColumn(columnExpr, columnPosition, descend);
                        col.setExpression(true);
                        index.getIndexColumns().add(col);
                    } else {
                        index.getIndexColumns().add(new KeyColumn(columnName, columnPosition, descend));
                    }
                }
            }
            return indexMap;
        });
    }

    /**
     * One sys-table query per index. For each expression row, the first index column whose name
     * equals the row's COLUMN_NAME, or whose name is null, is renamed to the expression and
     * flagged. Example: columns [A, B] and a row (B, "UPPER(B)") give [A, UPPER(B)].
     */
    private void queryIndexExprFromVirtualTable(final Map<String, ObOracleIndex> indexMap) throws SQLException {
        final String sql = sqlMapper.getSql("getIndexExpr");
        for (ObOracleIndex index : indexMap.values()) {
            Object[] args = new Object[] {index.getIndexSchema(), index.getIndexName()};
            jdbcTemplate.queryFromSysTable(sql, args, rs -> {
                while (rs.next()) {
                    String columnExpr = rs.getString("COLUMN_EXPRESSION");
                    // Rows without an expression leave the index columns untouched.
                    if (columnExpr == null) {
                        continue;
                    }
                    for (KeyColumn col : index.getIndexColumns()) {
                        String colName = col.getColumnName();
                        if (colName != null && !colName.equals(rs.getString("COLUMN_NAME"))) {
                            continue;
                        }
                        col.setExpression(true);
                        // After renaming, the column no longer carries its plain name, so a second
                        // row for the same name moves on to another matching column.
                        col.setColumnName(columnExpr);
                        break;
                    }
                }
                return null;
            });
        }
    }

    /**
     * One partition header per partitioned index of the table, keyed by INDEX_NAME; a repeated
     * name keeps the last row.
     */
    private Map<String, ObOracleIndexPartition> queryPartIndexMap(final AbstractTable table) throws SQLException {
        final String sql = sqlMapper.getSql("getPartIndexes");
        final Object[] args = new Object[] {getSchemaName(), table.getObjectName()};
        ResultMapHandler<String, ObOracleIndexPartition> handler = rs -> {
            ObOracleSchema schema = (ObOracleSchema) table.getSchema();
            Map<String, ObOracleIndexPartition> partIndexMapping = new LinkedHashMap<>();
            while (rs.next()) {
                ObOracleIndexPartition partition = new ObOracleIndexPartition(schema);
                partition.setPartitioningType(rs.getString("PARTITIONING_TYPE"));
                partition.setSubPartitioningType(rs.getString("SUBPARTITIONING_TYPE"));
                partition.setPartitionCount(rs.getInt("PARTITION_COUNT"));
                partition.setDefSubPartitionCount(rs.getInt("DEF_SUBPARTITION_COUNT"));
                partition.setPartitioningKeyCount(rs.getInt("PARTITIONING_KEY_COUNT"));
                partition.setSubPartitioningKeyCount(rs.getInt("SUBPARTITIONING_KEY_COUNT"));
                partition.setLocality(rs.getString("LOCALITY"));
                partition.setAlignment(rs.getString("ALIGNMENT"));
                partition.setInterval(rs.getString("INTERVAL"));
                if (isChecked(ObjectType.TABLESPACE)) {
                    partition.setDefTablespaceName(rs.getString("DEF_TABLESPACE_NAME"));
                }
                partIndexMapping.put(rs.getString("INDEX_NAME"), partition);
            }
            return partIndexMapping;
        };
        return DbType.OBORACLE_22.isSubsequent(getDbType())
                ? jdbcTemplate.queryMapFromSysTable(sql, args, handler)
                : jdbcTemplate.queryMap(sql, args, handler);
    }

    /**
     * Partition items of one global index; the sys route is used when OBORACLE_40.isSubsequent
     * holds, a different gate from the other index lookups.
     */
    private Collection<AbstractIndexPartition.IndexPartitionItem> queryIndPartitions(
            final String indexName) throws SQLException {
        final String sql = sqlMapper.getSql("getIndPartitions");
        final Object[] args = new Object[] {getSchemaName(), indexName};
        ResultsHandler<AbstractIndexPartition.IndexPartitionItem> handler = rs -> {
            List<AbstractIndexPartition.IndexPartitionItem> items = new ArrayList<>();
            while (rs.next()) {
                AbstractIndexPartition.IndexPartitionItem item = new AbstractIndexPartition.IndexPartitionItem();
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
        };
        return DbType.OBORACLE_40.isSubsequent(getDbType())
                ? jdbcTemplate.queryListFromSysTable(sql, args, handler)
                : jdbcTemplate.queryList(sql, args, handler);
    }

    /**
     * Key columns of one partitioned index; each entry's name field holds the index name, and the
     * column label is read with the same COLUNM_NAME then COLUMN_NAME fallback.
     */
    private List<AbstractIndexPartition.IndexPartitionColumn> queryIndPartKeyColumns(
            final String indexName) throws SQLException {
        final String sql = sqlMapper.getSql("getIndPartKeyColumns");
        final Object[] args = new Object[] {getSchemaName(), indexName};
        ResultsHandler<AbstractIndexPartition.IndexPartitionColumn> handler = rs -> {
            List<AbstractIndexPartition.IndexPartitionColumn> columns = new ArrayList<>();
            while (rs.next()) {
                AbstractIndexPartition.IndexPartitionColumn column = new AbstractIndexPartition.IndexPartitionColumn();
                column.setName(indexName);
                try {
                    column.setColumnName(rs.getString("COLUNM_NAME"));
                } catch (SQLException e) {
                    column.setColumnName(rs.getString("COLUMN_NAME"));
                }
                column.setColumnPosition(rs.getInt("COLUMN_POSITION"));
                columns.add(column);
            }
            return columns;
        };
        return DbType.OBORACLE_22.isSubsequent(getDbType())
                ? jdbcTemplate.queryListFromSysTable(sql, args, handler)
                : jdbcTemplate.queryList(sql, args, handler);
    }

    /**
     * Groups sub-partition rows of one index by PARTITION_NAME; the sys route is used when
     * OBORACLE_2250.isSubsequent holds.
     */
    Map<String, List<AbstractIndexPartition.IndexPartitionItem>> queryIndSubPartitionMapping(
            final String indexName) throws SQLException {
        final String sql = sqlMapper.getSql("getIndSubPartitions");
        final Object[] args = new Object[] {getSchemaName(), indexName};
        ResultMapHandler<String, List<AbstractIndexPartition.IndexPartitionItem>> handler = rs -> {
            Map<String, List<AbstractIndexPartition.IndexPartitionItem>> subPartMapping = new LinkedHashMap<>();
            while (rs.next()) {
                String partName = rs.getString("PARTITION_NAME");
                List<AbstractIndexPartition.IndexPartitionItem> items = subPartMapping.getOrDefault(partName,
                        new ArrayList<>());
                AbstractIndexPartition.IndexPartitionItem item = new AbstractIndexPartition.IndexPartitionItem();
                item.setPartitionName(partName);
                item.setSubPartitionName(rs.getString("SUBPARTITION_NAME"));
                item.setHighValue(rs.getString("HIGH_VALUE"));
                item.setHighValueLength(rs.getInt("HIGH_VALUE_LENGTH"));
                item.setSubPartitionPosition(rs.getInt("SUBPARTITION_POSITION"));
                item.setLogging(rs.getString("LOGGING"));
                item.setCompression(rs.getString("COMPRESSION"));
                item.setInterval(rs.getString("INTERVAL"));
                if (isChecked(ObjectType.TABLESPACE)) {
                    item.setTablespaceName(rs.getString("TABLESPACE_NAME"));
                }
                items.add(item);
                // putIfAbsent after add: the first list for a name is stored, and later rows get
                // that same list from getOrDefault, so all rows for a partition land together.
                subPartMapping.putIfAbsent(partName, items);
            }
            return subPartMapping;
        };
        return DbType.OBORACLE_2250.isSubsequent(getDbType())
                ? jdbcTemplate.queryMapFromSysTable(sql, args, handler)
                : jdbcTemplate.queryMap(sql, args, handler);
    }

    /**
     * Sub-partition key columns of one index, built the same way as the partition key columns and
     * routed by the same OBORACLE_22 test.
     */
    private List<AbstractIndexPartition.IndexPartitionColumn> queryIndSubPartKeyColumns(
            final String indexName) throws SQLException {
        final String sql = sqlMapper.getSql("getIndSubPartKeyColumns");
        final Object[] args = new Object[] {getSchemaName(), indexName};
        ResultsHandler<AbstractIndexPartition.IndexPartitionColumn> handler = rs -> {
            List<AbstractIndexPartition.IndexPartitionColumn> columns = new ArrayList<>();
            while (rs.next()) {
                AbstractIndexPartition.IndexPartitionColumn column = new AbstractIndexPartition.IndexPartitionColumn();
                column.setName(indexName);
                try {
                    column.setColumnName(rs.getString("COLUNM_NAME"));
                } catch (SQLException e) {
                    column.setColumnName(rs.getString("COLUMN_NAME"));
                }
                column.setColumnPosition(rs.getInt("COLUMN_POSITION"));
                columns.add(column);
            }
            return columns;
        };
        return DbType.OBORACLE_22.isSubsequent(getDbType())
                ? jdbcTemplate.queryListFromSysTable(sql, args, handler)
                : jdbcTemplate.queryList(sql, args, handler);
    }

    @Override
    public Map<String, ObOracleView> queryViewMapping(final AbstractSchema schema) throws SQLException {
        final String sql = bindings(ObjectType.VIEW, sqlMapper.getSql("getViews"));
        Object[] args;
        if (super.getGlobal().isValidOnly()) {
            args = new Object[] {getSchemaName(), "VALID"};
        } else {
            args = new Object[] {getSchemaName(), "%VALID"};
        }
        ObOracleSchema target = (ObOracleSchema) schema;
        if (DbType.OBORACLE_22.isSubsequent(getDbType())) {
            return queryViewMappingFromVirtual(target, sql, args);
        } else {
            // Each view row carries its text plus type, superview, editioning and READ_ONLY
            // values; the READ_ONLY value may be replaced by applyViewCreationAttributes.
            Map<String, ObOracleView> viewMap = jdbcTemplate.queryMap(sql, args, rs -> {
                Map<String, ObOracleView> tempViewMap = new LinkedHashMap<>();
                while (rs.next()) {
                    final ObOracleView view = new ObOracleView(target);
                    view.setText(rs.getString("TEXT"));
                    view.setObjectName(rs.getString("VIEW_NAME"));
                    view.setTextLength(rs.getInt("TEXT_LENGTH"));
                    view.setOidTextLength(rs.getInt("OID_TEXT_LENGTH"));
                    view.setOidText(rs.getString("OID_TEXT"));
                    view.setViewType(rs.getString("VIEW_TYPE"));
                    view.setSuperViewName(rs.getString("SUPERVIEW_NAME"));
                    view.setEditioningView(rs.getString("EDITIONING_VIEW"));
                    view.setReadOnly(rs.getString("READ_ONLY"));
                    tempViewMap.put(view.getObjectName(), view);
                }
                return tempViewMap;
            });

            // No views means none of the follow-up queries run.
            if (MapUtils.isEmpty(viewMap)) {
                log.warn("No views were found in the schema [ " + getSchemaName() + " ]");
                return viewMap;
            }
            applyViewCreationAttributes(viewMap);

            final AtomicInteger total = new AtomicInteger(viewMap.size());
            for (ObOracleView view : viewMap.values()) {
                // A throwaway ObOracleTable named after the view lets the table column,
                // primary-key and unique-key queries run unchanged, since they bind only schema
                // and object name.
                final ObOracleTable table = new ObOracleTable(target);
                table.setObjectName(view.getObjectName());
                view.getColumnMapping().putAll(queryColumnMapping(table));
                view.setPrimaryKey(queryPrimaryKey(table));
                view.getUniqueMapping().putAll(queryUniqueMapping(table));
                total.decrementAndGet();
                log.info("Query view: \"{}\" attr finished. Remain: [{}/{}]", view.getObjectName(), total,
                        viewMap.size());
            }
            return viewMap;
        }
    }

    /**
     * FORCE is set on every view when the version is at least 3.0.0. Read-only comes from sys
     * metadata for 3.x and from GET_DDL text for every other version, including those below 3.0.0.
     */
    private void applyViewCreationAttributes(final Map<String, ObOracleView> viewMap) {
        boolean forceSupported = isVersionAtLeast(OB_VERSION_300);
        for (ObOracleView view : viewMap.values()) {
            view.setForce(forceSupported);
        }

        if (isOb3x()) {
            applyReadOnlyFromSysMetadata(viewMap);
        } else {
            applyReadOnlyFromGetDdl(viewMap);
        }
    }

    /**
     * Leaves each view's READ_ONLY value as first read whenever sys data is unavailable, the query
     * fails or a view is missing from the result, and reports that through one warning.
     */
    private void applyReadOnlyFromSysMetadata(final Map<String, ObOracleView> viewMap) {
        if (!sessionManager.isSupportSys()) {
            warnReadOnlyDegradation("sys tenant credentials are not configured");
            return;
        }
        String sql = sqlMapper.getSql("getViewReadOnly");
        Map<String, String> readOnlyMapping;
        try {
            readOnlyMapping = jdbcTemplate.queryMapFromSysTable(sql, new Object[] {getSchemaName()}, rs -> {
                Map<String, String> mapping = new LinkedHashMap<>();
                while (rs.next()) {
                    // A READ_ONLY of 1 becomes "Y"; any other value, including 0, becomes "N".
                    mapping.put(rs.getString("VIEW_NAME"), rs.getInt("READ_ONLY") == 1 ? "Y" : "N");
                }
                return mapping;
            });
        } catch (SQLException e) {
            // Failure is reported and swallowed so the export goes on with the READ_ONLY values
            // already on the views.
            warnReadOnlyDegradation("querying sys metadata failed: " + e.getMessage());
            return;
        }
        List<String> unmatchedViews = new ArrayList<>();
        for (ObOracleView view : viewMap.values()) {
            String readOnly = readOnlyMapping.get(view.getObjectName());
            if (readOnly == null) {
                unmatchedViews.add(view.getObjectName());
            } else {
                view.setReadOnly(readOnly);
            }
        }
        // Views missing from sys metadata are named in a single warning, at most ten of them, see
        // summarizeObjectNames.
        if (CollectionUtils.isNotEmpty(unmatchedViews)) {
            warnReadOnlyDegradation("sys metadata did not match " + unmatchedViews.size() + " view(s): "
                    + summarizeObjectNames(unmatchedViews));
        }
    }

    /**
     * One GET_DDL query per view, bound by view name then schema. Views whose DDL fails or is
     * blank keep their prior READ_ONLY value and are listed in one warning; the others get "Y" or
     * "N" from hasReadOnlyClause.
     */
    private void applyReadOnlyFromGetDdl(final Map<String, ObOracleView> viewMap) {
        String sql = sqlMapper.getSql("getViewDdl");
        List<String> failedViews = new ArrayList<>();
        for (ObOracleView view : viewMap.values()) {
            try {
                String ddl = jdbcTemplate.query(sql, new Object[] {view.getObjectName(), getSchemaName()},
                        rs -> rs.next() ? readClob(rs, "VIEW_DDL") : null);
                if (StringUtils.isBlank(ddl)) {
                    failedViews.add(view.getObjectName());
                } else {
                    view.setReadOnly(hasReadOnlyClause(ddl) ? "Y" : "N");
                }
            } catch (SQLException e) {
                failedViews.add(view.getObjectName());
                log.debug("Query view DDL failed for {}.{}: {}", getSchemaName(), view.getObjectName(),
                        e.getMessage());
            }
        }

        List<String> degradationReasons = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(failedViews)) {
            degradationReasons.add("GET_DDL failed or returned empty for " + failedViews.size() + " view(s): "
                    + summarizeObjectNames(failedViews));
        }
        if (isUnverifiedOb40Version()) {
            degradationReasons.add("GET_DDL behavior is not verified for this 4.0.x version; best-effort "
                    + "extraction was used");
        }
        if (CollectionUtils.isNotEmpty(degradationReasons)) {
            warnReadOnlyDegradation(String.join("; ", degradationReasons));
        }
    }

    static boolean hasReadOnlyClause(final String ddl) {
        if (StringUtils.isBlank(ddl)) {
            return false;
        }
        return READ_ONLY_DDL_PATTERN.matcher(stripSqlComments(ddl)).find();
    }

    static String stripSqlComments(final String sql) {
        StringBuilder stripped = new StringBuilder(sql.length());
        int index = 0;
        int length = sql.length();
        while (index < length) {
            final char current = sql.charAt(index);
            // A single-quoted literal is copied verbatim; a doubled quote inside it, as in
            // 'it''s', is stepped over rather than ending the literal, and an unterminated literal
            // runs to the end of the text.
            if (current == '\'') {
                int start = index++;
                while (index < length) {
                    final char quoted = sql.charAt(index++);
                    if (quoted == '\'') {
                        if (index < length && sql.charAt(index) == '\'') {
                            index++;
                            continue;
                        }
                        break;
                    }
                }
                stripped.append(sql, start, index);
            } else if (current == '"') {
                int start = index++;
                while (index < length) {
                    final char quoted = sql.charAt(index++);
                    if (quoted == '"') {
                        if (index < length && sql.charAt(index) == '"') {
                            index++;
                            continue;
                        }
                        break;
                    }
                }
                stripped.append(sql, start, index);
            } else if (current == '-' && index + 1 < length && sql.charAt(index + 1) == '-') {
                index += 2;
                while (index < length && sql.charAt(index) != '\n') {
                    index++;
                }
            } else if (current == '/' && index + 1 < length && sql.charAt(index + 1) == '*') {
                index += 2;
                while (index + 1 < length
                        && (sql.charAt(index) != '*' || sql.charAt(index + 1) != '/')) {
                    index++;
                }
                index = Math.min(index + 2, length);
            } else {
                stripped.append(current);
                index++;
            }
        }
        return stripped.toString();
    }

    /**
     * Reads a text column that may come back as a Clob or as an ordinary value; a null or non-Clob
     * value falls back to getString.
     */
    private String readClob(final ResultSet rs, final String columnName) throws SQLException {
        final Object value = rs.getObject(columnName);
        if (!(value instanceof Clob)) {
            return rs.getString(columnName);
        }
        final Clob clob = (Clob) value;
        // The whole Clob is read into memory, an IOException is wrapped in SQLException naming the
        // column, and free() runs in finally whether or not reading succeeded.
        try (Reader reader = clob.getCharacterStream()) {
            return IOUtils.toString(reader);
        } catch (IOException e) {
            throw new SQLException("Read CLOB column " + columnName + " failed", e);
        } finally {
            clob.free();
        }
    }

    private boolean isOb3x() {
        Version version = getDbType().getRealVersion();
        return version.compareTo(OB_VERSION_300) >= 0 && version.compareTo(OB_VERSION_400) < 0;
    }

    /**
     * Inclusive comparison against the real server version rather than the DbType enum.
     */
    private boolean isVersionAtLeast(final Version expected) {
        return getDbType().getRealVersion().compareTo(expected) >= 0;
    }

    private boolean isUnverifiedOb40Version() {
        Version version = getDbType().getRealVersion();
        return version.compareTo(OB_VERSION_400) >= 0 && version.compareTo(OB_VERSION_42111) < 0;
    }

    /**
     * Every read-only fallback funnels through this one warning so the version, schema and reason
     * are always reported together.
     */
    private void warnReadOnlyDegradation(final String reason) {
        log.warn("Unable to guarantee WITH READ ONLY preservation. Database version: {}, schema: {}, "
                        + "reason: {}. Exported view DDL may lose WITH READ ONLY.",
                getDbType().getRealVersion(), getSchemaName(), reason);
    }

    /**
     * Lists at most ten names. Example: 12 names give the first ten joined by ", " plus ", ..."; 3
     * names give all three with no suffix.
     */
    private String summarizeObjectNames(final List<String> objectNames) {
        int limit = Math.min(objectNames.size(), 10);
        String summary = String.join(", ", objectNames.subList(0, limit));
        return objectNames.size() > limit ? summary + ", ..." : summary;
    }

    /**
     * Reads only view name and text from sys tables; no columns, keys, FORCE or read-only handling
     * are applied on this path.
     */
    private Map<String, ObOracleView> queryViewMappingFromVirtual(final ObOracleSchema schema, final String sql,
            final Object[] args) throws SQLException {
        return jdbcTemplate.queryMapFromSysTable(sql, args, rs -> {
            final Map<String, ObOracleView> viewMap = new LinkedHashMap<>();
            while (rs.next()) {
                final ObOracleView view = new ObOracleView(schema);
                view.setText(rs.getString("TEXT"));
                view.setObjectName(rs.getString("VIEW_NAME"));
                viewMap.put(view.getObjectName(), view);
            }
            return viewMap;
        });
    }

    @Override
    public Map<String, ObOracleFunction> queryFunctionMapping(final AbstractSchema schema) throws SQLException {
        final String sql = bindings(ObjectType.FUNCTION, sqlMapper.getSql("getSource"));
        Object[] args = null;
        if (super.getGlobal().isValidOnly()) {
            args = new Object[] {getSchemaName(), "FUNCTION", "VALID"};
        } else {
            args = new Object[] {getSchemaName(), "FUNCTION", "%VALID"};
        }
        return jdbcTemplate.queryMap(sql, args, rs -> {
            Map<String, StringBuilder> builderMap = new LinkedHashMap<>();
            while (rs.next()) {
                String objectName = rs.getString("NAME");
                // getOrDefault returns the stored builder for a known name, and putIfAbsent
                // registers a new one only once, so all fragments of an object share one builder.
                StringBuilder sb = builderMap.getOrDefault(objectName, new StringBuilder());
                sb.append(rs.getString("TEXT"));
                builderMap.putIfAbsent(objectName, sb);
            }

            Map<String, ObOracleFunction> functionMap = new LinkedHashMap<>();
            for (Map.Entry<String, StringBuilder> entry : builderMap.entrySet()) {
                ObOracleFunction function = new ObOracleFunction((ObOracleSchema) schema);
                function.setObjectName(entry.getKey());
                function.setText(String.valueOf(entry.getValue()).trim());
                functionMap.put(function.getObjectName(), function);
            }
            // The builders are discarded once the function objects hold their text.
            builderMap.clear();
            return functionMap;
        });
    }

    @Override
    public Map<String, ObOracleProcedure> queryProcedureMapping(final AbstractSchema schema) throws SQLException {
        final String sql = bindings(ObjectType.PROCEDURE, sqlMapper.getSql("getSource"));
        Object[] args = null;
        if (super.getGlobal().isValidOnly()) {
            args = new Object[] {getSchemaName(), "PROCEDURE", "VALID"};
        } else {
            args = new Object[] {getSchemaName(), "PROCEDURE", "%VALID"};
        }
        return jdbcTemplate.queryMap(sql, args, rs -> {
            Map<String, StringBuilder> builderMap = new LinkedHashMap<>();
            while (rs.next()) {
                String objectName = rs.getString("NAME");
                // Fragments of one procedure accumulate in a shared builder, in the order the rows
                // arrive.
                StringBuilder sb = builderMap.getOrDefault(objectName, new StringBuilder());
                sb.append(rs.getString("TEXT"));
                builderMap.putIfAbsent(objectName, sb);
            }

            Map<String, ObOracleProcedure> procedureMap = new LinkedHashMap<>();
            for (Map.Entry<String, StringBuilder> entry : builderMap.entrySet()) {
                ObOracleProcedure procedure = new ObOracleProcedure((ObOracleSchema) schema);
                procedure.setObjectName(entry.getKey());
                procedure.setText(String.valueOf(entry.getValue()).trim());
                procedureMap.put(procedure.getObjectName(), procedure);
            }
            builderMap.clear();
            return procedureMap;
        });
    }

    @Override
    public Map<String, ObOracleTrigger> queryTriggerMapping(final AbstractSchema schema) throws SQLException {
        final String sql = bindings(ObjectType.TRIGGER, sqlMapper.getSql("getTriggers"));
        Object[] args = null;
        if (super.getGlobal().isValidOnly()) {
            args = new Object[] {getSchemaName(), "ENABLED"};
        } else {
            args = new Object[] {getSchemaName(), "%ABLED"};
        }
        return jdbcTemplate.queryMap(sql, args, rs -> {
            Map<String, ObOracleTrigger> triggerMap = new LinkedHashMap<>();
            while (rs.next()) {
                String objectName = rs.getString("NAME");
                if (StringUtils.isNotBlank(objectName) && !triggerMap.containsKey(objectName)) {
                    ObOracleTrigger trigger = new ObOracleTrigger((ObOracleSchema) schema);
                    trigger.setObjectName(objectName);
                    trigger.setText(rs.getString("TEXT").trim());
                    trigger.setStatus(rs.getString("STATUS"));
                    triggerMap.put(objectName, trigger);
                }
            }
            return triggerMap;
        });
    }

    @Override
    public Map<String, ObOracleSequence> querySequenceMapping(final AbstractSchema schema) throws SQLException {
        final String sql = bindings(ObjectType.SEQUENCE, sqlMapper.getSql("getSequences"));
        Object[] args = null;
        if (super.getGlobal().isValidOnly()) {
            args = new Object[] {getSchemaName(), "VALID"};
        } else {
            args = new Object[] {getSchemaName(), "%VALID"};
        }
        return jdbcTemplate.queryMap(sql, args, rs -> {
            Map<String, ObOracleSequence> sequenceMap = new LinkedHashMap<>();
            while (rs.next()) {
                ObOracleSequence sequence = new ObOracleSequence((ObOracleSchema) schema);
                sequence.setObjectName(rs.getString("SEQUENCE_NAME"));
                sequence.setMinValue(rs.getBigDecimal("MIN_VALUE"));
                sequence.setMaxValue(rs.getBigDecimal("MAX_VALUE"));
                sequence.setIncrement(rs.getBigDecimal("INCREMENT_BY"));
                sequence.setCycle(rs.getString("CYCLE_FLAG"));
                sequence.setOrder(rs.getString("ORDER_FLAG"));
                sequence.setCache(rs.getBigDecimal("CACHE_SIZE"));
                // The next value comes from LAST_NUMBER, while the start value is parsed
                // separately from the sequence DDL.
                sequence.setNextValue(rs.getBigDecimal("LAST_NUMBER"));
                sequence.setStart(getStartValue(sequence.getObjectName(), getSchemaName()));
                // Every sequence records the configured sequence policy as its mode.
                sequence.setMode(configure.getSequencePolicy());
                sequenceMap.put(sequence.getObjectName(), sequence);
            }
            return sequenceMap;
        });
    }

    /**
     * Asks dbms_metadata.get_ddl for the sequence's DDL and parses its START WITH value; returns
     * null, with an error logged, when no START WITH is found or no row returns.
     */
    public BigDecimal getStartValue(final String objectName, final String schemaName) throws SQLException {
        String getStartSql = "select dbms_metadata.get_ddl('SEQUENCE', ?, ?) seq_ddl from dual;";
        Object[] startArgs = new Object[] {objectName, schemaName};

        return jdbcTemplate.query(getStartSql, startArgs, rs -> {
            BigDecimal start = null;
            while (rs.next()) {
                String sqlDefinition = rs.getString("seq_ddl");
                String startWithValue = extractStartWith(sqlDefinition);
                if (StringUtils.isNotBlank(startWithValue)) {
                    start = new BigDecimal(startWithValue);
                } else {
                    log.error("get start value fail. sqlDefinition: {}", sqlDefinition);
                }
            }
            return start;
        });
    }

    /**
     * Returns the first token after START WITH, case-insensitively, up to the next whitespace.
     * Example: "CREATE SEQUENCE S START WITH 100 INCREMENT BY 1" gives "100"; text without the
     * phrase gives null.
     */
    public static String extractStartWith(final String sql) {
        String regex = "(?i)START\\s+WITH\\s+(\\S+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(sql);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return null;
    }

    @Override
    public Map<String, ObOracleSynonym> querySynonymMapping(final AbstractSchema schema) throws SQLException {
        String sql = null;
        if (isChecked(ObjectType.PUBLIC_SYNONYM)) {
            sql = bindings(ObjectType.PUBLIC_SYNONYM, sqlMapper.getSql("getSynonyms"));
        } else {
            sql = bindings(ObjectType.SYNONYM, sqlMapper.getSql("getSynonyms"));
        }
        Object[] args = null;
        if (super.getGlobal().isValidOnly()) {
            args = new Object[] {getSchemaName(), getSchemaName(), "VALID"};
        } else {
            args = new Object[] {getSchemaName(), getSchemaName(), "%VALID"};
        }
        return jdbcTemplate.queryMap(sql, args, rs -> {
            Map<String, ObOracleSynonym> synonymMap = new LinkedHashMap<>();
            while (rs.next()) {
                ObOracleSynonym synonym = new ObOracleSynonym((ObOracleSchema) schema);
                synonym.setOwner(rs.getString("OWNER"));
                synonym.setTableOwner(rs.getString("TABLE_OWNER"));
                synonym.setTableName(rs.getString("TABLE_NAME"));
                synonym.setDbLink(rs.getString("DB_LINK"));
                String synonymName = rs.getString("SYNONYM_NAME");
                // 公有同义词加后缀, 与同名的非公有同义词区分
                if ("PUBLIC".equalsIgnoreCase(synonym.getOwner()) || "__public".equalsIgnoreCase(synonym.getOwner())) {
                    synonymName = synonymName + "__used_for_distinct_public";
                }
                synonym.setObjectName(synonymName);
                synonymMap.put(synonym.getObjectName(), synonym);
            }
            return synonymMap;
        });
    }

    /**
     * Iterates over the whitelist configured for TYPE instead of listing types from the database,
     * running one DDL query per name and passing the text through extractTypeDefinition.
     */
    public Map<String, ObOracleType> queryTypeMappingByGetDdl(final AbstractSchema schema) throws SQLException {
        final String sql = bindings(ObjectType.TYPE, sqlMapper.getSql("getTypes"));
        Map<String, ObOracleType> typeMap = new LinkedHashMap<>();
        // The double cast turns the whitelist value into a Set of strings without a check; entries
        // are assumed to be names.
        for (String typeName : (Set<String>) (Set) getConfigure().getWhiteListMap().get(ObjectType.TYPE)) {
            final Object[] args = new Object[] {typeName, getSchemaName()};
            String typeGrammar = jdbcTemplate.query(sql, args, rs -> {
                if (rs.next()) {
                    String grammar = rs.getString(1);
                    return extractTypeDefinition(grammar);
                }
                return null;
            });
            // A type is added even when its query returned no row, in which case its text is null.
            ObOracleType type = new ObOracleType((ObOracleSchema) schema);
            type.setObjectName(typeName);
            type.setText(typeGrammar);
            typeMap.put(type.getObjectName(), type);
        }
        return typeMap;
    }

    /**
     * Used only by queryTypeMappingByGetDdl; the type-body variant stores its DDL without this
     * step.
     */
    public static String extractTypeDefinition(final String grammar) {
        return ObOracleMetadataDdlSplitter.extractFirst(grammar, ObjectType.TYPE);
    }

    @Override
    public Map<String, ObOracleType> queryTypeMapping(final AbstractSchema schema) throws SQLException {
        final String sql = bindings(ObjectType.TYPE, sqlMapper.getSql("getSource"));
        Object[] args = null;
        if (super.getGlobal().isValidOnly()) {
            args = new Object[] {getSchemaName(), "TYPE", "VALID"};
        } else {
            args = new Object[] {getSchemaName(), "TYPE", "%VALID"};
        }
        return jdbcTemplate.queryMap(sql, args, rs -> {
            Map<String, StringBuilder> builderMap = new LinkedHashMap<>();
            while (rs.next()) {
                String objectName = rs.getString("NAME");
                // All fragments of one type append to the same builder in row order.
                StringBuilder sb = builderMap.getOrDefault(objectName, new StringBuilder());
                sb.append(rs.getString("TEXT"));
                builderMap.putIfAbsent(objectName, sb);
            }

            Map<String, ObOracleType> typeMap = new LinkedHashMap<>();
            for (Map.Entry<String, StringBuilder> entry : builderMap.entrySet()) {
                ObOracleType type = new ObOracleType((ObOracleSchema) schema);
                type.setObjectName(entry.getKey());
                type.setText(String.valueOf(entry.getValue()).trim());
                typeMap.put(type.getObjectName(), type);
            }
            builderMap.clear();
            return typeMap;
        });
    }

    /**
     * Whitelist-driven like the type variant, but the first column of the DDL result is stored as
     * is; names with no row get null text.
     */
    public Map<String, ObOracleTypeBody> queryTypeBodyMappingByGetDdl(final AbstractSchema schema) throws SQLException {
        final String sql = bindings(ObjectType.TYPE_BODY, sqlMapper.getSql("getTypeBodies"));
        Map<String, ObOracleTypeBody> typeBodyMap = new LinkedHashMap<>();
        for (String typeBodyName : (Set<String>) (Set) getConfigure().getWhiteListMap().get(ObjectType.TYPE_BODY)) {
            final Object[] args = new Object[] {typeBodyName, getSchemaName()};
            String typeBodyGrammar = jdbcTemplate.query(sql, args, rs -> {
                if (rs.next()) {
                    return rs.getString(1);
                }
                return null;
            });
            ObOracleTypeBody typeBody = new ObOracleTypeBody((ObOracleSchema) schema);
            typeBody.setObjectName(typeBodyName);
            typeBody.setText(typeBodyGrammar);
            typeBodyMap.put(typeBody.getObjectName(), typeBody);
        }
        return typeBodyMap;
    }

    @Override
    public Map<String, ObOracleTypeBody> queryTypeBodyMapping(final AbstractSchema schema) throws SQLException {
        final String sql = bindings(ObjectType.TYPE_BODY, sqlMapper.getSql("getSource"));
        Object[] args = null;
        if (super.getGlobal().isValidOnly()) {
            args = new Object[] {getSchemaName(), "TYPE BODY", "VALID"};
        } else {
            args = new Object[] {getSchemaName(), "TYPE BODY", "%VALID"};
        }
        return jdbcTemplate.queryMap(sql, args, rs -> {
            Map<String, StringBuilder> builderMap = new LinkedHashMap<>();
            while (rs.next()) {
                String objectName = rs.getString("NAME");
                // Fragments of one type body are joined in row order before trimming.
                StringBuilder sb = builderMap.getOrDefault(objectName, new StringBuilder());
                sb.append(rs.getString("TEXT"));
                builderMap.putIfAbsent(objectName, sb);
            }

            Map<String, ObOracleTypeBody> typeMap = new LinkedHashMap<>();
            for (Map.Entry<String, StringBuilder> entry : builderMap.entrySet()) {
                ObOracleTypeBody type = new ObOracleTypeBody((ObOracleSchema) schema);
                type.setObjectName(entry.getKey());
                type.setText(String.valueOf(entry.getValue()).trim());
                typeMap.put(type.getObjectName(), type);
            }
            builderMap.clear();
            return typeMap;
        });
    }

    @Override
    public Map<String, ObOraclePackage> queryPackageMapping(final AbstractSchema schema) throws SQLException {
        final String sql = bindings(ObjectType.PACKAGE, sqlMapper.getSql("getSource"));
        Object[] args = null;
        if (super.getGlobal().isValidOnly()) {
            args = new Object[] {getSchemaName(), "PACKAGE", "VALID"};
        } else {
            args = new Object[] {getSchemaName(), "PACKAGE", "%VALID"};
        }
        return jdbcTemplate.queryMap(sql, args, rs -> {
            Map<String, StringBuilder> builderMap = new LinkedHashMap<>();
            while (rs.next()) {
                String objectName = rs.getString("NAME");
                // All fragments of one package share a builder, joined in row order.
                StringBuilder sb = builderMap.getOrDefault(objectName, new StringBuilder());
                sb.append(rs.getString("TEXT"));
                builderMap.putIfAbsent(objectName, sb);
            }

            Map<String, ObOraclePackage> packagieMap = new LinkedHashMap<>();
            for (Map.Entry<String, StringBuilder> entry : builderMap.entrySet()) {
                ObOraclePackage packagie = new ObOraclePackage((ObOracleSchema) schema);
                packagie.setObjectName(entry.getKey());
                packagie.setText(String.valueOf(entry.getValue()).trim());
                packagieMap.put(packagie.getObjectName(), packagie);
            }
            builderMap.clear();
            return packagieMap;
        });
    }

    @Override
    public Map<String, ObOraclePackageBody> queryPackageBodyMapping(final AbstractSchema schema) throws SQLException {
        final String sql = bindings(ObjectType.PACKAGE_BODY, sqlMapper.getSql("getSource"));
        Object[] args = null;
        if (super.getGlobal().isValidOnly()) {
            args = new Object[] {getSchemaName(), "PACKAGE BODY", "VALID"};
        } else {
            args = new Object[] {getSchemaName(), "PACKAGE BODY", "%VALID"};
        }
        return jdbcTemplate.queryMap(sql, args, rs -> {
            Map<String, StringBuilder> builderMap = new LinkedHashMap<>();
            while (rs.next()) {
                String objectName = rs.getString("NAME");
                // Fragments of one package body are appended in the order the rows arrive.
                StringBuilder sb = builderMap.getOrDefault(objectName, new StringBuilder());
                sb.append(rs.getString("TEXT"));
                builderMap.putIfAbsent(objectName, sb);
            }

            Map<String, ObOraclePackageBody> packageBodyMap = new LinkedHashMap<>();
            for (Map.Entry<String, StringBuilder> entry : builderMap.entrySet()) {
                ObOraclePackageBody packageBody = new ObOraclePackageBody((ObOracleSchema) schema);
                packageBody.setObjectName(entry.getKey());
                packageBody.setText(String.valueOf(entry.getValue()).trim());
                packageBodyMap.put(packageBody.getObjectName(), packageBody);
            }
            builderMap.clear();
            return packageBodyMap;
        });
    }

    @Override
    public Map<String, ObOracleObjUser> queryObjUserMapping(final AbstractSchema schema) throws SQLException {
        final String objUserSql = bindings(ObjectType.OBJ_USER, sqlMapper.getSql("getObjUsers"));
        Map<String, ObOracleObjUser> objUserMap = jdbcTemplate.queryMap(objUserSql, rs -> {
            Map<String, ObOracleObjUser> userMap = new LinkedHashMap<>();
            while (rs.next()) {
                ObOracleObjUser objUser = new ObOracleObjUser((ObOracleSchema) schema);
                objUser.setObjectName(rs.getString("USERNAME"));
                objUser.setName(rs.getString("USERNAME"));
                objUser.setPassword(rs.getString("PASSWORD"));
                userMap.put(objUser.getObjectName(), objUser);
            }
            return userMap;
        });

        // Three privilege queries run per user, in the order system, object, role.
        for (ObOracleObjUser objUser : objUserMap.values()) {
            objUser.setPrivileges(queryUserPrivileges(objUser.getObjectName()));
        }
        return objUserMap;
    }

    /**
     * Turns the grantee's system, object and role grants into statement strings, in that order.
     * Only object grants quote names: owner and table in double quotes, the grantee in single
     * quotes.
     */
    public List<String> queryUserPrivileges(final String grantee) throws SQLException {
        String USER_SYS_PRIVS_SQL = "SELECT PRIVILEGE, ADMIN_OPTION FROM DBA_SYS_PRIVS WHERE grantee = ?";
        String USER_TAB_PRIVS_SQL = "SELECT PRIVILEGE, OWNER, TABLE_NAME, GRANTABLE, HIERARCHY FROM DBA_TAB_PRIVS WHERE grantee = ?";
        String USER_ROLE_PRIVS_SQL = "SELECT GRANTED_ROLE, ADMIN_OPTION, DEFAULT_ROLE FROM DBA_ROLE_PRIVS WHERE grantee = ?";
        List<String> privileges = new ArrayList<>();
        // 处理系统权限
        privileges.addAll(jdbcTemplate.query(USER_SYS_PRIVS_SQL,
                new Object[] {grantee},
                rs -> {
                    List<String> grants = new ArrayList<>();
                    while (rs.next()) {
                        String privilege = rs.getString("PRIVILEGE");
                        String adminOption = rs.getString("ADMIN_OPTION");
                        // BECOME USER is never emitted; it is logged and skipped.
                        if ("BECOME USER".equalsIgnoreCase(privilege)) {
                            log.warn("The privilege of 'BECOME USER' for {} user does not support exporting", grantee);
                            continue;
                        }
                        // Example: CREATE SESSION with ADMIN_OPTION "YES" for grantee U gives
                        // "GRANT CREATE SESSION TO U WITH ADMIN OPTION".
                        String grantSql = "GRANT " + privilege + " TO " + grantee + ("YES".equalsIgnoreCase(adminOption) ? " WITH ADMIN OPTION" : "");
                        grants.add(grantSql);
                    }
                    return grants;
                }));

        // 处理表权限
        privileges.addAll(jdbcTemplate.query(USER_TAB_PRIVS_SQL,
                new Object[] {grantee},
                rs -> {
                    List<String> grants = new ArrayList<>();
                    while (rs.next()) {
                        String privilege = rs.getString("PRIVILEGE");
                        String owner = rs.getString("OWNER");
                        String table = rs.getString("TABLE_NAME");
                        String grantable = rs.getString("GRANTABLE");
                        String hierarchy = rs.getString("HIERARCHY");
                        // Example: SELECT on S.T, grantee U, grantable "YES" gives GRANT SELECT ON
                        // "S"."T" TO 'U' WITH GRANT OPTION.
                        String grantSql = "GRANT " + privilege + " ON \"" + owner + "\".\"" + table + "\" TO '" +
                                grantee + "'" + ("YES".equalsIgnoreCase(grantable) ? " WITH GRANT OPTION" : "");
                        // A hierarchy option is reported by a warning and not carried into the
                        // statement.
                        if ("YES".equalsIgnoreCase(hierarchy)) {
                            log.warn("The hierarchy option of object privilege on {}.{} does not support exporting",
                                    owner, table);
                        }
                        grants.add(grantSql);
                    }
                    return grants;
                }));

        // 处理角色授权
        privileges.addAll(jdbcTemplate.query(USER_ROLE_PRIVS_SQL,
                new Object[] {grantee},
                rs -> {
                    List<String> grants = new ArrayList<>();
                    while (rs.next()) {
                        String grantedRole = rs.getString("GRANTED_ROLE");
                        String adminOption = rs.getString("ADMIN_OPTION");
                        String defaultRole = rs.getString("DEFAULT_ROLE");
                        String grantSql = "GRANT " + grantedRole + " TO " + grantee + ("YES".equalsIgnoreCase(adminOption) ? " WITH ADMIN OPTION" : "");
                        grants.add(grantSql);
                        // A default role adds a second statement after its grant. Example: role R
                        // for user U gives "GRANT R TO U" then "ALTER USER U DEFAULT ROLE R".
                        if ("YES".equalsIgnoreCase(defaultRole)) {
                            String defaultRoleSql = "ALTER USER " + grantee + " DEFAULT ROLE " + grantedRole;
                            grants.add(defaultRoleSql);
                        }
                    }
                    return grants;
                }));
        return privileges;
    }

    @Override
    public Map<String, ObOracleRole> queryRoleMapping(final AbstractSchema schema) throws SQLException {
        final String getRoleSql = bindings(ObjectType.ROLE, sqlMapper.getSql("getRoles"));
        Map<String, ObOracleRole> roleMap = jdbcTemplate.queryMap(getRoleSql, rs -> {
            Map<String, ObOracleRole> roles = new LinkedHashMap<>();
            while (rs.next()) {
                ObOracleRole role = new ObOracleRole((ObOracleSchema) schema);
                role.setObjectName(rs.getString("ROLE"));
                role.setName(rs.getString("ROLE"));
                role.setPassword(rs.getString("PASSWORD_REQUIRED"));
                roles.put(role.getObjectName(), role);
            }
            return roles;
        });

        // Three privilege queries run per role, in the order system, object, role.
        for (ObOracleRole role : roleMap.values()) {
            role.setPrivileges(queryRolePrivileges(role.getObjectName()));
        }
        return roleMap;
    }

    /**
     * Builds the role's grants from the role privilege views, in the order system, object, role.
     * Names are not quoted except owner and table in object grants.
     */
    public List<String> queryRolePrivileges(final String grantee) throws SQLException {
        String ROLE_SYS_PRIVS_SQL = "SELECT PRIVILEGE, ADMIN_OPTION FROM ROLE_SYS_PRIVS WHERE role = ?";
        String ROLE_TAB_PRIVS_SQL = "SELECT PRIVILEGE, OWNER, TABLE_NAME, COLUMN_NAME, GRANTABLE FROM ROLE_TAB_PRIVS WHERE role = ?";
        String ROLE_ROLE_PRIVS_SQL = "SELECT GRANTED_ROLE, ADMIN_OPTION FROM ROLE_ROLE_PRIVS WHERE role = ?";
        List<String> privileges = new ArrayList<>();
        // 处理系统权限
        privileges.addAll(jdbcTemplate.query(ROLE_SYS_PRIVS_SQL,
                new Object[] {grantee},
                rs -> {
                    List<String> grants = new ArrayList<>();
                    while (rs.next()) {
                        String privilege = rs.getString("PRIVILEGE");
                        String adminOption = rs.getString("ADMIN_OPTION");
                        // ADMIN_OPTION "YES" adds WITH ADMIN OPTION; any other value leaves the
                        // bare grant.
                        String grantSql = "GRANT " + privilege + " TO " + grantee;
                        if ("YES".equalsIgnoreCase(adminOption)) {
                            grantSql += " WITH ADMIN OPTION";
                        }
                        grants.add(grantSql);
                    }
                    return grants;
                }));

        // 处理表权限
        privileges.addAll(jdbcTemplate.query(ROLE_TAB_PRIVS_SQL,
                new Object[] {grantee},
                rs -> {
                    List<String> grants = new ArrayList<>();
                    while (rs.next()) {
                        String privilege = rs.getString("PRIVILEGE");
                        String owner = rs.getString("OWNER");
                        String table = rs.getString("TABLE_NAME");
                        String columnName = rs.getString("COLUMN_NAME");
                        String grantable = rs.getString("GRANTABLE");
                        // A column-level grant puts the column after the privilege. Example:
                        // UPDATE on column C of S.T to role R gives GRANT UPDATE (C) ON "S"."T" TO
                        // R.
                        String grantSql = "GRANT " + privilege + (columnName != null ? " (" + columnName + ")" : "") + " ON \""
                                + owner + "\".\"" + table + "\" TO " + grantee;
                        // The grant option on object privileges is never added to a role's
                        // statement; it is only reported through a warning.
                        if ("YES".equalsIgnoreCase(grantable)) {
                            log.warn("The grant option of object privilege on {}.{} to role {} does not support exporting",
                                    owner, table, grantee);
                        }
                        grants.add(grantSql);
                    }
                    return grants;
                }));

        // 处理角色授权
        privileges.addAll(jdbcTemplate.query(ROLE_ROLE_PRIVS_SQL,
                new Object[] {grantee},
                rs -> {
                    List<String> grants = new ArrayList<>();
                    while (rs.next()) {
                        String grantedRole = rs.getString("GRANTED_ROLE");
                        String adminOption = rs.getString("ADMIN_OPTION");
                        // Example: role R granted to role Q with ADMIN_OPTION "YES" gives "GRANT R
                        // TO Q WITH ADMIN OPTION".
                        String grantSql = "GRANT " + grantedRole + " TO " + grantee;
                        if ("YES".equalsIgnoreCase(adminOption)) {
                            grantSql += " WITH ADMIN OPTION";
                        }
                        grants.add(grantSql);
                    }
                    return grants;
                }));
        return privileges;
    }
}
