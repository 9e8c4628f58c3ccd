/*
 * Runs obdumper's main end to end against a MariaDB. One database holding a two-row table, a
 * function, a procedure and a sequence is created before all tests and dropped after them. Each
 * test dumps into its own temporary folder and reads the files back. The dump helper prepends the
 * connection options, the database and --no-sys, captures the console and requires "Failure: 0" in
 * it.
 */
package com.veldevel.tools.loaddump.cmd;

import static com.veldevel.tools.loaddump.MariaDb.HOST;
import static com.veldevel.tools.loaddump.MariaDb.PASSWORD;
import static com.veldevel.tools.loaddump.MariaDb.PORT;
import static com.veldevel.tools.loaddump.MariaDb.USER;
import static com.veldevel.tools.loaddump.MariaDb.concat;
import static com.veldevel.tools.loaddump.MariaDb.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.loaddump.MariaDb;
import com.veldevel.tools.loaddump.common.JavaOpts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.logging.log4j.ThreadContext;
import org.apache.orc.CompressionKind;
import org.apache.orc.OrcFile;
import org.apache.orc.Reader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * obdumper end to end against the MariaDB of stubs/mariadb.sh, through the stand-in JDBC driver: a
 * CSV dump, a query without --table, a one-file target, ORC compression, --server, a
 * retained-schema DDL dump with drops and a DDL dump of all objects, sequences and users included.
 */
class ObdumperDumpTest {
    private static final String DB = "it_dumppath_dump";
    /**
     * These are the expected client-side CSV lines: a header of single-quoted column names, then
     * each row with the number bare and the string single-quoted.
     */
    private static final List<String> ROWS = Arrays.asList("'id','name'", "1,'a'", "2,'b'");

    @BeforeAll
    static void createObjects() throws Exception {
        // -Ddebug keeps Obdumper.main from exiting
        JavaOpts.isDebugable = true;
        // Dropping first keeps a database left behind by an interrupted run from making CREATE
        // DATABASE fail.
        execute("DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB,
                "CREATE TABLE " + DB + ".t1 (id INT PRIMARY KEY, name VARCHAR(20))",
                "INSERT INTO " + DB + ".t1 VALUES (1, 'a'), (2, 'b')",
                "CREATE FUNCTION " + DB + ".f1(a INT) RETURNS INT RETURN a + 1",
                "CREATE PROCEDURE " + DB + ".p1(IN a INT) SELECT a",
                "CREATE SEQUENCE " + DB + ".s1 START WITH 100 INCREMENT BY 5",
                "SELECT NEXTVAL(" + DB + ".s1)");
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        JavaOpts.isDebugable = false;
        // Removes the task.workspace entry from log4j's thread context, so it does not carry over
        // to other tests on this thread.
        ThreadContext.remove("task.workspace");
        execute("DROP DATABASE IF EXISTS " + DB);
    }

    private static void dump(String... args) {
        // MariaDb.args puts host, port, user and password first. The database and --no-sys follow,
        // then each test's own options.
        String[] all = concat(MariaDb.args("-D", DB, "--no-sys"), args);
        String console = CommandLineTest.stdout(a -> Obdumper.main(all));
        // The console text doubles as the assertion message, so a failing dump shows its whole
        // output.
        assertTrue(console.contains("Failure: 0"), console);
    }

    @Test
    void csvDumpIntoAnEmptyFolderPrintsItsSummary(@TempDir Path out) throws Exception {
        // the logs folder goes inside the output folder, after the output folder was found empty
        dump("--csv", "--table", "t1", "-f", out.toString());
        // Client-side files land under data/<database>/TABLE/<table>.csv inside the output folder.
        assertEquals(ROWS, Files.readAllLines(out.resolve("data/" + DB + "/TABLE/t1.csv")));
    }

    @Test
    void queryWithoutTableDumpsAsCustomSql(@TempDir Path out) throws Exception {
        dump("--csv", "--query-sql", "select id, name from t1 order by id", "-f", out.toString());
        // With --query-sql and no --table, the data still goes under TABLE, in a file named
        // custom_sql.
        assertEquals(ROWS, Files.readAllLines(out.resolve("data/" + DB + "/TABLE/custom_sql.csv")));
    }

    @Test
    void oneFileTargetIsTheCsvFile(@TempDir Path out) throws Exception {
        // When -f names a file rather than a folder, the CSV is written to that file, with no
        // folder layout.
        dump("--csv", "--table", "t1", "-f", out.resolve("out.csv").toString());
        assertEquals(ROWS, Files.readAllLines(out.resolve("out.csv")));
    }

    @Test
    void orcFileKeepsTheDefaultCompression(@TempDir Path out) throws Exception {
        dump("--orc", "--table", "t1", "-f", out.toString());
        String file = out.resolve("data/" + DB + "/TABLE/t1.orc").toString();
        try (Reader reader = OrcFile.createReader(new org.apache.hadoop.fs.Path(file),
                OrcFile.readerOptions(new Configuration()))) {
            // No compression option is passed, so ZSTD is the codec the ORC file gets by default.
            assertEquals(CompressionKind.ZSTD, reader.getCompressionKind());
        }
    }

    @Test
    void serverWritesTheFilesThroughSelectIntoOutfile(@TempDir Path out) throws Exception {
        // the server runs on this machine, so its files land in the local folder
        dump("--csv", "--server", "--table", "t1", "-f", out.toString());
        // The server writes t1.csv straight into the output folder, with no header and with
        // double-quoted strings, unlike the client-side lines in ROWS.
        assertEquals(Arrays.asList("1,\"a\"", "2,\"b\""), Files.readAllLines(out.resolve("t1.csv")));
    }

    @Test
    void allDdlHoldsTheSequenceAndTheUsers(@TempDir Path out) throws Exception {
        dump("--ddl", "--all", "-f", out.toString());
        // --all takes in the sequence. Its DDL goes to <name>-schema.sql under SEQUENCE.
        String sequence = Files.readString(out.resolve("data/" + DB + "/SEQUENCE/s1-schema.sql"));
        // The DDL still shows START WITH 100 even though NEXTVAL advanced the sequence during
        // setup.
        assertTrue(sequence.startsWith("CREATE SEQUENCE `s1` START WITH 100 INCREMENT BY 5 "), sequence);
        // The user file is named after the connecting user, test, and holds its grants.
        assertTrue(Files.readString(out.resolve("data/" + DB + "/USER/test-schema.sql")).contains("GRANT ALL"));
    }

    @Test
    void retainedSchemaDdlWithDropsRunsTwice(@TempDir Path out) throws Exception {
        dump("--ddl", "--retain-schema", "--drop-object", "--function", "f1", "--procedure", "p1",
                "-f", out.toString());
        // Function and procedure files carry the database-qualified object name, unlike the
        // sequence file of the --all dump.
        for (String file : new String[] {"FUNCTION/" + DB + ".f1", "PROCEDURE/" + DB + ".p1"}) {
            for (int i = 0; i < 2; i++) {
                // Each file is fed to the mariadb client twice. The second run succeeds only if
                // the drops written by --drop-object remove what the first run created. The
                // password is glued to -p because a separate value would make the client prompt.
                ProcessBuilder mysql = new ProcessBuilder("mariadb", "-h", HOST, "-P", PORT, "-u", USER,
                        "-p" + PASSWORD).inheritIO();
                mysql.redirectInput(out.resolve("data/" + DB + "/" + file + "-schema.sql").toFile());
                assertEquals(0, mysql.start().waitFor(), file);
            }
        }
    }
}
