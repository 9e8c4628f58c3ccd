/*
 * Writes the definitions of selected database objects to one SQL file per object on a Hadoop
 * FileSystem, with optional drop statements before them. initialize must run first, because it
 * sets the file system, output directory and flags that run reads. run calls dumpCreateObjects,
 * which walks the white list by object type and splits each type's names into batches. For each
 * batch it asks the subclass's dumpSchema for definitions and hands them to dumpInternal, which
 * writes the files and appends an ObjectStatus per object. updateTaskDetail then copies the task
 * state and those statuses into taskDetail.
 */
package com.veldevel.tools.loaddump.dumper.task.schema;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.TaskType;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.ObjectStatus;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.configure.Configure;
import com.veldevel.tools.loaddump.configure.Global;
import com.veldevel.tools.loaddump.dumper.task.AbstractDumpTask;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.DBUtils;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.ObjectNameFileCodec;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * export database,table,view... task
 */
public abstract class AbstractSchemaDumpTask extends AbstractDumpTask {

    private static final Logger log = LoggerFactory.getLogger(AbstractSchemaDumpTask.class);

    /**
     * Largest number of names sent to dumpSchema at once: 300 names of one type go out as batches
     * of 128, 128 and 44.
     */
    protected static final Integer DEFAULT_BATCH_SIZE = 128;
    protected static final String SHOW_CREATE_TABLE = "show create ";
    private static final long serialVersionUID = -1139166400050781462L;
    /**
     * Copied whole into every Configure, while the white list below picks the object types and the
     * names that get dumped.
     */
    protected final Map<ObjectType, Set<String>> blackListMap = new HashMap<>();
    protected final Map<ObjectType, Set<String>> whiteListMap = new HashMap<>();
    /**
     * Filled by dumpInternal (or by a subclass's run) and copied into taskDetail by
     * updateTaskDetail.
     */
    protected final List<ObjectStatus> objectStatusList = new CopyOnWriteArrayList<>();
    protected boolean droppable;
    protected boolean retainSchema;
    protected boolean withExtra;
    /**
     * Written on a "DELIMITER" line before a PL object's text and again after it, so the object's
     * own semicolons do not end the statement.
     */
    protected String plDelimiter = "$$";
    protected String outputDir;
    protected String outputFile;
    /**
     * Not serialized with the task; initialize sets it from the parameter's storage config.
     */
    protected transient FileSystem fs;
    protected String sequencePolicy;

    @Override
    public void initialize(DumpParameter parameter) throws Exception {
        super.initialize(parameter);
        this.schemaName = parameter.getDatabaseName();
        this.droppable = parameter.isDroppable();
        this.retainSchema = parameter.isRetainSchema();
        this.withExtra = parameter.isWithExtra();
        this.outputDir = parameter.getDefaultDatabasePath();
        if (StringUtils.isNotBlank(parameter.getOutputFile())) {
            this.outputFile = this.outputDir;
        }
        this.fs = parameter.getStorageConfig().getFileSystem();
        this.sequencePolicy = parameter.getSequencePolicy();
    }

    /**
     * Does nothing once the task is finished. Any Throwable becomes FAILURE with the root cause
     * message, and the finally block fills in the task detail on every exit path.
     */
    @Override
    public void run() {
        if (super.isFinished()) {
            return;
        }
        try {
            dumpCreateObjects();
            updateTaskState(TaskState.SUCCESS);
        } catch (Throwable ex) {
            updateTaskState(TaskState.FAILURE);
            this.message = ExceptionUtils.getRootCauseMessage(ex);
        } finally {
            updateTaskDetail();
        }
    }

