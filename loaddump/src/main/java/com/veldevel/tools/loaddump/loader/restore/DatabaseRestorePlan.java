/*
 * Holds the state of one database restore: the source and target identifiers and the validated
 * input directory and schema file. It also keeps the statements to run after the CREATE and a
 * store of rewritten DDL served through RewrittenDdlProvider. forCreate uses one identifier for
 * both sides, and forRemap parses exactly one source:target mapping. validateInputRoot must run
 * before the path getters and isDatabaseSchemaFile return useful values.
 */
package com.veldevel.tools.loaddump.loader.restore;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.RemapOptions;
import com.veldevel.tools.loaddump.loader.remap.RemapObjectId;
import com.veldevel.tools.loaddump.loader.remap.RemapOptionParser;
import com.veldevel.tools.loaddump.loader.remap.RewrittenDdlProvider;
import com.veldevel.tools.loaddump.loader.remap.RewrittenDdlStore;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public final class DatabaseRestorePlan implements RewrittenDdlProvider {

    private final ServerMode serverMode;
    private final RemapObjectId.Identifier sourceDatabase;
    private final RemapObjectId.Identifier targetDatabase;
    /**
     * Both paths stay null until validateInputRoot succeeds.
     */
    private String sourceRootPath;
    private String databaseSchemaFile;
    /**
     * Empty until setPostCreateStatements is called, so callers never see null.
     */
    private List<String> postCreateStatements = Collections.emptyList();
    private final RewrittenDdlStore rewrittenDdl = new RewrittenDdlStore();

    private DatabaseRestorePlan(ServerMode serverMode, RemapObjectId.Identifier sourceDatabase,
            RemapObjectId.Identifier targetDatabase) {
        this.serverMode = serverMode;
        this.sourceDatabase = sourceDatabase;
        this.targetDatabase = targetDatabase;
    }

    /**
     * Source and target are the same identifier, so isRemap returns false for this plan.
     */
    public static DatabaseRestorePlan forCreate(ServerMode serverMode, String targetDatabase) {
        Preconditions.checkArgument(serverMode != null,
                "Server mode is required to restore a database/schema");
        RemapObjectId.Identifier target =
                new RemapOptionParser(serverMode).normalizedIdentifier(targetDatabase);
        return new DatabaseRestorePlan(serverMode, target, target);
    }

    public static DatabaseRestorePlan forRemap(RemapOptions options, ServerMode serverMode,
            String defaultTargetDatabase) {
        Preconditions.checkArgument(options != null, "Remap options must not be null");
        Preconditions.checkArgument(serverMode != null,
                "Server mode is required to parse database Remap options");
        Preconditions.checkArgument(options.hasDatabaseOptions(),
                "--remap-database/--remap-schema requires one source:target mapping");
        Preconditions.checkArgument(!options.hasTableOptions(),
                "Complete database Remap cannot be used with table Remap options");

        RemapOptionParser parser = new RemapOptionParser(serverMode);
        List<RemapOptionParser.Mapping> mappings = parser.parseMappings(
                options.getDatabaseOptions(), "--remap-database/--remap-schema");
        Preconditions.checkArgument(mappings.size() == 1,
                "Database Remap requires exactly one source:target mapping, but found %s", mappings.size());
        RemapOptionParser.Mapping mapping = mappings.get(0);
        RemapObjectId.Identifier source = parser.parseIdentifier(mapping.getSource());
        RemapObjectId.Identifier target = parser.parseIdentifier(mapping.getTarget());
        // The remap target must equal the normalized -D/--database value. With a mapping a:b, -D b
        // passes and -D c fails.
        RemapObjectId.Identifier expectedTarget = parser.normalizedIdentifier(defaultTargetDatabase);
        Preconditions.checkArgument(target.getValue().equals(expectedTarget.getValue()),
                "Database Remap target '%s' must match -D/--database '%s'",
                target.getValue(), expectedTarget.getValue());
        // A mapping to the same name is refused because it would be a plain create.
        Preconditions.checkArgument(!source.getValue().equals(target.getValue()),
                "Database Remap source and target must be different: %s; use --create-database instead",
                source.getValue());
        return new DatabaseRestorePlan(serverMode, source, target);
    }

    /**
     * getFileStatus throws if the path does not exist. The directory name, parsed for the server
     * mode, must equal the source database. For a root of /dump/sales, the schema file expected is
     * /dump/sales/sales-schema.sql. Fields are assigned only after every check passes.
     */
    public synchronized void validateInputRoot(String inputPath, FileSystem fs) throws IOException {
        Preconditions.checkArgument(StringUtils.isNotBlank(inputPath),
                "Complete database restore requires --file-path");
        Preconditions.checkArgument(fs != null,
                "Complete database restore requires an initialized file system");
        Path root = new Path(inputPath);
        FileStatus status = fs.getFileStatus(root);
        Preconditions.checkArgument(status.isDirectory(),
                "Complete database restore requires --file-path to point to a logical database directory: %s", root);
        RemapObjectId.Identifier directoryDatabase =
                new RemapOptionParser(serverMode).pathIdentifier(root.getName());
        Preconditions.checkArgument(sourceDatabase.getValue().equals(directoryDatabase.getValue()),
                "Restore source '%s' must match input directory '%s'",
                sourceDatabase.getValue(), root.getName());
        Path schemaFile = new Path(root, root.getName() + "-schema.sql");
        Preconditions.checkArgument(fs.exists(schemaFile) && fs.getFileStatus(schemaFile).isFile(),
                "Database schema file is missing: %s", schemaFile);
        this.sourceRootPath = root.toString();
        this.databaseSchemaFile = schemaFile.toString();
    }

    /**
     * Compares only the URI path parts, so the same file written with and without a scheme still
     * matches. It returns false before validateInputRoot or for a null path.
     */
    public boolean isDatabaseSchemaFile(Path path) {
        return path != null && databaseSchemaFile != null
                && new Path(databaseSchemaFile).toUri().getPath().equals(path.toUri().getPath());
    }

    /**
     * Compares the identifiers' values only.
     */
    public boolean isRemap() {
        return !sourceDatabase.getValue().equals(targetDatabase.getValue());
    }

    public ServerMode getServerMode() {
        return serverMode;
    }

    public String getSourceDatabase() {
        return sourceDatabase.getValue();
    }

    public String getTargetDatabase() {
        return targetDatabase.getValue();
    }

    public String getSourceRootPath() {
        return sourceRootPath;
    }

    public String getDatabaseSchemaFile() {
        return databaseSchemaFile;
    }

    /**
     * Renders the identifier as SQL text for the server mode, as used in the Oracle session's
     * current-schema statement.
     */
    public String sourceSqlName() {
        return sourceDatabase.toSql(serverMode);
    }

    public String targetSqlName() {
        return targetDatabase.toSql(serverMode);
    }

    /**
     * Copies into an unmodifiable list, so a subList view or later changes by the caller do not
     * affect the plan.
     */
    public synchronized void setPostCreateStatements(List<String> statements) {
        this.postCreateStatements = Collections.unmodifiableList(new ArrayList<>(statements));
    }

    public List<String> getPostCreateStatements() {
        return postCreateStatements;
    }

    /**
     * Publishes rewritten statements keyed by file. getRewrittenSql later looks them up by file
     * path and statement index.
     */
    public void cacheRewrittenSql(Map<String, List<String>> statementsByFile) {
        rewrittenDdl.publish(statementsByFile);
    }

    @Override
    public String getRewrittenSql(String filePath, int statementIndex) {
        return rewrittenDdl.getRewrittenSql(filePath, statementIndex);
    }
}
