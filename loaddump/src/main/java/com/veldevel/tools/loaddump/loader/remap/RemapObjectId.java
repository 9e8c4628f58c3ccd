/*
 * Value type pairing a schema identifier with an object-name identifier. Equality, hashing and
 * toString use only the stored string values, while toSql wraps each part with the server mode's
 * name wrapping and joins the two with a dot.
 */
package com.veldevel.tools.loaddump.loader.remap;

import com.veldevel.tools.loaddump.common.enums.ServerMode;

import java.io.Serializable;
import java.util.Objects;

/**
 * Schema-qualified identity of a Remap database object.
 */
public final class RemapObjectId implements Serializable {

    private static final long serialVersionUID = -8676349292903538920L;

    private final Identifier schema;
    private final Identifier objectName;

    public RemapObjectId(Identifier schema, Identifier objectName) {
        // Both parts are required; a null fails at once with the parameter's name as the message.
        this.schema = Objects.requireNonNull(schema, "schema");
        this.objectName = Objects.requireNonNull(objectName, "objectName");
    }

    public Identifier getSchema() {
        return schema;
    }

    public Identifier getObjectName() {
        return objectName;
    }

    public String getSchemaName() {
        return schema.getValue();
    }

    public String getName() {
        return objectName.getValue();
    }

    public String toSql(ServerMode serverMode) {
        return schema.toSql(serverMode) + "." + objectName.toSql(serverMode);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemapObjectId)) {
            return false;
        }
        RemapObjectId other = (RemapObjectId) obj;
        // Compares the raw values exactly and case-sensitively, so T and t are different ids.
        // hashCode uses the same two values, which keeps equal ids in the same hash bucket.
        return schema.getValue().equals(other.schema.getValue())
                && objectName.getValue().equals(other.objectName.getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hash(schema.getValue(), objectName.getValue());
    }

    @Override
    public String toString() {
        return schema.getValue() + "." + objectName.getValue();
    }

    public static final class Identifier implements Serializable {

        private static final long serialVersionUID = -2026403646067028742L;

        private final String value;

        public Identifier(String value) {
            // Rejects null and empty values but accepts whitespace-only ones.
            if (value == null || value.isEmpty()) {
                throw new IllegalArgumentException("Remap object name must not be empty");
            }
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String toSql(ServerMode serverMode) {
            return serverMode.wrapName(value);
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
