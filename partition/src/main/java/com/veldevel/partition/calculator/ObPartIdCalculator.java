package com.veldevel.partition.calculator;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLListExpr;
import com.alibaba.druid.sql.visitor.SQLEvalVisitor;
import com.veldevel.partition.calculator.constants.Constants;
import com.veldevel.partition.calculator.enums.ObPartFuncType;
import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.partition.calculator.visitor.ObPartEvalVisitor;
import com.veldevel.partition.metadata.desc.ObHashPartDesc;
import com.veldevel.partition.metadata.desc.ObPartColumn;
import com.veldevel.partition.metadata.desc.ObPartDesc;
import com.veldevel.partition.metadata.desc.ObTablePart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps a row of a table to the partition it lives in, by the partition rules of its
 * {@link TableEntry}. One calculator may serve several threads through
 * {@link #calculatePartId(Object[])}; the values given through {@link #addRefColumn} belong to one
 * caller at a time.
 */
public class ObPartIdCalculator {

    private static final Logger log = LoggerFactory.getLogger(ObPartIdCalculator.class);

    private final boolean publicCloud;
    private final TableEntry tableEntry;
    /**
     * From 4.0 on, the result is a tablet id, and second-level ids are not combined with the
     * first-level one.
     */
    private final boolean subsequentFromV4;

    /**
     * Column values given by name (lower case), used before the row's values.
     */
    private final Map<String, Object> exprCacheMap = new HashMap<>();

    /**
     * Parsed partition expressions by their text.
     */
    private final Map<String, SQLExpr> parsedExprMap = new ConcurrentHashMap<>();

    public ObPartIdCalculator(TableEntry tableEntry) {
        this(false, tableEntry);
    }

    public ObPartIdCalculator(boolean publicCloud, TableEntry tableEntry) {
        // A missing table entry or server mode is treated as before 4.0.
        this(publicCloud, tableEntry, tableEntry != null && tableEntry.getServerMode() != null
                && tableEntry.getServerMode().isSubsequentFrom("4.0.0.0"));
    }

    public ObPartIdCalculator(boolean publicCloud, TableEntry tableEntry, boolean subsequentFromV4) {
        this.publicCloud = publicCloud;
        this.tableEntry = tableEntry;
        this.subsequentFromV4 = subsequentFromV4;
    }

    /**
     * The id of a two-level partition before 4.0: the first-level id in the high 32 bits.
     */
    public static Long generatePartId(Long partId, Long subPartId) {
        if (partId == null || subPartId == null) {
            return null;
        }
        // subPartId must fit in the low PART_ID_SHIFT bits, or it is ORed into the first-level
        // id's bits.
        return (partId << Constants.PART_ID_SHIFT) | subPartId;
    }

    /**
     * Gives a column's value by name, taken before the row's values (for instance a column that a
     * generated partition key refers to).
     */
    public void addRefColumn(String columnName, Object value) {
        // Backticks and case are dropped so `C1` and c1 reach the same key. A given value is never
        // removed, and it overrides the row's value on every later call.
        exprCacheMap.put(columnName.replace("`", "").toLowerCase(Locale.ROOT), value);
    }

    /**
     * @param values the row's column values by column position (part_key_idx)
     * @return the tablet id (4.0 and later) or partition id of the row; 0 for a table without
     *     partitions (or on the public cloud); null when it cannot be computed
     */
    public Long calculatePartId(Object[] values) {
        // Checked before the partition info, so a table without partitions gets 0 even without
        // valid partition info.
        if (publicCloud || tableEntry == null || tableEntry.isNonPartitionTable()) {
            return 0L;
        }
        ObTablePart tablePart = tableEntry.getTablePart();
        if (tablePart == null || !tablePart.isValid()) {
            return null;
        }
        try {
            Map<String, Object> row = rowValues(tablePart, values);
            Long partId = tablePart.getPartDesc().getPartId(keyValues(tablePart.getPartDesc(),
                    tablePart.getPartColumns(), row));
            Long leafId = partId;
            // The second level is computed only when the first-level id is found; otherwise null
            // is returned.
            if (partId != null && tablePart.isSubPartitioned()) {
                leafId = tablePart.getSubPartDesc().getSubPartId(keyValues(tablePart.getSubPartDesc(),
                        tablePart.getSubPartColumns(), row), partId);
                if (!subsequentFromV4) {
                    return generatePartId(partId, leafId);
                }
            }
            return subsequentFromV4 && leafId != null ? tablePart.getPartIdTabletIdMap().get(leafId) : leafId;
        } catch (RuntimeException e) {
            log.debug("Calculate partition id failed. table: {}", tableEntry.getTableName(), e);
            return null;
        }
    }

    /**
     * The partition key columns' values by lower-case name: given by name, else the row's value at
     * the column's position; a generated column without a value is computed from its expression.
     */
    private Map<String, Object> rowValues(ObTablePart tablePart, Object[] values) {
        // Works on a copy, so values computed for one row never reach exprCacheMap.
        Map<String, Object> row = new HashMap<>(exprCacheMap);
        List<ObPartColumn> columns = new ArrayList<>(tablePart.getPartColumns());
        columns.addAll(tablePart.getSubPartColumns());
        for (ObPartColumn column : columns) {
            String name = column.getColumnName().toLowerCase(Locale.ROOT);
            int index = column.getColumnIndex();
            // A null row or a position outside it leaves the column absent unless an expression
            // computes it.
            if (!row.containsKey(name) && values != null && index >= 0 && index < values.length) {
                row.put(name, values[index]);
            }
        }
        // A second pass runs after every plain value is in, so an expression may refer to any
        // plain column whatever the column order.
        for (ObPartColumn column : columns) {
            String name = column.getColumnName().toLowerCase(Locale.ROOT);
            if (column.getColumnExpr() != null && row.get(name) == null) {
                row.put(name, evaluate(column.getColumnExpr(), row));
            }
        }
        return row;
    }

    /**
     * Key and Oracle-mode hash partitions take the columns' values in column order; the others the
     * values of their partition expression, one per item (e.g. "to_days(c1)" or "c1,c2").
     */
    private List<Object> keyValues(ObPartDesc desc, List<ObPartColumn> columns, Map<String, Object> row) {
        ObPartFuncType funcType = desc.getPartFuncType();
        List<Object> keys = new ArrayList<>();
        // && binds before ||, so this means key partitions, or hash partitions in Oracle mode; the
        // cast runs only once isHashPart holds.
        if (funcType.isKeyPart() || funcType.isHashPart() && ((ObHashPartDesc) desc).isOracleMode()) {
            for (ObPartColumn column : columns) {
                keys.add(row.get(column.getColumnName().toLowerCase(Locale.ROOT)));
            }
            return keys;
        }
        // Parentheses make "c1,c2" parse as one list expression; each text is parsed once and
        // shared by every thread.
        SQLExpr expr = parsedExprMap.computeIfAbsent(desc.getPartExpr(), e -> SQLUtils.toSQLExpr("(" + e + ")"));
        List<SQLExpr> items = expr instanceof SQLListExpr ? ((SQLListExpr) expr).getItems()
                : Collections.singletonList(expr);
        for (SQLExpr item : items) {
            keys.add(evaluate(item, row));
        }
        return keys;
    }

    /**
     * The visitor leaves its results on the expression's nodes, so one expression is evaluated by
     * one thread at a time.
     */
    private static Object evaluate(SQLExpr expr, Map<String, Object> row) {
        synchronized (expr) {
            // The old result is cleared first so that a result left by an earlier row is never
            // read as this one.
            expr.getAttributes().remove(SQLEvalVisitor.EVAL_VALUE);
            expr.accept(new ObPartEvalVisitor(row));
            Object value = expr.getAttributes().get(SQLEvalVisitor.EVAL_VALUE);
            if (value == null || value == SQLEvalVisitor.EVAL_ERROR) {
                throw new IllegalArgumentException("Cannot evaluate partition expression: " + expr);
            }
            return value;
        }
    }

    public TableEntry getTableEntry() {
        return tableEntry;
    }

    public boolean isPublicCloud() {
        return publicCloud;
    }

    public Map<String, Object> getExprCacheMap() {
        // Returns the live map: changes through it apply to later calculations.
        return exprCacheMap;
    }
}
