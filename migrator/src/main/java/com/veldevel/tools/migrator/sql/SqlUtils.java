/*
 * Builds SQL text fragments and binds JDBC parameters for copying table rows. It covers sharded
 * table names, column lists, key range or equality predicates, placeholder lists, upsert update
 * lists and batched IN conditions. It also binds Row values to a PreparedStatement and reformats
 * date strings. Every key predicate flows the same way: a public method picks column indexes
 * (either one index, or 0 to count-1 of the key) and a comparison kind, then passes them to
 * getKeyExpr or getOracleKeyExpr. Those check the metadata, return "" for a null or isNull key,
 * and render each value through the SqlBuilder chosen by the table's database type. The only
 * shared state is the compiled regex.
 */
package com.veldevel.tools.migrator.sql;

import com.veldevel.tools.migrator.common.element.Column;
import com.veldevel.tools.migrator.common.element.DataType;
import com.veldevel.tools.migrator.common.element.PrimaryKey;
import com.veldevel.tools.migrator.common.element.TimeColumn;
import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.exception.DefinedException;
import com.veldevel.tools.migrator.common.exception.UnExpectedException;
import com.veldevel.tools.migrator.common.meta.ColumnMeta;
import com.veldevel.tools.migrator.common.meta.TableMeta;
import com.veldevel.tools.migrator.core.builder.AbstractSqlBuilder;
import com.veldevel.tools.migrator.core.builder.OracleSqlBuilder;
import com.veldevel.tools.migrator.core.builder.SqlBuilderFactory;
import com.veldevel.tools.migrator.core.data.Row;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlUtils {

    /**
     * Comparison kind for key predicates: LESS_THAN and GREATER_THAN become inclusive or strict
     * according to key.isIncluded(), while EQUAL always renders "=".
     */
    enum ExprCondition {
        LESS_THAN, GREATER_THAN, EQUAL
    }

    /**
     * Group 1 is the lazy prefix before a '[', group 2 is the run of '#' inside the brackets, and
     * group 3 is everything after ']'. A bracket holding any other character, such as "[ab]", does
     * not match.
     */
    private static Pattern pattern = Pattern.compile("(.*?)\\[(#*?)\\](.*)");

    public static String getRealTableName(String tableName, Long tableIdx) {
        if (tableIdx == null) {
            // 表名中无需做shard
            return tableName;
        }
        // The name falls back unchanged unless it contains a bracketed run of '#' characters.
        Matcher matcher = pattern.matcher(tableName);
        if (matcher == null || !matcher.find() || matcher.groupCount() < 3) {
            // 表名不匹配分表配置, 直接返回原表
            return tableName;
        }
        // The padding width is the number of '#' characters, so "order_[###]_t" with index 7 gives
        // "%s%03d%s" and then "order_007_t". An index wider than the run is printed in full, so
        // 1234 gives "order_1234_t".
        String tableFormat = "%s%0" + matcher.group(2).length() + "d%s";
        return String.format(tableFormat, matcher.group(1), tableIdx, matcher.group(3));
    }

    /**
     * Joins the names, each wrapped in backticks, with ", " between them: [id, name] gives "`id`,
     * `name`", and an empty list gives "".
     */
    public static String getColumnListStr(List<ColumnMeta> cols) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            sb.append(String.format("%s`%s`", i == 0 ? "" : ", ", cols.get(i).getName()));
        }
        return sb.toString();
    }

    /**
     * Same joining as getColumnListStr, but names are written without backticks, exactly as
     * stored.
     */
    public static String getOracleColumnListStr(List<ColumnMeta> cols) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            sb.append(String.format("%s%s", i == 0 ? "" : ", ",
                    cols.get(i).getName()));
        }
        return sb.toString();
    }

    /**
     * Builds an equality on a single key column. colIdx indexes both the table's sorted primary
     * column metas and the key's own columns, so the two must list columns in the same order.
     */
    public static String getEqualColumnCondition(TableMeta tableMeta, PrimaryKey key, int colIdx) {
        ArrayList<Integer> colIdxs = new ArrayList<>();
        colIdxs.add(colIdx);
        return getKeyExpr(tableMeta, key, colIdxs, ExprCondition.EQUAL);
    }

    /**
     * The lower bound maps to GREATER_THAN, and key.isIncluded() decides between ">=" and ">".
     */
    public static String getMinColumnCondition(TableMeta tableMeta, PrimaryKey minKey, int colIdx) {
        ArrayList<Integer> colIdxs = new ArrayList<>();
        colIdxs.add(colIdx);
        return getKeyExpr(tableMeta, minKey, colIdxs, ExprCondition.GREATER_THAN);
    }

    /**
     * The upper bound maps to LESS_THAN, and key.isIncluded() decides between "<=" and "<".
     */
    public static String getMaxColumnCondition(TableMeta tableMeta, PrimaryKey maxKey, int colIdx) {
        ArrayList<Integer> colIdxs = new ArrayList<>();
        colIdxs.add(colIdx);
        return getKeyExpr(tableMeta, maxKey, colIdxs, ExprCondition.LESS_THAN);
    }

    public static String getMinkeyCondition(TableMeta tableMeta, PrimaryKey minKey) {
        return getKeyCondition(tableMeta, minKey, ExprCondition.GREATER_THAN);
    }

    public static String getMaxkeyCondition(TableMeta tableMeta, PrimaryKey maxKey) {
        return getKeyCondition(tableMeta, maxKey, ExprCondition.LESS_THAN);
    }

    /**
     * Selects every key column 0 to count-1. A null key leaves colIdxs null, but getKeyExpr
     * returns "" before it reads the list, so the null list is never iterated.
     */
    private static String getKeyCondition(TableMeta tableMeta, PrimaryKey key, ExprCondition exprCondition) {
        ArrayList<Integer> colIdxs = null;
        if (key != null) {
            colIdxs = new ArrayList<>();
            for (int i = 0; i < key.getColumnCount(); i++) {
                colIdxs.add(i);
            }
        }
        return getKeyExpr(tableMeta, key, colIdxs, exprCondition);
    }

    public static String getOracleEqualColumnCondition(TableMeta tableMeta, PrimaryKey key,
                                                       int colIdx) {
        ArrayList<Integer> colIdxs = new ArrayList<>();
        colIdxs.add(colIdx);
        return getOracleKeyExpr(tableMeta, key, colIdxs, ExprCondition.EQUAL);
    }

    public static String getOracleMinColumnCondition(TableMeta tableMeta, PrimaryKey minKey,
                                                     int colIdx) {
        ArrayList<Integer> colIdxs = new ArrayList<>();
        colIdxs.add(colIdx);
        return getOracleKeyExpr(tableMeta, minKey, colIdxs, ExprCondition.GREATER_THAN);
    }

    public static String getOracleMaxColumnCondition(TableMeta tableMeta, PrimaryKey maxKey,
                                                     int colIdx) {
        ArrayList<Integer> colIdxs = new ArrayList<>();
        colIdxs.add(colIdx);
        return getOracleKeyExpr(tableMeta, maxKey, colIdxs, ExprCondition.LESS_THAN);
    }

    public static String getOracleMinkeyCondition(TableMeta tableMeta, PrimaryKey minKey) {
        return getOracleKeyCondition(tableMeta, minKey, ExprCondition.GREATER_THAN);
    }

    public static String getOracleMaxKeyCondition(TableMeta tableMeta, PrimaryKey maxKey) {
        return getOracleKeyCondition(tableMeta, maxKey, ExprCondition.LESS_THAN);
    }

    /**
     * Oracle counterpart of getKeyCondition, with the same index selection and the same handling
     * of a null key.
     */
    public static String getOracleKeyCondition(TableMeta tableMeta, PrimaryKey key,
                                               ExprCondition exprCondition) {
        ArrayList<Integer> colIdxs = null;
        if (key != null) {
            colIdxs = new ArrayList<>();
            for (int i = 0; i < key.getColumnCount(); i++) {
                colIdxs.add(i);
            }
        }
        return getOracleKeyExpr(tableMeta, key, colIdxs, exprCondition);
    }

    /**
     * 根据条件表达式获取主键条件子句
     *
     * @param tableMeta     表信息
     * @param key           主键
     * @param colIdxs       主键列序号
     * @param exprCondition 条件表达式
     * @return 主键条件子句
     */
    private static String getKeyExpr(TableMeta tableMeta, PrimaryKey key, ArrayList<Integer> colIdxs,
                                     ExprCondition exprCondition) {
        if (tableMeta == null) {
            throw new UnExpectedException("table Meta should not be null here");
        }
        // An absent or null-valued key yields an empty string, so callers must handle a missing
        // bound by omitting the clause.
        if (key == null || key.isNull()) {
            return "";
        }

        // A key may carry fewer columns than the table's primary key, but never more, because each
        // key index is also used to look up a column name.
        if (tableMeta.getSortedPrimaryColumnMetas().size() < key.getColumnCount()) {
            throw new UnExpectedException("table meta column count should not less than key column count");
        }

        // Writes the column side as a tuple, for example " (a, b )", in the order given by
        // colIdxs.
        StringBuilder builder = new StringBuilder();
        builder.append(" (");
        for (int i = 0; i < colIdxs.size(); i++) {
            if (i == 0) {
                builder.append(tableMeta.getSortedPrimaryColumnMetas().get(colIdxs.get(i)).getName());
            } else {
                builder.append(", ").append(tableMeta.getSortedPrimaryColumnMetas().get(colIdxs.get(i)).getName());
            }
        }
        builder.append(" )");

        switch (exprCondition) {
            case LESS_THAN:
                if (key.isIncluded()) {
                    builder.append(" <= ");
                } else {
                    builder.append(" < ");
                }
                break;
            case GREATER_THAN:
                if (key.isIncluded()) {
                    builder.append(" >= ");
                } else {
                    builder.append(" > ");
                }
                break;
            case EQUAL:
                builder.append(" = ");
                break;
            default:
                // do nothing
        }

        builder.append(" (");
        // Values are rendered by the builder for the table's database type, so literal quoting and
        // conversion follow that database. With columns a and b and an inclusive lower key, the
        // result is " (a, b ) >=  (va, vb )", where va and vb are whatever getSqlString returns.
        AbstractSqlBuilder sqlBuilder = SqlBuilderFactory.getSqlBuilder(tableMeta.getDataBaseType());
        for (int i = 0; i < colIdxs.size(); i++) {
            if (i == 0) {
                builder.append(sqlBuilder.getSqlString(key.getPrimaryKeyColumn(colIdxs.get(i))));
            } else {
                builder.append(", ").append(sqlBuilder.getSqlString(key.getPrimaryKeyColumn(colIdxs.get(i))));
            }
        }
        builder.append(" )");

        return builder.toString();
    }

    /**
     * 根据条件表达式获取主键条件子句 (oracle)
     *
     * @param tableMeta     表信息
     * @param key           主键
     * @param colIdxs       主键列序号
     * @param exprCondition 条件表达式
     * @return 主键条件子句
     */
    private static String getOracleKeyExpr(TableMeta tableMeta, PrimaryKey key, ArrayList<Integer> colIdxs,
                                           ExprCondition exprCondition) {
        if (tableMeta == null) {
            throw new UnExpectedException("table Meta should not be null here");
        }
        if (key == null || key.isNull()) {
            return "";
        }
        if (tableMeta.getSortedPrimaryColumnMetas().size() < key.getColumnCount()) {
            throw new UnExpectedException("table meta column count should not less than key column count");
        }
        String exprSql = "";
        // The Oracle form avoids tuple comparison: equality becomes an and-chain, and a range
        // becomes the expanded lexicographic or-chain.
        if (exprCondition == ExprCondition.EQUAL) {
            exprSql = resolveOraclePkEqual(tableMeta, key, colIdxs);
        } else {
            exprSql = resloveOraclePk(tableMeta, key, colIdxs, exprCondition);
        }
        return exprSql;
    }

    /**
     * (a,b) = (1,2) => (a = 1 and b = 2)
     *
     * @param tableMeta TableMeta
     * @param key       PrimaryKey
     * @param colIdxs   列序号
     * @return 查询字串
     */
    private static String resolveOraclePkEqual(TableMeta tableMeta, PrimaryKey key, ArrayList<Integer> colIdxs) {
        // Two columns a and b give " (a = va and b = vb )". An inclusive flag has no effect here.
        StringBuilder builder = new StringBuilder();
        AbstractSqlBuilder sqlBuilder = SqlBuilderFactory.getSqlBuilder(tableMeta.getDataBaseType());
        builder.append(" (");
        for (int i = 0; i < colIdxs.size(); i++) {
            if (i > 0) {
                builder.append(" and ");
            }
            builder.append(tableMeta.getSortedPrimaryColumnMetas().get(colIdxs.get(i)).getName());
            builder.append(" = ");
            builder.append(sqlBuilder.getSqlString(key.getPrimaryKeyColumn(colIdxs.get(i))));
        }
        builder.append(" )");
        return builder.toString();
    }


    /**
     * (a,b,c) >= (1,2,3) => ((a > 1) or (a = 1 and b > 2) or (a = 1 and b = 2 and c >= 3))
     * 多个主键的场景
     *
     * @param tableMeta     表信息
     * @param key           主键
     * @param colIdxs       列序号
     * @param exprCondition 条件
     * @return 列条件
     */
    private static String resloveOraclePk(TableMeta tableMeta, PrimaryKey key, ArrayList<Integer> colIdxs,
                                          ExprCondition exprCondition) {
        // Never called with EQUAL, since getOracleKeyExpr routes that case elsewhere, so the
        // default branch below appends no operator.
        StringBuilder builder = new StringBuilder();
        AbstractSqlBuilder sqlBuilder = SqlBuilderFactory.getSqlBuilder(tableMeta.getDataBaseType());
        builder.append(" (");

        // Group i fixes columns 0 to i-1 with "=" and compares column i. Only the last column may
        // use an inclusive operator, while earlier columns stay strict so no row is matched by two
        // groups.
        for (int i = 0; i < colIdxs.size(); i++) {
            builder.append("(");
            for (int j = 0; j <= i; j++) {
                if (i == j) {
                    builder.append(tableMeta.getSortedPrimaryColumnMetas().get(colIdxs.get(j)).getName());
                    switch (exprCondition) {
                        case LESS_THAN:
                            if (key.isIncluded() && j == colIdxs.size() - 1) {
                                builder.append(" <= ");
                            } else {
                                builder.append(" < ");
                            }
                            break;
                        case GREATER_THAN:
                            if (key.isIncluded() && j == colIdxs.size() - 1) {
                                builder.append(" >= ");
                            } else {
                                builder.append(" > ");
                            }
                            break;
                        default:
                            // do nothing
                    }
                    builder.append(sqlBuilder.getSqlString(key.getPrimaryKeyColumn(colIdxs.get(j))));
                    // Every group except the last is closed here and followed by " or ". The last
                    // group's ")" comes from the final " ))", which also closes the outer
                    // parenthesis. Tracing two columns with an inclusive lower bound gives " ((a >
                    // va) or (a = va and b >= vb ))", and one column gives " ((a >= va ))".
                    if (j < colIdxs.size() - 1) {
                        builder.append(")");
                        builder.append(" or ");
                    }
                } else {
                    builder.append(tableMeta.getSortedPrimaryColumnMetas().get(colIdxs.get(j)).getName());
                    builder.append(" = ");
                    builder.append(sqlBuilder.getSqlString(key.getPrimaryKeyColumn(colIdxs.get(j))));
                    builder.append(" and ");
                }
            }
        }
        builder.append(" ))");
        return builder.toString();
    }


    /**
     * Builds a parenthesised list of JDBC placeholders: 3 gives "(?,?,?)".
     */
    public static String getColumnRefList(int columnCount) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        for (int i = 0; i < columnCount; i++) {
            if (i < columnCount - 1) {
                builder.append("?,");
            } else {
                builder.append("?)");
            }
        }
        return builder.toString();
    }

    /**
     * Binds the row's columns in list order as parameters 1..n, because JDBC indexes are 1-based.
     * The statement's placeholders must follow the same column order and count.
     */
    public static void setPreparedStatement(PreparedStatement ps, Row row) throws SQLException {
        List<Column> columnList = row.getColumnList();
        for (int i =  0; i < columnList.size(); i ++) {
            setPsParam(ps, i + 1, columnList.get(i));
        }
    }


    public static void setPsParam(PreparedStatement ps, int index, Column column) throws SQLException {
        // NUMBER values are bound through a BigDecimal parsed from the string form, which keeps
        // exact precision. A non-numeric string makes the BigDecimal constructor throw
        // NumberFormatException, while a null string is bound as a DECIMAL null.
        switch (column.getType()) {
            case NUMBER:
                if (column.getString() == null) {
                    ps.setNull(index, Types.DECIMAL);
                } else {
                    BigDecimal bigDecimal = new BigDecimal(column.getString());
                    ps.setBigDecimal(index, bigDecimal);
                }
                break;
            case BYTES:
                // BYTES columns must hold a byte[] value, or the cast throws ClassCastException. A
                // null array is bound as a BINARY null.
                byte[] b = (byte[]) column.getValue();
                if (b == null) {
                    ps.setNull(index, Types.BINARY);
                } else {
                    ps.setBytes(index, b);
                }
                break;
            // Every other type is bound as its string form, leaving the driver or database to
            // convert it to the target column type.
            default:
                ps.setString(index, column.getString());
                break;
        }
    }

    /**
     * 获取columnlist string
     */
    public static String getColumnListString(TableMeta tableMeta) {
        // Lists every column of the table, not just the key, with each name in backticks and
        // separated by ", ".
        StringBuilder builder = new StringBuilder();
        List<ColumnMeta> columnMetas = tableMeta.getColumnMetas();
        for (int i = 0;i < columnMetas.size();i++) {
            if (i == 0) {
                builder.append(String.format("`%s`", columnMetas.get(i).getName()));
            } else {
                builder.append(String.format(", `%s`", columnMetas.get(i).getName()));
            }
        }
        return builder.toString();
    }


    /**
     *  on duplicate key update { 列1=values(列1), 列2=values(列2) }
     * @param tableMeta TableMeta
     * @return on duplicate key update的语句
     */
    public static String getOracleUpdateListString(TableMeta tableMeta) {
        // Only non-key columns are emitted, unquoted, as " name=values(name)," fragments. Columns
        // id (key), a and b give " a=values(a), b=values(b)".
        StringBuilder builder = new StringBuilder();
        List<ColumnMeta> columnMetas = tableMeta.getColumnMetas();
        for (ColumnMeta columnMeta : columnMetas) {
            if (!columnMeta.isPk()) {
                builder.append(" ").append(columnMeta.getName()).append("=values(")
                    .append(columnMeta.getName()).append("),");
            }
        }
        // Removes the trailing comma from the last fragment. A table whose columns are all key
        // columns returns "".
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) == ',') {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }


    /**
     *  on duplicate key update { `列1`=values(`列1`), `列2`=values(`列2`) }
     *
     * @param tableMeta TableMeta
     * @return on duplicate key update的语句
     */
    public static String getUpdateListString(TableMeta tableMeta) {
        // Same as the Oracle variant, but with backticks around the name: column a gives "
        // `a`=values(`a`)".
        StringBuilder builder = new StringBuilder();
        List<ColumnMeta> columnMetas = tableMeta.getColumnMetas();
        for (ColumnMeta columnMeta : columnMetas) {
            if (!columnMeta.isPk()) {
                builder.append(" `").append(columnMeta.getName()).append("`=values(`")
                        .append(columnMeta.getName()).append("`),");
            }
        }
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) == ',') {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }


    /**
     * 获取 in 查询条件
     * @param columnMetas 查询字段
     * @param batchSize 批大小
     * @return where条件字段, 例如: (C_ID,C_U_ID) in ((?,?),(?,?))
     */
    public static String getMultiGetCondition(List<ColumnMeta> columnMetas, int batchSize) {
        // The statement gets columns times batchSize placeholders, to be bound row by row. One
        // column id with batchSize 3 gives "(id) in ((?),(?),(?))".
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        for (int i = 0; i < columnMetas.size(); i++) {
            if (i != 0) {
                builder.append(",");
            }
            builder.append(columnMetas.get(i).getName());
        }
        builder.append(") in (");
        for (int i = 0; i < batchSize; i++) {
            if (i != 0) {
                builder.append(",");
            }
            builder.append("(");
            for (int j = 0; j < columnMetas.size(); j++) {
                if (j != 0) {
                    builder.append(",");
                }
                builder.append("?");
            }
            builder.append(")");
        }
        builder.append(")");
        return builder.toString();
    }


    public static String formatDateString(String dateString, String dateFormat) throws DefinedException {
        // The input must be in yyyyMMdd form. SimpleDateFormat is lenient by default, so an
        // out-of-range day or month rolls over into a later date instead of failing.
        SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyyMMdd");

        // parse 20201010 to date
        Date date;
        try {
            date = inputDateFormat.parse(dateString);
        } catch (ParseException e) {
            throw new DefinedException(ErrorType.INVALID_DATE_FORMAT, e.getMessage());
        }

        // get prefix until percent
        int startIndex = dateFormat.indexOf("%");
        if (-1 == startIndex) {
            throw new DefinedException(ErrorType.INVALID_DATE_FORMAT, "invalid date format: " + dateFormat);
        }
        String prefix = dateFormat.substring(0, startIndex);

        // convert %y, %m, %d in the rest to yyyy, MM, dd
        String formatString = dateFormat.substring(startIndex).toLowerCase();
        formatString = formatString.replace("%y", "yyyy");
        formatString = formatString.replace("%m", "MM");
        formatString = formatString.replace("%d", "dd");
        SimpleDateFormat outputDateFormat = new SimpleDateFormat(formatString);

        // format target date string
        return prefix + outputDateFormat.format(date);
    }

    /**
     * 格式化时间字符串
     *
     * @param dateString String
     * @param dateFormat String
     * @param dataType   DataType
     * @return String
     */
    public static String formatOracleDateString(String dateString, String dateFormat, DataType dataType) {
        // No parsing happens here: the raw string, format and type are wrapped in a TimeColumn,
        // and OracleSqlBuilder alone decides the rendered SQL text.
        TimeColumn strColumn = new TimeColumn(dataType, dateString, dateFormat);
        OracleSqlBuilder sqlBuilder = new OracleSqlBuilder();
        return sqlBuilder.getSqlString(strColumn);
    }
}
