/*
 * Integration test of the dump path against MariaDB. It creates schemas with tables, a partitioned
 * table, a view, a function, a procedure and a user. It then runs DumpClient with options parsed
 * by the obdumper command line, and checks task states, summaries and written files. The dump
 * helper runs the schema dump first when --ddl is given and waits for it, then runs the record
 * dump and adds the two exit statuses. The first test replays the written DDL into a second
 * database and compares the describe output of both. The others cover a whole-database dump with a
 * retry, and a database with no objects.
 */
package com.veldevel.tools.loaddump.dumper;

import static com.veldevel.tools.loaddump.MariaDb.concat;
import static com.veldevel.tools.loaddump.MariaDb.connect;
import static com.veldevel.tools.loaddump.MariaDb.execute;
import static com.veldevel.tools.loaddump.MariaDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.loaddump.MariaDb;
import com.veldevel.tools.loaddump.client.DumpClient;
import com.veldevel.tools.loaddump.cmd.Obdumper;
import com.veldevel.tools.loaddump.common.TaskContext;
import com.veldevel.tools.loaddump.common.exception.NoTaskGeneratedException;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.TaskDetail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/**
 * Dumps through DumpClient, as obdumper does, from a MariaDB schema (stubs/mariadb.sh; settings
 * mariadb.host/port/user/password): SchemaFileDumper for the DDL, RecordFileDumper for the rows.
 */
public class FileDumperTest {
    /**
     * SRC holds the objects to dump, and DST receives the DDL replayed from the dump files.
     */
    private static final String SRC = "it_dumpcore_src";
    private static final String DST = "it_dumpcore_dst";
    /**
     * EMPTY has no objects. USER is granted SELECT on SRC and is dumped as a USER object.
     */
    private static final String EMPTY = "it_dumpcore_empty";
    private static final String USER = "it_dumpcore_user";

    @TempDir
    Path dir;

    @BeforeAll
    static void createSchema() throws Exception {
        // Dropping first clears objects left by an earlier run that never reached the AfterAll
        // step.
        dropSchemas();
        // The default 'it''s' holds an escaped quote and the note 'x,y' a comma, so both the DDL
        // and the CSV must quote them. measure gets rows 1 and 99 in partition p0 and 150 in p1.
        execute("CREATE DATABASE " + SRC, "CREATE DATABASE " + EMPTY,
                "CREATE TABLE " + SRC + ".parent (id int NOT NULL AUTO_INCREMENT, code varchar(20) NOT NULL,"
                        + " note varchar(50) DEFAULT 'it''s', PRIMARY KEY (id), UNIQUE KEY uk_code (code))",
                "CREATE TABLE " + SRC + ".child (id int NOT NULL, parent_id int, amount decimal(10,2) NOT NULL"
                        + " DEFAULT 0, PRIMARY KEY (id), KEY idx_parent (parent_id), CONSTRAINT fk_parent FOREIGN KEY"
                        + " (parent_id) REFERENCES " + SRC + ".parent (id) ON DELETE CASCADE,"
                        + " CONSTRAINT ck_amount CHECK (amount >= 0))",
                "CREATE TABLE " + SRC + ".measure (id int NOT NULL, v int, PRIMARY KEY (id)) PARTITION BY RANGE (id)"
                        + " (PARTITION p0 VALUES LESS THAN (100), PARTITION p1 VALUES LESS THAN MAXVALUE)",
                "CREATE VIEW " + SRC + ".v_parent AS SELECT id, code FROM " + SRC + ".parent",
                "CREATE FUNCTION " + SRC + ".add_amount(a decimal(10,2), b decimal(10,2)) RETURNS decimal(10,2)"
                        + " DETERMINISTIC RETURN a + b",
                "CREATE PROCEDURE " + SRC + ".clear_child(IN pid int) BEGIN DELETE FROM child WHERE parent_id = pid;"
                        + " END",
                "CREATE USER " + USER + "@'%' IDENTIFIED BY 'pw'",
                "GRANT SELECT ON " + SRC + ".* TO " + USER + "@'%'",
                "INSERT INTO " + SRC + ".parent VALUES (1, 'a', 'x,y'), (2, 'b', NULL)",
                "INSERT INTO " + SRC + ".child VALUES (10, 1, 1.50), (11, 2, 0)",
                "INSERT INTO " + SRC + ".measure VALUES (1, 1), (150, 2), (99, 3)");
    }

    @AfterAll
    static void dropSchemas() throws Exception {
        execute("DROP DATABASE IF EXISTS " + SRC, "DROP DATABASE IF EXISTS " + DST, "DROP DATABASE IF EXISTS " + EMPTY,
                "DROP USER IF EXISTS " + USER);
    }

