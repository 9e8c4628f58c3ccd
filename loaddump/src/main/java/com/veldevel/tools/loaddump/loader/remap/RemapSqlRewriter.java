/*
 * Rewrites the object names in one DDL statement so they point at their remapped targets. rewrite
 * has ObDdlSyntaxAnalyzer report each name with its role, and rewriteAnalyzed turns each
 * occurrence into text edits using the plan's routing. applyEdits then splices all edits into the
 * original text in one pass. Names that refer to the dumped table itself are checked against the
 * file's source id, foreign-key targets are collected for the caller's cycle check, and text
 * outside the reported names is never touched.
 */
package com.veldevel.tools.loaddump.loader.remap;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.enums.ServerMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Rewrites only physical object-name role occurrences reported by the DDL parser.
 */
public final class RemapSqlRewriter {

    private final RemapPlan plan;
    private final ServerMode serverMode;
    private final RemapOptionParser optionParser;

    public RemapSqlRewriter(RemapPlan plan) {
        this.plan = plan;
        this.serverMode = plan.getServerMode();
        // One parser with the plan's server mode, reused for every identifier.
        this.optionParser = new RemapOptionParser(serverMode);
    }

    /**
     * Rewrites one import statement and returns the tables it references through foreign keys.
     */
    public RewriteResult rewrite(String sql, RemapObjectId fileSource, RemapObjectId fileTarget) {
        // fileSource is the table id taken from the dump path and fileTarget is where that table
        // goes; unqualified names in the statement default to fileSource's schema.
        ObDdlSyntaxAnalyzer.Analysis analysis = ObDdlSyntaxAnalyzer.analyze(sql, serverMode);
        List<Edit> edits = new ArrayList<>();
        Set<RemapObjectId> foreignKeys = new LinkedHashSet<>();
        rewriteAnalyzed(analysis, fileSource, fileTarget, edits, foreignKeys);
        return new RewriteResult(applyEdits(sql, edits), foreignKeys);
    }

    private void rewriteAnalyzed(ObDdlSyntaxAnalyzer.Analysis analysis,
            RemapObjectId fileSource, RemapObjectId fileTarget, List<Edit> edits,
            Set<RemapObjectId> foreignKeys) {
        for (ObDdlSyntaxAnalyzer.NameOccurrence occurrence : analysis.getNames()) {
            switch (occurrence.getRole()) {
                // The statement's own table must be the file's table, and it is routed to
                // fileTarget as given by the caller.
                case PRIMARY_TABLE:
                    validatePrimaryObject(occurrence.getParts(), fileSource);
                    addObjectEdits(edits, occurrence.getParts(), fileSource, fileTarget);
                    break;
                case INDEX:
                    rewriteOwnedDeclaration(occurrence, fileSource, edits);
                    break;
                case TABLE:
                    // Other TABLE references must also be the file's table, then they go through
                    // the plan's routing.
                    rewriteTableName(occurrence, validatePrimaryObject(occurrence.getParts(), fileSource),
                            edits, null);
                    break;
                case FOREIGN_KEY:
                    // Foreign-key references may name any table, so they are not checked against
                    // the file; each one is recorded in foreignKeys.
                    rewriteTableName(occurrence, toObjectId(occurrence.getParts(), fileSource.getSchema()),
                            edits, foreignKeys);
                    break;
                case COMMENT_COLUMN:
                    rewriteCommentColumn(occurrence, fileSource, edits);
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Unsupported Remap identifier role: " + occurrence.getRole());
            }
        }
    }

    /**
     * Owned declarations such as indexes keep their name and move to the default target schema.
     */
    private void rewriteOwnedDeclaration(ObDdlSyntaxAnalyzer.NameOccurrence name,
            RemapObjectId fileSource, List<Edit> edits) {
        List<ObDdlSyntaxAnalyzer.IdentifierPart> parts = name.getParts();
        RemapObjectId source = toObjectId(parts, fileSource.getSchema());
        RemapObjectId target = plan.routeOwnedObject(source);
        addObjectEdits(edits, parts, source, target);
    }

    private void rewriteCommentColumn(ObDdlSyntaxAnalyzer.NameOccurrence columnName,
            RemapObjectId fileSource, List<Edit> edits) {
        List<ObDdlSyntaxAnalyzer.IdentifierPart> parts = columnName.getParts();
        Preconditions.checkArgument(parts.size() >= 2,
                "COMMENT ON COLUMN must contain a table and column name");
        // The last part is the column and stays as it is; only the table prefix of one or two
        // parts is validated and rerouted.
        List<ObDdlSyntaxAnalyzer.IdentifierPart> tableName = parts.subList(0, parts.size() - 1);
        RemapObjectId source = validatePrimaryObject(tableName, fileSource);
        RemapObjectId target = plan.routeTable(source);
        addObjectEdits(edits, tableName, source, target);
    }

