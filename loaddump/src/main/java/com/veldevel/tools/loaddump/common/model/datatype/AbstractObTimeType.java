/*
 * Base for time types: holds a format pattern and a precision fixed at construction, while
 * subclasses only name the type through toString.
 */
package com.veldevel.tools.loaddump.common.model.datatype;

/**
 * 时间类型的ob对象对应抽象类
 */
public abstract class AbstractObTimeType {

    private final String pattern;
    private final int precision;

    public AbstractObTimeType(String pattern, int precision) {
        this.pattern = pattern;
        this.precision = precision;
    }

    public String getPattern() {
        return pattern;
    }

    public int getPrecision() {
        return precision;
    }
}
