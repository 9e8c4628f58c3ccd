/*
 * Holds remap settings as either table options or database options, never both at once. Instances
 * come only from the static factories, which return the shared EMPTY instance when both inputs are
 * null or empty. Otherwise the constructor copies each input into an unmodifiable list and throws
 * IllegalArgumentException if both are non-empty. getMode and the has methods work out the active
 * mode from whichever list is non-empty.
 */
package com.veldevel.tools.loaddump.common.model;

import com.veldevel.tools.loaddump.common.enums.RemapMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Normalized remap configuration; table remap and database remap are mutually exclusive.
 */
public final class RemapOptions implements Serializable {

    private static final long serialVersionUID = -3823100764337058170L;
    private static final RemapOptions EMPTY = new RemapOptions(Collections.emptyList(), Collections.emptyList());

    private final List<String> tableOptions;
    private final List<String> databaseOptions;

    /**
     * The inputs are copied before the exclusivity check, so later changes to the caller's
     * collections cannot alter an instance or break its rule.
     */
    private RemapOptions(Collection<String> tableOptions, Collection<String> databaseOptions) {
        this.tableOptions = immutableCopy(tableOptions);
        this.databaseOptions = immutableCopy(databaseOptions);
        if (!this.databaseOptions.isEmpty() && !this.tableOptions.isEmpty()) {
            throw new IllegalArgumentException("Database Remap cannot be combined with table Remap");
        }
    }

    public static RemapOptions empty() {
        return EMPTY;
    }

    public static RemapOptions forTables(Collection<String> tableOptions) {
        return create(tableOptions, Collections.emptyList());
    }

    public static RemapOptions forDatabase(Collection<String> databaseOptions) {
        return create(Collections.emptyList(), databaseOptions);
    }

    public static RemapOptions create(Collection<String> tableOptions, Collection<String> databaseOptions) {
        if (isEmpty(tableOptions) && isEmpty(databaseOptions)) {
            return EMPTY;
        }
        return new RemapOptions(tableOptions, databaseOptions);
    }

    public boolean isEnabled() {
        return getMode() != RemapMode.NONE;
    }

    /**
     * The constructor allows at most one non-empty list, so checking the database list first does
     * not change the result.
     */
    public RemapMode getMode() {
        if (!isEmpty(databaseOptions)) {
            return RemapMode.DATABASE;
        }
        return isEmpty(tableOptions) ? RemapMode.NONE : RemapMode.TABLE;
    }

    public boolean hasTableOptions() {
        return !isEmpty(tableOptions);
    }

    public boolean hasDatabaseOptions() {
        return !isEmpty(databaseOptions);
    }

    public List<String> getTableOptions() {
        return tableOptions;
    }

    public List<String> getDatabaseOptions() {
        return databaseOptions;
    }

    private static boolean isEmpty(Collection<String> values) {
        return values == null || values.isEmpty();
    }

    /**
     * Null or empty input becomes the shared empty list, so the getters never return null.
     */
    private static List<String> immutableCopy(Collection<String> values) {
        if (isEmpty(values)) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<>(values));
    }
}
