package com.veldevel.tools.loaddump.parser.record.sql;

import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.parser.record.ExtendedBufferedReader;
import com.veldevel.tools.loaddump.parser.record.Token;
import com.veldevel.tools.loaddump.utils.CharUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Reads SQL text from the reader and cuts it into tokens at the current delimiter. Quoted strings,
 * comments and line breaks get special handling, and blank lines and short session commands are
 * dropped before they reach a statement.
 */
public class SqlLexer implements AutoCloseable {

    private static final String SEMICOLON_CHAR = ";";

    private static final String CR_STRING =
            Character.toString('\r');

    private static final String LF_STRING =
            Character.toString('\n');


    // 避免逐条解析非必要数据的耗时，如事务指令，使用正则提前过滤多种不容易造成误判的指令
    private static final String IRRELEVANT_STMT_REGEX =
            "(^\\s*(begin|commit){1}\\s*;?\\s*)|" +
                    "(^\\s*(delimiter){1}\\s+(\\w|\\W)+\\s*)|" +
                    "(^\\s*(set){1}\\s+\\w+\\s+(on|off|(\\s*=\\s*\\d+)){1}\\s*;?\\s*)|" +
                    "(^\\s*(rem|spool|prompt){1}\\s*(\\w|\\W)*\\s*;?\\s*)"
            ;
    /**
     * The pattern is applied with matches(), so the whole buffered content must be one such
     * command, in any letter case. Examples are "begin;", "delimiter $$", "set autocommit off" or
     * "prompt text".
     */
    private static final Pattern FILTER_PATTERN = Pattern.compile(
            IRRELEVANT_STMT_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Holds the first line-break style seen in the input and is never overwritten afterwards. It
     * stays null until a line break is read.
     */
    private String firstEol;
    /**
     * May be longer than one character. isEndOfStmt checks its first character against the current
     * one and the rest by look-ahead.
     */
    private String delimiter = SEMICOLON_CHAR;

    /**
     * the input stream
     */
    private ExtendedBufferedReader reader;

    private ServerMode serverMode;

    public SqlLexer() {

    }

    public SqlLexer(final ExtendedBufferedReader reader) {
        this.reader = reader;
    }

    public SqlLexer(final ExtendedBufferedReader reader, final ServerMode serverMode) {
        this.reader = reader;
        this.serverMode = serverMode;
    }

    /**
     * Returns the next token.
     *
     * <p>
     * A token corresponds to a term. A quoted string may span multiple lines.
     * </p>
     *
     * <p>
     * Note: this method re-uses the token object to save resource.
     * </p>
     *
     * @param token an existing Token object to use for the return value
     * @return the next token in the stream
     * @throws IOException on stream access error
     */
    public Token nextToken(final Token token) throws IOException {

        int lastChar = reader.getLastChar();
        int ch = reader.read();

        boolean isEol = isEndOfLine(ch);
        // collect newline characters
        while (isEol && isStartOfLine(lastChar)) {
            lastChar = ch;
            ch = reader.read();
            isEol = isEndOfLine(ch);
            if (isEndOfFile(ch)) {
                token.type = Token.Type.EOF;
                return token;
            }
        }
        // A delimiter at the very start returns TOKEN, so the caller keeps reading and no empty
        // statement is produced.
        if (isEndOfStmt(ch)) {
            token.type = Token.Type.TOKEN;
            return token;
        }
        // did we reach eof during the last iteration already?
        if (isEndOfFile(ch) || isEndOfFile(lastChar)) {
            token.type = Token.Type.EOF;
            return token;
        }

        while (true) {
            // process all char here
            if (isQuoteChar(ch)) {
                // sql content
                token.markQuote(ch);
                token.content.append((char) ch);
                // Only a doubling of the opening quote character counts as an embedded quote; the
                // other two quote kinds are plain content inside it.
                int left = ch;
                int next = 0;
                // consume quote string
                while (true) {
                    ch = reader.read();
                    if (isEndOfFile(ch)) {
                        break;
                    }
                    next = reader.lookAhead();
                    if (isQuoteChar(ch)) {
                        token.markQuote(ch);
                    }
                    // In MySQL mode a backslash escapes the next character, which then never closes
                    // the quote; in other modes the backslash is plain content.
                    if (ch == '\\' && serverMode == ServerMode.MYSQL) {
                        // Both are kept as written: the statement text is parsed again
                        // (SqlUtils.parseStatement), and that parse decodes the escape.
                        final int nextVal = reader.read();
                        if (isEndOfFile(nextVal)) {
                            throw new IOException("EOF whilst processing escape sequence");
                        }
                        token.content.append((char) ch).append((char) nextVal);
                        // continue
                    } else if (ch == left && next == left) {
                        token.content.append((char) ch);
                        // continue
                    } else if (token.isQuoteClose() && isEndOfToken(ch)) {
                        // token code
                        token.type = Token.Type.TOKEN;
                        token.count = 0;
                        token.firstQuote = -1;
                        break;
                    } else if (token.isQuoteClose() && (isSingleCommentStart(ch) || isMultiCommentStart(ch))) {
                        // a comment follows the closed quote
                        token.type = Token.Type.COMMENT;
                        break;
                    } else {
                        token.content.append((char) ch);
                    }
                }

            } else if (isMultiCommentStart(ch)) {
                // multi line comment

                while (true) {
                    // skip to end of comment
                    ch = reader.read();
                    if (isEndOfFile(ch)) {
                        break;
                    }
                    if (isMultiCommentEnd(ch)) {
                        ch = reader.skipReads(2);
                        break;
                    }

                }
            } else if (isSingleCommentStart(ch)) {
                // single line comment
                while (true) {
                    // The line break is left in ch so the end-of-line filtering below still runs
                    // for this line.
                    if (isEndOfLine(ch = reader.read()) || isEndOfFile(ch)) {
                        break;
                    }
                    // skip to end of line
                }
            } else {
                token.content.append((char) ch);
                // consume non-special char
                ch = reader.read();
            }

            // 因为begin/commit/set等指令可能与换行符伴随，因此需要提前暂停逐字符读取进行过滤判断
            // 以下分支的逻辑表示在遇到换行符或语句结束时进行过滤
            if (isEndOfLine(ch)) {
                // A blank or ignorable line is cleared here; otherwise the content is kept and the
                // break is appended on the next pass.
                ignoreIrrelevantStmt(token);
            } else if (isEndOfFile(ch)) {
                token.type = Token.Type.EOF;
                break;
            } else if (isEndOfStmt(ch)) {
                // The delimiter itself is never appended to the statement text.
                if (!ignoreIrrelevantStmt(token)) {
                    // 正常的语句在此结束，避免与后续的 delimiter 语句或 set 语句拼接为一条语句
                    if (getDelimiter().length() > 1) {
                        reader.skipReads(getDelimiter().length() - 1);
                    }
                    break;
                }
                // 跳过被忽略语句的结束符
                ch = reader.skipReads(getDelimiter().length());
            }
        }
        // EOS means the loop stopped at a delimiter; EOF means the input ended, possibly with an
        // unterminated last statement in the content.
        if (!isEndOfFile(ch)) {
            // 经过过滤后读完了最后一个sql
            token.type = Token.Type.EOS;
        } else {
            token.type = Token.Type.EOF; // 实际SQL读完了
        }
        return token;
    }

    /**
     * Returns true and empties the content when it is blank, or when it is 1 to 199 characters
     * long and matches FILTER_PATTERN. Longer content is never filtered.
     */
    boolean ignoreIrrelevantStmt(final Token token) {
        final StringBuilder content = token.content;
        if (StringUtils.isBlank(content)) {
            // 空行的special处理逻辑
            token.content.setLength(0);
            return true;
        } else {
            if (content.length() > 0 && content.length() < 200) {
                // 设置长度范围规避极端情况（如语句结束符创建语句内部正好是字符串内容 'dead;\nbegin'）
                if (FILTER_PATTERN.matcher(content.toString()).matches()) {
                    // 忽略的语句类型
                    token.content.setLength(0);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Access the current line number
     *
     * @return the current line number
     */
    long getCurrentLineNumber() {
        return reader.getCurrentLineNumber();
    }

    /**
     * Access the current character position
     *
     * @return the current character position
     */
    long getCharacterPosition() {
        return reader.getPosition();
    }

    /**
     * For CR followed by LF this consumes the LF from the reader. Calling it twice on the same CR
     * therefore reads one more character. The caller's ch still holds the CR.
     */
    boolean isEndOfLine(int ch) throws IOException {
        // check if we have \r\n...
        if (ch == '\r' && reader.lookAhead() == '\n') {
            // consume the LF of the CR LF pair
            ch = reader.read();
            if (firstEol == null) {
                firstEol = "\r\n";
            }
        }

        // record the first kind of EOL
        if (firstEol == null) {
            if (ch == '\n') {
                firstEol = LF_STRING;
            } else if (ch == '\r') {
                firstEol = CR_STRING;
            }
        }
        return ch == '\n' || ch == '\r';
    }

    boolean isEndOfToken(final int ch) throws IOException {
        return ch == ',' || isEndOfStmt(ch) || ch == ')';
    }

    /**
     * Only looks ahead and consumes nothing. For example, with delimiter "$$" a '$' ends the
     * statement only if the next character is also '$'.
     */
    boolean isEndOfStmt(final int ch) throws IOException {

        final String delimiter = getDelimiter();
        // current char equals first delimiter char
        boolean isEnd = ch == delimiter.charAt(0);
        // other chars equals delimiter chars
        for (int i = 1; i < delimiter.length(); i++) {
            isEnd &= reader.lookAhead(i) == delimiter.charAt(i);
        }
        return isEnd;
    }

    boolean isClosed() {
        return reader.isClosed();
    }

    boolean isWhitespace(final int ch) {
        return CharUtils.isWhitespace(ch);
    }

    boolean isStartOfLine(final int ch) {
        return ch == '\n' || ch == '\r';
    }

    boolean isEndOfFile(final int ch) {
        return ch == -1;
    }

    boolean isQuoteChar(final int ch) {
        return ch == '`' || ch == '"' || ch == '\'';
    }

    boolean isSingleCommentStart(final int ch) throws IOException {
        // "--" needs no following space, and '#' alone starts a line comment.
        return ch == '-' && reader.lookAhead() == '-' || ch == '#';
    }

    boolean isMultiCommentStart(final int ch) throws IOException {
        return ch == '/' && reader.lookAhead() == '*' && (
                reader.lookAhead(2) != '!' && reader.lookAhead(2) != '+' || // exclude hints /*+xxx ... */
                        reader.lookAhead(2) == '!' && Character.isDigit(reader.lookAhead(3)) // include MySQL /*!5xxxx ... */
        );
    }

    boolean isMultiCommentEnd(final int ch) throws IOException {
        return ch == '*' && reader.lookAhead() == '/';
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    /**
     * Returns null when no line break has been read yet.
     */
    public String getFirstEol() {
        return this.firstEol;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
}
