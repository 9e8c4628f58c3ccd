package com.veldevel.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the target database server's answers that MariaDB cannot give: rewrites the few
 * statements only the target database knows into MariaDB SQL, and leaves every other statement
 * unchanged.
 * <ul>
 * <li>{@code show variables where <condition>}: MariaDB's session variables, with the
 * target's {@code version_comment} ("stand-in &lt;version&gt; on MariaDB ...", version from the
 * system property {@value #VERSION_PROPERTY}, default {@value #DEFAULT_VERSION}) and
 * {@code ob_compatibility_mode} = MYSQL;</li>
 * <li>{@code show parameters like '<name>'}: the fixture view {@code oceanbase.GV$OB_PARAMETERS},
 * which maps parameters to MariaDB's nearest variables or holds them;</li>
 * <li>{@code alter system set <name> = <value>}: changes a parameter held by the fixture table
 * {@code oceanbase.stand_in_parameters} (a name it does not hold changes nothing);</li>
 * <li>{@code SET ob_*}, {@code set @@ob_*} and {@code set @@session.ob_*}: dropped; a text left empty becomes
 * {@code DO 0};</li>
 * <li>a query of {@code information_schema} whose select list reads a column that MariaDB keeps
 * in another form ({@link #INFORMATION_SCHEMA_COLUMNS}): the column is computed in the target's
 * form from MariaDB's;</li>
 * <li>a query of the fixture's proxy views ({@code oceanbase.__all_virtual_proxy_*}): their
 * {@code tenant_name = ?} holds for any tenant, MariaDB having none;</li>
 * <li>a query of {@code mysql.user}: the fixture view {@code oceanbase.stand_in_user}, its users
 * without MariaDB's roles;</li>
 * <li>a query that names {@code __all_sequence_}: run after the fixture procedure
 * {@code oceanbase.stand_in_read_sequences()} has refilled its tables ({@link Rewritten#readFixture});</li>
 * <li>{@code create sequence}: without {@code ORDER} or {@code NOORDER}, which MariaDB lacks.</li>
 * </ul>
 */
final class StandInSql {
    static final String VERSION_PROPERTY = "veldevel.jdbc.serverVersion";
    static final String DEFAULT_VERSION = "4.0.0.0";

    private static final Pattern LEADING_COMMENTS = Pattern.compile("(?:\\s+|/\\*.*?\\*/)*", Pattern.DOTALL);
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern SHOW_VARIABLES_WHERE =
            Pattern.compile("show\\s+(?:session\\s+)?variables\\s+where\\s+(.+?)[\\s;]*", FLAGS);
    private static final Pattern SHOW_PARAMETERS_LIKE =
            Pattern.compile("show\\s+parameters\\s+like\\s+('(?:[^'\\\\]|''|\\\\.)*')[\\s;]*", FLAGS);
    private static final Pattern ALTER_SYSTEM_SET =
            Pattern.compile("alter\\s+system\\s+set\\s+(\\w+)\\s*=\\s*'?([^';]*?)'?[\\s;]*", FLAGS);
    private static final Pattern PROXY_VIEW = Pattern.compile("\\boceanbase\\.`?__all_virtual_proxy_", FLAGS);
    private static final Pattern TENANT_CONDITION = Pattern.compile("\\btenant_name\\s*=\\s*\\?", FLAGS);
    private static final Pattern MYSQL_USER = Pattern.compile("\\bmysql\\.user\\b", FLAGS);
    private static final Pattern SEQUENCE_TABLES = Pattern.compile("__all_sequence_", FLAGS);
    private static final Pattern CREATE_SEQUENCE = Pattern.compile("create\\s+sequence\\b", FLAGS);
    private static final Pattern SEQUENCE_ORDER = Pattern.compile("\\s+(?:no)?order\\b", FLAGS);
    private static final Pattern SET_TARGET_VARIABLE = Pattern.compile(
            "set\\s+(?:(?:session|global|local)\\s+|@@(?:(?:session|global|local)\\.)?)?ob_\\w+\\s*=[^,]*", FLAGS);

    /**
     * Table, column, the column's value in the target's form computed from MariaDB's ("{c}": the
     * MariaDB column named last, with the query's qualifier): index visibility (MariaDB: IGNORED),
     * the default (MariaDB: 'NULL' for none, and strings quoted) and the check clause (MariaDB:
     * without its parentheses).
     */
    private static final String[][] INFORMATION_SCHEMA_COLUMNS = {
        {"STATISTICS", "IS_VISIBLE", "IF({c} = 'YES', 'NO', 'YES')", "IGNORED"},
        {"COLUMNS", "COLUMN_DEFAULT", "CASE WHEN {c} = 'NULL' THEN NULL WHEN {c} LIKE '''%''' THEN"
                + " REPLACE(SUBSTRING({c}, 2, CHAR_LENGTH({c}) - 2), '''''', '''') ELSE {c} END", "COLUMN_DEFAULT"},
        {"CHECK_CONSTRAINTS", "CHECK_CLAUSE", "CONCAT('(', {c}, ')')", "CHECK_CLAUSE"}};
    /** Per entry of {@link #INFORMATION_SCHEMA_COLUMNS}: its table named in a query, its column in a select list. */
    private static final Pattern[] INFORMATION_SCHEMA_TABLE_PATTERNS = new Pattern[INFORMATION_SCHEMA_COLUMNS.length];
    private static final Pattern[] INFORMATION_SCHEMA_COLUMN_PATTERNS = new Pattern[INFORMATION_SCHEMA_COLUMNS.length];

    static {
        for (int i = 0; i < INFORMATION_SCHEMA_COLUMNS.length; i++) {
            INFORMATION_SCHEMA_TABLE_PATTERNS[i] =
                    Pattern.compile("\\binformation_schema\\." + INFORMATION_SCHEMA_COLUMNS[i][0] + "\\b", FLAGS);
            INFORMATION_SCHEMA_COLUMN_PATTERNS[i] =
                    Pattern.compile("\\b(\\w+\\.)?" + INFORMATION_SCHEMA_COLUMNS[i][1] + "\\b(\\s+as\\b)?", FLAGS);
        }
    }
    private static final Pattern SELECT_LIST = Pattern.compile("select\\b(.*?)\\bfrom\\b", FLAGS);

    private static final String VARIABLES_SQL = "SELECT Variable_name, Value FROM ("
            + "SELECT LOWER(VARIABLE_NAME) AS Variable_name, VARIABLE_VALUE AS Value"
            + " FROM information_schema.SESSION_VARIABLES WHERE VARIABLE_NAME <> 'VERSION_COMMENT'"
            + " UNION ALL SELECT 'version_comment', CONCAT('stand-in ', ?, ' on MariaDB ', VERSION())"
            + " UNION ALL SELECT 'ob_compatibility_mode', 'MYSQL') v WHERE ";
    private static final String PARAMETERS_SQL =
            "SELECT SVR_IP, SVR_PORT, NAME, VALUE FROM oceanbase.GV$OB_PARAMETERS WHERE NAME LIKE ";
    private static final String ALTER_PARAMETER_SQL = "UPDATE oceanbase.stand_in_parameters SET VALUE = ? WHERE NAME = ?";
    private static final String READ_SEQUENCES_SQL = "CALL oceanbase.stand_in_read_sequences()";

    private StandInSql() {}

    /**
     * A statement text to send to MariaDB, the values to bind to its parameters, and whether it reads
     * the fixture's sequence tables.
     */
    record Rewritten(String sql, List<String> parameters, boolean readsSequences) {
        Rewritten(String sql, List<String> parameters) {
            this(sql, parameters, false);
        }

        /** Refills the fixture tables the statement reads from MariaDB's state, before it runs. */
        void readFixture(Connection connection) throws SQLException {
            if (readsSequences) {
                try (Statement statement = connection.createStatement()) {
                    statement.execute(READ_SEQUENCES_SQL);
                }
            }
        }

        /** Binds the parameters, as strings, to the statement prepared from {@link #sql()}. */
        void bind(PreparedStatement statement) throws SQLException {
            for (int i = 0; i < parameters.size(); i++) {
                statement.setString(i + 1, parameters.get(i));
            }
        }
    }

    static Rewritten rewrite(String sql) {
        int start = bodyStart(sql);
        Matcher m = SHOW_VARIABLES_WHERE.matcher(sql).region(start, sql.length());
        if (m.matches()) {
            String version = System.getProperty(VERSION_PROPERTY, DEFAULT_VERSION);
            return new Rewritten(VARIABLES_SQL + m.group(1), Collections.singletonList(version));
        }
        m = SHOW_PARAMETERS_LIKE.matcher(sql).region(start, sql.length());
        if (m.matches()) {
            return new Rewritten(PARAMETERS_SQL + m.group(1), Collections.emptyList());
        }
        m = ALTER_SYSTEM_SET.matcher(sql).region(start, sql.length());
        if (m.matches()) {
            return new Rewritten(ALTER_PARAMETER_SQL, List.of(m.group(2), m.group(1)));
        }
        m = SELECT_LIST.matcher(sql).region(start, sql.length());
        if (m.lookingAt()) {
            String rewritten = sql.substring(0, m.start(1)) + targetColumns(sql, m.group(1)) + sql.substring(m.end(1));
            if (PROXY_VIEW.matcher(rewritten).find()) {
                rewritten = TENANT_CONDITION.matcher(rewritten).replaceAll("(? IS NULL OR TRUE)");
            }
            rewritten = MYSQL_USER.matcher(rewritten).replaceAll("oceanbase.stand_in_user");
            return new Rewritten(rewritten, Collections.emptyList(), SEQUENCE_TABLES.matcher(sql).find());
        }
        if (CREATE_SEQUENCE.matcher(sql).region(start, sql.length()).lookingAt()) {
            return new Rewritten(SEQUENCE_ORDER.matcher(sql).replaceAll(""), Collections.emptyList());
        }
        // only a text that starts with SET is looked into, so that data statements are not scanned
        if (sql.regionMatches(true, start, "set", 0, 3)) {
            return new Rewritten(dropTargetVariableSets(sql), Collections.emptyList());
        }
        return new Rewritten(sql, Collections.emptyList());
    }

    /** The select list, with the columns of {@link #INFORMATION_SCHEMA_COLUMNS} that it reads. */
    private static String targetColumns(String sql, String selectList) {
        for (int i = 0; i < INFORMATION_SCHEMA_COLUMNS.length; i++) {
            String[] column = INFORMATION_SCHEMA_COLUMNS[i];
            if (!INFORMATION_SCHEMA_TABLE_PATTERNS[i].matcher(sql).find()) {
                continue;
            }
            Matcher m = INFORMATION_SCHEMA_COLUMN_PATTERNS[i].matcher(selectList);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String value = column[2].replace("{c}", (m.group(1) == null ? "" : m.group(1)) + column[3]);
                // a column the query renames keeps the query's alias
                m.appendReplacement(sb, Matcher.quoteReplacement(
                        m.group(2) == null ? value + " AS " + column[1] : value + m.group(2)));
            }
            selectList = m.appendTail(sb).toString();
        }
        return selectList;
    }

    /** Index of the first character after leading blanks and comments (hints included). */
    private static int bodyStart(String sql) {
        Matcher m = LEADING_COMMENTS.matcher(sql);
        return m.lookingAt() ? m.end() : 0;
    }

    private static String dropTargetVariableSets(String sql) {
        List<String> pieces = splitStatements(sql);
        List<String> kept = new ArrayList<>();
        for (String piece : pieces) {
            if (!SET_TARGET_VARIABLE.matcher(piece).region(bodyStart(piece), piece.length()).matches()) {
                kept.add(piece);
            }
        }
        if (kept.size() == pieces.size()) {
            return sql;
        }
        return kept.stream().allMatch(String::isBlank) ? "DO 0" : String.join(";", kept);
    }

    /** Splits at each ';' outside quotes, keeping the pieces' text as it is. */
    private static List<String> splitStatements(String sql) {
        List<String> pieces = new ArrayList<>();
        char quote = 0;
        int start = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (quote != 0) {
                if (c == '\\') {
                    i++;
                } else if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"' || c == '`') {
                quote = c;
            } else if (c == ';') {
                pieces.add(sql.substring(start, i));
                start = i + 1;
            }
        }
        pieces.add(sql.substring(start));
        return pieces;
    }
}
