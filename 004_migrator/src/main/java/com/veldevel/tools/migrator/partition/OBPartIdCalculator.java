/*
 * Adapts the library's OceanBase partition-id calculator to IPartIdCalculator. Callers add
 * partition-key values through addColumn, then call calculate(), and clearColumns empties the
 * expression cache map. A non-partitioned table has no key columns and always gets id 0.
 */
package com.veldevel.tools.migrator.partition;

import com.veldevel.partition.calculator.ObPartIdCalculator;
import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.partition.metadata.desc.ObPartColumn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * oceanbase分区计算
 * @.notThreadSafe.
 */
public class OBPartIdCalculator extends ObPartIdCalculator implements IPartIdCalculator {
    private static final Logger log = LoggerFactory.getLogger(OBPartIdCalculator.class);

    public OBPartIdCalculator(TableEntry tableEntry) {
        super(tableEntry);
    }

    public OBPartIdCalculator(boolean isPublicVersion, TableEntry tableEntry) {
        super(isPublicVersion, tableEntry);
    }

    public OBPartIdCalculator(boolean isPublicVersion, TableEntry tableEntry, boolean supportSubsequentFromV4) {
        super(isPublicVersion, tableEntry, supportSubsequentFromV4);
    }

    @Override
    public boolean isPartitionKeyColumn(String partitionKey) {
        // A non-partitioned table reports no key columns, so its part columns are never read.
        if (super.getTableEntry().isNonPartitionTable()) {
            return false;
        }

        // Backquotes are stripped and the match ignores case, so "`ID`" matches a key column named
        // id.
        String partitionKeyName = getRealColumnName(partitionKey);
        for (ObPartColumn column : super.getTableEntry().getTablePart().getPartColumns()) {
            if (column.getColumnName().equalsIgnoreCase(partitionKeyName)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void addColumn(String columnName, Object value) {
        super.addRefColumn(columnName, value);
    }

    @Override
    public Long calculate() {
        // The interface defines 0 as the id of a non-partitioned table, so nothing is evaluated.
        if (super.getTableEntry().isNonPartitionTable()) {
            log.debug(String.format("not a partition table, tableName = %s", super.getTableEntry().getTableName()));
            return 0L;
        }

        Long partId = null;
        try {
            // Only a one-element array holding null is passed here, unlike calculate(Object[]),
            // which takes full row data.
            partId = super.calculatePartId(new Object[]{null});
        } catch (Exception e) {
            log.warn(String.format("failed to calculate partition id, entry=%s, expr=%s", super.getTableEntry(), super.getExprCacheMap()));
        }

        return partId;
    }

    @Override
    public Long calculate(Object[] value) {
        // There is no non-partition check and no catch here, so exceptions from the library reach
        // the caller.
        return super.calculatePartId(value);
    }

    @Override
    public void clearColumns() {
        super.getExprCacheMap().clear();
    }

    private static String getRealColumnName(String columnName) {
        String partitionKeyName = columnName;
        // The length must be over 2, so "``" stays as it is, while "`a`" becomes "a". Null passes
        // through unchanged.
        if (columnName != null && columnName.length() > 2 && columnName.startsWith("`") && columnName.endsWith("`")) {
            partitionKeyName = columnName.substring(1, columnName.length() - 1);
        }
        return partitionKeyName;
    }
}
