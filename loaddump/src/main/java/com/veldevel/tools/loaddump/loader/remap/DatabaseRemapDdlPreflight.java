/*
 * Runs a pass over database Remap DDL sub-files before loading. Each file is parsed into
 * statements with the dump parser, and every statement is passed through a
 * DatabaseObjectDdlRewriter built from the restore plan. The rewritten statements of all files are
 * handed to that plan in one call at the end. The constructor fails unless the parameter carries a
 * restore plan in Remap mode, so validateAndRewrite can rely on it. Any parse or rewrite failure
 * ends the pass by throwing before the plan is reached, so the plan gets nothing unless every file
 * succeeds.
 */
package com.veldevel.tools.loaddump.loader.remap;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.loader.restore.DatabaseRestorePlan;
import com.veldevel.tools.loaddump.parser.compatilble.SqlText;
import com.veldevel.tools.loaddump.parser.compatilble.mysqldump.MySqlDumpParser;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses, validates and rewrites every database Remap DDL file and caches the rewritten SQL.
 */
public final class DatabaseRemapDdlPreflight {

    private final LoadParameter parameter;
    private final DatabaseRestorePlan plan;
    private final DatabaseObjectDdlRewriter rewriter;

    public DatabaseRemapDdlPreflight(LoadParameter parameter) {
        this.parameter = parameter;
        this.plan = parameter.getDatabaseRestorePlan();
        // Checked once at construction, so a missing or non-Remap plan is reported before any file
        // is opened.
        Preconditions.checkArgument(plan != null && plan.isRemap(),
                "Database Remap plan is not initialized before DDL preprocessing");
        this.rewriter = new DatabaseObjectDdlRewriter(plan);
    }

    public void validateAndRewrite(List<SubFile> subFiles) throws Exception {
        // LinkedHashMap keeps files in input order, keyed by path; a path given twice keeps its
        // first position but holds the later statement list.
        Map<String, List<String>> rewrittenSqlByFile = new LinkedHashMap<>();
        for (SubFile subFile : subFiles) {
            List<String> rewrittenStatements = new ArrayList<>();
            try (MySqlDumpParser parser = MySqlDumpParser.createParser(
                    subFile.openBoundedStream(parameter.getFileEncoding()),
                    parameter.getFileEncoding(),
                    false,
                    parameter.getDatabase().getServerMode())) {
                parser.setCompatibleWith3rd(false);
                List<SqlText> sqlTexts = parser.parseStmt();
                // A file yielding no statements is an error rather than an empty cache entry;
                // because it throws inside the try, the catch below rewraps it with the file
                // details.
                Preconditions.checkArgument(CollectionUtils.isNotEmpty(sqlTexts),
                        "No statements are parsed from database Remap DDL file: %s",
                        subFile.getFilePath());
                for (SqlText sqlText : sqlTexts) {
                    rewrittenStatements.add(rewriter.rewrite(sqlText.getExecutableSql()));
                }
            } catch (Exception ex) {
                // Every failure, including the empty-file check, becomes an
                // IllegalArgumentException naming the file path, object type, object name and
                // root-cause message, with the original kept as the cause.
                throw new IllegalArgumentException("Database Remap DDL preprocessing failed: file="
                        + subFile.getFilePath() + ", objectType=" + subFile.getObjectType()
                        + ", object=" + subFile.getObjectName()
                        + ", reason=" + ExceptionUtils.getRootCauseMessage(ex), ex);
            }
            rewrittenSqlByFile.put(subFile.getFilePath(), rewrittenStatements);
        }
        // Reached only after every file was parsed and rewritten, so the plan receives the
        // complete map in a single call.
        plan.cacheRewrittenSql(rewrittenSqlByFile);
    }

}
