/*
 * Builds one CREATE TABLEGROUP statement. The name is wrapped and escaped, then the inherited
 * group options and partition option are appended in that order, and the whole text is terminated.
 */
package com.veldevel.tools.loaddump.schema.obmysql;

import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractTableGroup;
import com.veldevel.tools.loaddump.schema.model.CreateObjectDefine;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * @Description Table group
 */
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObMySqlTableGroup extends AbstractTableGroup {

    public ObMySqlTableGroup(ObMySqlSchema schema) {
        super(schema);
    }


    @Override
    public List<ObjectDefine> buildDefinition() throws UnsupportedGrammarException {
        String tableGroupName = this.getObjectName();
        StringBuilder sb = new StringBuilder(256);
        sb.append("CREATE TABLEGROUP ").append(this.wrapAndEscape(tableGroupName));
        sb.append(super.buildTableGroupOptions());
        sb.append(super.buildTablePartitionOption());

        // The single-element list records the raw, unwrapped name, while the statement text
        // carries the wrapped and escaped form.
        return Lists.newArrayList(new CreateObjectDefine(ObjectType.TABLE_GROUP, tableGroupName, this.terminate(sb)));
    }


    @Override
    public String getQuotaCharacter() {
        return "`";
    }
}
