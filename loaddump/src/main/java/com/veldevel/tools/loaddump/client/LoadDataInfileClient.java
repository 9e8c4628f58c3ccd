/*
 * Loads CSV files with server-side LOAD DATA INFILE statements, one statement per table. The
 * Builder accepts only CSV, builds the connection, checks that the file path lies under the
 * server's secure_file_priv directory, and queries the tables into a map keyed by table name.
 * loadRecord formats one SQL statement per table, with optional parallel and direct hints, and
 * runs each on a pooled thread. It then logs a summary of the per-table results and turns them
 * into exit code 0 or 1.
 */
package com.veldevel.tools.loaddump.client;

import com.alibaba.druid.pool.DruidPooledStatement;
import com.google.common.base.Preconditions;
import com.veldevel.jdbc.OceanBaseStatement;
import com.veldevel.tools.loaddump.common.SessionManager;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.State;
import com.veldevel.tools.loaddump.common.model.AdvancedOption;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.Database;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.Summary;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.model.TaskDetail;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.common.thread.ExecutorTemplate;
import com.veldevel.tools.loaddump.jdbc.JdbcExecutor;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.Closeable;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadDataInfileClient implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(LoadDataInfileClient.class);
    /**
     * Each result row holds a name and a value; the value in column 2 is the directory.
     */
    private static final String GET_SECURE_FILE_DIR = "show variables like 'secure_file_priv'";
    /**
     * MessageFormat slots: {0} hint, {1} file literal, {2} table, {3} field separator, {4}
     * enclosure, {5} line terminator.
     */
    private static final String LOAD_DATA_SQL =
        "LOAD DATA {0} INFILE {1} INTO TABLE {2} FIELDS TERMINATED BY {3} OPTIONALLY ENCLOSED BY {4} " +
            "LINES TERMINATED BY {5}";
    protected State state;
    protected final LoadParameter parameter;
    /**
     * Keyed by table name and filled by the Builder; loadInternal needs it set.
     */
    protected Map<String, TableInfo> tableMap;
    protected boolean closed;
    protected ConnectionKey connectionKey;

    private LoadDataInfileClient(LoadParameter parameter) {
        this.parameter = parameter;
        // specified to task.workspace
        ThreadContext.put("task.workspace", parameter.getLogsPath());
    }

    public int loadRecord() {
        List<TaskDetail> taskDetails = loadInternal();
        log.info(new Summary("All Remote Load Tasks Finished", taskDetails).toHumanReadableFormat());
        // Returns 0 only when every table task succeeded; an empty task list also gives 0.
        return taskDetails.stream().allMatch(TaskDetail::isSuccess) ? 0 : 1;
    }

    private List<TaskDetail> loadInternal() {
        ConnectionKey connectionKey = parameter.getConnectionKey();
        SessionManager sessionManager = connectionKey.getSessionManager();
        String path = parameter.getFilePath();
        // A path ending in .csv, .txt or .dat is one file and needs exactly one table. Otherwise
        // it is a directory holding <table>.csv per table; for example, /load and table T1 give
        // /load/T1.csv.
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
        String hintStr = hints.size() > 0
            ? "/*+ " + StringUtils.join(hints.toArray(new String[0]), " ") + " */"
            : "";

        ExecutorTemplate<TaskDetail> template = new ExecutorTemplate<>("remote-load-", parameter.getThreads());
        for (TableInfo tableInfo : tableMap.values()) {
            String tableName = tableInfo.getTable();
            final String realFilePath = isFile ? path : FileUtils.toPath(path, tableName + ".csv");
            final String realColumnDelimiter;
            // In Oracle mode a single-quote enclosure is written as '''', with the quote doubled
            // inside quotes.
            if (connectionKey.getServerMode().isOracleMode() && parameter.getColumnDelimiter() == '\'') {
                realColumnDelimiter = "''''";
            } else {
                realColumnDelimiter = StringUtils.wrapWithQuot(parameter.getColumnDelimiter());
            }
            String sql = MessageFormat.format(
                LOAD_DATA_SQL,
                hintStr,
                StringUtils.wrapWithQuot(realFilePath),
                connectionKey.getServerMode().wrapName(tableName),
                StringUtils.wrapWithQuot(parameter.getColumnSeparator()),
                realColumnDelimiter,
                StringUtils.wrapWithQuot(StringEscapeUtils.escapeJava(parameter.getLineSeparator()))
            );
            template.submit(() -> {
                TaskDetail taskDetail = new TaskDetail();
                taskDetail.setSchema(connectionKey.getDatabase());
                taskDetail.setObject(tableName);
                taskDetail.setType(ObjectType.TABLE.getName());
                // Each task borrows its own pooled connection and closes it when done, so tasks
                // never share a connection.
                try (Connection conn = sessionManager.getPooledBizConnection()) {
                    // The SQL runs through the pool's proxy, if one is present; unwrapping the
                    // Druid pooled statement reaches the OceanBase statement under it, which
                    // exposes the server info text.
                    DruidPooledStatement druidStmt = (DruidPooledStatement) conn.createStatement();
                    log.info("Execute SQL: {}", sql);
                    druidStmt.getStatement().execute(sql);
                    OceanBaseStatement obStmt = druidStmt.unwrap(OceanBaseStatement.class);
                    // The large update count is recorded as the number of rows loaded.
                    long updateCount = obStmt.getLargeUpdateCount();
                    taskDetail.setCount(updateCount);
                    // When the server sends info text, its first number is taken as the total, and
                    // the task succeeds only if loaded rows reach it. Without info text the task
                    // is counted as successful.
                    if (StringUtils.isNotBlank(obStmt.getServerInfo())) {
                        long[] stat = parseServerResp(obStmt.getServerInfo());
                        long total = stat[0];
                        taskDetail.setTotal(total);
                        taskDetail.setState(updateCount >= total ? TaskState.SUCCESS : TaskState.FAILURE);
                    } else {
                        log.warn("No detail messages received from server.");
                        taskDetail.setState(TaskState.SUCCESS);
                    }
                } catch (Exception e) {
                    // A "File not exist" error counts as a successful empty table with count 0.
                    if (e.toString().contains("File not exist")) {
                        log.warn("No files are available for table {}, which might be empty at the time of backup.",
                            tableName);
                        taskDetail.setCount(0L);
                        taskDetail.setState(TaskState.SUCCESS);
                        return taskDetail;
                    }
                    // Other errors are stored on the detail rather than rethrown, so waitForResult
                    // still gathers every table's result.
                    taskDetail.setState(TaskState.FAILURE);
                    taskDetail.setError(ExceptionUtils.getRootCauseMessage(e));
                    log.error("Load [{}] failed!", tableName, e);
                }
                return taskDetail;
            });
        }
        return template.waitForResult();
    }

    /**
     * Splits on whitespace and reads the tokens at positions 1, 3, 5 and 7 as numbers. For
     * example, "a 10 b 0 c 2 d 0" gives [10, 0, 2, 0]. Fewer tokens or non-numeric text throws,
     * and the calling task then records a failure.
     */
    private long[] parseServerResp(String serverResp) {
        long[] stat = new long[4];
        String[] parts = serverResp.trim().split("\\s+");
        stat[0] = Long.parseLong(parts[1]);
        stat[1] = Long.parseLong(parts[3]);
        stat[2] = Long.parseLong(parts[5]);
        stat[3] = Long.parseLong(parts[7]);
        return stat;
    }

    private void checkFilePath() {
        try {
            JdbcExecutor.query(
                parameter.getConnectionKey().getSessionManager().getPooledBizConnection(),
                GET_SECURE_FILE_DIR,
                rs -> {
                    while (rs.next()) {
                        String secureDir = rs.getString(2);
                        Preconditions.checkArgument(secureDir != null,
                            "The global system variable `secure_file_priv` is null, please set the correct value.");
                        // One trailing slash is dropped unless the value is just "/", so "/data/"
                        // becomes "/data", and "/data/t1.csv" then passes the prefix check.
                        if (secureDir.length() > 1 && secureDir.endsWith("/")) {
                            secureDir = secureDir.substring(0, secureDir.length() - 1);
                        }
                        Preconditions.checkArgument(StringUtils.startsWith(parameter.getFilePath(), secureDir),
                            "Invalid value for `-f/--file-path`, which should under the path `%s`. "
                                + "See global system variable `secure_file_priv` for more information.", secureDir);
                    }
                    return null;
                }
            );
        } catch (Exception e) {
            // Check failures thrown inside the row handler are wrapped as well.
            throw new RuntimeException(e);
        }
    }


    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void close() {
        // Repeated calls do nothing after the first.
        if (closed) {
            return;
        }
        if (connectionKey != null) {
            // close db connection in {@link #connectionKey}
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
         * Only CSV is accepted. The file path check runs before the tables are queried. The
         * builder stores the new connection key on the client, so close destroys its session
         * manager.
         */
        public LoadDataInfileClient build() throws Exception {
            LoadDataInfileClient target = new LoadDataInfileClient(parameter);
            Preconditions.checkArgument(parameter.getDataFormat() == DataFormat.CSV,
                "Remote load only supports CSV format");
            ConnectionKey connectionKey = parameter.buildConnectionKey();
            target.connectionKey = connectionKey;
            AdvancedOption advancedOption = new AdvancedOption(parameter, connectionKey.getServerMode());
            target.checkFilePath();
            List<TableInfo> tableInfoList =
                connectionKey.getMetadataProvider().queryTables(connectionKey, advancedOption);
            // Duplicate table names make toMap throw IllegalStateException.
            target.tableMap = tableInfoList.stream().collect(Collectors.toMap(TableInfo::getTable, Function.identity()));
            // This database carries only the table map, with no name, and is what the parameter
            // exposes to later steps.
            Database database = new Database();
            database.setTableInfoMap(target.tableMap);
            parameter.setDatabase(database);
            target.state = State.INITIAL;
            return target;
        }
    }

}
