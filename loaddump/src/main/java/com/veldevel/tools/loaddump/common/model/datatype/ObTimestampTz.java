/*
 * Timestamp with time zone; AbstractObTimeType holds its pattern and precision, and toString gives
 * the name.
 */
package com.veldevel.tools.loaddump.common.model.datatype;

public class ObTimestampTz extends AbstractObTimeType {

    public ObTimestampTz(String pattern, int precision) {
        super(pattern, precision);
    }

    @Override
    public String toString() {
        return "timestamp with time zone";
    }
}
