/*
 * Yields the current local date and time as yyyy-MM-dd HH:mm:ss text for the SYSDATE name through
 * one shared instance, whose formatter is also exposed to callers.
 */
package com.veldevel.tools.loaddump.control.function.date;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class SysDateFunction extends AbstractBuiltinFunction {

    /**
     * newInstance hands out this single object, so every caller shares it and its formatter;
     * arguments passed to invoke are ignored.
     */
    private static final SysDateFunction SINGLETON = new SysDateFunction();

    public static SysDateFunction newInstance() {
        return SINGLETON;
    }

    private SysDateFunction() {
    }

    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public String getName() {
        return SqlFunctions.SYSDATE.name();
    }

    @Override
    public String invoke(String... origin) {
        return LocalDateTime.now().format(formatter);
    }

    public DateTimeFormatter getFormatter() {
        return formatter;
    }
}
