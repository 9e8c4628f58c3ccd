/*
 * Builds the text of a PARTITION BY clause for a table group, with a SUBPARTITION BY clause added
 * when a valid subpartition is attached. buildGrammar first rewrites LIST and RANGE to their
 * COLUMNS forms for the OBORACLE_21 database type, and this rewrite changes the stored type
 * fields. It then picks one of three builders: a plain partition list, a template subpartition
 * clause followed by that partition list, or a list in which each partition carries its own nested
 * subpartitions. Each partition line is formatted through a per-type template from the parent's
 * template mapping.
 */
package com.veldevel.tools.loaddump.schema;

import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleTablePartition.OracleTablePartitionItem;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class TableGroupPartition extends AbstractTablePartition {

    /**
     * A LinkedHashSet keeps items in insertion order, and that order is the order partitions are
     * written in; items that are equal to one already held are dropped.
     */
    private final Collection<OracleTablePartitionItem> partitionItems = new LinkedHashSet<>();
    private String partitionType;
    /**
     * This value does two jobs: a value above zero is what makes the partition valid, and for KEY
     * and the COLUMNS types it is printed right after the type name.
     */
    private int partitionColumnNum;
    /**
     * Printed only for KEY and HASH, as "PARTITIONS n".
     */
    private int partitionCount;
    private TableGroupSubPartition tableGroupSubPartition;

    public TableGroupPartition(AbstractSchema schema) {
        super(schema);
    }

    @Override
    public StringBuilder buildGrammar() throws UnsupportedGrammarException {
        // A partition without columns adds no text, so the caller can append the result
        // unconditionally.
        if (!isValid()) {
            return new StringBuilder(0);
        }
        // Must run before the type is read. For example, under OBORACLE_21 a stored "RANGE"
        // becomes "RANGE COLUMNS", so the column count is then appended below.
        resolvePartType(this);
        String partType = getPartitionType();
        StringBuilder sb = new StringBuilder(512);
        sb.append("\nPARTITION BY ").append(partType);

        boolean isKey = "KEY".equals(partType);
        boolean isListColumns = "LIST COLUMNS".equals(partType);
        boolean isRangeColumns = "RANGE COLUMNS".equals(partType);
        if (isKey || isListColumns || isRangeColumns) {
            sb.append(" ").append(getPartitionColumnNum());
        }

        TableGroupSubPartition subPartition = getTableGroupSubPartition();
        if (subPartition != null && subPartition.isValid()) {
            resolvePartType(subPartition);
            sb.append("\nSUBPARTITION BY ").append(subPartition.getSubPartitionType());
            if (getTableGroupSubPartition().isDefinedByTemplate()) {
                return sb.append(buildSubPartitionWithinTemplate());
            } else {
                return sb.append(buildSubPartitionWithoutTemplate());
            }
        } else {
            return sb.append(buildPartitionDescription());
        }
    }

    /**
     * Only the OBORACLE_21 type is rewritten, and this partition's own database type decides it
     * even when the argument is the subpartition; every other type is left unchanged.
     */
    private void resolvePartType(AbstractTablePartition partition) {
        if (DbType.OBORACLE_21.getType().equals(getDbType().getType())) {
            if (partition instanceof TableGroupPartition) {
                TableGroupPartition part = (TableGroupPartition) partition;
                if ("LIST".equals(part.getPartitionType())) {
                    part.setPartitionType("LIST COLUMNS");
                } else if ("RANGE".equals(part.getPartitionType())) {
                    part.setPartitionType("RANGE COLUMNS");
                }
            } else if (partition instanceof TableGroupSubPartition) {
                TableGroupSubPartition subPart = (TableGroupSubPartition) partition;
                if ("LIST".equals(subPart.getSubPartitionType())) {
                    subPart.setSubPartitionType("LIST COLUMNS");
                } else if ("RANGE".equals(subPart.getSubPartitionType())) {
                    subPart.setSubPartitionType("RANGE COLUMNS");
                }
            }
        }
    }

    /**
     * For HASH with partitionCount 4 this yields "\nPARTITIONS 4" and no list. For LIST with two
     * items it yields "\n(\n\t<first>,\n\t<second>\n)". Any other type yields an empty builder,
     * and an empty item set gives "\n(\n)".
     */
    private StringBuilder buildPartitionDescription() {
        String partType = getPartitionType();
        boolean isKey = "KEY".equals(partType);
        boolean isHash = "HASH".equals(partType);
        StringBuilder sb = new StringBuilder(512);
        if (isKey || isHash) {
            sb.append("\nPARTITIONS ").append(getPartitionCount());
        }
        boolean isList = "LIST".equals(partType);
        boolean isRange = "RANGE".equals(partType);
        boolean isListColumns = "LIST COLUMNS".equals(partType);
        boolean isRangeColumns = "RANGE COLUMNS".equals(partType);
        if (isList || isListColumns || isRange || isRangeColumns) {
            String partFormat = getPartFormat();
            sb.append("\n(");
            Iterator<OracleTablePartitionItem> iter = getPartitionItems().iterator();
            while (iter.hasNext()) {
                sb.append("\n\t");
                OracleTablePartitionItem partItem = iter.next();
                String partName = wrap(partItem.getPartitionName());
                // Each template takes two arguments: the wrapped partition name, then the item's
                // high value.
                sb.append(String.format(partFormat, partName, partItem.getHighValue()));
                // A comma is added only when another item follows, so the last item has no
                // trailing comma.
                if (iter.hasNext()) {
                    sb.append(",");
                }
            }
            sb.append("\n)");
        }
        return sb;
    }

    private StringBuilder buildSubPartitionWithinTemplate() throws UnsupportedGrammarException {
        TableGroupSubPartition subPartition = getTableGroupSubPartition();
        String subPartType = subPartition.getSubPartitionType();
        StringBuilder sb = new StringBuilder(512);

        boolean isKey = "KEY".equals(subPartType);
        boolean isHash = "HASH".equals(subPartType);
        boolean isListColumns = "LIST COLUMNS".equals(subPartType);
        boolean isRangeColumns = "RANGE COLUMNS".equals(subPartType);

        // The subpartition column count goes right after the SUBPARTITION BY type, in the same way
        // as the partition's column count.
        if (isKey || isListColumns || isRangeColumns || isNewFeatureFrom32x()) {
            sb.append(" ").append(subPartition.getSubPartitionColumnNum());
        }
        // SUBPARTITIONS不是标准语法，子分区没有定义名称，因此使用 SUBPARTITIONS 来指名子分区的个数
        // 否则是 SUBPARTITION List | Range Subpartition_desc 这种定义方式
        if (isKey || isHash) {
            sb.append(" SUBPARTITIONS ").append(subPartition.getSubPartitionCount());
        } else {
            // For list and range subpartitions, the subpartition's own grammar supplies the
            // template body.
            sb.append(subPartition.buildGrammar());
        }
        // The top-level partition list comes after the subpartition template, so the template
        // applies to every partition.
        return sb.append(buildPartitionDescription());
    }

    private StringBuilder buildSubPartitionWithoutTemplate() throws UnsupportedGrammarException {
        TableGroupSubPartition subPartition = getTableGroupSubPartition();
        String subPartType = subPartition.getSubPartitionType();
        StringBuilder sb = new StringBuilder(512);

        boolean isKey = "KEY".equals(subPartType);
        boolean isListColumns = "LIST COLUMNS".equals(subPartType);
        boolean isRangeColumns = "RANGE COLUMNS".equals(subPartType);

        if (isKey || isListColumns || isRangeColumns || isNewFeatureFrom32x()) {
            sb.append(" ").append(subPartition.getSubPartitionColumnNum());
        }

        sb.append("\n(");
        String partFormat = getPartFormat();
        String subPartFormat = subPartition.getSubPartFormat();
        // Subpartitions are grouped by the position of their parent partition. Every partition
        // position must have an entry here, or map.get returns null and the iterator call fails.
        Map<Integer, List<OracleTablePartitionItem>> map = subPartition.getSubPartitionItemMapping();
        Iterator<OracleTablePartitionItem> iter = getPartitionItems().iterator();
        while (iter.hasNext()) {
            OracleTablePartitionItem partItem = iter.next();
            String partName = wrap(partItem.getPartitionName());
            int partId = partItem.getPartitionPosition();
            sb.append("\n\t");
            // Each partition line is followed by its own parenthesized subpartition block,
            // indented one tab deeper.
            sb.append(String.format(partFormat, partName, partItem.getHighValue()));
            sb.append("\n\t(");
            Iterator<OracleTablePartitionItem> siter = map.get(partId).iterator();
            while (siter.hasNext()) {
                OracleTablePartitionItem subPartItem = siter.next();
                String subPartName = wrap(subPartItem.getPartitionName());
                sb.append("\n\t\t");
                sb.append(String.format(subPartFormat, subPartName, subPartItem.getHighValue()));
                if (siter.hasNext()) {
                    sb.append(",");
                }
            }
            sb.append("\n\t)");
            // Commas separate partition blocks, just as they separate subpartitions inside each
            // block.
            if (iter.hasNext()) {
                sb.append(",");
            }
        }
        return sb.append("\n)");
    }

    @Override
    public String getQuotaCharacter() {
        DbType dbType = super.getDbType();
        // MySQL-type databases quote names with backticks; every other type, including a null
        // type, uses the parent's character.
        if (dbType != null && dbType.isMySqlType()) {
            return "`";
        }
        return super.getQuotaCharacter();
    }

    public boolean isValid() {
        return getPartitionColumnNum() > 0;
    }

    /**
     * Returns true only when the database type equals OBORACLE_322, the isPriorFrom check passes,
     * the subpartition type is HASH and the subpartition is not template-defined. The subpartition
     * must be non-null before this is called.
     */
    public boolean isNewFeatureFrom32x() {
        TableGroupSubPartition subPartition = getTableGroupSubPartition();
        boolean isNewFeature = DbType.OBORACLE_322.getType().equals(this.getDbType().getType());
        isNewFeature &= isNewFeature && DbType.OBORACLE_322.isPriorFrom(this.getDbType());
        isNewFeature &= "HASH".equals(subPartition.getSubPartitionType());
        return isNewFeature && !subPartition.isDefinedByTemplate();
    }

    public String getJdbcFieldName() {
        // List partitions read their bounds from part_list_val; every other type reads them from
        // part_high_bound_val.
        if ("LIST".equals(getPartitionType()) || "LIST COLUMNS".equals(getPartitionType())) {
            return "part_list_val";
        } else {
            return "part_high_bound_val";
        }
    }

    /**
     * 当分区类型不一致的时候，使用通用格式
     */
    public String getPartFormat() {
        // OBMYSQL_14 writes plain LIST partitions with the LIST COLUMNS template.
        if (DbType.OBMYSQL_14.getType().equals(getDbType().getType()) && "LIST".equals(getPartitionType())) {
            return super.getTablePartTemplateMapping().get("LIST COLUMNS");
        }
        // Under OBORACLE_21, resolvePartType has already turned "LIST" into "LIST COLUMNS", so
        // this lookup maps it back to the LIST template.
        if (DbType.OBORACLE_21.getType().equals(getDbType().getType()) && "LIST COLUMNS".equals(getPartitionType())) {
            return super.getTablePartTemplateMapping().get("LIST");
        }
        // Every other case uses the template stored under the partition type itself.
        return super.getTablePartTemplateMapping().get(getPartitionType());
    }
}
