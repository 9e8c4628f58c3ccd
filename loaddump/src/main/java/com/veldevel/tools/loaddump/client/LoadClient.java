/*
 * Builds a client that loads schema and record files from a storage path into a database. The
 * Builder splits the input path into a directory and an optional single file, and normalizes the
 * restore options. It then either runs a restore preflight against a bootstrap connection or
 * builds the connection and validates directly. Both paths mutate the shared LoadParameter: its
 * database, white lists, remap plan, control manager and case-folded name sets. Once the state is
 * INITIAL, loadSchema starts an asynchronous schema load and keeps its context. loadRecord reads
 * that context, so loadSchema must run first when an empty database restore is expected.
 */
package com.veldevel.tools.loaddump.client;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.veldevel.tools.loaddump.common.CompletedTaskContext;
import com.veldevel.tools.loaddump.common.TaskContext;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.enums.State;
import com.veldevel.tools.loaddump.common.enums.TaskType;
import com.veldevel.tools.loaddump.common.model.AdvancedOption;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.Database;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.Manifest;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.control.ControlManager;
import com.veldevel.tools.loaddump.loader.DirectPathRecordFileLoader;
import com.veldevel.tools.loaddump.loader.ILoader;
import com.veldevel.tools.loaddump.loader.JdbcClientRecordFileLoader;
import com.veldevel.tools.loaddump.loader.SchemaFileLoader;
import com.veldevel.tools.loaddump.loader.remap.DatabaseRemapDdlPreflight;
import com.veldevel.tools.loaddump.loader.remap.RemapPlan;
import com.veldevel.tools.loaddump.loader.restore.DatabaseBootstrap;
import com.veldevel.tools.loaddump.loader.restore.DatabaseRestoreParameterNormalizer;
import com.veldevel.tools.loaddump.loader.restore.DatabaseRestorePlan;
import com.veldevel.tools.loaddump.utils.DBUtils;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.LogUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.Validate;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.logging.log4j.ThreadContext;

public class LoadClient implements Closeable {
    /**
     * Set to INITIAL only as the last step of Builder.build; both load methods refuse to run
     * otherwise.
     */
    protected State state;
    protected final LoadParameter parameter;
    protected boolean closed;
    protected ConnectionKey connectionKey;
    /**
     * Written by loadSchema and read by loadRecord, which accepts an empty target database only
     * when this context exists and all its tasks succeeded.
     */
    protected TaskContext schemaContext;

    protected LoadClient(LoadParameter parameter) {
        this.parameter = parameter;
    }

    /**
     * When the path names a file, the file's status becomes the input file, filePath becomes its
     * parent directory, and the FILE white list is replaced by that one name. For example,
     * /data/t1.csv gives filePath /data and FILE {t1.csv}. A directory path is only rewritten in
     * the form Path prints.
     */
    private void rectifyFilePath() {
        /*
         * the {@link LoadParameter#filePath} is able to be a directory or a file path
         */
        Path path = new Path(parameter.getFilePath());
        FileSystem fs = parameter.getStorageConfig().getFileSystem();
        try {
            Preconditions.checkArgument(fs.exists(path), "Resource path %s is not exist", path);
            FileStatus status = fs.getFileStatus(path);
            if (status.isDirectory()) {
                parameter.setFilePath(path.toString());
            } else {
                parameter.setInputFile(status);
                parameter.setFilePath(path.getParent().toString());
                parameter.getWhiteListMap().put(ObjectType.FILE, Sets.newHashSet(path.getName()));
            }
        } catch (IOException e) {
            // Only the message is kept; the IOException is not attached as the cause.
            throw new RuntimeException("File system operation error. Reason: " + e.getMessage());
        }

        Set<String> tableSet = parameter.getWhiteListMap().get(ObjectType.TABLE);
        // A single input file may map to at most one table unless the format is MIX. With file
        // t1.csv, "--table a" passes and "--table a,b" fails. An empty but present table set also
        // fails, since its size is 0, not 1.
        Preconditions.checkArgument(
            parameter.getDataFormat() == DataFormat.MIX
                || parameter.getInputFile() == null ||
                // no table white list given
                tableSet == null
                // table count equals 1
                || tableSet.size() == 1,
            "One table can only correspond to one data file"
        );
    }

