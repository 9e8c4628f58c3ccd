/*
 * Turns throwables into short one-line messages and sorts error text into categories (duplicate,
 * discardable, network, server-side, bad record) by plain case-sensitive substring tests.
 * getRootCauseMessage builds on getMessage, and isDiscardRecord builds on isDuplicateRecord.
 * parseDuplicatedKey pulls the quoted key out of the two duplicate message forms that
 * isDuplicateRecord recognises.
 */
package com.veldevel.tools.loaddump.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.NonNull;

/**
 * Exception 处理工具
 */
public class ExceptionUtils extends org.apache.commons.lang3.exception.ExceptionUtils {

    /**
     * 调用 Exception 的 getMessage 方法，但如果不存在 Exception message，则用异常类名和
     * StackTrace 栈顶的两帧拼出一条消息
     * 
     * @param th Throwable
     * @return
     */
    public static String getMessage(Throwable th) {
        // A null throwable gives fixed text rather than null.
        if (th == null) {
            return "No available error messages!";
        }

        String message = th.getMessage();
        // The fallback text is built only when the throwable carries no message of its own.
        if (StringUtils.isEmpty(message)) {
            StringBuilder sb = new StringBuilder();
            sb.append(th.getClass().getName()).append(": ");
            StackTraceElement[] elements = th.getStackTrace();
            // With no stack frames the message is returned unchanged and may be null, a case
            // getRootCauseMessage handles.
            if (ArrayUtils.isNotEmpty(elements)) {
                List<String> traces = new ArrayList<>();
                for (int i = 0; i < elements.length; i++) {
                    StackTraceElement ele = elements[i];
                    // 去掉文件名的 .java 后缀
                    String fileName = ele.getFileName();
                    // Frames without source information report no file name, so the class name
                    // stands in.
                    if (fileName == null) {
                        fileName = ele.getClassName();
                    }
                    // This strips a trailing ".java", e.g. "Foo.java" -> "Foo".
                    if (fileName.endsWith(".java")) {
                        fileName = fileName.substring(0, fileName.length() - 5);
                    }
                    // Each entry reads like "Foo.bar(Line:42)"; the line number is negative when
                    // the frame has none.
                    traces.add(fileName + "." + ele.getMethodName() + "(Line:" + ele.getLineNumber() + ")");
                    // The loop stops after index 1, so at most two frames are kept: the one that
                    // threw and its caller.
                    if (i > 0) {
                        break;
                    }
                }
                // Reversing puts the caller first, e.g. "java.lang.NullPointerException:
                // Caller.run(Line:10) => Foo.bar(Line:42)".
                Collections.reverse(traces);
                sb.append(String.join(" => ", traces));

                message = sb.toString();
            }
        }

        return message;
    }

    /**
     * 获取 Exception 的根节点，并返回根节点 Exception 的 message
     * 
     * @param th Throwable
     * @return String
     */
    public static String getRootCauseMessage(Throwable th) {
        // Falls back to th itself when getRootCause returns null.
        Throwable root = getRootCause(th);
        String msg = getMessage(root == null ? th : root);
        if (msg != null) {
            // Everything from "SQL statement" on is cut, e.g. "Bad value SQL statement: INSERT
            // ..." becomes "Bad value " with its trailing space.
            int index = msg.indexOf("SQL statement");
            if (index > -1) {
                msg = msg.substring(0, index);
            }
        } else {
            // This branch runs only for a non-null th whose getMessage result is null, because a
            // null th already yields fixed text.
            msg = th.getClass().getName() + ". No more errors, you can use -Ddebug to see the stacktrace.";
        }

        return msg;
    }

    /**
     * 判断给定的 message 是否为数据重复错误消息
     * 
     * @param message
     * @return
     */
    public static boolean isDuplicateRecord(@NonNull String message) {
        // The two phrases cover the two duplicate-key message forms that parseDuplicatedKey also
        // parses.
        return (message.contains("Duplicate entry") || message.contains("unique constraint"));
    }

