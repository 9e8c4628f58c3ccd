/*
 * Builds the database model, returning an empty placeholder or the result of a metadata query
 * depending on whether any object types are included.
 */
package com.veldevel.tools.loaddump.schema.builder;

import com.veldevel.tools.loaddump.common.exception.DatabaseAccessException;
import com.veldevel.tools.loaddump.configure.Configure;
import com.veldevel.tools.loaddump.schema.AbstractDatabase;
import com.veldevel.tools.loaddump.schema.accessor.MetadataAccessorFactory;
import com.veldevel.tools.loaddump.utils.CollectionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default building implementation of the database object
 */
public class DefaultDatabaseBuilderImpl implements DatabaseBuilder {
    private static final Logger log = LoggerFactory.getLogger(DefaultDatabaseBuilderImpl.class);

    @Override
    public AbstractDatabase build(Configure configure) {
        // When no object types are included, no metadata is queried: a warning is logged and an
        // empty database for this configuration is returned.
        boolean empty = CollectionUtils.isEmpty(configure.getIncludeObjectTypes());
        if (empty) {
            log.warn("Include types is empty. Ignore schema: {}", configure.getSchemaName());
            return MetadataAccessorFactory.emptyDatabase(configure);
        }
        // Any failure, whether in getting the accessor or in running the query, is rethrown
        // wrapped in a DatabaseAccessException.
        try {
            return MetadataAccessorFactory.get(configure).queryMetadata();
        } catch (Exception ex) {
            throw new DatabaseAccessException(ex);
        }
    }

}
