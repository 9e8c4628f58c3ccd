/*
 * Describes one table, or one of its partitions, split into key ranges for reading, and turns
 * those ranges into SQL filter text and bound values. getPrimaryPlaceHolders and getPrimaryValues
 * walk rangeList in the same order. The i-th filter string therefore goes with
 * getPrimaryValues(i), whose start keys come before its end keys just as their placeholders do.
 * primaryCols supplies the compared column list in every filter, and the list-based constructor
 * derives it with comparedKeyCols.
 */
package com.veldevel.tools.loaddump.common.model;

import com.veldevel.tools.loaddump.common.constants.JdbcType;
import com.veldevel.tools.loaddump.utils.ArrayUtils;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.utils.Lists;

public class TableRangeInfo {
    private String tableName;
    /**
     * Each pair holds the exclusive start keys and the inclusive end keys of one range; an empty
     * side leaves that end of the range open.
     */
    private List<Pair<RangeKey[], RangeKey[]>> rangeList;
    private String partitionName;
    private String primaryCols;

    public TableRangeInfo(String tableName) {
        this(tableName, null);
    }

    public TableRangeInfo(String tableName, String partitionName) {
        // The cast selects the constructor whose primaryCols is a String, since a bare null would
        // match both four-argument constructors.
        this(tableName, null, (String) null, partitionName);
    }

    public TableRangeInfo(String tableName, List<Pair<RangeKey[], RangeKey[]>> rangeList, String primaryCols,
            String partitionName) {
        this.tableName = tableName;
        this.rangeList = rangeList;
        this.primaryCols = primaryCols;
        this.partitionName = partitionName;
    }

    /**
     * Takes the split key as (wrapped column, data type) pairs, in key order, compared as
     * comparedKeyCols gives it; columns quoted with backticks count as MySQL mode.
     */
    public TableRangeInfo(String tableName, List<Pair<RangeKey[], RangeKey[]>> rangeList,
            List<Pair<String, String>> wrappedKeyCols2DataType, String partitionName) {
        // MySQL mode is chosen only when every wrapped column starts with a backtick, so a single
        // unquoted column makes the whole key use raw-column comparison.
        this(tableName, rangeList, comparedKeyCols(wrappedKeyCols2DataType,
                wrappedKeyCols2DataType.stream().allMatch(e -> e.getLeft().startsWith("`"))), partitionName);
    }

    /**
     * The split key as the bound queries and the range filters compare it, from (wrapped column,
     * data type) pairs in key order. In MySQL mode a binary key column is compared as hex(col),
     * since its bound values are hex text; Oracle mode compares the raw column. A null type counts
     * as not binary.
     */
    public static String comparedKeyCols(List<Pair<String, String>> wrappedKeyCols2DataType, boolean mysqlMode) {
        // Example: [(`id`, a type isBinaryType rejects), (`k`, a type it accepts)] gives
        // `id`,hex(`k`) in MySQL mode and `id`,`k` otherwise.
        return wrappedKeyCols2DataType.stream()
                .map(e -> mysqlMode && e.getRight() != null && JdbcType.isBinaryType(e.getRight())
                        ? "hex(" + e.getLeft() + ")"
                        : e.getLeft())
                .collect(Collectors.joining(","));
    }

    public boolean isPartitioned() {
        return StringUtils.isNotEmpty(partitionName);
    }

    public boolean hasPrimary() {
        return CollectionUtils.isNotEmpty(rangeList);
    }

    /**
     * Builds one filter per range, in rangeList order; the list is empty when there are no ranges.
     */
    public List<StringBuilder> getPrimaryPlaceHolders() {
        List<StringBuilder> list = Lists.newArrayList();
        if (!this.hasPrimary()) {
            return list;
        }
        for (Pair<RangeKey[], RangeKey[]> range : rangeList) {
            RangeKey[] startValues = range.getLeft();
            RangeKey[] endValues = range.getRight();
            StringBuilder sb = new StringBuilder(128);
            boolean hasStartValues = ArrayUtils.isNotEmpty(startValues);
            boolean hasEndValues = ArrayUtils.isNotEmpty(endValues);
            // Row-value comparison: with primaryCols `a`,`b` and start placeholders p1,p2 this
            // gives (`a`,`b`)>(p1,p2), which excludes the start key itself while the end bound
            // below includes its key.
            if (hasStartValues) {
                sb.append("(").append(this.primaryCols).append(")>(");
                sb.append(Stream.of(startValues).map(RangeKey::getPlaceHolder).collect(Collectors.joining(",")))
                        .append(")");
            }
            if (hasStartValues && hasEndValues) {
                sb.append(" AND ");
            }
            if (hasEndValues) {
                sb.append("(").append(this.primaryCols).append(")<=(");
                sb.append(Stream.of(endValues).map(RangeKey::getPlaceHolder).collect(Collectors.joining(",")))
                        .append(")");
            }
            // A range with both sides empty still adds an empty builder, which keeps list
            // positions aligned with getPrimaryValues.
            list.add(sb);
        }
        return list;
    }

    /**
     * Returns the values for the index-th filter, start keys then end keys; for example, 2 start
     * keys and 2 end keys give a 4-element array in that order. index must be a valid rangeList
     * position.
     */
    public RangeKey[] getPrimaryValues(int index) {
        if (hasPrimary()) {
            RangeKey[] startValues = rangeList.get(index).getLeft();
            RangeKey[] endValues = rangeList.get(index).getRight();
            int startLen = ArrayUtils.isEmpty(startValues) ? 0 : startValues.length;
            int endLen = ArrayUtils.isEmpty(endValues) ? 0 : endValues.length;
            RangeKey[] objects = new RangeKey[startLen + endLen];
            if (startLen > 0) {
                System.arraycopy(startValues, 0, objects, 0, startLen);
            }
            if (endLen > 0) {
                System.arraycopy(endValues, 0, objects, startLen, endLen);
            }
            return objects;
        } else {
            // With no ranges there are no bound values, which matches the empty filter list.
            return new RangeKey[0];
        }
    }

    public TableRangeInfo() {}

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<Pair<RangeKey[], RangeKey[]>> getRangeList() {
        return rangeList;
    }

    public void setRangeList(
            List<Pair<RangeKey[], RangeKey[]>> rangeList) {
        this.rangeList = rangeList;
    }

    public String getPartitionName() {
        return partitionName;
    }

    public void setPartitionName(String partitionName) {
        this.partitionName = partitionName;
    }

    public String getPrimaryCols() {
        return primaryCols;
    }

    public void setPrimaryCols(String primaryCols) {
        this.primaryCols = primaryCols;
    }
}
