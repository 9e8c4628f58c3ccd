/*
 * Contract for sending local files to a remote store, reporting the store's type and destination,
 * and releasing resources on close.
 */
package com.veldevel.tools.loaddump.resource.remote;

import com.veldevel.tools.loaddump.common.enums.StorageType;

import java.io.File;

public interface FileUploader {

    StorageType getStorageType();

    String getDestUri();

    void upload(File file) throws Exception;

    void upload(File file, Object progressListener) throws Exception;

    void close();

}
