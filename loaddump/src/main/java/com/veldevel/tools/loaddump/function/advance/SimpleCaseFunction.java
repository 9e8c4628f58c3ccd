/*
 * Implements a simple CASE. The input is first run through callStacks, and the result is compared
 * by string equality with each alternative's constant condition. The first equal alternative runs
 * its consequent functions on the original, untransformed input. Otherwise the ELSE functions run,
 * or null is returned when no ELSE exists. The alternatives, call stack and ELSE branch are filled
 * through the getters and setter before invoke is called.
 */
package com.veldevel.tools.loaddump.function.advance;

import com.veldevel.tools.loaddump.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.function.Invokers;
import com.veldevel.tools.loaddump.function.SqlFunction;
import com.veldevel.tools.loaddump.function.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class SimpleCaseFunction extends AbstractBuiltinFunction {

    /**
     * These functions shape only the value used for matching; consequent and ELSE branches still
     * receive the original input.
     */
    private final List<SqlFunction> callStacks = new ArrayList<>();
    private final List<SimpleCaseFuncAlternative> caseFuncAlternatives = new ArrayList<>();
    private SimpleElseFuncAlternative elseFuncAlternative;

    @Override
    public String getName() {
        return SqlFunctions.SIMPLE_CASE.name();
    }

    @Override
    public String invoke(String... varargs) {
        // A null varargs array gives a null input, and extra arguments are ignored.
        return doSimpleCaseWhen(varargs == null ? null : varargs[0]);
    }

    private String doSimpleCaseWhen(String value) {
        // origin keeps the raw input because value is reassigned by the call stack below.
        String origin = value;
        /* apply the case expression's functions before matching */
        value = Invokers.invoke0(callStacks, value);
        List<SimpleCaseFuncAlternative> alternatives = getCaseFuncAlternatives();
        if (CollectionUtils.isNotEmpty(alternatives)) {
            for (SimpleCaseFuncAlternative alter : alternatives) {
                // Matching is case-sensitive String.equals against the transformed value, and a
                // null value matches no non-null condition. Example: with conditions "A" then "B"
                // and a transformed value of "B", the second branch is selected.
                if (alter.getConditionArg().equals(value)) {
                    // Passing origin rather than value means the pre-match transformation does not
                    // leak into the result.
                    return Invokers.invoke0(alter.getConsequentArg(), origin);
                }
            }
        }
        SimpleElseFuncAlternative elseFunc = getElseFuncAlternative();
        // Null means no condition matched and no ELSE branch was configured.
        return elseFunc == null ? null : Invokers.invoke0(elseFunc.getElseArg(), origin);
    }

    public List<SqlFunction> getCallStacks() {
        return callStacks;
    }

    public List<SimpleCaseFuncAlternative> getCaseFuncAlternatives() {
        return caseFuncAlternatives;
    }

    public SimpleElseFuncAlternative getElseFuncAlternative() {
        return elseFuncAlternative;
    }

    public void setElseFuncAlternative(SimpleElseFuncAlternative elseFuncAlternative) {
        this.elseFuncAlternative = elseFuncAlternative;
    }

    public static class SimpleElseFuncAlternative {

        private List<SqlFunction> elseArg = new ArrayList<>();

        @Override
        public String toString() {
            return "SimpleElseFuncAlternative [elseArg=" + elseArg + "]";
        }

        public List<SqlFunction> getElseArg() {
            return elseArg;
        }
    }

    public static class SimpleCaseFuncAlternative {

        /**
         * This constant is compared against the transformed input and is fixed at construction.
         */
        private final String conditionArg;
        private final List<SqlFunction> consequentArg;

        public SimpleCaseFuncAlternative(String conditionArg) {
            this.conditionArg = conditionArg;
            this.consequentArg = new ArrayList<>();
        }

        @Override
        public String toString() {
            return "SimpleCaseFuncAlternative [conditionArg=" + conditionArg + ", consequentArg=" + consequentArg + "]";
        }

        public String getConditionArg() {
            return conditionArg;
        }

        public List<SqlFunction> getConsequentArg() {
            return consequentArg;
        }

    }

}
