/*
 * Parses the obloader command line with picocli and turns it into a LoadParameter, then runs the
 * load through either the server-side load-data client or the local LoadClient. main decides
 * between printing help or version text and calling run. run resolves the databases to import,
 * asks the user to confirm risky or multi-database work, and loads each database in turn. Each
 * database gets a fresh parseCommandArgs result. parseCommandArgs does the option cross-checks and
 * turns raw flags into parameter values. confirmOperation and confirmRiskOperation share one retry
 * counter, and every path ends in doFinally with the collected metrics and exit status.
 */
package com.veldevel.tools.loaddump.cmd;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.veldevel.tools.loaddump.client.LoadClient;
import com.veldevel.tools.loaddump.client.LoadDataInfileClient;
import com.veldevel.tools.loaddump.common.JavaOpts;
import com.veldevel.tools.loaddump.common.TaskContext;
import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.enums.CompatMode;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.SourceType;
import com.veldevel.tools.loaddump.common.enums.TaskType;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.RemapOptions;
import com.veldevel.tools.loaddump.common.model.RuntimeMetrics;
import com.veldevel.tools.loaddump.loader.restore.DatabaseRestoreParameterNormalizer;
import com.veldevel.tools.loaddump.utils.CmdCheckUtils;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.JdbcUtils;
import com.veldevel.tools.loaddump.utils.LogUtils;
import com.veldevel.tools.loaddump.utils.SqlNotesUtil;
import com.veldevel.tools.loaddump.utils.StringUtils;
import com.veldevel.tools.loaddump.utils.TimeUtils;

import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

/**
 * Picocli command for the loader: the annotated fields are filled from the command line before run
 * is called, and the getters expose the raw values to parseCommandArgs and the confirmation
 * prompts.
 */
