/*
 * Splits a MySQL-style dump, read from a stream, into separate SQL statements and hands each one
 * to a Callback as a SqlText. parseStmt reads one character at a time and tracks quotes, comments,
 * backslash escapes and DELIMITER lines. It keeps a one-character quote stack and two buffers, one
 * for leading comment text and one for the statement body, and uses BufferedReader mark/reset for
 * short look-ahead. Each finished statement goes through processStatement: by default it is passed
 * on unchanged with the flag set true; when compatibleWith3rd is set, version comments are
 * unwrapped, DEFINER clauses stripped, spacing rewritten and the result checked against
 * unsupported-grammar patterns. An instance parses once: eof blocks a second parseStmt, and close
 * stops the read loop.
 */
package com.veldevel.tools.loaddump.parser.compatilble.mysqldump;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.parser.compatilble.Callback;
import com.veldevel.tools.loaddump.parser.compatilble.DefaultCallback;
import com.veldevel.tools.loaddump.parser.compatilble.SqlText;
import com.veldevel.tools.loaddump.parser.compatilble.Unsupported;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MySQL dump文件解析器
 */
public final class MySqlDumpParser implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(MySqlDumpParser.class);

    /**
     * Starting terminator; a DELIMITER line in the dump replaces it for every later statement.
     */
    private static final String DEFAULT_DELIMITER = ";";
    /**
     * Compared case-insensitively with the first nine characters of a statement body as soon as
     * that many have been collected.
     */
    private static final String DELIMITER_TOKEN = "DELIMITER";
    /**
     * A statement that begins with one of these words, after any leading comments and whitespace,
     * skips rewriting in analysisStatement and keeps its original text.
     */
    private static final String[] PASSTHROUGH_DML_KEYWORDS = {"INSERT", "UPDATE", "DELETE", "REPLACE"};
    /**
     * Matches a bare COMMIT with optional whitespace around it and any number of trailing
     * semicolons, ignoring case; isGrammarSupported applies it only to short statements.
     */
    private static final Pattern COMMIT_STATEMENT_PATTERN = Pattern.compile("(\\s*)commit(\\s*)(;*)(\\s*)", Pattern.CASE_INSENSITIVE);
    /**
     * Charset and collation name tables, all lowercase; HashSet lookups are exact and
     * case-sensitive, so "UTF8MB4_BIN" is not found even though "utf8mb4_bin" is.
     */
    private static final Set<String> OBMYSQL_3323_SUPPORTED_CHARSET = new HashSet<>();
    private static final Set<String> MYSQL_80_SUPPORTED_CHARSET = new HashSet<>();
    private static final Set<String> MYSQL_80_SUPPORTED_COLLATE = new HashSet<>();
    /**
     * Consulted by findAvailableCollate to decide whether a collation is kept as given or
     * replaced.
     */
    private static final Set<String> OBMYSQL_3323_SUPPORTED_COLLATE = new HashSet<>();

    static {
        // Each table is filled once here from several batches; a name listed in more than one
        // batch is stored only once because the targets are sets.
        OBMYSQL_3323_SUPPORTED_CHARSET.addAll(Sets.newHashSet(
                "gbk", "binary", "utf8mb4", "utf16", "gb18030"));
        MYSQL_80_SUPPORTED_CHARSET.addAll(Sets.newHashSet("big5", "dec8", "cp850", "hp8", "koi8r", "latin1", "latin2"));
        MYSQL_80_SUPPORTED_CHARSET.addAll(Sets.newHashSet("swe7", "ascii", "ujis", "sjis", "hebrew", "tis620", "euckr", "koi8u"));
        MYSQL_80_SUPPORTED_CHARSET.addAll(Sets.newHashSet("gb2312", "greek", "cp1250", "gbk", "latin5", "armscii8", "utf8", "ucs2"));
        MYSQL_80_SUPPORTED_CHARSET.addAll(Sets.newHashSet("cp866", "keybcs2", "macce", "macroman", "cp852", "latin7"));
        MYSQL_80_SUPPORTED_CHARSET.addAll(Sets.newHashSet("cp1251", "utf16", "utf16le", "cp1256", "cp1257"));
        MYSQL_80_SUPPORTED_CHARSET.addAll(Sets.newHashSet("utf32", "binary", "geostd8", "cp932", "eucjpms", "gb18030", "utf8mb4"));

        OBMYSQL_3323_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf8mb4_bin", "utf8mb4_general_ci", "binary", "gbk_chinese_ci", "gbk_bin", "utf16_general_ci"));
        OBMYSQL_3323_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf16_bin", "utf8mb4_unicode_ci", "utf16_unicode_ci", "gb18030_chinese_ci", "gb18030_bin"));

        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("armscii8_general_ci", "armscii8_bin", "ascii_general_ci",
                "ascii_bin", "big5_chinese_ci", "big5_bin", "binary", "cp1250_general_ci", "cp1250_czech_cs"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("cp1250_croatian_ci", "cp1250_bin", "cp1250_polish_ci",
                "cp1251_bulgarian_ci", "cp1251_ukrainian_ci", "cp1251_bin", "cp1251_general_ci", "cp1251_general_cs"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("cp1256_general_ci", "cp1256_bin", "cp1257_lithuanian_ci",
                "cp1257_bin", "cp1257_general_ci", "cp850_general_ci", "cp850_bin", "cp852_general_ci", "cp852_bin"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("cp866_general_ci", "cp866_bin", "cp932_japanese_ci",
                "cp932_bin", "dec8_swedish_ci", "dec8_bin", "eucjpms_japanese_ci", "eucjpms_bin", "euckr_korean_ci",
                "euckr_bin"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("gb18030_chinese_ci", "gb18030_bin",
                "gb18030_unicode_520_ci", "gb2312_chinese_ci", "gb2312_bin", "gbk_chinese_ci", "gbk_bin",
                "geostd8_general_ci", "geostd8_bin"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("greek_general_ci", "greek_bin", "hebrew_general_ci",
                "hebrew_bin", "hp8_english_ci", "hp8_bin", "keybcs2_general_ci", "keybcs2_bin", "koi8r_general_ci",
                "koi8r_bin"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("koi8u_general_ci", "koi8u_bin", "latin1_german1_ci",
                "latin1_swedish_ci", "latin1_danish_ci", "latin1_german2_ci", "latin1_bin", "latin1_general_ci",
                "latin1_general_cs"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("latin1_spanish_ci", "latin2_czech_cs", "latin2_general_ci",
                "latin2_hungarian_ci", "latin2_croatian_ci", "latin2_bin", "latin5_turkish_ci", "latin5_bin",
                "latin7_estonian_cs"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("latin7_general_ci", "latin7_general_cs", "latin7_bin",
                "macce_general_ci", "macce_bin", "macroman_general_ci", "macroman_bin", "sjis_japanese_ci", "sjis_bin"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("swe7_swedish_ci", "swe7_bin", "tis620_thai_ci", "tis620_bin",
                "ucs2_general_ci", "ucs2_bin", "ucs2_unicode_ci", "ucs2_icelandic_ci", "ucs2_latvian_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("ucs2_romanian_ci", "ucs2_slovenian_ci", "ucs2_polish_ci",
                "ucs2_estonian_ci", "ucs2_spanish_ci", "ucs2_swedish_ci", "ucs2_turkish_ci", "ucs2_czech_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("ucs2_danish_ci", "ucs2_lithuanian_ci", "ucs2_slovak_ci",
                "ucs2_spanish2_ci", "ucs2_roman_ci", "ucs2_persian_ci", "ucs2_esperanto_ci", "ucs2_hungarian_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("ucs2_sinhala_ci", "ucs2_german2_ci", "ucs2_croatian_ci",
                "ucs2_unicode_520_ci", "ucs2_vietnamese_ci", "ucs2_general_mysql500_ci", "ujis_japanese_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("ujis_bin", "utf16_general_ci", "utf16_bin",
                "utf16_unicode_ci", "utf16_icelandic_ci", "utf16_latvian_ci", "utf16_romanian_ci", "utf16_slovenian_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf16_polish_ci", "utf16_estonian_ci", "utf16_spanish_ci",
                "utf16_swedish_ci", "utf16_turkish_ci", "utf16_czech_ci", "utf16_danish_ci", "utf16_lithuanian_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf16_slovak_ci", "utf16_spanish2_ci", "utf16_roman_ci",
                "utf16_persian_ci", "utf16_esperanto_ci", "utf16_hungarian_ci", "utf16_sinhala_ci", "utf16_german2_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf16_croatian_ci", "utf16_unicode_520_ci",
                "utf16_vietnamese_ci", "utf16le_general_ci", "utf16le_bin", "utf32_general_ci", "utf32_bin",
                "utf32_unicode_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf32_icelandic_ci", "utf32_latvian_ci", "utf32_romanian_ci",
                "utf32_slovenian_ci", "utf32_polish_ci", "utf32_estonian_ci", "utf32_spanish_ci", "utf32_swedish_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf32_turkish_ci", "utf32_czech_ci", "utf32_danish_ci",
                "utf32_lithuanian_ci", "utf32_slovak_ci", "utf32_spanish2_ci", "utf32_roman_ci", "utf32_persian_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf32_esperanto_ci", "utf32_hungarian_ci", "utf32_sinhala_ci",
                "utf32_german2_ci", "utf32_croatian_ci", "utf32_unicode_520_ci", "utf32_vietnamese_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf8_general_ci", "utf8_tolower_ci", "utf8_bin",
                "utf8_unicode_ci", "utf8_icelandic_ci", "utf8_latvian_ci", "utf8_romanian_ci", "utf8_slovenian_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf8_polish_ci", "utf8_estonian_ci", "utf8_spanish_ci",
                "utf8_swedish_ci", "utf8_turkish_ci", "utf8_czech_ci", "utf8_danish_ci", "utf8_lithuanian_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf8_slovak_ci", "utf8_spanish2_ci", "utf8_roman_ci",
                "utf8_persian_ci", "utf8_esperanto_ci", "utf8_hungarian_ci", "utf8_sinhala_ci", "utf8_german2_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf8_croatian_ci", "utf8_unicode_520_ci", "utf8_vietnamese_ci",
                "utf8_general_mysql500_ci", "utf8mb4_general_ci", "utf8mb4_bin", "utf8mb4_unicode_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf8mb4_icelandic_ci", "utf8mb4_latvian_ci", "utf8mb4_romanian_ci",
                "utf8mb4_slovenian_ci", "utf8mb4_polish_ci", "utf8mb4_estonian_ci", "utf8mb4_spanish_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf8mb4_swedish_ci", "utf8mb4_turkish_ci", "utf8mb4_czech_ci",
                "utf8mb4_danish_ci", "utf8mb4_lithuanian_ci", "utf8mb4_slovak_ci", "utf8mb4_spanish2_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf8mb4_roman_ci", "utf8mb4_persian_ci", "utf8mb4_esperanto_ci",
                "utf8mb4_hungarian_ci", "utf8mb4_sinhala_ci", "utf8mb4_german2_ci", "utf8mb4_croatian_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf8mb4_unicode_520_ci", "utf8mb4_vietnamese_ci",
                "utf8mb4_0900_ai_ci", "utf8mb4_de_pb_0900_ai_ci", "utf8mb4_is_0900_ai_ci", "utf8mb4_lv_0900_ai_ci",
                "utf8mb4_ro_0900_ai_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf8mb4_sl_0900_ai_ci", "utf8mb4_pl_0900_ai_ci",
                "utf8mb4_et_0900_ai_ci", "utf8mb4_es_0900_ai_ci", "utf8mb4_sv_0900_ai_ci", "utf8mb4_tr_0900_ai_ci",
                "utf8mb4_cs_0900_ai_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf8mb4_da_0900_ai_ci", "utf8mb4_lt_0900_ai_ci",
                "utf8mb4_sk_0900_ai_ci", "utf8mb4_es_trad_0900_ai_ci", "utf8mb4_la_0900_ai_ci", "utf8mb4_eo_0900_ai_ci",
                "utf8mb4_hu_0900_ai_ci"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf8mb4_hr_0900_ai_ci", "utf8mb4_vi_0900_ai_ci",
                "utf8mb4_0900_as_cs", "utf8mb4_de_pb_0900_as_cs", "utf8mb4_is_0900_as_cs", "utf8mb4_lv_0900_as_cs",
                "utf8mb4_ro_0900_as_cs"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf8mb4_sl_0900_as_cs", "utf8mb4_pl_0900_as_cs",
                "utf8mb4_et_0900_as_cs", "utf8mb4_es_0900_as_cs", "utf8mb4_sv_0900_as_cs", "utf8mb4_tr_0900_as_cs",
                "utf8mb4_cs_0900_as_cs"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf8mb4_da_0900_as_cs", "utf8mb4_lt_0900_as_cs",
                "utf8mb4_sk_0900_as_cs", "utf8mb4_es_trad_0900_as_cs", "utf8mb4_la_0900_as_cs", "utf8mb4_eo_0900_as_cs",
                "utf8mb4_hu_0900_as_cs"));
        MYSQL_80_SUPPORTED_COLLATE.addAll(Sets.newHashSet("utf8mb4_hr_0900_as_cs", "utf8mb4_vi_0900_as_cs",
                "utf8mb4_ja_0900_as_cs", "utf8mb4_ja_0900_as_cs_ks", "utf8mb4_0900_as_ci", "utf8mb4_ru_0900_ai_ci",
                "utf8mb4_ru_0900_as_cs", "utf8mb4_zh_0900_as_cs", "utf8mb4_0900_bin"));
    }

    /**
     * The only reader and the sole record of parse position; look-ahead helpers mark it, read
     * ahead and reset. BufferedReader keeps just one mark, so each look-ahead must finish before
     * the next one begins.
     */
    private final BufferedReader br;
    private final ServerMode serverMode;
    private final boolean ignoreComment;
    /**
     * Set by close and checked before every read, so the parse loop ends at the next character
     * instead of reading further.
     */
    private boolean closed;
    /**
     * Set when parseStmt leaves its loop; a later parseStmt call then fails its state check.
     */
    private boolean eof;
    /**
     * Current statement terminator, possibly several characters long, such as ";;".
     * processStatement and joiningSnippets also read it, so each statement is handled with the
     * delimiter that was in effect when it ended.
     */
    private String delimiter;
    /**
     * False unless setCompatibleWith3rd is called; it is read once for each emitted statement.
     */
    private boolean compatibleWith3rd;

    /**
     * Private: instances come only from createParser, which wraps the stream in a reader for the
     * given encoding.
     */
    private MySqlDumpParser(BufferedReader br, boolean ignoreComment, ServerMode serverMode) {
        this.br = br;
        this.eof = false;
        this.serverMode = serverMode;
        this.delimiter = DEFAULT_DELIMITER;
        this.ignoreComment = ignoreComment;
    }

    public static MySqlDumpParser createParser(InputStream is, String fileEncoding, boolean ignoreComment,
                                               ServerMode serverMode) throws Exception {
        // A null stream fails here with IllegalArgumentException; an unknown encoding name makes
        // the InputStreamReader constructor throw instead.
        Preconditions.checkArgument(is != null, "Input stream is null");
        return new MySqlDumpParser(new BufferedReader(new InputStreamReader(is, fileEncoding)), ignoreComment, serverMode);
    }

    /**
     * 判断下一个字符是否与 ch 相同，是则消费该字符并返回true；
     * 否则还原字节流位置，返回false。
     *
     * @return 是则返回true，否则返回false
     */
    private boolean isEscapedChar(int ch) throws Exception {
        // One-character look-ahead: on a match the second character stays consumed, so the caller
        // treats a doubled quote such as '' as a single unit.
        br.mark(1);
        if (br.read() == ch) {
            return true;
        } else {
            br.reset();
            return false;
        }
    }

    /**
     * 判断当前字符是否为语句结束符，若是则将字节流跳过此结束符，否则还原字节流位置
     *
     * @param delim 结束符
     * @return 是则返回true，否则返回false
     */
    private boolean isStmtTerminated(char ch, String delim) throws Exception {
        int len;
        // A single-character delimiter needs no look-ahead and leaves the reader untouched.
        if ((len = delim.length()) == 1) {
            return ch == delim.charAt(0);
        }
        // The mark must cover the len - 1 characters that follow ch, since they are read to
        // compare against the rest of the delimiter.
        br.mark(len - 1);
        boolean isEnd = (ch == delim.charAt(0));
        // For delimiter "$$" and input "$$": ch is '$', the next read gives '$', and isEnd stays
        // true. For "$x" the comparison fails at 'x' and the loop stops.
        for (int i = 1; isEnd && i < len; i++) {
            isEnd = ((char) br.read() == delim.charAt(i));
        }
        if (isEnd) {
            br.reset();
            // On a match, rewinding and then skipping len - 1 consumes the whole delimiter, so its
            // tail is not copied into the next statement.
            br.skip(len - 1);
        } else {
            // On a mismatch the peeked characters are put back and read again as ordinary text.
            br.reset();
        }
        return isEnd;
    }


    // --------------------------------------------------------------------
    // *                       Statement Parse                           |
    //  ------------------------------------------------------------------

    /**
     * 从文件中解析出 SQL 语句，保存为一个 List 对象
     *
     * @return sql 语句
     */
    public List<SqlText> parseStmt() throws Exception {
        // Consumes the whole stream and returns the list that the DefaultCallback exposes once
        // parsing has finished.
        DefaultCallback callback = new DefaultCallback();
        parseStmt(callback);
        return callback.getSqlTextList();
    }

    /**
     * 从文件中解析出 SQL 语句
     *
     * @param callback 回调器，用于处理解析出的 sql 语句
     */
    public void parseStmt(Callback callback) throws Exception {
        // A parser is single-use: after one full pass, or after close ends the loop, eof is true
        // and this check throws IllegalStateException.
        Preconditions.checkState(!eof, "Recreate parser instance as it has already parsed.");
        int code;
        char ch;
        // ct collects comment text and whitespace that come before a statement body; sb collects
        // the body itself. Both are joined when the statement ends.
        StringBuilder ct = new StringBuilder(256);
        StringBuilder sb = new StringBuilder(256);
        // Holds at most one quote character, the one currently open; comment and delimiter
        // detection are switched off while it is non-empty.
        LinkedList<Character> stack = new LinkedList<>();
        outer:
        while (!closed && (code = br.read()) != -1) {
            ch = (char) code;
            // 语句开始前的空白字符，仅在已有注释内容时保留
            if (sb.length() == 0 && Character.isWhitespace(ch)) {
                // Whitespace before a statement is kept only when comment text is already pending,
                // so the layout between a comment and its statement survives.
                if (ct.length() > 0) {
                    ct.append(ch);
                }
                continue;
            }

            // comments outside quotes (comment text is dropped if ignoreComment is true)
            // 注意，还需要保留 line comment 的换行符，不然语句拼接会错误
            if (stack.isEmpty()) {
                if (ch == '-') {
                    br.mark(1);
                    if ((char) br.read() == '-') {
                        // readLine consumes the rest of the line, including its terminator, so
                        // "\n" is added back. Even with ignoreComment a bare "\n" is kept: "SELECT
                        // 1 -- x\nFROM t" becomes "SELECT 1 \nFROM t", not "SELECT 1 FROM t" glued
                        // on one line.
                        String line = br.readLine();
                        if (sb.length() == 0) {
                            ct.append(ignoreComment ? "\n" : "--" + line + "\n");
                        } else {
                            sb.append(ignoreComment ? "\n" : "--" + line + "\n");
                        }
                        continue;
                    } else {
                        br.reset();
                    }
                } else if (ch == '/') {
                    // 需要再读取2个字符，读取前标记以便重置
                    br.mark(2);
                    char[] buf = new char[2];
                    int ret = br.read(buf);
                    if (buf[0] == '*' && buf[1] != '!' && buf[1] != '+') {
                        if (!ignoreComment) {
                            // sb 为空时注释追加到 ct，否则追加到 sb
                            (sb.length() == 0 ? ct : sb).append(ch).append(buf[0]);
                        }
                        int code1 = buf[1];
                        do {
                            char temp1 = (char) code1;
                            if (temp1 == '*') {
                                br.mark(1);
                                if ((char) br.read() == '/') {
                                    (sb.length() == 0 ? ct : sb).append(ignoreComment ? "" : "*/");
                                    continue outer;
                                } else {
                                    if (!ignoreComment) {
                                        (sb.length() == 0 ? ct : sb).append(temp1);
                                    }
                                    br.reset();
                                }
                            } else {
                                if (!ignoreComment) {
                                    (sb.length() == 0 ? ct : sb).append(temp1);
                                }
                            }
                        } while ((code1 = br.read()) != -1);
                    } else if (ret == 2 && buf[0] == '*' && (buf[1] == '!' || buf[1] == '+')) {
                        // 版本注释，保留不处理
                        sb.append('/').append('*').append(buf[1]);
                        // 原样复制到 */ 为止
                        int code1;
                        while ((code1 = br.read()) != -1) {
                            char temp1 = (char) code1;
                            sb.append(temp1);
                            if (temp1 == '*') {
                                br.mark(1);
                                int next = br.read();
                                if (next == '/') {
                                    sb.append('/');
                                    break;
                                } else if (next != -1) {
                                    // Rewind only when something other than '/' was read; at end
                                    // of input there is nothing to put back.
                                    br.reset();
                                }
                            }
                        }
                        continue;
                    } else {
                        // Not a comment opener: the two peeked characters are restored and the '/'
                        // is handled as ordinary text.
                        br.reset();
                    }
                } else if (ch == '#' && serverMode == ServerMode.MYSQL) {
                    String line = br.readLine();
                    if (sb.length() == 0) {
                        ct.append(ignoreComment ? "\n" : "#" + line + "\n");
                    } else {
                        sb.append(ignoreComment ? "\n" : "#" + line + "\n");
                    }
                    continue;
                }
            }

            // quotes and escapes
            switch (ch) {
                case '\'':
                case '"':
                case '`':
                    // A doubled quote is consumed here and appended once; the copy step at the end
                    // appends the first quote again, so both characters are kept and the quote
                    // stack is unchanged.
                    if (isEscapedChar(ch)) {
                        sb.append(ch);
                        break;
                    }
                    // A quote opens a literal only when none is open, and closes it only if it
                    // matches the opener; so an apostrophe inside a double-quoted string has no
                    // effect.
                    if (stack.isEmpty()) {
                        stack.push(ch);
                    } else if (stack.peek() == ch) {
                        stack.pop();
                    }
                    break;
                case '\\':
                    // In MYSQL mode a backslash and the character after it are copied together and
                    // skip the quote and delimiter checks, so \' or \; never closes a literal or
                    // ends a statement. In other modes it falls through and is copied as ordinary
                    // text.
                    if (serverMode == ServerMode.MYSQL) {
                        sb.append(ch).append((char) br.read());
                        continue;
                    }
                default:
            }

            // delimiter statement
            if (sb.length() == DELIMITER_TOKEN.length() && StringUtils.equalsIgnoreCase(sb, DELIMITER_TOKEN)) {
                // 该行剩余内容即为新的分隔符
                delimiter = br.readLine();
                sb.setLength(0);
                continue;
            }

            // statement terminated (terminator inside quotes is ignored)
            if (stack.isEmpty() && isStmtTerminated(ch, delimiter)) {
                // A delimiter with an empty body, such as the second ';' of ";;" under ";", emits
                // nothing; ct is kept, so comments carry over to the next statement.
                if (sb.length() > 0) {
                    // The emitted text is leading comments plus body, without the delimiter
                    // itself.
                    callback.call(processStatement(ct.append(sb).toString()));
                    ct.setLength(0);
                    sb.setLength(0);
                }
                continue;
            }

            // copy character
            sb.append(ch);
        }
        // Reached at end of input or after close; it marks the instance as used.
        eof = true;
    }

    private SqlText processStatement(String statement) {
        // Without the compatibility flag every statement goes out unchanged with a null rewrite
        // and the flag set true.
        if (compatibleWith3rd) {
            String trimmedStmt = statement.trim();
            String tempTrimmedStmt = trimmedStmt;
            // Repeatedly strips trailing delimiters and whitespace, so "SET a=1 ; ;" with ";"
            // reduces to "SET a=1" before the version-comment test.
            while (tempTrimmedStmt.endsWith(delimiter)) {
                tempTrimmedStmt = tempTrimmedStmt.substring(0, tempTrimmedStmt.lastIndexOf(delimiter)).trim();
            }
            // When the whole statement is one or more version comments, only their contents are
            // kept; the stripped copy, without trailing delimiters, is what gets unwrapped.
            if (tempTrimmedStmt.startsWith("/*!") && tempTrimmedStmt.endsWith("*/")) {
                // 整条语句包在版本注释中，取出其中的内容
                trimmedStmt = extractStatement(tempTrimmedStmt);
            }
            return analysisStatement(statement, trimmedStmt);
        } else {
            return new SqlText(statement, null, true);
        }
    }

    private static String extractStatement(String trimmedStmt) {
        return Stream.of(trimmedStmt.split("\\*/"))
                .map(s -> {
                    int fromIndex = 0;
                    for (; fromIndex < s.length() && s.charAt(fromIndex) == ' '; fromIndex++) ;
                    int index = s.indexOf(' ', fromIndex);
                    return transformUnsupportedSnippet(index < 0 ? s : s.substring(index + 1)).trim();
                }).collect(Collectors.joining(" "));
    }

    private SqlText analysisStatement(String originStmt, String inputStmt) {
        // Data-changing statements are not rewritten; they keep their original text with a null
        // rewrite.
        if (isPassthroughDml(inputStmt)) {
            return new SqlText(originStmt, null, true);
        }
        // Closing up "KEY = value" options lets each option fall into a single snippet, so the
        // later split on spaces keeps it together.
        inputStmt = StringUtils.replaceIgnoreCase(inputStmt, "ENGINE = ", "ENGINE=");
        inputStmt = StringUtils.replaceIgnoreCase(inputStmt, "CHARSET = ", "CHARSET=");
        inputStmt = StringUtils.replaceIgnoreCase(inputStmt, "COLLATE = ", "COLLATE=");

        boolean versionCommentOpen = false;
        StringBuilder sb = new StringBuilder();
        List<String> snippets = new ArrayList<>();
        for (int i = 0; i < inputStmt.length(); i++) {
            char ch = inputStmt.charAt(i);
            // a run of spaces ends the current snippet
            if (ch == ' ') {
                while (i < inputStmt.length() && inputStmt.charAt(i) == ' ') {
                    i += 1;
                }
                if (inputStmt.charAt(i) == '\n') {
                    sb.append('\n');
                    snippets.add(sb.toString());
                } else {
                    snippets.add(sb.toString());
                }
                i -= 1;
                sb.setLength(0);
            } else if (ch == '\n') {
                sb.append('\n');
                snippets.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(ch);
                if (ch == '/' && i < inputStmt.length() - 2 && inputStmt.charAt(i + 1) == '*' && inputStmt.charAt(i + 2) == '!') {
                    // start of a special comment
                    sb.append("*!");
                    versionCommentOpen = true;
                }
                if (versionCommentOpen) {
                    boolean closedVersionComment = false;
                    for (int j = i + 1; j < inputStmt.length(); j++) {
                        char ch1 = inputStmt.charAt(j);
                        if (ch1 == '*' && j < inputStmt.length() - 1
                                && inputStmt.charAt(j + 1) == '/') {
                            // close special comment
                            sb.append("*/");
                            i = j + 1;
                            versionCommentOpen = false;
                            closedVersionComment = true;
                            break;
                        } else {
                            sb.append(ch1);
                        }
                    }
                    snippets.add(extractStatement(sb.toString()));
                    sb.setLength(0);
                    if (!closedVersionComment) {
                        versionCommentOpen = false;
                        break;
                    }
                }
            }
        }
        if (sb.length() > 0) {
            snippets.add(sb.toString());
        }
        String filterStmt = joiningSnippets(snippets);
        // The rewrite is null when joining produced exactly the original text. The original
        // includes leading comments and whitespace, so any change in layout yields a non-null
        // rewrite.
        String targetStmt = originStmt.equals(filterStmt) ? null : filterStmt;
        // The supported flag is computed from the rewritten form, not from the original text.
        return new SqlText(originStmt, targetStmt, isGrammarSupported(filterStmt));
    }

    private static boolean isPassthroughDml(String inputStmt) {
        if (StringUtils.isBlank(inputStmt)) {
            return false;
        }
        // Comments are skipped so that a dump line such as "-- data\nINSERT ..." still counts as
        // DML.
        String trimmed = skipLeadingCommentsAndWhitespace(inputStmt);
        for (String keyword : PASSTHROUGH_DML_KEYWORDS) {
            // For example "INSERT INTO t ..." and "insert" alone match, while "REPLACEMENT ..."
            // does not, because a letter follows the keyword.
            if (startsWithKeyword(trimmed, keyword)) {
                return true;
            }
        }
        return false;
    }

    private static String skipLeadingCommentsAndWhitespace(String stmt) {
        int i = 0;
        int len = stmt.length();
        while (i < len) {
            char ch = stmt.charAt(i);
            if (Character.isWhitespace(ch)) {
                i += 1;
                continue;
            }
            if (ch == '-' && i + 1 < len && stmt.charAt(i + 1) == '-') {
                i += 2;
                while (i < len && stmt.charAt(i) != '\n') {
                    i += 1;
                }
                continue;
            }
            if (ch == '#') {
                i += 1;
                while (i < len && stmt.charAt(i) != '\n') {
                    i += 1;
                }
                continue;
            }
            if (ch == '/' && i + 1 < len && stmt.charAt(i + 1) == '*') {
                if (i + 2 < len && (stmt.charAt(i + 2) == '!' || stmt.charAt(i + 2) == '+')) {
                    break;
                }
                i += 2;
                while (i + 1 < len && !(stmt.charAt(i) == '*' && stmt.charAt(i + 1) == '/')) {
                    i += 1;
                }
                // An unterminated block comment stops the scan and leaves the remaining text from
                // that point.
                if (i + 1 >= len) {
                    break;
                }
                i += 2;
                continue;
            }
            break;
        }
        // Returns the input unchanged when nothing was skipped.
        return i == 0 ? stmt : stmt.substring(i);
    }

    private static boolean startsWithKeyword(String stmt, String keyword) {
        if (!StringUtils.startsWithIgnoreCase(stmt, keyword)) {
            return false;
        }
        // A keyword that fills the whole statement counts as a match.
        if (stmt.length() == keyword.length()) {
            return true;
        }
        char next = stmt.charAt(keyword.length());
        // The next character must not continue an identifier; this keeps INSERT from matching a
        // name such as INSERT_LOG.
        return !isSqlIdentifierPart(next);
    }

    private static boolean isSqlIdentifierPart(char ch) {
        // Letters, digits, '_' and '$' count as identifier characters.
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$';
    }

    private String joiningSnippets(List<String> list) {
        // 移除不支持的片段（如 view definer）
        list = list.stream().map(MySqlDumpParser::transformUnsupportedSnippet).collect(Collectors.toList());
        String lastElement = list.get(list.size() - 1);
        // The last snippet gets a separating space unless it is exactly the delimiter, so the
        // delimiter ends up attached to the preceding text. Snippets ["CREATE","TABLE","t"] join
        // as "CREATE TABLE t".
        if (!delimiter.equals(lastElement)) {
            lastElement = ' ' + lastElement;
        }
        return list.stream().limit(list.size() - 1).collect(Collectors.joining(" ")) + lastElement;
    }

    /**
     * 对以 DEFINER= 开头的片段，去掉其中的 SQL SECURITY DEFINER；若匹配 view definer 规则则整个片段移除
     */
    private static String transformUnsupportedSnippet(String snippet) {
        // Blank or null snippets become "", so the later join sees no null values.
        if (StringUtils.isBlank(snippet)) {
            return "";
        }
        // Only snippets that begin with DEFINER= are changed; prefix and search ignore case.
        if (StringUtils.startsWithIgnoreCase(snippet, "DEFINER=")) {
            if (StringUtils.containsIgnoreCase(snippet, "SQL SECURITY DEFINER")) {
                int index = StringUtils.indexOfIgnoreCase(snippet, "SQL SECURITY DEFINER");
                int end = index + "SQL SECURITY DEFINER".length();
                // Only the first "SQL SECURITY DEFINER" is removed; the text on each side is
                // joined with no added space.
                snippet = snippet.substring(0, index) + snippet.substring(end);
            }
            // After that removal, a snippet that fully matches the view-definer pattern is dropped
            // entirely; otherwise the shortened text is kept.
            return Unsupported.Snippet.VIEW_DEFINER_PATTERN.matcher(snippet).matches() ? "" : snippet;
        }
        return snippet;
    }

    private static String findAvailableCollate(String collate) {
        // Exact, case-sensitive membership test. Misses are mapped by substring checks that ignore
        // case, in the order shown: "utf8mb4_0900_ai_ci" becomes "utf8mb4_general_ci", and
        // "gb18030_unicode_520_ci" fails the utf8, gbk, utf16 and binary checks and becomes
        // "gb18030_chinese_ci".
        if (!OBMYSQL_3323_SUPPORTED_COLLATE.contains(collate)) {
            if (StringUtils.containsIgnoreCase(collate, "utf8")) {
                return "utf8mb4_general_ci";
            } else if (StringUtils.containsIgnoreCase(collate, "gbk")) {
                return "gbk_chinese_ci";
            } else if (StringUtils.containsIgnoreCase(collate, "utf16")) {
                return "utf16_general_ci";
            } else if (StringUtils.containsIgnoreCase(collate, "binary")) {
                return "binary";
            } else if (StringUtils.containsIgnoreCase(collate, "gb18030")) {
                return "gb18030_chinese_ci";
            }
            // Any other name, for example "latin1_swedish_ci" or "UTF8MB4_BIN" (case differs from
            // the set), falls back to "utf8mb4_general_ci".
            return "utf8mb4_general_ci";
        }
        return collate;
    }

    /**
     * 简单处理一些不支持的文法，避免直接透传解析提供的语句的时候出现文法错误
     */
    private static boolean isGrammarSupported(String statement) {
        if (StringUtils.isBlank(statement)) {
            return false;
        }
        String sql = statement.trim();
        // The length limit keeps the COMMIT pattern to short statements such as "COMMIT;" or
        // "commit ;;", which are reported unsupported.
        if (sql.length() < 16 && COMMIT_STATEMENT_PATTERN.matcher(sql).matches()) {
            return false;
        }
        // Only the first matching branch runs, so a CREATE EVENT statement is never checked
        // against the SET patterns. The patterns are matched against the untrimmed text, while the
        // prefix tests use the trimmed text.
        if (StringUtils.startsWithIgnoreCase(sql, "CREATE EVENT")) {
            return !Unsupported.Grammar.CREATE_EVENT_PATTERN.matcher(statement).matches();
        } else if (StringUtils.startsWithIgnoreCase(sql, "ALTER TABLE")) {
            return !Unsupported.Grammar.ALTER_TABLE_KEYS_PATTERN.matcher(statement).matches();
        } else if (StringUtils.containsIgnoreCase(sql, "SET collation_connection")) {
            return !Unsupported.Grammar.SET_COLLATION_CONNECTION_PATTERN.matcher(statement).matches();
        } else if (StringUtils.containsIgnoreCase(sql, "SET character_set_client")) {
            return !Unsupported.Grammar.SET_CHARACTER_SET_CLIENT_PATTERN.matcher(statement).matches();
        }
        // Anything not caught by a pattern above is reported supported.
        return true;
    }

    @Override
    public void close() throws Exception {
        // Sets closed only after the reader has been closed; the parse loop checks the flag before
        // each read and stops there.
        if (br != null) {
            br.close();
            closed = true;
        }
    }

    /**
     * processStatement reads this flag once for each emitted statement, so it affects statements
     * that end after the call.
     */
    public void setCompatibleWith3rd(boolean compatibleWith3rd) {
        this.compatibleWith3rd = compatibleWith3rd;
    }
}
