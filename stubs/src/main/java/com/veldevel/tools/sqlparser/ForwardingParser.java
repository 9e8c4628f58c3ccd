// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): the forwarding hooks of
// its PL parsers (obmysql/oboracle PLParser extend this class). The PL grammars match an embedded SQL
// statement or expression as plain tokens and hand its text on to ForwardSQL / ForwardExpr, which parse
// it again with the grammar's SQL rules and attach the result as the only child of the context.
package com.veldevel.tools.sqlparser;

import java.util.List;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.misc.Interval;

public abstract class ForwardingParser extends Parser {

    protected ForwardingParser(TokenStream input) {
        super(input);
    }

    /** Parses the SQL statement the context has matched so far with the rule named functionName. */
    public void ForwardSQL(ParserRuleContext context, String functionName) throws RecognitionException {
        forward(context, functionName);
    }

    /** Parses the expression the context has matched so far with the rule named functionName. */
    public void ForwardExpr(ParserRuleContext context, String functionName) throws RecognitionException {
        forward(context, functionName);
    }

    /**
     * Parses the text with a new lexer and parser of the grammar, starting at the rule named functionName;
     * both report to the given listeners.
     */
    protected abstract ParserRuleContext parseForwarded(CharStream text, String functionName,
            List<? extends ANTLRErrorListener> listeners);

    private void forward(ParserRuleContext context, String functionName) {
        Token start = context.getStart();
        Token stop = _input.LT(-1);
        // the forwarded text starts with the context's first token, so its tokens index from 0
        String text = start.getInputStream().getText(Interval.of(start.getStartIndex(), stop.getStopIndex()));
        ParserRuleContext root = parseForwarded(CharStreams.fromString(text), functionName, getErrorListeners());
        context.children = null;
        context.addChild(root);
        root.parent = context;
    }
}
