/*
 * Rewrites every owner qualifier in one DDL statement that names the plan's source database,
 * replacing it with the plan's target SQL name. The statement is parsed with the server mode's
 * OceanBase grammars, trying the ordinary SQL grammar first and the PL grammar after it. A
 * collector then walks the parse tree, checks the rules that can carry an owner part, and records
 * each owner token as a character-range edit. For PL parses, the recorded per-subtree offsets map
 * token positions in forwarded text back to the original statement. Edits are applied from the end
 * of the string backwards, and any overlap is rejected.
 */
package com.veldevel.tools.loaddump.loader.remap;

import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.loader.restore.DatabaseRestorePlan;
import com.veldevel.tools.loaddump.parser.antlr.obmysql.OBMySQLLexer;
import com.veldevel.tools.loaddump.parser.antlr.obmysql.OBMySQLParser;
import com.veldevel.tools.loaddump.parser.antlr.oboracle.OBOracleLexer;
import com.veldevel.tools.loaddump.parser.antlr.oboracle.OBOracleParser;
import com.veldevel.tools.sqlparser.obmysql.PLLexer;
import com.veldevel.tools.sqlparser.obmysql.PLParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Rewrites references to the source database in DDL statements.
 *
 * <p>Owner candidates are taken from the OceanBase grammar of the server mode, so
 * comments and string literals do not influence the output. Edits are applied to the
 * original statement text by source position.</p>
 */
public final class DatabaseObjectDdlRewriter {

    /**
     * Supplies the server mode, the source database to match and the replacement text for every
     * edit.
     */
    private final DatabaseRestorePlan plan;
    private final ServerMode serverMode;
    /**
     * Turns raw identifier token text into the value compared with the source database, and throws
     * IllegalArgumentException for text it does not accept.
     */
    private final RemapOptionParser optionParser;

    /**
     * The server mode is read once here, so the grammar family and the mode-gated rule checks stay
     * fixed for this instance.
     */
    public DatabaseObjectDdlRewriter(DatabaseRestorePlan plan) {
        this.plan = plan;
        this.serverMode = plan.getServerMode();
        this.optionParser = new RemapOptionParser(serverMode);
    }

    /** Replaces source-database qualifiers in the statement with the target database name. */
    public String rewrite(String sql) {
        // Null means that every grammar attempt for this mode reported a syntax error or failed.
        ParseResult parseResult = parse(sql);
        if (parseResult == null) {
            throw new IllegalArgumentException("Database Remap cannot safely rewrite a DDL statement "
                    + "unsupported by the " + serverMode + " grammar");
        }
        // The collector needs the resolver from this parse, because PL parses shift the token
        // positions of forwarded subtrees.
        SyntaxCollector collector = new SyntaxCollector(parseResult.positionResolver);
        collector.collect(parseResult.root);
        // When no owner matched, the input string is returned unchanged.
        return applyEdits(sql, collector.getEdits());
    }

    /**
     * Oracle mode tries the SQL grammar and then the PL grammar, while MySQL mode tries up to two
     * lexer modes before falling back to PL. The first attempt without errors wins.
     */
    private ParseResult parse(String sql) {
        if (serverMode.isOracleMode()) {
            ParseResult ordinary = parseOracle(sql);
            return ordinary == null ? parseOraclePl(sql) : ordinary;
        }
        // Lexer SQL mode 0 is tried first, and a statement with no double quote never gets a
        // second ordinary attempt.
        ParseResult ordinary = parseMysql(sql, 0);
        if (ordinary == null && sql.indexOf('"') >= 0) {
            // Double quotes may be quoted identifiers; retry with the lexer's other SQL mode.
            ordinary = parseMysql(sql, 1);
        }
        // Routine bodies and other PL-only statements reach the PL grammar only after the ordinary
        // grammar rejected them.
        return ordinary == null ? parseMysqlPl(sql) : ordinary;
    }

