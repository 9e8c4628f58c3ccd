/*
 * Loads DDL statements from schema files into the database, one object type at a time in the order
 * of ObjectType.DEPENDENCIES. The whole pass repeats up to DEPENDENCIES.length rounds, so a
 * statement that failed for a missing dependency can succeed once that dependency exists. run
 * drives the rounds and runs the files of each type on a thread pool through parseSqlsOfSubFile,
 * which executes each file's still-pending statements on its own connection. parseSingleSql sorts
 * each failure: ignore it, replace via drop-then-create, mark it for retry, or count it against
 * the global error limit. retrySqls carries each file's pending statement indexes from one round
 * to the next.
 */
package com.veldevel.tools.loaddump.reader.schema;

import com.google.common.base.Stopwatch;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.common.thread.ExecutorTemplate;
import com.veldevel.tools.loaddump.common.thread.NamedThreadFactory;
import com.veldevel.tools.loaddump.parser.schema.SchemaFileParser;
import com.veldevel.tools.loaddump.reader.AbstractFileReader;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.JdbcUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaFileReader extends AbstractFileReader {

    private static final Logger log = LoggerFactory.getLogger(SchemaFileReader.class);
    /**
     * Statements whose index is still pending when a file is finalized are written here with a
     * trailing semicolon.
     */
    private static final Logger BAD_SCHEMA_SQL_LOGGER = LoggerFactory.getLogger("BadSchemaLogger");
    protected int threads;
    protected ServerMode serverMode;
    protected DataFormat dataFormat;
    protected boolean replaceObjectIfExists;
    /**
     * Built once in the constructor; run works on copies of these lists, so removing finished
     * files never changes this map.
     */
    protected Map<ObjectType, List<SubFile>> subFilesMap;
    /**
     * For each sub file, the indexes of statements not yet resolved. It starts as 0..n-1 on the
     * first parse and shrinks as statements succeed or are skipped, so later rounds re-run only
     * the rest. Worker threads write to it concurrently, hence the ConcurrentHashMap.
     */
    protected Map<SubFile, List<Integer>> retrySqls = new ConcurrentHashMap<>();

    public SchemaFileReader(LoadParameter parameter) {
        super(parameter);
        this.threads = parameter.getThreads();
        this.dataFormat = parameter.getDataFormat();
        this.serverMode = parameter.getDatabase().getServerMode();
        this.replaceObjectIfExists = parameter.isReplaceObjectIfExists();
        this.subFilesMap = new HashMap<>(parameter.getSubFiles().size());
        for (SubFile subFile : parameter.getSubFiles()) {
            // Files whose type strings map to the same ObjectType share one list.
            subFilesMap.computeIfAbsent(ObjectType.valueOfName(subFile.getObjectType()), type -> new ArrayList<>())
                    .add(subFile);
        }

    }

    @Override
    public void run() {
        // 若依赖于其他对象的DDL处于前列, 容易导致导入失败, 故多次重试, 直到全部执行成功
        Map<ObjectType, List<SubFile>> retrySubFilesMap = new ConcurrentHashMap<>();
        // This connection only switches foreign key checks off and back on; statements run on the
        // connections that parseSqlsOfSubFile opens.
        try (Connection conn = connectionKey.getSessionManager().createNewConnection(true)) {
            // Close the foreign key constraint
            JdbcUtils.setForeignKeyChecks(conn, false);
            // Initialize retrySubFilesMap
            for (Map.Entry<ObjectType, List<SubFile>> entry : this.subFilesMap.entrySet()) {
                retrySubFilesMap.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            boolean success = false;
            // One round per dependency level: with five types in DEPENDENCIES, a file is attempted
            // at most five times.
            int maxRetryTimes = ObjectType.DEPENDENCIES.length;
            for (int retryTimes = 0; retryTimes < maxRetryTimes && !success; retryTimes++) {
                // Reset at the start of each round; any file still flagged for retry after cleanup
                // sets it back to false and forces another round.
                success = true;
                // On the last round parseSqlsOfSubFile finalizes a file's state even when its
                // retry flag is set.
                boolean shouldFinish = retryTimes == maxRetryTimes - 1;
                for (ObjectType objectType : ObjectType.DEPENDENCIES) {
                    List<SubFile> subFiles = retrySubFilesMap.get(objectType);
                    if (CollectionUtils.isEmpty(subFiles)) {
                        if (retryTimes == 0) { // 只在第一次循环打印
                            log.warn("The object type: \"{}\" doesn't exist in the -schema.sql files", objectType);
                        }
                        continue;
                    }
                    Iterator<SubFile> iter =  subFiles.iterator();
                    // 并发跑任务
                    ExecutorTemplate<Void> executorTemplate = new ExecutorTemplate<>(new ThreadPoolExecutor(threads, threads,
                        30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(100000),
                            new NamedThreadFactory("Resolve-Ddl-Task")));
                    log.info("Start {} schema file loader threads success", threads);
                    while (supervisor.get() && iter.hasNext()) {
                        SubFile subFile = iter.next();
                        // Cleared before each attempt, because a file can be resubmitted in
                        // several rounds.
                        subFile.setTaskState(TaskState.INITIAL);
                        executorTemplate.submit(() -> {
                            parseSqlsOfSubFile(subFile, shouldFinish);
                            return null;
                        });
                    }
                    // The cleanup below reads the retry flags set by these tasks, so it must come
                    // after waitForResult.
                    executorTemplate.waitForResult();

                    // 清理本轮重试无需处理的文件
                    iter =  subFiles.iterator();
                    while (supervisor.get() && iter.hasNext()) {
                        SubFile subFile = iter.next();
                        // A file without the retry flag is done and is dropped from later rounds;
                        // a flagged file has the flag cleared so the next attempt can set it
                        // again.
                        if (!subFile.isRetry()) {
                            iter.remove();
                            continue;
                        }
                        subFile.setRetry(false);
                        if (retryTimes < maxRetryTimes - 1) {
                            log.warn("Retry to Load schema :\"{}\" . As: Lack of Dependency",
                                    subFile.getFilePath());
                        }
                        success = false;
                        // On the final round each unresolved file counts one error against its
                        // object name's limit.
                        if (retryTimes == maxRetryTimes - 1) {
                            log.error("Load schema :\"{}\" . As: Lack of Dependency", subFile.getFilePath());
                            String objectName = subFile.getObjectName();
                            if (globalContext.incrementAndIsExceedMaxErrors(objectName)) {
                                log.error("The max errors of \"{}-{}\" is exceeded, loading {} failed\n",
                                        objectType, objectName, objectName);
                            }
                        }
                    }
                }
            }
            // Open the foreign key constraint
            JdbcUtils.setForeignKeyChecks(conn, true);
        } catch (Exception ex) {
            try {
                // Every file still in the retry map is reported as FAILURE, including files of
                // types not yet reached.
                retrySubFilesMap.forEach((type, list) -> list.forEach(failedSubFile -> {
                    failedSubFile.setTaskState(TaskState.FAILURE);
                    super.updateTaskDetail(failedSubFile);
                }));
            } catch (Throwable t) {
                log.error("Update the detail of task failed. Reason:{}", t.getMessage());
            }
            log.error("Load schema failed. Error: {}", ExceptionUtils.getRootCauseMessage(ex));
        }
    }

    /**
     * Parses the file, runs its pending statements, and finalizes the task state only when
     * shouldFinish is set or no statement asked for a retry.
     */
    private void parseSqlsOfSubFile(SubFile subFile, boolean shouldFinish) {
        Connection conn = null;
        String subFilePath = subFile.getUniquePath();
        // Keeps only the file name for messages, e.g. "dir/t1-schema.sql" becomes "t1-schema.sql"
        // when the separator is "/".
        int endIndex = subFilePath.lastIndexOf(File.separator);
        if (endIndex > -1) { // 裁剪路径
            subFilePath = subFilePath.substring(endIndex + 1);
        }
        boolean isOracleMode = ServerMode.ORACLE.equals(serverMode);
        try (InputStream stream = subFile.openBoundedStream(null)) {
            List<String> sqls = new SchemaFileParser(isOracleMode).batchReadSql(stream, fileEncoding);
            subFile.setTotalSize(FileUtils.getSize(subFile.getFilePath()));
            // The file is parsed again every round, so the parsed count is overwritten rather than
            // added to.
            subFile.getParsedCount().getAndSet(sqls.size());
            if (CollectionUtils.isEmpty(sqls)) {
                subFile.setTaskState(TaskState.FAILURE);
                subFile.setMessage("Statements are empty which parsed from: \"" + subFilePath + "\"");
                log.warn(subFile.getMessage());
                return;
            }
            // Only the first round seeds the list, e.g. three statements give [0, 1, 2]; later
            // rounds reuse the shrunken list.
            if (!retrySqls.containsKey(subFile)) {
                retrySqls.put(
                        subFile, Stream.iterate(0, n -> n + 1).limit(sqls.size()).collect(Collectors.toList()));
            }
            boolean status = true;
            StringBuilder lastReason = new StringBuilder();
            conn = connectionKey.getSessionManager().createNewConnection(true);

            boolean isMixFormat = DataFormat.MIX == dataFormat;
            List<Integer> retrySqlIndex = retrySqls.get(subFile);
            // j walks every parsed statement, and skipEmptySqls skips the indexes no longer
            // pending, so original positions stay stable across rounds.
            for (int j = 0; supervisor.get() && j < sqls.size(); j++) {
                String sql = sqls.get(j);
                if (skipEmptySqls(retrySqlIndex, j, sql, isMixFormat)) {
                    continue;
                }
                try {
                    // Combined with AND, so a single failed statement makes the whole file fail.
                    status &= parseSingleSql(sql, conn, subFile, retrySqlIndex, j, lastReason);
                } catch (Exception sqlError) {
                    // After a timeout the old connection is closed and a new one is opened with
                    // foreign key checks off, and the loop moves to the next statement. Any other
                    // exception, such as the max-errors exception, goes to the outer catch and
                    // fails the file.
                    if (sqlError instanceof TimeoutException) {
                        // 超时后重新创建连接
                        JdbcUtils.close(conn);
                        conn = connectionKey.getSessionManager().createNewConnection(true);
                        JdbcUtils.setForeignKeyChecks(conn,false);
                    } else {
                        throw sqlError;
                    }
                    status = false;
                }
            }
            // When this does not hold, the file keeps its retry flag and stays unreported until a
            // later round.
            if (shouldFinish || !subFile.isRetry()) {
                subFile.setMessage(lastReason.toString());
                subFile.setTaskState(status ? TaskState.SUCCESS : TaskState.FAILURE);
                super.updateTaskDetail(subFile);
                // 打印执行失败的sql
                for (int index : retrySqlIndex) {
                    BAD_SCHEMA_SQL_LOGGER.error(sqls.get(index) + ";");
                }
                log.info("Load file: \"{}\" {}", subFilePath, status ? "succeeded" : "failed");
            }
        } catch (Exception ex) {
            subFile.setTaskState(TaskState.FAILURE);
            subFile.setMessage(ExceptionUtils.getRootCauseMessage(ex));
            log.error("Load file: \"{}\" failed. Reason :{}", subFilePath, ex.getMessage());
        } finally {
            // 等待文件完成后再更新
            while (supervisor.get() && (shouldFinish || !subFile.isRetry()) && !subFile.isFinished()) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ignored) {}
            }
            JdbcUtils.close(conn);
            super.updateTaskDetail(subFile);
        }
    }

    /**
     * Returns true when statement originIndex should not run. Because originIndex is an Integer,
     * remove(Object) deletes that value, not the element at that position.
     */
    private boolean skipEmptySqls(List<Integer> retrySqlIndex, Integer originIndex, String sql, boolean isMixFormat) {
        if (!retrySqlIndex.contains(originIndex)) {
            return true;
        }
        if (StringUtils.isBlank(sql)) {
            retrySqlIndex.remove(originIndex);
            return true;
        }
        // Drop statements are skipped and treated as resolved unless the format is MIX or object
        // replacement is enabled.
        if (!isMixFormat && !replaceObjectIfExists && JdbcUtils.isDropSql(sql)) {
            log.warn("Skip to exec sql: \"{}\" . As --replace-object is false", sql);
            retrySqlIndex.remove(originIndex);
            return true;
        }
        return false;
    }

    /**
     * Returns true on success or on an ignorable error and false on failure. It throws once the
     * error limit is exceeded, and throws TimeoutException when the statement timed out.
     */
    private boolean parseSingleSql(String sql, Connection conn, SubFile subFile, List<Integer> retrySqlIndex, Integer originIndex,
            StringBuilder lastReason) throws Exception {
        boolean status = true;
        try {
            // Only non-MIX input is stripped of incompatible snippets before execution.
            if (DataFormat.MIX != dataFormat) {
                sql = JdbcUtils.removeIncompatibleSnippet(sql);
            }
            Stopwatch stopwatch = Stopwatch.createStarted();
            SupplierResult sr = supplyAsync(conn, sql);
            if (sr.isSuccess()) {
                retrySqlIndex.remove(originIndex);
                log.info("No.{} sql of the file: \"{}\" exec {}. Elapsed: {}",
                        originIndex + 1, subFile.getUniquePath(), sr.getDesc(), stopwatch.stop());
            } 
            // Non-null only on failure; throwing it moves control to the catch, which sorts the
            // failure. A timeout from supplyAsync's bounded wait arrives here as TimeoutException.
            Throwable rootCause = sr.getRootCause();
            if (rootCause != null) {
                throw rootCause;
            }
            subFile.addLoadedCount(sr.isSuccess() ? 1 : 0);
        } catch (Throwable error) {
            boolean isTimeOut = error instanceof TimeoutException;
            String msg = ExceptionUtils.getRootCauseMessage(error);
            // 忽略drop的对象不存在等语句
            if (ignoreExecuteSql(sql, msg, retrySqlIndex, originIndex)) {
                return true;
            }

            // create的对象已存在时尝试替换
            if (JdbcUtils.isCreateExistsObjectError(sql, msg)) {
                status = tryToCreateOnExists(sql, msg, subFile, conn, retrySqlIndex, originIndex);
                if (!status) {
                    lastReason.delete(0, lastReason.length());
                    lastReason.append(msg);
                }
                return status;
            }
            // create语句的依赖对象不存在时标记重试
            if (JdbcUtils.isCreateWithoutDependenciesError(msg)) {
                subFile.setRetry(true);
                lastReason.delete(0, lastReason.length());
                lastReason.append(msg);
                return false;
            }

            // 其他情况记录错误
            status = false;
            StringBuilder sb = new StringBuilder();
            sb.append("No.").append(originIndex + 1).append(" sql of the file: \"");
            sb.append(subFile.getUniquePath()).append("\" exec ").append(isTimeOut ? "timeout. " : "failed. ");
            sb.append("Reason: ").append(msg).append(". SQL: ").append(sql).append(";\n");
            // Any other failure counts against the object's error limit. Exceeding it throws a
            // plain Exception, which parseSqlsOfSubFile does not catch per statement, so the file
            // stops.
            if (globalContext.incrementAndIsExceedMaxErrors(subFile.getObjectName())) {
                log.error("The max error : \"{}\" is exceeded, loading task will be stop....",
                        globalContext.getErrorCount(subFile.getObjectName()));
                throw new Exception(sb.toString());
            }
            lastReason.delete(0, lastReason.length());
            log.error(lastReason.append(sb).toString());
            // A fresh TimeoutException is thrown so the caller replaces the connection; the index
            // stays pending.
            if (isTimeOut) {
                throw new java.util.concurrent.TimeoutException();
            }
        }
        return status;
    }

    private boolean ignoreExecuteSql(String sql, String msg, List<Integer> retrySqlIndex, Integer originIndex) {
        if (JdbcUtils.isDropNonExistsObjectError(sql, msg)) {
            retrySqlIndex.remove(originIndex);
            return true;
        }
        // 出现id冲突也返回成功
        if (msg != null && (msg.contains("Duplicate entry") || msg.contains("unique constraint"))) {
            retrySqlIndex.remove(originIndex);
            return true;
        }
        return false;
    }

    /**
     * Handles a create that hit an existing object; the result is true only when replacement is
     * enabled and both the drop and the re-create raised no counted error.
     */
    private boolean tryToCreateOnExists(String sql, String message, SubFile subFile, Connection conn,
            List<Integer> retrySqlIndex, Integer originIndex) throws Exception {
        boolean status = true;
        // object 已经存在的情况如果replaceObjectIfExists == true 就替换
        if (replaceObjectIfExists) {
            List<Throwable> throwables = replaceObjectIfExists(subFile, conn, sql);
            StringBuilder sb = new StringBuilder();
            for (Throwable throwable : throwables) {
                status = false;
                sb.append(ExceptionUtils.getRootCauseMessage(throwable)).append("\n");
            }
            // Any collected error counts against the limit; otherwise the statement counts as
            // loaded and its index is resolved.
            if (!status && !throwables.isEmpty()) {
                if (globalContext.incrementAndIsExceedMaxErrors(subFile.getObjectName())) {
                    log.error("The max error : \"{}\" is exceeded, loading task will be stop",
                            globalContext.getErrorCount(subFile.getObjectName()));
                    throw new Exception(sb.toString());
                } else {
                    log.error("Replace object if exists failed. Error: {}. SQL: {};\n",
                            sb, sql);
                }
            } else {
                subFile.addLoadedCount(1);
                retrySqlIndex.remove(originIndex);
            }
        } else {
            // With replacement disabled this only warns and does not count an error, but the index
            // stays pending and is logged as a bad statement when the file is finalized.
            log.warn("No.{} sql of the file: \"{}\" exec failed. Warn: {}. SQL: {};\n",
                    originIndex + 1, subFile.getUniquePath(), message, sql);
            status = false;
        }
        return status;
    }

    /**
     * 替换对象执行先执行drop,再执行create操作
     */
    private  List<Throwable> replaceObjectIfExists(SubFile subFile, Connection conn, String create) {
        StringBuilder object = new StringBuilder(256);
        // For FILE objects the type and name come from the DDL itself, e.g. "CREATE OR REPLACE
        // VIEW v1 AS SELECT 1" gives "VIEW v1".
        if (ObjectType.FILE.name().equals(subFile.getObjectType())) {
            List<String> tokens = doSimpleParse(create);
            object.append(tokens.get(0)).append(" ").append(tokens.get(1));
        } else {
            object.append(subFile.getObjectType().toLowerCase(Locale.getDefault()));
            object.append(" ");
            // TABLE_GROUP and PUBLIC_SYNONYM objects are dropped without a schema prefix; other
            // types use schema.name, with each part wrapped by serverMode.
            if (!subFile.getObjectType().equals(ObjectType.TABLE_GROUP.getName()) &&
                    !subFile.getObjectType().equals(ObjectType.PUBLIC_SYNONYM.getName())) {
                object.append(serverMode.wrapName(subFile.getSchemaName())).append(".");
            }
            object.append(serverMode.wrapName(subFile.getObjectName()));
        }
        List<Throwable> throwables = new ArrayList<>();
        Stopwatch stopwatch = Stopwatch.createStarted();
        StringBuilder drop = new StringBuilder("drop ").append(object).append(";");
        SupplierResult sr = supplyAsync(conn, drop.toString());
        // Ignore exception "does not exist"
        String message = ExceptionUtils.getRootCauseMessage(sr.getRootCause());
        // A drop that failed because the object does not exist is not an error; the create's error
        // is always collected.
        if (!message.contains("does not exist")) {
            CollectionUtils.addIgnoreNull(throwables, sr.getRootCause());
        }
        log.info("Exec \" {} \" {} . Elapsed: {}", drop, sr.getDesc(), stopwatch.stop());

        Stopwatch stopwatch1 = Stopwatch.createStarted();
        SupplierResult sr1 = supplyAsync(conn, create);
        CollectionUtils.addIgnoreNull(throwables, sr1.getRootCause());
        log.info("Replace \" {} \" {}. Elapsed: {}", object, sr1.getDesc(), stopwatch1.stop());
        return throwables;
    }

    /**
     * 从ddl中解析出前两个token, 跳过create/or/replace
     * @return tokens
     */
    public List<String> doSimpleParse(@NonNull String sql) {
        // Splits on space, newline and carriage return only, dropping create/or/replace tokens. A
        // token is added only when whitespace follows it, so "create table t1 (a int)" gives
        // ["table", "t1"].
        List<String> tokens = new ArrayList<>();
        try (StringReader reader = new StringReader(sql)) {
            int ch = -1;
            int len = 0;
            int state = 0;
            char[] chars = new char[256];
            while ((ch = reader.read()) != -1) {
                if (ch == ' ' || ch == '\n' || ch == '\r') {
                    if (state == 0) {
                        continue;
                    }
                    char[] temp = new char[len];
                    System.arraycopy(chars, 0, temp, 0, len);
                    String token = new String(temp);
                    if (!"create".equalsIgnoreCase(token) && !"or".equalsIgnoreCase(token)
                            && !"replace".equalsIgnoreCase(token)) {
                        tokens.add(token);
                    }
                    state = 0;
                    len = 0;
                    chars = new char[256];
                    continue;
                }
                if (len > chars.length - 1) {
                    char[] temp = new char[512];
                    System.arraycopy(chars, 0, temp, 0, chars.length);
                    chars = temp;
                }
                chars[len++] = (char) ch;
                state = 1;
                // The check runs after a character has been stored, so the loop stops one
                // character into the third token.
                if (tokens.size() == 2) {
                    break;
                }
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Parse ddl failed", ex);
        }
        return tokens;
    }

	/**
	 * 异步执行sql任务
	 */
    private SupplierResult supplyAsync(Connection conn, String sql) {
        // Runs on CompletableFuture's default async pool; SQL errors come back inside the result
        // rather than being thrown.
        CompletableFuture<SupplierResult> cf = CompletableFuture.supplyAsync(() -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) { ps.execute(); }
            catch (Exception ex) { return new SupplierResult(ex); }
            return new SupplierResult();
        });
        try {
            // Waits at most ten minutes; a timeout, interrupt or execution failure is returned as
            // a failed result, and the statement itself is not cancelled.
            return cf.get(10, java.util.concurrent.TimeUnit.MINUTES);
        } catch (InterruptedException | ExecutionException | java.util.concurrent.TimeoutException e) {
            return new SupplierResult(e);
        }
    }

    /**
     * A null throwable means the statement succeeded; a non-null throwable holds the failure.
     */
    static class SupplierResult {

        private final Throwable throwable;

        public SupplierResult() {
            this.throwable = null;
        }

        public SupplierResult(Throwable throwable) {
            this.throwable = throwable;
        }

        public Throwable getRootCause() {
            // Falls back to the stored throwable itself when ExceptionUtils finds no deeper cause.
            Throwable rootCause = ExceptionUtils.getRootCause(this.throwable);
            return rootCause == null ? this.throwable : rootCause;
        }

        public boolean isSuccess() {
            return this.throwable == null;
        }

        public String getDesc() {
            return isSuccess() ? "success" : "failed";
        }

    }

}
