/*
 * Builds a dump client from a DumpParameter and starts schema or record dump tasks with it.
 * Builder.build opens the connection, then uses the server mode to adjust and check the parameter,
 * and normalizes name filters in place. It then loads database metadata and sets the client's
 * state to INITIAL as its last step. dumpSchema and dumpRecord both require that state, so they
 * only run on a client that build returned. close releases the session manager and storage
 * resources once, however often it is called.
 */
package com.veldevel.tools.loaddump.client;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.CompletedTaskContext;
import com.veldevel.tools.loaddump.common.JavaOpts;
import com.veldevel.tools.loaddump.common.TaskContext;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.enums.State;
import com.veldevel.tools.loaddump.common.enums.TaskType;
import com.veldevel.tools.loaddump.common.exception.NoTaskGeneratedException;
import com.veldevel.tools.loaddump.common.model.AdvancedOption;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.Database;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.Manifest;
import com.veldevel.tools.loaddump.control.ControlManager;
import com.veldevel.tools.loaddump.dumper.RecordFileDumper;
import com.veldevel.tools.loaddump.dumper.SchemaFileDumper;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.DBUtils;
import com.veldevel.tools.loaddump.utils.LogUtils;
import com.veldevel.tools.loaddump.utils.SerializeUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.logging.log4j.ThreadContext;

/**
 * 导出客户端
 *
 */
public class DumpClient implements Closeable {

    /**
     * Stays null until Builder.build finishes; both dump methods reject any other value than
     * INITIAL.
     */
    protected State state;
    protected final DumpParameter parameter;
    /**
     * Guards close so the session and storage resources are released at most once.
     */
    protected boolean closed;
    /**
     * Assigned by the builder; close destroys its session manager only when it is non-null.
     */
    protected ConnectionKey connectionKey;

    /**
     * Stores the logs path in log4j's ThreadContext, which is per thread, so only logging from the
     * constructing thread carries the task.workspace key.
     */
    protected DumpClient(DumpParameter parameter) {
        this.parameter = parameter;
        LogUtils.info("Log files will be written to {}", parameter.getLogsPath());
        ThreadContext.put("task.workspace", parameter.getLogsPath());
    }

    /**
     * Needs --ddl; returns the context of an asynchronous schema dump, or an already completed
     * context on a retry where no schema task is generated.
     */
    public TaskContext dumpSchema() throws Exception {
        Preconditions.checkState(this.state == State.INITIAL, "Not initialized");
        Preconditions.checkArgument(parameter.isIncludeDdl(),
                "Option [--ddl] is missing");

        try {
            // prepare must run before dumpSchemaAsync on the same dumper instance.
            return new SchemaFileDumper(parameter)
                    .prepare()
                    .dumpSchemaAsync();
        } catch (NoTaskGeneratedException e) {
            // A retry whose schema part is already done goes on to the records.
            if (parameter.isRetry()) {
                LogUtils.info(e.getMessage());
                return new CompletedTaskContext(parameter.getDatabaseName(), TaskType.DUMP_SCHEMA);
            }
            // Outside a retry, generating no schema task is an error for the caller.
            throw e;
        }
    }

    /**
     * Needs a data format; the error message names the record option text supplied by
     * DataFormat.appendRecordOption().
     */
    public TaskContext dumpRecord() throws Exception {
        Preconditions.checkState(this.state == State.INITIAL, "Not initialized");
        Preconditions.checkArgument(parameter.getDataFormat() != null,
                "Option %s is missing", DataFormat.appendRecordOption());
        try {
            return new RecordFileDumper(parameter)
                    .prepare()
                    .dumpRecordAsync();
        } catch (NoTaskGeneratedException e) {
            // No record tasks is accepted only when the database-level DDL file exists, so an
            // empty database dumped with --ddl completes instead of failing.
            if (hasDatabaseRootDdl()) {
                LogUtils.info("No data objects found; complete empty database dump without record tasks");
                return new CompletedTaskContext(parameter.getDatabaseName(), TaskType.DUMP_RECORD);
            }
            throw e;
        }
    }

    /**
     * Returns false without touching storage unless all objects, --ddl and nested directories are
     * all in effect; for database "db" it then checks "<defaultDatabasePath>/db-schema.sql". Any
     * IOException from exists propagates to dumpRecord.
     */
    private boolean hasDatabaseRootDdl() throws Exception {
        // Checks for `<database>-schema.sql` under the default database path (nested dir layout only).
        if (!parameter.isAll() || !parameter.isIncludeDdl() || parameter.isNoNestedDir()) {
            return false;
        }
        FileSystem fileSystem = parameter.getStorageConfig().getFileSystem();
        Path rootDdl = new Path(parameter.getDefaultDatabasePath(),
                parameter.getDatabaseName() + "-schema.sql");
        return fileSystem.exists(rootDdl);
    }

