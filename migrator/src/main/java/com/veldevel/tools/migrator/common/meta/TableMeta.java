/*
 * Holds one table's column and key metadata and builds cached column-list strings for SQL.
 * addColumnMeta numbers each new column and files key columns into the insertion-ordered key list.
 * The sorted key list is a separate field that addColumnMeta never fills, yet hasSamePk,
 * getPkColIdx and the key-list string read only that sorted list. Both list strings are built
 * once, on their first call, from the database type, so the type and the columns must be set
 * before that call.
 */
package com.veldevel.tools.migrator.common.meta;

import com.veldevel.tools.migrator.common.enums.DataBaseType;
import com.veldevel.tools.migrator.sql.SqlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * 表的元数据
 */
@Data
public class TableMeta {

    // 库名
    private String schema;
    // 表名
    private String name;
    // 表id
    private long tableId;
    // 列元数据列表
    private List<ColumnMeta> columnMetas;
    // 列元数据的映射，key为列名
    private Map<String, ColumnMeta> columnMetaMap;
    // 主键列元数据列表
    private List<ColumnMeta> primaryColumnMetas;
    // 排序后的主键列元数据列表
    private List<ColumnMeta> sortedPrimaryColumnMetas;
    private DataBaseType dataBaseType = DataBaseType.UNKNOWN;
    private String pkColumnListStr = null;
    private String columnListStr = null;

    // 本次SQL限制最大查询行限制
    private int readRowCountLimit = 0;
    // 本次写库语句包含的最大行数
    private int writeRowCountLimit = 0;

    public TableMeta() {
        this.columnMetas = new ArrayList<>(10);
        this.primaryColumnMetas = new ArrayList<>(3);
        this.columnMetaMap = new HashMap<>(50);
        this.sortedPrimaryColumnMetas = new ArrayList<>(3);
    }

    public void addColumnMeta(ColumnMeta columnMeta) {
        // The index is the list size before adding, so the first column gets 0. A repeated name
        // adds a second list entry but replaces the map entry.
        columnMeta.setColIdx(columnMetas.size());
        columnMetas.add(columnMeta);
        columnMetaMap.put(columnMeta.getName(), columnMeta);
        // A key index of -1 marks a non-key column.
        if (columnMeta.getPkColIdx() != -1) {
            primaryColumnMetas.add(columnMeta);
        }
    }

    public ColumnMeta getColumnMeta(String columnName) {
        // Exact-case HashMap lookup, whereas hasSamePk and getPkColIdx compare names ignoring
        // case.
        return columnMetaMap.get(columnName);
    }

    /**
     * 双检锁机制，获取主键字段列表的字符串表达，同时处理了oracle兼容模式下字符串处理的问题
     */
    public String getPkColumnListStr() {
        if (pkColumnListStr == null) {
            synchronized (this) {
                if (pkColumnListStr == null) {
                    // Oracle and its Oracle-mode variant use the Oracle builder, and every other
                    // type, UNKNOWN included, uses the generic one. The result is then cached, so
                    // a later change of type or key columns is not reflected.
                    if (DataBaseType.ORACLE == this.dataBaseType
                            || DataBaseType.OCEANBASE_ORACLE_MODE == this.dataBaseType) {
                        pkColumnListStr = SqlUtils.getOracleColumnListStr(getSortedPrimaryColumnMetas());
                    } else {
                        pkColumnListStr = SqlUtils.getColumnListStr(getSortedPrimaryColumnMetas());
                    }
                }
            }
        }
        return pkColumnListStr;
    }

    /**
     * 双检锁机制，获取字段列表的字符串表达
     */
    public String getColumnListStr() {
        if (columnListStr == null) {
            synchronized (this) {
                if (columnListStr == null) {
                    if (DataBaseType.ORACLE == this.dataBaseType
                            || DataBaseType.OCEANBASE_ORACLE_MODE == this.dataBaseType) {
                        columnListStr = SqlUtils.getOracleColumnListStr(getColumnMetas());
                    } else {
                        columnListStr = SqlUtils.getColumnListStr(getColumnMetas());
                    }
                }
            }
        }
        return columnListStr;
    }

    /**
     * The other version's name for the sorted primary key columns.
     */
    public List<ColumnMeta> getShardKeyColumns() {
        return getSortedPrimaryColumnMetas();
    }

    public int getPrimaryKeyCount() {
        // Counts the insertion-ordered key list from addColumnMeta, not the sorted list.
        return primaryColumnMetas.size();
    }

    /**
     * 判断是否相同主键，先判主键数量，然后主键名，需要保证主键的顺序
     */
    public boolean hasSamePk(TableMeta targetTableMeta) {
        boolean ret = false;
        List<ColumnMeta> targetSortedPkColumns = targetTableMeta.getSortedPrimaryColumnMetas();
        // 判断pk数量是否一致
        if (this.sortedPrimaryColumnMetas.size() == targetSortedPkColumns.size()) {
            // 判断pk名称是否一致
            int i = 0;
            for (; i < this.sortedPrimaryColumnMetas.size(); ++i) {
                // The comparison is by position and ignores case. [ID, NAME] against [id, name]
                // matches, but [ID, NAME] against [NAME, ID] breaks at index 0 and gives false;
                // two empty key lists match.
                if (!this.sortedPrimaryColumnMetas.get(i).getName().equalsIgnoreCase(targetSortedPkColumns.get(i).getName())) {
                    break;
                }
            }
            if (i == this.sortedPrimaryColumnMetas.size()) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 判断指定的列是否为主键列
     */
    public boolean isPkColumn(String columnName) {
        return getPkColIdx(columnName) != -1;
    }

    /**
     * 获取列在主键中的序号（考虑了联合主键）
     */
    public int getPkColIdx(String columnName) {
        // -1 表示不是主键列
        int ret = -1;
        if (null != columnName) {
            // There is no break, so the last case-insensitive match wins. The result is the
            // column's own key index, not its position in this list; null or unknown names give
            // -1.
            for (ColumnMeta columnMeta : this.sortedPrimaryColumnMetas) {
                if (columnMeta.getName().equalsIgnoreCase(columnName)) {
                    ret = columnMeta.getPkColIdx();
                }
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        // Prints only the name and the two column lists.
        return new ToStringBuilder(this).append("name", name)
                .append("column metas", columnMetas)
                .append("primary column metas", primaryColumnMetas)
                .toString();
    }
}
