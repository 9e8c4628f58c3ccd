/*
 * Specialises StringColumn for Oracle date-time types by attaching an Oracle-style format chosen
 * by type or passed in.
 */
package com.veldevel.tools.migrator.common.element;

public class TimeColumn extends StringColumn {
    public TimeColumn(DataType type, String value) {
        super(type, value);
        if (type.equals(DataType.ORACLE_TIMESTAMP)) {
            this.format = "yyyy-mm-dd hh24:mi:ss.ff";
        } else if (type.equals(DataType.ORACLE_DATE)) {
            this.format = "yyyy-mm-dd hh24:mi:ss";
        }
    }

    /**
     * Hides StringColumn's format; the constructor bodies run after this initializer, so their
     * assignments stay.
     */
    private String format = null;

    public TimeColumn(DataType type, String value, String format) {
        super(type, value);
        this.format = format;
    }
}
