/*
 * Loads schema DDL files into the database, grouped by object type and taken in the type order
 * that ObjectType.DEPENDENCIES gives. Each pass parses every pending file into statements and runs
 * them in order over pooled connections, either one file at a time or on a thread pool. A
 * statement that fails because something it depends on is missing stops its file, records where it
 * stopped, and queues the file for the next pass, which resumes at that statement. run keeps
 * making passes while the retry set shrinks, then marks whatever is left as failed. Each file's
 * counts and state are written to its task detail through updateTaskDetail.
 */
package com.veldevel.tools.loaddump.loader.reader;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.veldevel.obtools.dbdiff.compare.result.ObjectDefine;
import com.veldevel.obtools.dbdiff.configure.Configure;
import com.veldevel.obtools.dbdiff.configure.Global;
import com.veldevel.obtools.dbdiff.converter.AntlrDDLConverter;
import com.veldevel.obtools.dbdiff.enums.DbType;
import com.veldevel.tools.loaddump.common.enums.CompatMode;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.enums.TaskType;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.ObjectStatus;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.common.thread.ExecutorTemplate;
import com.veldevel.tools.loaddump.loader.remap.RewrittenDdlProvider;
import com.veldevel.tools.loaddump.parser.compatilble.SqlText;
import com.veldevel.tools.loaddump.parser.compatilble.mysqldump.MySqlDumpParser;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.utils.JdbcUtils;
import com.veldevel.tools.loaddump.utils.SqlNotesUtil;
import com.veldevel.tools.loaddump.utils.SqlUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaFileReaderV2 extends AbstractFileReader {
    private static final Logger log = LoggerFactory.getLogger(SchemaFileReaderV2.class);
    private static final Pattern DCL_PATTERN = Pattern.compile("\\b(GRANT|REVOKE)\\b.+?(TO|FROM)\\b.+|\\bSET\\b.+?=.+?|\\bALTER\\b\\s+\\bSYSTEM\\b\\s+\\bSET\\b.+?=");
    /**
     * Pool size for the per-batch ExecutorTemplate used when parallel DDL is enabled.
     */
    protected int threads;
    protected ServerMode serverMode;
    protected DataFormat dataFormat;
    protected boolean ignoreComment;
    protected boolean replaceObjectIfExists;
    protected boolean skipExistingObjectIfExists;
    protected List<String> objectNames;
    /**
     * Insertion-ordered map from object type to its files, built by sortByDependencies; run reads
     * it only as the first pass's input.
     */
    protected Map<ObjectType, List<SubFile>> subFilesMap;
    protected Map<SubFile, List<Integer>> retrySqls = new ConcurrentHashMap<>();
    protected CompatMode compatMode;
    /**
     * Built only when a compat mode is given, and used only by convertDdlText for MIX-format
     * statements that fail with a syntax error.
     */
    private AntlrDDLConverter converter;
    private final boolean isParallelDDLSupported;
    private final RewrittenDdlProvider rewrittenDdlProvider;

    /**
     * Reads load options from the parameter and groups the files by dependency order. The
     * converter is set up from the compat mode's source database type and a target type derived
     * from the server mode's name and version.
     */
    public SchemaFileReaderV2(LoadParameter parameter, List<SubFile> subFileList) {
        super(parameter);
        this.threads = parameter.getThreads();
        this.dataFormat = parameter.getDataFormat();
        this.serverMode = parameter.getDatabase().getServerMode();
        this.replaceObjectIfExists = parameter.isReplaceObjectIfExists();
        this.skipExistingObjectIfExists = parameter.isSkipExistingObjectIfExists();
        this.rewrittenDdlProvider = parameter.getRewrittenDdlProvider();
        this.objectNames = subFileList.stream().map(SubFile::getObjectName).collect(Collectors.toList());
        this.subFilesMap = sortByDependencies(subFileList);
        // Files run in parallel only outside MIX format and on servers newer than 4.2.1.0.
        this.isParallelDDLSupported = parameter.getDataFormat() != DataFormat.MIX && serverMode.isSubsequent("4.2.1.0");
        this.compatMode = parameter.getCompatMode();
        if (compatMode != null) {
            Configure srcConfigure = new Configure(Global.newInstance(), compatMode.getDbType(),
                    parameter.getDatabaseName());
            Configure dstConfigure = new Configure(Global.newInstance(),
                    DbType.valueOf(serverMode.name(), serverMode.getVersion()), parameter.getDatabaseName());
            this.converter = new AntlrDDLConverter(srcConfigure, dstConfigure);
        }
    }

    /**
     * Groups files by their object type, keeping input order within each type, then rebuilds the
     * map in the order of ObjectType.DEPENDENCIES. Types missing from DEPENDENCIES stay in temp,
     * so their files are not part of the returned map.
     */
    private Map<ObjectType, List<SubFile>> sortByDependencies(List<SubFile> subFileList) {
        Map<ObjectType, List<SubFile>> temp = new LinkedHashMap<>();
        for (SubFile subFile : subFileList) {
            ObjectType objectType = ObjectType.valueOfName(subFile.getObjectType());
            temp.computeIfAbsent(objectType, v -> new ArrayList<>()).add(subFile);
        }
        Map<ObjectType, List<SubFile>> subFileListMap = new LinkedHashMap<>();
        for (ObjectType objectType : ObjectType.DEPENDENCIES) {
            List<SubFile> tempSubFileList = temp.remove(objectType);
            if (CollectionUtils.isNotEmpty(tempSubFileList)) {
                subFileListMap.put(objectType, tempSubFileList);
            }
        }
        return subFileListMap;
    }

    /**
     * Runs passes until nothing is pending or a pass fails to shrink the retry set. Trace: 5
     * files, pass 1 leaves 2 (prev 5, current 2), pass 2 still leaves 2 (prev 2, current 2), so
     * the loop stops and both get "Dependencies are missing". Had pass 2 left 1, a third pass
     * would run.
     */
    @Override
    public void run() {
        Map<ObjectType, List<SubFile>> executableMap = subFilesMap;
        // One-element array so the catch block can hand the root-cause message to the finally
        // block.
        String[] errors = new String[1];
        // prevRetryCount starts at the total file count and currentExecCount at 0, so the loop
        // condition lets the first pass through whenever at least one file exists.
        int currentExecCount = 0, prevRetryCount = executableMap.values().stream().mapToInt(List::size).sum();
        try {
            while (MapUtils.isNotEmpty(executableMap) && prevRetryCount > currentExecCount) {
                // Every type gets an entry even when its retry list is empty, so the map stays
                // non-empty after a fully successful pass, and the next pass runs over empty lists
                // and ends with both counts at zero.
                Map<ObjectType, List<SubFile>> retryFailedMap = new LinkedHashMap<>();
                for (Map.Entry<ObjectType, List<SubFile>> entry : executableMap.entrySet()) {
                    List<SubFile> retryList = loadSqlFiles(entry.getValue());
                    retryFailedMap.put(entry.getKey(), retryList);
                }
                // prevRetryCount is the size of this pass's input and currentExecCount is the size
                // of its retry output, so the loop continues only while each pass clears at least
                // one file.
                prevRetryCount = executableMap.values().stream().mapToInt(List::size).sum();
                executableMap = retryFailedMap;
                currentExecCount = executableMap.values().stream().mapToInt(List::size).sum();
            }
            // Files still pending once progress stops had every attempt end on a
            // missing-dependency error.
            if (MapUtils.isNotEmpty(executableMap)) {
                executableMap.entrySet().stream().flatMap(e -> e.getValue().stream()).forEach(subFile -> {
                    subFile.setTaskState(TaskState.FAILURE);
                    subFile.setMessage("Dependencies are missing");
                });
            }
        } catch (Exception ex) {
            errors[0] = ExceptionUtils.getRootCauseMessage(ex);
        } finally {
            // Also covers an exception thrown mid-pass: pending files are marked failed, and a
            // message already set (such as the dependency error) is kept over the exception text.
            if (MapUtils.isNotEmpty(executableMap)) {
                executableMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()).forEach(subFile -> {
                    subFile.setTaskState(TaskState.FAILURE);
                    subFile.setMessage(StringUtils.isBlank(subFile.getMessage()) ? errors[0] : subFile.getMessage());
                    updateTaskDetail(subFile);
                });
                // An empty list for any remaining type means the last pass queued nothing for it,
                // as happens after a clean finish, and then no summary error is logged.
                boolean hasNullValue = executableMap.values().stream().anyMatch(Collection::isEmpty);
                if (!hasNullValue) {
                    String error = StringUtils.isBlank(errors[0]) ? "Please check errors in ../logs/ob-loader-dumper.error" : "Error: " + errors[0];
                    log.error("Load schema failed. {}", error);
                }
            }
        }
    }

    /**
     * Loads one type's files and returns those that asked to be retried (status 1). In parallel
     * mode this returns only after waitForResult, so every file in the batch has finished before
     * the next type starts.
     */
    private List<SubFile> loadSqlFiles(List<SubFile> subFileList) {
        boolean isCompatibleWith3rd = this.dataFormat == DataFormat.MIX;
        // Synchronized because the loadFile lambda adds to it from pool threads when parallel DDL
        // is on.
        List<SubFile> retryList = Collections.synchronizedList(new ArrayList<>());
        Function<SubFile, Void> loadFile = (file) -> {
            int status = loadSqlFile(file, isCompatibleWith3rd);
            if (status == 1) {
                retryList.add(file);
            }
            return null;
        };
        if (this.isParallelDDLSupported) {
            // A template per batch, since waitForResult shuts its pool down.
            ExecutorTemplate<Void> executorTemplate = new ExecutorTemplate<>("schema-file-reader-", threads);
            for (SubFile subFile : subFileList) {
                executorTemplate.submit(() -> loadFile.apply(subFile));
            }
            executorTemplate.waitForResult();
        } else {
            for (SubFile subFile : subFileList) {
                loadFile.apply(subFile);
            }
        }
        return retryList;
    }

    /**
     * Returns 0 once the file has been processed (success or a statement failure), 1 when a
     * missing dependency makes it ask for a retry, and 2 when nothing parses or parsing/IO fails.
     * In MIX format, a failing statement marks the file failed but the remaining statements still
     * run.
     */
    private int loadSqlFile(SubFile subFile, boolean isCompatibleWith3rd) {
        subFile.setTaskState(TaskState.RUNNING);
        String subFilePath = subFile.getUniquePath();
        try (MySqlDumpParser parser = MySqlDumpParser.createParser(subFile.openBoundedStream(this.fileEncoding),
                this.fileEncoding, this.ignoreComment, serverMode)) {
            parser.setCompatibleWith3rd(isCompatibleWith3rd);
            List<SqlText> sqlTextList = parser.parseStmt();
            if (CollectionUtils.isEmpty(sqlTextList)) {
                log.warn("No statements are parsed from: \"{}\"", subFilePath);
                subFile.setTaskState(TaskState.FAILURE);
                subFile.setMessage("No statements are parsed from: \"" + subFilePath + "\"");
                // An empty parse counts as a final failure, not a retry, so this file is not
                // queued again.
                return 2;
            }

            Stopwatch stopwatch = Stopwatch.createStarted();
            subFile.getParsedCount().getAndSet(sqlTextList.size());
            int totalCount = sqlTextList.size();
            // Starts at the statement recorded by an earlier missing-dependency failure, so
            // statements that already succeeded on a previous pass are not run again.
            int index = subFile.getRetryOffset();
            for (; index < totalCount; index++) {
                SqlText sqlText = sqlTextList.get(index);
                try {
                    if (sqlText.isSupported()) {
                        sqlText.setObjectType(subFile.getObjectType());
                        sqlText.setSchemaName(subFile.getSchemaName());
                        sqlText.setObjectName(subFile.getObjectName());
                        // A remapped file runs the statement its preflight rewrote (same parse, same index).
                        if (rewrittenDdlProvider != null) {
                            sqlText.setTargetSqlText(rewrittenDdlProvider.getRewrittenSql(subFile.getFilePath(), index));
                        }
                        // The index is passed one-based for log messages; the returned code (1
                        // when executed, 0 when the supervisor stopped the loop) is added to the
                        // loaded count.
                        int code = executeSqlStatement(subFilePath, index + 1, totalCount, sqlText);
                        subFile.addLoadedCount(code);
                    } else {
                        // Unsupported statements are skipped but still counted as loaded, so
                        // parsed and loaded counts can match for a file containing them.
                        subFile.addLoadedCount(1);
                        log.debug("SQL-format file: \"{}\" appears an unsupported {}.", subFilePath, sqlText);
                    }
                } catch (Throwable th) {
                    String error = ExceptionUtils.getRootCauseMessage(th);
                    String executableSql = sqlText.getExecutableSql();
                    // MIX-format files keep going after an error; the first failure message is
                    // kept, and the task state stays FAILURE, so the success branch below is
                    // skipped.
                    if (isCompatibleWith3rd) {
                        subFile.setTaskState(TaskState.FAILURE);
                        if (StringUtils.isBlank(subFile.getMessage())) {
                            subFile.setMessage("Loading SQL-format file: \"" + subFilePath + "\" failure. Reason: " +
                                    error + ". Please see ../logs/ob-loader-dumper.error");
                        }
                        log.error("....Loading sql of SQL-format file: \"{}\" exec failure. ({}/{}). Reason: {}. SQL: {}"
                                , subFilePath, index + 1, totalCount, error, executableSql);
                    } else if (JdbcUtils.isCreateWithoutDependenciesError(error)) {
                        // The state stays RUNNING here so the file is still open to a later pass;
                        // only the message and resume offset are recorded.
                        subFile.setMessage(error + ". SQL-format file: \"" + subFilePath + "\". SQL: " + executableSql);
                        subFile.setRetryOffset(index);
                        return 1;
                    } else {
                        subFile.setTaskState(TaskState.FAILURE);
                        subFile.setMessage("Loading SQL-format file: \"" + subFilePath + "\" failure. Reason: " +
                                error + ". Please see ../logs/ob-loader-dumper.error");
                        log.error("....Loading sql of SQL-format file: \"{}\" exec failure. ({}/{}). Reason: {}. SQL: {}"
                                , subFilePath, index + 1, totalCount, error, executableSql);
                        // Any other error ends this file; statements after it are not run and the
                        // state stays FAILURE.
                        break;
                    }
                }
            }
            // Still RUNNING after the loop means no statement set a failure.
            if (subFile.getTaskState() == TaskState.RUNNING) {
                subFile.setTaskState(TaskState.SUCCESS);
                log.info("Load SQL-format file: \"{}\" success. Elapsed: {}", subFilePath, stopwatch);
            }
            return 0;
        } catch (Throwable t) {
            // Reached when opening, parsing or closing the file throws, or when anything outside
            // the per-statement catch fails.
            subFile.setTaskState(TaskState.FAILURE);
            subFile.setMessage(ExceptionUtils.getRootCauseMessage(t));
            log.error("Process SQL-format file failed. Error: {}", subFile.getMessage(), t);
            return 2;
        } finally {
           // Runs on every return path, including the retry return, so the task detail shows this
           // pass's counts and state.
           updateTaskDetail(subFile);
        }
    }

    /**
     * Runs one statement, retrying in a loop while the supervisor yields true. Returns 1 on
     * success or on an error treated as success, 0 if the supervisor stops the loop, and throws
     * otherwise. The retried flag lets the timeout, syntax-conversion and replace branches each
     * cause one re-execution at most in total.
     */
    private int executeSqlStatement(String filePath, int index, int total, SqlText sqlText) throws Exception {
        for (boolean retried = false; supervisor.get(); ) {
            // Read again on each pass, after any setTargetSqlText call made by the
            // syntax-conversion branch below.
            String executableSql = sqlText.getExecutableSql();
            if (DataFormat.MIX != dataFormat) {
                executableSql = SqlUtils.removeIncompatibleSnippet(executableSql);
            }
            try (Connection conn = connectionKey.getSessionManager().getPooledBizConnection()) {
                // The connection is taken from the pool for each attempt and closed by
                // try-with-resources before any retry.
                SupplierResult result = supplyAsync(conn, filePath, index, total, executableSql, retried);
                if (result.getRootCause() != null) {
                    throw result.getRootCause();
                } else {
                    return 1;
                }
            } catch (Throwable th) {
                String error = ExceptionUtils.getRootCauseMessage(th);
                // Dropping a missing object or inserting a duplicate key is counted as done, so
                // reruns of the same file do not fail on these.
                if (JdbcUtils.isDropNonExistsObjectError(executableSql, error) || JdbcUtils.isInsertDuplicateKeyError(executableSql, error)) {
                    return 1;
                } else if (!retried && JdbcUtils.isExecuteTimeoutError(th, error)) {
                    retried = true;
                } else if (!retried && JdbcUtils.isStatementSyntaxError(error) && DataFormat.MIX == dataFormat) {
                    // Retry once with the statement rewritten by the DDL converter
                    sqlText.setTargetSqlText(convertDdlText(sqlText.getObjectType(), executableSql));
                    retried = true;
                } else if (skipExistingObjectIfExists && JdbcUtils.isCreateExistsObjectError(executableSql, error)) {
                    // With skip-existing on, an already-existing object counts as loaded; this
                    // check does not depend on retried.
                    log.info("....Object of sql({}/{}) of SQL-format file: \"{}\" exists, skipped.", index, total, filePath);
                    return 1;
                } else if (!retried && JdbcUtils.isCreateExistsObjectError(executableSql, error)) {
                    // With replace on, the existing object is dropped and the create is run once
                    // more; if the drop is not done, the original error is thrown.
                    retried = shouldRetryStatement(sqlText);
                    if (!retried) {
                        throw new SQLException(th);
                    }
                } else {
                    // Wrapping in SQLException makes loadSqlFile see the root cause text through
                    // ExceptionUtils.
                    throw new SQLException(th);
                }
            }
        }
        // Reached only when the supervisor returns false before a statement completes.
        return 0;
    }

    /**
     * Rewrites a statement through the DDL converter. Only tables on a MySQL-mode server are
     * converted; other types, or an object type the create regex cannot find, return the SQL
     * unchanged.
     */
    private String convertDdlText(String objectType, String executableSql) throws Exception {
        // Files of type FILE carry no object type of their own, so it is read from the statement's
        // create clause.
        objectType = ObjectType.FILE.name().equals(objectType)
                ? parseObjectTypeAndName(executableSql)[0]
                : objectType;
        if (objectType == null) {
            return executableSql;
        }
        if (serverMode.isMysqlMode()) {
            if (ObjectType.TABLE.getName().equalsIgnoreCase(objectType)) {
                List<ObjectDefine> defines = converter.convert(executableSql, com.veldevel.obtools.dbdiff.enums.ObjectType.TABLE);
                // The converter must yield exactly one definition for a single table statement;
                // otherwise checkState throws IllegalStateException, which reaches the caller's
                // catch as a failure.
                Preconditions.checkState(CollectionUtils.isNotEmpty(defines) && defines.size() == 1,
                        "Unexpected size of object defines yielded by text converter.");
                return defines.get(0).getObjectGrammar();
            }
        }
        return executableSql;
    }

    /**
     * Drop-and-recreate is allowed only when replaceObjectIfExists is set.
     */
    private boolean shouldRetryStatement(SqlText sqlText) {
        if (!this.replaceObjectIfExists) {
            return false;
        }
        return tryDropObject(sqlText);
    }

    /**
     * Builds and runs "drop <type> <name>" for the object a create statement targets. Returns true
     * when the drop ran or the object was already gone, false when type or name cannot be found or
     * the drop fails another way.
     */
    private boolean tryDropObject(SqlText sqlText) {
        String objectType = sqlText.getObjectType();
        String executableSql = sqlText.getExecutableSql();
        executableSql = SqlUtils.removeIncompatibleSnippet(executableSql);
        String objectName;
        // For FILE-type files, both type and name come from parsing the create statement itself.
        if (ObjectType.FILE.name().equals(objectType)) {
            String[] tokens = parseObjectTypeAndName(executableSql);
            objectType = tokens[0];
            objectName = serverMode.wrapName(tokens[1]);
        } else if (ObjectType.TABLE_GROUP.getName().equals(objectType) ||
                ObjectType.PUBLIC_SYNONYM.getName().equals(objectType)) {
            // Table groups and public synonyms are dropped by bare name, without a schema prefix.
            objectName = serverMode.wrapName(sqlText.getObjectName());
        } else {
            // Other types are qualified, e.g. schema s and object t give wrapName(s) + "." +
            // wrapName(t).
            objectName = serverMode.wrapName(sqlText.getSchemaName()) + "." + serverMode.wrapName(sqlText.getObjectName());
        }
        if (StringUtils.isBlank(objectName) || StringUtils.isBlank(objectType)) {
            log.warn("Cannot replace object since the original sql statement can't be parsed. Original SQL: {}",
                    sqlText.getExecutableSql());
            return false;
        }
        String dropStmt = "drop " + objectType + " " + objectName;
        try (Connection conn = connectionKey.getSessionManager().getPooledBizConnection();
             Statement stmt = conn.createStatement()) {
            log.info("Trying to drop {} \"{}\"...", objectType, objectName);
            stmt.execute(SqlNotesUtil.addLoaderDumperNotes(dropStmt));
            return true;
        } catch (Throwable th) {
            String error = ExceptionUtils.getRootCauseMessage(th);
            // An object that is already gone is as good as dropped, so the create can be retried.
            if (StringUtils.containsIgnoreCase(error, "Unknown table")
                    || StringUtils.containsIgnoreCase(error, "does not exist")) {
                log.info("....Executing: \"{};\" skipped. Reason: {}", dropStmt, error);
                return true;
            }
            log.warn("....Executing: \"{};\" failed. Error: {}", dropStmt, error);
        }
        return false;
    }

    /**
     * Finds the first create clause in the statement. "CREATE OR REPLACE VIEW `v1` AS ..." gives
     * {"view", "v1"}. Both entries stay null when nothing matches.
     */
    @NonNull
    public String[] parseObjectTypeAndName(@NonNull String sql) {
        String[] res = new String[2];
        // The optional OR REPLACE and IF NOT EXISTS groups come before the type word; names may
        // sit in backticks or double quotes, and \w+ stops at any other character.
        String pattern = "create\\s+(?:or\\s+replace\\s+)?(?:if\\s+not\\s+exists\\s+)?(\\w+)\\s+(`|\")?(\\w+)(`|\")?";
        Pattern regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = regex.matcher(sql);
        if (matcher.find()) {
            // The type is lower-cased for use in the drop statement; the name keeps its case.
            res[0] = matcher.group(1).toLowerCase();
            res[1] = matcher.group(3);
        }
        return res;
    }

    /**
     * Executes the statement on the common ForkJoinPool and waits at most 15 minutes. Errors
     * thrown inside the task, and the timeout or interruption raised by get, are all returned as a
     * SupplierResult rather than thrown.
     */
    private SupplierResult supplyAsync(Connection conn, String path, int index, int total,
                                       String sql, boolean retried) {
        try {
            // The connection is owned by the caller and is not closed here; only the Statement is
            // closed.
            return CompletableFuture.supplyAsync(() -> {
                try (Statement stmt = conn.createStatement()) {
                    if (!retried) {
                        log.info("Executing sql({}/{}) of SQL-format file: \"{}\"...", index, total, path);
                    } else {
                        log.info("Re-executing sql({}/{}) of SQL-format file: \"{}\"...", index, total, path);
                    }
                    stmt.execute(SqlNotesUtil.addLoaderDumperNotes(sql));
                    return new SupplierResult();
                } catch (Exception ex) {
                    return new SupplierResult(ex);
                }
            }).get(15, TimeUnit.MINUTES);
        } catch (Exception ex) {
            // A TimeoutException here is what the caller's timeout check sees when it decides on
            // the single re-execution.
            return new SupplierResult(ex);
        }
    }
    /**
     * Keeps one ObjectStatus per type and name: an earlier entry for this file's object is removed
     * and a fresh one is appended with current counts and state.
     */
    @Override
    protected void updateTaskDetail(@NonNull SubFile subFile) {
        super.updateTaskDetail(subFile);
        subFile.getTaskDetail().setTaskType(TaskType.LOAD_SCHEMA);
        List<ObjectStatus> objectStatusList = subFile.getTaskDetail().getObjectStatusList();
        String objectName = subFile.getObjectName();
        String objectType = subFile.getObjectType();
        if (CollectionUtils.isNotEmpty(objectStatusList)) {
            // Only the first matching entry is removed, which is enough because each call leaves
            // one entry per object.
            for (Iterator<ObjectStatus> iter = objectStatusList.iterator(); iter.hasNext(); ) {
                ObjectStatus objectStatus = iter.next();
                if (objectStatus.getType().equals(objectType) && objectStatus.getName().equals(objectName)) {
                    iter.remove();
                    break;
                }
            }
        }
        objectStatusList.add(new ObjectStatus(objectName, objectType, subFile.getParsedCount(),
                subFile.getLoadedCount(), subFile.getTaskState()));
    }

    /**
     * Carries either success (no throwable) or the failure from a statement execution back to
     * executeSqlStatement.
     */
    static class SupplierResult {

        private final Throwable throwable;

        public SupplierResult() {
            this.throwable = null;
        }

        public SupplierResult(Throwable throwable) {
            this.throwable = throwable;
        }

        /**
         * Falls back to the throwable itself when the helper finds no deeper cause.
         */
        public Throwable getRootCause() {
            Throwable rootCause = ExceptionUtils.getRootCause(throwable);
            return rootCause == null ? throwable : rootCause;
        }
    }

}
