/*
 * Holds the partition layout of one table: its level, the first- and second-level descriptors, the
 * columns of each level with their referenced forms, and maps from partition id to second-level
 * count, names and tablet id. It is filled through the add and set methods and then read. isValid
 * and isSubPartitioned work out their answers from the level and descriptors present at the time
 * of the call. The class only stores these values and does no routing itself.
 */
package com.veldevel.partition.metadata.desc;

import com.veldevel.partition.calculator.enums.ObPartLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @description: 描述分区信息的 Model
 */
public class ObTablePart {

    /**
     * 分区级别
     */
    private ObPartLevel level = ObPartLevel.UNKNOWN;

    /**
     * 一级分区规则
     */
    private ObPartDesc partDesc;

    /**
     * 二级分区规则
     */
    private ObPartDesc subPartDesc;

    /**
     * 一级分区对应的二级分区的个数
     */
    private Map<Long, Long> partIdSubNumMap;

    /**
     * 一级分区列
     */
    private List<ObPartColumn> partColumns = new ArrayList<>(1);

    /**
     * 带引用的一级分区列
     */
    private List<ObPartColumn> refPartColumns;

    /**
     * 二级分区列
     */
    private List<ObPartColumn> subPartColumns = new ArrayList<>(1);

    /**
     * 带引用的二级分区列
     */
    private List<ObPartColumn> refSubPartColumns;

    /**
     * 分区id对应的分区名
     */
    private Map<Long, Set<String>> partIdNameMap;

    /**
     * 分区id对应的tablet id
     */
    private Map<Long, Long> partIdTabletIdMap;

    public ObTablePart() {
        // The ref column lists and the sub-count and tablet maps start empty, but partIdNameMap
        // stays null until setPartIdNameMap is called.
        refPartColumns = new ArrayList<>(1);
        refSubPartColumns = new ArrayList<>(1);
        partIdSubNumMap = new HashMap<>(1);
        partIdTabletIdMap = new HashMap<>(1);
    }

    /**
     * 添加分区列
     *
     * @param column column
     */
    public void addPartColumn(ObPartColumn column) {
        // Appends in call order with no duplicate check, so column order follows the order of the
        // calls.
        this.partColumns.add(column);
    }

    /**
     * 添加带引用的分区列
     *
     * @param column column
     */
    public void addRefPartColumn(ObPartColumn column) {
        this.refPartColumns.add(column);
    }

    /**
     * 添加二级分区列
     *
     * @param column column
     */
    public void addSubPartColumn(ObPartColumn column) {
        this.subPartColumns.add(column);
    }

    /**
     * 添加带引用的二级分区列
     *
     * @param column column
     */
    public void addRefSubPartColumn(ObPartColumn column) {
        this.refSubPartColumns.add(column);
    }

    /**
     * 分区规则是否有效
     *
     * @return boolean
     */
    public boolean isValid() {
        // A two-level table needs a second-level descriptor, and every table needs a first-level
        // descriptor and a level whose index is at least LEVEL_ONE's. For example, LEVEL_TWO with
        // partDesc set but subPartDesc null gives false.
        return (this.getSubPartDesc() != null || this.getLevel() != ObPartLevel.LEVEL_TWO)
                && this.getPartDesc() != null
                && this.getLevel().getIndex() >= ObPartLevel.LEVEL_ONE.getIndex();
    }

    /**
     * 是否是二级分区表
     *
     * @return true 二级分区表; false 非二级分区表
     */
    public boolean isSubPartitioned() {
        // True for any level whose index is greater than that of LEVEL_ONE.
        return this.getLevel().getIndex() > ObPartLevel.LEVEL_ONE.getIndex();
    }

    @Override
    public String toString() {
        // The ref column lists and the id maps are not printed.
        StringBuilder sb = new StringBuilder();
        sb.append("ObTablePart [ ");
        sb.append("PartLevel: ").append(this.level);
        sb.append(", Part: ").append(this.partDesc);
        sb.append(", SubPart: ").append(this.subPartDesc);
        sb.append(", PartColumns: ").append(this.partColumns);
        sb.append(", SubPartColumns: ").append(this.subPartColumns);
        return sb.append(" ]").toString();
    }

    // ------------------------------
    // getter && setter
    // ------------------------------

    public ObPartLevel getLevel() {
        return level;
    }

    public void setLevel(ObPartLevel level) {
        this.level = level;
    }

    public ObPartDesc getPartDesc() {
        return partDesc;
    }

    public void setPartDesc(ObPartDesc partDesc) {
        this.partDesc = partDesc;
    }

    public ObPartDesc getSubPartDesc() {
        return subPartDesc;
    }

    public void setSubPartDesc(ObPartDesc subPartDesc) {
        this.subPartDesc = subPartDesc;
    }

    public Map<Long, Long> getPartIdSubNumMap() {
        return partIdSubNumMap;
    }

    public void setPartIdSubNumMap(Map<Long, Long> partIdSubNumMap) {
        // Stores the caller's map itself, so later changes made through either reference are seen
        // by both.
        this.partIdSubNumMap = partIdSubNumMap;
    }

    public List<ObPartColumn> getPartColumns() {
        return partColumns;
    }

    public void setPartColumns(List<ObPartColumn> partColumns) {
        this.partColumns = partColumns;
    }

    public List<ObPartColumn> getRefPartColumns() {
        return refPartColumns;
    }

    public void setRefPartColumns(List<ObPartColumn> refPartColumns) {
        this.refPartColumns = refPartColumns;
    }

    public List<ObPartColumn> getSubPartColumns() {
        return subPartColumns;
    }

    public void setSubPartColumns(List<ObPartColumn> subPartColumns) {
        this.subPartColumns = subPartColumns;
    }

    public List<ObPartColumn> getRefSubPartColumns() {
        return refSubPartColumns;
    }

    public void setRefSubPartColumns(List<ObPartColumn> refSubPartColumns) {
        this.refSubPartColumns = refSubPartColumns;
    }

    public Map<Long, Set<String>> getPartIdNameMap() {
        // Returns null when no name map has been set.
        return partIdNameMap;
    }

    public void setPartIdNameMap(Map<Long, Set<String>> partIdNameMap) {
        this.partIdNameMap = partIdNameMap;
    }

    public Map<Long, Long> getPartIdTabletIdMap() {
        return partIdTabletIdMap;
    }

    public void setPartIdTabletIdMap(Map<Long, Long> partIdTabletIdMap) {
        this.partIdTabletIdMap = partIdTabletIdMap;
    }
}
