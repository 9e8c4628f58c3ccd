/*
 * Parses control-file text with the ANTLR-generated ControlLexer and ControlParser, and checks the
 * parse tree and the syntax error report. SAMPLE is a full control file that ControlManagerTest
 * also reuses. parse builds a tree from a string and gives the file name to the error listener.
 * columns lists the column names of the field definitions in order.
 */
package com.veldevel.tools.loaddump.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.tools.loaddump.control.parser.DefaultSyntaxErrorListener;
import com.veldevel.tools.loaddump.control.parser.SyntaxException;

import java.util.List;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.junit.jupiter.api.Test;

class ControlParserTest {

    /**
     * Header settings, a declare and comments come before the bracketed column list, and a --
     * comment may follow any line. The columns cover a sequence, mapped fields, nested functions,
     * a CASE with IN and a constant.
     */
    static final String SAMPLE = String.join("\n",
            "-- t_order.ctrl : table = file name (or --table when --ctl-path is one file)",
            "lang = sql;                                   -- optional: sql | java",
            "server = oracle;                              -- optional: mysql | oracle",
            "declare k = 'MTIzNDU2Nzg5MGFiY2RlZg==';       -- constant, referenced as $k",
            "(",
            "  id       sequence(1000, 1),                 -- generated, reads no input field",
            "  name     map(2) upper(trim(name)),          -- value = 2nd field of the data file",
            "  amount   map(1) trunc(amount * 100, 0),",
            "  status   map(3) case when status in ('1','Y') then 'ACTIVE' else 'CLOSED' end,",
            "  phone    map(4) mask_show_last_n(phone, 'X', 'x', '*', 4),",
            "  card     map(5) sm4_encrypt(card, $k, 'hex'),",
            "  created  map(6) to_timestamp(created, 'yyyyMMddHHmmss'),",
            "  source   constant('batch-7')                -- generated constant",
            ");");

    static ControlParser.ControlDefineContext parse(String fileName, String text) {
        ControlParser parser = new ControlParser(new CommonTokenStream(new ControlLexer(CharStreams.fromString(text))));
        // Removing the default listeners leaves DefaultSyntaxErrorListener as the only one; the
        // error test below expects it to throw SyntaxException.
        parser.removeErrorListeners();
        parser.addErrorListener(new DefaultSyntaxErrorListener(fileName));
        return parser.controlDefine();
    }

    /**
     * Returns the text of each column name in the order it appears in the file.
     */
    static List<String> columns(ControlParser.ControlDefineContext tree) {
        return tree.fieldDefine().fieldDescription().stream().map(f -> f.columnName().getText())
                .collect(Collectors.toList());
    }

    @Test
    void parsesTheSampleControlFiles() {
        ControlParser.ControlDefineContext tree = parse("t_order.ctrl", SAMPLE);
        // All eight column names come back in file order, including the generated id and source
        // columns.
        assertEquals(List.of("id", "name", "amount", "status", "phone", "card", "created", "source"), columns(tree));
        List<ControlParser.FieldDescriptionContext> fields = tree.fieldDefine().fieldDescription();
        // the arithmetic argument and the IN condition are the shapes the visitor walks
        ControlParser.TruncFunctionContext trunc = (ControlParser.TruncFunctionContext)
                fields.get(2).functionDescription(0).functionCall().builtinFunctionCall();
        assertInstanceOf(ControlParser.MathOperatorExprAtomContext.class,
                ((ControlParser.ExprAtomPredicateContext) ((ControlParser.PredicateExpressionContext)
                        trunc.functionArg().expression()).predicate()).exprAtom());
        // Index 3 is status; its CASE is an advanceFunctionCall, and the first WHEN condition is
        // an IN predicate.
        ControlParser.SearchCaseFunctionCallContext caseWhen = (ControlParser.SearchCaseFunctionCallContext)
                fields.get(3).functionDescription(0).functionCall().advanceFunctionCall();
        assertInstanceOf(ControlParser.InPredicateContext.class, ((ControlParser.PredicateExpressionContext)
                caseWhen.caseFuncAlternative(0).condition.expression()).predicate());

        // In fixed-width fields position(start:end) takes the place of map, and the _FILLER column
        // has no function.
        String pos = "( code position(1:6) rtrim(code), _FILLER position(7:8),"
                + " qty position(9:14) nvl(ltrim(qty,'0'),'0') )";
        assertEquals(List.of("code", "_FILLER", "qty"), columns(parse("pos.ctrl", pos)));
    }

    @Test
    void reportsSyntaxErrorWithFileLineAndColumn() {
        String text = "(\n  name upper(trim(name)),\n  amount trunc(amount * , 0)\n)";
        SyntaxException e = assertThrows(SyntaxException.class, () -> parse("bad.ctrl", text));
        // Only the text before " Error:" is compared, so the parser's wording of the error does
        // not matter.
        assertEquals("File: \"bad.ctrl\" Line:[3,24]", e.getMessage().substring(0, e.getMessage().indexOf(" Error:")));
    }
}