@CommandLine.Command(
    name = "obloader",
    subcommands = {CommandLine.HelpCommand.class},
    resourceBundle = "com.veldevel.loaddump.bundle.cli",
    versionProvider = VersionProvider.class,
    sortOptions = false,
    header = {
        "@|green    ____                                  ____                       |@",
        "@|green   / __ \\  _____  ___   ____ _   ____    / __ )  ____ _   _____  ___ |@",
        "@|green  / / / / / ___/ / _ \\ / __ `/  / __ \\  / __  | / __ `/  / ___/ / _ \\|@",
        "@|green / /_/ / / /__  /  __// /_/ /  / / / / / /_/ / / /_/ /  (__  ) /  __/|@",
        "@|green \\____/  \\___/  \\___/ \\__,_/  /_/ /_/ /_____/  \\__,_/  /____/  \\___/ |@",
        "@|green                                                                     |@"},
    footer = {
        "%nExamples:",
        "@|italic 	e.g: ./obloader -h 192.168.0.0 -P 2883 -u xxx -t tenantA -c ClusterA -p xxx --sys-password xxx -D USERA --ddl --all -f /Users/admin/DUMP-1/%n |@",
        "@|italic 	e.g: ./obloader -h 192.168.0.0 -P 2883 -u xxx -t tenantA -c ClusterA -p xxx --sys-password xxx -D USERA --csv --all -f /Users/admin/DUMP-1/%n |@"
    }
)
public class Obloader extends AbstractCommandParser implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(Obloader.class);

    // Reader/writer ratio; parseCommandArgs falls back to the default when the value is outside 0
    // to 1.
    @CommandLine.Option(names = {"--rw"}, description="Interpret the ratio of reader / writer")
    private double rw = Constants.DEFAULT_READ_WRITE_RATIO;

    // Rows per insert batch, passed through unchanged as the batch size; 0 is the value when the
    // option is omitted.
    @CommandLine.Option(names = {"--batch"}, description="Interpret the batch size for per insert")
    private int batch = 0;

    // Insert rate cap; Integer.MAX_VALUE when omitted, so by default no practical limit is set.
    @CommandLine.Option(names = {"--max-tps"}, description="Interpret the max tps for concurrent insert")
    private int maxTps = Integer.MAX_VALUE;

    // Tolerated error count; in direct mode this and --max-discards are forced to 0, with a
    // warning if either was changed from its default.
    @CommandLine.Option(names = {"--max-errors"}, description = "Interpret to support ignore error mode")
    private int maxErrors = Constants.DEFAULT_MAX_ERRORS;

    @CommandLine.Option(names = {"--max-discards"}, description = "Interpret the threshold of discard records tolerance")
    private int maxDiscards = Constants.DEFAULT_MAX_DISCARDS;

    // Boxed so that an omitted option is distinguishable: parseCommandArgs maps null to true, so
    // strict mode is on unless --strict=false is given.
    @CommandLine.Option(names = {"--strict"}, description = "Interpret that the process should exit with code 1 if there is any bad or discard record")
    private Boolean strict;

    @CommandLine.Option(names = {"--ignore-unhex"}, description="Interpret to ignore the unhex function")
    private boolean ignoreUnhex;

    @CommandLine.Option(names = {"--replace-data"}, description="Interpret to replace data of duplicated primary/unique keys")
    private boolean replaceData;

    // Only applied to CUT data files; for any other format parseCommandArgs sets skip-footer to
    // false.
    @CommandLine.Option(names = {"--skip-footer"}, description="Interpret to skip the last row of cut file")
    private boolean skipFooter;

    // Slow-down threshold for writers; values below 0 or above 1.0 are replaced by the default in
    // parseCommandArgs.
    @CommandLine.Option(names = {"--slow"}, description="Interpret the threshold to slow the writer threads")
    private double slow = Constants.DEFAULT_SLOW_THRESHOLD;

    // Pause threshold for writers, range-checked against 0 to 1.0 the same way as --slow.
    @CommandLine.Option(names = {"--pause"}, description="Interpret the threshold to pause the writer threads")
    private double pause = Constants.DEFAULT_PAUSE_THRESHOLD;

    // When this is set together with DDL, doLoad waits 5 seconds between loading schema and
    // loading records; it may not be combined with --skip-existing-object.
    @CommandLine.Option(names = {"--replace-object"}, description="Interpret to replace object if it exists; cannot be used with Remap options")
    private boolean replaceObject;

    @CommandLine.Option(
            names = {"--skip-existing-object"},
            description = "Skip CREATE statements when the target object already exists; supported with Remap options")
    private boolean skipExistingObject;

    // Selects the complete database restore mode; with --remap-database or --remap-table the run
    // skips multi-database resolution and loads once.
    @CommandLine.Option(names = {"--create-database", "--create-schema"},
            description = "Create and restore one complete database/schema without renaming")
    private boolean createDatabase;

    // Restore mode with a rename; rejected together with --create-database and with --remap-table,
    // and the entries are turned into RemapOptions together with remapTable.
    @CommandLine.Option(names = {"--remap-database", "--remap-schema"},
            paramLabel = "source:target",
            description = "Create and restore one complete source database/schema under a new name; exactly one mapping is required")
    private List<String> databaseRemap = new ArrayList<>();

    // Table-level remap list; when non-empty it fixes the restore scope, so object selection,
    // exclusions and --hbase-cf are rejected alongside it.
    @CommandLine.Option(names = {"--remap-table"},
            paramLabel = "[source_schema.]source_table:target_table",
            description = "Restore and rename the mapped source tables; repeatable or comma-separated; use --skip-existing-object for many-to-one mappings")
    private List<String> remapTable = new ArrayList<>();

    // Truncate and delete are both rejected in server mode and both trigger the interactive
    // confirmation unless --yes is given.
    @CommandLine.Option(names = {"--truncate-table"}, description="Interpret to truncate table before load data")
    private boolean truncateTable;

    @CommandLine.Option(names = {"--delete-from-table"}, description="Interpret to delete from table before load data")
    private boolean deleteFromTable;

    // Skips both the truncate/delete prompt and the multi-database prompt.
    @CommandLine.Option(names = {"--yes", "-y"}, description="Interpret to confirm the truncate/delete operation")
    private boolean yesConfirm;

    // Copied to the parameter in parseCommandArgs; doLoad later forces it on for MIX data before
    // loading schema.
    @CommandLine.Option(names = {"--external-data"}, description="Interpret the data is dumped by 3rd-part tools")
    private boolean externalData;

    @CommandLine.Option(names = {"--file-regular-expression"},
            description="Interpret the regular expression of data files")
    private String fileNameRegExp;

    // Minutes; converted to milliseconds, so the default 180 becomes 10,800,000 ms.
    @CommandLine.Option(names = "--max-wait-timeout",
            description = "If overload, the thread can wait up to N minutes")
    private int maxWaitTimeout = 180;

    // Megabytes; 0 (the default) means 64 MB, so --block-size 128 gives 128 * 1,048,576 =
    // 134,217,728 bytes.
    @CommandLine.Option(names = {"--block-size"}, description="Interpret the block size in MB for large file")
    private long blockSize;

    @CommandLine.Option(names = {"--direct"}, description = "Indicate using direct load mode.")
    private boolean direct;

    // Required in direct mode without --server, where it must satisfy 0 < port < 65535; ignored
    // otherwise.
    @CommandLine.Option(names = {"--rpc-port"}, description = "Only used in direct load mode. Interpret the inner RPC port for connection")
    private int rpcPort;

    // Boxed and passed as is, so null reaches the parameter when the option is omitted.
    @CommandLine.Option(names = {"--buffer-size"}, description = "Interpret the ring buffer capacity.")
    private Integer bufferSize;

    // Parsed with CompatMode.of when the parameter is built; the default is "mysql56".
    @CommandLine.Option(names = {"--compat-mode"}, description = "Enable compatible-load mode for loading DDL. "
            + "It currently only supported 'mysql'.")
    private String compatMode = "mysql56";

    // Forced on by --source-type and by HBase loads of non-SQL data, and rejected together with
    // --ctl-path.
    @CommandLine.Option(names = {"--auto-column-mapping"}, description = "Auto map field name from file header to table column")
    private boolean autoColumnMapping;

    // Only values accepted by SourceType.supports pass, and only with data formats that
    // DataFormat.isHiveDirSupported accepts.
    @CommandLine.Option(names = {"--source-type"}, description = "options: [hive]")
    private String sourceType;

    @CommandLine.Option(names = {"--empty-string"}, description = "Interpret the replace string of empty")
    private String emptyString = "\\E";

    // Used together with --date-format; both are copied to the parameter without checks here.
    @CommandLine.Option(names = "--default-date", description = "The replacement value used for date data parsing failure is "
            + "only effective for date and datetime data in MySQL mode")
    private String defaultDateValue;

    @CommandLine.Option(names = "--date-format", description = "The original data format for date data parsing, used with the --default-date option")
    private String dateFormat = "yyyy-MM-dd HH:mm:ss";

    // Must be given together with --hbase-rowkey; when set, each selected table name gets "$" plus
    // this value appended.
    @CommandLine.Option(names = {"--hbase-cf"}, description = "Interpret ColumnFamily when writing to hbase")
    private String hbaseCf;

    @CommandLine.Option(names = {"--hbase-rowkey"}, description = "Interpret the rowkey column name when writing to hbase")
    private String hbaseRowKey;

    @CommandLine.Option(names = {"--hbase-rowkey-reverse"}, description = "Interpret whether the row key column names need to be reversed")
    private boolean hbaseRowKeyReverse;

    // Shared by confirmOperation and confirmRiskOperation and never reset, so every prompt,
    // including retries after invalid replies, counts against one budget.
    private int confirmTimes = 0;
    // Because the check is confirmTimes++ > 3, four prompts are shown in total and the fifth
    // attempt throws.
    private static final int MAX_CONFIRM_TIMES = 3;

    public static void main(String[] args) {
        Obloader loader = new Obloader();
        CommandLine cmd = new CommandLine(loader);
        // parseArgs is called before any help handling, so unknown or malformed options throw from
        // here rather than printing usage.
        CommandLine.ParseResult parseResult = cmd.parseArgs(args);
        CmdCheckUtils.checkDuplicateArgs(cmd);
        // 用于处理命令行定长参数区域内容（选项列表）的渲染帮助内容
        boolean isSubHelp = false;
        CustomHelpSectionRenderer custom = new CustomHelpSectionRenderer(TaskType.LOAD);
        // The labeled block lets the match leave both the loop and the length check in one step.
        // Sub-help is only recognised when the whole command line is a single argument equal to a
        // LOADER_OPTION_MAPPING key.
        subHelpCheck: {
            if (args.length == 1) {
                for (String key : CustomHelpSectionRenderer.LOADER_OPTION_MAPPING.keySet()) {
                    if (key.equals(args[0].trim())) {
                        custom.setDependent(key);
                        isSubHelp = true;
                        break subHelpCheck;
                    }
                }
            }
        }
        // Replaces picocli's option list section with the custom renderer, which shows either all
        // loader options or only those tied to the chosen key.
        cmd.getHelpSectionMap().put("optionList", custom);
        cmd.setUsageHelpAutoWidth(true);
        cmd.setUsageHelpLongOptionsMaxWidth(60);
        cmd.setUsageHelpWidth(150);
        // 当命令无参数、请求帮助信息或请求子选项帮助信息时，打印帮助信息
        if (cmd.isUsageHelpRequested() || args.length == 0 || isSubHelp || parseResult.hasSubcommand()) {
            cmd.usage(cmd.getOut());
        } else if (cmd.isVersionHelpRequested()) {
            cmd.printVersionHelp(cmd.getOut());
        } else {
            // Only reached for a real load; run is called directly instead of through cmd.execute,
            // so picocli's execution exception handling is not used.
            loader.run();
        }
    }

    @Override
    public void run() {
        // Echoes the command and checks the Java version before any database or file work starts.
        printStartupCommand();
        checkJavaVersion();

        int exitStatus = 0;
        List<RuntimeMetrics> metricsList = new ArrayList<>();
        try {
            // An empty map means a single load with the command's own object selection. This
            // covers restore and remap modes, which always get an empty map from
            // resolveSchema2Type2NamePatterns.
            Map<String, Map<ObjectType, List<String>>> schema2Type2Names = resolveSchema2Type2NamePatterns();
            // Compound OR only ever turns multi-database mode on; a single resolved database
            // leaves any earlier value in place.
            multiDatabaseImport |= schema2Type2Names.size() > 1;
            // Runs before any load, so a refusal or too many invalid answers ends the run through
            // the outer catch without touching data.
            confirmOperation(schema2Type2Names);
            if (!MapUtils.isEmpty(schema2Type2Names)) {
                // Load objects for each database separately
                for (Map.Entry<String, Map<ObjectType, List<String>>> entry : schema2Type2Names.entrySet()) {
                    log.info("Start executing the task of '{}' database...", entry.getKey());
                    // Object types and the connection's database are switched before
                    // parseCommandArgs, because the parameter for each database is built fresh
                    // from this shared state.
                    resetObjectTypes(entry.getValue());
                    common.getConnection().setDatabase(entry.getKey());
                    try {
                        Pair<Integer, RuntimeMetrics> existCode2Metrics = doLoad(parseCommandArgs());
                        metricsList.add(existCode2Metrics.getValue());
                        // A non-zero status from one database stops the remaining ones; its
                        // metrics are still kept for doFinally.
                        if (existCode2Metrics.getKey() != 0) {
                            exitStatus = existCode2Metrics.getKey();
                            break;
                        }
                    } catch (Throwable e) {
                        // A database without data files is only logged and skipped
                        String rootCause = ExceptionUtils.getRootCauseMessage(e);
                        // Only missing-file errors are tolerated per database; any other failure
                        // is rethrown and aborts all remaining databases.
                        if (!rootCause.contains(Constants.NO_SUB_FILES) && !rootCause.contains(Constants.FILE_NOT_FOUND)) {
                            throw e;
                        } else {
                            log.warn(rootCause);
                        }
                    }
                }
            } else {
                Pair<Integer, RuntimeMetrics> existCode2Metrics = doLoad(parseCommandArgs());
                exitStatus = existCode2Metrics.getKey();
                metricsList.add(existCode2Metrics.getValue());
            }
        } catch (Throwable e) {
            // Root-cause text is enriched with permission hints for two known failure messages
            // before it is logged.
            String rootCause = ExceptionUtils.getRootCauseMessage(e);
            if (StringUtils.containsIgnoreCase(rootCause, "table or view does not exist")) {
                rootCause = rootCause + ". User may lack required metadata permissions. "
                        + "To grant full metadata permissions, you can use the following statements:\n\n"
                        + "MySQL mode:\n"
                        + "  GRANT SELECT ON information_schema.* TO 'user'@'host';\n"
                        + "  GRANT SELECT ON mysql.* TO 'user'@'host';\n"
                        + "  GRANT SELECT ON oceanbase.* TO 'user'@'host';\n\n"
                        + "Oracle mode:\n"
                        + "  GRANT SELECT ANY DICTIONARY TO user;\n\n"
                        + "You may also refer to the official minimum-privilege documentation if you prefer fine\u2011grained authorization.";
            } else if (JdbcUtils.isCreateWithoutDependenciesError(rootCause)) {
                rootCause = rootCause + ", you might need to grant user the permission by executing: grant select on xxx.xxx to 'user'";
            }

            // A missing-file error reaching this point is only a warning and leaves exitStatus
            // unchanged, so a single-database run with no files can still end with status 0.
            if (rootCause.contains(Constants.NO_SUB_FILES) || rootCause.contains(Constants.FILE_NOT_FOUND)) {
                log.warn(rootCause);
            } else {
                exitStatus = 1;
                // In multi-task mode errors go to the logger, with the stack trace only when
                // debugging is enabled. Otherwise the stack trace goes to stderr and the short
                // message goes through LogUtils.
                if (JavaOpts.isMultiTask()) {
                    if (JavaOpts.isDebugable) {
                        log.error("Load failed!", e);
                    } else {
                        log.error("Load failed! Error: {}", rootCause);
                    }
                } else {
                    if (JavaOpts.isDebugable) {
                        e.printStackTrace();
                    }
                    LogUtils.error("Load failed! Error: {}", rootCause);
                }
            }
        } finally {
            // Runs on success, failure and early break alike, with whatever metrics were gathered
            // before the stop.
            doFinally(metricsList, exitStatus);
        }
    }

    // Restore and remap modes bypass per-database discovery and return an empty map, which makes
    // run take the single-load branch.
    protected Map<String, Map<ObjectType, List<String>>> resolveSchema2Type2NamePatterns() throws Exception {
        if ((createDatabase || (databaseRemap != null && !databaseRemap.isEmpty())
                || (remapTable != null && !remapTable.isEmpty()))) {
            return Collections.emptyMap();
        }
        return getSchema2Type2NamePatterns();
    }

    // Progress logging is turned on for exactly the same three modes that bypass discovery in
    // resolveSchema2Type2NamePatterns.
    @Override
    protected boolean isProgressLogEnabled() {
        return createDatabase || (databaseRemap != null && !databaseRemap.isEmpty())
                || (remapTable != null && !remapTable.isEmpty());
    }

    // Returns the summed exit codes of the schema and record phases, together with the
    // record-phase metrics. When no record phase runs, the metrics are an empty RuntimeMetrics.
    private Pair<Integer, RuntimeMetrics> doLoad(LoadParameter parameter) throws Exception {
        RuntimeMetrics metrics = new RuntimeMetrics();
        int exitStatus = 0;
        if (parameter.isUseServer()) {
            if (StringUtils.isBlank(parameter.getLineSeparator())) {
                // Server mode falls back to the platform line separator when none was given.
                parameter.setLineSeparator(System.lineSeparator());
            }
            // Declared outside the try so the elapsed time can be logged after the client is
            // closed; the logged time therefore includes closing the client.
            Stopwatch stopwatch;
            try (LoadDataInfileClient loadDataInfileClient = LoadDataInfileClient.builder().parameter(parameter).build()) {
                log.info("{}", SqlNotesUtil.getVersion());
                stopwatch = Stopwatch.createStarted();
                exitStatus = loadDataInfileClient.loadRecord();
            }
            log.info("Remote load record finished. Total Elapsed: {}", stopwatch.stop());
        } else {
            try (LoadClient client = new LoadClient.Builder(parameter).build()) {
                log.info("{}", SqlNotesUtil.getVersion());
                // Load schema objects first
                DataFormat dataFormat = parameter.getDataFormat();
                // Schema objects are loaded whenever DDL is requested or the format itself is
                // schema-only (DDL) or mixed (MIX).
                if (parameter.isIncludeDdl() || dataFormat == DataFormat.MIX || dataFormat == DataFormat.DDL) {
                    Stopwatch stopwatch = Stopwatch.createStarted();
                    parameter.setExternal(parameter.isExternal() || DataFormat.MIX.equals(dataFormat));
                    TaskContext schemaCtx = client.loadSchema();
                    // waitUntilDone blocks until the schema task ends; its code is added rather
                    // than assigned, so a schema failure stays visible after the record phase.
                    exitStatus += waitUntilDone(schemaCtx);
                    log.info("Load schema finished. Total Elapsed: {}", stopwatch.stop());
                }

                // Load data after schema objects loaded
                if (dataFormat != null && dataFormat != DataFormat.MIX && dataFormat != DataFormat.DDL) {
                    // After objects were replaced, the record phase waits 5 seconds before
                    // inserting.
                    if (parameter.isIncludeDdl() && isReplaceObject()) {
                        log.info("Wait for observer to refresh schema...");
                        TimeUtils.sleep(TimeUnit.SECONDS, 5L);
                    }
                    Stopwatch stopwatch = Stopwatch.createStarted();
                    TaskContext recordCtx = client.loadRecord();
                    exitStatus += waitUntilDone(recordCtx);

                    metrics = recordCtx.getRuntimeMetrics();
                    log.info("Load record finished. Total Elapsed: {}", stopwatch.stop());
                }
            }
        }
        return Pair.of(exitStatus, metrics);
    }

    @Override
    protected LoadParameter parseCommandArgs() throws Exception {
        LoadParameter parameter = new LoadParameter();
        // createDatabase is set before parseCommonArgs, so it is already on the parameter while
        // the shared options are parsed.
        parameter.setFailFast(false);
        parameter.setCreateDatabase(createDatabase);
        super.parseCommonArgs(parameter);

        Common.Base base = common.getBase();

        // hbase-cf和hbase-rowkey需要同时使用
        Preconditions.checkArgument(StringUtils.isNotBlank(this.getHbaseCf()) == StringUtils.isNotBlank(this.getHbaseRowKey()),
            "--hbase-cf and --hbase-rowkey need to be used together");
        if (StringUtils.isNotBlank(this.getHbaseCf()) && StringUtils.isNotBlank(this.getHbaseRowKey())) {
            parameter.setHbaseFormat(true);

            // hbase导入仅支持SQL和CSV和ORC和PARQUET数据格式
            Preconditions.checkArgument(parameter.getDataFormat() == DataFormat.SQL ||
                parameter.getDataFormat() == DataFormat.CSV || parameter.getDataFormat() == DataFormat.ORC ||
                    parameter.getDataFormat() == DataFormat.PAR,
                "HBase import only supports SQL,CSV,PARQUET,ORC formats");
        }
        parameter.setHbaseCf(this.getHbaseCf());
        parameter.setHbaseRowKey(this.getHbaseRowKey());
        parameter.setHbaseRowKeyReverse(this.isHbaseRowKeyReverse());

        ObjectTypes objects = common.getObjectTypes();
        boolean databaseRemapRequested = databaseRemap != null && !databaseRemap.isEmpty();
        Preconditions.checkArgument(!createDatabase || !databaseRemapRequested,
                "--create-database/--create-schema cannot be combined with --remap-database/--remap-schema");
        boolean databaseRestoreRequested = createDatabase || databaseRemapRequested;
        boolean tableRemapRequested = remapTable != null && !remapTable.isEmpty();
        Preconditions.checkArgument(!databaseRestoreRequested || !tableRemapRequested,
                "Complete database restore cannot be combined with --remap-table");
        Preconditions.checkArgument(!tableRemapRequested
                        || StringUtils.isEmpty(parameter.getHbaseCf()),
                "--remap-table cannot be used with --hbase-cf");
        if (!StringUtils.isEmpty(parameter.getHbaseCf())) {
            // Table names are rewritten to the HBase naming, so a table t1 with --hbase-cf f
            // becomes t1$f in the selection used below.
            List<String> modifiedTables = objects.getTables()
                    .stream()
                    .map(table -> table + "$" + parameter.getHbaseCf())
                    .collect(Collectors.toList());
            objects.setTables(modifiedTables);
        }

        DataFormat dataFormat = parameter.getDataFormat();
        // For MIX data none of the object-selection checks or list filling happen, and the white
        // and black lists stay as parseCommonArgs left them.
        if (parameter.getDataFormat() != DataFormat.MIX) {
            if (databaseRestoreRequested) {
                validateDatabaseRestoreObjectSelection(objects, parameter);
            } else if (tableRemapRequested) {
                validateTableRemapObjectSelection(objects, parameter);
                // Table remap starts with an empty table whitelist; the mapped tables are expected
                // to come from the remap options set later.
                parameter.getWhiteListMap().put(ObjectType.TABLE, new HashSet<>());
            } else {
                Preconditions.checkArgument(objects != null, "Option --all, --table or other object options are missing");
                parameter.getWhiteListMap().putAll(parseAllowedObjects(objects, parameter.getExcludeObjectTypes()));
                parameter.getBlackListMap().putAll(parseDisallowedObjects(objects));
                // A data format given without --all or --table selects no data at all, which is
                // only allowed when DDL is included, and then only a warning is logged.
                boolean noDataObjects = dataFormat != null && !objects.isAll() && objects.getTables() == null;
                Preconditions.checkArgument(!noDataObjects || parameter.isIncludeDdl(),
                        "No data or ddl objects are provided. Please specify at least one object to export.");
                if (noDataObjects) {
                    log.warn("The {} data format was specified, but no tables was specified. "
                            + "No data file will be exported.", dataFormat);
                }
            }
        }
        // Restore modes count as loading everything, even though --all itself is rejected for
        // them.
        parameter.setAll(databaseRestoreRequested || (objects != null && objects.isAll()));

        // Taken before the data format defaulting and configureRestoreAndRemap, then put back as
        // the only whitelist entry when DDL is not included.
        Set<String> tableSet = parameter.getWhiteListMap().get(ObjectType.TABLE);

        // If --ddl is specified but data format is not set, set the data format to DDL
        if (parameter.isIncludeDdl() && dataFormat == null) {
            dataFormat = DataFormat.DDL;
            parameter.setDataFormat(dataFormat);
        }
        Preconditions.checkArgument(dataFormat != null, "Option %s is missing", DataFormat.appendRecordOption());
        parameter.setReplaceObjectIfExists(isReplaceObject());
        // Called once the data format and the replace-object flag are already on the parameter.
        configureRestoreAndRemap(parameter);

        // Without DDL only the tables stay in the white list
        if (!parameter.isIncludeDdl()) {
            // Without DDL only tables can be loaded, so every other object type is dropped from
            // the whitelist.
            parameter.getWhiteListMap().clear();
            parameter.getWhiteListMap().put(ObjectType.TABLE, tableSet);
        }

        // Set file format
        String fileSuffix = base.getFileSuffix();
        // An explicit --file-suffix replaces all format suffixes. Otherwise readable formats get
        // the compression suffix appended to each of their suffixes, and other formats use their
        // suffixes unchanged.
        if (StringUtils.isNotBlank(fileSuffix)) {
            parameter.setFileSuffixes(Collections.singletonList(fileSuffix));
        } else {
            if (dataFormat.isReadable()) {
                parameter.setFileSuffixes(dataFormat.getFileSuffixes().stream()
                        .map(s -> s + parameter.getCompressAlgo().getSuffix()).collect(Collectors.toList()));
            } else {
                parameter.setFileSuffixes(dataFormat.getFileSuffixes());
            }
        }

        // Truncate and delete are refused in server mode before the flags are stored.
        if (parameter.isUseServer()) {
            Preconditions.checkArgument(!isTruncateTable(),
                    "Options --server and --truncate-table cannot be used simultaneously, the --truncate-table option is not supported in server mode.");
            Preconditions.checkArgument(!isDeleteFromTable(),
                    "Options --server and --delete-from-table cannot be used simultaneously, the --delete-from-table option is not supported in server mode.");
        }
        parameter.setTruncatable(isTruncateTable());
        parameter.setDeleteable(isDeleteFromTable());
        parameter.setFileNameRegExp(getFileNameRegExp());
        parameter.setBlockSize(this.getBlockSize() == 0 ? 64 * 1024 * 1024L : 1024 * 1024L * this.getBlockSize());

        String sourceType = getSourceType();
        boolean autoColumnMapping = isAutoColumnMapping();
        // If the user specifies --source-type, automatically enable auto column mapping.
        // Currently, this feature only supports Hive.
        if (StringUtils.isNotBlank(sourceType)) {
            if(!SourceType.supports(sourceType)) {
                throw new UnsupportedOperationException("Option '--source-type' only support [ hive ] now.");
            }
            if (!DataFormat.isHiveDirSupported(dataFormat)) {
                throw new UnsupportedOperationException("Option '--source-type' does not support [ " + dataFormat + " ] now.");
            }
            autoColumnMapping = true;
        }
        parameter.setSourceType(sourceType);
        // Auto column mapping is only available for some data formats
        boolean fileFormatSupported = DataFormat.isAutoColumnMappingSupported(dataFormat);
        if (autoColumnMapping && !fileFormatSupported) {
            throw new UnsupportedOperationException("Option '--auto-column-mapping' does not support [ "
                    + dataFormat + " ] file now, only support [csv, sql, avro, orc, parquet]");
        }
        // Set after the auto-mapping format check, so HBase loads of non-SQL data get auto mapping
        // without passing that check; together with --ctl-path this then fails below.
        if (parameter.isHbaseFormat() && parameter.getDataFormat() != DataFormat.SQL) {
            autoColumnMapping = true;
        }

        parameter.setAutoColumnMapping(autoColumnMapping);
        if (StringUtils.isNotBlank(base.getCtlPath())) {
            if(autoColumnMapping){
                throw new UnsupportedOperationException(
                    "Option '--ctl-path' and '--auto-column-mapping' conflict each other, "
                        + "please remove one of them and try again.");
            }
            File ctlDir = new File(base.getCtlPath());
            // --ctl-path may be a single control file or a directory; either is validated and
            // stored as an absolute path.
            if (ctlDir.isFile()) {
                FileUtils.checkValidFile(ctlDir);
            } else {
                FileUtils.checkValidDirectory(ctlDir);
            }
            parameter.setCtlPath(ctlDir.getAbsolutePath());
        }

        parameter.setDirectMode(direct);
        // With --server the direct flag is stored but the RPC port is neither checked nor set.
        if (direct && !base.isUseServer()) {
            Preconditions.checkArgument(rpcPort > 0 && rpcPort < 65535, "RPC port (--rpc-port) should be specified in direct mode.");
            parameter.setRpcPort(rpcPort);
        }
        parameter.setBatchSize(this.getBatch());
        parameter.setBufferSize(bufferSize);
        parameter.setTpsLimit(this.getMaxTps());
        // Direct mode always runs with zero tolerated errors and discards, whatever was passed.
        if (parameter.isDirectMode()) {
            if (maxErrors != Constants.DEFAULT_MAX_ERRORS || maxDiscards != Constants.DEFAULT_MAX_DISCARDS) {
                LogUtils.warn("Both `--max-errors` and `--max-discards` are not supported yet. "
                    + "They will be set to 0 by default");
            }
            parameter.setMaxErrors(0);
            parameter.setMaxDiscards(0);
        } else {
            parameter.setMaxErrors(this.getMaxErrors());
            parameter.setMaxDiscards(this.getMaxDiscards());
        }
        parameter.setSkipFooter(DataFormat.CUT.equals(dataFormat) && this.isSkipFooter());
        parameter.setExternal(this.isExternalData());
        parameter.setIgnoreUnhex(this.isIgnoreUnhex());
        parameter.setReplaceData(this.isReplaceData());
        // An omitted --strict (null) is treated as strict.
        parameter.setStrict(strict == null || strict);
        // Checked after the replace flag was already stored and remap normalisation ran, so a
        // conflict still fails before the parameter is returned.
        Preconditions.checkArgument(!isReplaceObject() || !isSkipExistingObject(),
                "--replace-object and --skip-existing-object cannot be used together");
        parameter.setSkipExistingObjectIfExists(isSkipExistingObject());
        parameter.setCompatMode(CompatMode.of(compatMode));
        parameter.setMaxWaitTimeMillis(TimeUnit.MINUTES.toMillis(getMaxWaitTimeout()));
        parameter.setEmptyString(emptyString);
        parameter.setDefaultDateValue(defaultDateValue);
        parameter.setDateFormat(dateFormat);
        parameter.setMultiDatabaseImport(multiDatabaseImport);
        // Each ratio outside 0 to 1.0 falls back to its default, so --rw 1.5 uses
        // DEFAULT_READ_WRITE_RATIO while --rw 0.3 is kept.
        parameter.setReadWriteRatio(this.getRw() < 0 || this.getRw() > 1.0 ? Constants.DEFAULT_READ_WRITE_RATIO : this.getRw());
        parameter.setSlowInsertThreshold(this.getSlow() < 0 || this.getSlow() > 1.0 ? Constants.DEFAULT_SLOW_THRESHOLD : this.getSlow());
        parameter.setPauseInsertThreshold(this.getPause() < 0 || this.getPause() > 1.0 ? Constants.DEFAULT_PAUSE_THRESHOLD : this.getPause());
        return parameter;
    }

    // Builds RemapOptions from both remap lists, even when they are empty, then hands the
    // parameter to DatabaseRestoreParameterNormalizer for restore-specific checks and adjustments.
    private void configureRestoreAndRemap(LoadParameter parameter) {
        RemapOptions options = RemapOptions.create(remapTable, databaseRemap);
        parameter.setRemapOptions(options);
        DatabaseRestoreParameterNormalizer.validateAndNormalize(parameter);
    }

    // Table remap defines its own scope, so both explicit selection (including --all) and
    // exclusions are rejected.
    private static void validateTableRemapObjectSelection(ObjectTypes objects, LoadParameter parameter) {
        Preconditions.checkArgument(
                !hasObjectSelection(objects) && !hasObjectExclusions(objects, parameter),
                "--remap-table defines the complete table restore scope and cannot use --all, "
                        + "--table, other object selection, or object exclusion options");
    }

    // Same rule as for table remap, applied to --create-database and --remap-database.
    private static void validateDatabaseRestoreObjectSelection(ObjectTypes objects, LoadParameter parameter) {
        Preconditions.checkArgument(!hasObjectSelection(objects) && !hasObjectExclusions(objects, parameter),
                "Complete database restore cannot use --all, object selection, or object exclusion options");
    }

    // True when --all is set or any object-type list holds at least one name; a null ObjectTypes
    // means no selection.
    private static boolean hasObjectSelection(ObjectTypes objects) {
        return objects != null && (objects.isAll()
                || hasValues(objects.getTables()) || hasValues(objects.getTableGroups())
                || hasValues(objects.getViews()) || hasValues(objects.getTriggers())
                || hasValues(objects.getSynonyms()) || hasValues(objects.getPublicSynonyms())
                || hasValues(objects.getSequences()) || hasValues(objects.getFunctions())
                || hasValues(objects.getProcedures()) || hasValues(objects.getTypes())
                || hasValues(objects.getTypeBodies()) || hasValues(objects.getPackages())
                || hasValues(objects.getPackageBodies())
                || hasValues(objects.getObjUsers()) || hasValues(objects.getRoles()));
    }

    // By operator precedence this is (objects present with excluded tables) OR (any excluded
    // object type on the parameter); the second part does not depend on objects being non-null.
    private static boolean hasObjectExclusions(ObjectTypes objects, LoadParameter parameter) {
        return objects != null && hasValues(objects.getExcludeTables())
                || parameter.getExcludeObjectTypes() != null && !parameter.getExcludeObjectTypes().isEmpty();
    }

    private static boolean hasValues(List<String> values) {
        return values != null && !values.isEmpty();
    }

    // Picks a ring buffer size from the JVM's max heap: under 2 GiB gives 512, under 4 GiB gives
    // 1024, otherwise 4096. For example, -Xmx3g falls in the middle band and yields 1024.
    public static int defaultBufferSize() {
        long maxMem = Runtime.getRuntime().maxMemory();
        int bufferSize;
        if (maxMem < 2L * 1024 * 1024 * 1024) {
            bufferSize = 512;
        } else if (maxMem < 4L * 1024 * 1024 * 1024) {
            bufferSize = 1024;
        } else {
            bufferSize = 1024 * 4;
        }
        return bufferSize;
    }

    // Prompts on the console before truncate or delete unless --yes is set. Any reply other than
    // one y/n letter followed directly by a newline calls the method again, and 'n' ends with an
    // IllegalArgumentException.
    private void confirmRiskOperation() throws Exception {
        if (!(isTruncateTable() || isDeleteFromTable())) {
            return;
        }

        if (isYesConfirm()) {
            LogUtils.warn("The truncate/delete operation confirmation is skipped.");
            return;
        }

        // Counts against the counter shared with confirmOperation; once it exceeds
        // MAX_CONFIRM_TIMES the run stops instead of prompting again.
        if (confirmTimes++ > MAX_CONFIRM_TIMES) {
            throw new UnsupportedOperationException("Please confirm your risk operation");
        }

        System.out.println();
        System.out.println(StringUtils.repeat("=", 66));
        StringBuilder sb = new StringBuilder(256);
        sb.append("\nCaution: High-risk operation.");
        // Truncate is checked first, so when both flags are set only the truncate wording is
        // shown.
        if (isTruncateTable()) {
            sb.append("The --truncate command will clear the target table. ");
        } else if (isDeleteFromTable()) {
            sb.append("The --delete command will clear the target table. ");
        }
        sb.append("Please ensure the action is as expected. [Y/N]: ");

        System.out.println(sb);
        // Exactly two characters are read: the answer letter and the newline. A short read leaves
        // buf[1] as '\0' and causes a re-prompt.
        char[] buf = new char[2];
        try (InputStreamReader isr = new InputStreamReader(System.in)) {
            int readChars = isr.read(buf);
            if (readChars < 0
                    || (Character.toLowerCase(buf[0]) != 'y' && Character.toLowerCase(buf[0]) != 'n')
                    || buf[1] != '\n') {
                confirmRiskOperation();
                return;
            } else {
                Preconditions.checkArgument(Character.toLowerCase(buf[0]) == 'y',
                        "Operation aborted. No changes were made.");
            }
        }

        System.out.println();
        LogUtils.info("Action confirmed. Program keep running...");
    }

    // With at most one resolved database only the truncate/delete prompt applies. Otherwise the
    // objects are listed and the multi-database prompt is shown, with the same retry and abort
    // rules as confirmRiskOperation.
    private void confirmOperation(Map<String, Map<ObjectType, List<String>>> schema2Type2Names) throws Exception {
        if (schema2Type2Names.size() <= 1) {
            confirmRiskOperation();
            return;
        }

        printObjectsToImport(schema2Type2Names);

        // --yes returns here, so with multiple databases the truncate/delete prompt is also
        // skipped.
        if (isYesConfirm()) {
            LogUtils.warn("The confirmation for multiple database operations is skipped.");
            return;
        }

        if (confirmTimes++ > MAX_CONFIRM_TIMES) {
            throw new UnsupportedOperationException("Please confirm your multiple databases operation.");
        }

        StringBuilder sb = new StringBuilder(256);
        sb.append("Caution: High-risk operation.");
        // When called from run with more than one database, multiDatabaseImport has already been
        // set to true, so the first wording is used.
        sb.append(multiDatabaseImport ? "Multiple databases will be imported into corresponding databases. " :
                "Multiple databases will be imported into the specified default database. ");
        sb.append("Please ensure the action is as expected. [Y/N]: ");

        System.out.println(sb);
        char[] buf = new char[2];
        try (InputStreamReader isr = new InputStreamReader(System.in)) {
            int readChars = isr.read(buf);
            // An invalid reply restarts this whole method, which lists the objects again and uses
            // up another prompt from the shared counter.
            if (readChars < 0
                    || (Character.toLowerCase(buf[0]) != 'y' && Character.toLowerCase(buf[0]) != 'n')
                    || buf[1] != '\n') {
                confirmOperation(schema2Type2Names);
                return;
            } else {
                Preconditions.checkArgument(Character.toLowerCase(buf[0]) == 'y',
                        "Operation aborted. No changes were made.");
            }

            System.out.println();
            LogUtils.info("Action confirmed. Program keeps running...");
            // The truncate/delete confirmation is only reached after the multi-database prompt has
            // been answered 'y'. When one database or none is resolved, this method calls
            // confirmRiskOperation before returning early.
            confirmRiskOperation();
        }
    }

    // Builds a fixed-width table of database, object type and names, and writes it to the log, not
    // to stdout. A row's database column is the source database in multi-database mode, otherwise
    // the connection's current database.
    public void printObjectsToImport(Map<String, Map<ObjectType, List<String>>> schema2Type2Names) {
        StringBuilder sb = new StringBuilder(8192);
        sb.append("\n\nIn multiple databases import mode, the following objects will be imported:\n\n");
        sb.append(String.join("", Collections.nCopies(100, "-"))).append("\n");
        sb.append(String.format("%-20s %-20s %s\n", "Database", "Object Type", "Object Names"));
        sb.append(String.join("", Collections.nCopies(100, "-"))).append("\n");

        if (MapUtils.isEmpty(schema2Type2Names)) {
            sb.append(String.format("%-65s\n", "No objects to export!"));
        } else {
            for (Map.Entry<String, Map<ObjectType, List<String>>> entry : schema2Type2Names.entrySet()) {
                String targetDatabaseName = multiDatabaseImport ? entry.getKey() : common.getConnection().getDatabase();

                Map<ObjectType, List<String>> typeToNames = entry.getValue();
                for (Map.Entry<ObjectType, List<String>> typeEntry : typeToNames.entrySet()) {
                    ObjectType objectType = typeEntry.getKey();
                    List<String> names = typeEntry.getValue();

                    // All names of one type are joined into a single cell, so long lists make one
                    // long row rather than wrapping.
                    String namesJoined = String.join(", ", names);
                    sb.append(String.format("%-20s %-20s %s\n", targetDatabaseName, objectType.getName(), namesJoined));
                }
            }
        }
        sb.append(String.join("", Collections.nCopies(100, "-"))).append("\n");
        log.info(sb.toString());
    }

    public double getRw() {
        return rw;
    }

    public int getBatch() {
        return batch;
    }

    public int getMaxTps() {
        return maxTps;
    }

    public int getMaxErrors() {
        return maxErrors;
    }

    public int getMaxDiscards() {
        return maxDiscards;
    }

    public Boolean getStrict() {
        return strict;
    }

    public boolean isIgnoreUnhex() {
        return ignoreUnhex;
    }

    public boolean isReplaceData() {
        return replaceData;
    }

    public boolean isSkipFooter() {
        return skipFooter;
    }

    public double getSlow() {
        return slow;
    }

    public double getPause() {
        return pause;
    }

    public boolean isReplaceObject() {
        return replaceObject;
    }

    public boolean isSkipExistingObject() {
        return skipExistingObject;
    }

    public boolean isCreateDatabase() {
        return createDatabase;
    }

    public List<String> getDatabaseRemap() {
        return databaseRemap;
    }

    public List<String> getRemapTable() {
        return remapTable;
    }

    public boolean isTruncateTable() {
        return truncateTable;
    }

    public boolean isDeleteFromTable() {
        return deleteFromTable;
    }

    public boolean isYesConfirm() {
        return yesConfirm;
    }

    public boolean isExternalData() {
        return externalData;
    }

    public String getFileNameRegExp() {
        return fileNameRegExp;
    }

    public int getMaxWaitTimeout() {
        return maxWaitTimeout;
    }

    public long getBlockSize() {
        return blockSize;
    }

    public boolean isDirect() {
        return direct;
    }

    public int getRpcPort() {
        return rpcPort;
    }

    public Integer getBufferSize() {
        return bufferSize;
    }

    public String getCompatMode() {
        return compatMode;
    }

    public boolean isAutoColumnMapping() {
        return autoColumnMapping;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getEmptyString() {
        return emptyString;
    }

    public String getDefaultDateValue() {
        return defaultDateValue;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getHbaseCf() {
        return hbaseCf;
    }

    public String getHbaseRowKey() {
        return hbaseRowKey;
    }

    public boolean isHbaseRowKeyReverse() {
        return hbaseRowKeyReverse;
    }

    // Exposes how many confirmation prompts have been used so far across both confirmation
    // methods.
    public int getConfirmTimes() {
        return confirmTimes;
    }
}
