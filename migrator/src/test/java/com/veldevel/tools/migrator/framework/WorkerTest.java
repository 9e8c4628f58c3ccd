/*
 * Runs whole jobs end to end on MariaDB. Each test builds the meta, source and target databases,
 * points MainFramework's meta and task pools at the meta database, stores job1, and starts a
 * CommandConsumer thread that feeds a one-thread pool. Commands go in as history_worker_command
 * rows addressed to this host, and command polls the meta tables until the job settles. Assertions
 * then read the job, task and statistic rows and count orders rows on either side. The consumer
 * and pool are stopped after each test, and the three databases are dropped after all of them.
 */
package com.veldevel.tools.migrator.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.migrator.MariaDb;
import com.veldevel.tools.migrator.MigratorDb;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs started by command rows, run by the worker's own classes on MariaDB: 300 rows of orders
 * (ids 0 to 100, lines 0 to 2) in the source, in three tasks.
 */
class WorkerTest {
    private static final String META = "it_i39_meta";
    private static final String SOURCE = "it_i39_src";
    private static final String TARGET = "it_i39_dst";
    private static final String COPY = "INSERT INTO orders SELECT * FROM " + SOURCE + ".orders";
    private static final String DIRTY = "UPDATE orders SET note = 'dirty' WHERE id = 70 AND line = 1";
    private static final String AS_IN_SOURCE = "(id, line, amount, note) IN (SELECT * FROM " + SOURCE + ".orders)";

    private final ExecutorService workers = Executors.newFixedThreadPool(1);
    /**
     * JUnit builds a new instance for each test method by default, so each test gets a fresh
     * thread; a Thread can be started only once.
     */
    private final Thread consumer = new Thread(new CommandConsumer(workers));

    @AfterAll
    static void dropDatabases() throws Exception {
        for (String database : new String[]{META, SOURCE, TARGET}) {
            MariaDb.dropDatabase(database);
        }
    }

    @AfterEach
    void stopWorker() throws Exception {
        // The consumer is interrupted and joined before shutdownNow interrupts any job still
        // running in the pool, so no thread from this test is left to touch the next test's
        // databases.
        consumer.interrupt();
        consumer.join();
        workers.shutdownNow();
    }

    /** The meta rows of job1 of jobType, the source rows, the target rows made by the statements; the worker started. */
    private void start(String jobType, String... target) throws Exception {
        // The consumer is started last, after the pool is set and the job rows exist, so its first
        // poll already finds job1.
        MigratorDb.createSchema(META);
        MigratorDb.createOrders(SOURCE);
        MariaDb.createDatabase(TARGET, MigratorDb.ORDERS);
        for (String sql : target) {
            update(TARGET, sql);
        }
        MigratorDb.useAsMetaAndTaskDb(META);
        MigratorDb.addJob(META, "job1", jobType, SOURCE, TARGET, "orders");
        consumer.start();
    }

    private static Object query(String database, String sql, Object... params) throws Exception {
        try (Connection connection = MariaDb.connect(database)) {
            return new QueryRunner().query(connection, sql, new ScalarHandler<>(), params);
        }
    }

    private static void update(String database, String sql, Object... params) throws Exception {
        try (Connection connection = MariaDb.connect(database)) {
            new QueryRunner().update(connection, sql, params);
        }
    }

    /** Sends the command for job1 and waits (a minute at most) until the job's status leaves the given ones. */
    private static String command(String id, String type, String whileStatus) throws Exception {
        update(META, "INSERT INTO history_worker_command (id, worker_ip, command_type, command_param) "
                + "VALUES (?, ?, ?, '{\"jobId\":\"job1\"}')", id, MainFramework.getClientIp(), type);
        // The loop runs at most 600 times at 100 ms, one minute in all. It keeps waiting while the
        // status is one of the space-separated names in whileStatus, or while the command is still
        // PENDING. On timeout it returns the status anyway, and the caller's assertion fails.
        for (int i = 0; i < 600 && (whileStatus.contains((String) query(META, "SELECT job_status FROM history_job"))
                || "PENDING".equals(query(META, "SELECT command_status FROM history_worker_command WHERE id = ?", id))); i++) {
            Thread.sleep(100L);
        }
        return (String) query(META, "SELECT job_status FROM history_job");
    }

