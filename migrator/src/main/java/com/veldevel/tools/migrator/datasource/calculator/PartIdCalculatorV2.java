/*
 * Adapts the ObPartIdCalculator library class to IPartIdCalculator. Column values go to the
 * superclass through addColumn, and calculate() asks the superclass for the partition id.
 * Non-partitioned tables are answered directly, with no superclass calculation. Key-column checks
 * compare a backquote-stripped name against the table entry's part columns, ignoring case.
 */
package com.veldevel.tools.migrator.datasource.calculator;

import com.veldevel.partition.calculator.ObPartIdCalculator;
import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.partition.metadata.desc.ObPartColumn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartIdCalculatorV2 extends ObPartIdCalculator implements IPartIdCalculator {
    private static final Logger log = LoggerFactory.getLogger(PartIdCalculatorV2.class);

    public PartIdCalculatorV2(TableEntry tableEntry) {
        super(tableEntry);
    }
    public PartIdCalculatorV2(boolean publicCloud, TableEntry tableEntry) {
        super(publicCloud, tableEntry);
    }
    public PartIdCalculatorV2(boolean publicCloud, TableEntry tableEntry, boolean subsequentFromV4) {
        super(publicCloud, tableEntry, subsequentFromV4);
    }

    /**
     * A non-partitioned table has no key columns, so it returns false before the part columns are
     * read. Otherwise a name such as "`ID`" is stripped to "ID" and matches a part column named
     * "id".
     */
    @Override
    public boolean isPartitionKeyColumn(String columnKey) {
        if (super.getTableEntry().isNonPartitionTable()) {
            return false;
        }
        columnKey = getRealColumnName(columnKey);

        for (ObPartColumn column : super.getTableEntry().getTablePart().getPartColumns()) {
            if (column.getColumnName().equalsIgnoreCase(columnKey)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addColumn(String columnKey, Object columnValue) {
        super.addRefColumn(columnKey, columnValue);
    }

    @Override
    public Long calculate() {
        // A non-partitioned table always gets partition 0 and never reaches the superclass
        // calculation.
        if (super.getTableEntry().isNonPartitionTable()) {
            log.debug(String.format("not a partition table, tableName = %s", getTableEntry().getTableName()));
            return 0L;
        }
        Long partition = null;
        try {
            // A one-element array holding null is passed. Any exception is only logged, so callers
            // receive null instead of an exception and must check for it.
            partition = super.calculatePartId(new Object[]{null});
        } catch (Exception e) {
            log.warn(String.format("failed to calculate partition id, entry=%s, expr=%s", super.getTableEntry(), super.getExprCacheMap()));
        }

        return partition;
    }

    /**
     * Unlike calculate(), this neither short-circuits non-partitioned tables nor catches
     * exceptions from the superclass.
     */
    @Override
    public Long calculate(Object[] arguments) {
        return super.calculatePartId(arguments);
    }

    /**
     * Empties the same superclass map that calculate() logs when it fails.
     */
    @Override
    public void clearColumns() {
        super.getExprCacheMap().clear();
    }
    /**
     * Strips one pair of enclosing backquotes, so "`a`" becomes "a". Null, "``" and any name of
     * two or fewer characters come back unchanged.
     */
    private static String getRealColumnName(String name) {
        String realName = name;
        if (null != name && name.length() > 2 && name.startsWith("`") && name.endsWith("`")) {
            realName = name.substring(1, name.length() - 1);
        }
        return realName;
    }

}