    @Test
    void schemaAndRowsAreDumpedAndTheDdlRecreatesTheSchema() throws Exception {
        // Every table, view, function and procedure is selected by "*", and USER is named through
        // --obj-user.
        Dump dump = dump(dir, "-D", SRC, "--ddl", "--compact-schema=false", "--csv", "--table", "*", "--view", "*",
                "--function", "*", "--procedure", "*", "--obj-user", USER);
        assertEquals(0, dump.status);
        Map<String, TreeSet<String>> objects = new TreeMap<>();
        // Collects object names by type from every schema task's object statuses. TreeMap and
        // TreeSet sort them so the string comparison is stable.
        dump.schema.getAllTaskDetails().forEach(d -> d.getObjectStatusList()
                .forEach(s -> objects.computeIfAbsent(s.getType(), k -> new TreeSet<>()).add(s.getName())));
        assertEquals("{FUNCTION=[add_amount], PROCEDURE=[clear_child], TABLE=[child, measure, parent], USER=["
                + USER + "], VIEW=[v_parent]}", objects.toString());
        // 7 objects: three tables, one view, one function, one procedure and one user.
        assertTrue(dump.schema.getSummary().toHumanReadableFormat().contains("Total: 7, Success: 7, Failure: 0"));
        // a partitioned table is dumped by one task per partition
        assertEquals("{child=2, measure=3, parent=2}", dump.records.getAllTaskDetails().stream()
                .collect(Collectors.groupingBy(TaskDetail::getObject, TreeMap::new,
                        Collectors.summingLong(TaskDetail::getCount))).toString());
        // Four record tasks: one each for parent and child and two for measure, one per partition.
        // The summary still merges them into 3 table rows.
        assertEquals(4, dump.records.getAllTaskDetails().size());
        assertTrue(dump.records.getSummary().toHumanReadableFormat().contains("Total: 3, Success: 3, Failure: 0"));
        // Data files go under data/<schema>/TABLE. The expected parent.csv has a quoted header
        // line and single-quoted strings, keeps "x,y" whole inside quotes, and writes NULL as \N.
        Path data = dir.resolve("data").resolve(SRC);
        assertEquals("'id','code','note'\n1,'a','x,y'\n2,'b',\\N\n",
                new String(Files.readAllBytes(data.resolve("TABLE/parent.csv")), StandardCharsets.UTF_8));

        // SRC's description is taken before the replay and renamed to DST, so it can equal DST's
        // once DST is rebuilt.
        String described = describe(SRC).replace(SRC, DST);
        // Dropping the user lets its dumped CREATE USER run again.
        execute("DROP USER " + USER, "CREATE DATABASE " + DST);
        try (Connection conn = connect(DST); Statement stmt = conn.createStatement()) {
            // Foreign key checks are off because Files.list returns TABLE files in no set order,
            // so child may be created before parent.
            stmt.execute("SET FOREIGN_KEY_CHECKS = 0");
            // Tables come first because the view selects from parent.
            for (String type : new String[] {"TABLE", "VIEW", "FUNCTION", "PROCEDURE", "USER"}) {
                try (Stream<Path> files = Files.list(data.resolve(type))) {
                    // Only the -schema.sql files hold DDL; the data CSV files sit beside them in
                    // TABLE.
                    for (Path file : files.filter(f -> f.toString().endsWith("-schema.sql")).collect(Collectors.toList())) {
                        String ddl = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace(SRC, DST);
                        // a PL/SQL object comes between DELIMITER $$ and $$
                        List<String> statements = ddl.startsWith("DELIMITER $$\n")
                                ? Arrays.asList(ddl.substring(13, ddl.lastIndexOf("$$")))
                                : Arrays.asList(ddl.split(";\n"));
                        // For a DELIMITER file, the 13 characters of "DELIMITER $$\n" are skipped
                        // and the text up to the last "$$" runs as one statement. Other files are
                        // split at ";" plus newline.
                        for (String sql : statements) {
                            stmt.execute(sql);
                        }
                    }
                }
            }
        }
        // After the name swap, the rebuilt DST must describe exactly as SRC did.
        assertEquals(described, describe(DST));
    }

    @Test
    void aWholeDatabaseDumpWritesTheDatabaseDdlAndRetriesWhatFailed() throws Exception {
        // --all dumps the whole database with USER objects excluded; the retry below reuses the
        // same options.
        String[] options = {"-D", SRC, "--ddl", "--all", "--exclude-object-types", "USER", "--csv"};
        // --where names a column that only parent has: the tasks of the other tables fail
        Dump dump = dump(dir, concat(options, "--where", "code <> ''"));
        // The schema dump returns 0 and the failed record tasks make the record dump return 1, so
        // the sum is 1.
        assertEquals(1, dump.status);
        assertEquals("{child=FAILURE, measure=FAILURE, parent=SUCCESS}", states(dump.records));
        // A whole-database dump also writes <schema>-schema.sql at the top of the schema
        // directory, starting with its CREATE DATABASE.
        assertTrue(new String(Files.readAllBytes(dir.resolve("data/" + SRC + "/" + SRC + "-schema.sql")),
                StandardCharsets.UTF_8).startsWith("CREATE DATABASE `" + SRC + "` DEFAULT CHARACTER SET = utf8mb4"));

        // The retry runs in the same directory without --where. Only child and measure appear in
        // its records, and both now succeed.
        Dump retry = dump(dir, concat(options, "--retry"));
        assertEquals(0, retry.status);
        assertEquals("{child=SUCCESS, measure=SUCCESS}", states(retry.records));
        assertTrue(Files.exists(dir.resolve("data/" + SRC + "/TABLE/measure.csv")));
    }

