/*
 * Time type whose pattern and precision live in AbstractObTimeType; toString gives the type name.
 */
package com.veldevel.tools.loaddump.common.model.datatype;

public class ObTime extends AbstractObTimeType {

    public ObTime(String pattern, int precision) {
        super(pattern, precision);
    }

    @Override
    public String toString() {
        return "time";
    }
}
