/*
 * Gathers the tool's shared fixed values in one holder: runtime-derived figures such as the CPU
 * count and home directory, size units and default tuning numbers, literal tokens, status and
 * version strings, and date-time patterns with formatters built from them. Nested interfaces group
 * compression levels, storage URI parameter names, exit codes, checkpoint file names,
 * error-message fragments, CSV control characters and memory sizes. Nothing here holds logic.
 * Every value is set during class initialization, top to bottom, so each formatter is built from
 * the pattern string declared just above it. Several fields are static but not final and can be
 * reassigned by any caller.
 */
package com.veldevel.tools.loaddump.common.constants;

import com.google.common.collect.Sets;

import java.time.format.DateTimeFormatter;
import java.util.Set;

public class Constants {

    /**
     * Read once when the class is initialized, so later changes in the processors the runtime
     * reports are not seen; DEFAULT_IO_THREADS is derived from this snapshot.
     */
    public static final int AVAILABLE_CPUS = Runtime.getRuntime().availableProcessors();
    /**
     * Captured at class initialization, so setting the user.home property afterwards does not
     * change this value.
     */
    public static final String HOME_DIR = System.getProperty("user.home");
    public static final int ZERO_PART_LEVEL = 0;
    public static final int ONE_PART_LEVEL = 1;

    public static final int KB = 1024;
    public static final int MB = 1024 * 1024;
    /**
     * 1024 cubed is 1,073,741,824, which still fits in an int (maximum 2,147,483,647); doubling it
     * in int arithmetic would overflow, while MemConsts uses long shifts for 2 and 4 gigabytes.
     */
    public static final int GB = 1024 * 1024 * 1024;
    public static final String MB_LITERAL = "MB";
    public static final String ROW_LITERAL = "ROW";


    public static final String WILDCARD = "*";
    /**
     * Regular-expression form that matches any run of characters, the counterpart of the bare
     * asterisk above.
     */
    public static final String NORMCARD = ".*";

    public static final String SEMICOLON = ";";
    public static final String DOUBLE_DOLLAR = "$$";
    public static final String DEFAULT_PLACE_HOLDER = "?";
    public static final String DOT = ".";
    public static final char RIGHT_BRACKETS = ')';
    public static final String DDL_SUFFIX = "-schema.sql";
    public static final String DATA_PREFIX = "data";
    public static final String LOG_PREFIX = "logs";

    /**
     * Seven characters including both slashes, so removing the prefix by its length leaves the
     * path that follows.
     */
    public static final String FILE_PROTOCOL = "file://";
    public static final String HTTP_PROTOCOL = "http://";

    /**
     * Not final, so any code can replace the driver class name at run time, and readers see
     * whatever was last assigned.
     */
    public static String OCEANBASE_DRIVER_CLASS = "com.veldevel.jdbc.Driver";
    public static final int MAX_PARALLEL_MACROS = 50;
    public static final String OBIDENTICAL = "_ob_identical_";
    public static final String DEFAULT_OBJECT_NAME = "CUSTOM_SQL";
    public static final String CREATE_TYPE_BODY_PREFIX = "create or replace type body";

    public static final int MAXIMUM_IO_THREADS = 32;
    /**
     * Twice the CPU count, capped at 32: 8 CPUs give min(32, 16) = 16, while 20 CPUs give min(32,
     * 40) = 32.
     */
    public static final int DEFAULT_IO_THREADS = Math.min(MAXIMUM_IO_THREADS, 2 * AVAILABLE_CPUS);

    public static final int MAX_PROGRESS = 100;

    public static final int DEFAULT_SERVER_PARALLEL = 20;

    /**
     * The products are 300,000 for the minimum and 1,000,000 for the default page size, so the
     * default is a bit over three times the floor.
     */
    public static final int MINIMUM_PAGE_SIZE = 3 * 100000;
    public static final int DEFAULT_PAGE_SIZE = 10 * 100000;

    public static final int DEFAULT_COMMIT_SIZE = 2000;

    public static final int DEFAULT_MAX_ERRORS = 1000;
    public static final int DEFAULT_MAX_DISCARDS = 1000;

    public static final int DEFAULT_COMPACTION_TIMEOUT = 180;

    public static final String RUNNING = "RUNNING";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";

    // sequence copy policy
    public static final String SEQUENCE_DUMP_POLICY_PRESERVE = "preserve";
    /**
     * The two policy values are lowercase words, so a comparison with equals is case-sensitive.
     */
    public static final String SEQUENCE_DUMP_POLICY_RESTART = "restart";

