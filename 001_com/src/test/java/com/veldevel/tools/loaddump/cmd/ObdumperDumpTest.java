package com.veldevel.tools.loaddump.cmd;

import static com.veldevel.tools.loaddump.cmd.ObloaderLoadTest.HOST;
import static com.veldevel.tools.loaddump.cmd.ObloaderLoadTest.PASSWORD;
import static com.veldevel.tools.loaddump.cmd.ObloaderLoadTest.PORT;
import static com.veldevel.tools.loaddump.cmd.ObloaderLoadTest.USER;
import static com.veldevel.tools.loaddump.cmd.ObloaderLoadTest.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.loaddump.common.JavaOpts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * obdumper end to end against the MariaDB of stubs/mariadb.sh, through the stand-in JDBC driver.
 */
class ObdumperDumpTest {
    private static final String DB = "it_dumppath_dump";

    @BeforeAll
    static void createTable() throws Exception {
        // -Ddebug keeps Obdumper.main from exiting
        JavaOpts.isDebugable = true;
        execute("DROP DATABASE IF EXISTS " + DB);
        execute("CREATE DATABASE " + DB);
        execute("CREATE TABLE " + DB + ".t1 (id INT PRIMARY KEY, name VARCHAR(20))");
        execute("INSERT INTO " + DB + ".t1 VALUES (1, 'a'), (2, 'b b')");
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        JavaOpts.isDebugable = false;
        ThreadContext.remove("task.workspace");
        execute("DROP DATABASE IF EXISTS " + DB);
    }

    @Test
    void csvDumpIntoAnEmptyFolderPrintsItsSummary(@TempDir Path out) throws Exception {
        // the logs folder goes inside the output folder, after the output folder was found empty
        String console = CommandLineTest.stdout(a -> Obdumper.main(new String[] {"-h", HOST, "-P", PORT, "-u", USER,
                "-p", PASSWORD, "-D", DB, "--no-sys", "--csv", "--table", "t1", "-f", out.toString()}));
        assertTrue(console.contains("Total: 1, Success: 1, Failure: 0"), console);
        assertEquals(Arrays.asList("'id','name'", "1,'a'", "2,'b b'"),
                Files.readAllLines(out.resolve("data/" + DB + "/TABLE/t1.csv")));
    }
}