    private void dumpCreateObjects() throws Exception {
        DbType dbType = DbType.valueOf(this.serverMode.name(), this.serverMode.getVersion());
        Global global = Global.newInstance().setRetainSchema(this.retainSchema).setWithExtra(this.withExtra);
        for (Map.Entry<ObjectType, Set<String>> entry : this.whiteListMap.entrySet()) {
            ObjectType objectType = entry.getKey();
            Set<String> objectNames = entry.getValue();
            if (CollectionUtils.isEmpty(objectNames)) {
                continue;
            }
            // Limits the Configure to the single object type of this white list entry.
            Set<String> includeObjectTypes = Sets.newHashSet(objectType.getName());
            Configure configure = new Configure(global, dbType, this.schemaName, this.sessionManager, includeObjectTypes,
                    this.sequencePolicy);
            configure.setIgnoreCheckReference(true);
            configure.setIgnoreCycleReference(true);
            configure.getBlackListMap().putAll(this.blackListMap);
            // dump schema in batches
            List<List<String>> partitionedObjectNames = Lists.partition(Lists.newArrayList(objectNames),
                    DEFAULT_BATCH_SIZE);
            // Each batch replaces this type's white list entry, and the entry is cleared after the
            // batch, so the Configure only ever names the batch being dumped.
            for (int i = 0; i < partitionedObjectNames.size(); i++) {
                configure.getWhiteListMap().put(objectType, Sets.newHashSet(partitionedObjectNames.get(i)));
                List<ObjectDefine> objectDefines = dumpSchema(configure);
                dumpInternal(dbType, objectDefines);
                configure.getWhiteListMap().clear();
            }
        }
    }

    public abstract List<ObjectDefine> dumpSchema(Configure configure) throws Exception;

    /**
     * Null definitions are filtered out, and the loop stops early as soon as supervisor.get()
     * returns false.
     */
    private void dumpInternal(DbType dbType, List<ObjectDefine> objectDefines) throws Exception {
        for (Iterator<ObjectDefine> iter = objectDefines.stream().filter(Objects::nonNull).iterator(); iter.hasNext()
                && supervisor.get();) {
            ObjectDefine objectDefine = iter.next();
            String objectType = objectDefine.getObjectType();
            String objectName = objectDefine.getObjectName();
            // Synonyms and public synonyms returned by dumpSchema are written only when the white
            // list has a key for their type.
            boolean skipSynonym = ObjectType.SYNONYM.getName().equals(objectType)
                    && !this.whiteListMap.containsKey(ObjectType.SYNONYM);
            boolean skipPublicSynonym = ObjectType.PUBLIC_SYNONYM.getName().equals(objectType)
                    && !this.whiteListMap.containsKey(ObjectType.PUBLIC_SYNONYM);
            if (skipSynonym || skipPublicSynonym) {
                continue;
            }
            StringBuilder sb = new StringBuilder(1 << 8);
            // The drop statement comes before the DELIMITER line and the object text, so it keeps
            // the normal delimiter.
            if (this.droppable) {
                sb.append(assembleDropStatement(dbType, objectName));
            }
            boolean isPlSql = ObjectType.isPlSql(objectType);
            if (isPlSql) {
                sb.append("DELIMITER ").append(this.plDelimiter).append("\n");
            }
            sb.append(objectDefine.getObjectGrammar());
            // The main object plus its sub-definitions: a definition with 3 sub-definitions is
            // recorded with a count of 4.
            int objectCount = 1;
            List<ObjectDefine> subObjectDefines = objectDefine.getSubObjectDefines();
            if (CollectionUtils.isNotEmpty(subObjectDefines)) {
                objectCount += subObjectDefines.size();
                for (ObjectDefine subObjectDefine : subObjectDefines) {
                    sb.append("\n").append(subObjectDefine.getObjectGrammar());
                }
            }
            if (isPlSql) {
                sb.append("\n").append(this.plDelimiter);
            }
            objectName = DBUtils.extractObjectName(objectName, null);
            // With retainSchema off, the schema prefix is stripped in its plain or wrapped form,
            // so "db.t1" becomes "t1" when the schema is "db".
            if (!this.retainSchema) {
                String schemaPrefix1 = this.schemaName + ".";
                String schemaPrefix2 = this.serverMode.wrapName(this.schemaName) + ".";
                if (objectName.startsWith(schemaPrefix1)) {
                    objectName = objectName.substring(schemaPrefix1.length()).trim();
                } else if (objectName.startsWith(schemaPrefix2)) {
                    objectName = objectName.substring(schemaPrefix2.length()).trim();
                }
            }
            // With no custom file, a TABLE named t1 goes to outputDir/TABLE/<encoded
            // t1>-schema.sql, or to outputDir/<encoded t1>-schema.sql when noNestedDir is set.
            boolean hasCustomName = StringUtils.isNotEmpty(this.outputFile);
            String outputPath;
            if (hasCustomName) {
                outputPath = this.outputFile;
            } else {
                String fileName = ObjectNameFileCodec.encode(objectName) + "-schema.sql";
                outputPath = this.noNestedDir ? FileUtils.toPath(this.outputDir, fileName)
                        : FileUtils.toPath(this.outputDir, objectType, fileName);
            }
            // A failed definition writes no file: it is recorded with a count of 0 and marks the
            // task FAILURE, and the loop moves on to the next object.
            if (!objectDefine.isSuccess()) {
                this.objectStatusList.add(
                        new ObjectStatus(objectType, schemaName, objectName, 0L, ObjectStatus.Status.FAILURE));
                updateTaskState(TaskState.FAILURE);
                log.warn("Dump [{}] {} to \"{} \" failed", objectType, objectName, outputPath);
                continue;
            }
            // A per-object file that already exists is left as it is and gets no status entry. The
            // custom single output file is not checked this way.
            if (!hasCustomName && this.fs.exists(new Path(outputPath))) {
                log.info("File: \"{}\" is already exists, skip to generate a new one...", outputPath);
                continue;
            }
            // try-with-resources closes the stream even when the write throws, and the text is
            // encoded with the task's fileEncoding.
            try (OutputStream os = this.fs.create(new Path(outputPath))) {
                IOUtils.write(sb, os, this.fileEncoding);
            }
            this.objectStatusList.add(new ObjectStatus(objectType, this.schemaName, objectName, objectCount));
            log.info("Dump [{}] {} to \"{} \" finished", objectType, objectName, outputPath);
        }
    }

