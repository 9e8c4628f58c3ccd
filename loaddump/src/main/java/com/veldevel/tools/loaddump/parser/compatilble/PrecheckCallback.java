/*
 * Records, for each SqlText passed to call, whether the predicate accepts it, and hands the
 * results back oldest first through isSqlPredicated.
 */
package com.veldevel.tools.loaddump.parser.compatilble;

import java.util.LinkedList;
import java.util.function.Predicate;

public class PrecheckCallback implements Callback {

    private final LinkedList<Boolean> predicates;
    private final Predicate<SqlText> predicate;

    public PrecheckCallback(Predicate<SqlText> predicate) {
        this.predicate = predicate;
        this.predicates = new LinkedList<>();
    }

    @Override
    public void call(SqlText sqlText) throws Exception {
        predicates.add(predicate.test(sqlText));
    }

    public boolean isSqlPredicated() {
        // Consumes one result and returns false when none is queued. For example, after results
        // true and false it yields true, then false, then false.
        return !predicates.isEmpty() && predicates.pollFirst();
    }

}
