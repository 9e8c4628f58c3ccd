/*
 * Describes one dependency between a schema object and the object it references, and turns both
 * sides into keys for the dependency graph. A key is the bracketed type plus an optional schema
 * prefix plus the name.
 */
package com.veldevel.tools.loaddump.schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public abstract class AbstractDependency extends AbstractOwnership {

    private String objType;
    private String objName;
    private String refObjType;
    private String refObjOwner;
    private String refObjName;

    public AbstractDependency(AbstractSchema schema) {
        super(schema);
    }

    /**
     * The object side is built as "[" + objType + "]", then schema name and a dot when the global
     * setting asks for schemas, then objName. For example, TABLE, HR and EMP give "[TABLE]HR.EMP".
     */
    public StringBuilder buildPredecessor() {
        StringBuilder sb = new StringBuilder();
        sb.append("[" + getObjType() + "]");
        if (super.getGlobal().withSchema()) {
            sb.append(getSchemaName()).append(".");
        }
        return sb.append(getObjName());
    }

    /**
     * The referenced side uses refObjType and refObjName, but its prefix comes from getSchemaName
     * as well; refObjOwner is not read.
     */
    public StringBuilder buildSuccessor() {
        StringBuilder sb = new StringBuilder();
        sb.append("[" + getRefObjType() + "]");
        if (super.getGlobal().withSchema()) {
            sb.append(getSchemaName()).append(".");
        }
        return sb.append(getRefObjName());
    }

}
