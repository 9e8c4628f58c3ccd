package com.veldevel.obtools.dbdiff.compare.result;

/**
 * Stand-in for the DDL conversion tool's result: the definition (DDL text) of one converted
 * object.
 */
public class ObjectDefine {
    private final String objectGrammar;

    public ObjectDefine(String objectGrammar) {
        this.objectGrammar = objectGrammar;
    }

    public String getObjectGrammar() {
        return objectGrammar;
    }
}
