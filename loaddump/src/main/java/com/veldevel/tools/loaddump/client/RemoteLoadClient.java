/*
 * Loads CSV files that already sit on the database server into tables, issuing one LOAD DATA
 * INFILE statement per table. The Builder rejects a storage config and any non-CSV format, builds
 * the connection key, checks the file path against the server's secure_file_priv, and fills
 * tableMap keyed by table name. loadRecord then may narrow tableMap to tables that have data
 * files, may truncate or delete from the non-empty tables, and runs the loads on a thread pool. It
 * turns the per-table TaskDetail results into a process exit code, and close releases the session
 * manager once.
 */
package com.veldevel.tools.loaddump.client;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.veldevel.jdbc.OceanBaseStatement;
import com.veldevel.tools.loaddump.common.SessionManager;
import com.veldevel.tools.loaddump.common.enums.State;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.model.AdvancedOption;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.Database;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.Summary;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.model.TaskDetail;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.common.thread.ExecutorTemplate;
import com.veldevel.tools.loaddump.factory.ResourceFinderFactory;
import com.veldevel.tools.loaddump.jdbc.JdbcExecutor;
import com.veldevel.tools.loaddump.resource.Resource;
import com.veldevel.tools.loaddump.resource.ResourceFinder;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;
import com.veldevel.tools.loaddump.utils.TimeUtils;