    @Override
    protected void updateTaskDetail() {
        this.taskDetail.setSchema(this.schemaName);
        this.taskDetail.setObject(this.objectName);
        this.taskDetail.setType(this.objectType);
        this.taskDetail.setState(this.taskState);
        this.taskDetail.setError(this.message);
        this.taskDetail.setCount(this.recordCount);
        this.taskDetail.setTaskType(TaskType.DUMP_SCHEMA);
        this.taskDetail.getObjectStatusList().addAll(this.objectStatusList);
    }

    /**
     * Branches on the task's objectType field, not on the type of the definition. For users
     * outside Oracle mode, "u@h" becomes a wrapped user and wrapped host joined by "@". When the
     * name splits into three or more parts, only the first two are used.
     */
    private String assembleDropStatement(DbType dbType, String objectName) {
        if (ObjectType.OBJ_USER.getName().equals(this.objectType) && !this.serverMode.isOracleMode()) {
            String[] parts = objectName.split("@");
            if (parts.length != 1) {
                return "drop " + "user " + this.serverMode.wrapName(parts[0]) + "@" + this.serverMode.wrapName(parts[1])
                        + ";\n";
            } else {
                return "drop " + "user " + this.serverMode.wrapName(objectName) + ";\n";
            }
        } else if (ObjectType.OBJ_USER.getName().equals(this.objectType) && this.serverMode.isOracleMode()) {
            // In Oracle mode the user is dropped with CASCADE and no existence guard.
            return "DROP USER " + this.serverMode.wrapName(objectName) + " " + "CASCADE;\n";
        }
        // a retained schema prefixes the name: "db.t1" drops `db`.`t1`
        String schemaPrefix = this.schemaName + ".";
        String name = this.retainSchema && objectName.startsWith(schemaPrefix) ? this.serverMode.wrapName(
                this.schemaName) + "." + this.serverMode.wrapName(objectName.substring(schemaPrefix.length()))
                : this.serverMode.wrapName(objectName);
        // "if exists" is added only when dbType.isMySqlType() is true; otherwise the drop fails if
        // the object is missing.
        return "drop " + this.objectType + (dbType.isMySqlType() ? " if exists " : " ") + name + ";\n";
    }

    /*
     * getter & setter
     */

    public Map<ObjectType, Set<String>> getBlackListMap() {
        // Returns the live map, so callers fill the white and black lists through these getters
        // before run.
        return blackListMap;
    }

    public Map<ObjectType, Set<String>> getWhiteListMap() {
        return whiteListMap;
    }

    public void setRetainSchema(boolean retainSchema) {
        this.retainSchema = retainSchema;
    }

    public void setWithExtra(boolean withExtra) {
        this.withExtra = withExtra;
    }
}
