/*
 * Reformats a timestamp string from an origin pattern to a target pattern. invoke passes the first
 * argument to toTimestamp, which picks one of two paths by the target pattern. With four or more
 * fraction digits ("SSSS") it uses LocalDateTime, which keeps digits past milliseconds. Otherwise
 * it goes through java.util.Date with DateUtils and SimpleDateFormat, which hold milliseconds
 * only. parseFormat first rewrites compact yyyyMMddHHmmss values into a dashed form the java.time
 * path can read. A null input gives null, and every parse failure reaches the caller as
 * IllegalArgumentException.
 */
package com.veldevel.tools.loaddump.control.function.date;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将字符串按原格式解析并转换为目标格式的时间戳字符串
 *
 */
public class ToTimestampFunction extends AbstractBuiltinFunction {
    private static final Logger log = LoggerFactory.getLogger(ToTimestampFunction.class);

    protected final String originPattern;
    protected final String targetPattern;

    public ToTimestampFunction(String originPattern) {
        // The default target has only "SSS", so values built this way always take the Date path.
        this(originPattern, "yyyy-MM-dd HH:mm:ss.SSS");
    }

    public ToTimestampFunction(String originPattern, String targetPattern) {
        this.originPattern = originPattern;
        this.targetPattern = targetPattern;
    }

    @Override
    public String getName() {
        return SqlFunctions.TO_TIMESTAMP.name();
    }

    @Override
    public String invoke(String... args) {
        // A null argument array and a null first element both lead to a null result.
        return toTimestamp(args == null ? null : args[0]);
    }

    private String toTimestamp(String value) {
        if (value == null) {
            return null;
        }
        try {
            String newOriginPattern;
            // The branch test is on the target, not the origin: a target needing more than three
            // fraction digits must avoid java.util.Date, which would cut them to milliseconds.
            if (targetPattern.contains("SSSS")) {
                newOriginPattern = originPattern;
                if (originPattern.contains("yyyyMMddHHmmss")) {
                    // 先转换为 yyyy-MM-dd HH:mm:ss. 开头的格式再解析
                    value = parseFormat(value);
                    // The new pattern keeps whatever follows the first 14 pattern characters. E.g.
                    // yyyyMMddHHmmssSSSSSS becomes yyyy-MM-dd HH:mm:ss.SSSSSS, which matches the
                    // shape parseFormat gives the value.
                    newOriginPattern = "yyyy-MM-dd HH:mm:ss." + originPattern.substring(14);
                }
                DateTimeFormatter originFormatter = DateTimeFormatter.ofPattern(newOriginPattern);
                DateTimeFormatter targetFormatter = DateTimeFormatter.ofPattern(targetPattern);
                LocalDateTime dateTime = LocalDateTime.parse(value.trim(), originFormatter);
                return dateTime.format(targetFormatter);
            } else {
                // 1) 解析时的 format，表示字符串的格式；
                // 2) 格式化的 format，表示目标格式
                String[] parsePatterns = {originPattern};
                Date date = DateUtils.parseDate(value.trim(), parsePatterns);
                return new SimpleDateFormat(targetPattern).format(date);
            }
        } catch (Exception e) {
            // Wraps every failure in one exception type: parse errors, bad patterns, the
            // RuntimeException from parseFormat and index errors on short input.
            throw new IllegalArgumentException(e);
        }
    }

    private String parseFormat(String value) {
        // 处理 yyyyMMddHHmmss 样式的日期
        // 将字符串中的前14个字符转换为一个新的 Date 对象
        String dateTimeStr = value.trim();
        // A value shorter than 14 characters throws StringIndexOutOfBoundsException here, which
        // toTimestamp wraps.
        String datePart = dateTimeStr.substring(0, 14);
        // The trailing digits are kept as text and appended after a dot, so their count must match
        // the fraction width the rewritten pattern expects.
        String microsecondPart = dateTimeStr.substring(14);
        try {
            Date date = DateUtils.parseDate(datePart, new String[] { "yyyyMMddHHmmss" });
            // 将 Date 对象转换为指定的字符串格式,并添加小数秒部分
            String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
            // 结果为 yyyy-MM-dd HH:mm:ss.<原小数秒部分>
            return formattedDate + "." + microsecondPart;
        } catch (ParseException e) {
            // ParseException is checked, so it is rethrown unchecked; toTimestamp then wraps it
            // again as IllegalArgumentException.
            throw new RuntimeException(e);
        }
    }

    public String getOriginPattern() {
        return originPattern;
    }

    public String getTargetPattern() {
        return targetPattern;
    }
}