import java.io.Closeable;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteLoadClient implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(RemoteLoadClient.class);
    /**
     * Each result row is a variable name and its value, and checkFilePath reads the value from
     * column 2.
     */
    private static final String GET_SECURE_FILE_DIR = "show variables like 'secure_file_priv'";
    /**
     * Placeholders: {0} is the hint block or an empty string, {1} the quoted file path, {2} the
     * table name as wrapped by the server mode, and {3} to {5} the quoted column separator,
     * enclosure and Java-escaped line separator.
     */
    private static final String LOAD_DATA_SQL =
            "LOAD DATA {0} INFILE {1} INTO TABLE {2} FIELDS TERMINATED BY {3} OPTIONALLY ENCLOSED BY {4}"
                    + " LINES TERMINATED BY {5}";

    /**
     * Builder.build sets this to INITIAL.
     */
    protected State state;
    protected final LoadParameter parameter;
    /**
     * Keyed by bare table name (TableInfo::getTable), not by schema-qualified name.
     * filterTablesWithDataFilesIfNecessary may replace it with a subset, and the load iterates
     * whatever it holds at that point.
     */
    protected Map<String, TableInfo> tableMap;
    protected boolean closed;
    /**
     * Set by Builder.build, and close destroys its session manager.
     */
    protected ConnectionKey connectionKey;

    /**
     * Private, so instances come only from Builder. The log path goes into the log4j ThreadContext
     * of the calling thread under "task.workspace".
     */
    private RemoteLoadClient(LoadParameter parameter) {
        this.parameter = parameter;
        ThreadContext.put("task.workspace", parameter.getLogsPath());
    }


    /**
     * @return Process Exit Code
     */
    public int loadRecord() {
        // 如果需要 truncate table，那么需要去寻找是否有数据文件
        // 去除不存在数据文件的数据表
        filterTablesWithDataFilesIfNecessary();

        // Runs after the filter so that, with truncate-with-data-file, only tables that will be
        // reloaded are cleaned.
        truncateTableIfNecessary();


        List<TaskDetail> taskDetails = loadInternal();

        Summary summary = new Summary("All Remote Load Tasks Finished", taskDetails);
        log.info(summary.toHumanReadableFormat());

        // Exit code 0 only when every task succeeded; an empty task list also yields 0 because
        // allMatch is true on an empty stream.
        return taskDetails.stream().allMatch(TaskDetail::isSuccess) ? 0 : 1;
    }

    private void truncateTableIfNecessary() {
        // Neither flag set means no cleaning and no schema-refresh wait.
        if (!parameter.isTruncatable() && !parameter.isDeleteable()) {
            log.info("Ignore to clean any tables as --truncate-table or --delete-from-table is not specified");
            return;
        }

        ConnectionKey connectionKey = parameter.getConnectionKey();
        // Flags the tables that are already empty, and the loop below drops them so no needless
        // truncate runs.
        connectionKey.getMetadataProvider().markEmptyTables(connectionKey.getServerMode().isOracleMode(), tableMap);
        // Works on a copy so that removing empty tables does not remove them from tableMap, which
        // still drives the load.
        Set<TableInfo> tableInfoCopies = Sets.newHashSet(tableMap.values());

        // 统计剩余任务数
        AtomicLong remain = new AtomicLong(tableInfoCopies.size());
        // The explicit iterator allows removal during traversal without a
        // ConcurrentModificationException.
        for (Iterator<TableInfo> iter = tableInfoCopies.iterator(); iter.hasNext();) {
            TableInfo tableInfo = iter.next();
            if (!tableInfo.isEmptyTable()) {
                continue;
            }
            log.info("Ignore to clean the empty table: {}. Remain: {}", tableInfo.getSchemaTable(), remain);
            iter.remove();
            remain.decrementAndGet();
        }

        // When every table is empty, returns before creating a pool or sleeping.
        if (remain.get() <= 0) {
            log.info("No tables should be truncated.");
            return;
        }

        ExecutorTemplate<Void> template = new ExecutorTemplate<>("truncate-table-");
        for (final TableInfo tableInfoCopy : tableInfoCopies) {
            template.submit(() -> {
                String ddl;
                // When both flags are set, truncate takes precedence over delete.
                if (parameter.isTruncatable()) {
                    ddl = "truncate table " + tableInfoCopy.getSchemaTable();
                } else {
                    ddl = "delete from " + tableInfoCopy.getSchemaTable();
                }
                try (
                        Connection conn = connectionKey.getSessionManager().getPooledBizConnection();
                        PreparedStatement ps = conn.prepareStatement(ddl)) {
                    Stopwatch elapsed = Stopwatch.createStarted();
                    ps.execute();
                    // Only successful statements decrement the counter; a failure is logged and
                    // swallowed, so loading still goes ahead for that table.
                    remain.decrementAndGet();
                    log.info("Exec {} finished. Elapsed: {}. Remain: {}", ddl, elapsed.stop(), remain);
                } catch (Exception e) {
                    log.error("Exec {} failed. Error: {}", ddl, ExceptionUtils.getRootCauseMessage(e));
                }
            });
        }

        template.waitForResult();

        // The pause grows with the table count: 12 cleaned tables wait 10000 ms, while 10 or fewer
        // wait 5000 ms.
        int refreshTime = tableInfoCopies.size() > 10 ? 10000 : 5000;
        TimeUtils.sleep(TimeUnit.MILLISECONDS, refreshTime);
        log.info("Wait {} ms for observer to refresh schema finished", refreshTime);
    }

    private void filterTablesWithDataFilesIfNecessary() {
        // Filtering applies only when truncate-with-data-file is requested; otherwise every
        // queried table stays in tableMap.
        if (!parameter.isTruncateWithDataFile()) {
            return;
        }

        // A failure to list resources is rethrown unchecked, which aborts loadRecord before
        // anything is truncated.
        ResourceFinder<Resource> resourceFinder = ResourceFinderFactory.createResourceFinder(parameter);
        List<Resource> resources = null;
        try {
            resources = resourceFinder.listRecordResources();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        File file = new File(parameter.getFilePath());
        // A single-file path leaves tableMap untouched but requires exactly one table and exactly
        // one found resource.
        if (file.isFile()) {
            Set<String> tableNames = tableMap.keySet();
            Preconditions.checkArgument(tableNames.size() == 1,
                    "Specified table count=(%s) is unexpected. As -f/--file is a file.", tableNames.size());
            Preconditions.checkArgument(resources.size() == 1,
                    "Searched resource count=(%s) is unexpected. As -f/--file is a file.", resources.size());
            return;
        }

        // 过滤掉没有数据文件的数据表
        Map<String, TableInfo> ignoredTables = Maps.newHashMap(tableMap);

        // 重新组装 tableMap
        tableMap = resources.stream().map(Resource::getObjectName).distinct()
                .filter(t -> tableMap.containsKey(t))
                .collect(Collectors.toMap(Function.identity(), t -> tableMap.get(t)));

        // 移除所有存在数据文件的数据表
        ignoredTables.keySet().removeAll(tableMap.keySet());
        // By now ignoredTables holds only tables whose name matched no resource's object name;
        // they are logged and skipped for both cleaning and loading.
        if (MapUtils.isNotEmpty(ignoredTables)) {
            log.info("Ignore to truncate tables without data files: {}", ignoredTables.values().stream()
                    .map(t -> "\n - " + t.getSchemaTable()).collect(Collectors.joining("")));
        }
    }


    private List<TaskDetail> loadInternal() {
        ConnectionKey connectionKey = parameter.getConnectionKey();
        SessionManager sessionManager = connectionKey.getSessionManager();

        // 如果路径是文件，那么数据表只能有一个
        String path = parameter.getFilePath();
        // File versus directory is decided by extension alone (.csv, .txt, .dat), unlike the
        // File.isFile check used in the filter step.
        boolean isFile = path.endsWith(".csv") || path.endsWith(".txt") || path.endsWith(".dat");
        if (isFile && tableMap.size() != 1) {
            throw new IllegalArgumentException("File name does not match the table count");
        }

        List<String> hints = new ArrayList<>();
        if (parameter.getParallel() > 0) {
            hints.add("parallel(" + parameter.getParallel() + ")");
        }
        if (parameter.isDirectMode()) {
            hints.add("direct(true, 0)");
        }
        String hintStr = hints.size() > 0 ?
                "/*+ " + StringUtils.join(hints.toArray(new String[0]), " ") + " */" : "";

        // 构造和初始化线程池
        ExecutorTemplate<TaskDetail> template = new ExecutorTemplate<>("remote-load-", parameter.getThreads());

        // 开始 Load
        for (TableInfo tableInfo : tableMap.values()) {
            String tableName = tableInfo.getTable();
            String realFilePath;
            if (isFile) {
                realFilePath = path;
            } else {
                // In directory mode each table reads from the directory's own file named after the
                // table, such as orders.csv for table orders.
                realFilePath = FileUtils.toPath(path, tableName + ".csv");
            }
            // escapeJava turns a newline separator into the two characters backslash and n, so the
            // SQL literal carries an escape sequence rather than a raw line break.
            String sql = MessageFormat.format(LOAD_DATA_SQL,
                    hintStr,
                    StringUtils.wrapWithQuot(realFilePath),
                    connectionKey.getServerMode().wrapName(tableName),
                    StringUtils.wrapWithQuot(parameter.getColumnSeparator()),
                    StringUtils.wrapWithQuot(parameter.getColumnDelimiter()),
                    StringUtils.wrapWithQuot(StringEscapeUtils.escapeJava(parameter.getLineSeparator())));
            template.submit(() -> {
                TaskDetail taskDetail = new TaskDetail();
                taskDetail.setSchema(connectionKey.getDatabase());
                taskDetail.setObject(tableName);
                taskDetail.setType(ObjectType.TABLE.getName());
                try (Connection conn = sessionManager.getPooledBizConnection()) {
                    // Unwrapped to the driver's statement because getServerInfo, which reports the
                    // server's record counts, is read from it after execution.
                    OceanBaseStatement obStmt = conn.createStatement().unwrap(OceanBaseStatement.class);
                    log.info("Execute SQL: {}", sql);
                    obStmt.execute(sql);
                    // 这里以客户端操作完成为基准
                    int updateCount = obStmt.getUpdateCount();
                    taskDetail.setCount(updateCount);
                    if (StringUtils.isNotBlank(obStmt.getServerInfo())) {
                        // 如果可以检测到实际完成的条数
                        int[] stat = parseServerResp(obStmt.getServerInfo());
                        int total = stat[0];
                        taskDetail.setTotal(total);
                        taskDetail.setState(updateCount >= total ? TaskState.SUCCESS : TaskState.FAILURE);
                    } else {
                        log.warn("No detail messages received from server.");
                        // Without server info the update count alone is trusted and the task
                        // counts as successful.
                        taskDetail.setState(TaskState.SUCCESS);
                    }
                } catch (Exception e) {
                    // An error text containing "File not exist" is treated as an empty table, with
                    // count 0 and SUCCESS, rather than a failure.
                    if (e.toString().contains("File not exist")) {
                        log.warn("No files are available for table {}, which might be empty at the time of backup.",
                                tableName);
                        taskDetail.setCount(0L); // 数据为空表
                        taskDetail.setState(TaskState.SUCCESS);
                        return taskDetail;
                    }
                    taskDetail.setState(TaskState.FAILURE);
                    taskDetail.setError(ExceptionUtils.getRootCauseMessage(e));
                    log.error("Load [{}] failed!", tableName, e);
                }
                return taskDetail;
            });
        }
        // 等待所有任务完成
        return template.waitForResult();
    }

    /**
     * Splits on runs of whitespace and takes the tokens at indexes 1, 3, 5 and 7, so "Records: 3
     * Deleted: 0  Skipped: 1  Warnings: 1" yields {3, 0, 1, 1}. Shorter or non-numeric text
     * throws, and the caller's catch then marks the task FAILURE.
     */
    private int[] parseServerResp(String serverResp) {
        int[] stat = new int[4];
        String[] parts = serverResp.trim().split("\\s+");
        // 格式如：Records: 3  Deleted: 0  Skipped: 1  Warnings: 1
        stat[0] = Integer.parseInt(parts[1]);
        stat[1] = Integer.parseInt(parts[3]);
        stat[2] = Integer.parseInt(parts[5]);
        stat[3] = Integer.parseInt(parts[7]);
        return stat;
    }

    /**
     * Requires the file path to begin with the server's secure_file_priv value. For example,
     * "/data/" is trimmed to "/data", so "/data/t1.csv" passes; any error, including a failed
     * check, is rethrown as a RuntimeException.
     */
    private void checkFilePath() {
        try {
            JdbcExecutor.query(parameter.getConnectionKey().getSessionManager().getPooledBizConnection(),
                    GET_SECURE_FILE_DIR, rs -> {
                        while (rs.next()) {
                            String secureDir = rs.getString(2);
                            // The length guard keeps a bare "/" intact instead of trimming it to
                            // an empty string.
                            if (secureDir.length() > 1 && secureDir.endsWith("/")) {
                                secureDir = secureDir.substring(0, secureDir.length() - 1);
                            }
                            Preconditions.checkArgument(StringUtils.startsWith(parameter.getFilePath(), secureDir),
                                    "Invalid value for `-f/--file-path`, which should under the path `%s`."
                                            + " See global system variable `secure_file_priv` for more information.",
                                    secureDir);
                        }
                        return null;
                    });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public static Builder builder() {
        return new Builder();
    }


    @Override
    public void close() {
        // The flag makes repeated close calls harmless, so the session manager is destroyed at
        // most once.
        if (closed) {
            return;
        }
        if (connectionKey != null) {
            connectionKey.getSessionManager().destroy();
        }
        closed = true;
    }


    public static class Builder {

        private LoadParameter parameter;

        public Builder parameter(LoadParameter parameter) {
            this.parameter = parameter;
            return this;
        }

        /**
         * parameter must be set first, because the constructor dereferences it. checkFilePath runs
         * only after the connection key is built, because it queries the server.
         */
        public RemoteLoadClient build() throws Exception {
            RemoteLoadClient target = new RemoteLoadClient(parameter);

            // 检查 Remote Load 不能使用 Storage File
            Preconditions.checkArgument(parameter.getStorageConfig() == null,
                    "Remote load only supports local file system.");

            // 检查 Remote Load 只必须使用 CSV 文件
            Preconditions.checkArgument(parameter.getDataFormat() == DataFormat.CSV,
                    "Remote load only supports CSV format");

            ConnectionKey connectionKey = parameter.buildConnectionKey();
            target.connectionKey = connectionKey;
            AdvancedOption advancedOption = new AdvancedOption(parameter, connectionKey.getServerMode());
            target.checkFilePath();

            // 初始化表列表
            List<TableInfo> tableInfoList = connectionKey.getMetadataProvider().queryTables(connectionKey,
                    advancedOption);
            // toMap throws IllegalStateException if two queried tables share a table name.
            target.tableMap = tableInfoList.stream().collect(Collectors.toMap(TableInfo::getTable, Function.identity()));

            // 初始化 Database，目前该对象包含数据表信息
            Database database = new Database();
            // The Database placed on the parameter shares the map instance built here.
            database.setTableInfoMap(target.tableMap);
            parameter.setDatabase(database);
            target.state = State.INITIAL;

            return target;
        }

    }


}