    public static final String TABLE = "table";

    /**
     * Most version strings have four dot-separated parts, but 2.2.50 and 2.2.70 have three, so any
     * comparison that splits on dots has to handle unequal part counts.
     */
    public static final String OB_V4320 = "4.3.2.0";
    public static final String OB_V4 = "4.0.0.0";
    public static final String OB_V3 = "3.0.0.0";
    public static final String OB_V2 = "2.0.0.0";

    public static final String OB_V2250 = "2.2.50";
    public static final String OB_V3230 = "3.2.3.0";
    public static final String OB_V2270 = "2.2.70";

    public static final String OB_V2230 = "2.2.3.0";

    public static final double DEFAULT_SLOW_THRESHOLD = 0.75;
    /**
     * The slow threshold, 0.75, is the lower of the two ratios, below the pause threshold of 0.85.
     */
    public static final double DEFAULT_PAUSE_THRESHOLD = 0.85;

    public static final String UNKNOWN_IP = "0.0.0.0";

    /**
     * 1000 * 60 * 60 * 3 evaluates to 10,800,000, which is three hours when read as milliseconds
     * and well inside int range.
     */
    public static final int MAX_MERGING_TIMEOUT = 1000 * 60 * 60 * 3;
    /**
     * The product is computed in int arithmetic as 67,108,864 and only then widened to long; it
     * stays below the int limit, so no overflow occurs.
     */
    public static final long DEFAULT_SPLITTER_SIZE = 64 * 1024 * 1024;
    public static final double DEFAULT_READ_WRITE_RATIO = 1.0D;
    public static final int DEFAULT_THREAD_POOL_QUEUE_CAPACITY = 128;

    public static final String DEFAULT_COMPAT_MODE = "mysql56";
    public static final String SAFE = "SAFE";
    public static final String DEFAULT_FILE_ENCODING = "UTF-8";
    public static final String SYS_TENANT = "sys";
    public static final String OCEANBASE_DATABASE = "oceanbase";

    public static final String FILLER_RECOGNIZER = "_FILLER";
    /**
     * Guava's newHashSet builds an ordinary mutable HashSet, so lookups are exact and
     * case-sensitive; HIDDEN_PRIMARY_KEY below is one of its three members.
     */
    public static final Set<String> HIDDEN_KEYS
        = Sets.newHashSet("__pk_increment", "__pk_cluster_id", "__pk_partition_id");

    /**
     * The formatter on the next line is built from this string during class initialization, so
     * reassigning this non-final field later leaves that formatter unchanged; the same holds for
     * each pattern and formatter pair below.
     */
    public static String DEFAULT_TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final DateTimeFormatter DEFAULT_TIMESTAMP_FORMATTER =
            DateTimeFormatter.ofPattern(DEFAULT_TIMESTAMP_PATTERN);

    /**
     * Same text as the plain timestamp pattern, with no zone or offset letters, so this formatter
     * and the local-zone one print exactly what the plain formatter prints.
     */
    public static String DEFAULT_TIMESTAMP_TZ_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final DateTimeFormatter DEFAULT_TIMESTAMP_TZ_FORMATTER =
            DateTimeFormatter.ofPattern(DEFAULT_TIMESTAMP_TZ_PATTERN);

    public static String DEFAULT_TIMESTAMP_LTZ_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final DateTimeFormatter DEFAULT_TIMESTAMP_LTZ_FORMATTER =
            DateTimeFormatter.ofPattern(DEFAULT_TIMESTAMP_LTZ_PATTERN);

    // for mysql datetime
    public static String DEFAULT_DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final DateTimeFormatter DEFAULT_DATETIME_FORMATTER =
            DateTimeFormatter.ofPattern(DEFAULT_DATETIME_PATTERN);

    // for mysql time
    public static String DEFAULT_TIME_PATTERN = "HH:mm:ss";
    public static final DateTimeFormatter DEFAULT_TIME_FORMATTER =
            DateTimeFormatter.ofPattern(DEFAULT_TIME_PATTERN);

    // for mysql date
    public static String DEFAULT_MYSQL_DATE_PATTERN = "yyyy-MM-dd";
    public static final DateTimeFormatter DEFAULT_MYSQL_DATE_FORMATTER =
            DateTimeFormatter.ofPattern(DEFAULT_MYSQL_DATE_PATTERN);

    // for oracle date
    public static String DEFAULT_ORACLE_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final DateTimeFormatter DEFAULT_ORACLE_DATE_FORMATTER =
            DateTimeFormatter.ofPattern(DEFAULT_ORACLE_DATE_PATTERN);

