/*
 * Reformats a timestamp string from an origin pattern to a target pattern for the TMSFMT name,
 * with both patterns and a fallback fixed at construction. invoke hands its first argument to
 * formatTimestamp, which parses and re-renders it, or returns the fallback on ParseException.
 */
package com.veldevel.tools.loaddump.control.function.date;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class TimestampFormatFunction extends AbstractBuiltinFunction {

    private final String originPattern;
    private final String replacementTms;
    private final String targetPattern;

    public TimestampFormatFunction(String originPattern, String replacementTms) {
        // Without a target pattern, output defaults to millisecond precision in the form
        // yyyy-MM-dd HH:mm:ss.SSS.
        this(originPattern, replacementTms, "yyyy-MM-dd HH:mm:ss.SSS");
    }

    public TimestampFormatFunction(String originPattern, String replacementTms, String targetPattern) {
        this.originPattern = originPattern;
        this.replacementTms = replacementTms;
        this.targetPattern = targetPattern;
    }

    @Override
    public String getName() {
        return SqlFunctions.TMSFMT.name();
    }

    @Override
    public String invoke(String... origin) {
        // A null argument array, like a null first value, yields null; only the first value is
        // read.
        return formatTimestamp(origin == null ? null : origin[0]);
    }

    private String formatTimestamp(String value) {
        if (value == null) {
            return null;
        }
        try {
            String[] parsePatterns = {originPattern};
            // Surrounding whitespace is trimmed first, and a new SimpleDateFormat on each call
            // keeps no formatter state between calls.
            Date date = DateUtils.parseDate(value.trim(), parsePatterns);
            return new SimpleDateFormat(targetPattern).format(date);
        } catch (ParseException e) {
            return getReplacementTms();
        }
    }

    public String getOriginPattern() {
        return this.originPattern;
    }

    public String getReplacementTms() {
        return this.replacementTms;
    }

    public String getTargetPattern() {
        return this.targetPattern;
    }
}