    /** Job status, error type, date_migrated, date_deleted, row_count and unmatched_row_count of the statistic. */
    private static Object outcome() throws Exception {
        // The three tables are joined with no condition, and ScalarHandler takes the first column
        // of the first row. For a finished migrate, for example, that gives "SUCCESS - 20240201 -
        // 300 0".
        return query(META, "SELECT CONCAT_WS(' ', job_status, IFNULL(error_type, '-'), IFNULL(date_migrated, '-'), "
                + "IFNULL(date_deleted, '-'), row_count, unmatched_row_count) FROM history_job, migration_tables, "
                + "history_job_statistic");
    }

    private static long count(String database, String where) throws Exception {
        return (Long) query(database, "SELECT count(*) FROM orders WHERE " + where);
    }

    @Test
    void aSecondWorkerInTheSameDirectoryLeavesTheRunningJobsAlone() throws Exception {
        MigratorDb.createSchema(META);
        MigratorDb.addJob(META, "job1", "MIGRATE", SOURCE, TARGET, "orders");
        // The job is marked RUNNING on this host's address, as a live worker would leave it. Only
        // the meta schema is built; the source and target are never created.
        update(META, "UPDATE history_job SET job_status = 'RUNNING', worker_ip = ?",
                InetAddress.getLocalHost().getHostAddress());
        // conf/it/{meta,task}db.json among the test classes: the worker's own meta and task database
        Path conf = Files.createDirectories(Path.of(WorkerTest.class.getResource("/").toURI()).resolve("conf/it"));
        String json = JSON.toJSONString(Map.of("jdbcUrl", MigratorDb.metaDbUrl(META), "fullUserName", MariaDb.USER,
                "password", MariaDb.PASSWORD));
        for (String file : new String[]{"metadb.json", "taskdb.json"}) {
            Files.write(conf.resolve(file), json.getBytes(StandardCharsets.UTF_8));
        }
        // the first worker holds the working directory's lock
        NativeFSLock first = new NativeFSLock(new File("./"));
        NativeFSLock.lock(first);
        try {
            // With the directory already locked, initialising a second worker from the conf/it
            // files must throw, and the assertion after the finally block shows that this failure
            // did not touch the RUNNING job.
            assertThrows(RuntimeException.class, () -> MainFramework.initMainFramework("it", 1, "it"));
        } finally {
            NativeFSLock.unlock(first);
        }
        assertEquals("RUNNING", query(META, "SELECT job_status FROM history_job"));
    }

    @Test
    void startJobCommandMigratesEveryRow() throws Exception {
        start("MIGRATE");
        assertEquals("SUCCESS", command("cmd1", "START_JOB", "DISPATCHED RUNNING"));
        // The 300 rows are cut into three tasks, and each must end in SUCCESS.
        assertEquals("SUCCESS,SUCCESS,SUCCESS", query(META, "SELECT GROUP_CONCAT(task_status) FROM task"));
        assertEquals("SUCCESS - 20240201 - 300 0", outcome());
        assertEquals(300, count(TARGET, AS_IN_SOURCE));
    }

    @Test
    void rollbackKeepsTheTargetRowsAndCopiesTheRest() throws Exception {
        // The target gets the source rows with id below 50, which are seq 1 to 149 because id is
        // seq DIV 3, so 149 rows. Each of them is then marked 'kept'. The rollback must leave
        // those 149 as they are, report them as unmatched, and copy only the other 151.
        start("ROLLBACK", COPY + " WHERE id < 50", "UPDATE orders SET note = 'kept'");
        assertEquals("SUCCESS", command("cmd1", "START_JOB", "DISPATCHED RUNNING"));
        assertEquals("SUCCESS - - - 300 149", outcome());
        assertEquals(149, count(TARGET, "note = 'kept'"));
        assertEquals(151, count(TARGET, AS_IN_SOURCE));
    }

    @Test
    void checkWithADirtyRowFailsUnderRaiseError() throws Exception {
        start("CHECK", COPY, DIRTY);
        assertEquals("FAILED", command("cmd1", "START_JOB", "DISPATCHED RUNNING"));
        // Only the status, the error type and the single unmatched row are fixed; row_count is
        // matched by any number.
        assertTrue(((String) outcome()).matches("FAILED CHECK_NOT_MATCH - - \\d+ 1"));
        assertTrue(((String) query(META, "SELECT error_msg FROM history_job")).contains("column name = note"));
        // A failed check must leave all 300 source rows in place.
        assertEquals(300, count(SOURCE, "1"));
    }

