/*
 * Holds the rewritten DDL statements of each file, keyed by file path, and serves them by
 * statement index once a single publish call has filled the store. Both methods synchronize on the
 * store, so a reader sees either no snapshot and fails fast, or the complete one.
 */
package com.veldevel.tools.loaddump.loader.remap;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Publishes a completed immutable preflight snapshot exactly once.
 */
public final class RewrittenDdlStore implements RewrittenDdlProvider {

    private final Map<String, List<String>> statementsByFile = new HashMap<>();
    private boolean published;

    public synchronized void publish(Map<String, List<String>> source) {
        Preconditions.checkArgument(!published, "DDL files were preprocessed more than once");
        // Built in full before it is merged, so a failure while copying leaves the store empty and
        // unpublished.
        Map<String, List<String>> copy = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : source.entrySet()) {
            copy.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }
        statementsByFile.putAll(copy);
        published = true;
    }

    @Override
    public synchronized String getRewrittenSql(String filePath, int statementIndex) {
        Preconditions.checkArgument(published, "DDL preflight has not completed before execution");
        List<String> statements = statementsByFile.get(filePath);
        Preconditions.checkArgument(statements != null, "DDL was not preprocessed before execution: %s", filePath);
        // Valid indexes run from zero to the list size minus one.
        Preconditions.checkArgument(statementIndex >= 0 && statementIndex < statements.size(),
                "DDL statement index is out of range: file=%s, index=%s", filePath, statementIndex);
        return statements.get(statementIndex);
    }
}
