/*
 * Builds schema definitions for OceanBase MySQL mode. Tables and tablegroups are read with one
 * SHOW CREATE statement for each name in the whitelist map. Every other object type is passed to
 * the parent dump task. Each result becomes a CreateObjectDefine that holds the object type, the
 * name and the returned DDL.
 */
package com.veldevel.tools.loaddump.dumper.task.schema;

import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.configure.Configure;
import com.veldevel.tools.loaddump.jdbc.JdbcTemplate;
import com.veldevel.tools.loaddump.schema.model.CreateObjectDefine;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.utils.CollectionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObMysqlCompactSchemaDumpTask extends ObMysqlSchemaDumpTask {

    private static final Logger log = LoggerFactory.getLogger(ObMysqlCompactSchemaDumpTask.class);
    private static final long serialVersionUID = 5293529517511538794L;

    @Override
    public List<ObjectDefine> dumpSchema(Configure configure) throws Exception {
        // Only table and tablegroup requests take the SHOW CREATE path. Any other type keeps the
        // parent's dumping logic.
        if (objectType.equalsIgnoreCase(ObjectType.TABLE.getName())
                || objectType.equals(ObjectType.TABLE_GROUP.getName())) {
            // for table and tablegroup, use show create table/tablegroup
            return showCreateTableOrTableGroup(configure);
        }
        return super.dumpSchema(configure);
    }

    private List<ObjectDefine> showCreateTableOrTableGroup(Configure configure) throws SQLException {
        JdbcTemplate jdbc = new JdbcTemplate(configure.getSessionManager());
        DbType dbType = DbType.valueOf(serverMode.name(), serverMode.getVersion());
        List<ObjectDefine> list = new ArrayList<>();
        // The key of each whitelist entry, not this task's objectType field, sets the keyword in
        // the SHOW CREATE statement. Entries with an empty name set are skipped.
        for (Map.Entry<ObjectType, Set<String>> entry : whiteListMap.entrySet()) {
            if (CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }
            ObjectType objectType = entry.getKey();
            for (String objectName : entry.getValue()) {
                String tableGrammar = queryTableGrammar(jdbc, objectType.getName(), objectName);
                list.add(new CreateObjectDefine(objectType, objectName, tableGrammar));
            }
        }
        // dbType is used only for this log line.
        log.info("Query {} schema success. DbType: {} Version: {}", this.objectType, dbType.getType(), dbType.getRealVersion());
        return list;
    }

    private String queryTableGrammar(JdbcTemplate jdbc, String objectType, String objectName) throws SQLException {
        // Backticks inside the name are doubled so that the name stays one quoted identifier. For
        // example, table a`b becomes show create table `a``b`.
        String sql = "show create " + objectType + " `" + objectName.replace("`", "``") + "`";
        // The second result column holds the DDL, and a semicolon is appended to it. When no row
        // comes back, the result is an empty string, which is still added to the list.
        return jdbc.query(sql, null, rs -> rs.next() ? rs.getString(2) + ";" : "");
    }
}
