/*
 * Builds the CREATE TABLEGROUP statement for an Oracle-mode table group and returns it as a
 * one-element list holding a TABLE_GROUP create definition. The name is wrapped and escaped. The
 * parent's table group options and then its partition text are appended in that order before the
 * statement is terminated.
 */
package com.veldevel.tools.loaddump.schema.oboracle;

import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractTableGroup;
import com.veldevel.tools.loaddump.schema.model.CreateObjectDefine;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.List;

@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ObOracleTableGroup extends AbstractTableGroup {

    public ObOracleTableGroup(ObOracleSchema dbSchema) {
        super(dbSchema);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ObjectDefine> buildDefinition() throws UnsupportedGrammarException {
        String tableGroupName = this.getObjectName();
        // 256 is only the starting capacity; the builder grows for longer text.
        StringBuilder sb = new StringBuilder(256);
        sb.append("CREATE TABLEGROUP ").append(this.wrapAndEscape(tableGroupName));
        sb.append(super.buildTableGroupOptions());
        //add partition definition
        sb.append(super.buildTablePartitionOption());
        // The definition is keyed by the raw object name, not the wrapped form used in the SQL.
        return Lists.newArrayList(new CreateObjectDefine(ObjectType.TABLE_GROUP,
                tableGroupName, this.terminate(sb)));
    }
}
