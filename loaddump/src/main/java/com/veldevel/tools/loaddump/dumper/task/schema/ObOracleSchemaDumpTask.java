/*
 * Builds the full database model with DefaultDatabaseBuilderImpl and returns the definitions it
 * produces. In backup-restore mode it also writes the model as JSON to database.json in the
 * directory that holds the data path.
 */
package com.veldevel.tools.loaddump.dumper.task.schema;

import com.veldevel.tools.loaddump.common.JavaOpts;
import com.veldevel.tools.loaddump.configure.Configure;
import com.veldevel.tools.loaddump.schema.builder.DefaultDatabaseBuilderImpl;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleDatabase;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.JacksonUtils;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObOracleSchemaDumpTask extends AbstractSchemaDumpTask {
    private static final Logger log = LoggerFactory.getLogger(ObOracleSchemaDumpTask.class);
    private static final long serialVersionUID = -7805047148834341264L;

    @Override
    public List<ObjectDefine> dumpSchema(Configure configure) throws Exception {
        // Build model
        DefaultDatabaseBuilderImpl builder = new DefaultDatabaseBuilderImpl();
        // The cast requires the builder to return an ObOracleDatabase for this configuration; any
        // other type throws ClassCastException.
        ObOracleDatabase database = (ObOracleDatabase) builder.build(configure);
        if (JavaOpts.isBackupRestoreMode) {
            // Write and dump databaseModel to file
            String dirPath = dataPath.substring(0, dataPath.lastIndexOf("data") - 1);
            String schemaFilePath = FileUtils.toPath(dirPath, "database.json");
            FileUtils.write(new File(schemaFilePath), JacksonUtils.toJsonString(database),
                    fileEncoding, false);
            log.info("Serialize database.json finished. Schema: \"{}\". File: \"{}\"", database.getSchemaName(),
                    schemaFilePath);
        }
        // Runs whether or not the model was serialized.
        return database.buildDefinition();
    }
}
