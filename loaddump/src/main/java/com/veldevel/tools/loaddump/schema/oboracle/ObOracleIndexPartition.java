package com.veldevel.tools.loaddump.schema.oboracle;

import com.veldevel.tools.loaddump.schema.AbstractIndexPartition;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Partitioning of an Oracle-mode index, written after the index's column list.
 */
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObOracleIndexPartition extends AbstractIndexPartition {

    public ObOracleIndexPartition(ObOracleSchema schema) {
        super(schema);
    }

    /**
     * Oracle lists the values of a LIST partition without IN.
     */
    @Override
    protected String buildValues(String partitioningType, String highValue) {
        // For example, a high value of 'a', 'b' gives " VALUES ('a', 'b')". Every other type is
        // written in the parent's form.
        if ("LIST".equals(partitioningType)) {
            return " VALUES (" + highValue + ")";
        }
        return super.buildValues(partitioningType, highValue);
    }
}
