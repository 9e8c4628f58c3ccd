/*
 * Turns the white list of objects to dump into schema dump tasks, one per batch of names for each
 * object type. The constructor decides once whether compact tasks are used. Every task gets the
 * same schemaless, extra and black-list settings from the parameters.
 */
package com.veldevel.tools.loaddump.generator;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.dumper.task.schema.AbstractSchemaDumpTask;
import com.veldevel.tools.loaddump.dumper.task.schema.ObMysqlCompactSchemaDumpTask;
import com.veldevel.tools.loaddump.dumper.task.schema.ObMysqlSchemaDumpTask;
import com.veldevel.tools.loaddump.dumper.task.schema.ObOracleCompactSchemaDumpTask;
import com.veldevel.tools.loaddump.dumper.task.schema.ObOracleSchemaDumpTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaDumpTaskGenerator extends AbstractDumpTaskGenerator<AbstractSchemaDumpTask> {

    private static final Logger log = LoggerFactory.getLogger(SchemaDumpTaskGenerator.class);

    private final boolean compactSchema;

    public SchemaDumpTaskGenerator(DumpParameter parameter) {
        super(parameter);
        // Compact tasks are used when the parameters ask for them, or when the connection key has
        // no sys privileges and the server mode reports isPreviousV4.
        this.compactSchema =
                parameter.isCompactSchema() || (this.connectionKey.hasNoSysPrivileges() && this.serverMode.isPreviousV4());
    }

    @Override
    public List<AbstractSchemaDumpTask> generateDumpTask() {
        Map<ObjectType, Set<String>> whiteListMap = this.parameter.getWhiteListMap();
        // The initial capacity is the number of object types, and the list grows when a type needs
        // more than one batch.
        List<AbstractSchemaDumpTask> ddlDumpTasks = new ArrayList<>(whiteListMap.size());
        for (Map.Entry<ObjectType, Set<String>> entry : whiteListMap.entrySet()) {
            ObjectType objectType = entry.getKey();
            // Split the object names into batches of at most 128 per task
            List<List<String>> partitionObjectNames = Lists.partition(Lists.newArrayList(entry.getValue()), 128);
            // For example, 300 table names give batches of 128, 128 and 44, so three tasks. A type
            // with an empty name set gives no batch and no task.
            for (List<String> batch : partitionObjectNames) {
                // Each task's white list holds only its own type and batch, so tasks for the same
                // type never share a name.
                Map<ObjectType, Set<String>> batchWhiteListMap = new HashMap<>(1);
                batchWhiteListMap.put(objectType, Sets.newHashSet(batch));
                AbstractSchemaDumpTask dumpTask = createDumpTask();
                dumpTask.setObjectType(objectType.getName());
                dumpTask.setSchemaless(this.parameter.isSchemaless());
                dumpTask.setWithExtra(this.parameter.isWithExtra());
                dumpTask.getWhiteListMap().putAll(batchWhiteListMap);
                // The whole black list is copied into every task and is not split by batch.
                dumpTask.getBlackListMap().putAll(this.parameter.getBlackListMap());
                ddlDumpTasks.add(dumpTask);
            }
        }
        return ddlDumpTasks;
    }

    private AbstractSchemaDumpTask createDumpTask() {
        // Compact mode and Oracle mode together select one of four task classes.
        if (this.compactSchema) {
            return this.oracleMode ? new ObOracleCompactSchemaDumpTask() : new ObMysqlCompactSchemaDumpTask();
        }
        return this.oracleMode ? new ObOracleSchemaDumpTask() : new ObMysqlSchemaDumpTask();
    }

}
