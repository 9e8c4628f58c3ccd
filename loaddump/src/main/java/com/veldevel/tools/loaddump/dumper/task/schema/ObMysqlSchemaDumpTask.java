/*
 * Supplies the definitions for the base class's batched dump. It reads metadata for the object
 * names in the Configure's white list, then builds the definitions from the database model
 * returned.
 */
package com.veldevel.tools.loaddump.dumper.task.schema;

import com.veldevel.tools.loaddump.configure.Configure;
import com.veldevel.tools.loaddump.schema.accessor.ObMySqlMetadataAccessor;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlDatabase;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObMysqlSchemaDumpTask extends AbstractSchemaDumpTask {

    private static final Logger log = LoggerFactory.getLogger(ObMysqlSchemaDumpTask.class);

    private static final long serialVersionUID = -1638474028714221468L;

    @Override
    public List<ObjectDefine> dumpSchema(Configure configure) throws Exception {
        // If queryMetadata returns any other model type, the cast throws, and run records that as
        // a task failure.
        ObMySqlDatabase database = (ObMySqlDatabase) new ObMySqlMetadataAccessor(configure).init().queryMetadata();
        return database.buildDefinition();
    }

}
