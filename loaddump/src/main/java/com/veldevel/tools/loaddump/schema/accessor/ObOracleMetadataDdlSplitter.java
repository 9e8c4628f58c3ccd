/*
 * Splits text that holds one or more Oracle-mode DDL statements into segments, one per recognised
 * CREATE statement, each tagged with the object type named after CREATE. findDdlStarts lexes the
 * text with the OB Oracle ANTLR lexer and keeps only those CREATE tokens that open a line or
 * follow ";" or "/". It then skips OR REPLACE and any modifiers, and matches the object-type word
 * patterns against the tokens that follow. split cuts the text at those offsets, and extractFirst
 * uses split to pick the first segment of a wanted type.
 */
package com.veldevel.tools.loaddump.schema.accessor;

import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.parser.antlr.oboracle.OBOracleLexer;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;

public final class ObOracleMetadataDdlSplitter {

    /**
     * Built once when the class loads and sorted by word count, longest first, so a multi-word
     * type name is tried before any shorter name that it begins with.
     */
    private static final List<ObjectTypePattern> OBJECT_TYPE_PATTERNS = createObjectTypePatterns();

    private ObOracleMetadataDdlSplitter() {}

    /**
     * Falls back to the whole input when it is empty or no segment has the wanted type, so callers
     * always get text back; a null type matches no segment, because segments are never tagged
     * null.
     */
    public static String extractFirst(String ddl, ObjectType expectedObjectType) {
        if (StringUtils.isEmpty(ddl)) {
            return ddl;
        }
        for (DdlSegment segment : split(ddl)) {
            if (expectedObjectType == segment.getObjectType()) {
                return segment.getText();
            }
        }
        return ddl;
    }

    public static List<DdlSegment> split(String ddl) {
        if (StringUtils.isEmpty(ddl)) {
            return Collections.emptyList();
        }

        List<DdlStart> starts = findDdlStarts(ddl);
        if (starts.isEmpty()) {
            // No CREATE header was found, so the whole text becomes a single UNDEFINED segment.
            return Collections.singletonList(new DdlSegment(ObjectType.UNDEFINED, ddl));
        }

        List<DdlSegment> segments = new ArrayList<>(starts.size());
        for (int i = 0; i < starts.size(); i++) {
            DdlStart start = starts.get(i);
            // The first segment starts at offset 0 so that text before the first CREATE stays
            // attached to it. Each segment ends where the next one starts, so joining all segments
            // in order gives back the exact input.
            int startIdx = i == 0 ? 0 : start.start;
            int endIdx = i + 1 < starts.size() ? starts.get(i + 1).start : ddl.length();
            segments.add(new DdlSegment(start.objectType, ddl.substring(startIdx, endIdx)));
        }
        return Collections.unmodifiableList(segments);
    }

