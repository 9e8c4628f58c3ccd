package com.veldevel.tools.loaddump.common.model;

import com.google.common.base.Preconditions;

/**
 * An object pattern of the command line, "schema.name" or "name", split into its schema and name
 * patterns.
 */
public class ObjectName {

    private final NamePattern schemaPattern;
    private final NamePattern objectNamePattern;

    public ObjectName(NamePattern schemaPattern, NamePattern objectNamePattern) {
        this.schemaPattern = schemaPattern;
        this.objectNamePattern = objectNamePattern;
    }

    /**
     * Splits at the first "."; without one, the schema pattern is defaultSchema itself (the same
     * String instance).
     */
    public static ObjectName parseFromPattern(String pattern, String defaultSchema) {
        Preconditions.checkArgument(pattern != null && !pattern.trim().isEmpty(), "Object name pattern is blank");
        String text = pattern.trim();
        int dot = text.indexOf('.');
        if (dot < 0) {
            // The default schema is used as a pattern too, so a "*" in it is a wildcard.
            Preconditions.checkArgument(defaultSchema != null,
                    "No schema is given for \"%s\" and there is no default schema", text);
            return new ObjectName(new NamePattern(defaultSchema), new NamePattern(text));
        }
        // Rejects ".t" and "s.", where one side would be empty.
        Preconditions.checkArgument(dot > 0 && dot < text.length() - 1, "Invalid object name pattern: %s", text);
        // Later dots stay in the name: "s.a.b" gives schema "s" and name pattern "a.b".
        return new ObjectName(new NamePattern(text.substring(0, dot)), new NamePattern(text.substring(dot + 1)));
    }

    public NamePattern getSchemaPattern() {
        return schemaPattern;
    }

    public NamePattern getObjectNamePattern() {
        return objectNamePattern;
    }
}
