/*
 * Collects the options that obloader and obdumper share into one picocli argument group: the two
 * help flags and three nested groups for the connection, the data and tuning options, and the
 * object selection. Each nested group field starts with an instance, so callers can chain getters
 * such as getBase().getFilePath() without null checks when none of that group's options is given.
 * Lombok generates getters only, so every value comes from picocli filling the fields during
 * parsing or from the field initializers. Base keeps each format as its own boolean flag, and
 * nothing in this class checks that only one of them is set.
 */
package com.veldevel.tools.loaddump.cmd;

import com.veldevel.tools.loaddump.common.constants.Constants;

import java.util.List;

import lombok.Getter;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Option;

/**
 * picocli argument group of the options shared by obloader and obdumper: help and version, the
 * connection, the data and file options ({@link Base}) and the object selection. Each sub-group is
 * created here, so none of them is null when none of its options is given (picocli keeps an
 * instance it finds in the field).
 */
@Getter
public class Common {

    // -h is the host, so help is --help only
    @Option(names = {"--help"}, usageHelp = true, description = "Show this help message and exit")
    private boolean helpRequested;

    /**
     * picocli treats a versionHelp option like a usageHelp one, so required-option checks are
     * skipped when it is given.
     */
    @Option(names = {"--version"}, versionHelp = true, description = "Print version information and exit")
    private boolean versionRequested;

    /**
     * With validate = false, picocli applies no exclusive or dependent rules to the group, so any
     * subset of its options may be given.
     */
    @ArgGroup(validate = false)
    private Connection connection = new Connection();

    /**
     * Uses the same pattern as connection: the group is unvalidated and starts with an instance,
     * and picocli fills that instance when it finds one in the field.
     */
    @ArgGroup(validate = false)
    private Base base = new Base();

    /**
     * Starts with an instance like the other groups, so its getter never returns null after
     * parsing.
     */
    @ArgGroup(validate = false)
    private ObjectTypes objectTypes = new ObjectTypes();

    /**
     * Data format, file, storage, session and tuning options.
     */
    @Getter
    public static class Base {

        /**
         * Has no default, so it stays null when the option is absent.
         */
        @Option(names = {"-f", "--file-path"}, description = "Interpret the data file or directory (local path or "
                + "s3://, oss://, cos://, obs://, hdfs:// URI)")
        private String filePath;

        @Option(names = {"--tmp-path"}, description = "Interpret the local path for buffer data, meta files and logs")
        private String tmpPath;

        @Deprecated
        @Option(names = {"--storage-uri"}, description = "Deprecated. Use -f/--file-path and --tmp-path instead")
        private String storageUri;

        @Option(names = {"--log-path"}, description = "Interpret the directory of the log files")
        private String logPath;

        @Option(names = {"--ctl-path"}, description = "Interpret the control file or the directory of control files")
        private String ctlPath;

        @Option(names = {"--session-config"}, description = "Interpret the session configuration file "
                + "(session.config.json)")
        private String sessionConfig;

        /**
         * The format flags are independent booleans that default to false; any combination may
         * come through parsing.
         */
        @Option(names = {"--sql"}, description = "Interpret the data format is sql")
        private boolean sql;

        @Option(names = {"--csv"}, description = "Interpret the data format is csv")
        private boolean csv;

        @Option(names = {"--cut"}, description = "Interpret the data format is cut")
        private boolean cut;

        @Option(names = {"--orc"}, description = "Interpret the data format is orc")
        private boolean orc;

        @Option(names = {"--par"}, description = "Interpret the data format is parquet")
        private boolean par;

        @Option(names = {"--avro"}, description = "Interpret the data format is avro")
        private boolean avro;

        @Option(names = {"--pos"}, description = "Interpret the data format is fixed-length (pos), used with --ctl-path")
        private boolean pos;

        @Option(names = {"--mix"}, description = "Interpret the files hold mixed schema and data statements")
        private boolean mix;

        @Option(names = {"--ddl"}, description = "Interpret to process the schema (DDL) files")
        private boolean ddl;

        @Option(names = {"--file-suffix"}, description = "Interpret the suffix of the data files, e.g. '.csv'")
        private String fileSuffix;

        /**
         * The initializer is the default; a given value replaces it, and an absent option leaves
         * the constant.
         */
        @Option(names = {"--file-encoding"}, description = "Interpret the encoding of the data files. Default: UTF-8")
        private String fileEncoding = Constants.DEFAULT_FILE_ENCODING;

        @Option(names = {"--column-separator"}, description = "Interpret the column separator of csv. Default: ','")
        private String columnSeparator = Constants.CsvConsts.COMMA;