    /**
     * Parses one sql_stmt with the given lexer SQL mode. The default ANTLR console listeners are
     * replaced by a shared recording listener, so any lexer or parser error turns the result into
     * null rather than a partial tree.
     */
    private ParseResult parseMysql(String sql, int lexerMode) {
        SyntaxErrorListener errorListener = new SyntaxErrorListener();
        OBMySQLLexer lexer = new OBMySQLLexer(CharStreams.fromString(sql));
        lexer.setSqlMode(lexerMode);
        lexer.removeErrorListeners();
        lexer.addErrorListener(errorListener);
        CommonTokenStream tokenStream = new CommonTokenStream(lexer);
        OBMySQLParser parser = new OBMySQLParser(tokenStream);
        parser.removeErrorListeners();
        parser.addErrorListener(errorListener);
        ParserRuleContext root = parser.sql_stmt();
        // An ordinary parse reads the original text directly, so token indexes already are
        // positions in sql.
        return errorListener.hasErrors ? null : ParseResult.direct(tokenStream, root);
    }

    /**
     * Same steps as the MySQL parse but with the Oracle grammar. There is no lexer mode to set.
     */
    private ParseResult parseOracle(String sql) {
        SyntaxErrorListener errorListener = new SyntaxErrorListener();
        OBOracleLexer lexer = new OBOracleLexer(CharStreams.fromString(sql));
        lexer.removeErrorListeners();
        lexer.addErrorListener(errorListener);
        CommonTokenStream tokenStream = new CommonTokenStream(lexer);
        OBOracleParser parser = new OBOracleParser(tokenStream);
        parser.removeErrorListeners();
        parser.addErrorListener(errorListener);
        ParserRuleContext root = parser.sql_stmt();
        return errorListener.hasErrors ? null : ParseResult.direct(tokenStream, root);
    }

