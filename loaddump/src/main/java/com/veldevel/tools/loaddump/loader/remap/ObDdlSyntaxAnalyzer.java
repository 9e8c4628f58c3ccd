/*
 * Parses one Remap DDL statement with the OceanBase ANTLR grammar for the given server mode and
 * extracts where object names occur, with their roles and character offsets. analyze picks the
 * Oracle or MySQL lexer and parser and turns any lexer or parser syntax error into an exception.
 * It then walks the tree with Collector, which records the statement kind and the names found
 * under recognised rule contexts. The result is rejected unless the names required for that
 * statement kind were found. Each IdentifierPart carries its text and a half-open range into the
 * input, so a name can be located in the original SQL by offsets.
 */
package com.veldevel.tools.loaddump.loader.remap;

import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.parser.antlr.obmysql.OBMySQLLexer;
import com.veldevel.tools.loaddump.parser.antlr.obmysql.OBMySQLParser;
import com.veldevel.tools.loaddump.parser.antlr.oboracle.OBOracleLexer;
import com.veldevel.tools.loaddump.parser.antlr.oboracle.OBOracleParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Uses the OceanBase ANTLR grammar to parse Remap DDL only. Every Remap DDL
 * statement is required to be fully supported by this grammar; selected object-name contexts
 * are converted to a small Remap-specific view.
 */
final class ObDdlSyntaxAnalyzer {

    private ObDdlSyntaxAnalyzer() {
    }

    /**
     * Returns a non-null Analysis or throws IllegalArgumentException for a syntax error, an
     * unsupported statement or an unrecognised name shape.
     */
    public static Analysis analyze(String sql, ServerMode serverMode) {
        SyntaxErrorListener errorListener = new SyntaxErrorListener();
        ParseResult parsed;
        if (serverMode.isOracleMode()) {
            parsed = parseOracle(sql, errorListener);
        } else {
            // In MySQL mode the first attempt uses lexer SQL mode 0. If it fails and the text
            // contains a double quote, the statement is parsed again from scratch with mode 1 and
            // a fresh listener, so only the second attempt's errors count.
            parsed = parseMysql(sql, errorListener, 0);
            if (errorListener.hasErrors && sql.indexOf('"') >= 0) {
                errorListener = new SyntaxErrorListener();
                parsed = parseMysql(sql, errorListener, 1);
            }
        }
        // Only the listener of the last attempt is checked, and only its first recorded error goes
        // into the message.
        if (errorListener.hasErrors) {
            throw new IllegalArgumentException(
                    "OceanBase DDL parse failed before Remap execution: " + errorListener.firstError);
        }

        Collector collector = new Collector(parsed.parser);
        collector.visit(parsed.root);
        // A statement that parses but is not one of the recognised kinds, or lacks the names its
        // kind needs, fails here.
        if (!collector.isComplete()) {
            throw new IllegalArgumentException("Unsupported Remap DDL statement; only CREATE TABLE, "
                    + "CREATE INDEX and COMMENT ON TABLE/COLUMN are supported");
        }
        return collector.toAnalysis();
    }

    private static ParseResult parseMysql(String sql, SyntaxErrorListener errorListener, int sqlMode) {
        OBMySQLLexer lexer = new OBMySQLLexer(CharStreams.fromString(sql));
        lexer.setSqlMode(sqlMode);
        // The lexer's default console listener is removed, so lexer errors are collected by
        // errorListener instead of printed.
        lexer.removeErrorListeners();
        lexer.addErrorListener(errorListener);
        CommonTokenStream tokenStream = new CommonTokenStream(lexer);
        OBMySQLParser parser = new OBMySQLParser(tokenStream);
        parser.getInterpreter().clearDFA();
        parser.addErrorListener(errorListener);
        // sql_stmt parses a single statement. ANTLR's default error strategy reports problems to
        // the listeners and recovers instead of throwing, which is why analyze inspects the
        // listener afterwards.
        return new ParseResult(parser, parser.sql_stmt());
    }

    private static ParseResult parseOracle(String sql, SyntaxErrorListener errorListener) {
        OBOracleLexer lexer = new OBOracleLexer(CharStreams.fromString(sql));
        lexer.removeErrorListeners();
        lexer.addErrorListener(errorListener);
        CommonTokenStream tokenStream = new CommonTokenStream(lexer);
        OBOracleParser parser = new OBOracleParser(tokenStream);
        parser.removeErrorListeners();
        parser.addErrorListener(errorListener);
        return new ParseResult(parser, parser.sql_stmt());
    }

    /**
     * PRIMARY_TABLE is the table a CREATE TABLE defines, and INDEX and TABLE come from CREATE
     * INDEX. TABLE also comes from COMMENT ON TABLE. FOREIGN_KEY is a table named in a REFERENCES
     * clause, and COMMENT_COLUMN is the column reference of COMMENT ON COLUMN.
     */
    enum NameRole {
        PRIMARY_TABLE,
        INDEX,
        TABLE,
        FOREIGN_KEY,
        COMMENT_COLUMN
    }

