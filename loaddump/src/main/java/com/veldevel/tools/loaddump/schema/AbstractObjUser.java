package com.veldevel.tools.loaddump.schema;

import com.veldevel.tools.loaddump.schema.base.IDefiner;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user with the statements that grant its privileges.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public abstract class AbstractObjUser extends AbstractOwnership implements IDefiner {

    /**
     * Name of the user. The privileges list starts empty on every instance, so GRANT statements
     * can be added without creating it first.
     */
    private String name;

    /**
     * the password hash; blank when there is none
     */
    private String password;

    /**
     * GRANT statements, one per item, without a terminator
     */
    private List<String> privileges = new ArrayList<>();

    public AbstractObjUser(AbstractSchema schema) {
        super(schema);
    }
}
