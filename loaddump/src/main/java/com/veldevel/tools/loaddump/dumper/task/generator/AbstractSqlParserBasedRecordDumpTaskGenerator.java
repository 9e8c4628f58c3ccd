/*
 * Turns a set of table names into record-dump tasks. generateDumpTasks either makes one task for a
 * custom query or walks each table: empty tables get an empty-table task, and other tables go
 * through the subclass's queryTableEntryInfo, a partition filter, and the subclass's
 * doGenerateDumpTasks. Subclasses can call queryTableEntryInfoFromDdl, which runs SHOW CREATE
 * TABLE, parses the DDL with the parser for the server mode, and builds the partition levels and
 * split-key columns. Split keys come from the primary key, then the hidden-key column, then the
 * cheapest NOT NULL unique key. That path also writes the primary-key columns and the unique-key
 * map back into the TableInfo it is given.
 */
package com.veldevel.tools.loaddump.dumper.task.generator;

import com.google.common.base.Stopwatch;
import com.veldevel.partition.calculator.enums.ObPartLevel;
import com.veldevel.tools.loaddump.common.constants.JdbcType;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.TableEntryInfo;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.dumper.assembler.AbstractStatementAssembler;
import com.veldevel.tools.loaddump.dumper.assembler.ObMySqlStatementAssembler;
import com.veldevel.tools.loaddump.dumper.assembler.ObOracleStatementAssembler;
import com.veldevel.tools.loaddump.dumper.task.helper.CreateTableDdlHelper;
import com.veldevel.tools.loaddump.dumper.task.record.RecordDumpTask;
import com.veldevel.tools.loaddump.utils.SqlNotesUtil;
import com.veldevel.tools.sqlparser.OBMySQLParser;
import com.veldevel.tools.sqlparser.OBOracleSQLParser;
import com.veldevel.tools.sqlparser.statement.Expression;
import com.veldevel.tools.sqlparser.statement.Operator;
import com.veldevel.tools.sqlparser.statement.createtable.ColumnAttributes;
import com.veldevel.tools.sqlparser.statement.createtable.CreateTable;
import com.veldevel.tools.sqlparser.statement.createtable.InLineConstraint;
import com.veldevel.tools.sqlparser.statement.createtable.OutOfLineCheckConstraint;
import com.veldevel.tools.sqlparser.statement.createtable.OutOfLineConstraint;
import com.veldevel.tools.sqlparser.statement.createtable.Partition;
import com.veldevel.tools.sqlparser.statement.createtable.RangePartition;
import com.veldevel.tools.sqlparser.statement.createtable.SubPartitionElement;
import com.veldevel.tools.sqlparser.statement.createtable.SubPartitionOption;
import com.veldevel.tools.sqlparser.statement.expression.CollectionExpression;
import com.veldevel.tools.sqlparser.statement.expression.ColumnReference;
import com.veldevel.tools.sqlparser.statement.expression.CompoundExpression;
import com.veldevel.tools.sqlparser.statement.expression.NullExpression;
import com.veldevel.tools.sqlparser.statement.expression.RelationReference;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base generator for record dump tasks: subclasses supply the table entry lookup and the per-table
 * task split, and this class supplies validation, partition filtering and DDL-based metadata.
 */
abstract class AbstractSqlParserBasedRecordDumpTaskGenerator implements DumpTaskGenerator<RecordDumpTask> {

    private static final Logger log = LoggerFactory.getLogger(AbstractSqlParserBasedRecordDumpTaskGenerator.class);

    /**
     * Shared read-only settings; oracleMode is cached from serverMode once so every later branch
     * picks the same dialect.
     */
    protected final DumpParameter dumpParameter;
    protected final boolean oracleMode;
    protected final ServerMode serverMode;

    /**
     * Derives the server mode from the connection key, so the connection key must already be set
     * on the parameter.
     */
    protected AbstractSqlParserBasedRecordDumpTaskGenerator(@NonNull DumpParameter dumpParameter) {
        this.dumpParameter = dumpParameter;
        this.serverMode = dumpParameter.getConnectionKey().getServerMode();
        this.oracleMode = serverMode.isOracleMode();
    }

