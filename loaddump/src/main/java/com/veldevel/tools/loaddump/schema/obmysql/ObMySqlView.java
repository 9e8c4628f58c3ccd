/*
 * Renders a view as one CREATE OR REPLACE VIEW statement. buildDefinition joins the
 * schema-qualified name with the stored query text and returns the terminated result as a single
 * VIEW definition keyed by the simple name. getQuotaCharacter gives the backtick as the quote
 * character.
 */
package com.veldevel.tools.loaddump.schema.obmysql;

import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractView;
import com.veldevel.tools.loaddump.schema.model.CreateObjectDefine;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

/**
 * 表示一个OceanBase MySQL的视图
 *
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObMySqlView extends AbstractView {

    private String checkOption;

    private String definer;

    private String securityType;

    private String characterSetClient;

    private String collationConnection;

    public ObMySqlView(ObMySqlSchema schema) {
        super(schema);
    }

    @Override
    public List<ObjectDefine> buildDefinition() throws UnsupportedGrammarException {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE OR REPLACE");
        sb.append(" VIEW ").append(getSchemaObjectName());
        sb.append(" AS ");
        // The query text is appended verbatim after AS, so it must hold only the query body; with
        // text SELECT 1 the statement ends in AS SELECT 1 before terminate is applied.
        sb.append(getText());
        return Lists
                .newArrayList(new CreateObjectDefine(ObjectType.VIEW, getSimpleObjectName(), terminate(sb)));
    }

    @Override
    public String getQuotaCharacter() {
        return "`";
    }

}
