package com.veldevel.tools.loaddump.common.enums;

/**
 * How dumped files reach remote storage.
 */
public enum UploadBehavior {

    /**
     * Upload after all files of the dump are complete
     */
    COMPLETE,
    /**
     * Upload each file as soon as it is written
     */
    FAST,
    /**
     * Write straight to the remote file
     */
    WRITE_APPEND
}
