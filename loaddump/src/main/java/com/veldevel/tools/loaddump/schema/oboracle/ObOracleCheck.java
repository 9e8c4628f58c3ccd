package com.veldevel.tools.loaddump.schema.oboracle;

import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.utils.StringUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 对应 {@code CHECK} 约束
 *
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObOracleCheck extends AbstractObOracleConstraint {

    /**
     * {@code complete}用于标识{@link #getSearchCondition()}提供的文本是否是可直接生成的语句，具体表现：<br/>
     * {@code true}：表示传递的文本已经是完整的{@code CHECK}约束描述，可直接用于生成语句<br/>
     * {@code false}：表示传递的文本只是搜索表达式<br/>
     * 默认情况是{@code false}
     */
    private boolean complete = false;

    public ObOracleCheck(ObOracleSchema schema) {
        super(schema);
    }

    @Override
    public ObOracleSchema getSchema() {
        return (ObOracleSchema) super.getSchema();
    }

    public void setSchema(ObOracleSchema schema) {
        super.setSchema(schema);
    }

    @Override
    public StringBuilder buildGrammar() throws UnsupportedGrammarException {
        StringBuilder sb = new StringBuilder();
        String searchCondition = getSearchCondition();
        // A blank or null search condition yields an empty builder, not a bare CHECK clause, so
        // callers must handle empty output.
        if (StringUtils.isBlank(searchCondition)) {
            return sb;
        }
        // Complete text is emitted as is, with no constraint name and no status or validated
        // suffix added.
        if (isComplete()) {
            return sb.append(searchCondition);
        }
        /* 处理约束名称 */
        if (StringUtils.isNotBlank(getConstraintName()) && isUserGenerated()) {
            sb.append("CONSTRAINT ").append(wrap(getConstraintName())).append(" ");
        }
        /* 设置为通用处理逻辑 */
        searchCondition = searchCondition.trim();
        // A condition already wrapped in parentheses is not wrapped again, e.g. "(a > 0)" gives
        // "CHECK (a > 0)". Text like "(a) OR (b)", whose first parenthesis closes early, is wrapped.
        if (searchCondition.startsWith("(") && closingParenthesis(searchCondition) == searchCondition.length() - 1) {
            sb.append("CHECK ").append(searchCondition);
        } else {
            sb.append("CHECK (").append(searchCondition).append(")");
        }
        // 通用处理状态
        String status = getStatus();
        String validated = getValidated();
        // Status is appended before validated; both go through OPTION_MAPPING, so a value not in
        // the mapping is expected to add nothing.
        sb.append(safetyMapping(OPTION_MAPPING, status));
        sb.append(safetyMapping(OPTION_MAPPING, validated));
        return sb;
    }

    /** The index of the parenthesis that closes the one at index 0, or -1. */
    private static int closingParenthesis(String text) {
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '(') {
                depth++;
            } else if (text.charAt(i) == ')' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }
}
