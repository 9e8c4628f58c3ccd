/*
 * Routes each row by the upload behavior fixed at construction: WRITE_APPEND goes to writeAppend
 * and FAST to writeThenUpload, and subclasses supply both. The constructor also sets up the local
 * file writer that subclasses use to stage rows.
 */
package com.veldevel.tools.loaddump.writer.remote;

import com.veldevel.tools.loaddump.common.enums.UploadBehavior;
import com.veldevel.tools.loaddump.writer.file.AbstractFileWriter;
import com.veldevel.tools.loaddump.writer.file.AbstractRollingFileWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote writer
 */
public abstract class AbstractRemoteWriter extends AbstractRollingFileWriter {

    private static final Logger log = LoggerFactory.getLogger(AbstractRemoteWriter.class);

    /**
     * Any other value, including null, makes every write throw UnsupportedOperationException.
     */
    protected UploadBehavior uploadBehavior;
    /**
     * Local file writer that receives the rows before they go to the remote side.
     */
    protected AbstractFileWriter localFileWriter;

    public AbstractRemoteWriter(int groupNo, String filePath, String fileName, String fileSuffix) {
        // Without an explicit behavior, writes go through writeAppend.
        this(groupNo, filePath, fileName, fileSuffix, UploadBehavior.WRITE_APPEND);
    }

    public AbstractRemoteWriter(int groupNo, String filePath, String fileName, String fileSuffix,
            UploadBehavior uploadBehavior) {
        super(groupNo, filePath, fileName, fileSuffix);
        this.uploadBehavior = uploadBehavior;
        // This runs inside the superclass constructor, before any subclass constructor assigns its
        // own fields.
        this.localFileWriter = createLocalFileWriter();
    }

    @Override
    public long write(Object line) throws Exception {
        if (uploadBehavior == UploadBehavior.WRITE_APPEND) {
            return writeAppend(line);
        } else if (uploadBehavior == UploadBehavior.FAST) {
            return writeThenUpload(line);
        } else {
            throw new UnsupportedOperationException(
                    "Unsupported upload behavior: \"" + uploadBehavior + "\".");
        }
    }

    public abstract long writeAppend(Object line) throws Exception;

    /**
     * Whatever either method returns is passed back unchanged by write.
     */
    public abstract long writeThenUpload(Object line) throws Exception;

    /**
     * Create local file writer.
     *
     * @return abstract file writer
     */
    private AbstractFileWriter createLocalFileWriter() {
        return null;
    }
}
