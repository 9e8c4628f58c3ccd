/*
 * Tracks a task generator's type, status, task count and resume savepoints. It can be restored
 * from a column-keyed map, after which addTaskCount increments the count in place.
 */
package com.veldevel.tools.migrator.common.dto;

import com.veldevel.tools.migrator.common.element.PrimaryKey;
import com.veldevel.tools.migrator.core.handler.genarator.GeneratorStatus;
import com.veldevel.tools.migrator.core.handler.genarator.GeneratorType;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang.StringUtils;

@Data
@NoArgsConstructor
public class TaskGenerator {
    String id;
    String jobId;
    GeneratorType generatorType = GeneratorType.AUTO;
    GeneratorStatus generatorStatus = GeneratorStatus.GENERATOR_NEW;
    Integer taskCount = 0;
    Long processedDataSize = 0L;
    Long processedRowCount = 0L;
    PrimaryKey generatorSavePoint;

    String generatorPartitionSavepoint = "";


    /**
     * jobId and the processed counters are not read from the map, so they keep their defaults.
     * valueOf throws if a status or type string is null or unknown.
     */
    public TaskGenerator(Map<String, Object> taskEntry){
        id = (String)taskEntry.get("id");
        generatorStatus = GeneratorStatus.valueOf((String)taskEntry.get("generator_status"));
        generatorType = GeneratorType.valueOf((String)taskEntry.get("generator_type"));
        String generatorSavePointStr = (String)taskEntry.get("generator_savepoint");
        // A null or empty savepoint string leaves generatorSavePoint null instead of parsing it.
        if (!StringUtils.isEmpty(generatorSavePointStr)) {
            generatorSavePoint =  PrimaryKey.valuesOf(generatorSavePointStr);
        }
        // If task_count is absent, taskCount becomes null, and addTaskCount then fails while
        // unboxing it.
        taskCount = (Integer)taskEntry.get("task_count");
        generatorPartitionSavepoint = (String)taskEntry.get("generator_partition_savepoint");
    }

    public void addTaskCount() {
        taskCount ++;
    }

}