        /**
         * Both option names set this one field, which holds the quote character; the char constant
         * is turned into a one-character String to fit the field type.
         */
        @Option(names = {"--column-quote", "--column-delimiter"},
                description = "Interpret the quote character of csv columns. Default: \"'\"")
        private String columnDelimiter = String.valueOf(Constants.CsvConsts.SINGLE_QUOTE_CHAR);

        @Option(names = {"--column-splitter"}, description = "Interpret the column splitter of cut (may be several characters)")
        private String columnSplitter;

        /**
         * Both names set the same flag.
         */
        @Option(names = {"--trail-delimiter", "--trail-column-separator"},
                description = "Interpret each line ends with a column separator")
        private boolean trailDelimiter;

        @Option(names = {"--line-separator"}, description = "Interpret the line separator")
        private String lineSeparator;

        @Option(names = {"--escape-character"}, description = "Interpret the escape character")
        private String escapeCharacter;

        /**
         * The default is the constant from Constants.CsvConsts; giving the option replaces it
         * entirely.
         */
        @Option(names = {"--null-string"}, description = "Interpret the text that stands for NULL. Default: \\N")
        private String nullString = Constants.CsvConsts.NULL_STRING;

        @Option(names = {"--skip-header"}, description = "Interpret to skip the header line of csv/cut files")
        private boolean skipHeader;

        @Option(names = {"--with-trim"}, description = "Interpret to trim the spaces around the values")
        private boolean withTrim;

        @Option(names = {"--ignore-escape"}, description = "Interpret to not unescape the values")
        private boolean ignoreEscape;

        @Option(names = {"--retry"}, description = "Interpret to resume from the last checkpoint")
        private boolean retry;

        @Option(names = {"--enable-hidden-pk"}, description = "Interpret to include the hidden primary key")
        private boolean enableHiddenPk;

        /**
         * Boxed Integer, so null tells an absent option apart from any number given.
         */
        @Option(names = {"--thread"}, description = "Interpret the number of threads. Default: twice the CPUs, at most 32")
        private Integer thread;

        /**
         * Primitive int with a constant default, so it is never null, unlike thread.
         */
        @Option(names = {"--parallel"}, description = "Interpret the parallel degree on the server (--server, --direct). Default: 20")
        private int parallel = Constants.DEFAULT_SERVER_PARALLEL;

        /**
         * With split = ",", an argument such as "a,b" adds two elements; repeating the option adds
         * more; the field stays null if the option is never given.
         */
        @Option(names = {"--exclude-data-types"}, split = ",", paramLabel = "type",
                description = "Interpret to exclude the columns of these data types")
        private List<String> excludeDataTypes;

        @Option(names = {"--exclude-object-types"}, split = ",", paramLabel = "type",
                description = "Interpret to exclude these object types")
        private List<String> excludeObjectTypes;

        @Option(names = {"--exclude-column-names"}, split = ",", paramLabel = "column",
                description = "Interpret to exclude these columns")
        private List<String> excludeColumnNames;

        @Option(names = {"--include-column-names"}, split = ",", paramLabel = "column",
                description = "Interpret to include only these columns")
        private List<String> includeColumnNames;

        @Option(names = {"--nls-date-format"}, description = "Interpret the session nls_date_format (Oracle mode)")
        private String nlsDateFormat;

        @Option(names = {"--nls-timestamp-format"},
                description = "Interpret the session nls_timestamp_format (Oracle mode)")
        private String nlsTimestampFormat;

        @Option(names = {"--nls-timestamp-tz-format"},
                description = "Interpret the session nls_timestamp_tz_format (Oracle mode)")
        private String nlsTimestampTzFormat;

        @Option(names = {"--character-set"}, description = "Interpret the character encoding of the JDBC connection")
        private String characterSet;

        @Option(names = {"--compress"}, description = "Interpret the data files are compressed")
        private boolean compress;

        @Option(names = {"--compression-algo"}, description = "Interpret the compression algorithm. Default: zstd")
        private String compressionAlgo;

        /**
         * A primitive int with no initializer, so an absent option leaves 0, which cannot be told
         * apart from an explicit 0.
         */
        @Option(names = {"--compression-level"}, description = "Interpret the compression level. Default: the algorithm's")
        private int compressionLevel;

        /**
         * This class does not set noSys or publicCloud from this flag; those two fields keep their
         * own parsed values.
         */
        @Option(names = {"--logical-database"}, description = "Interpret the database is a logical database "
                + "(implies --no-sys and --public-cloud)")
        private boolean logicalDatabase;

        @Option(names = {"--no-sys"}, description = "Interpret no sys tenant credential is given")
        private boolean noSys;

        @Option(names = {"--public-cloud"}, description = "Interpret the database is a public cloud instance")
        private boolean publicCloud;

        /**
         * The field is named useServer, but the option on the command line is --server.
         */
        @Option(names = {"--server"}, description = "Interpret to read/write the files on the server side")
        private boolean useServer;
    }
}
