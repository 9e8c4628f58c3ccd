package com.veldevel.tools.loaddump.utils;

/**
 * 类工具类
 */
public class ClassUtils extends org.apache.commons.lang3.ClassUtils {

    /**
     * The class name with its packages cut to their first letters, e.g. c.v.t.l.s.AbstractDatabase.
     */
    public static String getAbbreviatedName(Class<?> cls) {
        // 5 is the length hint. Package names are cut to their initials until the name fits or all
        // are cut, and the simple class name is never shortened.
        return getAbbreviatedName(cls, 5);
    }
}
