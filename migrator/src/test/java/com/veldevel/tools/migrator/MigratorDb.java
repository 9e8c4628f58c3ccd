package com.veldevel.tools.migrator;

import com.veldevel.tools.migrator.common.configure.DataSourceInfo;
import com.veldevel.tools.migrator.datasource.MetaDataSourceAdapter;
import com.veldevel.tools.migrator.framework.MainFramework;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;

/** The worker's meta and task tables (the shipped schema SQL) in one MariaDB test database. */
public final class MigratorDb {

    /** The table the job tests move: 300 rows of orders, ids 0 to 100, lines 0 to 2. */
    public static final String ORDERS = "CREATE TABLE orders (id BIGINT, line INT, amount DECIMAL(10, 2), "
            + "note VARCHAR(32), PRIMARY KEY (id, line))";

    private MigratorDb() {
    }

    /** Recreates the database with the orders table and its 300 rows. */
    public static void createOrders(String database) throws SQLException {
        MariaDb.createDatabase(database, ORDERS, "INSERT INTO orders SELECT seq DIV 3, seq MOD 3, seq * 1.5, "
                + "CONCAT('note ', seq) FROM seq_1_to_300");
    }

    /** Recreates the database with the meta and task tables and the extra statements. */
    public static void createSchema(String database, String... statements) throws SQLException, IOException {
        List<String> sqls = new ArrayList<>();
        for (String file : new String[]{"schema/metadb.sql", "schema/taskdb.sql"}) {
            try (InputStream in = MigratorDb.class.getClassLoader().getResourceAsStream(file)) {
                for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!sql.isBlank()) {
                        sqls.add(sql);
                    }
                }
            }
        }
        sqls.addAll(List.of(statements));
        MariaDb.createDatabase(database, sqls.toArray(new String[0]));
    }

    /** Makes the database the worker's meta and task database, through the pool the worker uses. */
    public static void useAsMetaAndTaskDb(String database) {
        DataSourceInfo info = new DataSourceInfo();
        info.setJdbcUrl(metaDbUrl(database));
        info.setFullUserName(MariaDb.USER);
        info.setPassword(MariaDb.PASSWORD);
        info.setDataSourceName("metadb");
        MetaDataSourceAdapter pool = new MetaDataSourceAdapter(info);
        MainFramework.setMetaDataSource(pool);
        MainFramework.setTaskDataSource(pool);
    }

    /** The jdbcUrl of the worker's meta and task pools, through the proxy driver's stand-in, on a database of the test MariaDB. */
    public static String metaDbUrl(String database) {
        return "jdbc:wrap-jdbc:driver=com.alipay.oceanbase.obproxy.mysql.jdbc.Driver:jdbc:oceanbase://"
                + MariaDb.HOST + ":" + MariaDb.PORT + "/" + database;
    }

    /** The config JSON of a data source on a database of the test MariaDB. */
    public static String config(String database) {
        return JSON.toJSONString(Map.of("ip", MariaDb.HOST, "port", Integer.parseInt(MariaDb.PORT), "databaseName",
                database, "fullUserName", MariaDb.USER, "password", MariaDb.PASSWORD, "connectionCount", 10));
    }

    /** A data source of dbType mysql on a database of the test MariaDB. */
    public static DataSourceInfo mysql(String database) {
        DataSourceInfo info = JSON.parseObject(config(database), DataSourceInfo.class);
        info.setDbType("mysql");
        info.setDataSourceName(database);
        return info;
    }

    /**
     * The meta rows of job jobId of jobType (DISPATCHED, dates 20240101 to 20240201) over table
     * `table` from database source (data source src) to database target (data source dst): one
     * cluster, the tenant '' of plain user names, logic table 1 cutting tasks of 100 keys in steps
     * of 50 and moving batches of 40 rows, and table 1.
     */
    public static void addJob(String metaDb, String jobId, String jobType, String source, String target, String table)
            throws SQLException {
        QueryRunner runner = new QueryRunner();
        try (Connection connection = MariaDb.connect(metaDb)) {
            runner.update(connection, "INSERT INTO migration_clusters (cluster_id, cluster_name, read_size_limit, "
                    + "write_size_limit) VALUES (1, 'local', 100000, 100000)");
            runner.update(connection, "INSERT INTO history_tenant (tenant_name) VALUES ('')");
            String datasource = "INSERT INTO migration_datasources (dbname, cluster_id, dbtype, config) VALUES (?, 1, 'mysql', ?)";
            runner.update(connection, datasource, "src", config(source));
            runner.update(connection, datasource, "dst", config(target));
            runner.update(connection, "INSERT INTO migration_logictables (logictable_id, read_batch_size, write_batch_size, "
                    + "sub_task_batch_size, generator_batch_size) VALUES (1, 40, 40, 100, 50)");
            runner.update(connection, "INSERT INTO migration_tables (table_id, read_row_count_limit, "
                    + "write_row_count_limit) VALUES (1, 10000, 10000)");
            runner.update(connection, "INSERT INTO history_job (id, job_type, job_status, table_id, logictable_id, "
                    + "source_ds, target_ds, source_table_name, target_table_name, date_start, date_end) "
                    + "VALUES (?, ?, 'DISPATCHED', 1, 1, 'src', 'dst', ?, ?, '20240101', '20240201')",
                    jobId, jobType, table, table);
        }
    }
}
