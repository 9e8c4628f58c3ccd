/*
 * Datetime type whose pattern and precision live in AbstractObTimeType; toString gives the type
 * name.
 */
package com.veldevel.tools.loaddump.common.model.datatype;

public class ObDateTime extends AbstractObTimeType {

    public ObDateTime(String pattern, int precision) {
        super(pattern, precision);
    }

    @Override
    public String toString() {
        return "datetime";
    }
}