    public TaskContext loadSchema() throws Exception {
        Preconditions.checkState(state == State.INITIAL, "Not initialized");
        // The schema load needs DDL files to be included, which the MIX format also provides.
        Preconditions.checkArgument(parameter.isIncludeDdl() || DataFormat.MIX == parameter.getDataFormat(),
            "Option %s is missing", DataFormat.appendSchemaOption());
        schemaContext = new SchemaFileLoader(parameter)
            .prepare()
            .loadSchemaAsync();
        return schemaContext;
    }

    // make sure database is not null
    public TaskContext loadRecord() throws Exception {
        Preconditions.checkState(state == State.INITIAL, "Not initialized");
        DataFormat dataFormat = parameter.getDataFormat();
        // DDL and MIX are schema formats, so record loading needs a concrete record format.
        Preconditions.checkArgument(dataFormat != null && dataFormat != DataFormat.DDL &&
            dataFormat != DataFormat.MIX, "Option %s is missing", DataFormat.appendRecordOption());

        ConnectionKey connectionKey = parameter.getConnectionKey();
        /*
         * Load tables structure from metadata db
         */
        AdvancedOption advancedOption = new AdvancedOption(parameter, connectionKey.getServerMode());
        // The queried database replaces the name-only database that the Builder stored on the
        // parameter, so loaders see the real table metadata.
        Database database = connectionKey.getMetadataProvider().queryDatabase(connectionKey, advancedOption);
        parameter.setDatabase(database);
        // A null or empty table map is an error unless database restore is enabled and the schema
        // load already ran with every task successful. In that case a finished context is returned
        // and no loader is created.
        if (!MapUtils.isNotEmpty(database.getTableInfoMap())) {
            boolean emptyDatabaseRestored = parameter.isDatabaseRestoreEnabled()
                    && schemaContext != null && schemaContext.isAllTasksSuccessed();
            Preconditions.checkArgument(emptyDatabaseRestored,
                    "The base tables (non temporary) are not found in the schema: %s. "
                            + "No sub-files are generated from path: %s",
                    database.getSchemaName(), parameter.getFilePath());
            LogUtils.info("No data objects found; complete empty database restore without record tasks");

            return new CompletedTaskContext(parameter.getDatabaseName(), TaskType.LOAD_RECORD);
        }

        // Direct mode selects the direct-path loader; otherwise rows go through the JDBC client
        // loader.
        ILoader loader = parameter.isDirectMode()
            ? new DirectPathRecordFileLoader(parameter)
            : new JdbcClientRecordFileLoader(parameter);
        return loader.prepare().loadRecordAsync();
    }

    @Override
    public void close() {
        // Repeated calls do nothing after the first completes.
        if (closed) {
            return;
        }
        if (connectionKey != null) {
            // close db connection in {@link #connectionKey}
            connectionKey.getSessionManager().destroy();
        }
        try {
            // A failure closing storage is logged, not thrown, and the client is still marked
            // closed.
            parameter.getStorageConfig().close();
        } catch (IOException e) {
            LogUtils.warn("Release file system resources failed. Reason: {}", e.getMessage());
        }
        closed = true;
    }

    public static class Builder {
        private final LoadParameter parameter;

        public Builder(LoadParameter parameter) {
            this.parameter = parameter;
        }

        /**
         * Method to build and initialize a <code>LoadClient</code> instance.
         *
         * <ol>
         * <li>Rectifying path to storage</li>
         * <li>Initialize JDBC connection to database</li>
         * </ol>
         *
         * @return A initialized <code>LoadClient</code> instance
         * @throws Exception
         */
        public LoadClient build() throws Exception {
            // The path is rectified before restore normalization, so the normalizer sees the split
            // directory and white list.
            LoadClient target = new LoadClient(parameter);
            target.rectifyFilePath();
            DatabaseRestoreParameterNormalizer.validateAndNormalize(parameter);
            LogUtils.info("Log files will be written to {}", parameter.getLogsPath());
            // These system properties apply to the whole JVM, while the ThreadContext entry below
            // affects only the calling thread.
            System.setProperty("logging.path", parameter.getLogsPath());
            System.setProperty("logging.level", "INFO");
            // specified to task.workspace
            ThreadContext.put("task.workspace", parameter.getLogsPath());
            if (parameter.isDatabaseRestoreEnabled()) {
                // In restore mode the callback prepares and validates the parameter with the
                // plan's server mode and a bootstrap key. The real connection key is built only
                // after the prepared target has been closed.
                try (DatabaseBootstrap.PreparedTarget prepared =
                        DatabaseBootstrap.prepareTarget(parameter)) {
                    DatabaseRestorePlan restorePlan = prepared.getPlan();
                    prepared.preflightAndCreate(
                            bootstrapKey -> preflightDatabaseRestore(restorePlan, bootstrapKey));
                }
                target.connectionKey = parameter.buildConnectionKey();
            } else {
                // Without restore, the connection is built first so that its server mode drives
                // parameter preparation and validation.
                target.connectionKey = parameter.buildConnectionKey();
                prepareParameter(target.connectionKey.getServerMode());
                validateLoadConfiguration(target.connectionKey, target.connectionKey.getServerMode());
            }
            target.state = State.INITIAL;
            return target;
        }

