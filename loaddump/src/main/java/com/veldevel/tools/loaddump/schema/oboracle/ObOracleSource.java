package com.veldevel.tools.loaddump.schema.oboracle;

import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.schema.base.IDefiner;
import com.veldevel.tools.loaddump.schema.model.CreateObjectDefine;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.List;

/**
 * Definition of an object kept as source text: ALL_SOURCE gives the text after CREATE (e.g.
 * "FUNCTION F ... END;"), DBMS_METADATA.GET_DDL the whole statement.
 */
final class ObOracleSource {

    private ObOracleSource() {}

    /**
     * A blank text (the object was not found) gives a failed definition.
     */
    static List<ObjectDefine> define(IDefiner definer, ObjectType objectType, String objectName, String text,
            String createPrefix) {
        if (StringUtils.isBlank(text)) {
            return Lists.newArrayList(CreateObjectDefine.failedDefine(objectType, objectName));
        }
        // The text is trimmed first so that leading whitespace or a newline cannot defeat the
        // CREATE check below.
        String statement = text.trim();
        // The match ignores case, so a DBMS_METADATA.GET_DDL text starting with "create" is kept
        // as it is. The prefix is never doubled.
        if (!StringUtils.startsWithIgnoreCase(statement, "CREATE")) {
            statement = createPrefix + statement;
        }
        return Lists.newArrayList(new CreateObjectDefine(objectType, objectName, definer.terminate(statement)));
    }
}
