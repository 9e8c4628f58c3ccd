/*
 * Builds the partitioning clause of an index's DDL from catalog values held in its fields.
 * buildGrammar writes nothing without a locality. It writes only the keyword for a non-GLOBAL
 * index or a GLOBAL one with no partitions. Otherwise it writes PARTITION BY, an optional
 * SUBPARTITION BY, then each partition with its bound and, when composite, its sub-partitions.
 * Sub-partitions are found by partition name in indexSubPartitionMapping, so its keys must equal
 * the partition names in indexPartitions. Bounds come from buildValues, chosen by the prefix of
 * the partitioning type.
 */
package com.veldevel.tools.loaddump.schema;

import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.base.IGrammar;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Partitioning of an index. A LOCAL index is partitioned as its table, so only the keyword is
 * written; a GLOBAL index carries its own partitions, which are queried for it.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public abstract class AbstractIndexPartition extends AbstractOwnership implements IGrammar {

    private String partitioningType;
    private String subPartitioningType;
    private Integer partitionCount;
    private Integer defSubPartitionCount;
    private Integer partitioningKeyCount;
    private Integer subPartitioningKeyCount;
    /**
     * LOCAL or GLOBAL
     */
    private String locality;
    private String alignment;
    private String defTablespaceName;
    private String interval;
    /**
     * Partitions in position order
     */
    private final List<IndexPartitionItem> indexPartitions = new ArrayList<>();
    private final List<IndexPartitionColumn> indexPartitionColumns = new ArrayList<>();
    private final List<IndexPartitionColumn> indexSubPartitionColumns = new ArrayList<>();
    /**
     * partition name -> its sub-partitions
     */
    private final Map<String, List<IndexPartitionItem>> indexSubPartitionMapping = new LinkedHashMap<>();

    public AbstractIndexPartition(AbstractSchema schema) {
        super(schema);
    }

    /**
     * e.g. " GLOBAL\nPARTITION BY RANGE (`c1`)\n(\n\tPARTITION `p0` VALUES LESS THAN (100),...\n)",
     * or " LOCAL". A GLOBAL index without partitions gives " GLOBAL".
     */
    @Override
    public StringBuilder buildGrammar() throws UnsupportedGrammarException {
        StringBuilder sb = new StringBuilder(256);
        // A null or blank locality gives an empty builder, so the index definition gets no
        // partition text at all.
        if (StringUtils.isBlank(getLocality())) {
            return sb;
        }
        sb.append(" ").append(getLocality());
        // The comparison is exact and case-sensitive: "LOCAL", or any other text than "GLOBAL",
        // stops right after the keyword.
        if (!"GLOBAL".equals(getLocality()) || CollectionUtils.isEmpty(getIndexPartitions())) {
            return sb;
        }
        sb.append("\nPARTITION BY ").append(getPartitioningType()).append(joinColumns(getIndexPartitionColumns()));
        // Computed once so the SUBPARTITION BY header and the per-partition sub-lists agree; with
        // a blank or "NONE" sub-type, mapped sub-partitions are not written.
        boolean composite = isCompositePartitioned();
        if (composite) {
            sb.append("\nSUBPARTITION BY ").append(getSubPartitioningType())
                    .append(joinColumns(getIndexSubPartitionColumns()));
        }
        sb.append("\n(");
        for (Iterator<IndexPartitionItem> iter = getIndexPartitions().iterator(); iter.hasNext(); ) {
            IndexPartitionItem item = iter.next();
            sb.append("\n\tPARTITION ").append(wrap(item.getPartitionName()))
                    .append(buildValues(getPartitioningType(), item.getHighValue()));
            // A partition with no entry in the mapping, or an empty list, is written without a
            // sub-partition block.
            List<IndexPartitionItem> subItems = getIndexSubPartitionMapping().get(item.getPartitionName());
            if (composite && CollectionUtils.isNotEmpty(subItems)) {
                sb.append("\n\t(");
                for (Iterator<IndexPartitionItem> subIter = subItems.iterator(); subIter.hasNext(); ) {
                    IndexPartitionItem subItem = subIter.next();
                    sb.append("\n\t\tSUBPARTITION ").append(wrap(subItem.getSubPartitionName()))
                            .append(buildValues(getSubPartitioningType(), subItem.getHighValue()));
                    // Commas go only between sub-partitions, never after the last one.
                    if (subIter.hasNext()) {
                        sb.append(",");
                    }
                }
                sb.append("\n\t)");
            }
            // Same rule for partitions: a comma only when another partition follows.
            if (iter.hasNext()) {
                sb.append(",");
            }
        }
        return sb.append("\n)");
    }

    public boolean isCompositePartitioned() {
        // "NONE" is treated like an unset sub-partitioning type.
        return StringUtils.isNotBlank(getSubPartitioningType()) && !"NONE".equals(getSubPartitioningType());
    }

    /**
     * The bound of a partition of the given type: RANGE gives " VALUES LESS THAN (v)", LIST
     * " VALUES IN (v)", HASH and KEY nothing.
     */
    protected String buildValues(String partitioningType, String highValue) {
        // A null type becomes empty and so matches neither prefix, giving no bound. startsWith
        // lets variants such as "RANGE COLUMNS" count as RANGE. For example, type "LIST" with high
        // value "1, 2" gives " VALUES IN (1, 2)".
        String type = StringUtils.defaultString(partitioningType);
        if (type.startsWith("RANGE")) {
            return " VALUES LESS THAN (" + highValue + ")";
        } else if (type.startsWith("LIST")) {
            return " VALUES IN (" + highValue + ")";
        }
        return EMPTY_STRING;
    }

    private StringBuilder joinColumns(List<IndexPartitionColumn> columns) {
        // Each key column name is quoted with wrap and joined with ", " in list order before
        // enclose is applied.
        return enclose(columns.stream().map(e -> wrap(e.getColumnName())).collect(Collectors.joining(", ")));
    }

    /**
     * A partition, or with a sub-partition name a sub-partition, of an index.
     */
    @Data
    public static class IndexPartitionItem {
        private String logging;
        private String interval;
        private String composite;
        private String highValue;
        private String parameters;
        private String compression;
        private String partitionName;
        private String subPartitionName;
        private String domidxOpstatus;
        private String tablespaceName;
        private Integer highValueLength;
        private Integer subPartitionCount;
        private Integer partitionPosition;
        private Integer subPartitionPosition;
    }

    /**
     * A partitioning key column; name is the index name.
     */
    @Data
    public static class IndexPartitionColumn {
        private String name;
        private String columnName;
        private Integer columnPosition;
    }
}
