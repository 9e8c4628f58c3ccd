/*
 * Implements a simple CASE. The input is first passed through the callStacks functions, and the
 * result is compared by exact string equality with each WHEN literal in list order. The first
 * match runs its THEN functions; if nothing matches, the ELSE functions run, or null is returned
 * when no ELSE is set. The THEN and ELSE chains receive the original input, not the transformed
 * one. Callers fill the lists through the getters, because the lists have no setters.
 */
package com.veldevel.tools.loaddump.control.function.advance;

import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.function.Invokers;
import com.veldevel.tools.loaddump.control.function.SqlFunction;
import com.veldevel.tools.loaddump.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 高级 sql function: Simple-CASE WHEN 表达式。<br>
 * 如下表达式可视为是一个自定义 sql function: <br>
 * {@code
 * case replace(TMSFMT(REVERSE("1620637753"), null), "15", "#")
 *      when '#7' then TMSFMT(REVERSE("1620637753"), null) (1')
 *      when 'def' then UPPER(reverse(substr("def", 1, 3))) (2')
 *      else SUBSTR(tmsfmt(trim(lower('  AAAA bbB   ')), '%Y'), 1, 3) (3')
 *  end
 * }
 *
 */
public class SimpleCaseFunction extends AbstractBuiltinFunction {

    /**
     * Functions applied to the input before it is compared; when this list is empty, the raw input
     * is compared.
     */
    private final List<SqlFunction> callStacks = new ArrayList<>();
    private final List<SimpleCaseFuncAlternative> caseFuncAlternatives = new ArrayList<>();
    private SimpleElseFuncAlternative elseFuncAlternative;

    @Override
    public String getName() {
        return SqlFunctions.SIMPLE_CASE.name();
    }

    @Override
    public String invoke(String... args) {
        // Only the first argument is used; a null array is treated as a null input value.
        return doSimpleCaseWhen(args == null ? null : args[0]);
    }

    private String doSimpleCaseWhen(String value) {
        String origin = value;
        value = Invokers.invoke0(callStacks, value);
        List<SimpleCaseFuncAlternative> alternatives = getCaseFuncAlternatives();
        // go 1'
        if (CollectionUtils.isNotEmpty(alternatives)) {
            for (SimpleCaseFuncAlternative alter: alternatives) {
                // case TEST_EXPR when ... then ... else ...
                if (alter.getConditionArg().equals(value)) {
                    // Returns at the first match, so a later WHEN with a duplicate literal is
                    // never reached.
                    return Invokers.invoke0(alter.getConsequentArg(), origin);
                }
            }
        }
        // go default 3'
        SimpleElseFuncAlternative elseFunc = getElseFuncAlternative();
        // For example, input "x" with no match and no ELSE gives null, not "x".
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

    /**
     * Pairs one WHEN literal with its THEN chain. The literal is fixed at construction, and the
     * chain is filled through getConsequentArg.
     */
    public static class SimpleCaseFuncAlternative {
        /**
         * conditions: {@code when 'abc' then ...}, eg:
         *   'abc' : condition arg
         */
        private final String conditionArg;
        /**
         * {@code then ...}
         * --
         * eg:
         *   CONCAT('abc', replace(TMSFMT('1620637753', "%Y"), "15", "#"))
         */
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
