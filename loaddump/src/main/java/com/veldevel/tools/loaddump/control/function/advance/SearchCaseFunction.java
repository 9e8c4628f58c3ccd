package com.veldevel.tools.loaddump.control.function.advance;

import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.control.expression.Expression;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.function.Invokers;
import com.veldevel.tools.loaddump.control.function.SqlFunction;
import com.veldevel.tools.loaddump.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 高级 sql function: Search-CASE WHEN 表达式。<br>
 * 如下表达式可视为是一个自定义 sql function: <br>
 * {@code
 * case
 *      when replace("abc", "a", "#") = "#bc" then REPLACE("abc", "a", "&#35;") (1')
 *      when upper("def") = "DEF" then UPPER("def") (2')
 *      else LOWER("GJK") (3')
 *  end
 * }
 *
 */
public class SearchCaseFunction extends AbstractBuiltinFunction {

    /**
     * Order matters: alternatives are tried in insertion order and the first whose condition holds
     * wins.
     */
    private final List<SearchCaseFuncAlternative> caseFuncAlternatives = new ArrayList<>();
    /**
     * When null and no alternative matches, invoke returns null rather than the input.
     */
    private SearchElseFuncAlternative elseFuncAlternative;

    @Override
    public String getName() {
        return SqlFunctions.SEARCH_CASE.name();
    }

    @Override
    public String invoke(String... args) {
        // Only the first argument is used and any others are ignored. A null array is treated as a
        // null value.
        return doSearchCaseWhen(args == null ? null : args[0]);
    }

    private String doSearchCaseWhen(String value) {
        // The input is kept so every branch's functions start from the raw value, not from
        // anything a condition computed.
        String origin = value;
        List<SearchCaseFuncAlternative> alternatives = getCaseFuncAlternatives();
        // go 1'
        if (CollectionUtils.isNotEmpty(alternatives)) {
            for (SearchCaseFuncAlternative alter: alternatives) {
                // case when TEST_EXPR then ... else ...
                if (alter.getConditionArg().eval(value)) {
                    // The consequent functions run innermost-last, as in Invokers.invoke0. An
                    // empty consequent list returns the input unchanged.
                    return Invokers.invoke0(alter.getConsequentArg(), origin);
                }
            }
        }
        // go default 3'
        SearchElseFuncAlternative elseFunc = getElseFuncAlternative();
        // An else clause with an empty function list returns the input unchanged, unlike a missing
        // else, which returns null.
        return elseFunc == null ? null : Invokers.invoke0(elseFunc.getElseArg(), origin);
    }

    public List<SearchCaseFuncAlternative> getCaseFuncAlternatives() {
        return caseFuncAlternatives;
    }

    public SearchElseFuncAlternative getElseFuncAlternative() {
        return elseFuncAlternative;
    }

    public void setElseFuncAlternative(SearchElseFuncAlternative elseFuncAlternative) {
        this.elseFuncAlternative = elseFuncAlternative;
    }

    public static class SearchElseFuncAlternative {
        private List<SqlFunction> elseArg = new ArrayList<>();

        @Override
        public String toString() {
            return "SearchElseFuncAlternative [elseArg=" + elseArg + "]";
        }

        public List<SqlFunction> getElseArg() {
            return elseArg;
        }
    }

    /**
     * One WHEN ... THEN branch: the condition decides the match, and the consequent list builds
     * the result.
     */
    public static class SearchCaseFuncAlternative {

        /**
         * <p>
         *   一个表达式，含左表达式、右表达式。如：<br>
         *      case when left condition right then ... <br>
         *      如: {@code concat(REPLACE(...), TMSFMT(..., "%Y")) = "abc"} , NOTE：左右表达式都是类型一致的算式，即：如左侧是字符串，右侧就会被
         *      当作字符串处理。 <br>
         *      反过来，右侧是数值，左侧也将用数值做运算。 <br>
         * </p>
         * <p>
         *   其中 conditions 只能是以下形式的表达式: <br>
         *   - expression [=|!=|<|>|<=|>=|LIKE|REGEXP] condition <br>
         *   - expression [IS | IS NOT] [true|false] <br>
         *   - expression [EXISTS] expression <br>
         *   - expression [IN] (expression...) <br>
         *   - expression [NOT? BETWEEN] expression AND expression <br>
         *   - expression [&&|AND|OR|||] expression <br>
         *   - expression [&&|AND|OR|||] condition <br><br>
         * </p>
         */
        private Expression conditionArg;
        /**
         * <p>
         * {@code then ...}
         * --
         * eg:
         *   CONCAT('abc', replace(TMSFMT('1620637753', "%Y"), "15", "#"))
         * </p>
         */
        private final List<SqlFunction> consequentArg = new ArrayList<>();

        @Override
        public String toString() {
            return "SearchCaseFuncAlternative [conditionArg=" + conditionArg + ", consequentArg=" + consequentArg + "]";
        }

        public List<SqlFunction> getConsequentArg() {
            return consequentArg;
        }

        public Expression getConditionArg() {
            return conditionArg;
        }

        public void setConditionArg(Expression conditionArg) {
            this.conditionArg = conditionArg;
        }
    }
}
