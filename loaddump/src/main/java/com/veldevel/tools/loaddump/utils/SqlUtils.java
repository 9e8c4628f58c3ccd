/*
 * Turns records read from a dump into SqlContext objects for batched and single-row INSERT, MERGE
 * and DELETE, and turns the text of INSERT statements back into records. A SqlContext holds SQL
 * text, argument lists, one value setter per placeholder and a success flag. Parsed records flow
 * from parseStatement, hbaseParseStatement or hbaseParseRecord into the translate methods. These
 * find each value's column in TableInfo by logical offset or by a field-name list, turn empty or
 * "null" text into SQL NULL where the column allows it, and log invalid rows to the bad-record
 * logger instead of failing the whole call. The insert translators run GeometryValueNormalizer
 * over the records before reading them, and further static helpers compare duplicate-key strings,
 * build table include and exclude filters and strip IF NOT EXISTS or OR REPLACE from CREATE
 * statements.
 */
package com.veldevel.tools.loaddump.utils;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLHexExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLValuableExpr;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.parser.SQLParserFeature;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.constants.JdbcType;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.GeometryObject;
import com.veldevel.tools.loaddump.common.model.MapObject;
import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.common.model.SqlContext;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.loader.PrepareStatementValueSetter;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state: besides two loggers and two regex constants, everything a call uses
 * comes from its arguments.
 */
public final class SqlUtils {

    /**
     * General logger; only translateDeleteSqlContext writes to it, with the root cause of a record
     * whose condition could not be built.
     */
    private static final Logger log = LoggerFactory.getLogger(SqlUtils.class);
    /**
     * Decimal text matched whole by String.matches: an optional sign, digits, then an optional dot
     * and more digits, so "12", "-3.50" and "7." match but ".5" and "1e3" do not. isAlmostTheSame
     * uses it to pick the pieces that get trailing zeros trimmed.
     */
    public static final String FLOAT_REGEX = "(\\+|\\-)?\\d+\\.?\\d*";
    /**
     * Tail of a date-time after the date's last dash: a two-digit day, a space, hh:mm:ss, any one
     * character, then six or nine fractional digits, e.g. "31 12:01:10.520000". isAlmostTheSame
     * uses it to find where a date-time was cut apart by splitting on dashes.
     */
    public static final String SUB_TIME_REGEX = "\\d{2} \\d{2}:\\d{2}:\\d{2}.(\\d{6}|\\d{9})";
    /**
     * Named logger for rejected rows; each entry is the row as rendered by TableInfo.toLogSql
     * followed by a "Cause:" line.
     */
    private static final Logger BAD_RECORD_LOGGER = LoggerFactory.getLogger("BadRecordLogger");

    private SqlUtils() {}

    /**
     * Geometry normalization for the translators that map values by logical offset; passes null
     * where the other overload passes the field names.
     */
    private static void prepareRecords(TableInfo tableInfo, List<Record> records) {
        GeometryValueNormalizer.normalizeRecords(tableInfo, records, null);
    }

    /**
     * Same normalization for translators driven by an explicit field-name list, handing that list
     * on to GeometryValueNormalizer with the records.
     */
    private static void prepareRecords(TableInfo tableInfo, List<Record> records, List<String> fieldNameList) {
        GeometryValueNormalizer.normalizeRecords(tableInfo, records, fieldNameList);
    }

