/*
 * Yields the current local date and time down to milliseconds, as yyyy-MM-dd HH:mm:ss.SSS text,
 * for the SYSTIMESTAMP name; newInstance hands out one shared instance.
 */
package com.veldevel.tools.loaddump.control.function.date;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class SysTimestampFunction extends AbstractBuiltinFunction {

    private static final SysTimestampFunction SINGLETON = new SysTimestampFunction();

    public static SysTimestampFunction newInstance() {
        return SINGLETON;
    }

    private SysTimestampFunction() {
    }

    /**
     * Built once when the single instance is created and returned as-is by getFormatter;
     * DateTimeFormatter is immutable, so sharing it needs no copying.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    public String getName() {
        return SqlFunctions.SYSTIMESTAMP.name();
    }

    @Override
    public String invoke(String... origin) {
        return LocalDateTime.now().format(formatter);
    }

    public DateTimeFormatter getFormatter() {
        return formatter;
    }
}
