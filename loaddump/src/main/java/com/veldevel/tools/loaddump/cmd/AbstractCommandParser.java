/*
 * Turns picocli-bound command-line options into a populated BaseParameter and drives the shared
 * lifecycle of a load or dump run: startup logging, progress polling, final status reporting and
 * process exit. A subclass's parseCommandArgs is expected to call parseCommonArgs, which validates
 * options and then fills data format, JDBC, session, compression and storage settings in a fixed
 * order. Object selection runs in two stages. assembleSchema2Type2NamePatterns groups name
 * patterns per schema from the server's database list and may expand --all into explicit per-type
 * wildcards. parseAllowedObjects then reads the allObjectTypesMaterialized flag that stage left
 * behind, so the assembly must come first. The common and spec fields are injected by picocli and
 * read by nearly every method.
 */
package com.veldevel.tools.loaddump.cmd;

import com.alibaba.druid.filter.config.ConfigTools;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.veldevel.tools.loaddump.common.JavaOpts;
import com.veldevel.tools.loaddump.common.TaskContext;
import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.model.BaseParameter;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.Database;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.NamePattern;
import com.veldevel.tools.loaddump.common.model.ObjectName;
import com.veldevel.tools.loaddump.common.model.Pair;
import com.veldevel.tools.loaddump.common.model.RuntimeMetrics;
import com.veldevel.tools.loaddump.common.model.SessionConfig;
import com.veldevel.tools.loaddump.common.model.TaskDetail;
import com.veldevel.tools.loaddump.common.model.Version;
import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;
import com.veldevel.tools.loaddump.compress.CompressAlgo;
import com.veldevel.tools.loaddump.compress.CompressorFactory;
import com.veldevel.tools.loaddump.parser.record.csv.CsvFormat;
import com.veldevel.tools.loaddump.security.SecureParameters;
import com.veldevel.tools.loaddump.utils.CodecUtils;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.DBUtils;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.JacksonUtils;
import com.veldevel.tools.loaddump.utils.LogUtils;
import com.veldevel.tools.loaddump.utils.SecurityUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;
import com.veldevel.tools.loaddump.utils.TimeUtils;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

/**
 * Instance state shared across calls: common holds the bound options, allObjectTypesMaterialized
 * links schema assembly to parseAllowedObjects, and multiDatabaseImport records whether any
 * pattern named a schema.
 */
public abstract class AbstractCommandParser {

    private static final Logger log = LoggerFactory.getLogger(AbstractCommandParser.class);
    /**
     * A single-element name list equal to either entry selects every object of its type in
     * parseObjectNames; the second entry is a backslash followed by a star.
     */
    public static final List<String> STARS_WILDCARD = Lists.newArrayList("*", "\\*");
    /**
     * Options whose values are replaced by asterisks in both the startup command line and the
     * parsed-args dump.
     */
    private static final Set<String> SENSITIVE_OPTIONS = Sets.newHashSet("--password", "--sys-password");
    /**
     * Object types that --all expands to, and, through EXCLUDE_OBJECT_TYPES_ALLOWED, the only
     * types --exclude-object-types accepts.
     */
    private static final List<ObjectType> SELECTABLE_OBJECT_TYPES = Arrays.asList(
            ObjectType.TABLE, ObjectType.TABLE_GROUP, ObjectType.VIEW, ObjectType.TRIGGER, ObjectType.SEQUENCE,
            ObjectType.SYNONYM, ObjectType.PUBLIC_SYNONYM, ObjectType.FUNCTION, ObjectType.PROCEDURE,
            ObjectType.TYPE, ObjectType.TYPE_BODY, ObjectType.PACKAGE, ObjectType.PACKAGE_BODY,
            ObjectType.OBJ_USER, ObjectType.ROLE);
    /**
     * User and role objects belong to the tenant rather than to a schema, so they are routed to
     * one anchor schema instead of being repeated under every matched schema.
     */
    private static final EnumSet<ObjectType> TENANT_PRINCIPAL_OBJECT_TYPES =
            EnumSet.of(ObjectType.OBJ_USER, ObjectType.ROLE);
    /**
     * Sorts case-insensitively and breaks ties case-sensitively, so the order is total and
     * distinct names never compare equal; "b", "abc", "ABC" sort as "ABC", "abc", "b". A TreeSet
     * built on it therefore keeps names that differ only in case.
     */
    private static final Comparator<String> SCHEMA_NAME_COMPARATOR = (left, right) -> {
        int compared = String.CASE_INSENSITIVE_ORDER.compare(left, right);
        return compared != 0 ? compared : left.compareTo(right);
    };
    /**
     * Evaluated on the concrete subclass at construction time, so each command prints its own
     * lowercased simple class name as the program name.
     */
    private final String startupCommandToolName = getClass().getSimpleName().toLowerCase(Locale.ROOT);
    /**
     * Set only after both startup lines have been logged, so a failed attempt leaves it false and
     * a later call tries again.
     */
    private volatile boolean startupCommandLogged;

