package com.veldevel.tools.loaddump.utils;

public final class CharUtils {

    /**
     * 位掩码：第 n 位为 1 表示字符 n 为空白字符（\t \n \u000B \f \r 和空格）
     */
    private static final long WHITESPACE = 0x100003700L;

    public static boolean isWhitespace(int ch) {
        return ch <= 0x20 && ((1L << ch) & WHITESPACE) != 0;
    }

}