    // nls format
    public static final String DEFAULT_NLS_DATE_FORMAT = "YYYY-MM-DD HH24:MI:SS";
    /**
     * These use SQL format-model tokens such as HH24, MI and FF9, not java.time pattern letters,
     * so they are kept as raw strings and no formatter is built from them.
     */
    public static final String DEFAULT_NLS_TIMESTAMP_FORMAT = "YYYY-MM-DD HH24:MI:SS:FF9";
    public static final String DEFAULT_NLS_TIMESTAMP_TZ_FORMAT = "YYYY-MM-DD HH24:MI:SS:FF TZR TZD";

    // exception
    public static String NO_SUB_FILES = "No sub-files";
    public static String FILE_NOT_FOUND = "files are not found in the path";
    public static final String HIDDEN_COLUMN_VISIBLE = "'hidden_column_visible', 'true'";
    public static final String HIDDEN_PRIMARY_KEY = "__pk_increment";
    public static final String MYSQL_DRC_USER = "__oceanbase_inner_drc_user";
    /**
     * Same user name as the line above with every letter in upper case; the two differ only in
     * case.
     */
    public static final String ORACLE_DRC_USER = "__OCEANBASE_INNER_DRC_USER";

    public interface Compress {
        /**
         * Minus one is the java.util.zip.Deflater value for its default level rather than an
         * explicit level.
         */
        int DEFAULT_ZLIB_COMPRESSION_LEVEL = -1;
        int DEFAULT_ZSTD_COMPRESSION_LEVEL = 3;
        int DEFAULT_GZIP_COMPRESSION_LEVEL = 6;
    }

    public interface StorageUriParams {
        String STORAGE_URI_ENDPOINT_KEY = "endpoint";
        String STORAGE_URI_REGION_KEY = "region";

        /**
         * Only parameter key names live here; the credential values come from the URI a caller
         * parses.
         */
        String STORAGE_URI_ACCESS_KEY_KEY = "access-key";
        String STORAGE_URI_SECRET_KEY_KEY = "secret-key";

        String STORAGE_URI_AZURE_ACCOUNT_KEY = "AccountKey";
        /**
         * Two spellings, AccountKey and account-key, name the same parameter.
         */
        String STORAGE_URI_AZURE_ACCOUNT_KEY_EQUIVALENCE = "account-key";
        String STORAGE_URI_AZURE_SAS_SIG = "sig";
        String STORAGE_URI_AZURE_SAS_SP = "sp";

        String STORAGE_URI_HDFS_PRINCIPAL_KEY = "principal";
        String STORAGE_URI_HDFS_KEYTAB_PATH_KEY = "keytab-file";
        String STORAGE_URI_CORE_SITE_FILE = "core-site-file";
        String STORAGE_URI_HDFS_SITE_FILE = "hdfs-site-file";
        String STORAGE_URI_KRB5_CONF_FILE = "krb5-conf-file";
    }

    public interface EXIT_STATUS {
        /**
         * Conventional process exit codes: zero for success and one for error.
         */
        int SUCCESS = 0;
        int ERROR = 1;
    }

    public interface Arabic {
        int ZERO = 0;
        int ONE = 1;
        int TWO = 2;
        int THREE = 3;
    }

    public interface CheckPoint {
        /**
         * Both names start with a dot, which hides the files in default Unix-like directory
         * listings.
         */
        String DUMP_CHECKPOINT_FILE = ".dump.ckpt";
        String LOAD_CHECKPOINT_FILE = ".load.ckpt";
    }

    /**
     * Several entries are partial phrases, such as "Truncated incorrect" and "doesn't exist", so
     * matching them against a full message needs a substring test rather than equality.
     */
    public interface ErrConsts {
        String OPERATION_TIMEOUT = "Operation timed out";
        String TRX_IS_KILLED = "Transaction is killed";
        String TRX_ROLLBACKED = "Transaction rollbacked";
        String CONNECTION_RESET = "Connection reset";
        String NETWORK_IS_UNREACHABLE = "Network is unreachable";
        String CONNECT_TIMEOUT = "Connect timed out";
        String READ_TIMEOUT = "Read timed out";
        String RPC_SEND_ERROR = "RPC send error";
        String CONNECTION_REFUSED = "Connection refused";
        String SERVER_CLOSED_ERROR = "unexpected end of stream";
        String CANT_READ_RESPONSE = "Can not read response from server";