    private void rewriteTableName(ObDdlSyntaxAnalyzer.NameOccurrence name, RemapObjectId source,
            List<Edit> edits, Set<RemapObjectId> referencedSources) {
        if (referencedSources != null) {
            referencedSources.add(source);
        }
        RemapObjectId target = plan.routeTable(source);
        addObjectEdits(edits, name.getParts(), source, target);
    }

    /**
     * The parser extracts identity, but native obdumper path is still the authoritative location
     * for source selection and rule lookup.
     */
    private RemapObjectId validatePrimaryObject(List<ObDdlSyntaxAnalyzer.IdentifierPart> parts,
            RemapObjectId expectedSource) {
        // Comparison is on parsed identifiers, so an unqualified name in the DDL matches because
        // it takes the path's schema.
        RemapObjectId parsed = toObjectId(parts, expectedSource.getSchema());
        Preconditions.checkArgument(parsed.equals(expectedSource),
                "DDL object identity does not match native dump path: path=%s, ddl=%s",
                expectedSource, parsed);
        return parsed;
    }

    private void addObjectEdits(List<Edit> edits,
            List<ObDdlSyntaxAnalyzer.IdentifierPart> parts, RemapObjectId source,
            RemapObjectId target) {
        // An unchanged object adds no edit, so statements whose names need no remapping come back
        // unaltered.
        if (source.equals(target)) {
            return;
        }
        Preconditions.checkArgument(parts.size() == 1 || parts.size() == 2,
                "Expected [schema.]object identifier but grammar returned %s parts", parts.size());
        if (parts.size() == 1) {
            // A bare name is replaced by the SQL form of the whole target id.
            addPartEdit(edits, parts.get(0), target.toSql(serverMode));
            return;
        }
        // Schema and object parts are edited independently.
        addPartEdit(edits, parts.get(0), target.getSchema().toSql(serverMode));
        addPartEdit(edits, parts.get(1), target.getObjectName().toSql(serverMode));
    }

    private static void addPartEdit(List<Edit> edits,
            ObDdlSyntaxAnalyzer.IdentifierPart part, String replacement) {
        // Skipping a replacement equal to the raw text keeps quoting and spelling that already
        // match.
        if (!part.getRawText().equals(replacement)) {
            edits.add(new Edit(part.getStart(), part.getEnd(), replacement));
        }
    }

    private RemapObjectId toObjectId(List<ObDdlSyntaxAnalyzer.IdentifierPart> parts,
            RemapObjectId.Identifier defaultSchema) {
        Preconditions.checkArgument(parts.size() == 1 || parts.size() == 2,
                "Expected [schema.]object identifier but grammar returned %s parts", parts.size());
        RemapObjectId.Identifier schema = defaultSchema;
        if (parts.size() == 2) {
            // A two-part name overrides the default schema with its own first part.
            schema = optionParser.parseIdentifier(parts.get(0).getRawText());
        }
        RemapObjectId.Identifier name = optionParser.parseIdentifier(parts.get(parts.size() - 1).getRawText());
        return new RemapObjectId(schema, name);
    }

    private static String applyEdits(String sql, List<Edit> edits) {
        if (edits.isEmpty()) {
            return sql;
        }
        // Edits are applied from the end of the text backwards, so each replacement leaves the
        // offsets of earlier edits valid. With edits at [7,10) and [20,25), the second is applied
        // first. An edit whose end passes the start of the one applied before it, such as [5,12)
        // after [10,15), is rejected as overlapping.
        edits.sort(Comparator.comparingInt((Edit edit) -> edit.start).reversed());
        int previousStart = sql.length();
        StringBuilder result = new StringBuilder(sql);
        for (Edit edit : edits) {
            Preconditions.checkArgument(edit.end <= previousStart,
                    "Overlapping object-name edits while rewriting DDL");
            result.replace(edit.start, edit.end, edit.replacement);
            previousStart = edit.start;
        }
        return result.toString();
    }

    public static final class RewriteResult {

        private final String sql;
        private final Set<RemapObjectId> referencedTables;

        private RewriteResult(String sql, Set<RemapObjectId> referencedTables) {
            this.sql = sql;
            // Copied into an unmodifiable set that keeps first-seen order.
            this.referencedTables = Collections.unmodifiableSet(new LinkedHashSet<>(referencedTables));
        }

        public String getSql() {
            return sql;
        }

        public Set<RemapObjectId> getReferencedTables() {
            return referencedTables;
        }
    }

    private static final class Edit {

        /**
         * Character offsets into the original statement; end is exclusive, as
         * StringBuilder.replace uses it.
         */
        private final int start;
        private final int end;
        private final String replacement;

        private Edit(int start, int end, String replacement) {
            this.start = start;
            this.end = end;
            this.replacement = replacement;
        }
    }
}
