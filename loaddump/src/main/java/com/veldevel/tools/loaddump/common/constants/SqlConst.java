/*
 * Holds the literal strings and numbers used to build and match SQL text: DDL keywords,
 * single-letter codes, partition and index type names, and two size limits. Nothing is computed.
 * The class is final and has a private constructor, so it only provides static fields. Several
 * names share one value, for example "A", "B", "C", "D", "S" and "HASH", so a value alone does not
 * tell which constant produced it; only the context it was read from does.
 */
package com.veldevel.tools.loaddump.common.constants;

/**
 * constants for formatting and splicing SQL
 *
 */
public final class SqlConst {

    /*
     *  Number
     */
    public static final int LEVEL_ONE = 1;

    public static final int LEVEL_TWO = 2;

    public static final int DEF_256B = 256;

    /**
     * 65536 is 64 × 1024, the 64 KB of its name, just as DEF_256B is 2^8. Both are plain int
     * compile-time constants.
     */
    public static final int DEF_64KB = 65536;

    /*
     * String
     */
    public static final String COMMA = ",";

    /**
     * Each String here with a literal initializer is a compile-time constant that javac copies
     * into the classes that use it, so a changed value takes effect there only after those classes
     * are recompiled.
     */
    public static final String SEMICOLON = ";";

    public static final String ROW = "ROW";

    public static final String STATEMENT = "STATEMENT";

    /**
     * This value is lower case, unlike most values here. String.equals is case-sensitive, so
     * "UTF8" does not equal it, while equalsIgnoreCase would match.
     */
    public static final String UTF8 = "utf8";

    public static final String UTF8MB4 = "utf8mb4";

    /**
     * The collation value begins with both charset values: "utf8mb4_general_ci".startsWith("utf8")
     * and startsWith("utf8mb4") are both true, so only exact equality separates the three.
     */
    public static final String UTF8MB4_GENERAL_CI = "utf8mb4_general_ci";

    public static final String UNKNOWN = "UNKNOWN";

    /**
     * default value
     */
    public static final String NULL = "NULL";

    public static final String ASC = "ASC";

    public static final String DESC = "DESC";

    public static final String YES = "YES";

    public static final String NO = "NO";

    public static final String Y = "Y";

    public static final String N = "N";

    /**
     * column character_set_form
     */
    public static final String ASCII = "A";

    /**
     * "U" is also the value of INDIVIDUAL_USER and UNQ_TYPE.
     */
    public static final String UNICODE = "U";

    /**
     * column char_used
     */

    public static final String BYTE_USED = "B";

    public static final String CHAR_USED = "C";

    /**
     * compression
     */
    public static final String ROW_COMPRESSION = "R";

    public static final String VALUE_COMPRESSION = "V";

    /**
     * "B" is also the value of BYTE_USED.
     */
    public static final String BOTH_COMPRESSION = "B";

    public static final String NONE = "NONE";

    public static final String ENABLE = "ENABLE";

    public static final String DISABLE = "DISABLE";

    public static final String ENABLED = "ENABLED";

    public static final String DISABLED = "DISABLED";

    /**
     * column validated
     */
    public static final String VALIDATE = "VALIDATE";

    public static final String INVALIDATE = "INVALIDATE";

    public static final String VALIDATED = "VALIDATED";

    public static final String INVALIDATED = "INVALIDATED";

    /**
     * The value holds a space, so it is two SQL words; splitting text on spaces would separate it.
     */
    public static final String NOT_VALIDATED = "NOT VALIDATED";

    /**
     * column owner and search_condition system generate
     */
    public static final String INDIVIDUAL_USER = "U";

    public static final String USER_GENERATE = "USER NAME";

    /**
     * column rely
     */
    public static final String RELY = "RELY";

    public static final String VALID = "VALID";

    /**
     * column default_length
     */
    public static final String INTERVAL = "INTERVAL";

    public static final String TIME_ZONE = "TIME ZONE";

    /**
     * constraint_type
     */
    public static final String DEFERRED = "DEFERRED";

    public static final String IMMEDIATE = "IMMEDIATE";

    public static final String DEFERRABLE = "DEFERRABLE";

    /**
     * Lower case, so a case-sensitive comparison matches only lower-case text.
     */
    public static final String PARTITIONED = "partitioned";

    public static final String NOT_DEFERRABLE = "NOT DEFERRABLE";

    public static final String LOB = "LOB";

    public static final String COMPRESS_OFF = "O";

    public static final String COMPRESS_DEFAULT = "S";

    /**
     * partition type
     */
    public static final String KEY_PARTITION = "KEY";

    public static final String LINEAR_KEY_PARTITION = "LINEAR KEY";

    public static final String HASH_PARTITION = "HASH";

    public static final String LINEAR_HASH_PARTITION = "LINEAR HASH";

    public static final String LIST_PARTITION = "LIST";

    /**
     * "LIST COLUMNS" starts with LIST_PARTITION's value, as "RANGE COLUMNS" does with "RANGE", so
     * a startsWith test cannot tell these pairs apart and only equals can.
     */
    public static final String LIST_COLUMNS_PARTITION = "LIST COLUMNS";

    public static final String RANGE_PARTITION = "RANGE";

    public static final String RANGE_COLUMNS_PARTITION = "RANGE COLUMNS";

