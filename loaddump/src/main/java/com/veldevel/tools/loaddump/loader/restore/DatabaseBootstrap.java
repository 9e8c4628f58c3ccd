/*
 * Prepares a database restore target over a tenant-level bootstrap connection and creates it. It
 * builds a DatabaseRestorePlan, validates the input directory and reads and rewrites the database
 * schema file. The first rewritten statement is kept as the CREATE, and the rest are stored on the
 * plan for later. The returned PreparedTarget owns the bootstrap connection: callers run
 * preflightAndCreate once and then close it. executePostCreateStatements later runs the stored
 * statements through the parameter's own connection key, after the load has switched to the
 * target.
 */
package com.veldevel.tools.loaddump.loader.restore;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.utils.DBUtils;
import com.veldevel.tools.loaddump.utils.JdbcUtils;
import com.veldevel.tools.loaddump.utils.LogUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public final class DatabaseBootstrap {

    private DatabaseBootstrap() {}

    /**
     * On any failure the bootstrap session manager is destroyed before rethrowing. On success,
     * ownership passes to the returned PreparedTarget, whose close destroys it.
     */
    public static PreparedTarget prepareTarget(LoadParameter parameter) throws Exception {
        ConnectionKey bootstrapKey = buildBootstrapConnection(parameter);
        try {
            ServerMode serverMode = bootstrapKey.getServerMode();
            String targetDatabase = DBUtils.extractObjectName(parameter.getConnectDatabaseName(), serverMode);
            // A remap plan reads source and target from the remap options, while a create plan
            // uses the target name for both sides.
            DatabaseRestorePlan plan = parameter.isDatabaseRemapEnabled()
                    ? DatabaseRestorePlan.forRemap(parameter.getRemapOptions(), serverMode, targetDatabase)
                    : DatabaseRestorePlan.forCreate(serverMode, targetDatabase);
            FileSystem fs = parameter.getStorageConfig().getFileSystem();
            plan.validateInputRoot(parameter.getFilePath(), fs);
            List<String> statements = readAndRewrite(parameter, fs, plan);
            // The processor must return at least one statement, since index 0 is the CREATE. For
            // example, [CREATE, GRANT, GRANT] leaves the two GRANTs on the plan, and the plan
            // copies them. An empty list fails here, and the catch below releases the connection.
            plan.setPostCreateStatements(statements.subList(1, statements.size()));
            if (serverMode.isOracleMode()) {
                // In Oracle mode, sessions opened from this session config start with the target
                // schema as the current schema.
                parameter.getSessionConfig().addInitSql4Oracle(
                        "ALTER SESSION SET CURRENT_SCHEMA = " + plan.targetSqlName());
            }
            parameter.setDatabaseName(targetDatabase);
            parameter.setDatabaseRestorePlan(plan);
            LogUtils.info("Database restore metadata prepared: {} -> {}",
                    plan.getSourceDatabase(), plan.getTargetDatabase());
            return new PreparedTarget(parameter, bootstrapKey, plan, statements.get(0));
        } catch (Exception ex) {
            bootstrapKey.getSessionManager().destroy();
            throw ex;
        }
    }

    private static ConnectionKey buildBootstrapConnection(LoadParameter parameter) {
        // Tenant-level connection without a default database.
        return new ConnectionKey.Builder()
                .host(parameter.getHost())
                .port(parameter.getPort())
                .cluster(parameter.getCluster())
                .tenant(parameter.getTenant())
                .username(parameter.getUser())
                .password(parameter.getPassword())
                .database("")
                .connectUsername(parameter.getConnectUser())
                .connectDatabase("")
                .pubCloud(parameter.isPubCloud())
                .noSys(parameter.isNoSys())
                .sysUser(parameter.getSysUser())
                .sysPassword(parameter.getSysPassword())
                .concurrency(parameter.getThreads())
                .sessionConfig(parameter.getSessionConfig())
                .build();
    }

    /**
     * Decodes the whole schema file with the configured file encoding before handing it to the
     * processor. An unknown encoding name makes Charset.forName throw before the file is opened.
     */
    private static List<String> readAndRewrite(LoadParameter parameter, FileSystem fs,
            DatabaseRestorePlan plan) throws Exception {
        Charset charset = Charset.forName(parameter.getFileEncoding());
        try (InputStream input = fs.open(new Path(plan.getDatabaseSchemaFile()))) {
            String ddl = IOUtils.toString(input, charset);
            return new DatabaseRootDdlProcessor(plan).process(ddl);
        }
    }

    /**
     * Uses one pooled connection for the whole list and a fresh Statement per SQL. It stops at the
     * first failing statement and rethrows with the root cause message. Statements that already
     * ran are not undone here.
     */
    private static void execute(ConnectionKey key, List<String> statements) throws Exception {
        try (Connection connection = key.getSessionManager().getPooledBizConnection()) {
            for (String sql : statements) {
                try (Statement statement = connection.createStatement()) {
                    statement.execute(sql);
                } catch (SQLException ex) {
                    String cause = ExceptionUtils.getRootCauseMessage(ex);
                    throw new SQLException("Execute database schema DDL failed: " + cause, ex);
                }
            }
        }
    }

    /**
     * A blank CREATE is rejected before any connection is used.
     */
    private static void executeCreate(ConnectionKey connectionKey, String sql,
            boolean ignoreExistingObject) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(sql),
                "Database schema file contains no CREATE statement");
        try {
            execute(connectionKey, Collections.singletonList(sql));
        } catch (SQLException ex) {
            String cause = ExceptionUtils.getRootCauseMessage(ex);
            // The cause checked is the root cause of the wrapped SQLException from execute, so the
            // classification sees the innermost error message. The error is skipped only when the
            // skip-existing option is set.
            if (ignoreExistingObject && JdbcUtils.isCreateExistsObjectError(sql, cause)) {
                LogUtils.warn("Target database/schema already exists, skip root DDL: {}", cause);
                return;
            }
            throw ex;
        }
    }

    /**
     * This is a no-op for loads without a plan, or when the schema file held only the CREATE. It
     * runs on the parameter's connection key, not the bootstrap key that PreparedTarget owns.
     */
    public static void executePostCreateStatements(LoadParameter parameter) throws Exception {
        DatabaseRestorePlan plan = parameter.getDatabaseRestorePlan();
        if (plan == null || plan.getPostCreateStatements().isEmpty()) {
            return;
        }
        execute(parameter.getConnectionKey(), plan.getPostCreateStatements());
        LogUtils.info("Database restore grants and user metadata applied to {}", plan.getTargetDatabase());
    }

    /**
     * Holds the bootstrap connection, the plan and the CREATE statement between preparation and
     * creation.
     */
    public static final class PreparedTarget implements AutoCloseable {

        private final LoadParameter parameter;
        private final ConnectionKey connectionKey;
        private final DatabaseRestorePlan plan;
        private final String createSql;
        /**
         * The flag is set only after executeCreate returns, including when an existing target was
         * skipped. A failed CREATE leaves it false.
         */
        private boolean created;

        private PreparedTarget(LoadParameter parameter, ConnectionKey connectionKey,
                DatabaseRestorePlan plan, String createSql) {
            this.parameter = parameter;
            this.connectionKey = connectionKey;
            this.plan = plan;
            this.createSql = createSql;
        }

        public DatabaseRestorePlan getPlan() {
            return plan;
        }

        /**
         * The preflight runs against the bootstrap connection first. If it throws, no CREATE is
         * issued.
         */
        public void preflightAndCreate(TargetPreflight preflight) throws Exception {
            Preconditions.checkArgument(preflight != null,
                    "Database restore DDL preflight must not be null");
            preflight.validate(connectionKey);
            createTarget();
        }

        private void createTarget() throws Exception {
            Preconditions.checkArgument(!created,
                    "Database restore target was created more than once");
            executeCreate(connectionKey, createSql, parameter.isSkipExistingObjectIfExists());
            created = true;
            LogUtils.info("Database restore namespace created: {} -> {}",
                    plan.getSourceDatabase(), plan.getTargetDatabase());
        }

        @Override
        public void close() {
            // Releases the bootstrap connection whether or not the target was created.
            connectionKey.getSessionManager().destroy();
        }
    }

    /**
     * A check supplied by the caller that runs on the bootstrap connection before the target is
     * created.
     */
    @FunctionalInterface
    public interface TargetPreflight {

        void validate(ConnectionKey connectionKey) throws Exception;
    }
}