        String INVALID_NUMERIC = "Invalid numeric";
        String INCORRECT_STRING_VALUE = "Incorrect string value";
        String INCORRECT_DATETIME_VALUE = "Incorrect datetime value";
        String INCORRECT_DATE_VALUE = "Incorrect date value";
        String TRUNCATED_INCORRECT_VALUE = "Truncated incorrect";
        String TRUNCATED_FOR_COLUMN = "Data truncated for column";
        String INVALID_HEX_NUMBER = "invalid hex number";
        String NOT_NULL_VIOLATION_MYSQL = "cannot be null";
        String NOT_NULL_VIOLATION_ORACLE = "cannot insert NULL into";
        String DATA_TRUNCATED_FOR_ARGUMENT = "Data truncated for argument";
        String NOT_EXISTS_MYSQL = "doesn't exist";
        String NOT_EXISTS_ORACLE = "does not exist";
        String UNIQUE_CONSTRAINT = "unique constraint";
        String DUPLICATE_ENTRY = "Duplicate entry";
        String OBSERVER_TIMEOUT = "-4012, Timeout";
        String QUERY_TIMEOUT = "query timeout";
        String TRX_EXITING = "Transaction exiting";
        String TRX_NEED_ROLLBACK = "transaction need rollback";
        String TRX_NEEDS_ROLLBACK = "transaction needs rollback";
        String TRX_CTX_NOT_EXIST = "Transaction context does not exist";
        String TENANT_MEMORY_LIMIT = "No memory or reach tenant memory limit";
        String INCORRECT_INTEGER_VALUE = "Incorrect integer value";
        String INCORRECT_VALUE = "Incorrect value";
        String INVALID_NUMBER = "invalid number";
        String INVALID_JSON_TEXT = "Invalid JSON text";
        String INVALID_MONTH = "not a valid month";

        String DATA_TOO_LONG = "Data too long for column";
        String VALUE_TOO_LARGE = "value too large for column";
        String OUT_OF_RANGE = "Out of range value for column";
        String COLUMN_COUNT_MISMATCH_AT_PARSE = "The number of columns parsed does not match the number of columns in the table";
        String COLUMN_COUNT_MISMATCH = "Column count doesn't match value count";
        String VALUE_IS_LARGER = "value larger than specified precision allowed for this column";
        String NON_NUMERIC_CHARACTER = "a non-numeric character was found where a numeric was expected";
        String INCONSISTENT_DATATYPES = "inconsistent datatypes";
        String NO_PARTITION_FOR_VALUE = "Table has no partition for value";
        String NOT_MAP_TO_ANY_PARTITION = "inserted partition key does not map to any partition";
        String BAD_DATE_FORMAT = "date format picture ends before converting entire input string";
        String TABLE_OR_VIEW_NOT_EXIST = "table or view does not exist";
    }

    public interface CsvConsts {
        /**
         * RS and US are the ASCII record and unit separator control codes; the others are space,
         * tab, pipe, backslash, backspace, hash, carriage return, line feed and form feed.
         */
        char RS = 0x1E;
        char US = 0x1F;
        char SP = 0x20;
        char TAB = 0x9;
        char PIPE = 0x7C;
        char BACKSLASH = 0x5C;
        char BACKSPACE = 0x8;
        char COMMENT = 0x23;
        char CR = 0xD;
        char LF = 0xA;
        char FF = 0xC;
        Character SINGLE_QUOTE_CHAR = '\'';
        Character DOUBLE_QUOTE_CHAR = '"';
        String EMPTY = "";
        /**
         * Each is two characters, a backslash then N or E, written in Java source with a doubled
         * backslash.
         */
        String NULL_STRING = "\\N";
        String EMPTY_STRING = "\\E";
        String COMMA = ",";
        String DEFAULT_CHARSET = "UTF-8";
        String CRLF = "\r\n";
        int END_OF_STREAM = -1;
        /**
         * Minus two cannot collide with a char value, which is never negative, nor with
         * END_OF_STREAM at minus one.
         */
        int UNDEFINED = -2;
        /**
         * A one-element array holding a single zero byte; the field is final, but the array's
         * contents can still be changed.
         */
        byte[] ASCII_NILL = new byte[] {0};
    }

    public interface MemConsts {
        long _1GB = 1L << 30;
        /**
         * The long literal matters here: 1 << 31 in int arithmetic would wrap to a negative
         * number, while 1L << 31 gives 2,147,483,648 and 1L << 32 gives 4,294,967,296.
         */
        long _2GB = 1L << 31;
        long _4GB = 1L << 32;
    }
}
