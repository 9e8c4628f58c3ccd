/*
 * Represents the create-statement result for one schema object. The public constructors mark it
 * successful and carry the statement text, optionally with child defines, while failedDefine
 * yields a define with no statement and a failed flag.
 */
package com.veldevel.tools.loaddump.schema.model;

import com.veldevel.tools.loaddump.common.enums.ObjectType;

import java.util.List;

/**
 * Object define.
 */
public class CreateObjectDefine extends ObjectDefine {

    /**
     * Return an empty object define
     *
     * @param objectType object type,{@link ObjectType}
     * @param objectName object simple name
     * @return CreateObjectDefine
     */
    public static CreateObjectDefine failedDefine(ObjectType objectType, String objectName) {
        // Gives callers a way to record a failure under the same object type and name, with a null
        // grammar and success set to false.
        return new CreateObjectDefine(objectType, objectName);
    }

    private CreateObjectDefine(ObjectType objectType, String objectName) {
        super(objectType, objectName, null, false);
    }

    public CreateObjectDefine(ObjectType objectType, String objectName, String objectGrammar) {
        super(objectType, objectName, objectGrammar);
    }

    public CreateObjectDefine(ObjectType objectType, String objectName, String objectGrammar,
            List<ObjectDefine> subObjectDefines) {
        super(objectType, objectName, objectGrammar, subObjectDefines, true);
    }
}
