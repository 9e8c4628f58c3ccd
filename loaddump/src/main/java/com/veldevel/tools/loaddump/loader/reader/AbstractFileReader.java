/*
 * Base for readers that load data files. The constructor copies the encoding, checkpoint path,
 * connection key and a database flag out of the load parameters. Subclasses call updateTaskDetail
 * to copy a sub file's identity, state, message and counters into its TaskDetail. The stop flag
 * arrives later through setSupervisor as a shared AtomicBoolean.
 */
package com.veldevel.tools.loaddump.loader.reader;

import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.model.TaskDetail;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFileReader implements IReader {

    private static final Logger log = LoggerFactory.getLogger(AbstractFileReader.class);

    /**
     * A logger with its own name, so rejected records can be routed to a separate output by
     * logging configuration.
     */
    protected static final Logger BAD_RECORD_LOGGER = LoggerFactory.getLogger("BadRecordLogger");

    protected LoadParameter parameter;
    protected String fileEncoding;
    protected String checkpointPath;
    protected boolean subsequentV4;

    /**
     * Stays null until setSupervisor is called, so a subclass that reads it in run needs it set
     * first.
     */
    protected AtomicBoolean supervisor;
    protected ConnectionKey connectionKey;

    /**
     * Not set by this constructor; subclasses assign it.
     */
    protected List<? extends SubFile> subFiles;

    public AbstractFileReader(@NonNull LoadParameter parameter) {
        this.parameter = parameter;
        this.fileEncoding = parameter.getFileEncoding();
        this.checkpointPath = parameter.getCheckpointPath();
        this.connectionKey = parameter.getConnectionKey();
        this.subsequentV4 = parameter.getDatabase().isSubsequentV4();
    }

    /**
     * Total comes from the parsed counter and count from the loaded counter. Each is read once, so
     * the pair reflects two separate reads of live atomics.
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

    /**
     * The default throws, so any subclass that calls it must override it.
     */
    protected int runInternal(boolean isShouldRetry) throws Exception {
        throw new UnsupportedOperationException("not implement");
    }

    public void setSupervisor(AtomicBoolean supervisor) {
        this.supervisor = supervisor;
    }

}
