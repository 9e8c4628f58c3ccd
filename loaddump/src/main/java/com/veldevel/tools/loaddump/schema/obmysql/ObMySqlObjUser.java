/*
 * Turns a MySQL-mode account into one CREATE USER statement, with its GRANT statements attached as
 * sub-definitions. The name and host set by the accessor form the account name. The stored hash,
 * when present, goes into an IDENTIFIED BY PASSWORD clause. Each privilege line becomes its own
 * terminated PRIVILEGE statement nested under the user's definition.
 */
package com.veldevel.tools.loaddump.schema.obmysql;

import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractObjUser;
import com.veldevel.tools.loaddump.schema.model.CreateObjectDefine;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A MySQL-mode user account; the password is the stored hash and the privileges are the lines of
 * SHOW GRANTS.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObMySqlObjUser extends AbstractObjUser {

    private String host;

    public ObMySqlObjUser(ObMySqlSchema schema) {
        super(schema);
    }

    /**
     * The account name, e.g. 'user'@'%'.
     */
    public String wrapObjectName() {
        // Name and host go into single quotes as they are, so name app with host % gives
        // 'app'@'%'.
        return "'" + getName() + "'@'" + getHost() + "'";
    }

    @Override
    public List<ObjectDefine> buildDefinition() throws UnsupportedGrammarException {
        StringBuilder sb = new StringBuilder("CREATE USER ").append(wrapObjectName());
        // A blank or null hash leaves the user without a password clause; a present hash is
        // written exactly as stored.
        if (StringUtils.isNotBlank(getPassword())) {
            sb.append(" IDENTIFIED BY PASSWORD '").append(getPassword()).append("'");
        }
        List<ObjectDefine> subDefines = new ArrayList<>();
        // An empty privilege list gives a user definition with no sub-definitions.
        for (String privilege : getPrivileges()) {
            subDefines.add(new CreateObjectDefine(ObjectType.PRIVILEGE, getObjectName(), terminate(privilege)));
        }
        return Lists.newArrayList(
                new CreateObjectDefine(ObjectType.OBJ_USER, getObjectName(), terminate(sb), subDefines));
    }

    @Override
    public String getQuotaCharacter() {
        return "`";
    }
}
