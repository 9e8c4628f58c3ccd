/*
 * Reads SQL text one statement at a time and turns each statement into a Record that carries the
 * statement text and its starting character position. Every factory method wraps its source in a
 * Reader, and each constructor passes that Reader to a SqlLexer through an ExtendedBufferedReader.
 * nextRecord fills one reused Token from the lexer until the statement ends or the input runs out.
 * When column mapping is asked for, the first statement is read early, the column names of its
 * INSERT list become the field names, and that record is kept so the next nextRecord call returns
 * it.
 */
package com.veldevel.tools.loaddump.parser.record.sql;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.parser.record.AbstractRowOrientedParser;
import com.veldevel.tools.loaddump.parser.record.ExtendedBufferedReader;
import com.veldevel.tools.loaddump.parser.record.Token;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * 多个SQL串行；一时间仅处理单个语句
 */
public class SqlRecordParser extends AbstractRowOrientedParser {

    /**
     * Owns the underlying reader; close() and isClosed() both delegate to it.
     */
    private final SqlLexer lexer;
    /**
     * Set only by createHeaders; nextRecord hands it out once and then clears it, so the header
     * statement is not lost.
     */
    private Record firstRecord;
    /**
     * Added to the lexer's position when each record's start is computed; the constructor shown
     * with a Reader alone passes 0.
     */
    private final long characterOffset;
    private SqlType sqlType = SqlType.SQL;

    /**
     * One token serves every call: nextRecord resets it before each lexer call, and toSql resets
     * it after building the text.
     */
    private final Token reusableToken = new Token();

    /**
     * PL makes toSql prefix each statement with a DELIMITER line; SQL, the default, returns the
     * statement alone.
     */
    public enum SqlType {
        PL,
        SQL
    }

    private SqlRecordParser(final Reader input,
                            final ServerMode serverMode) throws IOException {
        this(input, 0L, serverMode);
    }

    private SqlRecordParser(final Reader input,
                            final long characterOffset,
                            final ServerMode serverMode) throws IOException {
        // Preconditions.checkArgument throws IllegalArgumentException when the check fails.
        Preconditions.checkArgument(input != null, "Input reader is null");
        this.characterOffset = characterOffset;
        this.lexer = new SqlLexer(new ExtendedBufferedReader(input), serverMode);
    }

    public static SqlRecordParser parse(final File file,
                                        final String charset,
                                        final ServerMode serverMode) throws IOException {
        Preconditions.checkArgument(file != null, "Input file is null");
        Preconditions.checkArgument(charset != null, "Input charset is null");
        return new SqlRecordParser(new InputStreamReader(Files.newInputStream(file.toPath()), charset), serverMode);
    }

    public static SqlRecordParser parse(final InputStream inputStream,
                                        final String charset,
                                        final ServerMode serverMode) throws IOException {
        Preconditions.checkArgument(inputStream != null, "Input stream is null");
        Preconditions.checkArgument(charset != null, "Input charset is null");
        return parse(new InputStreamReader(inputStream, charset), serverMode);
    }

    public static SqlRecordParser parse(final InputStream inputStream,
                                        final String charset,
                                        final ServerMode serverMode,
                                        final boolean autoColumnMapping,
                                        final boolean isHbaseFormat,
                                        final List<String> extraColumnNames,
                                        final List<String> extraColumnsValues,
                                        final boolean isExtraColumnPartition,
                                        final List<String> tableColumnNameList) throws Exception {
        Preconditions.checkArgument(inputStream != null, "Input stream is null");
        Preconditions.checkArgument(charset != null, "Input charset is null");
        final SqlRecordParser parser = parse(new InputStreamReader(inputStream, charset), serverMode);
        if (autoColumnMapping) {
            // 如果希望自动映射列，则在SQL文件中取出第一条语句，切出其中的字段名
            // 用其作为表头，后续解析操作按表头映射，而不是位置映射
            List<String> fieldNames = createHeaders(parser);
            parser.setFieldNameList(fieldNames);
        }
        // Runs whether or not column mapping is on; when it is off, no field name list has been
        // set beforehand.
        parser.initFieldIndexMapAndExtraColumnsNameAndValue(autoColumnMapping,
                isHbaseFormat,
                extraColumnNames,
                extraColumnsValues,
                isExtraColumnPartition,
                tableColumnNameList);
        return parser;
    }

    private static List<String> createHeaders(final SqlRecordParser parser) throws IOException {
        // firstRecord is still null here, so this call really reads from the lexer; on empty input
        // the header list is empty and nothing is stashed.
        final Record r = parser.nextRecord();
        if (r == null) {
            return new ArrayList<>();
        }
        // 保留第一条记录，下一次 nextRecord 时返回
        parser.firstRecord = r;

        return parseInsertColumnList(r.getOriginContent());
    }

