package com.veldevel.tools.loaddump.control.predicate;

import com.veldevel.tools.loaddump.control.function.Invokers;
import com.veldevel.tools.loaddump.control.function.SqlFunction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Comparison {@code left op right}, op one of {@code = > < <= >= <> != <=> LIKE REGEXP}. Each side is its functions
 * applied to the tested value. Both sides are compared as numbers when both parse as numbers, otherwise as strings.
 * A null side makes the comparison false, except for {@code <=>}.
 */
public class BinCompPredicate implements Predicate<String> {

    private final String operator;
    private final List<SqlFunction> leftPred = new ArrayList<>();
    private final List<SqlFunction> rightPred = new ArrayList<>();

    public BinCompPredicate(String operator) {
        // Trimmed and upper-cased, so " like " selects the LIKE case; a null operator throws
        // NullPointerException.
        this.operator = operator.trim().toUpperCase();
    }

    @Override
    public boolean test(String value) {
        String left = Invokers.invoke0(leftPred, value);
        String right = Invokers.invoke0(rightPred, value);
        // Checked before the null guard: two nulls are equal, one null side is unequal.
        if ("<=>".equals(operator)) {
            return left == null || right == null ? Objects.equals(left, right) : compare(left, right) == 0;
        }
        if (left == null || right == null) {
            return false;
        }
        switch (operator) {
            case "=":
                return compare(left, right) == 0;
            case "<>":
            case "!=":
                return compare(left, right) != 0;
            case ">":
                return compare(left, right) > 0;
            case ">=":
                return compare(left, right) >= 0;
            case "<":
                return compare(left, right) < 0;
            case "<=":
                return compare(left, right) <= 0;
            case "LIKE":
                return like(left, right);
            case "REGEXP":
                // The right side is compiled on every test, and find() succeeds on a match
                // anywhere in left; an invalid pattern throws PatternSyntaxException.
                return Pattern.compile(right).matcher(left).find();
            default:
                throw new IllegalArgumentException("Unsupported comparison operator: " + operator);
        }
    }

    /**
     * Numeric order when both parse as numbers ("1.0" equals "1"), otherwise string order.
     */
    static int compare(String left, String right) {
        try {
            // Only the numeric attempt trims. The string fallback compares untrimmed text, and one
            // non-numeric side sends both there, so "10" sorts before "9x".
            return new BigDecimal(left.trim()).compareTo(new BigDecimal(right.trim()));
        } catch (NumberFormatException e) {
            return left.compareTo(right);
        }
    }

    /**
     * SQL LIKE: % matches any run of characters, _ one character, \ escapes the next one.
     */
    private static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A trailing backslash has no next character and is matched literally.
            if (c == '\\' && i + 1 < pattern.length()) {
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // DOTALL lets % and _ match line breaks; matches() needs the whole value, so "ab" LIKE "a"
        // is false.
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    public List<SqlFunction> getLeftPred() {
        return leftPred;
    }

    public List<SqlFunction> getRightPred() {
        return rightPred;
    }
}
