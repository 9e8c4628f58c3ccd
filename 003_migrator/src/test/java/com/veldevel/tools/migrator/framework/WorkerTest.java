package com.veldevel.tools.migrator.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.tools.migrator.MariaDb;
import com.veldevel.tools.migrator.MigratorDb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** A job started by a command row, run by the worker's own classes on MariaDB. */
class WorkerTest {
    private static final String META = "it_worker_meta";
    private static final String SOURCE = "it_worker_src";
    private static final String TARGET = "it_worker_dst";
    private static final String ORDERS = "CREATE TABLE orders (id BIGINT, line INT, amount DECIMAL(10, 2), "
            + "note VARCHAR(32), PRIMARY KEY (id, line))";

    @AfterAll
    static void dropDatabases() throws Exception {
        for (String database : new String[]{META, SOURCE, TARGET}) {
            MariaDb.dropDatabase(database);
        }
    }

    private static Object query(String sql) throws Exception {
        try (Connection connection = MariaDb.connect(META)) {
            return new QueryRunner().query(connection, sql, new ScalarHandler<>());
        }
    }

    @Test
    void startJobCommandMigratesEveryRow() throws Exception {
        MigratorDb.createSchema(META);
        MariaDb.createDatabase(SOURCE, ORDERS, "INSERT INTO orders SELECT seq DIV 3, seq MOD 3, seq * 1.5, "
                + "CONCAT('note ', seq) FROM seq_1_to_300");
        MariaDb.createDatabase(TARGET, ORDERS);
        MigratorDb.useAsMetaAndTaskDb(META);
        MigratorDb.addJob(META, "job1", "MIGRATE", SOURCE, TARGET, "orders");
        try (Connection connection = MariaDb.connect(META)) {
            new QueryRunner().update(connection, "INSERT INTO history_worker_command (id, worker_ip, command_type, "
                    + "command_param) VALUES ('cmd1', ?, 'START_JOB', '{\"jobId\":\"job1\"}')", MainFramework.getClientIp());
        }

        ExecutorService workers = Executors.newFixedThreadPool(1);
        Thread consumer = new Thread(new CommandConsumer(workers));
        consumer.start();
        for (int i = 0; i < 60 && "RUNNING DISPATCHED".contains((String) query("SELECT job_status FROM history_job")); i++) {
            Thread.sleep(1000L);
        }
        consumer.interrupt();
        consumer.join();
        workers.shutdown();

        assertEquals("SUCCESS", query("SELECT job_status FROM history_job"));
        assertEquals("20240201", query("SELECT date_migrated FROM migration_tables"));
        assertEquals("SUCCESS,SUCCESS,SUCCESS", query("SELECT GROUP_CONCAT(task_status) FROM task"));
        try (Connection connection = MariaDb.connect(TARGET); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT count(*) FROM orders t JOIN " + SOURCE
                     + ".orders s USING (id, line) WHERE s.amount = t.amount AND s.note = t.note")) {
            rs.next();
            assertEquals(300, rs.getInt(1));
        }
    }
}