    protected abstract BaseParameter parseCommandArgs() throws Exception;
    /**
     * Order matters here: conflicts are checked before anything is parsed, secure parameters are
     * decrypted once and shared by the JDBC and session steps, and compression is parsed before
     * storage because the storage compressor is built from the algorithm and level just stored on
     * the parameter.
     */
    protected void parseCommonArgs(BaseParameter parameter) throws Exception {
        Common.Base base = common.getBase();
        // The same message as the blank-path check below, because a missing argument group and a
        // blank path are reported alike.
        Preconditions.checkArgument(base != null, "Option -f/--file-path is missing.");
        assertParamConflict(base);

        String filePath = base.getFilePath();
        Preconditions.checkArgument(StringUtils.isNotBlank(filePath), "Option -f/--file-path is missing.");

        parseDataConfig(base, parameter);
        SecureParameters secureParameters = SecurityUtils.decrypt();
        parseJdbcConfig(base, parameter, secureParameters);
        parseSessionConfig(base, parameter, secureParameters);
        parseCompressOpt(base, parameter);

        Pair<String, StorageConfig> pair = getTmpPathAndStorageConfig(base);
        StorageConfig storageConfig = pair.getRight();
        String specifiedTmpPath = pair.getLeft();
        // The storage path replaces the raw option value, so a URI-style argument ends up as the
        // plain path StorageConfig extracted.
        filePath = storageConfig.getPath();
        storageConfig = storageConfig.withLocalTmpPath(specifiedTmpPath)
                .withCompress(CompressorFactory.getCompressor(parameter.getCompressAlgo(), parameter.getCompressLevel()));

        parameter.setStorageConfig(storageConfig);
        parameter.setTmpPath(specifiedTmpPath);
        parameter.setFilePath(filePath);
        parameter.setIgnoreEscape(base.isIgnoreEscape());
        parameter.setRetry(base.isRetry());
        parameter.setLogPath(base.getLogPath());
        parameter.setCtlPath(base.getCtlPath());
        parameter.setEnableHiddenPk(base.isEnableHiddenPk());
        if (base.getThread() != null) {
            // Zero or negative thread counts are raised to 1; the flag records whether the user
            // chose the value.
            parameter.setThreads(Math.max(1, base.getThread()));
            parameter.setThreadIsSetByDefault(false);
        } else {
            parameter.setThreads(Math.max(1, Constants.DEFAULT_IO_THREADS));
            parameter.setThreadIsSetByDefault(true);
        }
        parameter.setParallel(base.getParallel());
        // An option given only with blank values fails here rather than being silently ignored;
        // the same rule applies to each exclude and include list below.
        if (base.getExcludeDataTypes() != null) {
            List<String> dataTypes = base.getExcludeDataTypes().stream().filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(dataTypes),
                    "Cli args of --exclude-data-types is required");
            parameter.getExcludeDataTypes().addAll(dataTypes);
        }
        if (base.getExcludeObjectTypes() != null) {
            List<String> objectTypeNames = base.getExcludeObjectTypes().stream().filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(objectTypeNames),
                    "Cli args of --exclude-object-types is required");
            for (String name : objectTypeNames) {
                // Unlike getExcludeObjectTypesFromBase, this path rejects types outside the
                // allowed set with an error listing the allowed names.
                ObjectType objectType = ObjectType.valueOfName(name);
                Preconditions.checkArgument(EXCLUDE_OBJECT_TYPES_ALLOWED.contains(objectType),
                        "Option --exclude-object-types contains unsupported object type: \"%s\". Allowed types: [%s]",
                        name, EXCLUDE_OBJECT_TYPES_ALLOWED.stream()
                                .map(Enum::name).collect(Collectors.joining(", ")));
                parameter.getExcludeObjectTypes().add(objectType);
            }
        }
        if (base.getExcludeColumnNames() != null) {
            List<String> columnNames = base.getExcludeColumnNames().stream().filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(columnNames),
                    "Cli args of --exclude-column-names is required");
            parameter.getExcludeColumnNames().addAll(columnNames);
        }
        if (base.getIncludeColumnNames() != null) {
            List<String> columnNames = base.getIncludeColumnNames().stream().filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(columnNames),
                    "Cli args of --include-column-names is required");
            parameter.getIncludeColumnNames().addAll(columnNames);
        }
    }

    /**
     * Recomputes the temporary path on every call without caching, so calling it from both
     * parseCommonArgs and initLogWorkspace repeats the deprecation warning and directory check.
     * The returned pair holds the local temporary path on the left and the storage configuration
     * on the right.
     */
    private static Pair<String, StorageConfig> getTmpPathAndStorageConfig(Common.Base base) {
        String filePath = base.getFilePath();
        Preconditions.checkArgument(StringUtils.isNotBlank(filePath), "Option -f/--file-path is missing.");

        // Temporary path for meta file, log file and error data
        String specifiedTmpPath = base.getTmpPath();
        String storageUri = base.getStorageUri();
        StorageConfig storageConfig;
        if (StringUtils.isNotBlank(storageUri)) {
            LogUtils.warn("Option `--storage-uri` is deprecated. We recommend to use `-f/--file-path` instead. "
                    + "To specify a temporary path for logs and meta files, use option `--tmp-path`");
            // With the deprecated --storage-uri, the -f value is still required and becomes the
            // temporary path unless --tmp-path was given.
            specifiedTmpPath = StringUtils.isBlank(specifiedTmpPath) ? filePath : specifiedTmpPath;
            storageConfig = StorageConfig.create(storageUri);
        } else {
            storageConfig = StorageConfig.create(filePath);
        }
        filePath = storageConfig.getPath();
        // Decided from the path text, because nothing has been read from the storage yet.
        boolean isLikelyADir = FileUtils.isLikelyDirectory(filePath);

        /*
         * Without a tmp path, local storage uses the data path itself, while remote storage uses a local
         * directory under the tool base dir.
         */
        if (StringUtils.isBlank(specifiedTmpPath)) {
            if (storageConfig.isLocalFileSystem()) {
                specifiedTmpPath = getDefaultLocalTmpPath(storageConfig, isLikelyADir);
            } else {
                // Remote storage needs a local buffer, placed under tool.base.dir/tmp and named
                // after the data path, or its parent directory when the path looks like a file.
                String toolPath = System.getProperty("tool.base.dir");
                Preconditions.checkArgument(StringUtils.isNotBlank(toolPath),
                        "System variable `tool.base.dir` is not set. "
                                + "You may check if this variable exists in shell scripts.");
                specifiedTmpPath = FileUtils.toPath(toolPath, "tmp",
                        isLikelyADir ? filePath : FileUtils.getParentDirectoryName(filePath));
                LogUtils.info(
                        "Option `--tmp-path` is not specified. All buffer data and meta files will be written to \"{}\".",
                        specifiedTmpPath);
            }
        }
        // Only a missing directory is created; a failure is rethrown unchecked with just the
        // cause's message.
        if (!FileUtils.exists(specifiedTmpPath)) {
            try {
                FileUtils.forceMkdir(new File(specifiedTmpPath));
            } catch (Exception e) {
                throw new RuntimeException("Cannot create local tmp path for buffer data and meta files. Reason: "
                        + e.getMessage());
            }
        }

        return new Pair<>(specifiedTmpPath, storageConfig);
    }

    /**
     * Package-private and static so it can be exercised without a parsed command. A path that
     * looks like a directory is used as is; otherwise its parent directory is used.
     */
    static String getDefaultLocalTmpPath(StorageConfig storageConfig, boolean isLikelyADir) {
        // For local file system, take the provided path as local tmp path
        String localPath = storageConfig.getPath();
        // For a file: scheme, File(URI) yields the platform path of the URI instead of the path
        // StorageConfig stored.
        if ("file".equalsIgnoreCase(storageConfig.getUri().getScheme())) {
            // Extract path from file://path-info in some case
            localPath = new File(storageConfig.getUri()).getPath();
        }
        return isLikelyADir ? localPath : FileUtils.getParentDirectoryName(localPath);
    }

    /**
     * Resolves the same temporary path as parseCommonArgs, derives the logs directory from it and
     * the optional log path, creates it and stores it under the log4j ThreadContext key
     * "task.workspace" for the current thread. This lets log configuration that reads the key
     * place files there.
     */
    protected void initLogWorkspace() throws Exception {
        Pair<String, StorageConfig> pair = getTmpPathAndStorageConfig(common.getBase());
        String logsPath = BaseParameter.getLogsPath(pair.getLeft(), common.getBase().getLogPath());
        FileUtils.forceMkdir(new File(logsPath));
        ThreadContext.put("task.workspace", logsPath);
    }

    /**
     * The workspace key is set before the two info lines are written, so they already carry it.
     */
    protected void logStartupCommand() throws Exception {
        if (startupCommandLogged) {
            return;
        }
        initLogWorkspace();
        String commandLine = buildStartupCommandLine(startupCommandToolName);
        logInfoToConsoleAndFile("Startup command: " + commandLine);
        logInfoToConsoleAndFile(buildParsedArgsMessage());
        startupCommandLogged = true;
    }

    /**
     * Rebuilds a shell-like command from the bound option values rather than from the raw
     * arguments. Each option is wrapped in its own try, so a failing option is skipped and the
     * rest still print.
     */
    String buildStartupCommandLine(String toolName) {
        StringBuilder sb = new StringBuilder(StringUtils.isNotBlank(toolName) ? toolName : "obloader");
        List<CommandLine.Model.OptionSpec> options = spec.options();
        // When --no-sys is on, the sys user and password are left out because they are not used.
        boolean noSysOptionEnabled = options.stream()
                .filter(opt -> "--no-sys".equals(opt.longestName()))
                .anyMatch(opt -> Boolean.TRUE.equals(opt.getValue()));

        for (CommandLine.Model.OptionSpec opt : options) {
            try {
                if (!shouldPrintOption(opt)) {
                    continue;
                }
                String arg = getDisplayOptionName(opt);
                if (noSysOptionEnabled && ("--sys-user".equals(arg) || "--sys-password".equals(arg))) {
                    continue;
                }

                sb.append(' ').append(arg);
                Object value = opt.getValue();
                // A true boolean prints as a bare flag; any other value, false included, is
                // followed by its formatted text.
                if (value instanceof Boolean && Boolean.TRUE.equals(value)) {
                    continue;
                }
                sb.append(' ').append(formatStartupOptionValue(arg, value));
            } catch (Exception ignored) {
                // Print as much startup command as possible.
            }
        }
        return sb.toString();
    }

    /**
     * Falls back to LogUtils output when the log workspace cannot be prepared, so the command is
     * still reported, although startupCommandLogged stays false.
     */
    protected void printStartupCommand() {
        try {
            logStartupCommand();
        } catch (Exception e) {
            LogUtils.warn("Failed to write startup command to log file. Reason: {}",
                    e.getMessage());
            LogUtils.info("Startup command: {}", buildStartupCommandLine(startupCommandToolName));
            LogUtils.info(buildParsedArgsMessage());
        }
    }

    /**
     * Masking comes first so a sensitive value never reaches the quoting step. Path options go
     * through StorageConfig.maskSensitiveParams before quoting.
     */
    private static String formatStartupOptionValue(String arg, Object value) {
        if (SENSITIVE_OPTIONS.contains(arg)) {
            return "'******'";
        }

        String text = stringifyOptionValue(value);
        if ("--storage-uri".equals(arg) || "--file-path".equals(arg) || "-f".equals(arg)) {
            text = StorageConfig.maskSensitiveParams(text);
        }
        // A --table value containing a star is always single-quoted so a shell would not expand
        // it; embedded single quotes use the close, double-quoted quote, reopen form.
        if ("--table".equals(arg) && text.indexOf('*') >= 0) {
            return "'" + text.replace("'", "'\"'\"'") + "'";
        }
        return quoteShellArgIfNeeded(text);
    }

    /**
     * Collections are comma-joined, so a list of "t1" and "t2" prints as "t1,t2"; anything else
     * uses String.valueOf, which prints null as "null".
     */
    private static String stringifyOptionValue(Object value) {
        if (value instanceof Iterable) {
            StringBuilder sb = new StringBuilder();
            for (Object item : (Iterable<?>) value) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(item);
            }
            return sb.toString();
        }
        return String.valueOf(value);
    }

    /**
     * Blank text becomes '' so the argument is still visible. Text made only of letters, digits
     * and _@%+=:,./- stays bare, and anything else is single-quoted. For example, "a b" becomes 'a
     * b' and "it's" becomes 'it'"'"'s'.
     */
    private static String quoteShellArgIfNeeded(String arg) {
        if (StringUtils.isBlank(arg)) {
            return "''";
        }
        if (!arg.matches("[A-Za-z0-9_@%+=:,./-]+")) {
            return "'" + arg.replace("'", "'\"'\"'") + "'";
        }
        return arg;
    }

    /**
     * Writes one "[name] value" line per printed option with the same selection and masking rules
     * as the command line, but without shell quoting. Collections print through their own toString
     * rather than comma-joined.
     */
    private String buildParsedArgsMessage() {
        StringBuilder sb = new StringBuilder(512);
        sb.append("Parsed args:\n");
        List<CommandLine.Model.OptionSpec> options = spec.options();
        boolean noSysOptionEnabled = options.stream()
                .filter(opt -> "--no-sys".equals(opt.longestName()))
                .anyMatch(opt -> Boolean.TRUE.equals(opt.getValue()));
        for (CommandLine.Model.OptionSpec opt : options) {
            try {
                if (shouldPrintOption(opt)) {
                    String arg = getDisplayOptionName(opt);
                    if (noSysOptionEnabled && ("--sys-user".equals(arg) || "--sys-password".equals(arg))) {
                        continue;
                    }
                    sb.append("[").append(arg).append("] ");
                    if (SENSITIVE_OPTIONS.contains(arg)) {
                        sb.append("******\n");
                    } else if ("--storage-uri".equals(arg) || "--file-path".equals(arg) || "-f".equals(arg)) {
                        sb.append(StorageConfig.maskSensitiveParams(opt.getValue().toString())).append("\n");
                    } else {
                        sb.append(opt.getValue().toString()).append("\n");
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return sb.toString();
    }

    /**
     * An option prints only when it has a getter, a non-null value, and either no initial value or
     * a value that differs from it, so untouched defaults are left out.
     */
    private static boolean shouldPrintOption(CommandLine.Model.OptionSpec opt) {
        return opt.getter() != null && opt.getValue() != null &&
                (opt.initialValue() == null || opt.initialValue() != null && !opt.getValue().equals(opt.initialValue()));
    }

    /**
     * Two options are shown under a different spelling: --column-delimiter uses its shortest name,
     * and --trail-column-separator is shown as --trail-delimiter.
     */
    private static String getDisplayOptionName(CommandLine.Model.OptionSpec opt) {
        String arg = opt.longestName();
        if (arg.equals("--column-delimiter")) {
            arg = opt.shortestName();
        } else if (arg.equals("--trail-column-separator")) {
            arg = "--trail-delimiter";
        }
        return arg;
    }

    private void logInfoToConsoleAndFile(String message) {
        log.info(message);

    }

    /**
     * Final progress JSON is emitted only when progress logging is on and metrics exist: every
     * entry is marked SUCCESS or FAILURE from the exit status, set to 100 percent, and given the
     * same end timestamp. Unless JavaOpts.isDebugable is set, the method ends the JVM with the
     * given status and never returns.
     */
    protected void doFinally(List<RuntimeMetrics> metricsList, int exitStatus) {
        if (isProgressLogEnabled() && CollectionUtils.isNotEmpty(metricsList)) {
            String result = "{\"endTimestamp\":\"" + System.currentTimeMillis() + "\"}";
            metricsList.forEach(metrics -> {
                metrics.setStatus(exitStatus == 0 ? "SUCCESS" : "FAILURE");
                metrics.setProgress(100d);
                metrics.setResult(result);
            });

            // A single metrics object is written as a JSON object, and several as a JSON array.
            if (metricsList.size() == 1) {
                LogUtils.progress(JacksonUtils.toJsonString(metricsList.get(0)));
            } else {
                LogUtils.progress(JacksonUtils.toJsonString(metricsList));
            }
        }

        if (!JavaOpts.isDebugable) {
            if (exitStatus == 0) {
                // Multi-task runs log through this class's logger, and single runs go through
                // LogUtils.
                if (JavaOpts.isMultiTask()) {
                    log.info("System exit {}", exitStatus);
                } else {
                    LogUtils.info("System exit {}", exitStatus);
                }
            } else {
                if (JavaOpts.isMultiTask()) {
                    log.error("System exit {}", exitStatus);
                } else {
                    LogUtils.error("System exit {}", exitStatus);
                }
            }
            System.exit(exitStatus);
        }
    }

    /**
     * Polls once per second until every task has finished, then syncs task state. It attempts an
     * orderly shutdown and falls back to shutdownNow if that throws. Failures and the summary are
     * reported in the finally block, so they are logged even when both shutdown calls fail.
     * Returns 0 when all tasks succeeded and 1 otherwise.
     */
    protected int waitUntilDone(@NonNull TaskContext context) {
        int status = 0; // 0 success, 1 failed
        int count = 1;
        while (!context.isAllTasksFinished()) {
            logProgress(context, count);
            count++;
            TimeUtils.sleep(TimeUnit.MILLISECONDS, 1000);
        }
        context.syncTasksStateFinally();
        try {
            context.shutdown();
            log.debug("Shutdown task context finished");
        } catch (Exception e) {
            try {
                context.shutdownNow();
                log.info("Shutdown task context immediately finished");
            } catch (Exception ex) {
                log.error("Shutdown task context immediately failed", ex);
            }
        } finally {
            if (!context.isAllTasksSuccessed()) {
                context.getFailureTaskDetails().stream()
                        .filter(t -> StringUtils.isNotBlank(t.getError()))
                        .forEach(t -> log.error("Error: {}", t.getError()));
                // Merge errors are grouped by object and only the first one per object is logged,
                // so repeated merge failures of one object print once.
                context.getFailureTaskDetails().stream()
                        .filter(t -> StringUtils.isNotBlank(t.getMergeError()) && t.getObject() != null)
                        .collect(Collectors.groupingBy(TaskDetail::getObject))
                        .forEach((s, v) -> log.error("Merge Error: {}", v.get(0).getMergeError()));
                status = 1;
            }
            log.info(context.getProgress().toString());
            log.info(context.getSummary().toHumanReadableFormat());
        }
        return status;
    }

    /**
     * Called once per second by waitUntilDone with a counter that starts at 1. Runtime metrics are
     * emitted every fifth call when progress logging is on. Human-readable progress uses a
     * shrinking interval: 10 below counter 10, 5 from 10 to 19, and 3 from 20 on. So it first logs
     * at 10, then at 15, then at 21, 24, and so on, while 20 is skipped because 20 % 3 is 2.
     */
    protected void logProgress(TaskContext context, long counter) {
        if (isProgressLogEnabled() && counter % 5 == 0) {
            RuntimeMetrics metrics = context.getRuntimeMetrics();
            metrics.setStatus("RUNNING");
            LogUtils.progress(JacksonUtils.toJsonString(metrics));
        }
        int interval = counter < 20 ? (counter < 10 ? 10 : 5) : 3;
        if (counter % interval == 0) {
            log.info(context.getProgress().toString());
        }
    }

    /**
     * Off here; because the method is protected and not final, a subclass can turn on the JSON
     * progress lines by overriding it.
     */
    protected boolean isProgressLogEnabled() {
        return false;
    }

    /**
     * Hex input is recognised after trimming and lowercasing, and only when the length fits whole
     * units: "0x2c" (length 4) or "x2c" (length 3), or repeats such as "0x2c0x3b" (length 8). The
     * split keeps an empty leading element, which is passed to decodeHex with the rest. Other
     * input, including hex of another length, is unescaped as a Java literal from the original
     * untrimmed text, so "\t" becomes a tab.
     */
    protected String parseSpecialChar(@NonNull String character) throws Exception {
        String trimmedChar = character.trim().toLowerCase();
        if (trimmedChar.startsWith("0x") && trimmedChar.length() % 4 == 0) {
            return CodecUtils.decodeHex(trimmedChar.split("0x"));
        } else if (trimmedChar.startsWith("x") && trimmedChar.length() % 3 == 0) {
            return CodecUtils.decodeHex(trimmedChar.split("x"));
        }
        return StringEscapeUtils.unescapeJava(character);
    }

    /**
     * Same as parseSpecialChar but without the length check, so any text starting with 0x or x
     * after trimming is sent to decodeHex.
     */
    protected String parseSpecialChars(@NonNull String character) throws Exception {
        String trimmedChar = character.trim().toLowerCase();
        if (trimmedChar.startsWith("0x")) {
            return CodecUtils.decodeHex(trimmedChar.split("0x"));
        } else if (trimmedChar.startsWith("x")) {
            return CodecUtils.decodeHex(trimmedChar.split("x"));
        }
        return StringEscapeUtils.unescapeJava(character);
    }

    /**
     * --all sets withAll only while assembleSchema2Type2NamePatterns has not already materialized
     * per-type wildcards; after materialization the explicit lists drive the result. A null
     * exclude set is treated as empty. The method fails when no type ends up with an entry.
     */
    protected Map<ObjectType, Set<String>> parseAllowedObjects(ObjectTypes objects, Set<ObjectType> originalExcludeObjectTypes) {
        Set<ObjectType> excludeObjectTypes = originalExcludeObjectTypes == null ? Sets.newHashSet() : originalExcludeObjectTypes;
        Map<ObjectType, Set<String>> allowedObjectMap = new HashMap<>(16);
        boolean withAll = objects.isAll() && !allObjectTypesMaterialized;
        parseObjectNames(allowedObjectMap, ObjectType.TABLE, objects.getTables(), withAll, excludeObjectTypes );
        parseObjectNames(allowedObjectMap, ObjectType.TABLE_GROUP, objects.getTableGroups(), withAll, excludeObjectTypes);
        parseObjectNames(allowedObjectMap, ObjectType.VIEW, objects.getViews(), withAll, excludeObjectTypes);
        parseObjectNames(allowedObjectMap, ObjectType.TRIGGER, objects.getTriggers(), withAll, excludeObjectTypes);
        parseObjectNames(allowedObjectMap, ObjectType.SEQUENCE, objects.getSequences(), withAll, excludeObjectTypes);
        parseObjectNames(allowedObjectMap, ObjectType.SYNONYM, objects.getSynonyms(), withAll, excludeObjectTypes);
        parseObjectNames(allowedObjectMap, ObjectType.PUBLIC_SYNONYM, objects.getPublicSynonyms(), withAll, excludeObjectTypes);
        parseObjectNames(allowedObjectMap, ObjectType.FUNCTION, objects.getFunctions(), withAll, excludeObjectTypes);
        parseObjectNames(allowedObjectMap, ObjectType.PROCEDURE, objects.getProcedures(), withAll, excludeObjectTypes);
        parseObjectNames(allowedObjectMap, ObjectType.TYPE, objects.getTypes(), withAll, excludeObjectTypes);
        parseObjectNames(allowedObjectMap, ObjectType.TYPE_BODY, objects.getTypeBodies(), withAll, excludeObjectTypes);
        parseObjectNames(allowedObjectMap, ObjectType.PACKAGE, objects.getPackages(), withAll, excludeObjectTypes);
        parseObjectNames(allowedObjectMap, ObjectType.PACKAGE_BODY, objects.getPackageBodies(), withAll, excludeObjectTypes);
        parseObjectNames(allowedObjectMap, ObjectType.OBJ_USER, objects.getObjUsers(), withAll, excludeObjectTypes);
        parseObjectNames(allowedObjectMap, ObjectType.ROLE, objects.getRoles(), withAll, excludeObjectTypes);
        Preconditions.checkArgument(MapUtils.isNotEmpty(allowedObjectMap),
                "Cli args of --table,--view or other options are required");
        return allowedObjectMap;
    }

    /**
     * Only tables take part here, from the exclude-table option, and an empty result is allowed.
     */
    protected Map<ObjectType, Set<String>> parseDisallowedObjects(ObjectTypes objects) {
        Map<ObjectType, Set<String>> disallowedObjectMap = new HashMap<>(16);
        parseObjectNames(disallowedObjectMap, ObjectType.TABLE, objects.getExcludeTables(), false,
                Sets.newHashSet());
        return disallowedObjectMap;
    }

    /**
     * Fills objectMap for one type and skips the type entirely when it is excluded. An entry with
     * an empty set stands for every object of the type. Otherwise the set holds the distinct
     * non-blank names: "t1", "", "t1", "t2" gives {t1, t2}. A list of "*" and "t1" is not a
     * wildcard because it has two elements. A type whose names are all blank gets no entry at all.
     */
    protected void parseObjectNames(Map<ObjectType, Set<String>> objectMap, ObjectType objectType,
            List<String> objectNames, boolean withAll, Set<ObjectType> excludeObjectTypes) {
        if (excludeObjectTypes.contains(objectType)) {
            return;
        }
        objectNames = objectNames == null ? Lists.newArrayList() : objectNames;
        if (withAll || (objectNames.size() == 1 && STARS_WILDCARD.contains(objectNames.get(0)))) {
            if (!withAll) {
                Preconditions.checkArgument(StringUtils.isNotBlank(objectNames.get(0)),
                        "Invalid object names: \"%s\"", objectNames.get(0));
            }
            // Creates the entry without adding names; the empty set is what marks the wildcard.
            objectMap.computeIfAbsent(objectType, v -> new HashSet<>()).addAll(Sets.newHashSet());
            return;
        }
        Set<String> specifiedObjects = objectNames.stream().filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(specifiedObjects)) {
            objectMap.computeIfAbsent(objectType, v -> new HashSet<>()).addAll(specifiedObjects);
        }
    }

    /**
     * The first format flag set wins, checked in the order sql, csv, cut, orc, par, avro, pos,
     * mix. When no format flag is set, --ddl alone must be given.
     */
    private void parseDataConfig(Common.Base base, BaseParameter parameter) throws Exception {
        if (base.isSql()) {
            parameter.setDataFormat(DataFormat.SQL);
        } else if (base.isCsv()) {
            parameter.setDataFormat(DataFormat.CSV);
            // The CSV separator may span several characters but must not be empty or a line break;
            // the delimiter, also called the quote character, must be exactly one character after
            // decoding.
            String colSep = parseSpecialChar(base.getColumnSeparator());
            Preconditions.checkArgument(!colSep.isEmpty(), "Option --column-separator cannot be empty");
            Preconditions.checkArgument(!CsvFormat.isLineBreak(colSep),
                    "Option --column-separator cannot be the line break: [\\r, \\n, \\r\\n]");
            parameter.setColumnSeparator(colSep);
            String colDel = parseSpecialChar(base.getColumnDelimiter());
            Preconditions.checkArgument(colDel.length() == 1,
                    "Option --column-delimiter or --column-quote only accept a single character");
            parameter.setColumnDelimiter(colDel.charAt(0));
        } else if (base.isCut()) {
            // The null string set here is overwritten below with the --null-string value, which
            // may itself be null.
            parameter.setNullString(null);
            parameter.setDataFormat(DataFormat.CUT);
            parameter.setColumnSplitter(parseSpecialChar(base.getColumnSplitter()));
        } else if (base.isOrc()) {
            parameter.setDataFormat(DataFormat.ORC);
        } else if (base.isPar()) {
            parameter.setDataFormat(DataFormat.PAR);
        } else if (base.isAvro()) {
            parameter.setDataFormat(DataFormat.AVRO);
        } else if (base.isPos()) {
            Preconditions.checkArgument(StringUtils.isNotBlank(base.getCtlPath()),
                    "Option `--pos` should be used along with `--ctl-path`");
            parameter.setDataFormat(DataFormat.POS);
        } else if (base.isMix()) {
            parameter.setDataFormat(DataFormat.MIX);
        }
        Preconditions.checkArgument(parameter.getDataFormat() != null || base.isDdl(),
                "Data format not specified. You may use one of the following options "
                        + "[--sql, --csv, --cut, --orc, --par, --pos] for data export. Use --ddl for schema export.\n"
                        + "-\tNote: The --ddl option can be combined with any of the data format options "
                        + "if you wish to export both schema (DDL) and data.");
        parameter.setIncludeDdl(base.isDdl());

        parameter.setFileEncoding(base.getFileEncoding());
        parameter.setSkipHeader(base.isSkipHeader());
        parameter.setNullString(base.getNullString()); // Can be null

        parameter.setTrailingDelimiter(base.isTrailDelimiter());

        String lineSeparator = base.getLineSeparator();
        // For CSV an omitted line separator leaves the parameter untouched, and a given one must
        // decode to \n, \r or \r\n. Other formats default to the platform separator.
        if (base.isCsv()) {
            if (lineSeparator != null) {
                lineSeparator = parseSpecialChars(lineSeparator);
                Preconditions.checkArgument(lineSeparator.equals("\n") || lineSeparator.equals("\r") ||
                        lineSeparator.equals("\r\n"), "csv --line-separator only accept [\\r, \\n, \\r\\n]");
                parameter.setLineSeparator(lineSeparator);
            }
        } else {
            parameter.setLineSeparator(lineSeparator != null ? parseSpecialChars(lineSeparator)
                    : System.lineSeparator());
        }

        parameter.setWithTrim(base.isWithTrim());

        // A given escape must decode to exactly one character, so an empty value fails. When the
        // option is omitted, non-CSV formats use a backslash and CSV ends with no escape
        // character.
        String escapeStr = base.getEscapeCharacter();
        if (escapeStr != null) {
            escapeStr = parseSpecialChars(escapeStr);
            Preconditions.checkArgument(escapeStr.length() == 1,
                "Option --escape-character only accept a single character");
        } else if (!base.isCsv()) {
            escapeStr = "\\";
        }
        Character escapeChar = StringUtils.isEmpty(escapeStr) ? null : escapeStr.charAt(0);
        parameter.setEscapeCharacter(escapeChar);
    }

    /**
     * An explicit --tenant or --cluster wins over parts of -u. "scott@t1#c1" splits into user
     * scott, tenant t1 and cluster c1, while more than three parts are rejected. The bare user
     * part becomes the connect user, and its extracted form becomes the user and the default
     * database name.
     */
    protected void parseJdbcConfig(Common.Base base, BaseParameter parameter, SecureParameters secureParameters)
            throws Exception {
        Connection conn = common.getConnection();

        String user = conn.getUser();
        String host = conn.getHost();
        String port = conn.getPort();
        Preconditions.checkArgument(StringUtils.isNotBlank(host), "Option -h/--host is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(port), "Option -P/--port is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(user), "Option -u/--user is required");

        parameter.setHost(host);
        parameter.setPort(port);
        String[] userComponent = user.split("[@#]");
        Preconditions.checkArgument(userComponent.length > 0 && userComponent.length <= 3,
                "Invalid format for -u/--user. A valid input should be `user`, `user@tenant` or `user@tenant#cluster`");
        parameter.setUser(DBUtils.extractObjectName(userComponent[0], null));
        parameter.setConnectUser(userComponent[0]);

        if (conn.getTenant() != null) {
            parameter.setTenant(conn.getTenant());
        } else {
            parameter.setTenant(userComponent.length > 1 ? userComponent[1] : null);
        }
        if (conn.getCluster() != null) {
            parameter.setCluster(conn.getCluster());
        } else {
            parameter.setCluster(userComponent.length > 2 ? userComponent[2] : null);
        }
        // A blank --password is filled from the decrypted secure parameters.
        if (StringUtils.isBlank(conn.getPassword())) {
            parameter.setPassword(secureParameters.getPassword());
        } else {
            parameter.setPassword(conn.getPassword());
        }

        String databaseName = conn.getDatabase(); // May be null
        databaseName = StringUtils.isBlank(databaseName) ? parameter.getUser() : databaseName;
        parameter.setDatabaseName(DBUtils.extractObjectName(databaseName, null));
        parameter.setConnectDatabaseName(databaseName);

        parameter.setSysUser(conn.getSysUser());
        // Without an explicit sys password, an existing file named by the
        // obproxy.configurationFile property is read first. That step also replaces the sys user
        // set just above; otherwise the secure parameters supply the password.
        if (StringUtils.isBlank(conn.getSysPassword())) {
            String secureFile = System.getProperty("obproxy.configurationFile");
            if (!StringUtils.isBlank(secureFile) && FileUtils.exists(secureFile)) {
                decryptFromSecureFile(secureFile, parameter);
            } else {
                parameter.setSysPassword(secureParameters.getSysPassword());
            }
        } else {
            parameter.setSysPassword(conn.getSysPassword());
        }

        parameter.setLogicalDatabase(base.isLogicalDatabase());
        // A logical database always forces both no-sys and public-cloud mode, whatever those flags
        // say.
        parameter.setNoSys(parameter.isLogicalDatabase() || base.isNoSys());
        parameter.setPubCloud(parameter.isLogicalDatabase() || base.isPublicCloud());
        parameter.setUseServer(base.isUseServer());
    }

    protected void parseSessionConfig(Common.Base base, BaseParameter parameter, SecureParameters secureParameters) {
        String configFilePath = System.getProperty("session.configurationFile");
        if (StringUtils.isNotBlank(base.getSessionConfig())) {
            configFilePath = base.getSessionConfig();
        }
        SessionConfig sessionConfig;
        if (StringUtils.isBlank(configFilePath)) {
            LogUtils.warn("Configuration file \"session.config.json\" not found");
            sessionConfig = new SessionConfig();
        } else {
            if (configFilePath.startsWith("file://")) {
                configFilePath = configFilePath.substring("file://".length());
            }
            sessionConfig = SessionConfig.fromJson(new File(configFilePath));
        }
        if ("true".equalsIgnoreCase(sessionConfig.getJdbcOptionByKey("useSSL"))) {
            if (StringUtils.isBlank(sessionConfig.getJdbcOptionByKey("trustStorePassword"))) {
                sessionConfig.setJdbcOption("trustStorePassword", secureParameters.getTrustStorePassword());
            }
            if (StringUtils.isBlank(sessionConfig.getJdbcOptionByKey("keyStorePassword"))) {
                sessionConfig.setJdbcOption("keyStorePassword", secureParameters.getKeyStorePassword());
            }
        }
        // Single quotes are doubled so the formats stay inside the SQL string literal
        if (StringUtils.isNotBlank(base.getNlsDateFormat())) {
            sessionConfig.addInitSql4Oracle(
                    "alter session set nls_date_format='" + base.getNlsDateFormat().replace("'", "''") + "'");
        }
        if (StringUtils.isNotBlank(base.getNlsTimestampFormat())) {
            sessionConfig.addInitSql4Oracle(
                    "alter session set nls_timestamp_format='" + base.getNlsTimestampFormat().replace("'", "''")
                            + "'");
        }
        if (StringUtils.isNotBlank(base.getNlsTimestampTzFormat())) {
            sessionConfig.addInitSql4Oracle(
                    "alter session set nls_timestamp_tz_format='"
                            + base.getNlsTimestampTzFormat().replace("'", "''") + "'");
        }
        if (StringUtils.isNotBlank(base.getCharacterSet())) {
            sessionConfig.setJdbcOption("characterEncoding", base.getCharacterSet());
        }
        parameter.setSessionConfig(sessionConfig);
    }

    /**
     * Does nothing unless --compress is set. A missing algorithm defaults to ZSTD. A level of 0
     * means not given: ZSTD then uses 3, GZIP and ZLIB use -1, and other algorithms keep the
     * parameter's existing level.
     */
    protected void parseCompressOpt(Common.Base base, BaseParameter parameter) {
        String algo = base.getCompressionAlgo();
        int level = base.getCompressionLevel();
        if (base.isCompress()) {
            parameter.setCompress(true);
            if (StringUtils.isBlank(algo)) {
                parameter.setCompressAlgo(CompressAlgo.ZSTD);
            } else {
                parameter.setCompressAlgo(CompressAlgo.of(algo));
            }

            if (level == 0) {
                // use default compress level
                switch (parameter.getCompressAlgo()) {
                    case ZSTD:
                        parameter.setCompressLevel(3);
                        break;
                    case GZIP:
                    case ZLIB:
                        parameter.setCompressLevel(-1);
                        break;
                    default:
                        break;
                }
            } else {
                // level is valid or not is depended on algo. So check now.
                parameter.getCompressAlgo().checkLevelValid(level);
                parameter.setCompressLevel(level);
            }
        }
    }

    /**
     * Joins the file's lines with newlines and splits the result on single spaces. With fewer than
     * three tokens it logs an error and returns without changing the parameter. Otherwise it sets
     * a fixed sys user and decrypts with the second and third tokens. Empty content changes
     * nothing but is still logged as parsed.
     */
    @Deprecated
    private static void decryptFromSecureFile(String secureFile, BaseParameter parameter) throws Exception {
        secureFile = secureFile.trim();
        if (secureFile.startsWith("file://")) {
            secureFile = secureFile.substring("file://".length());
        }
        // The FileReader uses the platform default charset.
        String security = String.join("\n", IOUtils.readLines(new FileReader(secureFile)));
        if (StringUtils.isNotEmpty(security)) {
            String[] array = security.split(" ");
            if (array.length < 3) {
                LogUtils.error("The security certificate file: \"{}\" has been corrupted", secureFile);
                return;
            }
            parameter.setSysUser("proxyro");
            parameter.setSysPassword(ConfigTools.decrypt(array[1], array[2]));
        }
        LogUtils.info("The security certificate file: \"{}\" has been parsed", secureFile);
    }

    /**
     * A control file excludes both column lists, and an include list excludes any exclude list;
     * --exclude-data-types counts as an exclude list.
     */
    protected void assertParamConflict(Common.Base base) {
        boolean hasWhiteList = CollectionUtils.isNotEmpty(base.getIncludeColumnNames());
        boolean hasBlackList = CollectionUtils.isNotEmpty(base.getExcludeColumnNames())
                || CollectionUtils.isNotEmpty(base.getExcludeDataTypes());
        boolean hasControlFile = StringUtils.isNotBlank(base.getCtlPath());
        // Mutex on control file and white/black list opts
        Preconditions.checkArgument(!hasControlFile || (!hasWhiteList && !hasBlackList),
                "Using both the control file and white/black list options is not allowed.");
        Preconditions.checkArgument(!hasWhiteList || !hasBlackList,
                "Using both the white list and black list options is not allowed.");
    }

    /**
     * Only warns and never stops the run; versions from 1.8.0_300 up to, but not including, 9 pass
     * silently.
     */
    protected static void checkJavaVersion() {
        Version lowerBound = new Version("1.8.0_300");
        Version upperBound = new Version("9");
        Version javaVersion = new Version(System.getProperty("java.version"));
        if (javaVersion.isNewerThan(upperBound) || javaVersion.isOlderThan(lowerBound)) {
            LogUtils.warn("The Java version ({}) you are currently using is not recommended. "
                    + "Recommended range: [1.8.0_300, 9.0.0)", javaVersion);
        }
    }

    /**
     * Parses connection and session settings into a throwaway DumpParameter, lists the server's
     * databases, and releases the session manager in finally even if the query throws. The default
     * schema is --database, or in Oracle mode with no database, the user part of -u. In other
     * modes it may stay blank.
     */
    protected Map<String, Map<ObjectType, List<String>>> getSchema2Type2NamePatterns() throws Exception {
        initLogWorkspace();
        SecureParameters secureParameters = SecurityUtils.decrypt();
        DumpParameter parameter = new DumpParameter();
        parseJdbcConfig(common.getBase(), parameter, secureParameters);
        parseSessionConfig(common.getBase(), parameter, secureParameters);

        ConnectionKey connectionKey = parameter.buildConnectionKey();
        List<Database> databases;
        try {
            databases = connectionKey.getMetadataProvider().queryDatabases(connectionKey);
        } finally {
            connectionKey.getSessionManager().destroy();
        }
        String defaultSchema = common.getConnection().getDatabase();
        boolean isOracle = connectionKey.getServerMode().isOracleMode();
        if (StringUtils.isBlank(defaultSchema) && isOracle) {
            String user = common.getConnection().getUser();
            Preconditions.checkArgument(StringUtils.isNotBlank(user), "Option -u/--user is required");
            String[] userComponent = user.split("[@#]");
            Preconditions.checkArgument(userComponent.length > 0 && userComponent.length <= 3,
                    "Invalid format for -u/--user. A valid input should be `user`, `user@tenant` or `user@tenant#cluster`");
            defaultSchema = DBUtils.extractObjectName(userComponent[0], null);
        }
        return assembleSchema2Type2NamePatterns(databases, defaultSchema, isOracle);
    }

    /**
     * Resets allObjectTypesMaterialized first, so every call recomputes it. With --all, schemas
     * matched by any pattern are registered up front with empty type maps; each type's patterns
     * are then added. Finally, every registered schema is expanded to wildcards for all selectable
     * types. Databases are sorted first, so schema keys appear in comparator order in the
     * LinkedHashMap.
     */
    protected Map<String, Map<ObjectType, List<String>>> assembleSchema2Type2NamePatterns(List<Database> databases,
            String defaultSchema, boolean isOracle) {
        allObjectTypesMaterialized = false;
        List<Database> orderedDatabases = orderDatabases(databases);
        Map<String, Map<ObjectType, List<String>>> schema2Type2Names = new LinkedHashMap<>();
        ObjectTypes objectTypes = common.getObjectTypes() == null ? new ObjectTypes() : common.getObjectTypes();
        Set<ObjectType> excludeObjectTypes = getExcludeObjectTypesFromBase();
        if (objectTypes.isAll()) {
            collectSelectedSchemasForAll(orderedDatabases, objectTypes, defaultSchema, schema2Type2Names, isOracle);
        }
        assemblySchema2NamePatterns(orderedDatabases, objectTypes.getTables(), ObjectType.TABLE, defaultSchema,
                schema2Type2Names, isOracle, excludeObjectTypes);
        assemblySchema2NamePatterns(orderedDatabases, objectTypes.getTableGroups(), ObjectType.TABLE_GROUP, defaultSchema,
                schema2Type2Names, isOracle, excludeObjectTypes);
        assemblySchema2NamePatterns(orderedDatabases, objectTypes.getViews(), ObjectType.VIEW, defaultSchema,
                schema2Type2Names, isOracle, excludeObjectTypes);
        assemblySchema2NamePatterns(orderedDatabases, objectTypes.getTriggers(), ObjectType.TRIGGER, defaultSchema,
                schema2Type2Names, isOracle, excludeObjectTypes);
        assemblySchema2NamePatterns(orderedDatabases, objectTypes.getSequences(), ObjectType.SEQUENCE, defaultSchema,
                schema2Type2Names, isOracle, excludeObjectTypes);
        assemblySchema2NamePatterns(orderedDatabases, objectTypes.getSynonyms(), ObjectType.SYNONYM, defaultSchema,
                schema2Type2Names, isOracle, excludeObjectTypes);
        assemblySchema2NamePatterns(orderedDatabases, objectTypes.getPublicSynonyms(), ObjectType.PUBLIC_SYNONYM, defaultSchema,
                schema2Type2Names, isOracle, excludeObjectTypes);
        assemblySchema2NamePatterns(orderedDatabases, objectTypes.getFunctions(), ObjectType.FUNCTION, defaultSchema,
                schema2Type2Names, isOracle, excludeObjectTypes);
        assemblySchema2NamePatterns(orderedDatabases, objectTypes.getProcedures(), ObjectType.PROCEDURE, defaultSchema,
                schema2Type2Names, isOracle, excludeObjectTypes);
        assemblySchema2NamePatterns(orderedDatabases, objectTypes.getTypes(), ObjectType.TYPE, defaultSchema,
                schema2Type2Names, isOracle, excludeObjectTypes);
        assemblySchema2NamePatterns(orderedDatabases, objectTypes.getTypeBodies(), ObjectType.TYPE_BODY, defaultSchema,
                schema2Type2Names, isOracle, excludeObjectTypes);
        assemblySchema2NamePatterns(orderedDatabases, objectTypes.getPackages(), ObjectType.PACKAGE, defaultSchema,
                schema2Type2Names, isOracle, excludeObjectTypes);
        assemblySchema2NamePatterns(orderedDatabases, objectTypes.getPackageBodies(), ObjectType.PACKAGE_BODY, defaultSchema,
                schema2Type2Names, isOracle, excludeObjectTypes);
        assemblySchema2NamePatterns(orderedDatabases, objectTypes.getRoles(), ObjectType.ROLE, defaultSchema,
                schema2Type2Names, isOracle, excludeObjectTypes);
        assemblySchema2NamePatterns(orderedDatabases, objectTypes.getObjUsers(), ObjectType.OBJ_USER, defaultSchema,
                schema2Type2Names, isOracle, excludeObjectTypes);
        // Materialization happens only when at least one schema matched. Otherwise the flag stays
        // false and parseAllowedObjects falls back to plain --all handling.
        if (objectTypes.isAll() && MapUtils.isNotEmpty(schema2Type2Names)) {
            materializeAllObjectTypes(orderedDatabases, schema2Type2Names, defaultSchema, isOracle, excludeObjectTypes);
            allObjectTypesMaterialized = true;
        }
        return schema2Type2Names;
    }

    /**
     * Written only by assembleSchema2Type2NamePatterns and read by parseAllowedObjects, so a stale
     * value from an earlier call would carry over until the next assembly.
     */
    private boolean allObjectTypesMaterialized;

    private List<Database> orderDatabases(List<Database> databases) {
        return databases.stream()
                .sorted(Comparator.comparing(Database::getSchemaName, SCHEMA_NAME_COMPARATOR))
                .collect(Collectors.toList());
    }

    /**
     * Only registers schema keys with empty maps; types are filled later by
     * materializeAllObjectTypes. Patterns without a schema part are parsed against the default
     * schema.
     */
    private void collectSelectedSchemasForAll(List<Database> databases, ObjectTypes objectTypes, String defaultSchema,
            Map<String, Map<ObjectType, List<String>>> map, boolean isOracle) {
        List<List<String>> allPatterns = Arrays.asList(
                objectTypes.getTables(),
                objectTypes.getTableGroups(),
                objectTypes.getViews(),
                objectTypes.getTriggers(),
                objectTypes.getSequences(),
                objectTypes.getSynonyms(),
                objectTypes.getPublicSynonyms(),
                objectTypes.getFunctions(),
                objectTypes.getProcedures(),
                objectTypes.getTypes(),
                objectTypes.getTypeBodies(),
                objectTypes.getPackages(),
                objectTypes.getPackageBodies(),
                objectTypes.getRoles(),
                objectTypes.getObjUsers());
        for (List<String> patterns : allPatterns) {
            if (CollectionUtils.isEmpty(patterns)) {
                continue;
            }
            for (String pattern : patterns) {
                ObjectName objectName = ObjectName.parseFromPattern(pattern, defaultSchema);
                for (Database database : databases) {
                    String schemaName = database.getSchemaName();
                    if (objectName.getSchemaPattern().isMatched(schemaName)) {
                        map.computeIfAbsent(formatSchemaName(schemaName, isOracle), s -> new LinkedHashMap<>());
                    }
                }
            }
        }
    }

    /**
     * Anchor candidates are the raw names of the databases whose formatted names are keys in the
     * map. The chosen anchor is formatted again so it compares against those keys. Every schema
     * gets "*" for each selectable type that is not excluded, which replaces any patterns
     * assembled earlier. Users and roles go only to the anchor schema and are removed elsewhere.
     * For example, with schemas A, B and C and default schema B, only B gets users and roles.
     */
    private void materializeAllObjectTypes(List<Database> databases,
            Map<String, Map<ObjectType, List<String>>> schema2Type2Names, String defaultSchema, boolean isOracle,
            Set<ObjectType> excludeObjectTypes) {
        Set<String> principalCandidates = new LinkedHashSet<>();
        for (Database database : databases) {
            String schemaName = database.getSchemaName();
            if (schema2Type2Names.containsKey(formatSchemaName(schemaName, isOracle))) {
                principalCandidates.add(schemaName);
            }
        }
        String principalAnchor = selectPrincipalAnchor(principalCandidates, defaultSchema);
        principalAnchor = principalAnchor == null ? null : formatSchemaName(principalAnchor, isOracle);
        for (Map.Entry<String, Map<ObjectType, List<String>>> schemaEntry : schema2Type2Names.entrySet()) {
            for (ObjectType objectType : SELECTABLE_OBJECT_TYPES) {
                if (!excludeObjectTypes.contains(objectType) && (!TENANT_PRINCIPAL_OBJECT_TYPES.contains(objectType)
                        || schemaEntry.getKey().equals(principalAnchor))) {
                    schemaEntry.getValue().put(objectType, Collections.singletonList("*"));
                } else {
                    schemaEntry.getValue().remove(objectType);
                }
            }
        }
        log.info("Materialize --all object types for {} schema tasks and route tenant-level objects to '{}'.",
                schema2Type2Names.size(), principalAnchor);
    }

    /**
     * Returns the first schema, in comparator order, that the default schema's NamePattern
     * matches. With no default or no match, it returns the first in order, so {"b", "A"} gives
     * "A". An empty candidate set yields null.
     */
    private String selectPrincipalAnchor(Set<String> candidateSchemas, String defaultSchema) {
        if (candidateSchemas.isEmpty()) {
            return null;
        }
        Set<String> orderedSchemas = new TreeSet<>(SCHEMA_NAME_COMPARATOR);
        orderedSchemas.addAll(candidateSchemas);
        NamePattern defaultSchemaPattern = StringUtils.isBlank(defaultSchema) ? null : new NamePattern(defaultSchema);
        for (String schemaName : orderedSchemas) {
            if (defaultSchemaPattern != null && defaultSchemaPattern.isMatched(schemaName)) {
                return schemaName;
            }
        }
        return orderedSchemas.iterator().next();
    }

    /**
     * In Oracle mode the name is wrapped on both sides with the CSV double-quote constant; map
     * keys therefore differ from raw database names, and callers must format a name before looking
     * it up.
     */
    private String formatSchemaName(String schemaName, boolean isOracle) {
        return isOracle ? Constants.CsvConsts.DOUBLE_QUOTE_CHAR + schemaName + Constants.CsvConsts.DOUBLE_QUOTE_CHAR
                        : schemaName;
    }

    /**
     * Parses each pattern against a placeholder default schema. It reports true when any parsed
     * schema pattern is not that same placeholder String object, and the caller uses that result
     * to set multiDatabaseImport.
     */
    private boolean containsDot(List<String> patterns) {
        final String magicStr = "test";
        return patterns.stream().anyMatch(s -> {
            ObjectName objectName = ObjectName.parseFromPattern(s, magicStr);
            return magicStr != objectName.getSchemaPattern().getNamePattern();
        });
    }

    /**
     * Skips empty or excluded types and sends users and roles to a single anchor schema. For other
     * types, every pattern adds its object part under every schema its schema part matches. With
     * databases s1 and s2, "s1.t*" and "s*.x" give s1 → [t*, x] and s2 → [x]. The final put
     * replaces any list this type already had under that schema.
     */
    private void assemblySchema2NamePatterns(List<Database> databases, List<String> patterns, ObjectType objectType,
            String defaultSchema, Map<String, Map<ObjectType, List<String>>> map, boolean isOracle,
            Set<ObjectType> excludeObjectTypes) {
        if (CollectionUtils.isEmpty(patterns)) {
            return;
        }
        if (excludeObjectTypes.contains(objectType)) {
            return;
        }
        if (containsDot(patterns)) {
            // Only ever set to true here and never cleared, so once any call sees a
            // schema-qualified pattern the flag stays on for the instance.
            multiDatabaseImport = true;
        }
        List<ObjectName> namePatterns = patterns.stream()
                .map(s -> ObjectName.parseFromPattern(s, defaultSchema)).collect(Collectors.toList());
        if (TENANT_PRINCIPAL_OBJECT_TYPES.contains(objectType)) {
            assemblyTenantPrincipalNamePatterns(databases, namePatterns, objectType, defaultSchema, map, isOracle);
            return;
        }
        Map<String, List<String>> schema2NamePatterns = new LinkedHashMap<>();
        namePatterns.forEach(objectName -> {
            for (Database database : databases) {
                String schemaName = database.getSchemaName();
                if (!objectName.getSchemaPattern().isMatched(schemaName)) {
                    continue;
                }
                schemaName = formatSchemaName(schemaName, isOracle);
                List<String> tableNamePatterns = schema2NamePatterns.computeIfAbsent(schemaName, s -> new ArrayList<>());
                tableNamePatterns.add(objectName.getObjectNamePattern().getNamePattern());
            }
        });
        schema2NamePatterns.forEach((s, names) -> map.computeIfAbsent(s, s1 -> new LinkedHashMap<>())
                .put(objectType, names));
    }

    /**
     * Collects every schema matched by any pattern, and the object parts of only those patterns
     * whose schema part matched something. All names go under one anchor schema in first-seen
     * order without duplicates. With s1 and s2 present, "s1.u1", "s2.u2" and "zz.u3" put [u1, u2]
     * under the anchor, and u3 is dropped.
     */
    private void assemblyTenantPrincipalNamePatterns(List<Database> databases, List<ObjectName> namePatterns,
            ObjectType objectType, String defaultSchema, Map<String, Map<ObjectType, List<String>>> map,
            boolean isOracle) {
        Set<String> matchedSchemaNames = new LinkedHashSet<>();
        Set<String> matchedObjectNamePatterns = new LinkedHashSet<>();
        for (ObjectName objectName : namePatterns) {
            boolean schemaPatternMatched = false;
            for (Database database : databases) {
                String schemaName = database.getSchemaName();
                if (!objectName.getSchemaPattern().isMatched(schemaName)) {
                    continue;
                }
                schemaPatternMatched = true;
                matchedSchemaNames.add(schemaName);
            }
            if (schemaPatternMatched) {
                matchedObjectNamePatterns.add(objectName.getObjectNamePattern().getNamePattern());
            }
        }
        if (matchedSchemaNames.isEmpty() || matchedObjectNamePatterns.isEmpty()) {
            return;
        }
        String anchorSchema = selectPrincipalAnchor(matchedSchemaNames, defaultSchema);
        anchorSchema = formatSchemaName(anchorSchema, isOracle);
        map.computeIfAbsent(anchorSchema, s -> new LinkedHashMap<>())
                .put(objectType, new ArrayList<>(matchedObjectNamePatterns));
        log.info("Route tenant-level object type '{}' to '{}' once for multi-schema operation.",
                objectType.getName(), anchorSchema);
    }

    /**
     * Clears all fifteen per-type lists before applying the map, so any type absent from the map
     * ends up null rather than keeping an old value. A key outside those types throws
     * UnsupportedOperationException. common.getObjectTypes() must be non-null.
     */
    protected void resetObjectTypes(Map<ObjectType, List<String>> type2Names) {
        common.getObjectTypes().setTables(null);
        common.getObjectTypes().setTableGroups(null);
        common.getObjectTypes().setViews(null);
        common.getObjectTypes().setTriggers(null);
        common.getObjectTypes().setSequences(null);
        common.getObjectTypes().setSynonyms(null);
        common.getObjectTypes().setPublicSynonyms(null);
        common.getObjectTypes().setFunctions(null);
        common.getObjectTypes().setProcedures(null);
        common.getObjectTypes().setTypes(null);
        common.getObjectTypes().setTypeBodies(null);
        common.getObjectTypes().setPackages(null);
        common.getObjectTypes().setPackageBodies(null);
        common.getObjectTypes().setRoles(null);
        common.getObjectTypes().setObjUsers(null);

        for (Map.Entry<ObjectType, List<String>> type2NamesEntry : type2Names.entrySet()) {
            switch (type2NamesEntry.getKey()) {
                case TABLE:
                    common.getObjectTypes().setTables(type2NamesEntry.getValue());
                    break;
                case TABLE_GROUP:
                    common.getObjectTypes().setTableGroups(type2NamesEntry.getValue());
                    break;
                case VIEW:
                    common.getObjectTypes().setViews(type2NamesEntry.getValue());
                    break;
                case TRIGGER:
                    common.getObjectTypes().setTriggers(type2NamesEntry.getValue());
                    break;
                case SEQUENCE:
                    common.getObjectTypes().setSequences(type2NamesEntry.getValue());
                    break;
                case SYNONYM:
                    common.getObjectTypes().setSynonyms(type2NamesEntry.getValue());
                    break;
                case PUBLIC_SYNONYM:
                    common.getObjectTypes().setPublicSynonyms(type2NamesEntry.getValue());
                    break;
                case FUNCTION:
                    common.getObjectTypes().setFunctions(type2NamesEntry.getValue());
                    break;
                case PROCEDURE:
                    common.getObjectTypes().setProcedures(type2NamesEntry.getValue());
                    break;
                case TYPE:
                    common.getObjectTypes().setTypes(type2NamesEntry.getValue());
                    break;
                case TYPE_BODY:
                    common.getObjectTypes().setTypeBodies(type2NamesEntry.getValue());
                    break;
                case PACKAGE:
                    common.getObjectTypes().setPackages(type2NamesEntry.getValue());
                    break;
                case PACKAGE_BODY:
                    common.getObjectTypes().setPackageBodies(type2NamesEntry.getValue());
                    break;
                case ROLE:
                    common.getObjectTypes().setRoles(type2NamesEntry.getValue());
                    break;
                case OBJ_USER:
                    common.getObjectTypes().setObjUsers(type2NamesEntry.getValue());
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported yet");
            }
        }
    }

    /**
     * Static fields initialize in textual order, so SELECTABLE_OBJECT_TYPES, declared earlier, is
     * already set when this copy is made.
     */
    private static final Set<ObjectType> EXCLUDE_OBJECT_TYPES_ALLOWED =
            Sets.newHashSet(SELECTABLE_OBJECT_TYPES);

    /**
     * A lenient counterpart of the check in parseCommonArgs: blank names are skipped, names are
     * trimmed, and types outside the allowed set are silently dropped instead of failing. It works
     * even before parseCommonArgs has run.
     */
    private Set<ObjectType> getExcludeObjectTypesFromBase() {
        List<String> names = common.getBase() != null ? common.getBase().getExcludeObjectTypes() : null;
        if (CollectionUtils.isEmpty(names)) {
            return Sets.newHashSet();
        }
        Set<ObjectType> result = Sets.newHashSet();
        for (String name : names) {
            if (StringUtils.isBlank(name)) {
                continue;
            }
            ObjectType objectType = ObjectType.valueOfName(name.trim());
            if (EXCLUDE_OBJECT_TYPES_ALLOWED.contains(objectType)) {
                result.add(objectType);
            }
        }
        return result;
    }

    /**
     * picocli binds the shared options into this group; validate = false means picocli does not
     * enforce the group's own rules, so the checks in this class do that job.
     */
    @CommandLine.ArgGroup(validate = false, heading = "%nCommon options:%n")
    protected Common common = new Common();

    /**
     * Injected by picocli with the parsed command model; the startup-command and parsed-args
     * output read option values and initial values from it.
     */
    @CommandLine.Spec
    protected CommandLine.Model.CommandSpec spec;

    /**
     * Set by assemblySchema2NamePatterns when a pattern carries a schema part; left for subclasses
     * to read.
     */
    protected boolean multiDatabaseImport = false;

}