        /**
         * Uses the server mode from the restore plan rather than from a live target connection.
         * For a remap, the DDL sub-files are discovered and validated, or rewritten, before the
         * general load checks run.
         */
        private void preflightDatabaseRestore(DatabaseRestorePlan restorePlan,
                ConnectionKey bootstrapKey) throws Exception {
            ServerMode serverMode = restorePlan.getServerMode();
            prepareParameter(serverMode);
            if (restorePlan.isRemap()) {
                List<SubFile> subFiles = SchemaFileLoader.discoverSubFiles(parameter);
                new DatabaseRemapDdlPreflight(parameter).validateAndRewrite(subFiles);
            }
            validateLoadConfiguration(bootstrapKey, serverMode);
        }

        /**
         * Rebuilds the allowed objects, then, for a table remap, takes the database name from the
         * connect database name before creating the name-only database. A remap allows only TABLE
         * white-list keys, which an empty white list also satisfies, and no black list or excluded
         * types. The white list then becomes exactly the remap plan's target tables.
         */
        private void prepareParameter(ServerMode serverMode) {
            parameter.rebuildAllowedObjectsByUser(serverMode);
            if (parameter.isTableRemapEnabled()) {
                parameter.setDatabaseName(
                        DBUtils.extractObjectName(parameter.getConnectDatabaseName(), serverMode));
            }
            parameter.setDatabase(basicDatabase(parameter.getDatabaseName(), serverMode));
            if (!parameter.isTableRemapEnabled()) {
                return;
            }
            Preconditions.checkArgument(parameter.getWhiteListMap().keySet().stream()
                    .allMatch(objectType -> objectType == ObjectType.TABLE),
                    "--remap-table cannot be combined with other object selections");
            Preconditions.checkArgument(parameter.getBlackListMap().isEmpty()
                    && (parameter.getExcludeObjectTypes() == null
                    || parameter.getExcludeObjectTypes().isEmpty()),
                    "--remap-table cannot be combined with object exclusions");
            RemapPlan remapPlan = RemapPlan.create(
                    parameter.getRemapOptions(), serverMode, parameter.getDatabaseName());
            parameter.setRemapPlan(remapPlan);
            parameter.getWhiteListMap().clear();
            parameter.getWhiteListMap().put(ObjectType.TABLE, remapPlan.getTargetTableNames());
        }