    private static List<DdlStart> findDdlStarts(String ddl) {
        OBOracleLexer lexer =
                new OBOracleLexer(CharStreams.fromString(ddl));
        // Dropping the listeners keeps ANTLR's default console listener from printing lexing
        // errors; tokens are still produced.
        lexer.removeErrorListeners();
        CommonTokenStream tokenStream = new CommonTokenStream(lexer);
        tokenStream.fill();

        List<Token> tokens = new ArrayList<>();
        for (Token token : tokenStream.getTokens()) {
            // Only visible tokens are kept, so hasText compares CREATE with the keywords that
            // directly follow it even when hidden-channel tokens lie between them.
            if (token.getType() != Token.EOF && token.getChannel() == Token.DEFAULT_CHANNEL) {
                tokens.add(token);
            }
        }

        List<DdlStart> starts = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i++) {
            if (!hasText(tokens, i, "CREATE") || !isDdlHeaderCandidate(ddl, tokens, i)) {
                continue;
            }
            ObjectType type = matchObjectType(tokens, i + 1);
            if (type != null) {
                starts.add(new DdlStart(findStatementStart(ddl, tokens.get(i).getStartIndex()), type));
            }
        }
        return starts;
    }

    /**
     * Scans left from CREATE over spaces and tabs. Reaching a line break or the start of the text
     * means CREATE opens a line and is accepted. Otherwise it is accepted only as the first token
     * or right after ";" or "/". For example, "x; CREATE TABLE" is accepted on one line, while "AS
     * CREATE" is not.
     */
    private static boolean isDdlHeaderCandidate(String ddl, List<Token> tokens, int createTokenIndex) {
        int createTokenStart = tokens.get(createTokenIndex).getStartIndex();
        int cursor = createTokenStart - 1;
        while (cursor >= 0 && ddl.charAt(cursor) != '\n' && ddl.charAt(cursor) != '\r') {
            char current = ddl.charAt(cursor);
            if (current != ' ' && current != '\t') {
                break;
            }
            cursor--;
        }
        if (cursor >= 0 && ddl.charAt(cursor) != '\n' && ddl.charAt(cursor) != '\r') {
            if (createTokenIndex == 0) {
                return true;
            }
            String previousToken = tokens.get(createTokenIndex - 1).getText();
            return ";".equals(previousToken) || "/".equals(previousToken);
        }
        return true;
    }

    private static ObjectType matchObjectType(List<Token> tokens, int index) {
        // OR REPLACE is skipped only as a pair; a lone OR is left in place, and then no pattern
        // can match.
        if (hasText(tokens, index, "OR") && hasText(tokens, index + 1, "REPLACE")) {
            index += 2;
        }
        index = skipCreateModifiers(tokens, index);

        for (ObjectTypePattern pattern : OBJECT_TYPE_PATTERNS) {
            if (pattern.matches(tokens, index)) {
                return pattern.objectType;
            }
        }
        return null;
    }

    /**
     * Loops until nothing more is consumed, so the modifiers may appear in any order or be
     * repeated, and AND COMPILE is taken as a two-token unit.
     */
    private static int skipCreateModifiers(List<Token> tokens, int index) {
        boolean changed = true;
        while (changed) {
            changed = false;
            if (hasAnyText(tokens, index, "EDITIONABLE", "NONEDITIONABLE", "FORCE", "NOFORCE", "UNIQUE", "BITMAP")) {
                index++;
                changed = true;
            } else if (hasText(tokens, index, "AND") && hasText(tokens, index + 1, "COMPILE")) {
                index += 2;
                changed = true;
            }
        }
        return index;
    }

    private static boolean hasAnyText(List<Token> tokens, int index, String... texts) {
        for (String text : texts) {
            if (hasText(tokens, index, text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasText(List<Token> tokens, int index, String text) {
        // The bounds check turns a lookup past either end into false instead of an exception; the
        // comparison ignores case.
        return index >= 0 && index < tokens.size() && text.equalsIgnoreCase(tokens.get(index).getText());
    }

    /**
     * Walks back over spaces and tabs only, so the segment begins at the line's indentation and
     * not at an earlier line break.
     */
    private static int findStatementStart(String ddl, int createTokenStart) {
        int start = createTokenStart;
        while (start > 0) {
            char previous = ddl.charAt(start - 1);
            if (previous != ' ' && previous != '\t') {
                return start;
            }
            start--;
        }
        return start;
    }

    private static List<ObjectTypePattern> createObjectTypePatterns() {
        List<ObjectTypePattern> patterns = new ArrayList<>();
        for (ObjectType objectType : ObjectType.values()) {
            if (objectType != ObjectType.UNDEFINED) {
                // Each type name is split on single spaces into words, which are matched against
                // consecutive tokens; UNDEFINED is left out because it is the fallback tag.
                patterns.add(new ObjectTypePattern(objectType, objectType.getName().split(" ")));
            }
        }
        patterns.sort(Comparator.comparingInt(ObjectTypePattern::size).reversed());
        return Collections.unmodifiableList(patterns);
    }

    public static final class DdlSegment {
        private final ObjectType objectType;
        private final String text;

        private DdlSegment(ObjectType objectType, String text) {
            this.objectType = objectType;
            this.text = text;
        }

        public ObjectType getObjectType() {
            return objectType;
        }

        public String getText() {
            return text;
        }
    }

    private static final class DdlStart {
        private final int start;
        private final ObjectType objectType;

        private DdlStart(int start, ObjectType objectType) {
            this.start = start;
            this.objectType = objectType;
        }
    }

    private static final class ObjectTypePattern {
        private final ObjectType objectType;
        private final List<String> parts;

        private ObjectTypePattern(ObjectType objectType, String[] parts) {
            this.objectType = objectType;
            this.parts = Arrays.asList(parts);
        }

        private int size() {
            return parts.size();
        }

        /**
         * Every word must equal the token at the same offset; running past the last token fails
         * the match through hasText.
         */
        private boolean matches(List<Token> tokens, int index) {
            for (int i = 0; i < parts.size(); i++) {
                if (!hasText(tokens, index + i, parts.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }
}
