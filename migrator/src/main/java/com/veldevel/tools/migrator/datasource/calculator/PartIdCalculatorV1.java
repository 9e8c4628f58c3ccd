/*
 * Adapts the ObPartitionIdCalculator library class to IPartIdCalculator, with each constructor
 * forwarding its arguments unchanged to the matching superclass constructor.
 */
package com.veldevel.tools.migrator.datasource.calculator;

import com.alipay.oceanbase.obproxy.data.TableEntryKey;
import com.alipay.oceanbase.obproxy.util.ObPartitionIdCalculator;

import java.sql.SQLException;

public class PartIdCalculatorV1 extends ObPartitionIdCalculator implements IPartIdCalculator {

    public PartIdCalculatorV1(TableEntryKey entryKey) throws SQLException {
        super(entryKey);
    }

    public PartIdCalculatorV1(String addr, TableEntryKey entryKey, boolean isProxy) throws SQLException {
        super(addr, entryKey, isProxy);
    }

    public PartIdCalculatorV1(String addr, TableEntryKey entryKey) throws SQLException {
        super(addr, entryKey);
    }

    /**
     * Ignores its arguments and returns null. The other interface methods are not declared in this
     * class, so it can compile only by inheriting them from the superclass.
     */
    @Override
    public Long calculate(Object[] arguments) {
        return null;
    }
    
}
