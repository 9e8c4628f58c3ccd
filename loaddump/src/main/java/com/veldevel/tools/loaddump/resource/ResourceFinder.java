package com.veldevel.tools.loaddump.resource;

import java.util.List;

/**
 * @description: resource finder
 */
public interface ResourceFinder<T> {

    /**
     * Finde all schema resource
     *
     * @return
     * @throws Exception
     */
    List<T> listSchemaResources() throws Exception;

    /**
     * Finde all record resource
     *
     * @return
     * @throws Exception
     */
    List<T> listRecordResources() throws Exception;

}
