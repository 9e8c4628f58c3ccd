/*
 * Builds the CREATE ROLE statement for an Oracle role and attaches each of its privileges as a
 * child PRIVILEGE definition of the single ROLE definition returned.
 */
package com.veldevel.tools.loaddump.schema.oboracle;

import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractRole;
import com.veldevel.tools.loaddump.schema.AbstractSchema;
import com.veldevel.tools.loaddump.schema.model.CreateObjectDefine;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Oracle role
 */
public class ObOracleRole extends AbstractRole {

    public ObOracleRole(AbstractSchema schema) {
        super(schema);
    }

    /**
     * For reading database.json
     */
    public ObOracleRole() {
        super();
    }

    @Override
    public List<ObjectDefine> buildDefinition() throws UnsupportedGrammarException {
        StringBuilder sb = new StringBuilder();
        String wrappedName = "\"" + this.getName() + "\"";
        sb.append("CREATE ROLE ").append(wrappedName);
        // A password equal to NO counts as no password, as does a blank one, so a role R with
        // password NO yields CREATE ROLE "R";. Any other value is written as is after IDENTIFIED
        // BY, without the VALUES keyword that the user form uses.
        if (StringUtils.isNotBlank(this.getPassword()) && !"NO".equals(this.getPassword())) {
            sb.append(" IDENTIFIED BY \"").append(this.getPassword()).append("\"");
        }
        sb.append(";");
        LinkedList<ObjectDefine> subDefines = new LinkedList<>();
        // Same layout as for users: a trailing newline after the semicolon when privileges exist,
        // and one terminated PRIVILEGE define per privilege, in list order.
        if (this.getPrivileges().size() > 0) {
            sb.append("\n");
            for (String privilege : this.getPrivileges()) {
                // add privilege
                ObjectDefine subDefine = new CreateObjectDefine(ObjectType.PRIVILEGE, getObjectName(),
                        terminate(privilege));
                subDefines.add(subDefine);
            }
        }

        return Lists.newArrayList(
                new CreateObjectDefine(ObjectType.ROLE, getObjectName(), sb.toString(), subDefines));
    }

}
