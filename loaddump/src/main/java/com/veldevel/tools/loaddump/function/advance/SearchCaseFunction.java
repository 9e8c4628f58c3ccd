/*
 * Implements a searched CASE, in which each WHEN alternative holds an Expression evaluated against
 * the input and a list of functions to run when it matches, and an optional ELSE holds its own
 * function list. invoke takes the first argument and checks the alternatives in insertion order.
 * The first match passes the input through its functions via Invokers.invoke0. With no match the
 * ELSE functions run, or null is returned when no ELSE is set. Alternatives and the ELSE branch
 * are filled through the getters and setter before invoke is called.
 */
package com.veldevel.tools.loaddump.function.advance;

import com.veldevel.tools.loaddump.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.function.Invokers;
import com.veldevel.tools.loaddump.function.SqlFunction;
import com.veldevel.tools.loaddump.function.enums.SqlFunctions;
import com.veldevel.tools.loaddump.function.expression.Expression;
import com.veldevel.tools.loaddump.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchCaseFunction extends AbstractBuiltinFunction {

    private final List<SearchCaseFuncAlternative> caseFuncAlternatives = new ArrayList<>();
    private SearchElseFuncAlternative elseFuncAlternative;

    @Override
    public String getName() {
        return SqlFunctions.SEARCH_CASE.name();
    }

    @Override
    public String invoke(String... varargs) {
        // A null varargs array gives a null input, and any arguments after the first are ignored.
        return doSearchCaseWhen(varargs == null ? null : varargs[0]);
    }

    private String doSearchCaseWhen(String value) {
        String origin = value;
        List<SearchCaseFuncAlternative> alternatives = getCaseFuncAlternatives();
        if (CollectionUtils.isNotEmpty(alternatives)) {
            // The first alternative whose condition evaluates true wins, so a later overlapping
            // condition is never reached.
            for (SearchCaseFuncAlternative alter : alternatives) {
                // eval the condition
                if (alter.getConditionArg().eval(value)) {
                    // origin equals value here, so the consequent functions receive the
                    // untransformed input.
                    return Invokers.invoke0(alter.getConsequentArg(), origin);
                }
            }
        }
        SearchElseFuncAlternative elseFunc = getElseFuncAlternative();
        // Null means no alternative matched and no ELSE branch was configured.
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

        /**
         * Callers fill this list through getElseArg, which returns the live list rather than a
         * copy.
         */
        private List<SqlFunction> elseArg = new ArrayList<>();

        @Override
        public String toString() {
            return "SearchElseFuncAlternative [elseArg=" + elseArg + "]";
        }

        public List<SqlFunction> getElseArg() {
            return elseArg;
        }
    }

    public static class SearchCaseFuncAlternative {

        private final List<SqlFunction> consequentArg = new ArrayList<>();
        /**
         * Left null until setConditionArg is called; doSearchCaseWhen calls eval on it directly.
         */
        private Expression conditionArg;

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
