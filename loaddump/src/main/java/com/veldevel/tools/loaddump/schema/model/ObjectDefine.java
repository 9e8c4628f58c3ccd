/*
 * Holds one schema object's type name, simple name and creation statement, along with child
 * defines, a group id, a sequence number and a success flag. Type, name, statement and the child
 * list are fixed at construction. Lombok makes setters only for the non-final group, sequence and
 * success fields, so those are the only ones later steps can change. Each instance starts with its
 * own random UUID as group id and sequence 0.
 */
package com.veldevel.tools.loaddump.schema.model;

import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.utils.CollectionUtils;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Basic object define
 */
@Getter
@Setter
public class ObjectDefine {
    /**
     * object type,{@link ObjectType#getName()}
     */
    private final String objectType;

    /**
     * object simple name
     */
    private final String objectName;

    /**
     * The creation statement of the object.Supports direct execution in OceanBase.
     */
    private final String objectGrammar;

    /**
     * Sub Object Define
     */
    private final List<ObjectDefine> subObjectDefines = new ArrayList<>();

    /**
     * dependent group id.
     */
    private String groupId = UUID.randomUUID().toString();

    /**
     * order id
     */
    private int sequenceId = 0;

    /**
     * Whether to execute successfully
     */
    private boolean success = true;

    protected ObjectDefine(ObjectType objectType, String objectName, String objectGrammar) {
        this(objectType, objectName, objectGrammar, new ArrayList<>(), true);
    }

    protected ObjectDefine(ObjectType objectType, String objectName, String objectGrammar, boolean success) {
        this(objectType, objectName, objectGrammar, new ArrayList<>(), success);
    }

    protected ObjectDefine(ObjectType objectType, String objectName, String objectGrammar,
            List<ObjectDefine> subObjectDefines, boolean success) {
        // Stores the enum's name string rather than the enum itself; a null objectType throws
        // NullPointerException here.
        this.objectType = objectType.getName();
        this.objectName = objectName;
        this.objectGrammar = objectGrammar;
        this.success = success;
        // The child list's field initializer has already run before this constructor body, so
        // getSubObjectDefines() is non-null here, and the argument's elements are added into that
        // list.
        CollectionUtils.addAllIgnoreNull(getSubObjectDefines(), subObjectDefines);
    }

    public String getCoordinate() {
        // For example, type name FUNCTION and name f1 give [FUNCTION]f1.
        return "[" + getObjectType() + "]" + getObjectName();
    }

}
