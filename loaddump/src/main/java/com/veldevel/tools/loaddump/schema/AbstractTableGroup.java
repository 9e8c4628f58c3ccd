/*
 * Holds a table group's settings (id, locality, primary zone, binding, comment, partition level
 * and partition description) and renders its option and partition clauses as text. Lombok
 * generates the accessors, and an equals/hashCode that also covers the inherited ownership state.
 */
package com.veldevel.tools.loaddump.schema;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.base.IDefiner;
import com.veldevel.tools.loaddump.schema.base.IDelimiter;
import com.veldevel.tools.loaddump.utils.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public abstract class AbstractTableGroup extends AbstractOwnership implements IDefiner, IDelimiter {

    private long tableGroupId;

    private String locality;

    private String primaryZone;

    private int partLevel;

    private String binding;

    private String comment;

    /**
     * Defaults to 1 whichever constructor is used.
     */
    private int isSubPartTemplate = 1;

    private TableGroupPartition tableGroupPartition;

    public AbstractTableGroup(AbstractSchema schema) {
        super(schema);
    }

    protected StringBuilder buildTableGroupOptions() {
        StringBuilder sb = new StringBuilder(128);
        // A non-blank binding returns at once, so primary zone and locality are left out whenever
        // binding is set; each option starts on its own line.
        if (StringUtils.isNotBlank(this.getBinding())) {
            return sb.append("\nBINDING=").append(this.getBinding());
        }
        if (StringUtils.isNotBlank(this.getPrimaryZone())) {
            sb.append("\nPRIMARY_ZONE=").append(this.getPrimaryZone());
        }
        if (StringUtils.isNotBlank(this.getLocality())) {
            // Locality is wrapped in single quotes, while primary zone is written bare.
            sb.append("\nLOCALITY='").append(this.getLocality()).append("'");
        }
        return sb;
    }

    protected StringBuilder buildTablePartitionOption() throws UnsupportedGrammarException {
        TableGroupPartition tableGroupPartition = this.getTableGroupPartition();
        // Without a partition description an empty builder is returned, so the result can always
        // be appended.
        if (tableGroupPartition == null) {
            return new StringBuilder(0);
        }
        return tableGroupPartition.buildGrammar();
    }

    /**
     * Left out of JSON serialization, so writing an instance that has no partition does not throw.
     */
    @JsonIgnore
    public TableGroupSubPartition getTableGroupSubPartition() {
        if (tableGroupPartition == null) {
            throw new IllegalArgumentException("The tablegroup partition description is null");
        }
        return tableGroupPartition.getTableGroupSubPartition();
    }
}