    private enum StatementKind {
        CREATE_TABLE,
        CREATE_INDEX,
        COMMENT
    }

    static final class Analysis {

        private final List<NameOccurrence> names;

        private Analysis(List<NameOccurrence> names) {
            // Copied before wrapping, so later additions to the collector's list do not show
            // through the analysis.
            this.names = Collections.unmodifiableList(new ArrayList<>(names));
        }

        public List<NameOccurrence> getNames() {
            return names;
        }
    }

    /**
     * One name found in the statement: its role plus its parts in child order, for example a
     * database part followed by a relation part for a qualified table.
     */
    static final class NameOccurrence {

        private final NameRole role;
        private final List<IdentifierPart> parts;

        private NameOccurrence(NameRole role, List<IdentifierPart> parts) {
            this.role = role;
            this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
        }

        public NameRole getRole() {
            return role;
        }

        public List<IdentifierPart> getParts() {
            return parts;
        }
    }

    /**
     * Text is the rule context's getText, its tokens concatenated without hidden-channel tokens.
     * start is inclusive and end exclusive, counted in the code-point indices that
     * CharStreams.fromString uses; these equal String indices only when the SQL has no
     * supplementary characters.
     */
    static final class IdentifierPart {

        private final String rawText;
        private final int start;
        private final int end;

        private IdentifierPart(String rawText, int start, int end) {
            this.rawText = rawText;
            this.start = start;
            this.end = end;
        }

        public String getRawText() {
            return rawText;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }

    /**
     * Walks the whole parse tree depth-first, each node before its children. Names accumulate over
     * the walk, and every recognised statement rule overwrites statementKind, so the last one
     * visited decides it.
     */
    private static final class Collector {

        private final Parser parser;
        private final List<NameOccurrence> names = new ArrayList<>();
        /**
         * Null until a recognised statement rule is visited; it stays null for any other
         * statement, which isComplete then rejects.
         */
        private StatementKind statementKind;

        private Collector(Parser parser) {
            this.parser = parser;
        }

        private void visit(ParseTree tree) {
            if (tree instanceof ParserRuleContext) {
                ParserRuleContext context = (ParserRuleContext) tree;
                String rule = ruleName(context);
                if ("create_table_stmt".equals(rule)) {
                    statementKind = StatementKind.CREATE_TABLE;
                    // Only a relation_factor that is a direct child of the statement rule counts;
                    // relation_factor nodes deeper in the statement are not taken as the primary
                    // table.
                    addDirectRule(context, "relation_factor", NameRole.PRIMARY_TABLE);
                } else if ("create_index_stmt".equals(rule)) {
                    statementKind = StatementKind.CREATE_INDEX;
                    // The direct normal_relation_factor child names the index and the direct
                    // relation_factor child names the indexed table.
                    addDirectRule(context, "normal_relation_factor", NameRole.INDEX);
                    addDirectRule(context, "relation_factor", NameRole.TABLE);
                } else if ("set_comment_stmt".equals(rule)) {
                    statementKind = StatementKind.COMMENT;
                    // TABLE and COLUMN are matched case-insensitively against direct terminal
                    // children. If neither is present, no name is recorded and isComplete fails
                    // the statement.
                    if (hasDirectToken(context, "TABLE")) {
                        addDirectRule(context, "normal_relation_factor", NameRole.TABLE);
                    } else if (hasDirectToken(context, "COLUMN")) {
                        addDirectRule(context, "column_definition_ref", NameRole.COMMENT_COLUMN);
                    }
                } else if ("references_clause".equals(rule)) {
                    // A REFERENCES clause anywhere in the tree, such as inside CREATE TABLE,
                    // records its target table. relation_factor is preferred, then
                    // normal_relation_factor; if neither exists, add ignores the null.
                    ParserRuleContext reference = findDirectRule(context, "relation_factor");
                    if (reference == null) {
                        reference = findDirectRule(context, "normal_relation_factor");
                    }
                    add(reference, NameRole.FOREIGN_KEY);
                }
            }

            // Children are visited after the node itself, so a nested references_clause is seen
            // after its enclosing statement rule has set the kind.
            for (int i = 0; i < tree.getChildCount(); i++) {
                visit(tree.getChild(i));
            }
        }

        /**
         * Extra roles such as FOREIGN_KEY never affect the result. For example, CREATE INDEX needs
         * both INDEX and TABLE, while a COMMENT needs either TABLE or COMMENT_COLUMN.
         */
        private boolean isComplete() {
            if (statementKind == null) {
                return false;
            }
            switch (statementKind) {
                case CREATE_TABLE:
                    return contains(NameRole.PRIMARY_TABLE);
                case CREATE_INDEX:
                    return contains(NameRole.INDEX) && contains(NameRole.TABLE);
                case COMMENT:
                    return contains(NameRole.TABLE) || contains(NameRole.COMMENT_COLUMN);
                default:
                    return false;
            }
        }

