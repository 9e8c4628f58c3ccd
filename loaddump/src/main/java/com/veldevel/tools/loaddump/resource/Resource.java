package com.veldevel.tools.loaddump.resource;

import java.io.InputStream;
import java.io.Serializable;

/**
 * @description: resource defined
 */
public interface Resource extends Serializable, AutoCloseable {

    /**
     * Get data object type
     *
     * @return
     */
    String getObjectType();

    /**
     * Get data object name
     *
     * @return
     */
    String getObjectName();

    /**
     * Get resource bytes
     *
     * @return
     */
    long getTotalSize();

    /**
     * Get resource path
     *
     * @return
     */
    String getResourcePath();

    /**
     * Open resource as stream
     *
     * @param fileEncoding Specified resource encoding
     * @return
     * @throws Exception Exception if failed to open resource
     */
    InputStream openInputStream(String fileEncoding) throws Exception;

    /**
     * Open resource range as bounded stream
     *
     * @param fileEncoding Specified resource encoding
     * @param rangeFrom the start position of resource, starts with 0
     * @param rangeTo the end position of resource
     * @return
     * @throws Exception Exception if failed to open resource range
     */
    InputStream openBoundedInputStream(String fileEncoding, long rangeFrom, long rangeTo) throws Exception;
}