    /**
     * {@code INSERT INTO <table> ([<column>,...]) VALUES ((<val>, ...), ...)}
     *
     * @param tableInfo Table information
     * @param records Record list.
     * @return {@link SqlContext} instance
     */
    public static SqlContext translateInsertMultiValuesSqlContext(TableInfo tableInfo, List<Record> records) {
        // Builds one multi-row INSERT whose placeholders take every kept record in turn, with args
        // and psStmtSetters growing in step, one entry per column that is neither virtual nor
        // sequence-filled. Invalid records, and records with a logical position that has no
        // physical column, are logged and left out. recordCount counts only the rows kept, so the
        // statement gets exactly that many value tuples.
        Preconditions.checkArgument(tableInfo != null, "Input table info is null");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(records), "Input record list is null");
        // Runs before the loop so the values it reads are already normalized; GeometryObject
        // values are then bound as objects, not as text.
        prepareRecords(tableInfo, records);
        boolean status = true;
        // Only sizes the two lists; the column loop reads each record's own size.
        int valueCount = records.get(0).size();
        int recordCount = 0;
        List<Object> args = new ArrayList<>(valueCount * records.size());
        List<PrepareStatementValueSetter> psStmtSetters = new ArrayList<>(valueCount * records.size());
        // The label lets the column loop abandon the whole record from inside.
        l1 : for (Record record : records) {
            if (!record.isValid()) {
                BAD_RECORD_LOGGER.error("{}\nCause: {}\n", tableInfo.toLogSql(record), record.getBadCause());
                continue;
            }
            int valueSize = record.size();
            // Rollback point for both lists; it serves psStmtSetters too because every add to args
            // is paired with exactly one add there.
            int argsMark = args.size();
            for (int logicPosition = 0; logicPosition < valueSize; logicPosition++) {
                Integer offset = tableInfo.getPhysicOffset(logicPosition);
                if (offset == null) {
                    status = false;
                    BAD_RECORD_LOGGER.error("{}\nCause: No table column matches the logical offset {} of this record\n",
                            tableInfo.toLogSql(record), logicPosition);
                    // Skips the rest of this record and drops the values it already added to args
                    // and psStmtSetters, so the argument list stays in line with the
                    // placeholders. status turns false so the caller can see this happened.
                    args.subList(argsMark, args.size()).clear();
                    psStmtSetters.subList(argsMark, psStmtSetters.size()).clear();
                    continue l1;
                }
                String columnName = tableInfo.getColumnName(logicPosition);
                // Columns that TableInfo reports as virtual or filled from a database sequence get
                // no argument and no setter.
                if (tableInfo.isVirtualColumn(columnName) || tableInfo.containsDbSequence(columnName)) {
                    continue;
                }
                Object objValue = record.get(logicPosition);
                // Geometry values keep their object form and are bound through the column's type
                // handler.
                if (objValue instanceof GeometryObject) {
                    args.add(objValue);
                    psStmtSetters.add(tableInfo.getTypeHandler(columnName));
                } else {
                    // Every other value is bound as its toString text.
                    String value = objValue == null ? null : objValue.toString();
                    boolean isNullable = tableInfo.isNullable(columnName);
                    String columnType = tableInfo.getColumnTypeName(columnName);
                    // A nullable column gets SQL NULL for empty text or any case of "null", e.g.
                    // "NULL" for a nullable integer column, unless
                    // JdbcType.isNullAndEmptyDistinguished says the column type keeps empty and
                    // null apart; then the text stays as read.
                    if (isNullable && (StringUtils.isEmpty(value) || "null".equalsIgnoreCase(value))
                            && !JdbcType.isNullAndEmptyDistinguished(columnType)) {
                        value = null;
                    }
                    args.add(value);
                    psStmtSetters.add(tableInfo.getTypeHandler(columnName));
                }
            }
            // Counts only records that got through the whole column loop.
            recordCount++;
        }
        List<List<Object>> batchArgs = new ArrayList<>();
        // When the insert column list is exactly these four quoted names, the flat args are cut
        // into one four-value list per record, the shape the HBase parse methods build; e.g. 3
        // records give args[0..4), args[4..8) and args[8..12). Any other table gets a single list
        // holding every value.
        if (StringUtils.equals(tableInfo.getInsertColumns(), "`K`,`Q`,`T`,`V`")) {
            for (int i = 0; i < recordCount; i++) {
                int start = i * 4;
                int end = start + 4;
                List<Object> splitArgs = new ArrayList<>(args.subList(start, end));
                batchArgs.add(splitArgs);
            }
        } else {
            batchArgs.add(args);
        }
        // One INSERT with recordCount value tuples, its shape taken from the first record of the
        // input.
        String insert = tableInfo.cachedInsertIntoSqlStmt(records.get(0), recordCount);
        // status is false if any record was rolled back for an unmapped position; records skipped
        // as invalid leave it unchanged.
        return new SqlContext(insert, recordCount, batchArgs, psStmtSetters, status);
    }

    /**
     * Field-name version: value i of each record belongs to fieldNameList.get(i), and names
     * missing from the column index mapping, virtual columns and sequence columns are skipped, so
     * argument order follows fieldNameList. With no offset lookup there is no partial-record
     * rollback, and the returned status stays true. A null list falls back to the offset-based
     * overload.
     */
    public static SqlContext translateInsertMultiValuesSqlContext(TableInfo tableInfo, List<Record> records, List<String> fieldNameList) {
        if (fieldNameList == null) {
            return translateInsertMultiValuesSqlContext(tableInfo, records);
        }
        Preconditions.checkArgument(tableInfo != null, "Input table info is null");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(records), "Input record list is null");
        prepareRecords(tableInfo, records, fieldNameList);
        boolean status = true;
        int valueCount = records.get(0).size();
        int recordCount = 0;
        List<Object> args = new ArrayList<>(valueCount * records.size());
        List<PrepareStatementValueSetter> psStmtSetters = new ArrayList<>(valueCount * records.size());
        // Only names present in this map are table columns; any other name in fieldNameList is
        // skipped.
        Map<String, MapObject> columnIndexMapping = tableInfo.getColumnIndexMapping();
        for (Record record : records) {
            if (!record.isValid()) {
                BAD_RECORD_LOGGER.error("{}\nCause: {}\n", tableInfo.toLogSql(record, fieldNameList), record.getBadCause());
                continue;
            }
            for (int i = 0; i < fieldNameList.size(); i++) {
                String columnName = fieldNameList.get(i);
                if (!columnIndexMapping.containsKey(columnName)) {
                    continue;
                }
                if (tableInfo.isVirtualColumn(columnName) || tableInfo.containsDbSequence(columnName)) {
                    continue;
                }
                Object objValue = record.get(i);
                if (objValue instanceof GeometryObject) {
                    args.add(objValue);
                    psStmtSetters.add(tableInfo.getTypeHandler(columnName));
                } else {
                    String value = objValue == null ? null : objValue.toString();
                    boolean isNullable = tableInfo.isNullable(columnName);
                    String columnType = tableInfo.getColumnTypeName(columnName);
                    if (isNullable && (StringUtils.isEmpty(value) || "null".equalsIgnoreCase(value))
                            && !JdbcType.isNullAndEmptyDistinguished(columnType)) {
                        value = null;
                    }
                    args.add(value);
                    psStmtSetters.add(tableInfo.getTypeHandler(columnName));
                }
            }
            recordCount++;
        }
        // All rows go into one argument list here; no four-value split is made in this overload.
        List<List<Object>> batchArgs = new ArrayList<>(1);
        batchArgs.add(args);
        // The first valid record shapes the statement text; if none is valid, the first record is
        // used.
        Record sampleRecord = records.get(0);
        for (Record record : records) {
            if (record != null && record.isValid()) {
                sampleRecord = record;
                break;
            }
        }
        String insert = tableInfo.cachedInsertIntoSqlStmtWithPartialColumns(sampleRecord, recordCount, fieldNameList);
        return new SqlContext(insert, recordCount, batchArgs, psStmtSetters, status);
    }

    /**
     * A contract that the {@code records} must have the same size.
     */
    public static List<SqlContext> translateInsertSingleValueSqlContext(TableInfo tableInfo, List<Record> records) {
        // Produces one SqlContext per valid record, each a single-row INSERT with its own argument
        // list and setters and status true. A record that fails validation, or has a logical
        // position with no physical column, is logged and yields no context, so the output can be
        // shorter than the input.
        Preconditions.checkArgument(tableInfo != null, "Input table info is null");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(records), "Input record list is null");
        prepareRecords(tableInfo, records);
        int valueCount = records.get(0).size();
        List<SqlContext> contexts = new ArrayList<>();
        l1 : for (Record record : records) {
            if (!record.isValid()) {
                BAD_RECORD_LOGGER.error("{}\nCause: {}\n", tableInfo.toLogSql(record), record.getBadCause());
                continue;
            }
            List<List<Object>> batchArgs = new ArrayList<>(1);
            // valueCount only grows, to the largest record size seen so far, and the column loop
            // runs to that bound; e.g. sizes 3, 5, 4 make the loop cover 3, 5 and 5 positions.
            valueCount = Math.max(valueCount, record.size());
            List<Object> values = new ArrayList<>(valueCount);
            List<PrepareStatementValueSetter> psStmtSetters = new ArrayList<>(valueCount);
            for (int logicPosition = 0; logicPosition < valueCount; logicPosition++) {
                Integer offset = tableInfo.getPhysicOffset(logicPosition);
                if (offset == null) {
                    BAD_RECORD_LOGGER.error("{}\nCause: No table column matches the logical offset {} of this record\n",
                            tableInfo.toLogSql(record), logicPosition);
                    // Nothing from this record has reached contexts yet, so dropping it needs no
                    // rollback.
                    continue l1;
                }
                String columnName = tableInfo.getColumnName(logicPosition);
                if (tableInfo.isVirtualColumn(columnName) || tableInfo.containsDbSequence(columnName)) {
                    continue;
                }
                Object objValue = record.get(logicPosition);
                if (objValue instanceof GeometryObject) {
                    values.add(objValue);
                    psStmtSetters.add(tableInfo.getTypeHandler(columnName));
                } else {
                    String value = objValue == null ? null : objValue.toString();
                    boolean isNullable = tableInfo.isNullable(columnName);
                    String columnType = tableInfo.getColumnTypeName(columnName);
                    if (isNullable && (StringUtils.isEmpty(value) || "null".equalsIgnoreCase(value))
                            && !JdbcType.isNullAndEmptyDistinguished(columnType)) {
                        value = null;
                    }
                    values.add(value);
                    psStmtSetters.add(tableInfo.getTypeHandler(columnName));
                }
            }
            batchArgs.add(values);
            // Text for a one-row INSERT shaped by this record.
            String insert = tableInfo.cachedInsertIntoSqlStmt(record, 1);
            contexts.add(new SqlContext(insert, 1, batchArgs, psStmtSetters, true));
        }
        return contexts;
    }

    /**
     * Field-name version of the single-row translator: value i maps to fieldNameList.get(i), and
     * unknown, virtual and sequence columns are skipped. A null list falls back to the
     * offset-based overload. Invalid records are logged and skipped; every other record yields one
     * context with status true.
     */
    public static List<SqlContext> translateInsertSingleValueSqlContext(TableInfo tableInfo, List<Record> records, List<String> fieldNameList) {
        if (fieldNameList == null) {
            return translateInsertSingleValueSqlContext(tableInfo, records);
        }
        Preconditions.checkArgument(tableInfo != null, "Input table info is null");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(records), "Input record list is null");
        prepareRecords(tableInfo, records, fieldNameList);
        int valueCount = records.get(0).size();
        List<SqlContext> contexts = new ArrayList<>();
        Map<String, MapObject> columnIndexMapping = tableInfo.getColumnIndexMapping();
        for (Record record : records) {
            if (!record.isValid()) {
                BAD_RECORD_LOGGER.error("{}\nCause: {}\n", tableInfo.toLogSql(record), record.getBadCause());
                continue;
            }
            // Only sizes the per-record lists; the loop bound is fieldNameList.size().
            valueCount = Math.max(valueCount, record.size());
            List<Object> args = new ArrayList<>(valueCount);
            List<PrepareStatementValueSetter> psStmtSetters = new ArrayList<>(valueCount);
            for (int i = 0; i < fieldNameList.size(); i++) {
                String columnName = fieldNameList.get(i);
                if (!columnIndexMapping.containsKey(columnName)) {
                    continue;
                }
                if (tableInfo.isVirtualColumn(columnName) || tableInfo.containsDbSequence(columnName)) {
                    continue;
                }
                Object objValue = record.get(i);
                if (objValue instanceof GeometryObject) {
                    args.add(objValue);
                    psStmtSetters.add(tableInfo.getTypeHandler(columnName));
                } else {
                    String value = objValue == null ? null : objValue.toString();
                    boolean isNullable = tableInfo.isNullable(columnName);
                    String columnType = tableInfo.getColumnTypeName(columnName);
                    if (isNullable && (StringUtils.isEmpty(value) || "null".equalsIgnoreCase(value))
                            && !JdbcType.isNullAndEmptyDistinguished(columnType)) {
                        value = null;
                    }
                    args.add(value);
                    psStmtSetters.add(tableInfo.getTypeHandler(columnName));
                }
            }
            List<List<Object>> batchArgs = new ArrayList<>(1);
            batchArgs.add(args);
            String insert = tableInfo.cachedInsertIntoSqlStmtWithPartialColumns(record, 1, fieldNameList);
            contexts.add(new SqlContext(insert, 1, batchArgs, psStmtSetters, true));
        }
        return contexts;
    }

    /**
     * A contract that the {@code records} must have the same size.
     */
    public static SqlContext translateInsertBatchValueSqlContext(TableInfo tableInfo, List<Record> records) {
        // Builds an INSERT with placeholders for one row, plus batchArgs holding one value list
        // per valid record. Only the first valid record's setters are returned, which is why every
        // record must share one layout. status turns false when any record is invalid or has an
        // unmapped logical position.
        Preconditions.checkArgument(tableInfo != null, "Input table info is null");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(records), "Input record list is null");
        prepareRecords(tableInfo, records);
        int valueCount = records.get(0).size();
        int recordCount = records.size();
        List<List<Object>> batchArgs = new ArrayList<>(recordCount);
        List<List<PrepareStatementValueSetter>> batchPsStmtSetters = new ArrayList<>(recordCount);
        boolean status = true;
        l1 : for (Record record : records) {
            if (!record.isValid()) {
                status = false;
                BAD_RECORD_LOGGER.error("{}\nCause: {}\n", tableInfo.toLogSql(record), record.getBadCause());
                continue;
            }
            // Same growing bound as in the single-row translator: the loop covers the widest
            // record seen so far.
            valueCount = Math.max(valueCount, record.size());
            List<Object> values = new ArrayList<>(valueCount);
            List<PrepareStatementValueSetter> psStmtSetters = new ArrayList<>(valueCount);
            for (int logicPosition = 0; logicPosition < valueCount; logicPosition++) {
                Integer offset = tableInfo.getPhysicOffset(logicPosition);
                if (offset == null) {
                    status = false;
                    BAD_RECORD_LOGGER.error("{}\nCause: No table column matches the logical offset {} of this record\n",
                            tableInfo.toLogSql(record), logicPosition);
                    // The record is dropped before its values reach batchArgs, so its partly
                    // filled lists are simply discarded.
                    continue l1;
                }
                String columnName = tableInfo.getColumnName(logicPosition);
                if (tableInfo.isVirtualColumn(columnName) || tableInfo.containsDbSequence(columnName)) {
                    continue;
                }
                Object objValue = record.get(logicPosition);
                if (objValue instanceof GeometryObject) {
                    values.add(objValue);
                    psStmtSetters.add(tableInfo.getTypeHandler(columnName));
                } else {
                    String value = objValue == null ? null : objValue.toString();
                    boolean isNullable = tableInfo.isNullable(columnName);
                    String columnType = tableInfo.getColumnTypeName(columnName);
                    if (isNullable && (StringUtils.isEmpty(value) || "null".equalsIgnoreCase(value))
                            && !JdbcType.isNullAndEmptyDistinguished(columnType)) {
                        value = null;
                    }
                    values.add(value);
                    psStmtSetters.add(tableInfo.getTypeHandler(columnName));
                }
            }
            batchArgs.add(values);
            batchPsStmtSetters.add(psStmtSetters);
        }
        // Statement shape comes from the first valid record, or from the first record when none is
        // valid.
        Record sampleRecord = records.get(0);
        for (Record record : records) {
            if (record != null && record.isValid()) {
                sampleRecord = record;
                break;
            }
        }
        String insert = tableInfo.cachedInsertIntoSqlStmt(sampleRecord, 1);
        // At least one record must have reached batchArgs, or batchPsStmtSetters.get(0) throws
        // IndexOutOfBoundsException.
        return new SqlContext(insert, 1, batchArgs, batchPsStmtSetters.get(0),
                status);
    }

    /**
     * Field-name version of the batch translator: each record's value list follows fieldNameList
     * order, skipping names the table lacks as well as virtual and sequence columns, and status
     * turns false only for invalid records. A null list falls back to the offset-based overload.
     */
    public static SqlContext translateInsertBatchValueSqlContext(TableInfo tableInfo, List<Record> records, List<String> fieldNameList) {
        if (fieldNameList == null) {
            return translateInsertBatchValueSqlContext(tableInfo, records);
        }
        Preconditions.checkArgument(tableInfo != null, "Input table info is null");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(records), "Input record list is null");
        prepareRecords(tableInfo, records, fieldNameList);
        int valueCount = records.get(0).size();
        int recordCount = records.size();
        List<List<Object>> batchArgs = new ArrayList<>(recordCount);
        List<List<PrepareStatementValueSetter>> batchPsStmtSetters = new ArrayList<>(recordCount);
        boolean status = true;
        Map<String, MapObject> columnIndexMapping = tableInfo.getColumnIndexMapping();
        for (Record record : records) {
            if (!record.isValid()) {
                status = false;
                BAD_RECORD_LOGGER.error("{}\nCause: {}\n", tableInfo.toLogSql(record), record.getBadCause());
                continue;
            }
            valueCount = Math.max(valueCount, record.size());
            List<Object> values = new ArrayList<>(valueCount);
            List<PrepareStatementValueSetter> psStmtSetters = new ArrayList<>(valueCount);
            for (int i = 0; i < fieldNameList.size(); i++) {
                String columnName = fieldNameList.get(i);
                if (!columnIndexMapping.containsKey(columnName)) {
                    continue;
                }
                if (tableInfo.isVirtualColumn(columnName) || tableInfo.containsDbSequence(columnName)) {
                    continue;
                }
                Object objValue = record.get(i);
                if (objValue instanceof GeometryObject) {
                    values.add(objValue);
                    psStmtSetters.add(tableInfo.getTypeHandler(columnName));
                } else {
                    String value = objValue == null ? null : objValue.toString();
                    boolean isNullable = tableInfo.isNullable(columnName);
                    String columnType = tableInfo.getColumnTypeName(columnName);
                    if (isNullable && (StringUtils.isEmpty(value) || "null".equalsIgnoreCase(value))
                            && !JdbcType.isNullAndEmptyDistinguished(columnType)) {
                        value = null;
                    }
                    values.add(value);
                    psStmtSetters.add(tableInfo.getTypeHandler(columnName));
                }
            }
            batchArgs.add(values);
            batchPsStmtSetters.add(psStmtSetters);
        }
        Record sampleRecord = records.get(0);
        for (Record record : records) {
            if (record != null && record.isValid()) {
                sampleRecord = record;
                break;
            }
        }
        // Partial-column INSERT for one row, with its columns named by fieldNameList.
        String insert = tableInfo.cachedInsertIntoSqlStmtWithPartialColumns(sampleRecord, 1, fieldNameList);
        return new SqlContext(insert, 1, batchArgs, batchPsStmtSetters.get(0),
                status);
    }

    /**
     * Produces one single-row MERGE context per valid record, using TableInfo's cached MERGE text
     * for the record's value count. Unlike the insert translators, it runs no prepareRecords pass
     * first. Records that are invalid or hit an unmapped logical position are logged and produce
     * no context.
     */
    public static List<SqlContext> translateMergeIntoSingleStatement(TableInfo tableInfo, List<Record> records) {
        Preconditions.checkArgument(tableInfo != null, "Input table info is null");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(records), "Input record list is null");
        int valueCount = records.get(0).size();
        List<SqlContext> contexts = new ArrayList<>();
        l1 : for (Record record : records) {
            if (!record.isValid()) {
                BAD_RECORD_LOGGER.error("{}\nCause: {}\n", tableInfo.toLogSql(record), record.getBadCause());
                continue;
            }
            valueCount = Math.max(valueCount, record.size());
            List<Object> values = new ArrayList<>(valueCount);
            List<PrepareStatementValueSetter> psStmtSetters = new ArrayList<>(valueCount);
            // Looked up before the column loop, keyed by valueCount, the largest record size seen
            // so far.
            String sql = tableInfo.cachedMergeIntoSqlStmt(valueCount);
            for (int logicPosition = 0; logicPosition < valueCount; logicPosition++) {
                Integer offset = tableInfo.getPhysicOffset(logicPosition);
                if (offset == null) {
                    BAD_RECORD_LOGGER.error("{}\nCause: No table column matches the logical offset {} of this record\n",
                            tableInfo.toLogSql(record), logicPosition);
                    continue l1;
                }
                String columnName = tableInfo.getColumnName(logicPosition);
                if (tableInfo.isVirtualColumn(columnName) || tableInfo.containsDbSequence(columnName)) {
                    continue;
                }
                Object objValue = record.get(logicPosition);
                if (objValue instanceof GeometryObject) {
                    values.add(objValue);
                    psStmtSetters.add(tableInfo.getTypeHandler(columnName));
                } else {
                    String value = objValue == null ? null : objValue.toString();
                    boolean isNullable = tableInfo.isNullable(columnName);
                    String columnType = tableInfo.getColumnTypeName(columnName);
                    if (isNullable && (StringUtils.isEmpty(value) || "null".equalsIgnoreCase(value))
                            && !JdbcType.isNullAndEmptyDistinguished(columnType)) {
                        value = null;
                    }
                    values.add(value);
                    psStmtSetters.add(tableInfo.getTypeHandler(columnName));
                }
            }
            List<List<Object>> batchArgs = new ArrayList<>(1);
            batchArgs.add(values);
            // Each context carries one argument list and status true.
            contexts.add(new SqlContext(sql, 1, batchArgs, psStmtSetters, true));
        }
        return contexts;
    }

    /**
     * Field-name version of the MERGE translator: one MERGE text built from fieldNameList serves
     * every record, and each record's values follow that list, skipping names the table lacks and
     * virtual or sequence columns. A null or empty list falls back to the offset-based overload.
     */
    public static List<SqlContext> translateMergeIntoSingleStatement(TableInfo tableInfo, List<Record> records, List<String> fieldNameList) {
        if (CollectionUtils.isEmpty(fieldNameList)) {
            return translateMergeIntoSingleStatement(tableInfo, records);
        }
        Preconditions.checkArgument(tableInfo != null, "Input table info is null");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(records), "Input record list is null");
        int valueCount = records.get(0).size();
        List<SqlContext> contexts = new ArrayList<>();
        Map<String, MapObject> columnIndexMapping = tableInfo.getColumnIndexMapping();
        // Built once, since the statement shape depends only on fieldNameList.
        String sql = tableInfo.cachedMergeIntoSqlStmt(fieldNameList);
        for (Record record : records) {
            if (!record.isValid()) {
                BAD_RECORD_LOGGER.error("{}\nCause: {}\n", tableInfo.toLogSql(record, fieldNameList), record.getBadCause());
                continue;
            }
            valueCount = Math.max(valueCount, record.size());
            List<Object> args = new ArrayList<>(valueCount);
            List<PrepareStatementValueSetter> psStmtSetters = new ArrayList<>(valueCount);
            for (int i = 0; i < fieldNameList.size(); i++) {
                String columnName = fieldNameList.get(i);
                if (!columnIndexMapping.containsKey(columnName)) {
                    continue;
                }
                if (tableInfo.isVirtualColumn(columnName) || tableInfo.containsDbSequence(columnName)) {
                    continue;
                }
                Object objValue = record.get(i);
                if (objValue instanceof GeometryObject) {
                    args.add(objValue);
                    psStmtSetters.add(tableInfo.getTypeHandler(columnName));
                } else {
                    String value = objValue == null ? null : objValue.toString();
                    boolean isNullable = tableInfo.isNullable(columnName);
                    String columnType = tableInfo.getColumnTypeName(columnName);
                    if (isNullable && (StringUtils.isEmpty(value) || "null".equalsIgnoreCase(value))
                            && !JdbcType.isNullAndEmptyDistinguished(columnType)) {
                        value = null;
                    }
                    args.add(value);
                    psStmtSetters.add(tableInfo.getTypeHandler(columnName));
                }
            }
            List<List<Object>> batchArgs = new ArrayList<>(1);
            batchArgs.add(args);
            contexts.add(new SqlContext(sql, 1, batchArgs, psStmtSetters, true));
        }
        return contexts;
    }

    /**
     * Builds one DELETE whose WHERE joins, with OR, one clause per record; each clause matches the
     * primary key or any unique key. A record that throws is logged and status turns false, and
     * the text already added for it is removed from the statement.
     */
    public static SqlContext translateDeleteSqlContext(TableInfo tableInfo, List<Record> records) {
        Preconditions.checkArgument(tableInfo != null, "Input table info is null");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(records), "Input record list is null");
        boolean status = true;
        int valueSize = records.get(0).size();
        int recordSize = records.size();
        List<String> primaryColumns = tableInfo.getPrimaryColumnNames();
        Map<String, List<String>> uniqueKeyMap = tableInfo.getUniqueKeyMap();
        List<Object> args = new ArrayList<>(recordSize);
        // buildCondition appends one setter per bound value, in placeholder order.
        List<PrepareStatementValueSetter> psStmtSetters = new ArrayList<>(recordSize);
        boolean hasPrimaryKey = tableInfo.hasPrimaryKey();
        boolean hasUniqueKey = tableInfo.hasUniqueKey();
        // Initial capacity allows about 1 KB of condition text per record.
        StringBuilder delete = new StringBuilder(1024 * records.size());
        delete.append("DELETE FROM ").append(tableInfo.getSchemaTable()).append(" WHERE ");
        Iterator<Record> iterator = records.iterator();
        while (iterator.hasNext()) {
            Record record = iterator.next();
            // On failure, the statement text and the setter list are cut back to these two
            // lengths.
            int deleteMark = delete.length();
            int setterMark = psStmtSetters.size();
            try {
                delete.append("(");
                valueSize = Math.max(valueSize, record.size());
                // Values for this record only; they join args after the whole clause is built, so
                // a failing record leaves args untouched.
                List<String> values = new ArrayList<>(valueSize);
                // With both key kinds a record's clause reads "((pk) OR (uk1) OR ...)", e.g.
                // primary key id and unique key code give "((id=?) OR (code=?))", binding the id
                // value and then the code value.
                if (hasPrimaryKey) {
                    delete.append(buildCondition(primaryColumns, values, psStmtSetters, tableInfo, record));
                }
                if (hasUniqueKey) {
                    if (hasPrimaryKey) {
                        delete.append(" OR ");
                    }
                    Iterator<Map.Entry<String, List<String>>> entries = uniqueKeyMap.entrySet().iterator();
                    while (entries.hasNext()) {
                        delete.append(buildCondition(entries.next().getValue(), values, psStmtSetters, tableInfo, record));
                        if (entries.hasNext()) {
                            delete.append(" OR ");
                        }
                    }
                }
                delete.append(")");
                // Record clauses are joined by OR, and the last record gets no trailing OR.
                if (iterator.hasNext()) {
                    delete.append(" OR ");
                }
                args.addAll(values);
            } catch (Exception ex) {
                status = false;
                delete.setLength(deleteMark);
                psStmtSetters.subList(setterMark, psStmtSetters.size()).clear();
                // If the failed record was the last one, the record before it has already appended
                // " OR "; those four characters are removed. E.g. with records A and B where B
                // fails, the text ends with A's clause.
                if (!iterator.hasNext() && delete.toString().endsWith(" OR ")) {
                    delete.setLength(delete.length() - 4);
                }
                log.error("Fatal Error: {}. See the bad record in \"ob-loader-dumper.bad\"",
                    ExceptionUtils.getRootCauseMessage(ex));
                BAD_RECORD_LOGGER.error("{}\nCause: {}\n", tableInfo.toLogSql(record), ex.getMessage());
            }
        }
        List<List<Object>> batchArgs = new ArrayList<>(1);
        batchArgs.add(args);
        // The count passed is the input size, failed records included.
        return new SqlContext(delete.toString(), records.size(), batchArgs, psStmtSetters, status);
    }

    /**
     * Builds one key's equality test, appending each bound value to values and its setter to
     * psStmtSetters in placeholder order. Key columns with no physical offset, or that are
     * virtual, are left out. Example: key (id, name) with id "5" and name "" on a nullable column
     * whose type does not keep empty and null apart gives "(id=? AND name IS NULL)", one value "5"
     * and one setter.
     */
    private static StringBuilder buildCondition(List<String> keyColumns, List<String> values, List<PrepareStatementValueSetter> psStmtSetters,
                                                TableInfo tableInfo, Record record) {
        // unhex(?) wraps the placeholder only in MySQL mode when TableInfo does not ignore unhex,
        // and only for binary column types, so hex text such as extractValue takes from unhex(...)
        // literals is turned back into bytes by the server.
        boolean useUnhex = tableInfo.isMySqlMode() && !tableInfo.isIgnoreUnhex();
        // Capacity estimate only: the key name lengths plus 16 characters per value already in the
        // list.
        int capacity = keyColumns.stream().mapToInt(String::length).sum() + values.size() * 16;
        StringBuilder condition = new StringBuilder(capacity);
        condition.append("(");
        Iterator<String> iter = keyColumns.iterator();
        while (iter.hasNext()) {
            String keyColumn = iter.next();
            // Key column name to logical offset to physical offset; a key column the record cannot
            // map is left out of the condition.
            Integer logicPosition = tableInfo.getLogicOffset(keyColumn);
            Integer offset = tableInfo.getPhysicOffset(logicPosition);
            if (offset == null) {
                continue;
            }
            String columnName = tableInfo.getColumnName(logicPosition);
            if (tableInfo.isVirtualColumn(columnName)) {
                continue;
            }
            condition.append(keyColumn);
            Object objValue = record.get(logicPosition);
            String value = objValue == null ? null : objValue.toString();
            String columnType = tableInfo.getColumnTypeName(columnName);
            boolean isNullable = tableInfo.isNullable(columnName);
            // Same empty or "null" to NULL rule as the insert translators, applied in two steps.
            if (isNullable && StringUtils.isEmpty(value) && !JdbcType.isNullAndEmptyDistinguished(columnType)) {
                value = null;
            }
            if (isNullable && "null".equalsIgnoreCase(value) && !JdbcType.isNullAndEmptyDistinguished(columnType)) {
                value = null;
            }
            if (value != null) {
                condition.append("=");
                if (useUnhex && JdbcType.isBinaryType(columnType)) {
                    condition.append("unhex(?)");
                } else {
                    condition.append("?");
                }
                values.add(value);
                psStmtSetters.add(tableInfo.getTypeHandler(columnName));
            } else {
                // A comparison with = NULL never matches in SQL, so a null key value is tested
                // with IS NULL and binds nothing.
                condition.append(" IS NULL");
            }
            if (iter.hasNext()) {
                condition.append(" AND ");
            }
        }
        return condition.append(")");
    }

    /**
     * Parses the record's original text as one INSERT in the server's dialect and returns one
     * Record per VALUES tuple, in order. Any failure, such as a statement that is not an INSERT or
     * an expression extractValue cannot read, returns a one-element list holding the input record,
     * marked unparsed with the exception message as its bad cause. With autoColumnMapping on and
     * an explicit column list in the INSERT, each value's type is found by column name; otherwise
     * it is found by position.
     */
    public static List<Record> parseStatement(Record record, TableInfo tableInfo, boolean autoColumnMapping) {
        try {
            // druid's dialect names are lower case ("mysql"): its MySQL dialect decodes the
            // backslash escapes the SQL lexer leaves in the text.
            SQLStatement statement = SQLUtils.parseSingleStatement(record.getOriginContent(),
                    tableInfo.getServer().name().toLowerCase(), new SQLParserFeature[0]);
            if (!(statement instanceof SQLInsertStatement)) {
                throw new UnsupportedOperationException("Unsupported statement: " + statement.getClass());
            }
            List<SQLInsertStatement.ValuesClause> valuesClause = ((SQLInsertStatement) statement).getValuesList();
            List<Record> recordList = new ArrayList<>(valuesClause.size());
            List<SQLExpr> insertColumns = ((SQLInsertStatement) statement).getColumns();
            boolean mapByInsertColumnNames = autoColumnMapping
                    && org.apache.commons.collections4.CollectionUtils.isNotEmpty(insertColumns);
            for (SQLInsertStatement.ValuesClause vc : valuesClause) {
                int i = 0;
                boolean hasGeometryField = false;
                List<Object> colValues = new ArrayList<>(vc.getValues().size());
                for (SQLExpr expr : vc.getValues()) {
                    // i counts values within this tuple, so the n-th value is matched to the n-th
                    // INSERT column or table column.
                    String columnTypeName = columnTypeForInsertValue(tableInfo, insertColumns, mapByInsertColumnNames, i);
                    i++;
                    // An ST_GEOMFROMTEXT call is kept as a GeometryObject only for geometry-typed
                    // columns; any other expression, including plain text for a geometry column,
                    // goes through extractValue.
                    if (JdbcType.isMysqlGeometryType(columnTypeName)) {
                        Optional<GeometryObject> geometryObjectOptional = tryExtractGeometryWktWithSrid(tableInfo, expr);
                        if (geometryObjectOptional.isPresent()) {
                            GeometryObject geometryObject = geometryObjectOptional.get();
                            colValues.add(geometryObject);
                            hasGeometryField = true;
                            continue;
                        }
                    }
                    colValues.add(extractValue(tableInfo, expr));
                }
                Record singleRecord = new Record(colValues);
                // The flag is set only when at least one value of the tuple became a
                // GeometryObject.
                if (hasGeometryField) {
                    singleRecord.setHasGeometryField(hasGeometryField);
                }
                recordList.add(singleRecord);
            }
            return recordList;
        } catch (Exception e) {
            record.setParsed(false);
            record.setBadCause(e.getMessage());
            return Lists.newArrayList(record);
        }
    }

    /**
     * Finds the table column type for the value at valueIndex. Without name mapping, it is the
     * type of the table column at that index. With name mapping, the INSERT's column name at that
     * index is stripped of backticks and double quotes and then matched exactly, case included,
     * against the table's column names; e.g. `geo` becomes geo and gets that column's type. A
     * position past the column list, an empty name or no match yields "varchar".
     */
    private static String columnTypeForInsertValue(TableInfo tableInfo, List<SQLExpr> insertColumns, boolean mapByInsertColumnNames, int valueIndex) {
        if (!mapByInsertColumnNames) {
            return tableInfo.getColumnTypeName(valueIndex);
        }
        if (valueIndex >= insertColumns.size()) {
            return "varchar";
        }
        String name = extractValue(tableInfo, insertColumns.get(valueIndex));
        if (name != null) {
            name = name.replace("`", "").replace("\"", "").trim();
        }
        if (StringUtils.isEmpty(name)) {
            return "varchar";
        }
        for (String tableCol : tableInfo.getColumnNames()) {
            if (tableCol.equals(name)) {
                return tableInfo.getColumnTypeName(tableCol);
            }
        }
        return "varchar";
    }

    /**
     * Parses an INSERT and spreads each VALUES tuple into one four-value record per column: hex
     * row key, hex column name, the negated current time in milliseconds, and hex value. The row
     * key column is found by exact name after backticks are removed. If it is absent,
     * Preconditions throws and, as with any failure here, the input record comes back alone,
     * marked unparsed. Example: columns (id, name), rowKey id and values ('r1','x') give
     * ["7231","6964",t,"7231"] and ["7231","6E616D65",t,"78"].
     */
    public static List<Record> hbaseParseStatement(Record record, TableInfo tableInfo, String rowKey, boolean isReverse) {
        try {
            SQLStatement statement = SQLUtils.parseSingleStatement(record.getOriginContent(),
                    tableInfo.getServer().name().toLowerCase(), new SQLParserFeature[0]);
            if (!(statement instanceof SQLInsertStatement)) {
                throw new UnsupportedOperationException("Unsupported statement: " + statement.getClass());
            }
            List<SQLInsertStatement.ValuesClause> valuesClause = ((SQLInsertStatement) statement).getValuesList();
            List<SQLExpr> originColumns = ((SQLInsertStatement) statement).getColumns();
            List<String> originColumnNames = new ArrayList<>(originColumns.size());
            int rowKeyIndex = -1, index = 0;
            for (SQLExpr columnExpr : originColumns) {
                // If the row key name appears more than once, the last match wins.
                String columnName = extractValue(tableInfo, columnExpr).replace("`", "");
                originColumnNames.add(columnName);
                if (rowKey.equals(columnName)) {
                    rowKeyIndex = index;
                }
                index++;
            }
            Preconditions.checkArgument(rowKeyIndex != -1, "The specified HBase rowkey does not exist");
            List<Record> recordList = new ArrayList<>(valuesClause.size());
            // Read once, so every record built from this statement carries the same time; the
            // value is the current epoch milliseconds times -1.
            long currentTime = System.currentTimeMillis() * -1;
            for (SQLInsertStatement.ValuesClause vc : valuesClause) {
                int i = 0;
                // The row key value is read from the VALUES position of the row key column.
                String rowKeyValue = extractValue(tableInfo, vc.getValues().get(rowKeyIndex));
                if (isReverse) {
                    // Reversal happens on the plain text before hex encoding, e.g. "abc" becomes
                    // "cba" and then "636261".
                    rowKeyValue = new StringBuilder(rowKeyValue).reverse().toString();
                }
                rowKeyValue = stringToHex(rowKeyValue);
                // The row key column also produces its own record, like any other column.
                for (SQLExpr expr : vc.getValues()) {
                    String columnValue = stringToHex(extractValue(tableInfo, expr));
                    String columnName = stringToHex(originColumnNames.get(i));
                    List<Object> colValues = new ArrayList<>(vc.getValues().size());
                    colValues.add(rowKeyValue);
                    colValues.add(columnName);
                    colValues.add(currentTime);
                    colValues.add(columnValue);
                    Record singleRecord = new Record(colValues);
                    recordList.add(singleRecord);
                    i++;
                }
            }
            return recordList;
        } catch (Exception e) {
            record.setParsed(false);
            record.setBadCause(e.getMessage());
            return Lists.newArrayList(record);
        }
    }

    /**
     * Does the same spread for a record already split into values, where columns gives the column
     * names in value order. The row key index is the last column equal to rowKey. Every value goes
     * through toString, so a null value, or a columns list shorter than the values, throws; the
     * input record is then returned alone, marked unparsed with the message as its bad cause.
     */
    public static List<Record> hbaseParseRecord(Record record, String rowKey, boolean isReverse, List<String> columns) {
        try {
            int rowKeyIndex = -1;
            for (int i = 0; i < columns.size(); i++) {
                if (columns.get(i).equals(rowKey)) {
                    rowKeyIndex = i;
                }
            }
            Preconditions.checkArgument(rowKeyIndex != -1, "The specified HBase rowkey does not exist");
            List<Record> recordList = new ArrayList<>();
            long currentTime = System.currentTimeMillis() * -1;
            String rowKeyValue = record.getValues().get(rowKeyIndex).toString();
            if (isReverse) {
                rowKeyValue = new StringBuilder(rowKeyValue).reverse().toString();
            }
            rowKeyValue = stringToHex(rowKeyValue);
            for (int i = 0; i < record.getValues().size(); i++) {
                List<Object> colValues = new ArrayList<>();
                String columnValue = stringToHex(record.getValues().get(i).toString());
                String columnName = stringToHex(columns.get(i));
                colValues.add(rowKeyValue);
                colValues.add(columnName);
                colValues.add(currentTime);
                colValues.add(columnValue);
                Record singleRecord = new Record(colValues);
                recordList.add(singleRecord);
            }
            return recordList;
        } catch (Exception e) {
            record.setParsed(false);
            record.setBadCause(e.getMessage());
            return Lists.newArrayList(record);
        }
    }

    /**
     * Encodes the UTF-8 bytes as two upper-case hex digits each, e.g. "ab" gives "6162" and "é"
     * gives "C3A9"; input that StringUtils.isEmpty accepts is returned as is.
     */
    public static String stringToHex(String input) {
        if (StringUtils.isEmpty(input)) {
            return input;
        }
        StringBuilder hexString = new StringBuilder();
        byte[] bytes = input.getBytes(StandardCharsets.UTF_8);
        for (byte b : bytes) {
            hexString.append(String.format("%02X", b));
        }
        return hexString.toString();
    }

    /**
     * Reduces a literal or function-call expression to the text loaded into the column. Strings
     * give their content, NULL gives null, hex literals their hex digits, identifiers their name,
     * and sdo_geometry calls their full SQL text. unhex and HEXTORAW, unless TableInfo ignores
     * unhex, give their argument values joined by commas, e.g. unhex('4142') gives "4142".
     * to_date, to_timestamp and to_timestamp_tz give only their first argument. Any other call is
     * rebuilt with each argument quoted, e.g. f(1,'a') gives "f('1','a')". A call with no
     * arguments gives an empty string.
     */
    private static String extractValue(TableInfo tableInfo, SQLExpr expr) {
        if (expr instanceof SQLCharExpr) {
            return String.valueOf(((SQLCharExpr) expr).getValue());
        }
        if (expr instanceof SQLNullExpr) {
            return null;
        }
        if (expr instanceof SQLHexExpr) {
            return ((SQLHexExpr) expr).getHex();
        }
        if (expr instanceof SQLIdentifierExpr) {
            return ((SQLIdentifierExpr) expr).getName();
        }
        if (expr instanceof SQLMethodInvokeExpr) {
            String methodName = ((SQLMethodInvokeExpr) expr).getMethodName();
            if ("sdo_geometry".equalsIgnoreCase(methodName)) {
                return expr.toString();
            }
            StringBuilder sb = new StringBuilder(1024);
            List<SQLExpr> arguments = ((SQLMethodInvokeExpr) expr).getArguments();
            boolean needMethodName = false;
            Iterator<SQLExpr> iter = arguments.iterator();
            while (iter.hasNext()) {
                if (!tableInfo.isIgnoreUnhex() 
                        && ("unhex".equalsIgnoreCase(methodName) 
                                || "HEXTORAW".equalsIgnoreCase(methodName))) {
                    sb.append(extractValue(tableInfo, iter.next()));
                } else if ("to_date".equalsIgnoreCase(methodName) || "to_timestamp".equalsIgnoreCase(methodName)
                        || "to_timestamp_tz".equalsIgnoreCase(methodName)) {
                    sb.append(extractValue(tableInfo, iter.next()));
                    break;
                } else {
                    sb.append("'").append(extractValue(tableInfo, iter.next())).append("'");
                    //除了unhex/hextoraw/to_date/to_timestamp/to_timestamp_tz之外都需要添加函数名，
                    // 例如select next_day('2001-01-22', '星期日') from dual这种
                    needMethodName = true;
                }
                if (iter.hasNext()) {
                    sb.append(",");
                }
            }
            if (!needMethodName) {
                return sb.toString();
            }
            return methodName + "(" + sb + ")";
        }
        // Numbers and other valued literals give String.valueOf of their value, e.g. 12.5 gives
        // "12.5". An expression of any other kind fails this cast with ClassCastException, which
        // the parse methods turn into a bad record.
        return String.valueOf(((SQLValuableExpr) expr).getValue());
    }

    /**
     * Returns a GeometryObject only for an ST_GEOMFROMTEXT call, matched case-insensitively. Its
     * first argument is the WKT text and an optional second one the SRID, both read with
     * extractValue, e.g. ST_GeomFromText('POINT(1 1)', 4326) gives text "POINT(1 1)" and SRID
     * "4326". Anything else gives an empty Optional, so parseStatement falls back to extractValue.
     */
    private static Optional<GeometryObject> tryExtractGeometryWktWithSrid(TableInfo tableInfo, SQLExpr expr) {
        if (!(expr instanceof SQLMethodInvokeExpr)) {
            return Optional.empty();
        }
        String methodName = ((SQLMethodInvokeExpr) expr).getMethodName();
        if (!"ST_GEOMFROMTEXT".equalsIgnoreCase(methodName)) {
            return Optional.empty();
        }

        List<SQLExpr> arguments = ((SQLMethodInvokeExpr) expr).getArguments();
        // The assert runs only when assertions are enabled; otherwise a call with no arguments
        // fails at get(0) with IndexOutOfBoundsException.
        assert arguments.size() > 0 && arguments.size() <= 2;
        String wktText = extractValue(tableInfo, arguments.get(0));
        String srid = arguments.size() == 2 ? extractValue(tableInfo, arguments.get(1)) : null;
        return Optional.of(new GeometryObject(wktText, srid));
    }

    /**
     * for record duplicate check.
     * 
     * deal with float/time/timestamp.
     *
     * @param duplicate，such as 1.0000-2023-01-31
     * @param constraint，such as 1-2023-01-31 12:01:10.520000
     */
    public static boolean isAlmostTheSame(String duplicate, String constraint) {
        // A null on either side never counts as the same.
        if (duplicate == null || constraint == null) {
            return false;
        }
        // Splitting on "-" also cuts dates into year, month and day pieces, so "1-2023-01-31
        // 12:01:10.520000" gives ["1","2023","01","31 12:01:10.520000"], and piece counts must
        // agree.
        String[] duplicates = duplicate.split("-");
        String[] constraints = constraint.split("-");
        if (duplicates.length != constraints.length) {
            return false;
        }
        for (int i = 0; i < duplicates.length; i++) {
            String duplic = duplicates[i];
            String constr = constraints[i];

            // When a piece looks like "dd hh:mm:ss.ffffff" and two pieces precede it, those two
            // are rejoined with it into a full date-time. The duplicate side is read with
            // Timestamp.valueOf, and the constraint side with SimpleDateFormat, using the
            // timestamp pattern when the constraint piece has a colon and the date pattern
            // otherwise. Equal instants accept this piece; a parse error or a mismatch falls
            // through to the text comparison below.
            if (i > 1 && duplic.matches(SUB_TIME_REGEX)) {
                // time or timestamp
                // merge
                String timeStr1 = duplicates[i - 2] + "-" + duplicates[i - 1] + "-" + duplic;
                String timeStr2 = constraints[i - 2] + "-" + constraints[i - 1] + "-" + constr;
                String format = constr.contains(":") ? Constants.DEFAULT_TIMESTAMP_PATTERN
                                                     : Constants.DEFAULT_MYSQL_DATE_PATTERN;
                try {
                    Timestamp timestamp1 = Timestamp.valueOf(timeStr1);
                    Timestamp timestamp2 = new Timestamp(new SimpleDateFormat(format).parse(timeStr2).getTime());
                    if (timestamp1.equals(timestamp2)) {
                        continue;
                    }
                } catch (Exception ignore) {
                }
            }

            // Numeric pieces on either side, such as "1.0000" and "1" in the documented example,
            // go through NumberUtils.trimTailZero before the exact text comparison.
            if (duplic.matches(FLOAT_REGEX)) {
                duplic = NumberUtils.trimTailZero(duplic);
            }
            if (constr.matches(FLOAT_REGEX)) {
                constr = NumberUtils.trimTailZero(constr);
            }
            // Any piece that still differs makes the whole strings differ; true is returned only
            // when every piece passed.
            if (!StringUtils.equals(duplic, constr)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param columnName information_schema.table_name
     */
    public static String buildExcludeCondition(Collection<String> excludeTables, ServerMode serverMode, String columnName) {
        // single quotes are doubled so table names cannot break out of the SQL literal
        String regexTableNames = excludeTables.stream()
                .filter(e -> e.contains("*"))
                .map(e -> "^" + e.replaceAll("\\*", ".*").replace("'", "''") + "$")
                .collect(Collectors.joining("|"));
        // Names without "*" become quoted literals for NOT IN, while names with "*" become
        // anchored regex alternatives with each "*" turned into ".*". E.g. ["t_*","a"] on
        // table_name gives "table_name NOT regexp('^t_.*$') AND table_name NOT IN ('a')" outside
        // Oracle mode. In Oracle mode it starts with "NOT regexp_like(table_name,'^t_.*$')". An
        // empty collection gives an empty string.
        String exactTableNames = excludeTables.stream()
                .filter(e -> !e.contains("*"))
                .map(e -> "'" + e.replace("'", "''") + "'")
                .collect(Collectors.joining(","));
        StringBuilder sb = new StringBuilder(256);
        // Alternatives joined with "|" let one regexp test cover every wildcard name; AND joins
        // the two tests only when both exist.
        if (StringUtils.isNotEmpty(regexTableNames)) {
            if (ServerMode.ORACLE.equals(serverMode)) {
                sb.append("NOT regexp_like(").append(columnName).append(",").append("'")
                        .append(regexTableNames).append("'").append(")");
            } else {
                sb.append(columnName).append(" NOT regexp(")
                        .append("'")
                        .append(regexTableNames)
                        .append("'")
                        .append(")");
            }
            if (StringUtils.isNotEmpty(exactTableNames)) {
                sb.append(" AND ");
            }
        }
        return StringUtils.isBlank(exactTableNames) ? sb.toString() :
                sb.append(columnName).append(" NOT IN (").append(exactTableNames).append(")").toString();
    }

    /**
     * @param columnName information_schema.table_name
     */
    public static String buildIncludeCondition(Collection<String> includeTables, ServerMode serverMode, String columnName) {
        // single quotes are doubled so table names cannot break out of the SQL literal
        String regexTableNames = includeTables.stream()
                .filter(e -> e.contains("*"))
                .map(e -> "^" + e.replaceAll("\\*", ".*").replace("'", "''") + "$")
                .collect(Collectors.joining("|"));
        // Same split for the include list, but the tests are positive and joined with OR inside
        // one pair of parentheses, e.g. ["t_*","a"] gives "(table_name regexp('^t_.*$') OR
        // table_name IN ('a'))"; an empty collection gives "()".
        String exactTableNames = includeTables.stream()
                .filter(e -> !e.contains("*"))
                .map(e -> "'" + e.replace("'", "''") + "'")
                .collect(Collectors.joining(","));
        // The outer parentheses keep the OR grouped if this text is ANDed with other conditions.
        StringBuilder sb = new StringBuilder(256).append("(");
        if (StringUtils.isNotEmpty(regexTableNames)) {
            if (ServerMode.ORACLE.equals(serverMode)) {
                sb.append("regexp_like(").append(columnName).append(",").append("'")
                        .append(regexTableNames).append("'").append(")");
            } else {
                sb.append(columnName).append(" regexp(")
                        .append("'")
                        .append(regexTableNames)
                        .append("'")
                        .append(")");
            }
            if (StringUtils.isNotEmpty(exactTableNames)) {
                sb.append(" OR ");
            }
        }
        return StringUtils.isBlank(exactTableNames) ? sb.append(")").toString() :
                sb.append(columnName).append(" IN (").append(exactTableNames).append("))").toString();
    }

    /**
     * Rewrites a CREATE statement to drop "IF NOT EXISTS" or "OR REPLACE", reading space-separated
     * tokens from the start. A statement whose first token is not create, case ignored, comes back
     * unchanged, as does a CREATE in which neither pattern turns up within five tokens. E.g.
     * "CREATE OR REPLACE VIEW v AS ..." becomes "create VIEW v AS ...", and "CREATE TABLE IF NOT
     * EXISTS t (...)" becomes "CREATE TABLE  t (...)" with two spaces.
     */
    public static String removeIncompatibleSnippet(String sql) {
        Preconditions.checkArgument(StringUtils.isNotBlank(sql), "sql is null");

        final int len = sql.length();
        int tokenCount = 0;
        StringBuilder token = new StringBuilder(16);
        StringBuilder objectType = new StringBuilder(16);
        for (int i = 0; i < len; i++) {
            final char ch = sql.charAt(i);
            // Only the space character separates tokens: tabs and newlines stay inside a token,
            // and runs of spaces produce no empty tokens.
            if (ch != ' ') {
                token.append(ch);
            } else if (token.length() > 0) {
                if (++tokenCount == 1 && StringUtils.notEqualsIgnoreCase("create", token)) {
                    // Ignore all types of statements, just like select/insert/call
                    return sql;
                }
                // Gives up once a sixth token completes without a match.
                if (tokenCount > 5) {
                    return sql;
                }
                if (StringUtils.equalsIgnoreCase("if", token)) {
                    // Saves the text before "if": i is the space after the token, so i - 2 is
                    // where "if" starts. The token is not cleared here, so the next word is
                    // appended to it (e.g. "IFNOT"), matches nothing and is then cleared.
                    objectType.append(sql, 0, i - 2);
                } else if (StringUtils.equalsIgnoreCase("exists", token)) {
                    // Joins the saved prefix with the text from the space after "exists", keeping
                    // that space.
                    return objectType + sql.substring(i);
                } else if (StringUtils.equalsIgnoreCase("replace", token)) {
                    // The leading keyword's case is not kept: this result always starts with
                    // lower-case "create".
                    return "create" + sql.substring(i);
                } else {
                    token.setLength(0);
                }
            }
        }
        // Reached when the text ends before a decision; the last token is never examined because
        // no space follows it.
        return sql;
    }
}
