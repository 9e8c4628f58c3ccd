/*
 * Looks up SQL text by id in a supplied map and rejects any id whose text is missing or blank.
 */
package com.veldevel.tools.loaddump.schema.xml;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.Map;

public class SqlMapper {

    private final Map<String, String> sqlMap;

    public SqlMapper(Map<String, String> sqlMap) {
        this.sqlMap = sqlMap;
    }

    /**
     * Throws IllegalArgumentException naming the id when the entry is absent or blank, so a caller
     * never receives null.
     */
    public String getSql(String sqlId) {
        String sql = sqlMap.get(sqlId);
        Preconditions.checkArgument(StringUtils.isNotBlank(sql), "sql is null. Id=" + sqlId);
        return sql;
    }

}
