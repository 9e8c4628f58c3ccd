/*
 * Collects each SqlText passed to call into a list, in call order, and hands it out through
 * getSqlTextList.
 */
package com.veldevel.tools.loaddump.parser.compatilble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DefaultCallback implements Callback{
    private final List<SqlText> sqlTexts = new ArrayList<>();

    @Override
    public void call(final SqlText sqlText) throws Exception {
        sqlTexts.addAll(Stream.of(sqlText).collect(Collectors.toList()));
    }

    /**
     * 返回所有解析的 sql
     */
    public List<SqlText> getSqlTextList() {
        // The view is live, so texts added after this call show up in it, but callers cannot
        // modify it.
        return Collections.unmodifiableList(sqlTexts);
    }
}
