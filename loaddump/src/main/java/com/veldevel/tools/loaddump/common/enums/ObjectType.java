package com.veldevel.tools.loaddump.common.enums;

import java.util.EnumSet;
import java.util.Set;

/**
 * 数据库对象类型. The name is the SQL text of the type (words joined by single spaces), which also
 * names the dump sub-directory of each type.
 */
public enum ObjectType {

    TABLE("TABLE"),
    /**
     * The SQL text has no space ("TABLEGROUP"), unlike the constant name.
     */
    TABLE_GROUP("TABLEGROUP"),
    VIEW("VIEW"),
    TRIGGER("TRIGGER"),
    SEQUENCE("SEQUENCE"),
    SYNONYM("SYNONYM"),
    PUBLIC_SYNONYM("PUBLIC SYNONYM"),
    FUNCTION("FUNCTION"),
    PROCEDURE("PROCEDURE"),
    TYPE("TYPE"),
    TYPE_BODY("TYPE BODY"),
    PACKAGE("PACKAGE"),
    PACKAGE_BODY("PACKAGE BODY"),
    OBJ_USER("USER"),
    ROLE("ROLE"),
    DATABASE("DATABASE"),
    INDEX("INDEX"),
    TABLESPACE("TABLESPACE"),
    PRIVILEGE("PRIVILEGE"),
    /**
     * TABLE_TYPE of an ordinary table in information_schema.TABLES
     */
    BASE_TABLE("BASE TABLE"),
    /**
     * CONSTRAINT_TYPE values of information_schema.TABLE_CONSTRAINTS
     */
    PRIMARY("PRIMARY KEY"),
    UNIQUE("UNIQUE"),
    /**
     * A file given as is, outside the per-type directories
     */
    FILE("FILE"),
    UNDEFINED("UNDEFINED");

    /**
     * Schema load order: referenced objects come before the objects that use them.
     */
    public static final ObjectType[] DEPENDENCIES = {TABLE_GROUP, SEQUENCE, TYPE, TABLE, SYNONYM, PUBLIC_SYNONYM,
            FUNCTION, PROCEDURE, PACKAGE, VIEW, TYPE_BODY, PACKAGE_BODY, TRIGGER, ROLE, OBJ_USER, FILE};

    private static final Set<ObjectType> PL_SQL_TYPES =
            EnumSet.of(FUNCTION, PROCEDURE, TRIGGER, TYPE, TYPE_BODY, PACKAGE, PACKAGE_BODY);

    private final String name;

    ObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Case-insensitive; accepts both the constant name ("PACKAGE_BODY") and the SQL text ("package
     * body"). Unknown or null names give FILE.
     */
    public static ObjectType valueOfName(String name) {
        if (name == null) {
            return FILE;
        }
        String trimmed = name.trim();
        for (ObjectType objectType : values()) {
            // "USER" matches OBJ_USER by its SQL text; "obj_user" matches by constant name.
            if (objectType.name().equalsIgnoreCase(trimmed) || objectType.name.equalsIgnoreCase(trimmed)) {
                return objectType;
            }
        }
        // A misspelled type is not an error: it becomes FILE and is handled as a file given as is.
        return FILE;
    }

    /**
     * Whether the body of an object of this type is PL code that holds semicolons of its own.
     */
    public static boolean isPlSql(String typeName) {
        // A null or unknown name maps to FILE, so it is never PL code.
        return PL_SQL_TYPES.contains(valueOfName(typeName));
    }
}
