/*
 * Turns a column type string into a token list with getTokens, and a parser built on such a list
 * walks it once in order, passing each token to the visitor method chosen by its type. The visitor
 * sees only tokens, so spacing and position come only from each token's start and stop index.
 */
package com.veldevel.tools.loaddump.common.model.datatype.parser;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

/**
 * Splits a column type such as {@code timestamp(6) with local time zone} into tokens and hands
 * them to a {@link DataTypeTokenVisitor} in order.
 */
public class DataTypeParser {

    private final List<DataTypeToken> tokens;

    public DataTypeParser(@NonNull List<DataTypeToken> tokens) {
        this.tokens = tokens;
    }

    /**
     * Words become name tokens, digit runs number tokens, "(" and ")" bracket tokens; white space
     * separates tokens and any other character (e.g. the comma of "number(10,2)") is a one-character
     * token of the invalid type.
     */
    public static List<DataTypeToken> getTokens(@NonNull String dataType) {
        // Each pass either skips one white-space character or emits exactly one token, and i
        // always ends just past that token.
        List<DataTypeToken> tokens = new ArrayList<>();
        int length = dataType.length();
        int i = 0;
        while (i < length) {
            char c = dataType.charAt(i);
            int start = i;
            int type;
            // White space gives no token; it only separates neighbours, so "timestamp (6)" and
            // "timestamp(6)" yield the same texts.
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (c == '(' || c == ')') {
                type = DataTypeToken.BRACKETS_TYPE;
                i++;
            } else if (Character.isDigit(c)) {
                type = DataTypeToken.NUMBER_TYPE;
                while (i < length && Character.isDigit(dataType.charAt(i))) {
                    i++;
                }
            } else if (isNamePart(c)) {
                type = DataTypeToken.NAME_TYPE;
                // After the first name character digits are allowed, so "int4" is one name token,
                // while "4int" splits into the number "4" and the name "int".
                while (i < length && (isNamePart(dataType.charAt(i)) || Character.isDigit(dataType.charAt(i)))) {
                    i++;
                }
            } else {
                type = DataTypeToken.INVALID_TYPE;
                i++;
            }
            // The stop index is inclusive: "timestamp(6)" gives "timestamp" 0..8, "(" 9..9, "6"
            // 10..10 and ")" 11..11.
            tokens.add(new Token(dataType.substring(start, i), start, i - 1, type));
        }
        return tokens;
    }

    public void parse(@NonNull DataTypeTokenVisitor visitor) {
        for (DataTypeToken token : tokens) {
            switch (token.getType()) {
                case DataTypeToken.NAME_TYPE:
                    visitor.visitName(token);
                    break;
                case DataTypeToken.BRACKETS_TYPE:
                    visitor.visitBrackets(token);
                    break;
                case DataTypeToken.NUMBER_TYPE:
                    visitor.visitNumber(token);
                    break;
                // The invalid type and any type outside the three known ones both go to
                // visitUnknown.
                default:
                    visitor.visitUnknown(token);
                    break;
            }
        }
    }

    private static boolean isNamePart(char c) {
        // Character.isLetter also accepts letters outside ASCII.
        return Character.isLetter(c) || c == '_' || c == '$' || c == '#';
    }

    /**
     * Immutable token holding its text, inclusive start and stop indexes and type constant.
     */
    private static final class Token implements DataTypeToken {

        private final String text;
        private final int startIndex;
        private final int stopIndex;
        private final int type;

        private Token(String text, int startIndex, int stopIndex, int type) {
            this.text = text;
            this.startIndex = startIndex;
            this.stopIndex = stopIndex;
            this.type = type;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public int getStartIndex() {
            return startIndex;
        }

        @Override
        public int getStopIndex() {
            return stopIndex;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public String toString() {
            return "Token(" + text + ", " + startIndex + ".." + stopIndex + ", type=" + type + ")";
        }
    }
}
