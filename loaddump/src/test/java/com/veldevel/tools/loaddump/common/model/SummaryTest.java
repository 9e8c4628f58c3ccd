/*
 * Checks how Summary turns task details into the rows of its human-readable table. Table chunks
 * with the same object name add their counts into one row. A schema task gives one row per object
 * status, and the totals line counts rows rather than tasks. The chunk helper builds a TABLE task
 * detail from a name, a count and a state.
 */
package com.veldevel.tools.loaddump.common.model;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class SummaryTest {

    @Test
    void chunksOfOneTableMergeIntoOneRow() {
        // Two chunks of t1 (10 and 5) and one of t2 (7) should give two numbered rows: t1 with 15
        // and t2 with 7.
        String text = new Summary("All Load Tasks In Database [test] Finished",
                Arrays.asList(chunk("t1", 10, TaskState.SUCCESS), chunk("t1", 5, TaskState.SUCCESS),
                        chunk("t2", 7, TaskState.SUCCESS))).toHumanReadableFormat();
        assertTrue(text.contains("All Load Tasks In Database [test] Finished"), text);
        assertTrue(text.matches("(?s).*\\| +1 \\| TABLE +\\| t1 +\\| +15 \\| SUCCESS \\|.*"), text);
        assertTrue(text.matches("(?s).*\\| +2 \\| TABLE +\\| t2 +\\| +7 \\| SUCCESS \\|.*"), text);
        assertTrue(text.contains("Total: 2, Success: 2, Failure: 0"), text);
    }

    @Test
    void aFailedChunkOrObjectFailsItsRow() {
        TaskDetail schemaTask = new TaskDetail();
        schemaTask.setState(TaskState.FAILURE);
        // a schema task reports per object: the dumper's argument order, then the loader's
        schemaTask.getObjectStatusList().add(new ObjectStatus("VIEW", "test", "v1", 1L));
        schemaTask.getObjectStatusList().add(new ObjectStatus("v2", "VIEW", new AtomicLong(1), new AtomicLong(0),
                TaskState.FAILURE));
        String text = new Summary("All Dump Tasks Finished",
                Arrays.asList(chunk("t1", 10, TaskState.SUCCESS), chunk("t1", 3, TaskState.FAILURE), schemaTask))
                .toHumanReadableFormat();
        // One failing chunk marks the whole t1 row FAILURE, and its count still adds both chunks:
        // 10 + 3 = 13.
        assertTrue(text.matches("(?s).*\\| TABLE +\\| t1 +\\| +13 \\| FAILURE \\|.*"), text);
        assertTrue(text.matches("(?s).*\\| VIEW +\\| v1 +\\| +1 \\| SUCCESS \\|.*"), text);
        assertTrue(text.matches("(?s).*\\| VIEW +\\| v2 +\\| +0 \\| FAILURE \\|.*"), text);
        // There are three rows (t1, v1 and v2), so the schema task adds no row for its own FAILURE
        // state; t1 and v2 failed and v1 succeeded.
        assertTrue(text.contains("Total: 3, Success: 1, Failure: 2"), text);
    }

    /**
     * Only type, object, count and state are set, which is all a TABLE row needs.
     */
    private static TaskDetail chunk(String table, long count, TaskState state) {
        TaskDetail detail = new TaskDetail();
        detail.setType("TABLE");
        detail.setObject(table);
        detail.setCount(count);
        detail.setState(state);
        return detail;
    }
}