    @Override
    public List<RecordDumpTask> generateDumpTasks(
            @NonNull ObjectType objectType, @NonNull Set<String> objectNames) throws Exception {
        // Only tables carry records; any other object type is rejected before any work is done.
        Validate.isTrue(objectType == ObjectType.TABLE,
                "ObjectType should be equals to TABLE when dumping record");
        AbstractStatementAssembler customQueryOrEmptyTblAssembler = getAssemblerForCustomQueryOrEmptyTable();
        // With a custom query the table metadata is never looked up, so exactly one name is
        // required and exactly one task is returned, without the shuffle.
        if (StringUtils.isNotEmpty(dumpParameter.getQuerySql())) {
            Validate.isTrue(objectNames.size() == 1,
                    "Object name should be singleton when --query-sql is set");
            String objectName = objectNames.iterator().next();
            return Collections.singletonList(new RecordDumpTask(objectName, customQueryOrEmptyTblAssembler));
        }
        List<RecordDumpTask> tasks = new ArrayList<>();
        for (String objectName : objectNames) {
            // Every requested name must already be in the database's table map; a missing name
            // aborts the whole generation rather than being skipped.
            TableInfo targetTable = dumpParameter.getDatabase().getTableInfoMap().get(objectName);
            if (targetTable == null) {
                throw new IllegalStateException("Table " + objectName + " is not present");
            }
            // Empty tables skip the entry-info query and partition filtering entirely and get a
            // single task flagged as empty.
            if (targetTable.isEmptyTable()) {
                tasks.add(new RecordDumpTask(true, objectName, customQueryOrEmptyTblAssembler));
                continue;
            }
            TableEntryInfo targetTableEntryInfo = queryTableEntryInfo(targetTable);
            List<String> partNames = filterSpecifiedPartitionNames(targetTableEntryInfo);
            tasks.addAll(doGenerateDumpTasks(targetTable, targetTableEntryInfo, partNames));
        }
        // Mixes the tasks of all tables and partitions into random order, so callers must not rely
        // on tasks arriving grouped by table or partition.
        Collections.shuffle(tasks);
        return tasks;
    }

    /**
     * Splits one non-empty table into tasks; partNames is empty for unpartitioned tables and
     * otherwise holds the leaf partition names chosen by the filter.
     */
    protected abstract List<RecordDumpTask> doGenerateDumpTasks(TableInfo targetTable, TableEntryInfo targetTableEntryInfo,
            List<String> partNames) throws Exception;

    protected abstract TableEntryInfo queryTableEntryInfo(TableInfo targetTable) throws Exception;

    /**
     * Maps the --partition option to leaf partition names: subpartitions for two-level tables,
     * partitions for one-level tables, and an empty list when the table is not partitioned.
     */
    private List<String> filterSpecifiedPartitionNames(TableEntryInfo tableEntryInfo) {
        // A null level is treated like LEVEL_ZERO, so partition options are ignored for such
        // tables.
        if (tableEntryInfo.getPartLevel() == null || tableEntryInfo.getPartLevel() == ObPartLevel.LEVEL_ZERO) {
            return Collections.emptyList();
        }
        Set<String> specifiedParts = this.dumpParameter.getPartitions();
        // Without --partition every leaf is dumped; for LEVEL_TWO that is the subpartition list,
        // not the top-level list.
        if (CollectionUtils.isEmpty(specifiedParts)) {
            return tableEntryInfo.getPartLevel() == ObPartLevel.LEVEL_TWO
                    ? tableEntryInfo.getSubPartNames()
                    : tableEntryInfo.getPartNames();
        }
        HashSet<String> specPartSet = new HashSet<>();
        // For two-level tables a top-level name expands to all of its subpartitions, and a
        // subpartition name is taken as is. For example, with p0 → {p0s1, p0s2}, --partition
        // p0,p0s1 yields {p0s1, p0s2}, because the set drops the duplicate.
        if (tableEntryInfo.getPartLevel() == ObPartLevel.LEVEL_TWO) {
            specifiedParts.forEach(name -> {
                if (tableEntryInfo.getPartNames().contains(name)) {
                    specPartSet.addAll(tableEntryInfo.getPartToSubPartMaps().get(name));
                } else if (tableEntryInfo.getSubPartNames().contains(name)) {
                    specPartSet.add(name);
                } else {
                    // Matching is exact, so a name that differs only in case fails here and stops
                    // generation.
                    throw new IllegalArgumentException("Partition: " + name
                            + " doesn't exists. Note, the value of `--partition` should be case-sensitive.");
                }
            });
        } else {
            specifiedParts.forEach(name -> {
                if (tableEntryInfo.getPartNames().contains(name)) {
                    specPartSet.add(name);
                } else {
                    throw new IllegalArgumentException("Partition: " + name
                            + " doesn't exists. Note, the value of `--partition` should be case-sensitive.");
                }
            });
        }
        // The result comes from a HashSet, so its order does not follow the order of the option or
        // of the DDL.
        return new ArrayList<>(specPartSet);
    }

