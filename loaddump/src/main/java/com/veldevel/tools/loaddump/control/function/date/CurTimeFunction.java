/*
 * Yields the current local time as text for the CURTIME name. The number of fractional-second
 * digits is fixed at construction, and invoke ignores its arguments and reuses the formatter built
 * once.
 */
package com.veldevel.tools.loaddump.control.function.date;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CurTimeFunction extends AbstractBuiltinFunction {

    private static final String TIME_PATTERN = "HH:mm:ss";

    private final DateTimeFormatter formatter;

    public CurTimeFunction(int fsp) {
        // Precision must be 0 through 6; any other value fails with IllegalArgumentException
        // before a formatter exists.
        Preconditions.checkArgument(fsp > -1,
                "Invalid precision for curtime(fsp). Valid: [0,6]");
        Preconditions.checkArgument(fsp < 7,
                "Too-big precision 7 specified for 'curtime'. Maximum is 6.");
        // Appends one S per digit of precision, so 3 gives HH:mm:ss.SSS, while 0 keeps plain
        // HH:mm:ss with no dot.
        String pattern = fsp > 0 ? TIME_PATTERN + "." + Stream.iterate(0, i -> i + 1).limit(fsp).map(e -> "S")
                .collect(Collectors.joining("")) : TIME_PATTERN;
        formatter = DateTimeFormatter.ofPattern(pattern);
    }

    @Override
    public String invoke(String... origin) {
        return formatter.format(LocalDateTime.now());
    }

    @Override
    public String getName() {
        return SqlFunctions.CURTIME.name();
    }
}
