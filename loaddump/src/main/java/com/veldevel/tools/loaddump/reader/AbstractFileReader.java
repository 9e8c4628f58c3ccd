/*
 * Provides the shared settings for file readers. The constructor copies the encoding, checkpoint
 * path, connection key and a database version flag out of a LoadParameter. The supervisor flag and
 * the sub-file list are left for setters or subclasses to fill. updateTaskDetail mirrors a
 * SubFile's state and counters into its TaskDetail. Subclasses must override runInternal, because
 * the base version only throws UnsupportedOperationException.
 */
package com.veldevel.tools.loaddump.reader;

import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.model.TaskDetail;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File reader abstract class
 */

public abstract class AbstractFileReader extends AbstractReader {
    private static final Logger log = LoggerFactory.getLogger(AbstractFileReader.class);

    /**
     * Subclasses send rejected records to this separately named logger, apart from the class
     * logger.
     */
    protected static final Logger BAD_RECORD_LOGGER = LoggerFactory.getLogger("BadRecordLogger");

    protected LoadParameter parameter;

    protected String fileEncoding;

    protected String checkpointPath;

    protected boolean subsequentV4;

    /**
     * Set through setSupervisor and shared with the caller; readers keep working only while it
     * holds true.
     */
    protected AtomicBoolean supervisor;
    protected ConnectionKey connectionKey;
    protected List<? extends SubFile> subFiles;

    public AbstractFileReader(@NonNull LoadParameter parameter) {
        this.parameter = parameter;
        this.fileEncoding = parameter.getFileEncoding();
        this.checkpointPath = parameter.getCheckpointPath();
        this.connectionKey = parameter.getConnectionKey();
        this.subsequentV4 = parameter.getDatabase().isSubsequentV4();
    }

    /**
     * Takes a snapshot: the parsed and loaded counters are read once here, so later increments
     * show up only after another call.
     */
    protected void updateTaskDetail(@NonNull SubFile subFile) {
        TaskDetail taskDetail = subFile.getTaskDetail();
        taskDetail.setSchema(subFile.getSchemaName());
        taskDetail.setObject(subFile.getObjectName());
        taskDetail.setType(subFile.getObjectType());
        taskDetail.setState(subFile.getTaskState());
        taskDetail.setError(subFile.getMessage());
        taskDetail.setErrorCounts(subFile.getErrorCounts());
        taskDetail.setTotal(subFile.getParsedCount().get());
        taskDetail.setCount(subFile.getLoadedCount().get());
    }

    @Override
    protected int runInternal(boolean isShouldRetry) throws Exception {
        throw new UnsupportedOperationException("not implement");
    }

    public void setSupervisor(AtomicBoolean supervisor) {
        this.supervisor = supervisor;
    }
}