    /**
     * Custom-query and empty-table tasks share one assembler whose dialect follows the server
     * mode.
     */
    protected AbstractStatementAssembler getAssemblerForCustomQueryOrEmptyTable() {
        return oracleMode ? new ObOracleStatementAssembler(dumpParameter) : new ObMySqlStatementAssembler(dumpParameter);
    }

    /**
     * Builds TableEntryInfo from the table's DDL instead of from runtime metadata. The returned
     * flag is true only for range partitioning with an INTERVAL clause, which lets the caller
     * decide whether partition data from elsewhere is needed.
     */
    protected DdlTableEntryQueryResult queryTableEntryInfoFromDdl(TableInfo targetTable) throws Exception {
        Stopwatch stopwatch = Stopwatch.createStarted();
        String ddl = queryTableDDL(targetTable);
        // Literals the parser cannot handle are stripped before parsing, so the parse works on an
        // edited DDL rather than the raw server output.
        ddl = CreateTableDdlHelper.removeUnRecognizedLiteral(ddl);
        CreateTable createTable;
        // The parser must match the server mode; the result is cast to CreateTable because SHOW
        // CREATE TABLE is expected to return a single CREATE TABLE statement.
        if (this.serverMode.isOracleMode()) {
            createTable = (CreateTable) new OBOracleSQLParser().parse(new StringReader(ddl));
        } else {
            createTable = (CreateTable) new OBMySQLParser().parse(new StringReader(ddl));
        }
        Partition partition = createTable.getPartition();
        boolean runtimePartitionMetadataRequired =
                partition instanceof RangePartition && ((RangePartition) partition).getInterval() != null;
        // construct partition levels metadata
        TableEntryInfo targetTableEntryInfo = new TableEntryInfo();
        // No partition clause means LEVEL_ZERO, and the part and subpart lists keep whatever
        // defaults TableEntryInfo has.
        if (partition == null) {
            targetTableEntryInfo.setPartLevel(ObPartLevel.LEVEL_ZERO);
        } else {
            targetTableEntryInfo.setPartLevel(ObPartLevel.LEVEL_ONE);
            // Partition names are unquoted for the server mode so they compare directly with the
            // --partition values in the filter.
            List<String> partNames = partition.getPartitionElements().stream()
                    .map(partitionElement ->
                            com.veldevel.tools.loaddump.utils.StringUtils.unquoteColumnIdentifier(
                                    partitionElement.getRelation(), serverMode))
                    .collect(Collectors.toList());
            targetTableEntryInfo.setPartNames(partNames);

            List<String> subPartNames = new ArrayList<>();
            Map<String, Set<String>> partToSubPartMaps = new HashMap<>();
            SubPartitionOption subPartitionOption = partition.getSubPartitionOption();
            // Any subpartition option raises the level to LEVEL_TWO, even if some partitions end
            // up with no subpartition names.
            if (subPartitionOption != null) {
                targetTableEntryInfo.setPartLevel(ObPartLevel.LEVEL_TWO);
                partition.getPartitionElements().forEach(partitionElement -> {
                    String partitionName = com.veldevel.tools.loaddump.utils.StringUtils.unquoteColumnIdentifier(
                            partitionElement.getRelation(), serverMode);
                    /**
                     * Query subpartitions for current partition.
                     */
                    List<String> subPartitionNames = new ArrayList<>();
                    List<SubPartitionElement> subPartitionElements = partitionElement.getSubPartitionElements();
                    // Subpartitions listed explicitly under a partition take precedence over the
                    // template; when neither exists, the partition maps to an empty set.
                    if (subPartitionElements != null) {
                        for (SubPartitionElement subPartitionElement : subPartitionElements) {
                                subPartitionNames.add(com.veldevel.tools.loaddump.utils.StringUtils.unquoteColumnIdentifier(
                                        subPartitionElement.getRelation(), serverMode));
                        }
                    } else if (subPartitionOption.getTemplates() != null) {
                        // templated subpartition names are derived from the partition name
                        for (SubPartitionElement subPartitionElement : subPartitionOption.getTemplates()) {
                            // Each template name gets the partition name and the letter s in
                            // front; for example, partition P0 with template SP1 gives P0sSP1.
                            subPartitionNames.add(partitionName + 's'
                                    + com.veldevel.tools.loaddump.utils.StringUtils.unquoteColumnIdentifier(
                                            subPartitionElement.getRelation(), serverMode));
                        }
                    }

                    subPartNames.addAll(subPartitionNames);
                    // The per-partition map keeps a sorted, de-duplicated copy, while subPartNames
                    // keeps every name in DDL order.
                    partToSubPartMaps.put(partitionName, new TreeSet<>(subPartitionNames));
                });
            }
            targetTableEntryInfo.setSubPartNames(subPartNames);
            targetTableEntryInfo.setPartToSubPartMaps(partToSubPartMaps);
        }
        /**
         * Query split key columns.
         */
        final String table = targetTable.getTable();
        // Split-key failures are logged with the root cause and rethrown, so no TableEntryInfo is
        // returned without split keys.
        try {
            Stopwatch sw4GetConstraint = Stopwatch.createStarted();
            // Appends to the list TableEntryInfo already holds; this call also sets primary
            // columns and unique keys on targetTable as a side effect.
            targetTableEntryInfo.getSplitKeyColumns().addAll(querySplitKeyColumns(targetTable, createTable));
            log.debug("Query split key for table: \"{}\" finished. Elapsed: {}", table, sw4GetConstraint);
        } catch (Exception e) {
            log.error("Query split key for table: \"{}\" failed. Reason: {}", table,
                    ExceptionUtils.getRootCauseMessage(e));
            throw e;
        }
        log.info("Query table entry from SHOW CREATE TABLE for table \"{}\" success. Elapsed: {}", table, stopwatch);
        return new DdlTableEntryQueryResult(targetTableEntryInfo, runtimePartitionMetadataRequired);
    }

