/*
 * Base for file uploaders that stores the path given at construction; subclasses read it, and
 * setFilePath may replace it later.
 */
package com.veldevel.tools.loaddump.resource.remote;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFileUploader implements FileUploader {

    private final static Logger log = LoggerFactory.getLogger(AbstractFileUploader.class);
    protected String filePath;

    public AbstractFileUploader(String filePath) {
        this.filePath = filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

}
