package com.veldevel.tools.loaddump.schema;

import com.veldevel.tools.loaddump.schema.base.IDefiner;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A role with the statements that grant its privileges.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public abstract class AbstractRole extends AbstractOwnership implements IDefiner {

    /**
     * Role name. Unlike the user's password field, password here holds the PASSWORD_REQUIRED flag
     * rather than a hash. The privileges list starts empty.
     */
    private String name;

    /**
     * PASSWORD_REQUIRED in Oracle mode (NO when the role has no password)
     */
    private String password;

    /**
     * GRANT statements, one per item, without a terminator
     */
    private List<String> privileges = new ArrayList<>();

    public AbstractRole(AbstractSchema schema) {
        super(schema);
    }
}
