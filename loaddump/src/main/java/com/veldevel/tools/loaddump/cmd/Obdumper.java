/*
 * Command-line tool that checks dump options, builds one DumpParameter per selected database and
 * exports schema and/or table records to a local or remote output path. picocli fills the option
 * fields; main either prints help or version, or calls run. run checks the output location once,
 * expands name patterns per database, and for each database calls parseCommandArgs and then
 * doDump. doDump runs the server-side outfile client, or runs the DumpClient for DDL first and
 * records second. Option fields and the inherited `common` hold shared state, and run changes
 * skipCheckDir between databases.
 */
package com.veldevel.tools.loaddump.cmd;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.veldevel.tools.loaddump.client.DumpClient;
import com.veldevel.tools.loaddump.client.SelectIntoOutfileClient;
import com.veldevel.tools.loaddump.common.JavaOpts;
import com.veldevel.tools.loaddump.common.TaskContext;
import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.enums.ColumnCaseMode;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.QuoteMode;
import com.veldevel.tools.loaddump.common.enums.StorageType;
import com.veldevel.tools.loaddump.common.enums.TaskType;
import com.veldevel.tools.loaddump.common.exception.NoTaskGeneratedException;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.RuntimeMetrics;
import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;
import com.veldevel.tools.loaddump.utils.CmdCheckUtils;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.DBUtils;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.JdbcUtils;
import com.veldevel.tools.loaddump.utils.LogUtils;
import com.veldevel.tools.loaddump.utils.SqlNotesUtil;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Because sortOptions is false, help lists options in declaration order. HelpCommand lets `help`
 * be given as a subcommand, which main treats as a usage request instead of a run.
 */
