/*
 * Exports tables to files on the database server, running one SELECT ... INTO OUTFILE statement
 * per table on a thread pool. The Builder requires CSV format, builds the connection key, checks
 * the output path against the server's secure_file_priv, and lists the table names to dump.
 * dumpRecords builds each table's SQL, collects a TaskDetail per task, logs a summary and returns
 * a process exit code. close releases the session manager once.
 */
package com.veldevel.tools.loaddump.client;

import com.google.common.base.Preconditions;
import com.veldevel.jdbc.OceanBaseStatement;
import com.veldevel.tools.loaddump.common.SessionManager;
import com.veldevel.tools.loaddump.common.enums.State;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.model.AdvancedOption;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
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
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectIntoOutfileClient implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(SelectIntoOutfileClient.class);

    /**
     * Each result row is a variable name and its value, and checkFilePath reads the value from
     * column 2.
     */
    private static final String GET_SECURE_FILE_DIR = "show variables like 'secure_file_priv'";
    /**
     * <pre>
     * select {0} * into outfile {1}
     * FIELDS TERMINATED BY {2} OPTIONALLY ENCLOSED BY {3} LINES TERMINATED BY {4} from {5}
     * </pre>
     * <ol>
     * <li> %1 Parallel Hint. Optional</li>
     *
     * <li> %2 Output file path</li>
     *
     * <li> %3 Column separator</li>
     *
     * <li> %4 Column delimiter</li>
     *
     * <li> %5 Line separator</li>
     *
     * <li> %6 Object to clause</li>
     *
     * </ol>
     */
    private static final String REMOTE_DUMP_SQL =
            "select {0} * into outfile {1} FIELDS TERMINATED BY {2} OPTIONALLY ENCLOSED BY {3}"
                    + " LINES TERMINATED BY {4} from {5}";

    protected State state;
    protected final DumpParameter parameter;
    /**
     * Plain table names in the order the metadata provider returned them, filled by Builder.build.
     */
    protected List<String> tables;
    protected boolean closed;

    protected ConnectionKey connectionKey;

    /**
     * The log path goes into the log4j ThreadContext of the constructing thread under
     * "task.workspace".
     */
    protected SelectIntoOutfileClient(DumpParameter parameter) {
        this.parameter = parameter;
        ThreadContext.put("task.workspace", parameter.getLogsPath());
    }


    /**
     * @return Process Exit Code
     */
    public int dumpRecords() {
        ConnectionKey connectionKey = parameter.getConnectionKey();
        SessionManager sessionManager = connectionKey.getSessionManager();

        // 如果路径是文件，那么数据表只能有一个
        String path = parameter.getFilePath();
        // File versus directory is decided by extension alone; a single-file target allows exactly
        // one table, since every table would write to that one path.
        boolean isFile = path.endsWith(".csv") || path.endsWith(".txt") || path.endsWith(".dat");
        if (isFile && tables.size() != 1) {
            throw new IllegalArgumentException("File name does not match the table count");
        }


        int parallel = parameter.getParallel();
        String parallelHint = parallel > 0 ? "/*+parallel(" + parameter.getParallel() + ")*/" : "";

        // 构造和初始化线程池
        ExecutorTemplate<TaskDetail> template = new ExecutorTemplate<>("remote-dump-", parameter.getThreads());

        // 开始 Dump
        for (String table : tables) {
            String realFilePath;
            if (isFile) {
                realFilePath = path;
            } else {
                // In directory mode each table writes its own file named after the table, such as
                // orders.csv.
                realFilePath = FileUtils.toPath(path, table + ".csv");
            }
            // Unlike the load statement, the table name is the last argument, {5}, because the
            // FROM clause comes last.
            String sql = MessageFormat.format(REMOTE_DUMP_SQL,
                    parallelHint,
                    StringUtils.wrapWithQuot(realFilePath),
                    StringUtils.wrapWithQuot(parameter.getColumnSeparator()),
                    StringUtils.wrapWithQuot(parameter.getColumnDelimiter()),
                    StringUtils.wrapWithQuot(StringEscapeUtils.escapeJava(parameter.getLineSeparator())),
                    connectionKey.getServerMode().wrapName(table));
            template.submit(() -> {
                TaskDetail taskDetail = new TaskDetail();
                taskDetail.setSchema(connectionKey.getDatabase());
                taskDetail.setObject(table);
                taskDetail.setType(ObjectType.TABLE.getName());
                try (Connection conn = sessionManager.getPooledBizConnection()) {
                    // The pool's statement lacks executeLargeUpdate, so the SQL runs on the
                    // driver's own statement under it.
                    OceanBaseStatement obStmt = conn.createStatement().unwrap(OceanBaseStatement.class);
                    log.info("Execute SQL: {}", sql);
                    // The long return value gives the exported row count without int overflow.
                    long affected = obStmt.executeLargeUpdate(sql);
                    // 这里以客户端操作完成为基准
                    taskDetail.setCount(affected);
                    // Success means only that the statement returned without error; no server-side
                    // record count is checked, unlike the load path.
                    taskDetail.setState(TaskState.SUCCESS);
                } catch (Exception e) {
                    // Any exception fails just this table, and the other tasks keep running.
                    taskDetail.setState(TaskState.FAILURE);
                    taskDetail.setError(ExceptionUtils.getRootCauseMessage(e));
                    log.error("Dump [{}] failed!", table, e);
                }
                return taskDetail;
            });
        }
        // 等待所有任务完成
        List<TaskDetail> detailList = template.waitForResult();
        Summary summary = new Summary("All Remote Dump Tasks Finished", detailList);
        log.info(summary.toHumanReadableFormat());
        // Exit code 0 only when every task succeeded, including the case of no tables at all.
        return detailList.stream().allMatch(TaskDetail::isSuccess) ? 0 : 1;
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


    /**
     * Requires the output path to begin with secure_file_priv, trimmed of one trailing slash
     * unless the value is just "/". Any error, including a failed check, is rethrown as a
     * RuntimeException.
     */
    private void checkFilePath() {
        try {
            JdbcExecutor.query(parameter.getConnectionKey().getSessionManager().getPooledBizConnection(),
                    GET_SECURE_FILE_DIR, rs -> {
                        while (rs.next()) {
                            String secureDir = rs.getString(2);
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


    public static class Builder {

        private final DumpParameter parameter;

        public Builder(DumpParameter parameter) {
            this.parameter = parameter;
        }

        /**
         * The format check runs before any connection is built, and checkFilePath runs after the
         * connection key is built, because it queries the server.
         */
        public SelectIntoOutfileClient build() throws Exception {
            SelectIntoOutfileClient target = new SelectIntoOutfileClient(parameter);

            // 检查 Remote Dump 只必须使用 CSV 文件
            Preconditions.checkArgument(parameter.getDataFormat() == DataFormat.CSV,
                    "Remote dump only allows --csv");

            ConnectionKey connectionKey = parameter.buildConnectionKey();
            target.connectionKey = connectionKey;
            AdvancedOption advancedOption = new AdvancedOption(parameter, connectionKey.getServerMode());
            target.checkFilePath();

            // 查询 Schema 下所有数据表
            target.tables = connectionKey.getMetadataProvider().queryTables(connectionKey, advancedOption).stream()
                    .map(TableInfo::getTable).collect(Collectors.toList());
            return target;
        }
    }

}
