package com.veldevel.tools.sqlparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTree;
import org.junit.jupiter.api.Test;

/** The PL grammars as the database remap rewriter reads them: rule names, name parts, source positions. */
class PLGrammarTest {

    private static final List<String> NAME_RULES = Arrays.asList("normal_relation_factor", "column_ref",
            "func_expr", "sp_call_name", "pl_schema_name", "pl_obj_access_ref", "obj_access_ref", "param_name",
            "var_common_name", "tbl_name", "inner_call_stmt");

    @Test
    void mysqlProcedureExposesQualifiedNames() {
        String sql = "CREATE DEFINER = `root`@`%` PROCEDURE src.p(IN a INT)\n"
                + "BEGIN\n"
                + "  DECLARE v INT DEFAULT src.f(a);\n"
                + "  -- src.c in a comment\n"
                + "  INSERT INTO src.t (c) SELECT src.t2.c FROM src.t2 x WHERE c <> 'src.x';\n"
                + "  IF src.f(v) > 0 THEN CALL src.q(v); END IF;\n"
                + "END";
        Errors errors = new Errors();
        com.veldevel.tools.sqlparser.obmysql.PLLexer lexer =
                new com.veldevel.tools.sqlparser.obmysql.PLLexer(CharStreams.fromString(sql));
        com.veldevel.tools.sqlparser.obmysql.PLParser parser =
                new com.veldevel.tools.sqlparser.obmysql.PLParser(new CommonTokenStream(lexer));
        parser.addErrorListener(errors);
        ParserRuleContext root = parser.stmt_block();

        assertEquals(0, errors.count);
        assertEquals(Arrays.asList("normal_relation_factor src.p", "param_name a", "var_common_name v",
                "func_expr src.f(a)", "normal_relation_factor src.t", "column_ref src.t2.c",
                "normal_relation_factor src.t2", "func_expr src.f(v)", "sp_call_name src.q"), names(root, sql));
    }

    @Test
    void oracleProcedureExposesQualifiedNamesAndScopes() {
        String sql = "CREATE OR REPLACE PROCEDURE \"SRC\".\"P\" (a IN NUMBER) IS\n"
                + "  v NUMBER := src.pkg.f(a);\n"
                + "BEGIN\n"
                + "  src.q(a);\n"
                + "  IF v > 0 THEN a.m(1); END IF;\n"
                + "  UPDATE src.t x SET c = src.t.c + v;\n"
                + "END;\n/";
        Errors errors = new Errors();
        com.veldevel.tools.sqlparser.oboracle.PLLexer lexer =
                new com.veldevel.tools.sqlparser.oboracle.PLLexer(CharStreams.fromString(sql));
        com.veldevel.tools.sqlparser.oboracle.PLParser parser =
                new com.veldevel.tools.sqlparser.oboracle.PLParser(new CommonTokenStream(lexer));
        parser.addErrorListener(errors);
        ParserRuleContext root = parser.pl_entry_stmt_list();

        assertEquals(0, errors.count);
        assertEquals(Arrays.asList("pl_schema_name \"SRC\".\"P\"", "param_name a", "var_common_name v",
                "obj_access_ref src.pkg.f(a)", "obj_access_ref a", "inner_call_stmt src.q(a)",
                "pl_obj_access_ref src.q(a)", "obj_access_ref a", "obj_access_ref v", "inner_call_stmt a.m(1)",
                "pl_obj_access_ref a.m(1)", "tbl_name src.t x", "normal_relation_factor src.t", "obj_access_ref c",
                "obj_access_ref src.t.c", "obj_access_ref v"), names(root, sql));
    }

    @Test
    void statementsOtherThanRoutinesAreSyntaxErrors() {
        String sql = "CREATE VIEW src.v AS SELECT src.f(1) FROM src.t";
        Errors errors = new Errors();
        com.veldevel.tools.sqlparser.obmysql.PLParser parser = new com.veldevel.tools.sqlparser.obmysql.PLParser(
                new CommonTokenStream(new com.veldevel.tools.sqlparser.obmysql.PLLexer(CharStreams.fromString(sql))));
        parser.removeErrorListeners();
        parser.addErrorListener(errors);
        parser.stmt_block();

        assertTrue(errors.count > 0);
    }

    /** "rule text" of the name rules in tree order, the text taken from the statement at the node's position. */
    private static List<String> names(ParseTree tree, String sql) {
        List<String> names = new ArrayList<>();
        if (tree instanceof ParserRuleContext) {
            ParserRuleContext context = (ParserRuleContext) tree;
            String simpleName = context.getClass().getSimpleName();
            String rule = Character.toLowerCase(simpleName.charAt(0))
                    + simpleName.substring(1, simpleName.length() - "Context".length());
            if (NAME_RULES.contains(rule)) {
                int offset = offset(context);
                names.add(rule + " " + sql.substring(context.getStart().getStartIndex() + offset,
                        context.getStop().getStopIndex() + 1 + offset));
            }
        }
        for (int i = 0; i < tree.getChildCount(); i++) {
            names.addAll(names(tree.getChild(i), sql));
        }
        return names;
    }

    /** Tokens of a forwarded subtree index from the start of the context that was forwarded. */
    private static int offset(ParserRuleContext context) {
        for (ParserRuleContext c = context; c.getParent() != null; c = c.getParent()) {
            if (c.getStart().getInputStream() != c.getParent().getStart().getInputStream()) {
                return c.getParent().getStart().getStartIndex();
            }
        }
        return 0;
    }

    private static final class Errors extends BaseErrorListener {

        private int count;

        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                int charPositionInLine, String msg, RecognitionException e) {
            count++;
        }
    }
}
