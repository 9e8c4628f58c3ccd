/*
 * Writes a single SQL file holding the DDL that recreates either the database (MySQL mode) or the
 * user (Oracle mode) named by the dump parameter. dump checks privileges first. buildDdl then
 * reads metadata through an accessor chosen by server mode and turns it into DDL text. writeDdl
 * stores that text on the configured Hadoop FileSystem. The class is a static utility and keeps no
 * state between calls.
 */
package com.veldevel.tools.loaddump.dumper;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.configure.Configure;
import com.veldevel.tools.loaddump.configure.Global;
import com.veldevel.tools.loaddump.schema.accessor.ObMySqlMetadataAccessor;
import com.veldevel.tools.loaddump.schema.accessor.ObOracleMetadataAccessor;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlSchema;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleObjUser;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleSchema;
import com.veldevel.tools.loaddump.utils.LogUtils;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * DB对象的Dumper实现
 */
public final class DatabaseSchemaDumper {
    private DatabaseSchemaDumper() {}

    public static void dump(DumpParameter parameter) throws Exception {
        ServerMode serverMode = parameter.getDatabase().getServerMode();
        // In Oracle mode without SYS privileges this returns before any metadata query, so no
        // schema file is created. MySQL mode has no such check.
        if (serverMode.isOracleMode() && parameter.hasNoSysPrivileges()) {
            LogUtils.warn("Skip dumping Oracle user schema because the connection has no SYS privileges. "
                    + "Other selected object DDL will still be dumped.");
            return;
        }
        writeDdl(parameter, buildDdl(parameter));
    }

    private static void writeDdl(DumpParameter parameter, String ddl) throws Exception {
        FileSystem fileSystem = parameter.getStorageConfig().getFileSystem();
        Path databaseDir = new Path(parameter.getDefaultDatabasePath());
        // Creating the database directory first lets fileSystem.create write the file even on a
        // first run.
        fileSystem.mkdirs(databaseDir);
        // For example, database "shop" is written to "shop-schema.sql" inside the default database
        // path.
        Path output = new Path(databaseDir, parameter.getDatabaseName() + "-schema.sql");
        // The overwrite flag replaces a file left by an earlier run. try-with-resources closes the
        // stream even when the write throws.
        try (OutputStream stream = fileSystem.create(output, true)) {
            IOUtils.write(ddl, stream, parameter.getFileEncoding());
        }
        LogUtils.info("Dump database schema finished. Database: \"{}\". File: \"{}\"",
                parameter.getDatabaseName(), output);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String buildDdl(DumpParameter parameter) throws Exception {
        ServerMode serverMode = parameter.getDatabase().getServerMode();
        // DbType is looked up from the server mode's enum name together with its version.
        DbType dbType = DbType.valueOf(serverMode.name(), serverMode.getVersion());
        Global global = Global.newInstance().setRetainSchema(false).setWithExtra(true);
        Configure configure = new Configure(global, dbType, parameter.getDatabaseName(),
                parameter.getConnectionKey().getSessionManager(), Sets.newHashSet(),
                parameter.getSequencePolicy());
        // The MySQL branch returns one statement, e.g. "CREATE DATABASE <wrapped name> DEFAULT
        // CHARACTER SET = utf8mb4 DEFAULT COLLATE = utf8mb4_bin;\n", with the name quoted by
        // serverMode.wrapName.
        if (serverMode.isMysqlMode()) {
            ObMySqlMetadataAccessor accessor = new ObMySqlMetadataAccessor(configure);
            accessor.init();
            ObMySqlSchema schema = accessor.querySchema();
            // A missing schema fails with IllegalArgumentException naming the database, so no
            // partial file is written.
            Preconditions.checkArgument(schema != null, "Database metadata was not found: %s",
                    parameter.getDatabaseName());
            return "CREATE DATABASE " + serverMode.wrapName(parameter.getDatabaseName())
                    + " DEFAULT CHARACTER SET = " + schema.getDefaultCharacterSetName()
                    + " DEFAULT COLLATE = " + schema.getDefaultCollationName() + ";\n";
        }

        // The user object type and a white list holding only the database name are put into the
        // configure before the accessor is built and initialized from it.
        configure.getIncludeObjectTypes().add(ObjectType.OBJ_USER.getName());
        configure.getWhiteListMap().put(ObjectType.OBJ_USER,
                Sets.newHashSet(parameter.getDatabaseName()));
        ObOracleMetadataAccessor accessor = new ObOracleMetadataAccessor(configure);
        accessor.init();
        ObOracleSchema schema = accessor.querySchema();
        Map<String, ObOracleObjUser> users = accessor.queryObjUserMapping(schema);
        // The user is looked up by the exact database name. A missing entry fails the dump just
        // like the MySQL branch does.
        ObOracleObjUser user = users.get(parameter.getDatabaseName());
        Preconditions.checkArgument(user != null, "User metadata was not found: %s",
                parameter.getDatabaseName());
        return assemble(user.buildDefinition());
    }

    /**
     * Flattens definitions into one grammar per line: each definition, then its direct
     * sub-definitions. Deeper levels are not visited. For example, [A with children B, C] gives
     * "A\nB\nC\n", and an empty list gives "".
     */
    private static String assemble(List<ObjectDefine> definitions) {
        StringBuilder ddl = new StringBuilder();
        for (ObjectDefine definition : definitions) {
            ddl.append(definition.getObjectGrammar()).append('\n');
            for (ObjectDefine child : definition.getSubObjectDefines()) {
                ddl.append(child.getObjectGrammar()).append('\n');
            }
        }
        return ddl.toString();
    }
}
