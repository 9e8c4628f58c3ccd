/*
 * Shared constants: partition id widths, an all-zero address and port, system names, storage bit
 * flags, BigInteger masks and bounds for the hash code, date parse patterns, and a map from
 * SQL-style date masks to Java date patterns.
 */
package com.veldevel.partition.calculator.constants;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class Constants {

    public static final String EMPTY_STRING = "";


    public static final String BLANK_STRING = " ";


    public static final int PART_ID_BITNUM = 28;


    public static final int PART_ID_SHIFT = 32;

    public static final String VIRTUAL_IP = "0.0.0.0";
    public static final long VIRTUAL_PORT = 0;

    public static final long ZERO_PARTITION = 0;
    public static final long MAX_PART_NUM = 64;

    public static final String SYS_TENANT = "sys";
    public static final String OCEANBASE_DATABASE = "oceanbase";
    public static final String ALL_DUMMY_TABLE = "__all_dummy";


    public static final int SSSTORE_BITS_SHIFT = 2;
    public static final int CLOG_BITS_SHIFT = 4;

    public static final int WITH_MEMSTORE = 0;
    public static final int WITHOUT_MEMSTORE = 1;

    /**
     * The memstore choice uses bit 0, SSStore bit 2 and clog bit 4, so flags combine with |:
     * WITHOUT_MEMSTORE | WITHOUT_SSSTORE | ASYNC_CLOG is 1 + 4 + 16 = 21, and the WITH and SYNC
     * forms are 0.
     */
    public static final int WITH_SSSTORE = 0 << Constants.SSSTORE_BITS_SHIFT;
    public static final int WITHOUT_SSSTORE = 1 << Constants.SSSTORE_BITS_SHIFT;

    public static final int SYNC_CLOG = 0 << Constants.CLOG_BITS_SHIFT;
    public static final int ASYNC_CLOG = 1 << Constants.CLOG_BITS_SHIFT;


    /**
     * INT_MOD_VALUE is 2^31 and UNSIGNED_INT_MOD_VALUE is 2^32.
     */
    public static final BigInteger INT_MOD_VALUE = BigInteger.valueOf(0x80000000L);
    public static final long UNSIGNED_INT_MOD_VALUE = 0x100000000L;
    public static final BigInteger BIGINTEGER_ZERO = BigInteger.ZERO;
    /**
     * These are masks and a step for the string hashes: 0x3f keeps the low six bits, so 200 & 63 =
     * 8, and 0xFF keeps the low byte.
     */
    public static final BigInteger BIGINTEGER_3 = BigInteger.valueOf(3);
    public static final BigInteger BIGINTEGER_FF = BigInteger.valueOf(0xFF);
    public static final BigInteger BIGINTEGER_FFFF = BigInteger.valueOf(0xFFFF);
    public static final BigInteger BIGINTEGER_63 = BigInteger.valueOf(0x3f);

    public static final BigInteger BIGINT_MAX_VALUE = BigInteger.valueOf(0x7FFFFFFFFFFFFFFFL);
    /**
     * 2^64 exceeds long, so it is built from a decimal string.
     */
    public static final BigInteger BIGINTEGER_MOD_VALUE = new BigInteger("18446744073709551616");

    /**
     * Same value as the replacement character used by the UTF-16 hasher, held as a BigInteger.
     */
    public static final BigInteger BIGINTEGER_OB_CS_REPLACEMENT_CHARACTER = BigInteger.valueOf(0xFFFD);
    /**
     * @Deprecated use {@link #BIGINT_MAX_VALUE} instead.
     */
    @Deprecated()
    public static final BigInteger LONG_MAX_VALUE = BigInteger.valueOf(0x7FFFFFFFFFFFFFFFL);
    /**
     * @Deprecated use {@link #BIGINTEGER_MOD_VALUE} instead.
     */
    @Deprecated
    public static final BigInteger LONG_MOD_VALUE = new BigInteger("18446744073709551616");

    /**
     * This seed is above Long.MAX_VALUE, so it too is parsed from a string.
     */
    public static final BigInteger HASH_SEED_VALUE = new BigInteger("14313749767032793493");
    /**
     * The L suffix keeps the literal positive; as an int literal, 0xe17a1465 would be negative.
     */
    public static final BigInteger BIGINTEGER_HASH_SEED = BigInteger.valueOf(0xe17a1465L);
    public static final Pattern IP_PATTERN = Pattern.compile("\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b");

    /**
     * Listed from digits-only to separated forms with time and milliseconds.
     */
    public static final String[] DEFAULT_PARSE_PATTERNS = new String[]{
            "yyyyMMdd",
            "yyyyMMddHHmmss",
            "yyyyMMddHHmmssSSS",
            "yyyy-MM-dd",
            "yyyy/MM/dd",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy/MM/dd HH:mm:ss.SSS"
    };

    /**
     * Keys are matched exactly and case-sensitively; an S prefix maps like the unprefixed mask,
     * HH24 becomes HH (0 to 23) while HH and HH12 become hh (1 to 12), and FF becomes SSSSSS.
     */
    public static Map<String, String> formatMap;

    static {
        formatMap = new HashMap<>();
        formatMap.put("SYYYYMM", "yyyyMM");
        formatMap.put("SYYYY-MM", "yyyy-MM");
        formatMap.put("SYYYY/MM", "yyyy/MM");
        formatMap.put("YYYYMM", "yyyyMM");
        formatMap.put("YYYY-MM", "yyyy-MM");
        formatMap.put("YYYY/MM", "yyyy/MM");
        formatMap.put("SYYYYMMDD", "yyyyMMdd");
        formatMap.put("SYYYY-MM-DD", "yyyy-MM-dd");
        formatMap.put("SYYYY/MM/DD", "yyyy/MM/dd");
        formatMap.put("YYYYMMDD", "yyyyMMdd");
        formatMap.put("YYYY-MM-DD", "yyyy-MM-dd");
        formatMap.put("YYYY/MM/DD", "yyyy/MM/dd");
        formatMap.put("SYYYY-MM-DD HH24:MI:SS", "yyyy-MM-dd HH:mm:ss");
        formatMap.put("SYYYY/MM/DD HH24:MI:SS", "yyyy/MM/dd HH:mm:ss");
        formatMap.put("YYYY-MM-DD HH24:MI:SS", "yyyy-MM-dd HH:mm:ss");
        formatMap.put("YYYY/MM/DD HH24:MI:SS", "yyyy/MM/dd HH:mm:ss");
        formatMap.put("SYYYY-MM-DD HH:MI:SS", "yyyy-MM-dd hh:mm:ss");
        formatMap.put("SYYYY/MM/DD HH:MI:SS", "yyyy/MM/dd hh:mm:ss");
        formatMap.put("YYYY-MM-DD HH:MI:SS", "yyyy-MM-dd hh:mm:ss");
        formatMap.put("YYYY/MM/DD HH:MI:SS", "yyyy/MM/dd hh:mm:ss");
        formatMap.put("SYYYY-MM-DD HH12:MI:SS", "yyyy-MM-dd hh:mm:ss");
        formatMap.put("SYYYY/MM/DD HH12:MI:SS", "yyyy/MM/dd hh:mm:ss");
        formatMap.put("YYYY-MM-DD HH12:MI:SS", "yyyy-MM-dd hh:mm:ss");
        formatMap.put("YYYY/MM/DD HH12:MI:SS", "yyyy/MM/dd hh:mm:ss");
        formatMap.put("YYYY-MM-DD HH24:MI:SS.FF", "yyyy-MM-dd HH:mm:ss.SSSSSS");
        formatMap.put("YYYY-MM-DD HH:MI:SS.FF", "yyyy-MM-dd hh:mm:ss.SSSSSS");
        formatMap.put("YYYY-MM-DD HH12:MI:SS.FF", "yyyy-MM-dd hh:mm:ss.SSSSSS");
    }

}
