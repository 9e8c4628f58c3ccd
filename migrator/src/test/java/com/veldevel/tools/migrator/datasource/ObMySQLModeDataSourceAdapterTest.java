/*
 * Builds an ObMySQLModeDataSourceAdapter from a DataSourceInfo aimed at the MariaDB server and
 * checks what it reports for a range-partitioned table and for a plain one, closing it afterwards.
 */
package com.veldevel.tools.migrator.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.migrator.MariaDb;
import com.veldevel.tools.migrator.common.configure.DataSourceInfo;
import com.veldevel.tools.migrator.common.util.EncryptUtils;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The MySQL-mode adapter over the proxy client's stand-in (stubs/), on MariaDB. */
class ObMySQLModeDataSourceAdapterTest {
    private static final String DB = "it_migrator_proxy";

    @BeforeAll
    static void createTables() throws Exception {
        // Partitions are declared as p_b, p_a, p_c, out of alphabetical order, so the name check
        // below shows the names come back in declaration order.
        MariaDb.createDatabase(DB, "CREATE TABLE plain (id INT PRIMARY KEY)",
                "CREATE TABLE parted (id INT PRIMARY KEY) PARTITION BY RANGE (id) (PARTITION p_b VALUES LESS THAN (10), "
                        + "PARTITION p_a VALUES LESS THAN (20), PARTITION p_c VALUES LESS THAN MAXVALUE)");
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        MariaDb.dropDatabase(DB);
    }

    @Test
    void readsPartitionsThroughTheLocalProxy() throws Exception {
        DataSourceInfo conf = new DataSourceInfo();
        conf.setDbType("oceanbaseV10");
        conf.setDataSourceName("proxy_ds");
        conf.setRsUrl(MariaDb.HOST + ":" + MariaDb.PORT);
        // The full user name puts cluster and tenant before the user, separated by colons.
        conf.setFullUserName("cluster1:tenant1:" + MariaDb.USER);
        conf.setPassword(MariaDb.PASSWORD);
        conf.setDatabaseName(DB);
        conf.setSysUser(MariaDb.USER);
        // The sys password is given encoded through EncryptUtils, while the ordinary password is
        // given as it is.
        conf.setSysPassword(EncryptUtils.encode(MariaDb.PASSWORD));
        conf.setSysDatabaseName(DB);
        conf.setConnectionCount(2);

        ObMySQLModeDataSourceAdapter adapter = new ObMySQLModeDataSourceAdapter(conf);
        try {
            assertTrue(adapter.isPartitionTable("parted"));
            assertEquals(Arrays.asList("p_b", "p_a", "p_c"), adapter.getPartitionNames("parted"));
            assertFalse(adapter.isPartitionTable("plain"));
            assertTrue(adapter.getPartitionNames("plain").isEmpty());
            // The calculator for a table without partitions gives partition 0.
            assertEquals(0L, adapter.getPartitionIdCalculator("plain").calculate());
        } finally {
            // The adapter's data source is closed even when an assertion fails.
            adapter.closeDataSource();
        }
    }
}
