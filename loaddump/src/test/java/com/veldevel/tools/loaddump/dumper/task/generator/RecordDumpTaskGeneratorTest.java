/*
 * Checks what the dump task generator reads from live MariaDB tables: partition level and names,
 * and split-key columns. The primary key is preferred; otherwise a unique key whose columns are
 * all NOT NULL is used; otherwise there is no split key. Each test parses command-line arguments
 * into a DumpParameter and keeps a DumpClient open for the whole block. It then builds the
 * generator with a two-thread executor, which is shut down in finally.
 */
package com.veldevel.tools.loaddump.dumper.task.generator;

import static com.veldevel.tools.loaddump.MariaDb.args;
import static com.veldevel.tools.loaddump.MariaDb.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.Sets;
import com.veldevel.partition.calculator.enums.ObPartLevel;
import com.veldevel.tools.loaddump.client.DumpClient;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.TableEntryInfo;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.dumper.FileDumperTest;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Partitions and split keys of a table come from its SHOW CREATE TABLE on MariaDB (stubs/mariadb.sh;
 * settings mariadb.host/port/user/password).
 */
class RecordDumpTaskGeneratorTest {
    private static final String DB = "it_dumpcore_split";

    @TempDir
    Path dir;

    @BeforeAll
    static void createTables() throws Exception {
        // Two range partitions on a, shared by both ranged tables.
        String partitions = " PARTITION BY RANGE (a) (PARTITION p0 VALUES LESS THAN (10),"
                + " PARTITION p1 VALUES LESS THAN MAXVALUE)";
        // ranged_pk has a primary key plus a unique key, ranged_uk has only unique keys, plain has
        // no key at all, and partial_uk's only unique key includes a nullable column. ranged_uk's
        // rows, with a = 1 and a = 20, land in p0 and p1.
        execute("DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB,
                "CREATE TABLE " + DB + ".ranged_pk (a int NOT NULL, k varchar(10) NOT NULL, v int,"
                        + " PRIMARY KEY (a, k), UNIQUE KEY uk_v (a, v), CONSTRAINT ck_v CHECK (v > 0))" + partitions,
                // d is NOT NULL by its check only
                "CREATE TABLE " + DB + ".ranged_uk (a int NOT NULL, b varchar(10) NOT NULL, d datetime,"
                        + " UNIQUE KEY uk_ab (a, b), UNIQUE KEY uk_ad (a, d), CONSTRAINT ck_d CHECK (d <> NULL))"
                        + partitions,
                "CREATE TABLE " + DB + ".plain (x int)",
                "CREATE TABLE " + DB + ".partial_uk (a int NOT NULL, v int, UNIQUE KEY uk_av (a, v))",
                "INSERT INTO " + DB + ".ranged_uk VALUES (1, 'a', NOW()), (20, 'b', NOW())");
    }

    @AfterAll
    static void dropTables() throws Exception {
        execute("DROP DATABASE IF EXISTS " + DB);
    }

    @Test
    void partitionsAndSplitKeysComeFromTheCreateTable() throws Exception {
        // "--table *" selects every table in the schema.
        DumpParameter parameter = new FileDumperTest.Cli().parse(args("-D", DB, "--csv", "--table", "*", "-f",
                dir.toString()));
        // A fixed pool of two threads with an unbounded queue.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // The variable is unused; the client is only kept open for the block and is closed when it
        // ends.
        try (DumpClient ignored = new DumpClient.Builder(parameter).build()) {
            RecordDumpTaskGenerator generator = new RecordDumpTaskGenerator(parameter, executor);

            // the primary key, whatever the unique keys
            TableInfo pk = parameter.getDatabase().getTableInfo("ranged_pk");
            TableEntryInfo pkEntry = generator.queryTableEntryInfo(pk);
            // RANGE partitioning on a single level is reported as level one, with the partition
            // names in declaration order.
            assertEquals(ObPartLevel.LEVEL_ONE, pkEntry.getPartLevel());
            assertEquals(Arrays.asList("p0", "p1"), pkEntry.getPartNames());
            // uk_v (a, v) is ignored because the table has a primary key.
            assertEquals(Arrays.asList("a", "k"), pkEntry.getSplitKeyColumns());
            assertEquals(Arrays.asList("a", "k"), pk.getPrimaryCols());

            // no primary key: the not-null columns of each unique key (without the check, d would drop
            // out of uk_ad), and the key of the simplest columns wins: a+b scores 5, a+d 6
            TableInfo uk = parameter.getDatabase().getTableInfo("ranged_uk");
            assertEquals(Arrays.asList("a", "b"), generator.queryTableEntryInfo(uk).getSplitKeyColumns());
            // A TreeMap sorts by key name, so the printed form does not depend on the map's
            // iteration order.
            assertEquals("{uk_ab=[a, b], uk_ad=[a, d]}",
                    new TreeMap<>(uk.getNotNullUniqueKeyMap()).toString());
            // one task per partition
            assertEquals(2, generator.generateDumpTasks(ObjectType.TABLE, Sets.newHashSet("ranged_uk")).size());

            TableEntryInfo plain = generator.queryTableEntryInfo(parameter.getDatabase().getTableInfo("plain"));
            // An unpartitioned table is level zero. With no keys at all, the split key list is
            // empty rather than null.
            assertEquals(ObPartLevel.LEVEL_ZERO, plain.getPartLevel());
            assertEquals(Collections.emptyList(), plain.getSplitKeyColumns());
        } finally {
            // shutdownNow stops the pool even when an assertion fails.
            executor.shutdownNow();
        }
    }

    @Test
    void aUniqueKeyWithANullableColumnIsNoSplitKey() throws Exception {
        DumpParameter parameter = new FileDumperTest.Cli().parse(args("-D", DB, "--csv", "--table", "*", "-f",
                dir.toString()));
        ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        try (DumpClient ignored = new DumpClient.Builder(parameter).build()) {
            RecordDumpTaskGenerator generator = new RecordDumpTaskGenerator(parameter, executor);
            // a alone is not unique: rows (1, NULL) and (1, NULL) may both exist
            TableInfo uk = parameter.getDatabase().getTableInfo("partial_uk");
            // Because v is nullable, uk_av is not a split-key candidate, and the table has no
            // other key.
            assertEquals(Collections.emptyList(), generator.queryTableEntryInfo(uk).getSplitKeyColumns());
        } finally {
            executor.shutdownNow();
        }
    }
}
