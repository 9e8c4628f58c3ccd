/*
 * Runs obloader's main end to end against a MariaDB. One database is created before the tests and
 * dropped after them, and input files are written into a temporary folder. The tests cover a CSV
 * load over JDBC, direct load with and without --replace-data, DDL with existing objects skipped
 * and a remap, --retry after a killed process and after a corrected file, backslash escapes in SQL
 * files, and a truncate refused at the prompt. Results are read back through MariaDb.rows, with a
 * row's values joined by '|' and SQL NULL shown as "null".
 */
package com.veldevel.tools.loaddump.cmd;

import static com.veldevel.tools.loaddump.MariaDb.PORT;
import static com.veldevel.tools.loaddump.MariaDb.concat;
import static com.veldevel.tools.loaddump.MariaDb.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.loaddump.MariaDb;
import com.veldevel.tools.loaddump.common.JavaOpts;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * obloader end to end against the MariaDB of stubs/mariadb.sh (settings: mariadb.host/port/user/password),
 * through the stand-in JDBC driver and the stand-in direct-load client.
 */
class ObloaderLoadTest {
    private static final String DB = "it_loadpath_load";

    /**
     * As an instance field, this gives each test method a new folder. Tests that load more than
     * once use subfolders so their inputs stay apart.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void createDatabase() throws Exception {
        // -Ddebug keeps Obloader.main from exiting
        JavaOpts.isDebugable = true;
        // parallel DDL and direct load need 4.2 or later
        System.setProperty("veldevel.jdbc.serverVersion", "4.2.1.0");
        execute("DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB);
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        JavaOpts.isDebugable = false;
        // Clears the version property set before the tests, so it does not reach later test
        // classes in the same JVM.
        System.clearProperty("veldevel.jdbc.serverVersion");
        ThreadContext.remove("task.workspace");
        execute("DROP DATABASE IF EXISTS " + DB);
    }

    @Test
    void csvFileLoadsOverJdbc() throws Exception {
        // Two hash partitions mean the loader has to look up the table's partitions, which the
        // error-log check at the end depends on.
        execute("CREATE TABLE " + DB + ".t_csv (id INT PRIMARY KEY, name VARCHAR(20), b VARBINARY(8))"
                + " PARTITION BY HASH(id) PARTITIONS 2");
        // Strings are single-quoted and \N is the null string. The hex text 6162 is stored as
        // bytes whose hex() returns the same text.
        write("t_csv.csv", "1,'a',6162\n2,'b b',\\N\n");
        String console = CommandLineTest.stdout(a -> load("--csv", "--table", "t_csv", "-f", dir.toString()));
        // MariaDb.rows takes NULL from getString as null, and String.join writes it as "null", so
        // row 2 ends in "null".
        assertEquals(Arrays.asList("1|a|6162", "2|b b|null"), rows("SELECT id, name, hex(b) FROM t_csv ORDER BY id"));
        // the summary reaches the console, not only the log folder
        assertTrue(console.contains("Total: 1, Success: 1, Failure: 0"), console);
        // a load shorter than the reporter's 5 s period still reports its figures, before the summary
        assertTrue(console.matches("(?s).*Dequeue Performance Monitor: Total: 2 Records.*Total: 1, Success.*"), console);
        // the table's partitions were read from the stand-in's proxy views
        Path errors = dir.resolve("logs/ob-loader-dumper.error");
        // The check passes when there is no error log at all, or when the log lacks that message.
        assertFalse(Files.exists(errors) && Files.readString(errors).contains("Null table entry"));
    }

    @Test
    void directLoadCommitsATableWholeOrNotAtAll() throws Exception {
        execute("CREATE TABLE " + DB + ".t_direct (id INT PRIMARY KEY, name VARCHAR(20), b VARBINARY(8))",
                "INSERT INTO " + DB + ".t_direct VALUES (2, 'old', NULL)");
        write("data/t_direct.csv", "1,'a',6162\n2,'b',\\N\n");
        // The session config sets the direct-load task and heartbeat timeouts to 60000 ms each.
        Path session = write("session.config.json",
                "{\"direct_path_load\": {\"task_timeout_ms\": 60000, \"heartbeat_timeout_ms\": 60000}}");
        // The direct-load RPC port is the same port the SQL connection uses.
        String[] direct = {"--csv", "--table", "t_direct", "--direct", "--rpc-port", PORT,
                "--session-config", session.toString(), "-f", dir.resolve("data").toString()};
        // the duplicate key fails the write (stop on duplicates): nothing of the table is committed
        load(direct);
        // Row 2 still reads 'old' and row 1 is absent, so the failed load left the table exactly
        // as it was.
        assertEquals(Arrays.asList("2|old|null"), rows("SELECT id, name, hex(b) FROM t_direct ORDER BY id"));

        // With --replace-data, the file's row 2 overwrites the existing one, and both rows of the
        // file commit.
        load(concat(direct, "--replace-data"));
        assertEquals(Arrays.asList("1|a|6162", "2|b|null"), rows("SELECT id, name, hex(b) FROM t_direct ORDER BY id"));
    }

    @Test
    void ddlLoadSkipsExistingObjectsAndRunsRemapRewrites() throws Exception {
        execute("CREATE TABLE " + DB + ".t_ddl (id INT PRIMARY KEY, v INT)");
        // In this file, CREATE TABLE hits the existing table and is skipped. The CREATE INDEX
        // after it must still run.
        write("ddl/TABLE/t_ddl-schema.sql", "CREATE TABLE `t_ddl` (`id` int NOT NULL, `v` int, PRIMARY KEY (`id`));\n"
                + "CREATE INDEX `i_v` ON `t_ddl` (`v`);\n");
        write("ddl/VIEW/v_ddl-schema.sql", "CREATE VIEW `v_ddl` AS select `v` from `t_ddl`;\n");
        load("--ddl", "--all", "--skip-existing-object", "-f", dir.resolve("ddl").toString());
        // the existing table is skipped, and the rest of its file and the view still run
        assertEquals(Arrays.asList("i_v"), rows("SELECT index_name FROM information_schema.STATISTICS WHERE "
                + "table_schema = '" + DB + "' AND table_name = 't_ddl' AND index_name <> 'PRIMARY'"));
        assertEquals(Arrays.asList("v_ddl"), rows("SELECT table_name FROM information_schema.VIEWS WHERE "
                + "table_schema = '" + DB + "'"));

        write("remap/TABLE/t_src-schema.sql", "CREATE TABLE `t_src` (`id` int NOT NULL, PRIMARY KEY (`id`));\n");
        // --remap-table t_src:t_dst loads the file's CREATE TABLE under the new name. The query
        // below expects t_dst only, not t_src.
        load("--ddl", "--remap-table", "t_src:t_dst", "-f", dir.resolve("remap").toString());
        // the statement run is the one the remap preflight rewrote
        assertEquals(Arrays.asList("t_dst"), rows("SELECT table_name FROM information_schema.TABLES WHERE "
                + "table_schema = '" + DB + "' AND table_name IN ('t_src', 't_dst')"));
    }

    @Test
    void retryAfterAKilledLoadLeavesEveryRowOnce() throws Exception {
        execute("CREATE TABLE " + DB + ".t_killed (id INT PRIMARY KEY, v INT)");
        StringBuilder csv = new StringBuilder();
        // The file has 5000 rows with v equal to id, which the final sum(id = v) check relies on.
        for (int i = 1; i <= 5000; i++) {
            csv.append(i).append(',').append(i).append('\n');
        }
        write("killed/t_killed.csv", csv.toString());
        String[] args = {"--csv", "--table", "t_killed", "-f", dir.resolve("killed").toString()};
        // a row per statement on one thread, in a process of its own that is killed once rows arrive
        List<String> command = new ArrayList<>(Arrays.asList(ProcessHandle.current().info().command().get(), "-cp",
                System.getProperty("java.class.path"), "-Denable.partition.calculation=false",
                Obloader.class.getName(), "--thread", "1", "--batch", "1"));
        // withConnection appends the connection options after --thread 1 and --batch 1, so the
        // loader writes one row per statement, slowly enough to be killed mid-load.
        command.addAll(Arrays.asList(withConnection(args)));
        // Both output streams are discarded, so the child never blocks on a pipe buffer that
        // nobody reads.
        Process first = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls every 20 ms until a first row is visible, or until the child exits by itself.
        while (first.isAlive() && rows("SELECT id FROM t_killed LIMIT 1").isEmpty()) {
            Thread.sleep(20);
        }
        // waitFor makes sure the process is gone before the rows are counted.
        first.destroyForcibly().waitFor();
        int loaded = Integer.parseInt(rows("SELECT count(*) FROM t_killed").get(0));
        // The kill must land mid-load, with at least one row and fewer than 5000. Otherwise the
        // retry would prove nothing.
        assertTrue(loaded > 0 && loaded < 5000, "rows before the kill: " + loaded);

        // rows loaded twice would be discards, and none is allowed
        load(concat(args, "--retry", "--max-discards", "0"));
        // A total count, a distinct count and sum(id = v) all of 5000 mean every row is present
        // once with its own value.
        assertEquals(Arrays.asList("5000|5000|5000"),
                rows("SELECT count(*), count(DISTINCT id), sum(id = v) FROM t_killed"));
    }

    @Test
    void retryReadsAFailedFileAgainOnceItIsCorrected() throws Exception {
        execute("CREATE TABLE " + DB + ".t_fixed (id INT PRIMARY KEY, v VARCHAR(3))");
        // Row 2's value does not fit VARCHAR(3). With --max-errors 0, only row 1 ends up loaded,
        // so row 3 is never written.
        write("fixed/t_fixed.csv", "1,'a'\n2,'too long'\n3,'c'\n");
        String[] args = {"--csv", "--table", "t_fixed", "--max-errors", "0", "-f", dir.resolve("fixed").toString()};
        load(args);
        assertEquals(Arrays.asList("1|a"), rows("SELECT id, v FROM t_fixed ORDER BY id"));

        write("fixed/t_fixed.csv", "1,'a'\n2,'b'\n3,'c'\n");
        // After --retry all three rows are present, and row 1 still appears only once.
        load(concat(args, "--retry"));
        assertEquals(Arrays.asList("1|a", "2|b", "3|c"), rows("SELECT id, v FROM t_fixed ORDER BY id"));
    }

    @Test
    void sqlFileWithBackslashEscapesLoadsTheCharactersTheyStandFor() throws Exception {
        execute("CREATE TABLE " + DB + ".t_sql (id INT PRIMARY KEY, s VARCHAR(20))");
        // After Java unescaping, the file holds \' , \\ and \n escapes plus a doubled quote. They
        // are expected to load as a quote, one backslash, a newline and a quote.
        write("sql/t_sql.sql", "INSERT INTO `t_sql` VALUES (1,'it\\'s'),(2,'a\\\\b'),(3,'x\\ny'),(4,'it''s');\n");
        load("--sql", "--table", "t_sql", "-f", dir.resolve("sql").toString());
        assertEquals(Arrays.asList("1|it's", "2|a\\b", "3|x\ny", "4|it's"), rows("SELECT id, s FROM t_sql ORDER BY id"));
    }

    @Test
    void truncateOfOneDatabaseAnsweredNoClearsNothing() throws Exception {
        execute("CREATE TABLE " + DB + ".t_trunc (id INT PRIMARY KEY)", "INSERT INTO " + DB + ".t_trunc VALUES (9)");
        write("trunc/t_trunc.csv", "1\n");
        InputStream in = System.in;
        // "n" is the answer read from standard input at the truncate prompt. The real System.in is
        // restored in finally.
        System.setIn(new ByteArrayInputStream("n\n".getBytes(StandardCharsets.UTF_8)));
        try {
            load("--csv", "--table", "t_trunc", "--truncate-table", "-f", dir.resolve("trunc").toString());
        } finally {
            System.setIn(in);
        }
        // Only the old row 9 is left, so the table was neither truncated nor given the file's row.
        assertEquals(Arrays.asList("9"), rows("SELECT id FROM t_trunc"));
    }

    private static void load(String... args) {
        Obloader.main(withConnection(args));
    }

    private static String[] withConnection(String... args) {
        // The tenant t1, the database and --no-sys come before each test's own options.
        return concat(MariaDb.args("-t", "t1", "-D", DB, "--no-sys"), args);
    }

    private Path write(String name, String text) throws Exception {
        Path file = dir.resolve(name);
        // Parent folders are created for nested names such as ddl/TABLE/t_ddl-schema.sql. The
        // written path is returned for tests that pass it on.
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> rows(String sql) throws Exception {
        // MariaDb.rows switches to DB with USE before the query, so table names need no database
        // prefix.
        return MariaDb.rows(DB, sql);
    }
}