    @Test
    void anEmptyDatabaseHasNoTaskToDump() throws Exception {
        // dumped whole, it still gets its database DDL, and the record dump counts as done
        Dump dump = dump(dir, "-D", EMPTY, "--ddl", "--all", "--exclude-object-types", "USER", "--csv");
        // The task object here is the database name, for both the schema and the record dump.
        assertEquals(0, dump.status);
        assertEquals("{" + EMPTY + "=SUCCESS}", states(dump.schema));
        assertEquals("{" + EMPTY + "=SUCCESS}", states(dump.records));
        assertTrue(Files.exists(dir.resolve("data/" + EMPTY + "/" + EMPTY + "-schema.sql")));

        // Without --ddl only the record dump runs; with nothing to dump it throws
        // NoTaskGeneratedException instead of counting as done. Each failing run writes to its own
        // subdirectory.
        assertThrows(NoTaskGeneratedException.class, () -> dump(dir.resolve("all"), "-D", EMPTY, "--all", "--csv"));
        // tables asked for by name (or pattern) that are not there fail the dump
        assertThrows(IllegalStateException.class,
                () -> dump(dir.resolve("named"), "-D", EMPTY, "--table", "*", "--csv"));
    }

    /**
     * Maps each object to one state. When a table has several tasks, the merge keeps whichever
     * state compares greater in TaskState's order.
     */
    private static String states(TaskContext context) {
        return context.getAllTaskDetails().stream().collect(Collectors.toMap(TaskDetail::getObject,
                TaskDetail::getState, (a, b) -> a.compareTo(b) > 0 ? a : b, TreeMap::new)).toString();
    }

    /** What the schema's objects are: the tables' DDL, the views, routines and the user's grants. */
    private static String describe(String schema) throws Exception {
        // The ORDER BY clauses fix the order of the lines, so the outputs of two schemas can be
        // compared as strings. SHOW GRANTS covers USER's grants wherever they now point.
        List<String> lines = new ArrayList<>();
        for (String table : new String[] {"parent", "child", "measure"}) {
            lines.addAll(rows(schema, "SHOW CREATE TABLE " + schema + "." + table));
        }
        lines.addAll(rows(schema, "SELECT TABLE_NAME, VIEW_DEFINITION FROM information_schema.VIEWS WHERE"
                + " TABLE_SCHEMA = '" + schema + "'"));
        lines.addAll(rows(schema, "SELECT ROUTINE_NAME, ROUTINE_TYPE, DTD_IDENTIFIER, ROUTINE_DEFINITION,"
                + " IS_DETERMINISTIC, SECURITY_TYPE FROM information_schema.ROUTINES WHERE ROUTINE_SCHEMA = '" + schema
                + "' ORDER BY 1"));
        lines.addAll(rows(schema, "SELECT SPECIFIC_NAME, PARAMETER_MODE, PARAMETER_NAME, DTD_IDENTIFIER FROM"
                + " information_schema.PARAMETERS WHERE SPECIFIC_SCHEMA = '" + schema + "' ORDER BY 1, 3"));
        lines.addAll(rows(schema, "SHOW GRANTS FOR " + USER + "@'%'"));
        return String.join("\n", lines);
    }

    private static Dump dump(Path out, String... options) throws Exception {
        Cli cli = new Cli();
        // MariaDb.args adds the connection settings to the given flags, and -f names the output
        // directory; the test's own options come after.
        DumpParameter parameter = cli.parse(concat(MariaDb.args("--skip-check-dir", "-f", out.toString()), options));
        // The client is closed only after both dumps have been waited for.
        try (DumpClient client = new DumpClient.Builder(parameter).build()) {
            // The schema dump runs only with --ddl and must finish before the record dump starts;
            // without it the status starts at 0.
            TaskContext schema = parameter.isIncludeDdl() ? client.dumpSchema() : null;
            int status = schema == null ? 0 : cli.waitUntilDone(schema);
            TaskContext records = client.dumpRecord();
            // The status is the sum of both waits, so 0 means neither dump reported a failure.
            return new Dump(schema, records, status + cli.waitUntilDone(records));
        }
    }

    private static final class Dump {
        /**
         * schema is null when the dump ran without --ddl.
         */
        final TaskContext schema;
        final TaskContext records;
        final int status;

        Dump(TaskContext schema, TaskContext records, int status) {
            this.schema = schema;
            this.records = records;
            this.status = status;
        }
    }

    /** The obdumper command line, parsed and waited for as its start does. */
    public static class Cli extends Obdumper {
        /**
         * parseArgs fills this command's option fields, and Obdumper's parseCommandArgs then turns
         * them into a DumpParameter.
         */
        public DumpParameter parse(String... args) throws Exception {
            new CommandLine(this).parseArgs(args);
            return parseCommandArgs();
        }

        /**
         * Calls Obdumper's implementation unchanged, and is public here so the dump helper can
         * call it.
         */
        @Override
        public int waitUntilDone(TaskContext context) {
            return super.waitUntilDone(context);
        }
    }
}
