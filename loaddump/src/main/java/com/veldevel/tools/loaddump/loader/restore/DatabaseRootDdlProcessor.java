/*
 * Checks the root CREATE DATABASE (MySQL mode) or CREATE USER (Oracle mode) script from a database
 * backup, and rewrites it when the restore plan remaps the namespace. process splits the script
 * into statements with the dump parser. It then parses each statement with the ANTLR grammar for
 * the server mode and walks the tree. The walk records the declared namespace token and, when
 * remapping, edits for every token that names the source database. The script must declare exactly
 * one namespace equal to the plan's source database. Edits are applied from the end of each
 * statement backwards.
 */
package com.veldevel.tools.loaddump.loader.restore;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.loader.remap.RemapOptionParser;
import com.veldevel.tools.loaddump.parser.antlr.obmysql.OBMySQLLexer;
import com.veldevel.tools.loaddump.parser.antlr.obmysql.OBMySQLParser;
import com.veldevel.tools.loaddump.parser.antlr.oboracle.OBOracleLexer;
import com.veldevel.tools.loaddump.parser.antlr.oboracle.OBOracleParser;
import com.veldevel.tools.loaddump.parser.compatilble.SqlText;
import com.veldevel.tools.loaddump.parser.compatilble.mysqldump.MySqlDumpParser;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Guards and rewrites the root database or user DDL from a database backup.
 */
public final class DatabaseRootDdlProcessor {

    private final DatabaseRestorePlan plan;
    private final RemapOptionParser optionParser;

    public DatabaseRootDdlProcessor(DatabaseRestorePlan plan) {
        this.plan = plan;
        this.optionParser = new RemapOptionParser(plan.getServerMode());
    }

    /**
     * Every statement is analyzed even when not remapping, so an unparsable statement or a wrong
     * declared name rejects the whole file. createCount counts CREATE statements across the whole
     * script: zero or two such statements both fail the final check.
     */
    public List<String> process(String ddl) {
        Preconditions.checkArgument(StringUtils.isNotBlank(ddl), "Database schema file is empty");
        List<String> statements = parseStatements(ddl);
        int createCount = 0;
        List<String> rewritten = new ArrayList<>(statements.size());
        for (String statement : statements) {
            StatementAnalysis analysis = analyze(statement);
            if (analysis.createIdentifier != null) {
                createCount++;
                // The name is normalized by identifierValue before comparison, so quoting in the
                // script does not matter to the match.
                String declared = identifierValue(analysis.createIdentifier);
                Preconditions.checkArgument(plan.getSourceDatabase().equals(declared),
                        "Database schema file declares '%s', expected restore source '%s'",
                        declared, plan.getSourceDatabase());
            }
            // Without remapping the trimmed statement is returned unchanged.
            if (plan.isRemap()) {
                rewritten.add(applyEdits(statement, analysis.edits));
            } else {
                rewritten.add(statement);
            }
        }
        Preconditions.checkArgument(createCount == 1,
                "Database schema file must contain exactly one CREATE DATABASE/USER statement, but found %s", createCount);
        return rewritten;
    }

    private List<String> parseStatements(String ddl) {
        // The script is encoded as UTF-8 and the same charset name is passed to the parser, so
        // decoding matches encoding.
        try (MySqlDumpParser parser = MySqlDumpParser.createParser(
                new ByteArrayInputStream(ddl.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8.name(), true, plan.getServerMode())) {
            parser.setCompatibleWith3rd(false);
            List<SqlText> sqlTexts = parser.parseStmt();
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(sqlTexts),
                    "No statements are parsed from database schema file");
            List<String> statements = new ArrayList<>(sqlTexts.size());
            for (SqlText sqlText : sqlTexts) {
                String sql = sqlText.getExecutableSql();
                // Blank statements are dropped and the rest are trimmed. Edit offsets computed
                // later in analyze refer to this trimmed text.
                if (StringUtils.isNotBlank(sql)) {
                    statements.add(sql.trim());
                }
            }
            return statements;
        } catch (Exception e) {
            throw new IllegalArgumentException("Parse database schema file failed: " + e.getMessage(), e);
        }
    }

