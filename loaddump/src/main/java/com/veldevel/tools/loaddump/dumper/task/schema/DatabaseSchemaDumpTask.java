/*
 * Dumps a whole database in one call to DatabaseSchemaDumper.dump with the parameter saved by
 * initialize, instead of the batched per-object path. It records a single DATABASE status, counted
 * as 1 on success or 0 on failure, along with the task state.
 */
package com.veldevel.tools.loaddump.dumper.task.schema;

import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.ObjectStatus;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.configure.Configure;
import com.veldevel.tools.loaddump.dumper.DatabaseSchemaDumper;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;

import java.util.Collections;
import java.util.List;

public class DatabaseSchemaDumpTask extends AbstractSchemaDumpTask {

    private static final long serialVersionUID = 7836199772110339273L;

    /**
     * Not serialized; it must be set by initialize before run.
     */
    private transient DumpParameter parameter;

    @Override
    public void initialize(DumpParameter parameter) throws Exception {
        super.initialize(parameter);
        this.parameter = parameter;
        // The database name is used as the object name in the status entry and the task detail.
        this.objectName = parameter.getDatabaseName();
    }

    @Override
    public void run() {
        if (super.isFinished()) {
            return;
        }
        try {
            DatabaseSchemaDumper.dump(parameter);
            objectStatusList.add(new ObjectStatus(ObjectType.DATABASE.getName(), schemaName, objectName, 1L));
            updateTaskState(TaskState.SUCCESS);
        } catch (Throwable ex) {
            this.message = ExceptionUtils.getRootCauseMessage(ex);
            objectStatusList.add(new ObjectStatus(ObjectType.DATABASE.getName(), schemaName, objectName, 0L,
                    ObjectStatus.Status.FAILURE));
            updateTaskState(TaskState.FAILURE);
        } finally {
            updateTaskDetail();
        }

    }

    /**
     * Returns an empty list: this class's run does its dump through DatabaseSchemaDumper.dump, not
     * through this method.
     */
    @Override
    public List<ObjectDefine> dumpSchema(Configure configure) {
        return Collections.emptyList();
    }
}
