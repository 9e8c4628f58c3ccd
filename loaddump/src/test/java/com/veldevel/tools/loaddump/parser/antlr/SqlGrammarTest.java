/*
 * Parses single statements with the generated OBMySQL and OBOracle grammars and checks the
 * parse-tree text that name lookup depends on. Each helper builds a lexer and parser on a string
 * and sends both of their syntax errors to one shared counter through listen. It then returns the
 * sql_stmt tree as a parenthesised string. Tests read the counter after each parse, because listen
 * resets it before the next one.
 */
package com.veldevel.tools.loaddump.parser.antlr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.loaddump.parser.antlr.obmysql.OBMySQLLexer;
import com.veldevel.tools.loaddump.parser.antlr.obmysql.OBMySQLParser;
import com.veldevel.tools.loaddump.parser.antlr.oboracle.OBOracleLexer;
import com.veldevel.tools.loaddump.parser.antlr.oboracle.OBOracleParser;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.junit.jupiter.api.Test;

/** The tree shapes the remap and restore code finds its names by. */
class SqlGrammarTest {

    /**
     * Counts the syntax errors of the latest parse only. listen sets it back to zero, so a test
     * must check it before it parses again.
     */
    private int errors;

    private <P extends Parser> P listen(Lexer lexer, P parser) {
        // One listener serves both the lexer and the parser, so lexing and parsing errors add to
        // the same count.
        BaseErrorListener listener = new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object symbol, int line, int position,
                    String msg, RecognitionException e) {
                errors++;
            }
        };
        // The default listeners are removed, so the counter increment is the only reaction to a
        // syntax error.
        lexer.removeErrorListeners();
        lexer.addErrorListener(listener);
        parser.removeErrorListeners();
        parser.addErrorListener(listener);
        errors = 0;
        return parser;
    }

    private String mysql(String sql, int sqlMode) {
        OBMySQLLexer lexer = new OBMySQLLexer(CharStreams.fromString(sql));
        // The SQL mode decides how the lexer treats double quotes. This test uses 0 and 1, and the
        // assertions show that 1 makes "d" and "t" quoted names.
        lexer.setSqlMode(sqlMode);
        OBMySQLParser parser = listen(lexer, new OBMySQLParser(new CommonTokenStream(lexer)));
        return parser.sql_stmt().toStringTree(parser);
    }

    private String oracle(String sql) {
        OBOracleLexer lexer = new OBOracleLexer(CharStreams.fromString(sql));
        OBOracleParser parser = listen(lexer, new OBOracleParser(new CommonTokenStream(lexer)));
        return parser.sql_stmt().toStringTree(parser);
    }

    @Test
    void mysqlDoubleQuotesNameATableOnlyInAnsiMode() {
        String sql = "create table \"d\".\"t\" (a int) comment 'x' -- note\n;";
        // With mode 0 the double-quoted table name does not parse, so at least one error is
        // counted.
        mysql(sql, 0);
        assertTrue(errors > 0);
        // With mode 1 the same text parses with no errors, including the trailing table comment
        // and the line comment before the semicolon. The qualified name appears as database_factor
        // and relation_name.
        String tree = mysql(sql, 1);
        assertTrue(tree.startsWith("(sql_stmt (stmt (create_table_stmt create table (relation_factor "
                + "(normal_relation_factor (database_factor (relation_name \"d\")) . (relation_name \"t\")))"), tree);
        assertEquals(0, errors);
    }

    @Test
    void oracleFallbackKeepsDottedNamesAndQueryAliases() {
        // The view name and the FROM table keep their schema-qualified shape. T.A.B becomes an
        // obj_access_ref of three relation_names, and the alias T follows the table.
        String tree = oracle("CREATE OR REPLACE VIEW \"S\".\"V\" AS SELECT T.A.B FROM \"S\".\"T\" T");
        assertEquals(0, errors);
        assertTrue(tree.contains("(normal_relation_factor (database_factor (relation_name \"S\")) . "
                + "(relation_name \"V\"))"), tree);
        assertTrue(tree.contains("(simple_select SELECT (select_elem (obj_access_ref (relation_name T) . "
                + "(relation_name A) . (relation_name B))) FROM (tbl_name (relation_factor "
                + "(normal_relation_factor (database_factor (relation_name \"S\")) . (relation_name \"T\"))) "
                + "(relation_name T)))"), tree);
        // A procedure definition is expected not to parse with this grammar's sql_stmt, which the
        // error count confirms.
        oracle("CREATE PROCEDURE P IS BEGIN NULL; END;");
        assertTrue(errors > 0);
    }
}