    /**
     * Parses a single statement with sql_stmt. Default listeners are removed so that lexer and
     * parser errors go only to the shared listener, and any recorded error rejects the statement.
     */
    private StatementAnalysis analyze(String sql) {
        SyntaxErrorListener errorListener = new SyntaxErrorListener();
        ParserRuleContext root;
        if (plan.getServerMode().isOracleMode()) {
            OBOracleLexer lexer = new OBOracleLexer(CharStreams.fromString(sql));
            lexer.removeErrorListeners();
            lexer.addErrorListener(errorListener);
            OBOracleParser parser = new OBOracleParser(new CommonTokenStream(lexer));
            parser.removeErrorListeners();
            parser.addErrorListener(errorListener);
            root = parser.sql_stmt();
        } else {
            OBMySQLLexer lexer = new OBMySQLLexer(CharStreams.fromString(sql));
            lexer.removeErrorListeners();
            lexer.addErrorListener(errorListener);
            OBMySQLParser parser = new OBMySQLParser(new CommonTokenStream(lexer));
            parser.removeErrorListeners();
            parser.addErrorListener(errorListener);
            root = parser.sql_stmt();
        }
        Preconditions.checkArgument(!errorListener.hasErrors,
                "Unsupported statement in database schema file: %s", errorListener.firstError);
        StatementAnalysis analysis = new StatementAnalysis();
        collect(root, analysis);
        return analysis;
    }

    /**
     * Depth-first walk over every node. Matching a rule does not stop the descent into its
     * children. Because of the else-if chain, a CREATE node is never also checked for the remap
     * rules.
     */
    private void collect(ParseTree tree, StatementAnalysis analysis) {
        if (tree instanceof ParserRuleContext) {
            ParserRuleContext context = (ParserRuleContext) tree;
            String rule = ruleName(context);
            if (plan.getServerMode().isMysqlMode() && "create_database_stmt".equals(rule)) {
                ParserRuleContext database = findDirectRule(context, "database_factor");
                registerCreate(database == null ? null : database.getStart(), analysis);
            } else if (plan.getServerMode().isOracleMode() && "create_user_stmt".equals(rule)) {
                ParserRuleContext specification = findDirectRule(context, "user_specification");
                registerCreate(firstUser(specification), analysis);
            } else if (plan.isRemap() && plan.getServerMode().isOracleMode()) {
                if ("alter_user_stmt".equals(rule) || "alter_user_profile_stmt".equals(rule)) {
                    addIfSource(firstUser(findDirectRule(context, "user_with_host_name")), analysis);
                } else if ("grant_user".equals(rule)) {
                    addIfSource(firstUser(context), analysis);
                } else if ("obj_clause".equals(rule)) {
                    List<ParserRuleContext> names = findDirectRules(context, "relation_name");
                    // A lone relation_name is left alone. With two or more, only the first token
                    // of the first name is checked against the source.
                    if (names.size() >= 2) {
                        addIfSource(names.get(0).getStart(), analysis);
                    }
                }
            }
        }
        for (int i = 0; i < tree.getChildCount(); i++) {
            collect(tree.getChild(i), analysis);
        }
    }

    /**
     * identifier is null when the CREATE node lacks the expected child. Only one declaration is
     * allowed per statement; process enforces one across statements.
     */
    private void registerCreate(Token identifier, StatementAnalysis analysis) {
        Preconditions.checkArgument(identifier != null,
                "Database schema CREATE statement has no namespace identifier");
        Preconditions.checkArgument(analysis.createIdentifier == null,
                "Database schema statement contains more than one database/user declaration");
        analysis.createIdentifier = identifier;
        // A declared name that differs from the source gets no edit here; process rejects it
        // afterwards.
        if (plan.isRemap()) {
            addIfSource(identifier, analysis);
        }
    }

    private Token firstUser(ParserRuleContext context) {
        ParserRuleContext user = findDirectRule(context, "user");
        return user == null ? null : user.getStart();
    }