    /**
     * Immutable pair returned by queryTableEntryInfoFromDdl: the parsed entry info and whether the
     * table uses interval range partitioning.
     */
    protected static final class DdlTableEntryQueryResult {

        private final TableEntryInfo tableEntryInfo;
        private final boolean runtimePartitionMetadataRequired;

        private DdlTableEntryQueryResult(TableEntryInfo tableEntryInfo, boolean runtimePartitionMetadataRequired) {
            this.tableEntryInfo = tableEntryInfo;
            this.runtimePartitionMetadataRequired = runtimePartitionMetadataRequired;
        }

        protected TableEntryInfo getTableEntryInfo() {
            return this.tableEntryInfo;
        }

        protected boolean isRuntimePartitionMetadataRequired() {
            return this.runtimePartitionMetadataRequired;
        }
    }

    /**
     * Reads the DDL from the second column of the first SHOW CREATE TABLE row. The table name is
     * quoted for the server mode, and a pooled connection is borrowed and closed by
     * try-with-resources.
     */
    private String queryTableDDL(TableInfo tableInfo) throws Exception {
        String tableName = tableInfo.getTable();
        try (Connection conn = dumpParameter.getConnectionKey().getSessionManager().getPooledBizConnection()) {
            final String SHOW_CREATE_TABLE_SQL = "SHOW CREATE TABLE "
                    + com.veldevel.tools.loaddump.utils.StringUtils.quoteSqlIdentifier(tableName, serverMode);
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(SqlNotesUtil.addLoaderDumperNotes(SHOW_CREATE_TABLE_SQL))) {
                if (rs.next()) {
                    return rs.getString(2);
                }
                // No row at all is treated as an error instead of returning null, so the parser
                // never receives a missing DDL.
                throw new IllegalStateException("ResultSet is empty for sql " + SHOW_CREATE_TABLE_SQL);
            }
        } catch (Exception e) {
            // Only the top-level message is logged here; the exception itself is rethrown
            // unchanged.
            log.error("Query DDL for table: \"{}\" failed. Reason: {}", tableName, ExceptionUtils.getMessage(e));
            throw e;
        }
    }

    /**
     * Collects columns known to be NOT NULL from two sources: inline column constraints and
     * enabled out-of-line CHECK constraints. The list may contain duplicates; callers use it only
     * for membership tests.
     */
    private List<String> getNotNullColumns(CreateTable createTable) {
        List<String> notNullColumns = createTable.getColumnDefinitions().stream()
                .filter(columnDefinition -> {
                    ColumnAttributes attr = columnDefinition.getColumnAttributes();
                    if (attr == null || CollectionUtils.isEmpty(attr.getConstraints())) {
                        return false;
                    }
                    return attr.getConstraints().stream().anyMatch(item -> {
                        // Only an explicit nullable FALSE counts; a null nullable flag means the
                        // constraint says nothing about NULLs.
                        if (!Boolean.FALSE.equals(item.getNullable())) {
                            return false;
                        }
                        /**
                         * If enable is null, it means the properties of the ENABLE keyword are inherited from the outer layer.
                         * If enable is null and nullable is not null, it means ENABLE
                         */
                        if (item.getState() == null) {
                            return true;
                        }
                        /**
                         * If enable is not false, it means that the check clause is effective.
                         */
                        return !Boolean.FALSE.equals(item.getState().getEnable());
                    });
                })
                .map(item -> com.veldevel.tools.loaddump.utils.StringUtils.unquoteColumnIdentifier(
                        item.getColumnReference().getColumn(), serverMode))
                .collect(Collectors.toList());
        // Out-of-line constraints count only when they are CHECK constraints whose state is
        // missing or not explicitly disabled.
        notNullColumns.addAll(createTable.getConstraints().stream()
                .filter(c -> {
                    /**
                     * Disabled constraints are skipped, a missing state means the constraint is enabled.
                     */
                    if (c.getState() != null && Boolean.FALSE.equals(c.getState().getEnable())) {
                        return false;
                    }
                    return c instanceof OutOfLineCheckConstraint;
                })
                .flatMap(c -> getNotNullColumns(((OutOfLineCheckConstraint) c).getCheckExpr()).stream())
                .collect(Collectors.toList()));
        return notNullColumns;
    }

    /**
     * Finds comparisons in a CHECK expression whose left side is a column or relation reference,
     * whose operator is NE and whose right side is the NULL literal, and returns those column
     * names unquoted.
     */
    private List<String> getNotNullColumns(Expression expression) {

        return findAll(expression, expr -> {
            if (!(expr instanceof CompoundExpression)) {
                return false;
            }
            CompoundExpression cExpr = (CompoundExpression) expr;
            return (cExpr.getLeft() instanceof ColumnReference || cExpr.getLeft() instanceof RelationReference)
                    && cExpr.getOperator() == Operator.NE && cExpr.getRight() instanceof NullExpression;
        }).stream().map(expr -> {
            Expression left = ((CompoundExpression) expr).getLeft();
            String columnName;
            // A relation reference may be a dotted chain, so the last name in the chain is used as
            // the column name.
            if (left instanceof RelationReference) {
                columnName = getColumnName((RelationReference) left);
            } else {
                columnName = ((ColumnReference) left).getColumn();
            }
            return com.veldevel.tools.loaddump.utils.StringUtils.unquoteColumnIdentifier(columnName, serverMode);
        }).collect(Collectors.toList());
    }

    /**
     * Follows nested RelationReference links and keeps the last relation name seen. For example, t
     * with a reference to c returns c; a single link returns its own name.
     */
    private String getColumnName(RelationReference r) {
        String tmp = null;
        while (r != null) {
            tmp = r.getRelationName();
            if (r.getReference() != null && r.getReference() instanceof RelationReference) {
                r = (RelationReference) r.getReference();
            } else {
                break;
            }
        }
        return tmp;
    }

    /**
     * Depth-first search through compound and collection expressions. A node that matches is
     * returned without searching its children, and any other leaf type yields an empty list.
     */
    private List<Expression> findAll(Expression expr, Predicate<Expression> predicate) {
        if (predicate.test(expr)) {
            List<Expression> list = new ArrayList<>();
            list.add(expr);
            return list;
        }
        if (!(expr instanceof CompoundExpression) && !(expr instanceof CollectionExpression)) {
            return new ArrayList<>();
        }
        if (expr instanceof CollectionExpression) {
            return ((CollectionExpression) expr).getExpressionList().stream()
                    .flatMap(e -> findAll(e, predicate).stream()).collect(Collectors.toList());
        }
        CompoundExpression c = (CompoundExpression) expr;
        List<Expression> list = findAll(c.getLeft(), predicate);
        // The right operand can be null, as in unary compounds, so only the left side is always
        // searched.
        if (c.getRight() != null) {
            list.addAll(findAll(c.getRight(), predicate));
        }
        return list;
    }

    /**
     * Chooses the columns used to split a table, in this order: the primary key; the hidden-key
     * column when that option is on; otherwise the cheapest unique key whose columns are all NOT
     * NULL. If none applies the list is empty. It also stores the primary-key columns and the
     * qualifying unique-key map on tableInfo.
     */
    private List<String> querySplitKeyColumns(TableInfo tableInfo, CreateTable createTable) {
        // 获取主键列
        List<String> primaryKeys = createTable.getColumnDefinitions().stream()
                .filter(columnDefinition -> {
                    ColumnAttributes attr = columnDefinition.getColumnAttributes();
                    if (attr == null || CollectionUtils.isEmpty(attr.getConstraints())) {
                        return false;
                    }
                    return attr.getConstraints().stream().anyMatch(InLineConstraint::isPrimaryKey);
                })
                .map(i -> com.veldevel.tools.loaddump.utils.StringUtils.unquoteColumnIdentifier(
                        i.getColumnReference().getColumn(), serverMode))
                .collect(Collectors.toList());

        // Inline primary-key columns win; only when none exist is the first out-of-line PRIMARY
        // KEY constraint used.
        if (CollectionUtils.isEmpty(primaryKeys)) {
            primaryKeys = createTable.getConstraints().stream()
                .filter(OutOfLineConstraint::isPrimaryKey)
                .map(constraint ->
                        constraint.getColumns().stream()
                                .map(c -> com.veldevel.tools.loaddump.utils.StringUtils.unquoteColumnIdentifier(
                                        c.getColumn().getText(), serverMode))
                                .collect(Collectors.toList()))
                .findFirst().orElse(new ArrayList<>());
        }
        // Stored even when empty, so tableInfo always reflects this DDL's primary key after this
        // call.
        tableInfo.setPrimaryCols(primaryKeys);
        // A copy is returned so later changes to the split-key list do not alter the list stored
        // in tableInfo.
        if (CollectionUtils.isNotEmpty(primaryKeys)) {
            return new ArrayList<>(primaryKeys);
        }
        // 如果允许隐藏主键，只能指定这个隐藏主键
        if (dumpParameter.isEnableHiddenPk()) {
            // With hidden keys enabled and no declared primary key, unique keys are never
            // considered; the literal column name __pk_increment is the only split key.
            return Collections.singletonList("__pk_increment");
        }
        // 获取非空列，主键使用唯一键代替时必须要进行非空判定
        List<String> nonNullKeys = getNotNullColumns(createTable);

        // 构造非空且唯一的缓存
        Map<String, List<String>> nonNullUniqueKeys = new HashMap<>();
        // 唯一约束
        createTable.getConstraints().stream()
                .filter(OutOfLineConstraint::isUniqueKey).forEach(constraint -> {
                    // A unique key is used only when every one of its columns is known to be NOT
                    // NULL. A key with any nullable column is skipped entirely.
                    List<String> columnNames = constraint.getColumns().stream()
                            .map(c -> com.veldevel.tools.loaddump.utils.StringUtils.unquoteColumnIdentifier(
                                    c.getColumn().getText(), serverMode))
                            .collect(Collectors.toList());
                    // Unique keys with no columns are skipped as well.
                    if (CollectionUtils.isEmpty(columnNames) || !nonNullKeys.containsAll(columnNames)) {
                        return;
                    }
                    // The key name prefers the constraint name, then the index name, then a random
                    // UUID, so unnamed keys never overwrite each other. Two keys whose unquoted
                    // names match do overwrite each other, and the later one wins.
                    String name = (constraint.getConstraintName() != null)
                            ? constraint.getConstraintName()
                            : constraint.getIndexName();
                    if (name == null) {
                        name = UUID.randomUUID().toString();
                    }
                    nonNullUniqueKeys.put(
                            com.veldevel.tools.loaddump.utils.StringUtils.unquoteSqlIdentifier(name, serverMode),
                            columnNames);
                });
        // 列级唯一键约束
        createTable.getColumnDefinitions().stream()
                .filter(columnDefinition -> {
                    ColumnAttributes attr = columnDefinition.getColumnAttributes();
                    if (attr == null || CollectionUtils.isEmpty(attr.getConstraints())) {
                        return false;
                    }
                    return attr.getConstraints().stream().anyMatch(InLineConstraint::isUniqueKey);
                })
                .forEach(i -> {
                    String columnName = com.veldevel.tools.loaddump.utils.StringUtils.unquoteColumnIdentifier(
                            i.getColumnReference().getColumn(), serverMode);
                    // A column-level UNIQUE counts only if the same column is also known NOT NULL;
                    // such keys always get a fresh UUID name, so they never collide.
                    if (!nonNullKeys.contains(columnName)) {
                        return;
                    }
                    nonNullUniqueKeys.put(UUID.randomUUID().toString(), Collections.singletonList(columnName));
                });
        tableInfo.setNotNullUniqueKeyMap(nonNullUniqueKeys);

        // When no NOT NULL unique key exists, the split-key list is empty.
        if (MapUtils.isEmpty(tableInfo.getNotNullUniqueKeyMap())) {
            return Collections.emptyList();
        } else {
            return findShortestLenUniqueKey(tableInfo);
        }
    }

    /**
     * Picks the unique key with the lowest cost. Cost is the column count plus a weight for each
     * column: 1 for numeric, 2 for string, 3 for date, and 4 for any other type. For example, (id
     * INT) costs 1+1=2, and (name VARCHAR, created DATE) costs 2+2+3=7, so id wins. The map must
     * not be empty.
     */
    protected List<String> findShortestLenUniqueKey(TableInfo tableInfo) {
        Map<String, List<String>> uniqueKeyMap = tableInfo.getNotNullUniqueKeyMap();
        TreeMap<Integer, List<String>> multimap = new TreeMap<>();
        for (Map.Entry<String, List<String>> entry : uniqueKeyMap.entrySet()) {
            int totalScore = entry.getValue().size();
            for (String columnName : entry.getValue()) {
                String dataType = tableInfo.getColumnTypeName(columnName);
                if (JdbcType.isNumericType(dataType)) {
                    // 整型、浮点/定点加一分
                    totalScore += 1;
                } else if (JdbcType.isStringType(dataType)) {
                    // 文本类型加两分
                    totalScore += 2;
                } else if (JdbcType.isDateType(dataType)) {
                    // 时间类型加三分
                    totalScore += 3;
                } else {
                    // 其他情况下加四分 比如：二进制类型
                    totalScore += 4;
                }
            }
            // A new list is added only when this score is absent; otherwise the existing list was
            // mutated in place and putIfAbsent changes nothing.
            List<String> uniqueConstraintNames = multimap.getOrDefault(totalScore, new ArrayList<>());
            uniqueConstraintNames.add(entry.getKey());
            multimap.putIfAbsent(totalScore, uniqueConstraintNames);
        }
        // Among keys with equal cost, the first one met while iterating the map wins, so ties
        // follow the map's iteration order rather than the DDL order.
        String uniqueConstraintName = multimap.firstEntry().getValue().get(0);
        log.debug("Find the shortest length unique constraint success. Constraint name: \"{}\"", uniqueConstraintName);
        return uniqueKeyMap.get(uniqueConstraintName);
    }

}
