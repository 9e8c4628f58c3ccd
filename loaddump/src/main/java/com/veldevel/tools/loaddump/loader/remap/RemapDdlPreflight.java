/*
 * Preprocesses Remap table DDL sub-files before loading. For each file it requires source and
 * target object ids and a TABLE object type, then parses the file into statements. Each supported
 * statement is rewritten by RemapSqlRewriter for that source and target, and the tables each file
 * references are collected per source. After all files are processed, the plan's circular foreign
 * key validation gets the dependency map, and only then are the rewritten statements cached.
 */
package com.veldevel.tools.loaddump.loader.remap;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.parser.compatilble.SqlText;
import com.veldevel.tools.loaddump.parser.compatilble.mysqldump.MySqlDumpParser;
import com.veldevel.tools.loaddump.resource.ResourceV2;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Validates every Remap DDL file, checks foreign keys for cycles and caches the rewritten SQL.
 */
public final class RemapDdlPreflight {

    private final LoadParameter parameter;
    private final RemapPlan plan;
    private final RemapSqlRewriter rewriter;

    public RemapDdlPreflight(LoadParameter parameter) {
        this.parameter = parameter;
        this.plan = parameter.getRemapPlan();
        this.rewriter = new RemapSqlRewriter(plan);
    }

    public void validateAndRewrite(List<SubFile> subFiles) throws Exception {
        // Keyed by source id. RemapObjectId equality compares schema and name values, so two files
        // with the same source share one entry holding the later file's set.
        Map<RemapObjectId, Set<RemapObjectId>> dependencies = new LinkedHashMap<>();
        Map<String, List<String>> rewrittenSqlByFile = new LinkedHashMap<>();

        for (SubFile subFile : subFiles) {
            ResourceV2 resource = subFile.getResource();
            // These checks throw before the try, so their failures are not wrapped with the file
            // context the catch adds.
            Preconditions.checkArgument(resource.getSourceObjectId() != null
                            && resource.getTargetObjectId() != null,
                    "Remap source identity is missing for DDL file: %s", subFile.getFilePath());
            ObjectType objectType = ObjectType.valueOfName(subFile.getObjectType());
            // Any object type other than TABLE fails the whole pass.
            Preconditions.checkArgument(objectType == ObjectType.TABLE,
                    "Remap DDL preprocessing only supports native TABLE files: objectType=%s",
                    objectType);

            RemapObjectId source = resource.getSourceObjectId();
            RemapObjectId target = resource.getTargetObjectId();
            List<String> rewrittenStatements = new ArrayList<>();
            // LinkedHashSet drops repeated references from several statements while keeping
            // first-seen order.
            Set<RemapObjectId> fileDependencies = new LinkedHashSet<>();

            try (MySqlDumpParser parser = MySqlDumpParser.createParser(
                    subFile.openBoundedStream(parameter.getFileEncoding()),
                    parameter.getFileEncoding(),
                    false,
                    parameter.getDatabase().getServerMode())) {
                parser.setCompatibleWith3rd(false);
                List<SqlText> sqlTexts = parser.parseStmt();
                Preconditions.checkArgument(CollectionUtils.isNotEmpty(sqlTexts),
                        "No statements are parsed from Remap DDL file: %s", subFile.getFilePath());
                for (SqlText sqlText : sqlTexts) {
                    // Unsupported statements contribute no dependencies for the file.
                    if (!sqlText.isSupported()) {
                        // Statements the dump parser does not support are kept unchanged.
                        rewrittenStatements.add(sqlText.getExecutableSql());
                        continue;
                    }
                    RemapSqlRewriter.RewriteResult result =
                            rewriter.rewrite(sqlText.getExecutableSql(), source, target);
                    rewrittenStatements.add(result.getSql());
                    // References from every statement of the file are merged into the one set
                    // recorded for the file's source.
                    fileDependencies.addAll(result.getReferencedTables());
                }
            } catch (Exception ex) {
                // Wraps parse, empty-file and rewrite failures with the file path, source and
                // target; source and target are declared before the try so they are in scope here.
                throw new IllegalArgumentException("Remap DDL preprocessing failed: file="
                        + subFile.getFilePath() + ", source=" + source + ", target=" + target
                        + ", reason=" + ExceptionUtils.getRootCauseMessage(ex), ex);
            }
            rewrittenSqlByFile.put(subFile.getFilePath(), rewrittenStatements);
            // Recorded even when empty, so every processed source appears in the map given to the
            // cycle check.
            dependencies.put(source, fileDependencies);
        }

        plan.validateNoCircularForeignKeys(dependencies);
        plan.cacheRewrittenSql(rewrittenSqlByFile);
    }

}
