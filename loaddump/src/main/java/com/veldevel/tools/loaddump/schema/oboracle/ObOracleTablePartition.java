/*
 * Renders the partitioning clause of an Oracle-mode table from catalog rows filled in beforehand:
 * the partition type and key columns, an optional interval, an optional sub-partitioning given
 * either as a template or as per-partition lists, and then the partition list itself. Catalog type
 * names are translated through partTypeMapping, and only RANGE, LIST and HASH are accepted; any
 * other type throws UnsupportedGrammarException before any text is built. Each partition or
 * sub-partition line comes from a format string looked up by its mapped type and filled with the
 * wrapped name and the bound. The nested classes carry the rows for partitions, template entries
 * and key columns.
 */
package com.veldevel.tools.loaddump.schema.oboracle;

import com.google.common.collect.Sets;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractTablePartition;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Partitioning of an Oracle-mode table, rendered as
 * {@code PARTITION BY ... [INTERVAL (...)] [SUBPARTITION BY ... [SUBPARTITION TEMPLATE (...)]] (...)}.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObOracleTablePartition extends AbstractTablePartition {

    /**
     * Checked after mapping; a catalog type missing from the mapping maps to null and is rejected
     * as well.
     */
    private static final Set<String> SUPPORTED_PARTITION_TYPES = Sets.newHashSet("RANGE", "LIST", "HASH");

    /**
     * Catalog name of the top-level type, translated by resolvePartitionType before it is written.
     */
    private String partitioningType;
    /**
     * Blank, null or NONE means the table is not composite-partitioned.
     */
    private String subPartitioningType;
    private Integer partitionCount;
    private Integer defSubPartitionCount;
    private Integer partitioningKeyCount;
    private Integer subPartitioningKeyCount;
    private String defCompression;
    private String defCompressFor;
    /**
     * the interval expression of an interval-partitioned table, e.g. NUMTOYMINTERVAL(1,'MONTH')
     */
    private String interval;
    private String defTablespaceName;
    /**
     * Partitions in position order
     */
    private final List<OracleTablePartitionItem> tablePartitions = new ArrayList<>();
    /**
     * Key columns in the order they are written inside PARTITION BY; the list order, not
     * columnPosition, decides it.
     */
    private final List<OracleTablePartitionColumn> tablePartitionColumns = new ArrayList<>();
    private final List<OracleTablePartitionColumn> tableSubPartitionColumns = new ArrayList<>();
    /**
     * The sub-partition template; when it is set, tableSubPartitionMapping is not queried.
     */
    private final List<OracleTablePartitionTemplate> tablePartitionTemplates = new ArrayList<>();
    /**
     * partition name -> its sub-partitions
     */
    private final Map<String, List<OracleTablePartitionItem>> tableSubPartitionMapping = new LinkedHashMap<>();

    public ObOracleTablePartition(ObOracleSchema schema) {
        super(schema);
    }

    @Override
    public StringBuilder buildGrammar() throws UnsupportedGrammarException {
        // Resolving first makes an unsupported type throw before the builder holds anything.
        String partType = resolvePartitionType(getPartitioningType());
        StringBuilder sb = new StringBuilder(512);
        sb.append("\nPARTITION BY ").append(partType).append(joinColumns(getTablePartitionColumns()));
        // The interval expression is enclosed as it stands after the keyword INTERVAL.
        if (StringUtils.isNotBlank(getInterval())) {
            sb.append(" INTERVAL").append(enclose(getInterval()));
        }
        boolean composite = isCompositePartitioned();
        // Stays null for a non-composite table; it is only read inside branches guarded by
        // composite, so String.format never gets a null format.
        String subPartFormat = null;
        if (composite) {
            String subPartType = resolvePartitionType(getSubPartitioningType());
            // One format serves both template lines and per-partition sub-partition lines, so both
            // share a layout for the sub-partition type.
            subPartFormat = getTableSubPartTemplateMapping().get(subPartType);
            sb.append("\nSUBPARTITION BY ").append(subPartType).append(joinColumns(getTableSubPartitionColumns()));
            // A template gives every partition the same sub-partitions, so when it is present the
            // per-partition lists below are not written.
            if (CollectionUtils.isNotEmpty(getTablePartitionTemplates())) {
                sb.append("\nSUBPARTITION TEMPLATE (");
                for (Iterator<OracleTablePartitionTemplate> iter = getTablePartitionTemplates().iterator();
                        iter.hasNext(); ) {
                    OracleTablePartitionTemplate template = iter.next();
                    sb.append("\n\t").append(String.format(subPartFormat, wrap(template.getSubPartitionName()),
                            template.getHighBound()));
                    sb.append(buildTablespace(template.getTablespaceName()));
                    // A comma goes between entries but not after the last, so the closing
                    // parenthesis follows a complete entry.
                    if (iter.hasNext()) {
                        sb.append(",");
                    }
                }
                sb.append("\n)");
            }
        }
        // Looked up by the mapped type, e.g. the format for RANGE fills in the partition name and
        // its bound such as 100 or MAXVALUE.
        String partFormat = getTablePartTemplateMapping().get(partType);
        // the partitions the server added for the interval are left to it
        List<OracleTablePartitionItem> partItems = getTablePartitions().stream()
                .filter(e -> !"YES".equals(e.getInterval())).collect(Collectors.toList());
        sb.append("\n(");
        for (Iterator<OracleTablePartitionItem> iter = partItems.iterator(); iter.hasNext(); ) {
            OracleTablePartitionItem partItem = iter.next();
            sb.append("\n\t").append(String.format(partFormat, wrap(partItem.getPartitionName()),
                    partItem.getHighValue()));
            sb.append(buildTablespace(partItem.getTablespaceName()));
            // Looked up by partition name; null when the partition has no sub-partitions recorded.
            List<OracleTablePartitionItem> subPartItems =
                    getTableSubPartitionMapping().get(partItem.getPartitionName());
            // Per-partition sub-partitions appear only for a composite table without a template
            // and only when this partition has some; otherwise the partition line stands alone.
            if (composite && CollectionUtils.isEmpty(getTablePartitionTemplates())
                    && CollectionUtils.isNotEmpty(subPartItems)) {
                sb.append("\n\t(");
                for (Iterator<OracleTablePartitionItem> subIter = subPartItems.iterator(); subIter.hasNext(); ) {
                    OracleTablePartitionItem subPartItem = subIter.next();
                    sb.append("\n\t\t").append(String.format(subPartFormat,
                            wrap(subPartItem.getSubPartitionName()), subPartItem.getHighValue()));
                    sb.append(buildTablespace(subPartItem.getTablespaceName()));
                    if (subIter.hasNext()) {
                        sb.append(",");
                    }
                }
                sb.append("\n\t)");
            }
            if (iter.hasNext()) {
                sb.append(",");
            }
        }
        // Closes the partition list; with every partition filtered out as an interval one the list
        // is written empty.
        return sb.append("\n)");
    }

    /**
     * subPartitioningType HASH gives true; null, an empty or blank string, or NONE give false.
     */
    public boolean isCompositePartitioned() {
        return StringUtils.isNotBlank(getSubPartitioningType()) && !"NONE".equals(getSubPartitioningType());
    }

    /**
     * Maps the catalog type through partTypeMapping; only RANGE, LIST and HASH can be written.
     */
    private String resolvePartitionType(String type) throws UnsupportedGrammarException {
        String partType = getPartTypeMapping().get(type);
        if (!SUPPORTED_PARTITION_TYPES.contains(partType)) {
            // The message names the catalog type as it was read, since the mapped value may be
            // null.
            throw new UnsupportedGrammarException(getOriginSchemaObjectName(),
                    "The table partition type: " + type + " is unsupported");
        }
        return partType;
    }

    private StringBuilder joinColumns(List<OracleTablePartitionColumn> columns) {
        // Each key column name is wrapped, the names are joined with ", " and the whole list is
        // enclosed.
        return enclose(columns.stream().map(e -> wrap(e.getColumnName())).collect(Collectors.joining(", ")));
    }

    private String buildTablespace(String tablespaceName) {
        // Blank or null gives EMPTY_STRING, so the line carries no TABLESPACE clause.
        return StringUtils.isBlank(tablespaceName) ? EMPTY_STRING : " TABLESPACE " + wrap(tablespaceName);
    }

    /**
     * A partition, or with a sub-partition name a sub-partition, of a table; tablegroups use it
     * for their partitions too.
     */
    @Data
    public static class OracleTablePartitionItem {
        private String tableName;
        /**
         * Written on a partition line and used as the key into tableSubPartitionMapping.
         */
        private String partitionName;
        /**
         * Written instead of partitionName on sub-partition lines, both in the per-partition lists
         * and for tablegroups.
         */
        private String subPartitionName;
        /**
         * the bound, e.g. 100 or MAXVALUE for RANGE and 'a', 'b' for LIST
         */
        private String highValue;
        private Integer highValueLength;
        private Integer subPartitionCount;
        private Integer partitionPosition;
        private String parentTablePartition;
        private String logging;
        /**
         * YES for a partition the server created for the interval
         */
        private String interval;
        private String composite;
        private String compression;
        private String compressFor;
        private String tablespaceName;
    }

    /**
     * A sub-partition of the SUBPARTITION TEMPLATE
     */
    @Data
    public static class OracleTablePartitionTemplate {
        /**
         * Bound text of a template entry, filled into the same format as a sub-partition's
         * highValue.
         */
        private String highBound;
        private String subPartitionName;
        private Integer subPartitionPosition;
        private String tablespaceName;
    }

    /**
     * A partitioning key column; name is the table name.
     */
    @Data
    public static class OracleTablePartitionColumn {
        private String name;
        /**
         * Wrapped and joined into the key list of PARTITION BY or SUBPARTITION BY.
         */
        private String columnName;
        /**
         * The written order follows the list the entry sits in, not this position.
         */
        private Integer columnPosition;
    }
}
