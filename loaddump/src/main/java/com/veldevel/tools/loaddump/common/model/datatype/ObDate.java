/*
 * Date type with a pattern but no precision, so it stands outside AbstractObTimeType; toString
 * returns the type name.
 */
package com.veldevel.tools.loaddump.common.model.datatype;

public class ObDate {
    private final String pattern;

    public ObDate(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public String toString() {
        return "date";
    }

    public String getPattern() {
        return pattern;
    }
}