    private void addIfSource(Token token, StatementAnalysis analysis) {
        // ANTLR's stop index is inclusive, so end is stopIndex + 1. For example, a token spanning
        // 12..16 becomes the half-open range [12, 17). The whole token, quotes included, is
        // replaced by plan.targetSqlName().
        if (token != null && plan.getSourceDatabase().equals(identifierValue(token))) {
            analysis.edits.add(new Edit(token.getStartIndex(), token.getStopIndex() + 1, plan.targetSqlName()));
        }
    }

    private String identifierValue(Token token) {
        String text = token.getText();
        // The length check keeps a lone quote character from being treated as a quoted string. For
        // example, 'o''k' becomes o'k before the mode-specific identifier parsing.
        if (text.length() >= 2 && text.charAt(0) == '\'' && text.charAt(text.length() - 1) == '\'') {
            text = text.substring(1, text.length() - 1).replace("''", "'");
        }
        return optionParser.parseIdentifier(text).getValue();
    }

    /**
     * Searches only immediate children and returns the first match. A null context yields null,
     * which lets firstUser accept a missing user_specification.
     */
    private static ParserRuleContext findDirectRule(ParserRuleContext context, String expectedRule) {
        if (context == null) {
            return null;
        }
        for (int i = 0; i < context.getChildCount(); i++) {
            ParseTree child = context.getChild(i);
            if (child instanceof ParserRuleContext && expectedRule.equals(ruleName((ParserRuleContext) child))) {
                return (ParserRuleContext) child;
            }
        }
        return null;
    }

    private static List<ParserRuleContext> findDirectRules(ParserRuleContext context, String expectedRule) {
        List<ParserRuleContext> matches = new ArrayList<>();
        for (int i = 0; i < context.getChildCount(); i++) {
            ParseTree child = context.getChild(i);
            if (child instanceof ParserRuleContext && expectedRule.equals(ruleName((ParserRuleContext) child))) {
                matches.add((ParserRuleContext) child);
            }
        }
        return matches;
    }

    /**
     * Maps a generated context class to its rule name. For example, Create_database_stmtContext
     * drops the Context suffix to give Create_database_stmt, then its first letter is lowercased
     * to give create_database_stmt.
     */
    private static String ruleName(ParserRuleContext context) {
        String name = context.getClass().getSimpleName();
        name = name.substring(0, name.length() - "Context".length());
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static String applyEdits(String sql, List<Edit> edits) {
        // Sorts the caller's list in place by descending start, so replacing later spans first
        // leaves earlier offsets valid even when lengths change.
        edits.sort(Comparator.comparingInt((Edit edit) -> edit.start).reversed());
        StringBuilder result = new StringBuilder(sql);
        int previousStart = sql.length();
        for (Edit edit : edits) {
            // previousStart is the start of the last applied span, so any overlap, identical spans
            // included, fails. For example, in a 30-character statement [20,24) is applied first,
            // then [5,8) passes because 8 <= 20.
            Preconditions.checkArgument(edit.end <= previousStart,
                    "Overlapping namespace edits in database schema file");
            result.replace(edit.start, edit.end, edit.replacement);
            previousStart = edit.start;
        }
        return result.toString();
    }

    /**
     * Per-statement result. createIdentifier stays null when the statement declares nothing.
     */
    private static final class StatementAnalysis {

        private Token createIdentifier;
        private final List<Edit> edits = new ArrayList<>();
    }

    /**
     * Half-open character range [start, end) in one statement, with its replacement text.
     */
    private static final class Edit {

        private final int start;
        private final int end;
        private final String replacement;

        private Edit(int start, int end, String replacement) {
            this.start = start;
            this.end = end;
            this.replacement = replacement;
        }
    }

    /**
     * One instance is shared by lexer and parser, so errors from either reject the statement. Only
     * the first message, formatted as "line L:C msg", is kept.
     */
    private static final class SyntaxErrorListener extends BaseErrorListener {

        private boolean hasErrors;
        private String firstError;

        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                                int charPositionInLine, String msg, RecognitionException e) {
            hasErrors = true;
            if (firstError == null) {
                firstError = "line " + line + ":" + charPositionInLine + " " + msg;
            }
        }
    }
}
