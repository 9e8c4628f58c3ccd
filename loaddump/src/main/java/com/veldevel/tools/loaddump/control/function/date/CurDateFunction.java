/*
 * Yields the current local date as yyyy-MM-dd text for the CURDATE name and ignores any arguments
 * passed to invoke.
 */
package com.veldevel.tools.loaddump.control.function.date;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class CurDateFunction extends AbstractBuiltinFunction {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    @Override
    public String invoke(String... origin) {
        // A new formatter is built on each call, and the clock is read in the system default time
        // zone.
        return DateTimeFormatter.ofPattern(DATE_PATTERN).format(LocalDateTime.now());
    }

    @Override
    public String getName() {
        return SqlFunctions.CURDATE.name();
    }
}