    /**
     * The PL parser reads the DEFINER-masked text, which has the same length as sql, so token
     * indexes still match the original. Any RuntimeException from lexing, parsing or forwarding
     * becomes null, and the caller then reports the statement as unsupported.
     */
    private ParseResult parseMysqlPl(String sql) {
        try {
            SyntaxErrorListener errorListener = new SyntaxErrorListener();
            String parseSql = maskMysqlDefiner(sql);
            PLLexer lexer = new PLLexer(CharStreams.fromString(parseSql));
            lexer.removeErrorListeners();
            lexer.addErrorListener(errorListener);
            CommonTokenStream tokenStream = new CommonTokenStream(lexer);
            PositionAwareMysqlPlParser parser = new PositionAwareMysqlPlParser(tokenStream);
            parser.removeErrorListeners();
            parser.addErrorListener(errorListener);
            PLParser.Stmt_blockContext context = parser.stmt_block();
            // Forwarded offsets come from the parser only after stmt_block has run, because they
            // are recorded during forwarding.
            return errorListener.hasErrors
                    ? null
                    : ParseResult.forwarded(tokenStream, context, parser.getForwardedOffsets());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Oracle PL is parsed from the unmodified text, with no DEFINER masking.
     */
    private ParseResult parseOraclePl(String sql) {
        try {
            SyntaxErrorListener errorListener = new SyntaxErrorListener();
            com.veldevel.tools.sqlparser.oboracle.PLLexer lexer =
                    new com.veldevel.tools.sqlparser.oboracle.PLLexer(CharStreams.fromString(sql));
            lexer.removeErrorListeners();
            lexer.addErrorListener(errorListener);
            CommonTokenStream tokenStream = new CommonTokenStream(lexer);
            PositionAwareOraclePlParser parser = new PositionAwareOraclePlParser(tokenStream);
            parser.removeErrorListeners();
            parser.addErrorListener(errorListener);
            com.veldevel.tools.sqlparser.oboracle.PLParser.Pl_entry_stmt_listContext context =
                    parser.pl_entry_stmt_list();
            return errorListener.hasErrors
                    ? null
                    : ParseResult.forwarded(tokenStream, context, parser.getForwardedOffsets());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Blanks out the DEFINER clause of a routine header so the PL parser can read it.
     * Line breaks are kept and every other character becomes a space, so source
     * positions stay the same.
     */
    private static String maskMysqlDefiner(String sql) {
        // This lexer keeps its default error listeners, and only default-channel tokens before EOF
        // are inspected, so hidden-channel tokens do not affect the header check.
        PLLexer lexer = new PLLexer(CharStreams.fromString(sql));
        CommonTokenStream tokenStream = new CommonTokenStream(lexer);
        tokenStream.fill();
        List<Token> tokens = new ArrayList<>();
        for (Token token : tokenStream.getTokens()) {
            if (token.getChannel() == Token.DEFAULT_CHANNEL && token.getType() != Token.EOF) {
                tokens.add(token);
            }
        }
        // The header is CREATE DEFINER, followed later by the routine keyword FUNCTION or PROCEDURE.
        if (tokens.size() < 3 || tokens.get(0).getType() != PLLexer.CREATE
                || tokens.get(1).getType() != PLLexer.DEFINER) {
            return sql;
        }

        Token routineType = null;
        // The first FUNCTION or PROCEDURE after DEFINER ends the masked range. Without one,
        // nothing is masked.
        for (int i = 2; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            if (token.getType() == PLLexer.FUNCTION
                    || token.getType() == PLLexer.PROCEDURE) {
                routineType = token;
                break;
            }
        }
        if (routineType == null) {
            return sql;
        }

        StringBuilder parseSql = new StringBuilder(sql);
        // The range runs from the start of DEFINER up to, but not including, the routine keyword.
        // For "CREATE DEFINER = x PROCEDURE p()" the result is "CREATE" followed by spaces and
        // then "PROCEDURE p()", at unchanged positions.
        for (int i = tokens.get(1).getStartIndex(); i < routineType.getStartIndex(); i++) {
            char ch = parseSql.charAt(i);
            if (ch != '\n' && ch != '\r') {
                parseSql.setCharAt(i, ' ');
            }
        }
        return parseSql.toString();
    }

    /**
     * Counts dot-separated parts starting at index: each "." followed by an identifier candidate
     * adds one. For tokens [a, ., b, ., c] from 0 the count is 3. For [a, ., 'x'] it stays 1,
     * because a quoted literal does not count as a part.
     */
    private static int qualifiedPartCount(List<Token> tokens, int index) {
        int partCount = 1;
        for (int i = index + 1;
                i + 1 < tokens.size() && ".".equals(tokens.get(i).getText())
                        && isIdentifierCandidate(tokens.get(i + 1).getText());
                i += 2) {
            partCount++;
        }
        return partCount;
    }

    /**
     * A match requires the parsed value of the token to equal the source database exactly. Text
     * the option parser rejects never matches.
     */
    private boolean isSourceIdentifier(Token token) {
        try {
            return plan.getSourceDatabase().equals(optionParser.parseIdentifier(token.getText()).getValue());
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Rejects null, empty text and single-quoted string literals, so a literal after a dot does
     * not extend a qualified name.
     */
    private static boolean isIdentifierCandidate(String text) {
        return text != null && !text.isEmpty() && text.charAt(0) != '\'';
    }

    /**
     * Sorting by descending start means each replacement changes only text to its right, which has
     * already been edited. Earlier start offsets therefore stay valid. For edits [10,13) and
     * [2,5), the edit at 10 is applied first.
     */
    private static String applyEdits(String sql, List<Edit> edits) {
        if (edits.isEmpty()) {
            return sql;
        }
        // The list passed in is sorted in place.
        edits.sort(Comparator.comparingInt((Edit edit) -> edit.start).reversed());
        StringBuilder result = new StringBuilder(sql);
        int previousStart = sql.length();
        for (Edit edit : edits) {
            // An edit ending past the start of the edit applied just before it overlaps that edit.
            // Two edits of the same non-empty token also trip this check and throw.
            if (edit.end > previousStart) {
                throw new IllegalArgumentException("Overlapping database qualifier edits while rewriting DDL");
            }
            result.replace(edit.start, edit.end, edit.replacement);
            previousStart = edit.start;
        }
        return result.toString();
    }

    /** Records whether the lexer or parser reported a syntax error. */
    private static final class SyntaxErrorListener extends BaseErrorListener {

        /**
         * Never reset, so each parse attempt creates its own listener.
         */
        private boolean hasErrors;

        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                int charPositionInLine, String msg, RecognitionException e) {
            hasErrors = true;
        }
    }

    /**
     * Pairs a parse-tree root with the resolver that converts that tree's token indexes into
     * positions in the original statement.
     */
    private static final class ParseResult {

        private final ParserRuleContext root;
        private final PositionResolver positionResolver;

        private ParseResult(ParserRuleContext root, PositionResolver positionResolver) {
            this.root = root;
            this.positionResolver = positionResolver;
        }

        /**
         * Every context maps with offset zero. The token stream is filled before it is handed on.
         */
        private static ParseResult direct(CommonTokenStream tokenStream, ParserRuleContext root) {
            tokenStream.fill();
            return new ParseResult(root, context -> 0);
        }

        private static ParseResult forwarded(CommonTokenStream tokenStream, ParserRuleContext root,
                Map<ParserRuleContext, Integer> forwardedOffsets) {
            tokenStream.fill();
            return new ParseResult(root, context -> forwardedOffset(context, forwardedOffsets));
        }

        /**
         * Walks from the context up through its ancestors and returns the offset of the nearest
         * recorded forwarded root. A context outside every forwarded subtree gets zero. The map is
         * keyed by object identity.
         */
        private static int forwardedOffset(ParserRuleContext context,
                Map<ParserRuleContext, Integer> forwardedOffsets) {
            ParseTree current = context;
            while (current instanceof ParserRuleContext) {
                ParserRuleContext currentContext = (ParserRuleContext) current;
                Integer offset = forwardedOffsets.get(currentContext);
                if (offset != null) {
                    return offset;
                }
                current = current.getParent();
            }
            return 0;
        }
    }

    /** Records the source offsets of subtrees that the PL parser parses from forwarded text. */
    private static final class PositionAwareMysqlPlParser extends PLParser {

        /**
         * Keyed by identity, so each forwarded subtree instance gets its own entry.
         */
        private final Map<ParserRuleContext, Integer> forwardedOffsets = new IdentityHashMap<>();

        private PositionAwareMysqlPlParser(CommonTokenStream tokenStream) {
            super(tokenStream);
        }

        /**
         * The first token's source index is read before forwarding starts. Afterwards, every rule
         * child of the context is recorded against it.
         */
        @Override
        public void ForwardSQL(ParserRuleContext context, String functionName)
                throws RecognitionException {
            int sourceStart = context.getStart().getStartIndex();
            super.ForwardSQL(context, functionName);
            rememberForwardedRoot(context, sourceStart);
        }

        @Override
        public void ForwardExpr(ParserRuleContext context, String functionName)
                throws RecognitionException {
            int sourceStart = context.getStart().getStartIndex();
            super.ForwardExpr(context, functionName);
            rememberForwardedRoot(context, sourceStart);
        }

        /**
         * Offset equals the source start minus the child's own first-token index. For a source
         * start of 40 and a child starting at 0, tokens in that child shift by 40, so index 7 maps
         * to 47.
         */
        private void rememberForwardedRoot(ParserRuleContext source, int sourceStart) {
            for (int i = 0; i < source.getChildCount(); i++) {
                ParseTree child = source.getChild(i);
                if (child instanceof ParserRuleContext) {
                    ParserRuleContext forwarded = (ParserRuleContext) child;
                    forwardedOffsets.put(forwarded,
                            sourceStart - forwarded.getStart().getStartIndex());
                }
            }
        }

        private Map<ParserRuleContext, Integer> getForwardedOffsets() {
            return forwardedOffsets;
        }
    }

    /** Records Oracle PL forwarded subtrees with the same source offsets. */
    private static final class PositionAwareOraclePlParser
            extends com.veldevel.tools.sqlparser.oboracle.PLParser {

        private final Map<ParserRuleContext, Integer> forwardedOffsets = new IdentityHashMap<>();

        private PositionAwareOraclePlParser(CommonTokenStream tokenStream) {
            super(tokenStream);
        }

        @Override
        public void ForwardSQL(ParserRuleContext context, String functionName)
                throws RecognitionException {
            int sourceStart = context.getStart().getStartIndex();
            super.ForwardSQL(context, functionName);
            rememberForwardedRoot(context, sourceStart);
        }

        @Override
        public void ForwardExpr(ParserRuleContext context, String functionName)
                throws RecognitionException {
            int sourceStart = context.getStart().getStartIndex();
            super.ForwardExpr(context, functionName);
            rememberForwardedRoot(context, sourceStart);
        }

        /**
         * Each rule child's offset is the source start minus its first-token index, just as in the
         * MySQL PL parser.
         */
        private void rememberForwardedRoot(ParserRuleContext source, int sourceStart) {
            for (int i = 0; i < source.getChildCount(); i++) {
                ParseTree child = source.getChild(i);
                if (child instanceof ParserRuleContext) {
                    ParserRuleContext forwarded = (ParserRuleContext) child;
                    forwardedOffsets.put(forwarded,
                            sourceStart - forwarded.getStart().getStartIndex());
                }
            }
        }

        private Map<ParserRuleContext, Integer> getForwardedOffsets() {
            return forwardedOffsets;
        }
    }

    /**
     * Inner class, because matching relies on the plan, server mode and option parser of the
     * enclosing rewriter. Edits build up in tree-walk order, and shadow-name sets are cached per
     * scope.
     */
    private final class SyntaxCollector {

        /**
         * Cache of table names declared through tbl_name in each query scope. Oracle three-part
         * references starting with one of these names are left alone.
         */
        private final Map<ParserRuleContext, Set<String>> shadowNamesByScope = new IdentityHashMap<>();
        /**
         * Cache of PL variable and parameter names for each PL routine scope or body.
         */
        private final Map<ParserRuleContext, Set<String>> plShadowNamesByScope = new IdentityHashMap<>();
        private final PositionResolver positionResolver;
        private final List<Edit> edits = new ArrayList<>();

        private SyntaxCollector(PositionResolver positionResolver) {
            this.positionResolver = positionResolver;
        }

        private void collect(ParseTree root) {
            collectOwnerReferences(root);
        }

        /**
         * Pre-order walk in which at most one check runs per node: the first matching branch of
         * the chain. Several rules are checked only in one server mode.
         */
        private void collectOwnerReferences(ParseTree tree) {
            if (tree instanceof ParserRuleContext) {
                ParserRuleContext context = (ParserRuleContext) tree;
                String rule = ruleName(context);
                if ("normal_relation_factor".equals(rule)) {
                    addRelationOwner(context);
                } else if (!serverMode.isOracleMode() && "column_ref".equals(rule)) {
                    addMysqlColumnOwner(context);
                } else if (!serverMode.isOracleMode() && "func_expr".equals(rule)) {
                    addFirstDirectOwner(context, "relation_name");
                } else if (!serverMode.isOracleMode() && "sp_call_name".equals(rule)) {
                    addQualifiedOwner(context);
                } else if ("pl_obj_access_ref".equals(rule)) {
                    handlePlObjectAccess(context);
                } else if (serverMode.isOracleMode() && "pl_schema_name".equals(rule)) {
                    addQualifiedOwner(context);
                } else if (serverMode.isOracleMode() && ("create_synonym_stmt".equals(rule)
                        || "drop_synonym_stmt".equals(rule))) {
                    addDirectOwners(context, "database_factor");
                } else if (serverMode.isOracleMode() && "obj_clause".equals(rule)) {
                    addGrantObjectOwner(context);
                } else if (serverMode.isOracleMode() && "routine_access_name".equals(rule)) {
                    addFirstDirectOwner(context, "var_name");
                } else if (serverMode.isOracleMode() && "obj_access_ref".equals(rule)
                        && !hasParentRule(context, "obj_access_ref")) {
                    addOracleObjectOwner(context);
                }
            }
            // Children are visited even after a match, so owners in nested rules are still found.
            visitChildren(tree);
        }

        private void visitChildren(ParseTree tree) {
            for (int i = 0; i < tree.getChildCount(); i++) {
                collectOwnerReferences(tree.getChild(i));
            }
        }

        /**
         * Needs at least two direct name parts, and the first is the owner. "src.t1" gets its
         * owner edited, while a bare "t1" yields no edit.
         */
        private void addRelationOwner(ParserRuleContext context) {
            List<Token> names = directNameTokens(context);
            if (names.size() >= 2 && isSourceIdentifier(names.get(0))) {
                edits.add(toEdit(names.get(0), context));
            }
        }

        /**
         * A column needs three parts, as in db.tbl.col. Two parts read as table.column and are
         * left alone.
         */
        private void addMysqlColumnOwner(ParserRuleContext context) {
            List<Token> names = directNameTokens(context);
            if (names.size() >= 3 && isSourceIdentifier(names.get(0))) {
                edits.add(toEdit(names.get(0), context));
            }
        }

        /**
         * Only Oracle references with three or more parts are treated as owner-qualified,
         * and only when the first part is not a name from an enclosing query scope.
         */
        private void addOracleObjectOwner(ParserRuleContext context) {
            List<Token> tokens = tokens(context);
            if (qualifiedPartCount(tokens, 0) >= 3) {
                addUnshadowedOwner(tokens.get(0), context);
            }
        }

        /**
         * Counts parts across all tokens in the subtree, starting from the first token, which is
         * then the owner candidate.
         */
        private void addQualifiedOwner(ParserRuleContext context) {
            List<Token> names = tokens(context);
            if (qualifiedPartCount(names, 0) >= 2 && isSourceIdentifier(names.get(0))) {
                edits.add(toEdit(names.get(0), context));
            }
        }

        /**
         * Same rule as relation owners: at least two direct name parts, with the first checked
         * against the source database.
         */
        private void addGrantObjectOwner(ParserRuleContext context) {
            List<Token> names = directNameTokens(context);
            if (names.size() >= 2 && isSourceIdentifier(names.get(0))) {
                edits.add(toEdit(names.get(0), context));
            }
        }

        /**
         * Acts only on references with two or more parts whose first part matches the source
         * database. Inside an inner_call_stmt, the owner is edited unless it is a local name of
         * the enclosing PL scope. Anywhere else, the whole rewrite fails with an exception.
         */
        private void handlePlObjectAccess(ParserRuleContext context) {
            List<Token> names = tokens(context);
            if (qualifiedPartCount(names, 0) >= 2 && isSourceIdentifier(names.get(0))) {
                if (hasAncestorRule(context, "inner_call_stmt")) {
                    String normalized = normalizedIdentifier(names.get(0));
                    if (normalized != null && !plShadowNames(context).contains(normalized)) {
                        edits.add(toEdit(names.get(0), context));
                    }
                    return;
                }
                // Outside a call statement the first part may be a local PL variable;
                // refuse instead of guessing which one it is.
                throw new IllegalArgumentException("Database Remap cannot distinguish a source schema owner "
                        + "from a local PL variable: " + rulePath(context));
            }
        }

        /**
         * Builds up to eight rule names from the context outwards, joined with " <- ", for the
         * error message.
         */
        private String rulePath(ParserRuleContext context) {
            List<String> rules = new ArrayList<>();
            ParseTree current = context;
            while (current instanceof ParserRuleContext && rules.size() < 8) {
                rules.add(ruleName((ParserRuleContext) current));
                current = current.getParent();
            }
            return String.join(" <- ", rules);
        }

        /**
         * Checks only the immediate parent.
         */
        private boolean hasParentRule(ParserRuleContext context, String expectedRule) {
            return context.getParent() instanceof ParserRuleContext
                    && expectedRule.equals(ruleName(context.getParent()));
        }

        /**
         * Starts at the parent, so the context's own rule never counts.
         */
        private boolean hasAncestorRule(ParserRuleContext context, String expectedRule) {
            ParseTree current = context.getParent();
            while (current instanceof ParserRuleContext) {
                if (expectedRule.equals(ruleName((ParserRuleContext) current))) {
                    return true;
                }
                current = current.getParent();
            }
            return false;
        }

        /**
         * Every child of the expected rule is checked, and its first token is taken as the owner.
         * Each match produces its own edit.
         */
        private void addDirectOwners(ParserRuleContext context, String expectedRule) {
            for (int i = 0; i < context.getChildCount(); i++) {
                ParseTree child = context.getChild(i);
                if (child instanceof ParserRuleContext
                        && expectedRule.equals(ruleName((ParserRuleContext) child))) {
                    Token owner = ((ParserRuleContext) child).getStart();
                    if (isSourceIdentifier(owner)) {
                        edits.add(toEdit(owner, context));
                    }
                }
            }
        }

        /**
         * Stops at the first child of the expected rule, whether or not it matched the source
         * database.
         */
        private void addFirstDirectOwner(ParserRuleContext context, String expectedRule) {
            for (int i = 0; i < context.getChildCount(); i++) {
                ParseTree child = context.getChild(i);
                if (child instanceof ParserRuleContext
                        && expectedRule.equals(ruleName((ParserRuleContext) child))) {
                    Token owner = ((ParserRuleContext) child).getStart();
                    if (isSourceIdentifier(owner)) {
                        edits.add(toEdit(owner, context));
                    }
                    return;
                }
            }
        }

        /**
         * Skips owners whose text cannot be parsed and owners that name a table of an enclosing
         * query scope.
         */
        private void addUnshadowedOwner(Token owner, ParserRuleContext context) {
            String normalized = normalizedIdentifier(owner);
            if (normalized != null && !shadowNames(context).contains(normalized) && isSourceIdentifier(owner)) {
                edits.add(toEdit(owner, context));
            }
        }

        /**
         * The offset comes from the context the match was found in, not from the token itself. The
         * end is exclusive: a token at 7..9 with offset 40 becomes the edit [47, 50).
         */
        private Edit toEdit(Token identifier, ParserRuleContext context) {
            int offset = positionResolver.offset(context);
            return new Edit(identifier.getStartIndex() + offset,
                    identifier.getStopIndex() + 1 + offset,
                    plan.targetSqlName());
        }

        /**
         * Gathers the names of the innermost query scope, then of each enclosing scope outwards. A
         * reference outside any query scope sees no shadow names.
         */
        private Set<String> shadowNames(ParserRuleContext context) {
            ParserRuleContext scope = queryScope(context);
            if (scope == null) {
                return Collections.emptySet();
            }
            Set<String> names = new HashSet<>();
            // Names from all enclosing query scopes are visible as well.
            while (scope != null) {
                names.addAll(shadowNamesByScope.computeIfAbsent(scope, this::collectShadowNames));
                scope = queryScope(scope.getParent());
            }
            return names;
        }

        /**
         * The context itself counts as a scope when its rule is one of the query-scope rules.
         */
        private ParserRuleContext queryScope(ParserRuleContext context) {
            ParseTree current = context;
            while (current instanceof ParserRuleContext) {
                ParserRuleContext currentContext = (ParserRuleContext) current;
                if (isQueryScope(ruleName(currentContext))) {
                    return currentContext;
                }
                current = current.getParent();
            }
            return null;
        }

        private boolean isQueryScope(String rule) {
            return "simple_select".equals(rule)
                    || "select_with_hierarchical_query".equals(rule)
                    || "no_table_select".equals(rule);
        }

        /**
         * Gathers relation names from tbl_name rules within the scope but does not descend into
         * nested query scopes. A subquery's tables therefore stay hidden from the outer scope.
         */
        private Set<String> collectShadowNames(ParserRuleContext scope) {
            Set<String> names = new HashSet<>();
            collectShadowNames(scope, scope, names);
            return names;
        }

        /**
         * Unlike query scopes, only the single nearest PL scope is consulted, with no walk
         * outward.
         */
        private Set<String> plShadowNames(ParserRuleContext context) {
            ParserRuleContext scope = plScope(context);
            if (scope == null) {
                return Collections.emptySet();
            }
            return plShadowNamesByScope.computeIfAbsent(scope, this::collectPlShadowNames);
        }

        /**
         * An enclosing procedure or function source always wins, even over a nearer pl_body.
         * Without one, the innermost pl_body is used. Null means no PL scope at all.
         */
        private ParserRuleContext plScope(ParserRuleContext context) {
            ParserRuleContext body = null;
            ParseTree current = context;
            while (current instanceof ParserRuleContext) {
                ParserRuleContext currentContext = (ParserRuleContext) current;
                String rule = ruleName(currentContext);
                if (isPlRoutineScope(rule)) {
                    return currentContext;
                }
                if (body == null && "pl_body".equals(rule)) {
                    body = currentContext;
                }
                current = current.getParent();
            }
            return body;
        }

        private boolean isPlRoutineScope(String rule) {
            return "plsql_procedure_source".equals(rule) || "plsql_function_source".equals(rule);
        }

        private Set<String> collectPlShadowNames(ParserRuleContext scope) {
            Set<String> names = new HashSet<>();
            collectPlShadowNames(scope, scope, names);
            return names;
        }

        /**
         * Collects names declared by var_decl and sp_param rules, stopping at nested routine
         * scopes.
         */
        private void collectPlShadowNames(ParserRuleContext scope, ParseTree tree, Set<String> names) {
            if (tree instanceof ParserRuleContext) {
                ParserRuleContext context = (ParserRuleContext) tree;
                String rule = ruleName(context);
                // A nested procedure/function is a distinct PL scope. Do not inherit
                // its locals when analyzing the outer routine body.
                if (context != scope && isPlRoutineScope(rule)) {
                    return;
                }
                if ("var_decl".equals(rule)) {
                    addDirectNames(context, "var_common_name", names);
                } else if ("sp_param".equals(rule)) {
                    addDirectNames(context, "param_name", names);
                }
            }
            for (int i = 0; i < tree.getChildCount(); i++) {
                collectPlShadowNames(scope, tree.getChild(i), names);
            }
        }

        private void collectShadowNames(ParserRuleContext scope, ParseTree tree, Set<String> names) {
            if (tree instanceof ParserRuleContext) {
                ParserRuleContext context = (ParserRuleContext) tree;
                if (context != scope && isQueryScope(ruleName(context))) {
                    return;
                }
                if ("tbl_name".equals(ruleName(context))) {
                    addDirectNames(context, "relation_name", names);
                }
            }
            for (int i = 0; i < tree.getChildCount(); i++) {
                collectShadowNames(scope, tree.getChild(i), names);
            }
        }

        /**
         * Only direct children of the expected rule are read, using their first token. Names that
         * fail normalization are dropped.
         */
        private void addDirectNames(ParserRuleContext context, String expectedRule, Set<String> names) {
            for (int i = 0; i < context.getChildCount(); i++) {
                ParseTree child = context.getChild(i);
                if (child instanceof ParserRuleContext
                        && expectedRule.equals(ruleName((ParserRuleContext) child))) {
                    String name = normalizedIdentifier(((ParserRuleContext) child).getStart());
                    if (name != null) {
                        names.add(name);
                    }
                }
            }
        }

        /**
         * Kept in child order, so index 0 is the leftmost name part. Reserved keywords used as
         * names count as parts too.
         */
        private List<Token> directNameTokens(ParserRuleContext context) {
            List<Token> names = new ArrayList<>();
            for (int i = 0; i < context.getChildCount(); i++) {
                ParseTree child = context.getChild(i);
                if (child instanceof ParserRuleContext) {
                    ParserRuleContext childContext = (ParserRuleContext) child;
                    String rule = ruleName(childContext);
                    if ("relation_name".equals(rule) || "database_factor".equals(rule)
                            || "column_name".equals(rule)
                            || "mysql_reserved_keyword".equals(rule)) {
                        names.add(childContext.getStart());
                    }
                }
            }
            return names;
        }

        /**
         * All default-channel tokens in the subtree, in source order, excluding EOF.
         */
        private List<Token> tokens(ParserRuleContext context) {
            List<Token> tokens = new ArrayList<>();
            collectTokens(context, tokens);
            return tokens;
        }

        private void collectTokens(ParseTree tree, List<Token> tokens) {
            if (tree instanceof TerminalNode) {
                Token token = ((TerminalNode) tree).getSymbol();
                if (token.getChannel() == Token.DEFAULT_CHANNEL && token.getType() != Token.EOF) {
                    tokens.add(token);
                }
                return;
            }
            for (int i = 0; i < tree.getChildCount(); i++) {
                collectTokens(tree.getChild(i), tokens);
            }
        }

        /**
         * Null when the option parser rejects the text. Callers treat that as no match.
         */
        private String normalizedIdentifier(Token token) {
            try {
                return optionParser.parseIdentifier(token.getText()).getValue();
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        /**
         * Derives the grammar rule name from the generated context class name. For example,
         * "Normal_relation_factorContext" becomes "normal_relation_factor".
         */
        private String ruleName(ParserRuleContext context) {
            String name = context.getClass().getSimpleName();
            if (name.endsWith("Context")) {
                name = name.substring(0, name.length() - "Context".length());
            }
            return name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
        }

        private List<Edit> getEdits() {
            return edits;
        }
    }

    /**
     * Returns the number to add to a context's token indexes to get positions in the original
     * statement.
     */
    @FunctionalInterface
    private interface PositionResolver {

        int offset(ParserRuleContext context);
    }

    /**
     * Replaces the half-open range [start, end) of the original statement with replacement.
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
}