    /**
     * 解析以 INSERT 开头的 SQL，提取 INTO 关键字后第一个 '(' 内的列名列表。
     *
     * @return 解析到的列名，例如 INSERT 语句中 '(...)' 的每一项；若无法解析则返回空列表
     */
    private static List<String> parseInsertColumnList(String originSql) {
        if (originSql == null) {
            return new ArrayList<>();
        }
        String sql = originSql.trim();
        // Compares the first six characters ignoring case, so "INSERT INTO t (a) VALUES (1)"
        // passes but a REPLACE statement yields no columns.
        if (sql.isEmpty() || !sql.regionMatches(true, 0, "insert", 0, 6)) {
            return new ArrayList<>();
        }
        // Takes the first "into" in any case, and the search for '(' starts there, so a
        // parenthesis before it is never used.
        int intoIdx = sql.toLowerCase().indexOf("into");
        if (intoIdx < 0) {
            return new ArrayList<>();
        }
        int open = sql.indexOf('(', intoIdx);
        if (open < 0) {
            return new ArrayList<>();
        }
        // 简单扫描找到与之匹配的右括号（考虑嵌套括号）
        int close = -1;
        int depth = 0;
        boolean inSingle = false; boolean inDouble = false; boolean inBacktick = false;
        // Tracks depth outside quotes: for "(a, f(b)) VALUES" depth goes 1, 2, 1, 0, and close
        // stops on the second ')'.
        for (int i = open; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            // A backslash skips the next character whether or not it is inside quotes, so an
            // escaped quote or parenthesis does not change the state.
            if (ch == '\\' && i + 1 < sql.length()) { // 跳过转义字符
                i++; continue;
            }
            if (!inDouble && !inBacktick && ch == '\'') { inSingle = !inSingle; continue; }
            if (!inSingle && !inBacktick && ch == '"') { inDouble = !inDouble; continue; }
            if (!inSingle && !inDouble && ch == '`') { inBacktick = !inBacktick; continue; }
            if (inSingle || inDouble || inBacktick) continue;
            if (ch == '(') depth++;
            else if (ch == ')') {
                depth--;
                if (depth == 0) { close = i; break; }
            }
        }
        if (close < 0) {
            return new ArrayList<>();
        }
        // For "INSERT INTO t (`id`, name) VALUES" this gives "`id`, name".
        String inside = sql.substring(open + 1, close).trim();
        if (inside.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> cols = new ArrayList<>();
        StringBuilder buf = new StringBuilder();
        inSingle = inDouble = inBacktick = false;
        // Splits only on commas outside quotes; commas inside quoted names stay in the current
        // piece.
        for (int i = 0; i < inside.length(); i++) {
            char ch = inside.charAt(i);
            if (ch == '\\' && i + 1 < inside.length()) { // 保留转义字符及其后的字符
                buf.append(ch).append(inside.charAt(++i));
                continue;
            }
            if (!inDouble && !inBacktick && ch == '\'') { inSingle = !inSingle; }
            else if (!inSingle && !inBacktick && ch == '"') { inDouble = !inDouble; }
            else if (!inSingle && !inDouble && ch == '`') { inBacktick = !inBacktick; }
            if (!inSingle && !inDouble && !inBacktick && ch == ',') {
                // 分割点
                String id = buf.toString().trim();
                buf.setLength(0);
                if (!id.isEmpty()) {
                    // 取首个空白前的词，并去掉包裹标识符的引号或括号
                    int space = id.indexOf(' ');
                    if (space > 0) {
                        id = id.substring(0, space).trim();
                    }
                    if (id.startsWith("`") && id.endsWith("`") || id.startsWith("\"") && id.endsWith("\"") || id.startsWith("[") && id.endsWith("]")) {
                        id = id.substring(1, id.length() - 1);
                    }
                    if (!id.isEmpty()) {
                        cols.add(id);
                    }
                }
                continue;
            }
            buf.append(ch);
        }
        // 最后一段
        String id = buf.toString().trim();
        if (!id.isEmpty()) {
            int space = id.indexOf(' ');
            if (space > 0) {
                id = id.substring(0, space).trim();
            }
            if (id.startsWith("`") && id.endsWith("`") || id.startsWith("\"") && id.endsWith("\"") || id.startsWith("[") && id.endsWith("]")) {
                id = id.substring(1, id.length() - 1);
            }
            if (!id.isEmpty()) {
                cols.add(id);
            }
        }
        return cols;
    }

    public static SqlRecordParser parse(final Path path,
                                        final String charset,
                                        final ServerMode serverMode) throws IOException {
        Preconditions.checkArgument(path != null, "Input path is null");
        Preconditions.checkArgument(charset != null, "Input charset is null");
        // Goes through the InputStream overload, which builds a Reader with the charset and uses
        // the Reader overload.
        return parse(Files.newInputStream(path), charset, serverMode);
    }

    public static SqlRecordParser parse(final Reader reader, final ServerMode serverMode) throws IOException {
        return new SqlRecordParser(reader, serverMode);
    }

    public static SqlRecordParser parse(final String string, final ServerMode serverMode) throws IOException {
        Preconditions.checkArgument(string != null, "Input string is null");
        return new SqlRecordParser(new StringReader(string), serverMode);
    }

    public static SqlRecordParser parse(final URL url,
                                        final String charset,
                                        final ServerMode serverMode) throws IOException {
        Preconditions.checkArgument(url != null, "Input url is null");
        Preconditions.checkArgument(charset != null, "Input charset is null");
        return new SqlRecordParser(new InputStreamReader(url.openStream(), charset), serverMode);
    }

    @Override
    public void close() throws Exception {
        // The lexer is closed before the parent class, which closes the reader it wraps.
        if (this.lexer != null) {
            this.lexer.close();
        }
        super.close();
    }

    /**
     * Returns the current line number in the input stream.
     *
     * <p>
     * <strong>ATTENTION:</strong> If your SQL input has multi-line statements, the returned number does not correspond to
     * the record number.
     * </p>
     *
     * @return The current line number
     */
    public long getCurrentLineNumber() {
        return this.lexer.getCurrentLineNumber();
    }

    public String getFirstEndOfLine() {
        return this.lexer.getFirstEol();
    }

    /**
     * 获取当前解析的任务是否已经被关闭
     *
     * @return 是否已关闭
     */
    @Override
    public boolean isClosed() {
        return this.lexer.isClosed();
    }

    public void setSqlType(final SqlType sqlType) {
        Preconditions.checkArgument(sqlType != null, "The SqlType is null");
        this.sqlType = sqlType;
    }

    public void setDelimiter(String delimiter) {
        // Blank values are rejected; the lexer uses the new delimiter from its next token on.
        Preconditions.checkArgument(StringUtils.isNotBlank(delimiter), "The elimiter is null");
        lexer.setDelimiter(delimiter);
    }

    @Override
    public Record nextRecord() throws IOException {
        // A header statement read ahead of time is returned first, with the start position it was
        // given when it was read.
        if (this.firstRecord != null) {
            final Record r = this.firstRecord;
            this.firstRecord = null;
            return r;
        }
        // Taken before any token is read, so the position points just after the previous
        // statement's end, before any blank lines or comments that the lexer then skips.
        final long startCharPosition = lexer.getCharacterPosition() + characterOffset;
        do {
            // reset is called before every lexer call, because one token object is used across
            // every pass and every record.
            reusableToken.reset();
            lexer.nextToken(reusableToken);
            // TOKEN and COMMENT keep the loop going, EOS returns the statement, and EOF either
            // returns trailing text or leaves the loop so the method returns null.
            switch (reusableToken.type) {
                case TOKEN:
                    break;
                case EOS:
                    return new Record(toSql(), startCharPosition);
                case EOF:
                    // isReady decides whether text at the end of the input, with no delimiter
                    // after it, still becomes a record.
                    if (reusableToken.isReady) {
                        return new Record(toSql(), startCharPosition);
                    }
                    break;
                case INVALID:
                    // The message gives the lexer's current line and character position.
                    throw new IOException(
                            "Invalid Token. Position: [" + getCurrentLineNumber() + ", " + lexer.getCharacterPosition() + "]");
                case COMMENT: // Ignored directly
                    // Setting the type back to TOKEN is what makes the while condition keep
                    // reading after a comment.
                    reusableToken.type = Token.Type.TOKEN;
                    break;
                default:
                    throw new IllegalStateException(
                            "Unexpected Token type: " + reusableToken.type);
            }
        } while (reusableToken.type == Token.Type.TOKEN);
        return null;
    }

    private String toSql() {
        try {
            final StringBuilder sb = new StringBuilder();
            // With delimiter "$$" the result is "DELIMITER $$\n" followed by the trimmed
            // statement.
            if (SqlType.PL.equals(getSqlType())) {
                sb.append("DELIMITER").append(" ").append(lexer.getDelimiter()).append("\n");
            }
            return sb.append(reusableToken.trimToString()).toString();
        } finally {
            // The reset in finally runs even if building the string throws, so the next call
            // starts from a reset token.
            reusableToken.reset();
        }
    }

    public SqlType getSqlType() {
        return sqlType;
    }
}