    @Test
    void checkByMultipleGetSkipsADirtyRow() throws Exception {
        start("CHECK", COPY, DIRTY);
        // SKIP with a limit of -1 lets the job pass the dirty row; the test expects one unmatched
        // row and success.
        update(META, "UPDATE migration_logictables SET check_mode = 'MULTIPLE_GET', dirty_row_action = 'SKIP', "
                + "max_allowed_dirty_row_count = -1");
        assertEquals("SUCCESS", command("cmd1", "START_JOB", "DISPATCHED RUNNING"));
        assertEquals("SUCCESS - - - 300 1", outcome());
        assertEquals(300, count(SOURCE, "1"));
    }

    @Test
    void checkCountsARowDirtyInTwoColumnsOnceUnderCheatAsNormal() throws Exception {
        start("CHECK", COPY, "UPDATE orders SET amount = 0, note = 'dirty' WHERE id = 70 AND line = 1");
        // With the limit at 1, the job succeeds only if the row that differs in both amount and
        // note counts once.
        update(META, "UPDATE migration_logictables SET dirty_row_action = 'CHEAT_AS_NORMAL', max_allowed_dirty_row_count = 1");
        assertEquals("SUCCESS", command("cmd1", "START_JOB", "DISPATCHED RUNNING"));
        assertEquals("SUCCESS - - - 300 1", outcome());
    }

    @Test
    void deleteRemovesTheCheckedSourceRowsButTheDirtyOne() throws Exception {
        start("DELETE", COPY, DIRTY);
        update(META, "UPDATE migration_logictables SET dirty_row_action = 'SKIP', max_allowed_dirty_row_count = -1");
        assertEquals("SUCCESS", command("cmd1", "START_JOB", "DISPATCHED RUNNING"));
        assertEquals("SUCCESS - - 20240201 300 1", outcome());
        // Every checked source row is deleted except the dirty one, which is skipped, so exactly
        // that one row remains while the target keeps all 300.
        assertEquals(1, count(SOURCE, "id = 70 AND line = 1"));
        assertEquals(1, count(SOURCE, "1"));
        assertEquals(300, count(TARGET, "1"));
    }

    @Test
    void quickDeleteRemovesEverySourceRow() throws Exception {
        // The target stays empty here, yet the quick delete must still empty the source and report
        // 300 rows.
        start("QUICK_DELETE");
        assertEquals("SUCCESS", command("cmd1", "START_JOB", "DISPATCHED RUNNING"));
        assertEquals("SUCCESS - - 20240201 300 0", outcome());
        assertEquals(0, count(SOURCE, "1"));
    }

    @Test
    void migrateStoppedAndStartedAgainCopiesEveryRowOnce() throws Exception {
        start("MIGRATE");
        // Lowering read_row_count_limit to 40 keeps the job RUNNING long enough to stop it
        // partway, after at least 80 target rows or one minute.
        update(META, "UPDATE migration_tables SET read_row_count_limit = 40");
        assertEquals("RUNNING", command("cmd1", "START_JOB", "DISPATCHED"));
        for (int i = 0; i < 600 && count(TARGET, "1") < 80; i++) {
            Thread.sleep(100L);
        }
        assertEquals("PAUSED", command("cmd2", "STOP_JOB", "RUNNING"));
        // START_JOB on a PAUSED job does not run it: the status stays PAUSED and the command is
        // marked DONE.
        assertEquals("PAUSED", command("cmd3", "START_JOB", ""));
        assertEquals("DONE", query(META, "SELECT command_status FROM history_worker_command WHERE id = 'cmd3'"));
        long copied = count(TARGET, "1");
        assertTrue(copied < 300);
        assertEquals("RUNNABLE", command("cmd4", "RESTART_JOB", "PAUSED"));
        // RESTART_JOB only brings the job to RUNNABLE; it is set back to DISPATCHED by hand, and
        // the read limit lifted, before START_JOB runs it again.
        update(META, "UPDATE history_job SET job_status = 'DISPATCHED'");
        update(META, "UPDATE migration_tables SET read_row_count_limit = 10000");
        assertEquals("SUCCESS", command("cmd5", "START_JOB", "DISPATCHED RUNNING"));
        // The second run counts only the rows it copies, 300 minus those already copied, and the
        // key match against the source shows each row is present exactly once.
        assertEquals("SUCCESS - 20240201 - " + (300 - copied) + " 0", outcome());
        assertEquals("SUCCESS,SUCCESS,SUCCESS", query(META, "SELECT GROUP_CONCAT(task_status) FROM task"));
        assertEquals(300, count(TARGET, AS_IN_SOURCE));
    }
}