@Command(
    name = "obdumper",
    footer = {
        "%nExamples:",
        "@|italic \te.g: ./obdumper -h 192.168.0.0 -P 2883 -u xxx -t tenantA -c ClusterA "
        + "-p xxx --sys-password xxxx -D USERA --ddl --all -f /Users/admin/DUMP-1/%n |@",
        "@|italic \te.g: ./obdumper -h 192.168.0.0 -P 2883 -u xxx -t tenantA -c ClusterA "
        + "-p xxx --sys-password xxxx -D USERA --csv --all -f /Users/admin/DUMP-1/%n |@"
    },
    header = {
        "@|green    ____                                  ____                       |@",
        "@|green   / __ \\  _____  ___   ____ _   ____    / __ )  ____ _   _____  ___ |@",
        "@|green  / / / / / ___/ / _ \\ / __ `/  / __ \\  / __  | / __ `/  / ___/ / _ \\|@",
        "@|green / /_/ / / /__  /  __// /_/ /  / / / / / /_/ / / /_/ /  (__  ) /  __/|@",
        "@|green \\____/  \\___/  \\___/ \\__,_/  /_/ /_/ /_____/  \\__,_/  /____/  \\___/ |@",
        "@|green                                                                     |@",
    },
    versionProvider = VersionProvider.class,
    resourceBundle = "com.veldevel.loaddump.bundle.cli",
    subcommands = CommandLine.HelpCommand.class,
    sortOptions = false
)
public class Obdumper extends AbstractCommandParser implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(Obdumper.class);

    // Passed through DBUtils.wrapWhereClause before it reaches the parameter, so the raw option
    // text is not used as is.
    @Option(names = "--where", description = "Interpret to dump data by where condition")
    private String where;

    // Cannot be combined with --flashback-scn or --flashback-timestamp; parseCommandArgs rejects
    // that pair.
    @Option(names = "--snapshot", description = "Interpret to dump the snapshot data")
    private boolean snapshot;

    // When set, every session gets the init statement that switches read consistency to WEAK.
    @Deprecated
    @Option(names = "--weak-read", description = "Interpret to dump from follower server")
    private boolean weakRead;

    @Option(names = "--distinct", description = "Interpret to dump the distinct data")
    private boolean distinct;

    // A value other than the default is raised to at least Constants.MINIMUM_PAGE_SIZE. The
    // default itself passes through unchanged.
    @Option(names = "--page-size", description = "Interpret the page size for per query")
    private int pageSize = Constants.DEFAULT_PAGE_SIZE;

    // Must be greater than zero, or parseCommandArgs throws IllegalArgumentException.
    @Option(names = "--commit-size", description = "Interpret the commit size for dumper")
    private int commitSize = Constants.DEFAULT_COMMIT_SIZE;

    // Comma-split by picocli. Blank entries are dropped, and at least one non-blank name must
    // remain once the option is given.
    @Option(names = "--partition", split = ",", paramLabel = "partition", description = "Interpret to dump data from the partition")
    private List<String> partitions;

    @Option(names = "--query-sql", description = "Interpret to dump data by the custom query sql")
    private String querySql;

    // Any non-empty value makes parseCommandArgs throw UnsupportedOperationException.
    @Deprecated
    @Option(names = "--file-name", description = "Interpret to merge data files into a large file")
    private String fileName;

    // Rejected in run when the table patterns match more than one database. resetPathToFile forces
    // it on for single-file output.
    @Option(names = "--no-nested-dir", description = "Export files without complex directory "
        + "hierarchy, placing all exported files directly in the user-specified directory.")
    private boolean noNestedDir;

    // Applied only when the base options do not select SQL output; the timestamp format below
    // follows the same rule.
    @Option(names = "--date-value-format", description = "Interpret to dump date type record(oboracle) "
        + "by specified date format")
    private String dateValueFormat;

    @Option(names = "--datetime-value-format", description = "Interpret to dump datetime type record "
        + "by specified datetime format")
    private String datetimeValueFormat;

    @Option(names = "--timestamp-value-format", description = "Interpret to dump timestamp type record "
        + "by specified timestamp format")
    private String timestampValueFormat;

    @Option(names = "--timestamp-tz-value-format", description = "Interpret to dump timestamp "
        + "type record by specified timestamp with time zone format")
    private String timestampTzValueFormat;

    @Option(names = "--timestamp-ltz-value-format", description = "Interpret to dump timestamp "
        + "type record by specified timestamp with local time zone format")
    private String timestampLtzValueFormat;

    @Option(names = "--time-value-format", description = "Interpret to dump time "
        + "type record by specified time format")
    private String timeValueFormat;

    @Option(names = "--drop-object", description = "Interpret to prepend drop statement")
    private boolean dropObject;

    // Also set to true by run after the first database, so parameters built for later databases
    // carry it too. resetPathToFile never reads it, but checkFilePath does.
    @Option(names = "--skip-check-dir", description = "Interpret to check the target dir")
    private boolean skipCheckDir;

    @Option(names = "--add-extra-message", description = "Interpret to dump with extra message")
    private boolean addExtraMessage;

    @Option(names = "--remove-newline", description = "Interpret to remove line break")
    private boolean removeNewLine;

    @Option(names = "--retain-empty-files", description = "Interpret to retain empty files")
    private boolean retainEmptyFiles;

    @Option(names = "--exclude-virtual-columns", description = "Interpret to exclude virtual columns")
    private boolean excludeVirtualColumns;

    // Default is -1048576 (minus 1024 * 1024). It is copied to the parameter without any check.
    @Deprecated
    @Option(names = "--max-file-size", description = "Interpret the max size of output file")
    private long maxFileSize = -1024 * 1024;

    @Option(names = "--parallel-macro", description = "Interpret the parallism of macro list")
    private int parallelMacro = 8;

    @Option(names = "--flashback-scn", description = "Interpret to dump data by flashback scn")
    private String flashbackScn;

    @Option(names = "--flashback-timestamp", description = "Interpret to dump data by flashback timestamp")
    private String flashbackTimestamp;

    // Read by parseBlockSize as leading digits plus an optional MB or ROW unit. resetPathToFile
    // sets it to "0" when empty and requires exactly "0" for single-file output.
    @Option(names = "--block-size", description = "Interpret the block size in MB or in record rows for large file")
    private String blockSize;

    // Any non-empty value makes parseCommandArgs throw UnsupportedOperationException.
    @Option(names = "--upload-behavior", description = "Interpret the upload behavior. e.g. FAST, COMPLETE")
    @Deprecated
    private String uploadBehavior;

    @Option(names = "--fetch-size", description = "Interpret the JDBC variable \'fetchSize\' used for "
        + "performance tuning. Default: 1000")
    private int fetchSize = 1000;

    @Option(names = "--preserve-zero-datetime", description = "Interpret whether to preserve the original "
        + "form of zero datetime values, which will be converted to null by default.")
    private boolean preserveZeroDatetime = false;

    // A Boolean, so "not given" (null) can be told apart from false; null is treated as true.
    @Option(names = "--compact-schema", description = "Export the schema text which are retrieved by executing `show create table`.")
    private Boolean compactSchema;

    @Option(names = "--retain-schema", description = "Export ddl retain schema name prefix.")
    private boolean retainSchema;

    // Trimmed, then accepted only as restart or preserve, ignoring case; anything else fails the
    // precondition.
    @Option(names = "--sequence-policy", description = "options: [restart | preserve]")
    private String sequencePolicy;

    // Converted by QuoteMode.getByValue in parseCommandArgs. The picocli default NON_NUMERIC
    // applies when the option is omitted.
    @Option(names = "--column-quote-mode", defaultValue = "NON_NUMERIC", description = "Interpret the enclosing method of column quote symbol")
    private String columnQuoteMode;

    // Parsed by ColumnCaseMode.parseColumnCaseMode for every format. For formats other than CSV it
    // only triggers a warning and does not fail.
    @Option(names = "--column-case-sensitive", description = "CSV export only: column name case in header [auto | lowercase | uppercase] (case-insensitive, trimmed). Default: auto when omitted")
    private String columnCaseSensitive;

    /**
     * Run with command line args
     *
     * @param args Options
     */
    public static void main(String[] args) {
        Obdumper obdumper = new Obdumper();
        CommandLine cmd = new CommandLine(obdumper);
        // Parsing fills the option fields of obdumper before any help decision, so invalid options
        // fail here before usage or run.
        CommandLine.ParseResult parseResult = cmd.parseArgs(args);
        CmdCheckUtils.checkDuplicateArgs(cmd);
        boolean isSubHelp = false;
        CustomHelpSectionRenderer customSectionRenderer = new CustomHelpSectionRenderer(TaskType.DUMP);
        // A single argument that exactly matches a key of DUMPER_OPTION_MAPPING (after trimming)
        // is a request for help on that option. The renderer is told which option to focus on, and
        // isSubHelp sends control to usage instead of run.
        if (args.length == 1) {
            for (String key : CustomHelpSectionRenderer.DUMPER_OPTION_MAPPING.keySet()) {
                String splicingOption = key;
                if (splicingOption.equals(args[0].trim())) {
                    customSectionRenderer.setDependent(splicingOption);
                    isSubHelp = true;
                    break;
                }
            }
        }
        // Replaces picocli's default option list section with the custom renderer, so both full
        // and option-specific help go through it.
        cmd.getHelpSectionMap().put("optionList", customSectionRenderer);
        cmd.setUsageHelpAutoWidth(true);
        cmd.setUsageHelpLongOptionsMaxWidth(60);
        cmd.setUsageHelpWidth(150);

        // Usage is printed for an explicit help flag, no arguments at all, a single mapped option,
        // or the `help` subcommand. Only when none of these apply and no version is requested does
        // the dump run.
        if (cmd.isUsageHelpRequested() || args.length == 0 || isSubHelp || parseResult.hasSubcommand()) {
            cmd.usage(cmd.getOut());
        } else if (cmd.isVersionHelpRequested()) {
            cmd.printVersionHelp(cmd.getOut());
        } else {
            obdumper.run();
        }
    }

    @Override
    public void run() {
        // Runs before the try block, so a failure here skips doFinally.
        checkJavaVersion();
        int exitStatus = 0;
        List<RuntimeMetrics> metricsList = new ArrayList<>();
        try {
            // before the startup command makes the logs folder inside the output folder
            checkFilePath();
            printStartupCommand();
            // Keyed by database name, then object type, then name patterns. An empty map means no
            // database-qualified pattern was given and the connection's own database is used.
            Map<String, Map<ObjectType, List<String>>> schema2Type2Names = getSchema2Type2NamePatterns();
            // -t only * or *.* || not appear -t parameter
            if (MapUtils.isEmpty(schema2Type2Names)) {
                // The return still passes through finally, so doFinally gets this single result.
                Pair<Integer, RuntimeMetrics> existCode2Metrics = doDump(parseCommandArgs());
                exitStatus = existCode2Metrics.getKey();
                metricsList.add(existCode2Metrics.getValue());
                return;
            }
            // -t database.* || -t *.table || -t database_pattern.table_pattern
            Preconditions.checkArgument(schema2Type2Names.size() <= 1 || !noNestedDir,
                    "Multiple databases are not supported with the --no-nested-dir option.");
            for (Map.Entry<String, Map<ObjectType, List<String>>> entry : schema2Type2Names.entrySet()) {
                log.info("Start executing the task of '{}' database...", entry.getKey());
                // Object types and the connection database must be switched before
                // parseCommandArgs, because the parameter is built from common's current state.
                super.resetObjectTypes(entry.getValue());
                common.getConnection().setDatabase(entry.getKey());
                try {
                    Pair<Integer, RuntimeMetrics> p = doDump(parseCommandArgs());
                    metricsList.add(p.getValue());
                    // The first database with a non-zero status stops the loop; its metrics are
                    // still kept. For example, with databases A, B and C, a failure in B means C
                    // is never dumped.
                    if (p.getKey() != 0) {
                        exitStatus = p.getKey();
                        break;
                    }
                } catch (NoTaskGeneratedException e) {
                    // go to next database
                    log.warn(e.getMessage());
                }
                // Set after every iteration, including one that produced no task, so each later
                // parseCommandArgs copies skipCheckDir=true into its parameter.
                this.skipCheckDir = true;
            }
        } catch (NoTaskGeneratedException e) {
            log.warn(e.getMessage());
        } catch (Throwable e) {
            exitStatus = 1;
            String rootCause = ExceptionUtils.getRootCauseMessage(e);
            // Matched ignoring case, so the hint is added whatever the case of the driver's
            // message.
            if (StringUtils.containsIgnoreCase(rootCause, "table or view does not exist")) {
                rootCause += ". User may lack required metadata permissions. "
                        + "To grant full metadata permissions, you can use the following statements:\n\n"
                        + "MySQL mode:\n"
                        + "  GRANT SELECT ON information_schema.* TO 'user'@'host';\n"
                        + "  GRANT SELECT ON mysql.* TO 'user'@'host';\n"
                        + "  GRANT SELECT ON oceanbase.* TO 'user'@'host';\n"
                        + "\n"
                        + "Oracle mode:\n"
                        + "  GRANT SELECT ANY DICTIONARY TO user;\n"
                        + "\n"
                        + "You may also refer to the official minimum-privilege documentation "
                        + "if you prefer fine\u2011grained authorization.";
            } else if (JdbcUtils.isCreateWithoutDependenciesError(rootCause)) {
                rootCause += ", you might need to grant user the permission by executing: "
                        + "grant select on xxx.xxx to 'user'";
            }
            // In multi-task mode errors go to the class logger, with the full stack only when
            // debugging is on. Otherwise they go through LogUtils, and debugging prints the stack
            // to stderr.
            if (JavaOpts.isMultiTask()) {
                if (JavaOpts.isDebugable) {
                    log.error("Dump failed!", e);
                } else {
                    log.error("Dump failed! Error: {}", rootCause);
                }
            } else {
                if (JavaOpts.isDebugable) {
                    e.printStackTrace();
                }
                LogUtils.error("Dump failed! Error: {}", rootCause);
            }
        } finally {
            // Always called with every metric collected so far and the final status, including
            // after the early return and after failures.
            super.doFinally(metricsList, exitStatus);
        }
    }

    // Returns the exit status paired with record metrics. The server path always returns an empty
    // RuntimeMetrics. The client path returns metrics only when a record phase ran.
    private Pair<Integer, RuntimeMetrics> doDump(DumpParameter parameter) throws Exception {
        RuntimeMetrics metrics = new RuntimeMetrics();
        int exitStatus = 0;
        // Server mode hands the whole dump to SelectIntoOutfileClient. No schema phase runs here
        // even if DDL was requested.
        if (parameter.isUseServer()) {
            // A blank separator falls back to the JVM platform separator, for example "\n" on
            // Linux.
            if (StringUtils.isBlank(parameter.getLineSeparator())) {
                parameter.setLineSeparator(System.lineSeparator());
            }
            Stopwatch stopwatch;
            // The stopwatch is stopped after try-with-resources has closed the client, so the
            // logged time includes closing it.
            try (SelectIntoOutfileClient selectIntoOutfileClient = new SelectIntoOutfileClient.Builder(parameter).build()) {
                log.info("{}", SqlNotesUtil.getVersion());
                stopwatch = Stopwatch.createStarted();
                exitStatus = selectIntoOutfileClient.dumpRecords();
            }
            log.info("Remote dump record finished. Total Elapsed: {}", stopwatch.stop());
            return Pair.of(exitStatus, metrics);
        }
        // DDL is dumped before records with the same client. Statuses are added, so for example a
        // schema status of 1 and a record status of 0 give 1, and any failing phase gives a
        // non-zero result.
        try (DumpClient client = new DumpClient.Builder(parameter).build()) {
            log.info("{}", SqlNotesUtil.getVersion());
            if (parameter.isIncludeDdl()) {
                Stopwatch stopwatch = Stopwatch.createStarted();
                TaskContext taskContext = client.dumpSchema();
                exitStatus += super.waitUntilDone(taskContext);
                log.info("Dump schema finished. Total Elapsed: {}", stopwatch.stop());
            }
            DataFormat dataFormat = parameter.getDataFormat();
            // Records are dumped only for a concrete record format. DDL (set when only --ddl was
            // given) and MIX skip this phase, so a DDL-only run returns empty metrics.
            if (dataFormat != null && dataFormat != DataFormat.MIX && dataFormat != DataFormat.DDL) {
                Stopwatch stopwatch = Stopwatch.createStarted();
                TaskContext context = client.dumpRecord();
                exitStatus += super.waitUntilDone(context);
                metrics = context.getRuntimeMetrics();
                log.info("Dump record finished. Total Elapsed: {}", stopwatch.stop());
            }
        }
        return Pair.of(exitStatus, metrics);
    }

    @Override
    protected DumpParameter parseCommandArgs()
            throws Exception {
        // Builds a fresh parameter on each call. run calls this once per database, after switching
        // the connection database and object types.
        DumpParameter parameter = new DumpParameter();
        super.parseCommonArgs(parameter);

        // Must happen before parseOutputPath, which asks the data format for its default file
        // suffixes when none is given.
        if (parameter.isIncludeDdl() && parameter.getDataFormat() == null) {
            // if include ddl and not specify data format, set data format to DDL (not null)
            parameter.setDataFormat(DataFormat.DDL);
        }

        Common.Base base = common.getBase();
        // Validates and resolves --query-sql, possibly reading a file, and stores the result on
        // the parameter before the object lists are built.
        parseQuerySql(parameter, base);
        ObjectTypes objects = common.getObjectTypes();

        // Checks the raw field, not the trimmed value stored by parseQuerySql.
        if (StringUtils.isNotBlank(querySql)) {
            // With custom SQL the table option only names the output. For example, no --table
            // gives CUSTOM_SQL, `--table orders` gives orders, `--table *` gives CUSTOM_SQL, and
            // two names are rejected.
            List<String> tableNames = objects == null || objects.getTables() == null ? Lists.newArrayList("CUSTOM_SQL") : objects.getTables();
            Preconditions.checkArgument(tableNames.size() < 2,
                    "Option --table should contain 1 table name for --query-sql at most");
            String tableName = StringUtils.isBlank(tableNames.get(0)) || "*".equals(tableNames.get(0))
                    ? "CUSTOM_SQL" : tableNames.get(0);
            parameter.getWhiteListMap().put(ObjectType.TABLE, Sets.newHashSet(tableName));
        } else {
            Preconditions.checkArgument(objects != null, "Option --all, --table or other object options are missing");
            // Without --all, an empty task list is treated as an error by later stages. With --all
            // it is allowed.
            parameter.setFailOnNoTaskToProceed(!objects.isAll());
            parameter.getWhiteListMap().putAll(parseAllowedObjects(objects, parameter.getExcludeObjectTypes()));
            parameter.getBlackListMap().putAll(parseDisallowedObjects(objects));
        }
        parameter.setAll(objects != null && objects.isAll());
        // File mode resolves suffixes and single-file output. Server mode keeps the raw path, and
        // a single-quote column delimiter is replaced by a double quote.
        if (!base.isUseServer()) {
            parseOutputPath(base, parameter);
        } else {
            // Use server to dump records directly
            parameter.setFilePath(base.getFilePath());
            if (parameter.getColumnDelimiter().charValue() == '\'') {
                parameter.setColumnDelimiter('"');
            }
        }

        boolean useFlashback = StringUtils.isNotEmpty(getFlashbackScn())
                || StringUtils.isNotEmpty(getFlashbackTimestamp());
        Preconditions.checkArgument(
                !this.isSnapshot() || !useFlashback,
                "Option --snapshot can not be used with --flashback-scn or --flashback-timestamp");
        parameter.setDistinct(this.isDistinct());
        parameter.setSnapshot(this.isSnapshot());
        parameter.setDroppable(this.isDropObject());
        if (this.isWeakRead()) {
            parameter.getSessionConfig().addInitSql4Both("SET ob_read_consistency = WEAK;");
        }
        // min pageSize is 30W, default is 100W
        int pageSize = this.getPageSize();
        if (pageSize != Constants.DEFAULT_PAGE_SIZE) {
            if (pageSize < Constants.MINIMUM_PAGE_SIZE) {
                LogUtils.warn("Page size too small, reset --page-size to '300000'");
            }
            pageSize = Math.max(pageSize, Constants.MINIMUM_PAGE_SIZE);
        }
        parameter.setPageSize(pageSize);
        if (StringUtils.isNotEmpty(uploadBehavior)) {
            throw new UnsupportedOperationException("Option --upload-behavior is deprecated, please remove it and try again.");
        }
        parameter.setMaxFileSize(this.maxFileSize);
        parameter.setSkipCheckDir(this.skipCheckDir);
        parameter.setWithExtra(this.addExtraMessage);
        parameter.setFlashbackScn(this.flashbackScn);
        parameter.setRemoveNewline(this.removeNewLine);
        parameter.setParallelMacros(this.parallelMacro);
        parameter.setRetainEmptyFiles(this.retainEmptyFiles);
        parameter.setFlashbackTimestamp(this.flashbackTimestamp);
        parameter.setWhereClause(DBUtils.wrapWhereClause(this.where));
        parameter.setExcludeVirtualColumns(this.excludeVirtualColumns);
        parameter.setFetchSize(this.fetchSize);
        parameter.setPreserveZeroDatetime(this.preserveZeroDatetime);
        // Omitted option (null) or true both enable compact schema; only an explicit false
        // disables it.
        parameter.setCompactSchema(compactSchema == null || compactSchema);
        parameter.setRetainSchema(retainSchema);
        if (StringUtils.isNotBlank(this.getTimeValueFormat())) {
            parameter.setTimeValuePattern(this.getTimeValueFormat());
        }
        if (StringUtils.isNotBlank(this.getDatetimeValueFormat())) {
            parameter.setDatetimeValuePattern(this.getDatetimeValueFormat());
        }

        if (StringUtils.isNotBlank(this.getTimestampTzValueFormat())) {
            parameter.setTimestampTzValuePattern(this.getTimestampTzValueFormat());
        }
        if (StringUtils.isNotBlank(this.getTimestampLtzValueFormat())) {
            parameter.setTimestampLtzValuePattern(this.getTimestampLtzValueFormat());
        }
        // Date and timestamp patterns are ignored when the base options select SQL output.
        if (!base.isSql() && StringUtils.isNotBlank(this.getDateValueFormat())) {
            parameter.setDateValuePattern(this.getDateValueFormat());
        }
        if (!base.isSql() && StringUtils.isNotBlank(this.getTimestampValueFormat())) {
            parameter.setTimestampValuePattern(this.getTimestampValueFormat());
        }
        if (this.getPartitions() != null) {
            Set<String> partitions = this.getPartitions()
                    .stream().filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            // Catches input such as `--partition ,`, which yields only blank entries.
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(partitions),
                        "Cli args of --partition is required");
            parameter.setPartitions(partitions);
        }
        DataFormat dataFormat = parameter.getDataFormat();
        // Taken before the whitelist may be cleared below, so the table set survives that step.
        Set<String> tableSet = parameter.getWhiteListMap().get(ObjectType.TABLE);
        if (parameter.isIncludeDdl() && dataFormat == null) {
            parameter.setDataFormat(dataFormat = DataFormat.DDL);
        }
        // Reached only when no record format and no DDL were given.
        Preconditions.checkArgument(dataFormat != null, "Option %s is missing", DataFormat.appendRecordOption());
        if (StringUtils.isNotBlank(this.columnCaseSensitive) && dataFormat != DataFormat.CSV) {
            log.warn("Option --column-case-sensitive is only supported csv, " + "current format: {}.", dataFormat);
        }
        // Without DDL only tables can be dumped, so other object types that parseAllowedObjects
        // added (views, for example) are dropped, and only the saved table set is kept.
        if (!parameter.isIncludeDdl()) {
            parameter.getWhiteListMap().clear();
            parameter.getWhiteListMap().put(ObjectType.TABLE, tableSet);
        }
        if (StringUtils.isNotEmpty(fileName)) {
            throw new UnsupportedOperationException("Option --file-name is deprecated, you can use option --no-nested-dir instead");
        }

        // Runs after parseOutputPath, so single-file output reaches here with blockSize already
        // "0", which becomes a block size of 0 in MB.
        parseBlockSize(parameter, blockSize);
        Preconditions.checkArgument(this.getCommitSize() > 0, "Option --commit-size should be a positive integer.");
        parameter.setCommitSize(this.getCommitSize());
        parameter.setSkipHeader(base.isSkipHeader());
        if (StringUtils.isNotBlank(sequencePolicy)) {
            String sequencePolicyValue = sequencePolicy.trim();
            Preconditions.checkArgument("restart".equalsIgnoreCase(sequencePolicyValue)
                            || "preserve".equalsIgnoreCase(sequencePolicyValue),
                    "Sequence policy (--sequence-policy) only support [ restart, preserve ].");
            parameter.setSequencePolicy(sequencePolicyValue);
        }
        parameter.setColumnQuoteMode(QuoteMode.getByValue(this.getColumnQuoteMode()));
        parameter.setColumnCaseMode(ColumnCaseMode.parseColumnCaseMode(this.columnCaseSensitive));
        return parameter;
    }

    // Splits the raw text into its leading digits and the remaining unit. Examples: empty gives
    // 1073741824 bytes with unit MB; "64" or "64mb" gives 67108864 with MB; "500ROW" gives 500
    // with ROW; "10GB" is rejected. Text with no leading digit, such as "MB", fails in
    // Long.parseLong with NumberFormatException.
    public void parseBlockSize(DumpParameter param, String blockSizeRaw) throws IllegalArgumentException {
        if (StringUtils.isEmpty(blockSizeRaw)) {
            param.setBlockSize(1024L * 1024L * 1024L);
            param.setBlockSizeUnit("MB");
            return;
        }

        int cutIdx = 0;
        while (cutIdx < blockSizeRaw.length() && Character.isDigit(blockSizeRaw.charAt(cutIdx))) {
            cutIdx++;
        }
        // Only the digits are parsed, so a leading '-' leaves an empty prefix and fails here
        // rather than at the check below.
        long blockSize = Long.parseLong(blockSizeRaw.substring(0, cutIdx));
        Preconditions.checkArgument(blockSize >= 0, "Option --block-size mustn't be negative.");
        String blockSizeUnit = blockSizeRaw.substring(cutIdx);

        if ("".equals(blockSizeUnit) || "MB".equalsIgnoreCase(blockSizeUnit)) {
            // The unit is stored as MB, but the value is scaled to bytes: 1048576 per MB.
            param.setBlockSize(1048576 * blockSize);
            param.setBlockSizeUnit("MB");
        } else if ("ROW".equalsIgnoreCase(blockSizeUnit)) {
            param.setBlockSize(blockSize);
            param.setBlockSizeUnit("ROW");
        } else {
            throw new IllegalArgumentException("The unit of --block-size: \"" + blockSizeUnit
                    + "\" is unsupported. Expected: ROW or MB, default MB.");
        }
    }

    // Checks the output location before any dump, then closes the storage configuration it opened.
    // A path that does not exist passes. An existing directory must be empty, and an existing file
    // is rejected, unless --skip-check-dir or retry is set.
    private void checkFilePath() {
        Common.Base base = common.getBase();
        Preconditions.checkArgument(base != null, "Option -f/--file-path is missing.");
        // Server mode writes through the server, so no client-side file system is inspected.
        if (base.isUseServer()) {
            // skip, alternative to use the filePath param in base options
            return;
        }
        String filePath = base.getFilePath();
        Preconditions.checkArgument(StringUtils.isNotBlank(filePath), "Option -f/--file-path is missing.");
        String storageUri = base.getStorageUri();
        StorageConfig storageConfig;
        // The deprecated storage URI takes precedence over the file path when both are given.
        if (StringUtils.isNotBlank(storageUri)) {
            LogUtils.warn("Option `--storage-uri` is deprecated. We recommend to use `-f/--file-path` instead.");
            storageConfig = StorageConfig.create(storageUri);
        } else {
            storageConfig = StorageConfig.create(filePath);
        }
        Path p = new Path(storageConfig.getPath());
        try {
            FileSystem fs = storageConfig.getFileSystem();
            if (fs.exists(p)) {
                FileStatus status = fs.getFileStatus(p);
                // Retry runs may find earlier output, so they skip the overwrite check just like
                // --skip-check-dir.
                boolean ignoreOverwriteCheck = skipCheckDir || base.isRetry();
                if (status.isDirectory()) {
                    Preconditions.checkArgument(ignoreOverwriteCheck || FileUtils.isDirEmpty(fs, status),
                            "The output directory is not empty. "
                                    + "Consider add cli option `--skip-check-dir` to overwrite.");
                } else {
                    Preconditions.checkArgument(ignoreOverwriteCheck,
                            "The output file already exists. "
                                    + "Consider add cli option `--skip-check-dir` to overwrite.");
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("File system operation error.", e);
        } finally {
            try {
                // Always closed, even when a check fails. A failure to close is only logged, so it
                // does not hide the original error.
                storageConfig.close();
            } catch (IOException e) {
                LogUtils.warn("Release file system resources failed. Reason: {}", e.getMessage());
            }
        }
    }

    // Chooses file suffixes and decides whether the path names one output file or a directory. A
    // path that exists is a file exactly when it is not a directory. A missing local-disk path is
    // always treated as a file. A missing remote path is a file unless it looks like a directory.
    private void parseOutputPath(Common.Base base, DumpParameter parameter) {
        String fileSuffix = base.getFileSuffix();
        Preconditions.checkArgument(
                StringUtils.isBlank(fileSuffix) || fileSuffix.startsWith("."),
                "Option --file-suffix should start with dot('.'), e.g: '.csv'");
        // An explicit suffix such as ".csv" replaces every default suffix of the data format.
        parameter.setFileSuffixes(StringUtils.isNotBlank(fileSuffix)
                ? Collections.singletonList(fileSuffix)
                : parameter.getDataFormat().getFileSuffixes());
        parameter.setNoNestedDir(noNestedDir);
        StorageConfig storageConfig = parameter.getStorageConfig();
        Path p = new Path(storageConfig.getPath());
        FileSystem fs = storageConfig.getFileSystem();
        try {
            boolean needResetToFile = fs.exists(p)
                    ? !fs.getFileStatus(p).isDirectory()
                    : storageConfig.getStorageType() == StorageType.LOCAL_DISK
                            || !FileUtils.isLikelyDirectory(p.toString());

            // For example, a missing local "/data/out.csv" or an existing regular file becomes
            // single-file output, while an existing directory "/data/dump" does not.
            if (needResetToFile) {
                resetPathToFile(parameter, p);
            }
            // The path still refers to the original location here. A missing local path that looks
            // like a directory is rejected.
            if (!fs.exists(p)) {
                boolean likeADir = FileUtils.isLikelyDirectory(p.toString());
                if (storageConfig.getStorageType() == StorageType.LOCAL_DISK) {
                    Preconditions.checkArgument(!likeADir,
                            "The specified output dir doesn't exist, you may create it and try again."
                            + "\n-\tNote: If you intend to dump to a file instead of a dir, ensure the file name includes an extension (e.g., 'output' should be 'output.csv')"
                            + " so that obdumper can recognize it as a file path.");
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("File system operation error.", e);
        }
    }

    // Turns the path into single-file output: an empty suffix, the last path element as the file
    // name, the parent as the directory, and no nesting. For example, "/data/out/orders.csv" gives
    // file "orders.csv" in "/data/out".
    private void resetPathToFile(DumpParameter parameter, Path p) {
        boolean isSingleObject = StringUtils.isNotEmpty(querySql)
                || parameter.getWhiteListMap().values().stream().mapToLong(Collection::size).sum() == 1;
        Preconditions.checkArgument(isSingleObject,
                "The output path is a file path but multiple database objects have been specified."
                + "\n-\tNote: Ensure the specified path with the '-f' flag is an existing directory "
                + "if you intend to export multiple objects. \n-\tOtherwise, to export a single object, "
                + "avoid using wildcards(*) or '--all' alongside '-f'.");

        String fileName = p.getName();

        Preconditions.checkArgument(StringUtils.isNotEmpty(fileName), "The file path is illegal " + p);
        // This writes the option field itself, so the later parseBlockSize call sees "0".
        if (StringUtils.isEmpty(blockSize)) {
            blockSize = String.valueOf(0);
        }
        // Any block size other than exactly "0" fails, so splitting a single named output file
        // into blocks is rejected.
        boolean needZeroBlockSize =  StringUtils.isNotEmpty(fileName) && blockSize.equals("0");
        Preconditions.checkArgument(needZeroBlockSize, "The block size can only be 0 when the file name is specified.");
        parameter.setFileSuffixes(Collections.singletonList(""));
        parameter.setOutputFile(fileName);
        parameter.setFilePath(p.getParent().toString());
        parameter.setNoNestedDir(true);
    }

    private void parseQuerySql(DumpParameter parameter, Common.Base base) {
        String querySql = StringUtils.trim(getQuerySql());
        boolean useCustomSql = StringUtils.isNotBlank(querySql);
        Preconditions.checkArgument(!useCustomSql || !parameter.isIncludeDdl(),
                "Option --ddl and --query-sql can not be both specified.");
        Preconditions.checkArgument(!useCustomSql || parameter.getDataFormat() != DataFormat.PAR,
                "Option --par and --query-sql can not be both specified.");
        Preconditions.checkArgument(!base.isEnableHiddenPk() || !useCustomSql,
                "Option --enable-hidden-pk and --query-sql can not be both specified.");
        if (useCustomSql) {
            if (querySql.startsWith("file://")) {
                Preconditions.checkArgument(FileUtils.exists(querySql),
                        "Option --query-sql is specified as a non-exist file");
                try {
                    querySql = FileUtils.readFileToString(
                            new File(StringUtils.substringAfter(querySql, "file://")), base.getFileEncoding());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            // Only one semicolon is removed, so "select 1;;" becomes "select 1;". File content is
            // not trimmed, so a semicolon followed by a newline stays in place.
            if (querySql.endsWith(";")) {
                querySql = querySql.substring(0, querySql.length() - 1);
            }
        }
        parameter.setQuerySql(querySql);
    }

    public String getWhere() {
        return where;
    }

    public boolean isSnapshot() {
        return snapshot;
    }

    @Deprecated
    public boolean isWeakRead() {
        return weakRead;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getCommitSize() {
        return commitSize;
    }

    public List<String> getPartitions() {
        return partitions;
    }

    public String getQuerySql() {
        return querySql;
    }

    @Deprecated
    public String getFileName() {
        return fileName;
    }

    public boolean isNoNestedDir() {
        return noNestedDir;
    }

    public String getDateValueFormat() {
        return dateValueFormat;
    }

    public String getDatetimeValueFormat() {
        return datetimeValueFormat;
    }

    public String getTimestampValueFormat() {
        return timestampValueFormat;
    }

    public String getTimestampTzValueFormat() {
        return timestampTzValueFormat;
    }

    public String getTimestampLtzValueFormat() {
        return timestampLtzValueFormat;
    }

    public String getTimeValueFormat() {
        return timeValueFormat;
    }

    public boolean isDropObject() {
        return dropObject;
    }

    public boolean isSkipCheckDir() {
        return skipCheckDir;
    }

    public boolean isAddExtraMessage() {
        return addExtraMessage;
    }

    public boolean isRemoveNewLine() {
        return removeNewLine;
    }

    public boolean isRetainEmptyFiles() {
        return retainEmptyFiles;
    }

    public boolean isExcludeVirtualColumns() {
        return excludeVirtualColumns;
    }

    @Deprecated
    public long getMaxFileSize() {
        return maxFileSize;
    }

    public int getParallelMacro() {
        return parallelMacro;
    }

    public String getFlashbackScn() {
        return flashbackScn;
    }

    public String getFlashbackTimestamp() {
        return flashbackTimestamp;
    }

    public String getBlockSize() {
        return blockSize;
    }

    @Deprecated
    public String getUploadBehavior() {
        return uploadBehavior;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public boolean isPreserveZeroDatetime() {
        return preserveZeroDatetime;
    }

    // Returns null when the option was not given. parseCommandArgs treats that as true.
    public Boolean getCompactSchema() {
        return compactSchema;
    }

    public boolean isRetainSchema() {
        return retainSchema;
    }

    public String getSequencePolicy() {
        return sequencePolicy;
    }
    // Returns the picocli default NON_NUMERIC when the option was omitted.
    public String getColumnQuoteMode() {
        return columnQuoteMode;
    }

    // Returns the raw text, which may be null. Trimming and case handling happen in
    // ColumnCaseMode.parseColumnCaseMode.
    public String getColumnCaseSensitive() {
        return columnCaseSensitive;
    }
}
