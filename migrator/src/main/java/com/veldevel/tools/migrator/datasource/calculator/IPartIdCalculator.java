/*
 * Declares how a partition id is computed, either from column values collected one at a time or
 * from a passed argument array.
 */
package com.veldevel.tools.migrator.datasource.calculator;

public interface IPartIdCalculator {
    boolean isPartitionKeyColumn(String column);
    
    void addColumn(String column, Object value);

    Long calculate();

    Long calculate(Object[] arguments);

    void clearColumns();
}