        private void validateLoadConfiguration(ConnectionKey connectionKey,
                ServerMode serverMode) throws Exception {
            // A missing table white list becomes an empty set for control-file parsing.
            Set<String> tableSet = parameter.getWhiteListMap().getOrDefault(ObjectType.TABLE, new HashSet<>());

            // Control files are parsed only for non-MIX formats. Their column mapping is used only
            // when the user supplied none.
            if (parameter.getDataFormat() != DataFormat.MIX && StringUtils.isNotBlank(parameter.getCtlPath())) {
                ControlManager cm = ControlManager.parse(
                    new File(parameter.getCtlPath()), parameter.getDatabaseName(), tableSet, serverMode);
                parameter.setControlManager(cm);
                if (MapUtils.isEmpty(parameter.getColumnNameMapping())) {
                    parameter.getColumnNameMapping().putAll(cm.getColumnNameMapping());
                }
            }

            if (!serverMode.isPrevious("3.2.4.0")) {
                int openCursors = connectionKey.getMetadataProvider().queryOpenCursors();
                Preconditions.checkArgument(openCursors > parameter.getThreads(),
                    "The system config `open_cursors` value(%s) may be not enough. "
                        + "Please set system parameter `open_cursors` to 1000 or larger manually.", openCursors);
            }

            if (serverMode.isPrevious("4.2.0.0")) {
                Preconditions.checkState(!parameter.isDirectMode(),
                    "The direct load feature is only supported by OceanBase 4.2.0 and later.");
            }

            /*
             * Prerequisite check
             * 1. The user must be "__oceanbase_inner_drc_user"
             */
            if (parameter.isEnableHiddenPk()) {
                // Hidden primary keys are allowed only before v4, and the user name must match
                // exactly, in lower case for MySQL mode and upper case for Oracle mode. Other
                // modes skip the user check.
                Preconditions.checkState(serverMode.isPreviousV4(),
                    "Option --enable-hidden-pk is unsupported for OceanBase v4.0+.");

                if (serverMode.isMysqlMode() &&
                    !connectionKey.getUsername().equals("__oceanbase_inner_drc_user")) {
                    throw new IllegalArgumentException(
                        "The user with option --enable-hidden-pk must be \"__oceanbase_inner_drc_user\"");
                } else if (serverMode.isOracleMode() &&
                    !connectionKey.getUsername().equals("__OCEANBASE_INNER_DRC_USER")) {
                    throw new IllegalArgumentException(
                        "The user with option --enable-hidden-pk must be \"__OCEANBASE_INNER_DRC_USER\"");
                }
            }

            Manifest manifest = new Manifest(parameter);
            FileSystem fs = parameter.getStorageConfig().getFileSystem();
            Path manifestPath = manifest.toPathCompat(fs);
            // An existing manifest is read only for non-external CSV loads; its stored format
            // options overwrite those on the parameter.
            if (parameter.getDataFormat() == DataFormat.CSV &&
                !parameter.isExternal() &&
                fs.exists(manifestPath)) {
                try {
                    manifest = Manifest.load(fs, manifestPath);
                    Validate.notNull(manifest, "Manifest should not be null");
                    LogUtils.info("Manifest has been saved to \"{}\"", manifestPath);
                    manifest.replaceTo(parameter);
                } catch (Exception e) {
                    LogUtils.info("Deserialization of \".MANIFEST.bin\" failed. It may affect the the parser's "
                        + "functionality, if so, you may add valid csv format options that correspond to the data file."
                        + "\n-\tNote: \".MANIFEST.bin\" is a binary file that specifies the current CSV format, "
                        + "in most cases, it's not necessary and okay to be ignored. It will be deprecated soon.");
                }
            }

            // White- and black-list names are folded according to the server mode so later lookups
            // match regardless of how the user typed them.
            parameter.getWhiteListMap().forEach((k, v) -> {
                Set<String> newV1 = DBUtils.toCaseInsensitiveCollections(serverMode, v, HashSet::new);
                parameter.getWhiteListMap().put(k, newV1);
            });
            parameter.getBlackListMap().forEach((k, v) -> {
                Set<String> newV1 = DBUtils.toCaseInsensitiveCollections(serverMode, v, HashSet::new);
                parameter.getBlackListMap().put(k, newV1);
            });
            LinkedHashSet<String> includeColumnNames = parameter.getIncludeColumnNames();
            if (!includeColumnNames.isEmpty()) {
                // The include-column set is rewritten in place, keeping its order, because the
                // parameter holds this same set instance.
                Collection<String> newV = DBUtils.toCaseInsensitiveColumnNameCollections(serverMode, includeColumnNames, LinkedHashSet::new);
                includeColumnNames.clear();
                includeColumnNames.addAll(newV);
            }
            Set<String> excludeColumnName = parameter.getExcludeColumnNames();
            if (!excludeColumnName.isEmpty()) {
                Collection<String> newV = DBUtils.toCaseInsensitiveColumnNameCollections(serverMode, excludeColumnName, HashSet::new);
                excludeColumnName.clear();
                excludeColumnName.addAll(newV);
            }
            Set<String> excludeDataTypes = parameter.getExcludeDataTypes();
            if (!excludeDataTypes.isEmpty()) {
                // Locale.ROOT keeps lower-casing independent of the JVM default locale.
                Set<String> newV = excludeDataTypes.stream().map(t -> t.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
                excludeDataTypes.clear();
                excludeDataTypes.addAll(newV);
            }
        }

        /**
         * Holds only the name, server mode and v4 flag, with no tables; loadRecord later replaces
         * it with the queried database.
         */
        private static Database basicDatabase(String databaseName, ServerMode serverMode) {
            Database database = new Database(databaseName);
            database.setServerMode(serverMode);
            database.setSubsequentV4(serverMode.isSubsequent("4.0.0.0"));
            return database;
        }
    }

}