    public static final String SYSTEM_PARTITION = "SYSTEM";

    public static final String REFERENCE_PARTITION = "REFERENCE";

    public static final String ROUNDROBIN_PARTITION = "ROUNDROBIN";

    /**
     * table or column comment suffix
     */
    public static final String COMMENT_SUFFIX = "_COMMENT";

    /**
     * indexes type
     */
    public static final String IOT_TOP = "IOT - TOP";

    public static final String LOCAL = "LOCAL";

    public static final String GLOBAL = "GLOBAL";

    public static final String LOCAL_UNIQUE = "LOCAL UNIQUE";

    public static final String GLOBAL_UNIQUE = "GLOBAL UNIQUE";

    public static final String BITMAP = "BITMAP";

    public static final String DOMAIN = "DOMAIN";

    public static final String CLUSTER = "CLUSTER";

    public static final String UNIQUE = "UNIQUE";

    /**
     * Same text as HASH_PARTITION, so the two are equal under equals.
     */
    public static final String HASH_INDEX = "HASH";

    public static final String SPATIAL_INDEX = "SPATIAL";

    public static final String BTREE_INDEX = "BTREE";

    /**
     * The value contains a slash and no spaces.
     */
    public static final String REVERSE_INDEX = "NORMAL/REV";

    public static final String FULLTEXT_INDEX = "FULLTEXT";

    /**
     * invisible column
     */
    public static final String IS_NOT_NULL = "IS NOT NULL";

    public static final String VISIBLE = "VISIBLE";

    public static final String INVISIBLE = "INVISIBLE";

    public static final String UNUSABLE = "UNUSABLE";

    /**
     * This is a boxed Integer, not a compile-time constant. It is unboxed when compared with an
     * int, and equals compares its value against another Integer.
     */
    public static final Integer ZERO_CACHE = 0;

    // mysql

    /**
     * column EXTRA generate type
     */
    public static final String GENERATED_ALWAYS = "A";

    /**
     * "D" is also DISTRIBUTED and GENERATED_BY_DEFAULT_ROWID.
     */
    public static final String GENERATED_BY_DEFAULT = "D";

    /**
     * tab_type DISTRIBUTED
     */
    public static final String DISTRIBUTED = "D";

    /**
     * tablespace type
     */
    public static final String UNDO = "UNDO";

    /**
     * Oracle
     */

    /**
     * columns flags
     */
    public static final String IMPLICITLY_HIDDEN = "I";
    /**
     * "S" is also the value of VIRTUAL, STATIC_COMP and COMPRESS_DEFAULT.
     */
    public static final String SYSMANAGED_HIDDEN = "S";

    /**
     * object type
     */
    public static final String DB2_TAB_TYPE = "T";
    public static final String DB2_CHECK_TYPE = "K";
    public static final String DB2_REF_TYPE = "F";

    /**
     * constraint type
     */
    public static final String CHK_TYPE = "C";
    public static final String REF_TYPE = "R";
    public static final String UNQ_TYPE = "U";
    /**
     * These are declared as Object, so they are not String constants. They cannot be case labels
     * in a String switch and need a cast or String.valueOf where a String is required, while
     * equals still compares them as strings because the runtime objects are Strings.
     */
    public static final Object PRI_TYPE = "P";
    public static final Object CHECK_TYPE = "CHECK";
    public static final Object PRIMARY_KEY_TYPE = "PRIMARY KEY";
    public static final Object UNIQUE_KEY_TYPE = "UNIQUE";
    public static final Object FOREIGN_KEY_TYPE = "FOREIGN KEY";

    /**
     * rely delete_rule
     */
    public static final String LOCAL_CHECK = "L";
    /**
     * "C" is also CHK_TYPE and CHAR_USED.
     */
    public static final String CASCADED_CHECK = "C";
    public static final String STATIC_COMP = "S";
    public static final String ADAPTIVE_COMP = "A";
    public static final String NOT_HIDDEN = "N";
    public static final String PARTIALLY_HIDDEN = "P";
    public static final String GENERATED_ALWAYS_ROWID = "A";
    public static final String GENERATED_BY_DEFAULT_ROWID = "D";
    public static final String GENERATED_ALWAYS_FOR_EACH_ROW_ON_UPDATE = "E";
    public static final String GENERATED_BY_DEFAULT_FOR_EACH_ROW_ON_UPDATE = "F";
    public static final String GENERATED_ALWAYS_IDENTITY = "I";
    public static final String GENERATED_BY_DEFAULT_IDENTITY = "J";
    public static final String RANDOM = "R";
    public static final String INCLUDE = "I";

    /**
     * column state
     */
    public static final String VIRTUAL = "S";
    public static final String PERMANENT = "PERMANENT";
    public static final String TEMPORARY = "TEMPORARY";
    /**
     * The '$' is literal text. Passed as the replacement argument of replaceAll, it would be read
     * as a group reference unless wrapped with Matcher.quoteReplacement.
     */
    public static final String SESSION_DURATION = "SYS$SESSION";
    public static final String TRANSACTION_DURATION = "SYS$TRANSACTION";
    public static final String DEFAULT_GENERATED = "DEFAULT_GENERATED";

    /**
     * The private constructor blocks instances, and final blocks subclasses.
     */
    private SqlConst() {}
}
