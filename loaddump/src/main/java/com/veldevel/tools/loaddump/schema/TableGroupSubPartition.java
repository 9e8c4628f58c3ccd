/*
 * Holds one table group's sub-partition definition and renders it as a SUBPARTITION TEMPLATE
 * clause. buildGrammar writes output only when templates are present. It takes one format string
 * per sub-partition type from getSubPartFormat, which reads the inherited type-to-format mapping,
 * and fills it with each template's wrapped name and high bound. getQuotaCharacter switches to a
 * backtick for MySQL-family database types. getJdbcFieldName chooses which result column to read,
 * depending on whether the sub-partition type is a list type.
 */
package com.veldevel.tools.loaddump.schema;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleTablePartition.OracleTablePartitionItem;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleTablePartition.OracleTablePartitionTemplate;
import com.veldevel.tools.loaddump.utils.CollectionUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class TableGroupSubPartition extends AbstractTablePartition {
    /**
     * Used as the lookup key for getSubPartFormat and getJdbcFieldName, with values such as "LIST"
     * or "LIST COLUMNS" as the code compares them.
     */
    private String subPartitionType;
    /**
     * isValid treats any count above zero as a usable sub-partition definition.
     */
    private int subPartitionColumnNum;
    private int subPartitionCount;
    /**
     * A LinkedHashSet keeps templates in the order they were added, which becomes the order in the
     * emitted clause, and it drops entries that are equal. Lombok makes no setter for a final
     * field, so callers fill this collection through its getter.
     */
    private final Collection<OracleTablePartitionTemplate> subPartitionTemplates =
            new LinkedHashSet<OracleTablePartitionTemplate>();
    /**
     * Final for the same reason as the template set, so entries are added through the getter;
     * insertion order is kept per integer key.
     */
    private final Map<Integer, List<OracleTablePartitionItem>> subPartitionItemMapping =
            new LinkedHashMap<Integer, List<OracleTablePartitionItem>>();

    public TableGroupSubPartition(AbstractSchema schema) {
        super(schema);
    }

    @Override
    public StringBuilder buildGrammar() throws UnsupportedGrammarException {
        StringBuilder builder = new StringBuilder(512);
        // With no templates the empty builder is returned and no clause is emitted.
        if (isDefinedByTemplate()) {
            // The format is fetched before anything is appended, so an unknown type throws before
            // any partial text is built.
            String subPartFormat = getSubPartFormat();
            builder.append("\nSUBPARTITION TEMPLATE (");
            Iterator<OracleTablePartitionTemplate> iter = getSubPartitionTemplates().iterator();
            while (iter.hasNext()) {
                OracleTablePartitionTemplate subPartTemplate = iter.next();
                String subPartName = wrap(subPartTemplate.getSubPartitionName());
                // Each format receives two arguments, the wrapped name and the high bound, in that
                // order.
                builder.append("\n\t").append(String.format(subPartFormat, subPartName,
                        subPartTemplate.getHighBound()));
                // Commas go only between entries, so two templates a and b give "(\n\ta,\n\tb\n)"
                // with no trailing comma.
                if (iter.hasNext()) {
                    builder.append(",");
                }
            }
            builder.append("\n)");
        }
        return builder;
    }

    @Override
    public String getQuotaCharacter() {
        DbType dbType = super.getDbType();
        // A null dbType falls through to the inherited quote character.
        if (dbType != null && dbType.isMySqlType()) {
            return "`";
        } else {
            return super.getQuotaCharacter();
        }
    }

    public boolean isDefinedByTemplate() {
        return CollectionUtils.isNotEmpty(getSubPartitionTemplates());
    }

    public boolean isValid() {
        return getSubPartitionColumnNum() > 0;
    }

    public String getJdbcFieldName() {
        if ("LIST".equals(getSubPartitionType())
                || "LIST COLUMNS".equals(getSubPartitionType())) {
            return "sub_part_list_val";
        }
        return "sub_part_high_bound_val";
    }

    /**
     * Excluded from JSON serialization, so serializing this object does not run the lookup or its
     * exception.
     */
    @JsonIgnore
    public String getSubPartFormat() {
        // For the OBORACLE_21 type with "LIST COLUMNS", the "LIST" format is used and returned as
        // it is.
        if (DbType.OBORACLE_21.getType().equals(getDbType().getType())
                && "LIST COLUMNS".equals(getSubPartitionType())) {
            return super.getTableSubPartTemplateMapping().get("LIST");
        } else {
            String type = getSubPartitionType();
            String subPartitionTemplate = super.getTableSubPartTemplateMapping().get(type);
            // Covers both a missing key and an empty format string.
            if (StringUtils.isEmpty(subPartitionTemplate)) {
                throw new IllegalStateException("SubPartition template is not found by type: " + type);
            }
            return subPartitionTemplate;
        }
    }
}