    /**
     * Synchronized so concurrent callers cannot release resources twice.
     */
    @Override
    public synchronized void close() {
        if (this.closed) {
            return;
        }
        if (connectionKey != null) {
            connectionKey.getSessionManager().destroy();
        }
        try {
            // A failure here is only logged, so the client is still marked closed afterwards.
            parameter.getStorageConfig().close();
        } catch (IOException e) {
            LogUtils.warn("Release file system resources failed. Reason: {}", e.getMessage());
        }
        this.closed = true;
    }

    public static class Builder {

        private final DumpParameter parameter;

        public Builder(DumpParameter parameter) {
            this.parameter = parameter;
        }

        /**
         * The steps run in order because each later one depends on the server mode, the rewritten
         * parameter or the queried database from an earlier step.
         */
        public DumpClient build() throws Exception {
            // The client is created, and the log path announced, before the root path check, so a
            // blank root path fails only after that logging.
            DumpClient target = new DumpClient(this.parameter);
            Preconditions.checkArgument(StringUtils.isNotBlank(parameter.getRootPath()),
                    "The root path is null");

            // Every later mode-dependent decision reads the server mode from this key.
            target.connectionKey = parameter.buildConnectionKey();
            ServerMode serverMode = target.connectionKey.getServerMode();
            parameter.rebuildAllowedObjectsByUser(serverMode);

            // Compact schema output is switched off for servers before version 4.
            if (serverMode.isPreviousV4()) {
                parameter.setCompactSchema(false);
            }

            // The default empty set is not stored in the map; it only feeds the control-file
            // parser below.
            Set<String> tableSet = parameter.getWhiteListMap()
                    .getOrDefault(ObjectType.TABLE, new HashSet<>());
            // Control files are parsed only when a path is given and the format is not MIX.
            if (StringUtils.isNotBlank(parameter.getCtlPath()) && parameter.getDataFormat() != DataFormat.MIX) {
                ControlManager cm =
                        ControlManager.parse(new File(parameter.getCtlPath()), parameter.getDatabaseName(), tableSet,
                                serverMode);
                parameter.setControlManager(cm);

                // Mappings from the control file are used only when the user supplied none, so
                // user mappings are never merged with them.
                if (MapUtils.isEmpty(parameter.getColumnNameMapping())) {
                    parameter.getColumnNameMapping().putAll(cm.getColumnNameMapping());
                }
            }

            // --snapshot requires sys privilege before OceanBase 4.0
            if (parameter.isSnapshot() && serverMode.isPreviousV4() && target.connectionKey.hasNoSysPrivileges()) {
                // Thrown only for pre-4 servers with --snapshot when the connection lacks sys
                // privileges.
                throw new IllegalArgumentException(
                        "Option --snapshot required sys privilege when the OceanBase < 4.0.0.0");
            }

            // --enable-hidden-pk
            if (parameter.isEnableHiddenPk() && serverMode.isPreviousV4()) {
                // Checked only before version 4; the required user name is lowercase in MySQL mode
                // and uppercase in Oracle mode, compared exactly.
                if (serverMode.isMysqlMode() &&
                        !target.connectionKey.getUsername().equals("__oceanbase_inner_drc_user")) {
                    throw new IllegalArgumentException(
                            "The user with option --enable-hidden-pk must be " + "\"__oceanbase_inner_drc_user\"");
                } else if (serverMode.isOracleMode() &&
                        !target.connectionKey.getUsername().equals("__OCEANBASE_INNER_DRC_USER")) {
                    throw new IllegalArgumentException(
                            "The user with option --enable-hidden-pk must be " + "\"__OCEANBASE_INNER_DRC_USER\"");
                }
            }

            // Manifest
            if (parameter.getDataFormat() == DataFormat.CSV) {
                // Written only for CSV, using Kryo, to the path the manifest computes.
                Manifest manifest = new Manifest(parameter);
                try {
                    SerializeUtils.serializeObjectByKryo(manifest,
                            parameter.getStorageConfig().getFileSystem().create(new Path(manifest.toPath())));
                    LogUtils.info("Manifest \"{}\" has been saved", manifest.toPath());
                } catch (Exception e) {
                    // Serialization failure is logged at info level and the build continues.
                    LogUtils.info("Serialization of \".MANIFEST.bin\" failed. "
                            + "This does not impact data integrity."
                            + "\n-\tNote: \".MANIFEST.bin\" is a binary file that specifies the current CSV format, "
                            + "in most cases, it's not necessary and okay to be ignored.");
                }
            }

            // 构建大小写不敏感的表/视图的黑白名单
            parameter.getWhiteListMap().forEach((k, v) -> {
                // Each value is replaced by a case-insensitive copy under its existing key, so the
                // keys stay as they are.
                Set<String> newV = DBUtils.toCaseInsensitiveCollections(serverMode, v, HashSet::new);
                parameter.getWhiteListMap().put(k, newV);
            });
            parameter.getBlackListMap().forEach((k, v) -> {
                Set<String> newV = DBUtils.toCaseInsensitiveCollections(serverMode, v, HashSet::new);
                parameter.getBlackListMap().put(k, newV);
            });

            // 将用户自定义的大小写敏感的列名转为在OB不敏感的集合
            LinkedHashSet<String> includeColumnNames = parameter.getIncludeColumnNames();
            // The same LinkedHashSet is cleared and refilled, so the parameter keeps its object
            // and the user's column order survives.
            if (!includeColumnNames.isEmpty()) {
                Collection<String> newV =
                        DBUtils.toCaseInsensitiveColumnNameCollections(serverMode,
                                includeColumnNames, LinkedHashSet::new);
                includeColumnNames.clear();
                includeColumnNames.addAll(newV);
            }
            Set<String> excludeColumnName = parameter.getExcludeColumnNames();
            // Exclusion is only a membership test, so a plain HashSet is used and order is not
            // kept.
            if (!excludeColumnName.isEmpty()) {
                Collection<String> newV =
                        DBUtils.toCaseInsensitiveColumnNameCollections(serverMode,
                                excludeColumnName, HashSet::new);
                excludeColumnName.clear();
                excludeColumnName.addAll(newV);
            }
            // 对于导出时, 排除的字段类型, 统一转为小写, 以便在导出时进行比较
            Set<String> excludeDataTypes = parameter.getExcludeDataTypes();
            // Locale.ROOT keeps the lowering independent of the JVM locale, e.g. "VARCHAR2"
            // becomes "varchar2" even under a Turkish locale.
            if (!excludeDataTypes.isEmpty()) {
                Set<String> newV =
                        excludeDataTypes.stream().map(t -> t.toLowerCase(Locale.ROOT)).collect(
                                Collectors.toSet());
                excludeDataTypes.clear();
                excludeDataTypes.addAll(newV);
            }

            // 构建Advanced Option
            AdvancedOption advancedOption =
                    new AdvancedOption(this.parameter, target.connectionKey.getServerMode());

            // database
            Database database = target.connectionKey.getMetadataProvider().queryDatabase(target.connectionKey,
                    advancedOption);
            // From here on the database name is the schema name from the metadata, which later
            // feeds completed task contexts and the root DDL file name.
            this.parameter.setDatabase(database);
            this.parameter.setDatabaseName(database.getSchemaName());

            // Table names must not contain the '.' character to prevent ambiguity in filenames
            if (!JavaOpts.skipTableNameCheck
                    && CollectionUtils.isNotEmpty(
                    this.parameter.getWhiteListMap().get(ObjectType.TABLE))) {
                // Only runs when the table whitelist is non-empty, on the already normalized
                // names; e.g. "test.1" is rejected unless skip.tableName.check is set. Objects
                // added at the next step are not checked.
                Preconditions.checkArgument(
                        this.parameter.getWhiteListMap().get(ObjectType.TABLE).stream()
                                .noneMatch(t -> StringUtils.contains(t, ".")),
                        "Table names must not contain the '.' character to prevent ambiguity in filenames during import"
                                + "\n- Note:\tThis check aims to prevent ambiguity when import from exported files; \n"
                                + "- a table name containing '.' would make it impossible to extract the real table name"
                                + " from the filename upon import, thus failing to correctly map to the database table"
                                + "\n- e.g. Table `test.1` may yield 3 possible output depends on user options, "
                                + "which is, `test.1.csv`, `test.1.0.csv` or `test.1.1.0.csv`. "
                                + "Obloader cannot distinguish them!"
                                + "\n- To resolve this, you may simply use option `--exclude-table` "
                                + "to exclude those invalid ones, "
                                + "or set `-Dskip.tableName.check=true` in obdumper shell script to skip this check, "
                                + "only as you acknowledge the potential risk.");
            }

            if (this.parameter.isIncludeDdl()) {
                // With --ddl, putAll overwrites any whitelist entry whose object type also appears
                // in the allowed object map.
                this.parameter.getWhiteListMap().putAll(advancedOption.getAllowedObjectMap());
            }

            // 开启流式查询
            if (serverMode.isMysqlMode() || parameter.getSessionConfig().useOracleStreamResultSet()) {
                // Integer.MIN_VALUE is the fetch size that MySQL-style JDBC drivers take as a
                // request to stream rows one at a time instead of buffering the whole result.
                parameter.setFetchSize(Integer.MIN_VALUE);
            }

            // Set last, so a build that throws earlier never yields a client the dump methods
            // would accept.
            target.state = State.INITIAL;
            return target;
        }
    }
}
