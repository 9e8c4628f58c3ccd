/*
 * Turns every syntax error reported by an ANTLR recognizer into a SyntaxException. The message
 * names the file given at construction, the line and column, and the recognizer's message.
 */
package com.veldevel.tools.loaddump.control.parser;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

public class DefaultSyntaxErrorListener extends BaseErrorListener {

    // 文件路径
    private final String fileName;

    /**
     * @param fileName 文件路径
     */
    public DefaultSyntaxErrorListener(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
            String msg, RecognitionException e) {
        StringBuilder sb = new StringBuilder();
        sb.append("File: \"").append(getFileName()).append("\"");
        sb.append(" Line:[").append(line).append(",").append(charPositionInLine).append("]");
        sb.append(" Error: ").append(msg);
        // Throwing here propagates out of the recognizer and stops parsing at the first error.
        throw new SyntaxException(sb.toString());
    }

    public String getFileName() {
        return fileName;
    }
}