        private boolean contains(NameRole role) {
            for (NameOccurrence name : names) {
                if (name.role == role) {
                    return true;
                }
            }
            return false;
        }

        private void addDirectRule(ParserRuleContext context, String rule, NameRole role) {
            add(findDirectRule(context, rule), role);
        }

        private void add(ParserRuleContext context, NameRole role) {
            // Contexts without a start or stop token are skipped silently rather than rejected.
            if (context == null || context.getStart() == null || context.getStop() == null) {
                return;
            }
            List<IdentifierPart> parts = extractIdentifierParts(context);
            if (parts.isEmpty()) {
                // A name context that exists but yields no recognised parts is treated as a
                // grammar shape this code does not understand, and fails the whole analysis.
                throw new IllegalArgumentException(
                        "OceanBase grammar produced an unsupported object-name structure: rule="
                                + ruleName(context));
            }
            names.add(new NameOccurrence(role, parts));
        }

        private List<IdentifierPart> extractIdentifierParts(ParserRuleContext context) {
            // A relation_factor is unwrapped to its direct normal_relation_factor child. Without
            // that child, the name is rejected with the dot-prefixed message.
            if ("relation_factor".equals(ruleName(context))) {
                ParserRuleContext normalRelation =
                        findDirectRule(context, "normal_relation_factor");
                if (normalRelation == null) {
                    throw new IllegalArgumentException(
                            "Dot-prefixed object names are unsupported in Remap DDL");
                }
                context = normalRelation;
            }
            List<IdentifierPart> parts = new ArrayList<>();
            for (int i = 0; i < context.getChildCount(); i++) {
                ParseTree child = context.getChild(i);
                if (!(child instanceof ParserRuleContext)) {
                    continue;
                }
                ParserRuleContext childContext = (ParserRuleContext) child;
                String childRule = ruleName(childContext);
                // Only these direct child rules become parts. Separator tokens and other child
                // rules are skipped, so a schema-qualified table gives two parts.
                if ("relation_name".equals(childRule) || "database_factor".equals(childRule)
                        || "column_name".equals(childRule)
                        || "mysql_reserved_keyword".equals(childRule)) {
                    parts.add(toIdentifierPart(childContext));
                }
            }
            return parts;
        }

        private IdentifierPart toIdentifierPart(ParserRuleContext context) {
            int start = context.getStart().getStartIndex();
            // ANTLR stop indices are inclusive; the stored end offset is exclusive.
            int end = context.getStop().getStopIndex() + 1;
            // For a three-character name starting at offset 13, the stop index is 15, so start is
            // 13 and end is 16, and end minus start equals the length.
            return new IdentifierPart(context.getText(), start, end);
        }

        /**
         * Returns the first matching direct child only; grandchildren are never searched.
         */
        private ParserRuleContext findDirectRule(ParserRuleContext context, String expectedRule) {
            for (int i = 0; i < context.getChildCount(); i++) {
                ParseTree child = context.getChild(i);
                if (child instanceof ParserRuleContext
                        && expectedRule.equals(ruleName((ParserRuleContext) child))) {
                    return (ParserRuleContext) child;
                }
            }
            return null;
        }

        private boolean hasDirectToken(ParserRuleContext context, String expectedToken) {
            for (int i = 0; i < context.getChildCount(); i++) {
                ParseTree child = context.getChild(i);
                if (child instanceof TerminalNode
                        && expectedToken.equalsIgnoreCase(child.getText())) {
                    return true;
                }
            }
            return false;
        }

        private String ruleName(ParserRuleContext context) {
            // Rule names come from the parser that built the tree, so the same lookups work for
            // both the MySQL and Oracle grammars.
            return parser.getRuleNames()[context.getRuleIndex()];
        }

        private Analysis toAnalysis() {
            return new Analysis(names);
        }
    }

    /**
     * Keeps the parser with its root so Collector can map rule indices to names for the grammar
     * that was actually used.
     */
    private static final class ParseResult {

        private final Parser parser;
        private final ParserRuleContext root;

        private ParseResult(Parser parser, ParserRuleContext root) {
            this.parser = parser;
            this.root = root;
        }
    }

    /**
     * One instance serves the lexer and parser of a single attempt. It records whether any error
     * occurred and keeps only the first message, formatted as line:column followed by the message.
     */
    private static final class SyntaxErrorListener extends BaseErrorListener {

        private boolean hasErrors;
        private String firstError;

        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol,
                int line, int charPositionInLine, String msg, RecognitionException e) {
            hasErrors = true;
            if (firstError == null) {
                firstError = "line " + line + ":" + charPositionInLine + " " + msg;
            }
        }
    }
}
