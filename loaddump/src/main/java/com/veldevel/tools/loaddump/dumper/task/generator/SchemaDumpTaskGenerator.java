/*
 * Splits a set of object names of one type into batches of at most 128 and builds one schema dump
 * task per batch. Each task whitelists only its own batch and takes the retain-schema, extra and
 * blacklist settings from the shared dump parameter. The concrete task class depends on the object
 * type, then on whether the server runs in Oracle mode and whether compact schema output is in
 * force.
 */
package com.veldevel.tools.loaddump.dumper.task.generator;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.dumper.task.schema.AbstractSchemaDumpTask;
import com.veldevel.tools.loaddump.dumper.task.schema.DatabaseSchemaDumpTask;
import com.veldevel.tools.loaddump.dumper.task.schema.ObMysqlCompactSchemaDumpTask;
import com.veldevel.tools.loaddump.dumper.task.schema.ObMysqlSchemaDumpTask;
import com.veldevel.tools.loaddump.dumper.task.schema.ObOracleCompactSchemaDumpTask;
import com.veldevel.tools.loaddump.dumper.task.schema.ObOracleSchemaDumpTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;

public class SchemaDumpTaskGenerator implements DumpTaskGenerator<AbstractSchemaDumpTask> {

    private final DumpParameter dumpParameter;
    /**
     * True when the parameter asks for compact schema, or when the connection lacks sys privileges
     * on a server whose mode reports isPreviousV4. It is computed once in the constructor and read
     * on every task creation.
     */
    private final boolean compactSchema;

    public SchemaDumpTaskGenerator(@NonNull DumpParameter dumpParameter) {
        this.dumpParameter = dumpParameter;
        ConnectionKey connectionKey = dumpParameter.getConnectionKey();
        this.compactSchema = dumpParameter.isCompactSchema() ||
                (connectionKey.hasNoSysPrivileges() && connectionKey.getServerMode().isPreviousV4());
    }

    @Override
    public List<AbstractSchemaDumpTask> generateDumpTasks(
            @NonNull ObjectType objectType, @NonNull Set<String> objectNames) {
        // 将表名切割成 128 一组
        List<List<String>> objectLists = Lists.partition(new ArrayList<>(objectNames), 128);
        // Each batch gets a fresh task and its own whitelist map holding just that batch under
        // objectType. For example, 300 names give batches of 128, 128 and 44, so three tasks;
        // which names share a batch follows the iteration order of the incoming set.
        Function<List<String>, AbstractSchemaDumpTask> convert = items -> {
            AbstractSchemaDumpTask dumpTask = createDumpTask(objectType);
            dumpTask.setObjectType(objectType.getName());
            dumpTask.setRetainSchema(dumpParameter.isRetainSchema());
            dumpTask.setWithExtra(dumpParameter.isWithExtra());
            Map<ObjectType, Set<String>> whiteListMap = new HashMap<>(1);
            whiteListMap.put(objectType, Sets.newHashSet(items));
            dumpTask.getWhiteListMap().putAll(whiteListMap);
            dumpTask.getBlackListMap().putAll(dumpParameter.getBlackListMap());
            return dumpTask;
        };
        return objectLists.stream().map(convert).collect(Collectors.toList());
    }

    private AbstractSchemaDumpTask createDumpTask(ObjectType objectType) {
        // DATABASE always yields a DatabaseSchemaDumpTask, whatever the server mode or compact
        // flag.
        if (objectType == ObjectType.DATABASE) {
            return new DatabaseSchemaDumpTask();
        }

        boolean oracleMode = dumpParameter.getConnectionKey().getServerMode().isOracleMode();
        if (compactSchema) {
            return oracleMode ? new ObOracleCompactSchemaDumpTask() : new ObMysqlCompactSchemaDumpTask();
        } else {
            return oracleMode ? new ObOracleSchemaDumpTask() : new ObMysqlSchemaDumpTask();
        }
    }
}
