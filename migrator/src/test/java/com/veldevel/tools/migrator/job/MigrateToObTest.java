package com.veldevel.tools.migrator.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.migrator.MariaDb;
import com.veldevel.tools.migrator.MigratorDb;
import com.veldevel.tools.migrator.common.util.EncryptUtils;
import com.veldevel.tools.migrator.framework.MainFramework;
import com.veldevel.tools.migrator.framework.Worker;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * MIGRATE jobs from MariaDB into a partitioned table of a data source of the target database's
 * MySQL-mode dbType, run by the worker's classes through each of its two adapters: the local proxy
 * (the proxy client's stand-in names the partitions) and the remote proxy (002's calculator over
 * the proxy views of stubs/src/main/resources/fixture). A trigger logs the target's inserts in
 * order, per connection.
 */
class MigrateToObTest {
    private static final String META = "it_i40_meta";
    private static final String SOURCE = "it_i40_src";
    private static final String TARGET = "it_i40_dst";

    @AfterAll
    static void dropDatabases() throws Exception {
        for (String database : new String[]{META, SOURCE, TARGET}) {
            MariaDb.dropDatabase(database);
        }
        // The tenant row sits in the server's oceanbase schema, outside the three dropped
        // databases, so it is removed on its own.
        try (Connection connection = MariaDb.connect("")) {
            new QueryRunner().update(connection, "DELETE FROM oceanbase.__all_tenant WHERE tenant_name = 'it_i40'");
        }
    }

    @Test
    void localProxyWritesEachHashPartitionApart() throws Exception {
        // Hash partitioning of an integer over 3 partitions puts a row in MOD(id, 3), which the
        // trigger logs as its partition.
        migrate("PARTITION BY HASH (id) PARTITIONS 3", "MOD(NEW.id, 3)",
                Map.of("rsUrl", MariaDb.HOST + ":" + MariaDb.PORT));
    }

    @Test
    void remoteProxyWritesEachRangePartitionApart() throws Exception {
        migrate("PARTITION BY RANGE (line) (PARTITION p0 VALUES LESS THAN (1), PARTITION p1 VALUES LESS THAN (2), "
                + "PARTITION p2 VALUES LESS THAN MAXVALUE)", "NEW.line",
                Map.of("obProxy", MariaDb.HOST + ":" + MariaDb.PORT, "useLocalProxy", false));
    }

    /**
     * Moves 300 rows (ids 0 to 100, lines 0 to 2) into a table of 3 partitions, in tasks of 100 rows
     * each read and written as one batch: grouped by partition, each connection's inserts change
     * partition at most 3 times a task, where in key order they change every 1 or 3 rows.
     */
    private static void migrate(String partitioning, String partitionOfRow, Map<String, Object> proxy)
            throws Exception {
        MigratorDb.createSchema(META);
        MigratorDb.createOrders(SOURCE);
        // The trigger writes one row per insert with the inserting connection, and seq keeps their
        // order.
        MariaDb.createDatabase(TARGET, MigratorDb.ORDERS + " " + partitioning,
                "CREATE TABLE writes (seq INT AUTO_INCREMENT PRIMARY KEY, conn BIGINT, part INT)",
                "CREATE TRIGGER log_write BEFORE INSERT ON orders FOR EACH ROW INSERT INTO writes (conn, part) "
                        + "VALUES (CONNECTION_ID(), " + partitionOfRow + ")");
        MigratorDb.useAsMetaAndTaskDb(META);
        MainFramework.getMetaDataSource().getDataSourceInfo().setSysUser(MariaDb.USER);
        MainFramework.getMetaDataSource().getDataSourceInfo().setSysPassword(EncryptUtils.encode(MariaDb.PASSWORD));
        MigratorDb.addJob(META, "job1", "MIGRATE", SOURCE, TARGET, "orders");
        Map<String, Object> target = new HashMap<>(JSON.parseObject(MigratorDb.config(TARGET)));
        target.putAll(proxy);
        // The tenant part of the full user name is the 'it_i40' tenant added below.
        target.put("fullUserName", "it_i40:it_i40:" + MariaDb.USER);
        QueryRunner runner = new QueryRunner();
        try (Connection connection = MariaDb.connect(META)) {
            // IGNORE because both tests add the same tenant row, and it is deleted only after the
            // last test.
            runner.update(connection, "INSERT IGNORE INTO oceanbase.__all_tenant VALUES (1040, 'it_i40')");
            runner.update(connection, "INSERT INTO history_tenant (tenant_name) VALUES ('it_i40')");
            runner.update(connection, "UPDATE migration_datasources SET dbtype = 'oceanbaseV10', config = ? "
                    + "WHERE dbname = 'dst'", JSON.toJSONString(target));
            // Batches of 100 match the tasks of 100 rows, so each task is read and written in one
            // batch.
            runner.update(connection, "UPDATE migration_logictables SET read_batch_size = 100, write_batch_size = 100");
            // The worker is run directly rather than by a command, so the job is put in RUNNING
            // here.
            runner.update(connection, "UPDATE history_job SET job_status = 'RUNNING'");
        }

        new Worker("job1").run();

        try (Connection connection = MariaDb.connect(META)) {
            assertEquals("SUCCESS", runner.query(connection, "SELECT job_status FROM history_job",
                    new ScalarHandler<>()));
        }
        try (Connection connection = MariaDb.connect(TARGET)) {
            assertEquals(300L, (long) runner.<Long>query(connection, "SELECT count(*) FROM orders t JOIN " + SOURCE
                    + ".orders s USING (id, line) WHERE s.amount = t.amount AND s.note = t.note",
                    new ScalarHandler<>()));
            List<Object[]> writes = runner.query(connection, "SELECT conn, part FROM writes ORDER BY conn, seq",
                    new ArrayListHandler());
            int changes = 0;
            for (int i = 1; i < writes.size(); i++) {
                Object[] write = writes.get(i);
                Object[] previous = writes.get(i - 1);
                // Only consecutive inserts on one connection are compared; a change of connection
                // is not a partition change.
                changes += write[0].equals(previous[0]) && !write[1].equals(previous[1]) ? 1 : 0;
            }
            // 3 tasks, each with at most 3 changes.
            assertTrue(changes <= 3 * 3, "partition changes between inserts: " + changes);
        }
    }
}
