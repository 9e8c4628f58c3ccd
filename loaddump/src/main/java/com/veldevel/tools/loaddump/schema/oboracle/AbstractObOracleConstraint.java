package com.veldevel.tools.loaddump.schema.oboracle;

import com.veldevel.tools.loaddump.schema.AbstractConstraint;

import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A constraint of Oracle mode with the attributes ALL_CONSTRAINTS gives it
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public abstract class AbstractObOracleConstraint extends AbstractConstraint {

    /**
     * STATUS and VALIDATED values to the constraint state clause, each with a leading space
     */
    public static final Map<String, String> OPTION_MAPPING = new HashMap<>();

    static {
        // Keys must match the dictionary values exactly. Any other value, e.g. lower case, gets
        // null from the map.
        OPTION_MAPPING.put("ENABLED", " ENABLE");
        OPTION_MAPPING.put("DISABLED", " DISABLE");
        OPTION_MAPPING.put("VALIDATED", " VALIDATE");
        OPTION_MAPPING.put("NOT VALIDATED", " NOVALIDATE");
    }

    /**
     * ENABLED or DISABLED
     */
    private String status;
    private String deferrable;
    private String deferred;
    /**
     * VALIDATED or NOT VALIDATED
     */
    private String validated;
    /**
     * USER NAME, or GENERATED NAME when the server named the constraint
     */
    private String generated;
    private String rely;
    private String indexOwner;
    private String indexName;
    private String indexType;
    private String invalid;
    private String viewRelated;
    private String searchCondition;
    private String tableName;

    /**
     * Binds the constraint to its Oracle-mode schema.
     */
    public AbstractObOracleConstraint(ObOracleSchema schema) {
        super(schema);
    }

    /**
     * Whether the name was given by the user rather than by the server (SYS_C...).
     */
    public boolean isUserGenerated() {
        // Anything but the exact "GENERATED NAME", null included, counts as named by the user.
        return !"GENERATED NAME".equals(getGenerated());
    }
}
