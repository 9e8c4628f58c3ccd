/*
 * Runs TaskGeneratorRunner over a 25-row MariaDB table. It checks that the runner cuts the key
 * range into tasks, hands them out through a TaskTunnel and stores each in the task table. The
 * JobMeta carries the source adapter, table meta, batch sizes, generator and job store that the
 * runner reads. A second pass then checks that only tasks not stored as SUCCESS come back and that
 * none is added.
 */
package com.veldevel.tools.migrator.core.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.migrator.MariaDb;
import com.veldevel.tools.migrator.MigratorDb;
import com.veldevel.tools.migrator.common.configure.LogicTableConfig;
import com.veldevel.tools.migrator.common.dto.JobParameter;
import com.veldevel.tools.migrator.common.dto.TaskGenerator;
import com.veldevel.tools.migrator.common.enums.TaskStatus;
import com.veldevel.tools.migrator.common.meta.TableMetaManager;
import com.veldevel.tools.migrator.core.DefaultJobStore;
import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.core.meta.TaskMeta;
import com.veldevel.tools.migrator.core.tunnel.JobTunnel;
import com.veldevel.tools.migrator.core.tunnel.TaskTunnel;
import com.veldevel.tools.migrator.datasource.DataSourceFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class TaskGeneratorRunnerTest {
    private static final String DB = "it_migrator_taskgen";

    @AfterAll
    static void dropDatabase() throws Exception {
        MariaDb.dropDatabase(DB);
    }

    /**
     * Runs one generation pass on the calling thread, reading from a JobTunnel of the job and
     * writing to a fresh TaskTunnel that the caller drains with take.
     */
    private static TaskTunnel generate(JobMeta jobMeta) {
        TaskTunnel taskTunnel = new TaskTunnel(jobMeta);
        TaskGeneratorRunner runner = new TaskGeneratorRunner();
        runner.setReadTunnel(new JobTunnel(jobMeta));
        runner.setWriteTunnel(taskTunnel);
        runner.run();
        return taskTunnel;
    }

    @Test
    void cutsTheKeySpaceIntoStoredTasksAndResumesTheUnfinishedOnes() throws Exception {
        // Builds a single INSERT for ids 1 to 25.
        StringBuilder rows = new StringBuilder("INSERT INTO src VALUES (1, 'v')");
        for (int id = 2; id <= 25; id++) {
            rows.append(", (").append(id).append(", 'v')");
        }
        MigratorDb.createSchema(DB, "CREATE TABLE src (id INT PRIMARY KEY, v VARCHAR(10))", rows.toString());
        MigratorDb.useAsMetaAndTaskDb(DB);
        JobMeta jobMeta = new JobMeta();
        jobMeta.setJobId("job1");
        LogicTableConfig config = new LogicTableConfig();
        config.setGeneratorBatchSize(4);
        config.setSubTaskBatchSize(10);
        jobMeta.setLogicTableConfig(config);
        jobMeta.setJobParameter(new JobParameter());
        TaskGenerator generator = new TaskGenerator();
        generator.setId("g1");
        jobMeta.setGenerator(generator);
        jobMeta.setJobService(new DefaultJobStore());
        jobMeta.setSourceAdapter(DataSourceFactory.getDataSource(MigratorDb.mysql(DB)));
        jobMeta.setSourceTableMeta(TableMetaManager.getTableMeta(jobMeta.getSourceAdapter(), "src", 1L));
        jobMeta.setPrimaryTableMeta(jobMeta.getSourceTableMeta());

        // steps of 4 keys, a task once 10 keys are passed: [1, 12], (12, 24], (24, 25]
        TaskTunnel taskTunnel = generate(jobMeta);
        List<TaskMeta> tasks = new ArrayList<>();
        // take gives null once the tunnel has nothing more to hand out, which ends the loop.
        for (TaskMeta task = taskTunnel.take(); task != null; task = taskTunnel.take()) {
            tasks.add(task);
        }
        assertEquals(3, tasks.size());
        List<String> stored = new ArrayList<>();
        try (Connection connection = MariaDb.connect(DB); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT task_index, pk_min, pk_max, task_status FROM task "
                     + "WHERE job_id = 'job1' ORDER BY task_index")) {
            while (rs.next()) {
                stored.add(rs.getLong(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
            }
        }
        // Bounds are stored as text: brackets mark an included key and parentheses an excluded
        // one, so each task starts just after the previous task's included maximum. Task indexes
        // run from 0.
        assertEquals(List.of("0 [NUMBER@\"1\"] [NUMBER@\"12\"] NEW", "1 (NUMBER@\"12\") [NUMBER@\"24\"] NEW",
                "2 (NUMBER@\"24\") [NUMBER@\"25\"] NEW"), stored);
        assertEquals(3, generator.getTaskCount());
        // The finished flag is checked before each status change, so it must stay false until the
        // last task is marked SUCCESS.
        for (TaskMeta task : tasks) {
            assertFalse(taskTunnel.isFinished());
            task.setTaskStatus(TaskStatus.SUCCESS);
        }
        assertTrue(taskTunnel.isFinished());

        // a second run of the job: the tasks not yet stored as SUCCESS again, and no new one
        jobMeta.storeTaskMeta(tasks.get(0));
        TaskTunnel resumed = generate(jobMeta);
        assertEquals(1L, resumed.take().getTaskIndex());
        assertEquals(2L, resumed.take().getTaskIndex());
        assertEquals(null, resumed.take());
        // The count stays 3, so the second pass reused the stored tasks and cut none.
        assertEquals(3, generator.getTaskCount());
    }
}
