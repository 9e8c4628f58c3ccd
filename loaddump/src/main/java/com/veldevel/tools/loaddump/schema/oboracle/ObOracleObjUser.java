/*
 * Turns an Oracle user's name, optional password and privilege list into a CREATE USER statement.
 * Each privilege is carried as a separate child definition under the user's single definition.
 */
package com.veldevel.tools.loaddump.schema.oboracle;

import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractObjUser;
import com.veldevel.tools.loaddump.schema.AbstractSchema;
import com.veldevel.tools.loaddump.schema.model.CreateObjectDefine;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Oracle user
 */
public class ObOracleObjUser extends AbstractObjUser {

    public ObOracleObjUser(AbstractSchema schema) {
        super(schema);
    }

    /**
     * For reading database.json
     */
    public ObOracleObjUser() {
        super();
    }

    @Override
    public List<ObjectDefine> buildDefinition() throws UnsupportedGrammarException {
        StringBuilder sb = new StringBuilder();
        String wrappedName = "\"" + this.getName() + "\"";
        sb.append("CREATE USER ").append(wrappedName);
        // The password text is written as is inside the IDENTIFIED BY VALUES clause. A null, empty
        // or blank password is left out, so a user named SCOTT yields CREATE USER "SCOTT"; alone.
        if (StringUtils.isNotBlank(this.getPassword())) {
            sb.append(" IDENTIFIED BY VALUES \"").append(this.getPassword()).append("\"");
        }
        sb.append(";");
        LinkedList<ObjectDefine> subDefines = new LinkedList<>();
        // With one or more privileges, the user statement ends in a newline after its semicolon.
        // Each privilege, passed through terminate, becomes a PRIVILEGE define under the same
        // object name. With no privileges the child list stays empty.
        if (this.getPrivileges().size() > 0) {
            sb.append("\n");
            for (String privilege : this.getPrivileges()) {
                // add privilege
                ObjectDefine subDefine = new CreateObjectDefine(ObjectType.PRIVILEGE, getObjectName(),
                        terminate(privilege));
                subDefines.add(subDefine);
            }
        }

        // Always a one-element list; privileges are reachable only as sub-defines of this OBJ_USER
        // define.
        return Lists.newArrayList(
                new CreateObjectDefine(ObjectType.OBJ_USER, getObjectName(), sb.toString(), subDefines));
    }

}