    /**
     * 判断给定的 message 是否为丢弃数据错误消息
     * 
     * @param message
     * @return
     */
    public static boolean isDiscardRecord(@NonNull String message) {
        // Discardable means a duplicate, or a row whose partition key maps to no partition.
        return isDuplicateRecord(message) || message.contains("Table has no partition for value") // MySQL分区表
                || message.contains("inserted partition key does not map to any partition"); // Oracle分区表
    }

    /**
     * 判断给定的 message 是否为网络错误消息
     * 
     * @param message
     * @return
     */
    public static boolean isNetworkError(@NonNull String message) {
        // "RPC send error" and "Can not read response from server" also match isBadRecord, so a
        // message can fall into both groups and the order of the caller's checks decides.
        return message.contains("RPC send error")
                || message.contains("Operation timed out")
                || message.contains("Connection reset")
                || message.contains("Connection refused")
                || message.contains("Can not read response from server")
                || message.contains("Network is unreachable")
                || message.contains("Read timed out")
                || message.contains("Connect timed out");
    }

    /**
     * 判断给定的 message 是否为 OceanBase 服务端错误消息
     * 
     * @param message
     * @return
     */
    public static boolean isObserverError(String message) {
        return message.contains("Transaction exiting")
                || message.contains("Transaction is killed")
                || message.contains("Transaction rollbacked")
                || message.contains("transaction need rollback")
                || message.contains("Transaction context does not exist")
                || message.contains("transaction needs rollback")
                || message.contains("-4012, Timeout")
                || message.contains("No memory or reach tenant memory limit");
    }

    /**
     * 判断给定的 message 是否为坏数据错误
     * 
     * @param message
     * @return
     */
    public static boolean isBadRecord(@NonNull String message) {
        return message.contains("Can not read response from server") // 单个 记录 很大，超过了缓冲区配置大小
                || message.contains("invalid number") // 如 value NaN
                || message.contains("value too large for column")
                || message.contains("Out of range value for column")
                || message.contains("RPC send error")
                || message.contains("Data too long for column")
                || message.contains("value larger than specified precision allowed for this column") // Oracle
                // value too large
                                                                                                     // for column
                || message.contains("date format picture ends before converting entire input string") // Oracle
                // bad date
                                                                                                      // format
                || message.contains("Incorrect value")
                || message.contains("Column count doesn't match value count")
                || message.contains("a non-numeric character was found where a numeric was expected")// Oracle
                // bad value
                                                                                                    // for
                || message.contains("inconsistent datatypes") // Oracle bad value for column
                || message.contains("Incorrect integer value")
                || message.contains("Incorrect string value")
                || message.contains("cannot be null")
                || message.contains("cannot insert NULL into");
    }

    /**
     * 从冲突错误消息中解析到重复的 Key
     * 
     * @param message
     * @return
     */
    public static String parseDuplicatedKey(@NonNull String message) {
        // The key is taken as the second-to-last space-separated token, e.g. "a b 'k1' c" gives
        // "k1"; a key that contains spaces is split apart and fails the quote check.
        if (message.contains("unique constraint")) {
            String[] arr = message.split(" ");
            // At least two tokens are needed for the index length - 2.
            if (arr.length > 1) {
                String keyWithQuotation = arr[arr.length - 2]; // key 被 ' 包围
                if (keyWithQuotation.startsWith("'") && keyWithQuotation.endsWith("'")) {
                    return keyWithQuotation.substring(1, keyWithQuotation.length() - 1);
                }
            }
        } else if (message.contains("Duplicate entry")) {
            String[] arr = message.split(" ");
            if (arr.length > 0) {
                // The key is the last token, e.g. "... for key 'k'" gives "k".
                String keyWithQuotation = arr[arr.length - 1]; // key 被 ' 包围
                if (keyWithQuotation.startsWith("'") && keyWithQuotation.endsWith("'")) {
                    return keyWithQuotation.substring(1, keyWithQuotation.length() - 1);
                }
            }
        }

        // No match, or a token without surrounding quotes, gives an empty string, not null.
        return "";
    }

}
