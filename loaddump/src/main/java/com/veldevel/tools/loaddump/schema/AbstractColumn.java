package com.veldevel.tools.loaddump.schema;

import com.veldevel.tools.loaddump.schema.base.IGrammar;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A column of a table or view; buildGrammar gives its clause inside CREATE TABLE. The object name
 * is the name of the owning table.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public abstract class AbstractColumn extends AbstractOwnership implements IGrammar {

    /**
     * Stored bare. Quoting happens only in getWrappedName.
     */
    private String columnName;

    /**
     * 1-based position of the column in its table
     */
    private int ordinalPosition;

    /**
     * The default as the catalog gives it; null when the column has none.
     */
    private String columnDefault;

    /**
     * Catalog flag: YES/NO in MySQL mode, Y/N in Oracle mode.
     */
    private String nullable;

    private String dataType;

    private String columnComment;

    /**
     * The schema becomes the owner through AbstractOwnership.
     */
    public AbstractColumn(AbstractSchema schema) {
        super(schema);
    }

    /**
     * Column name quoted by {@link #wrap(String)}, e.g. "ID" or `id`.
     */
    public String getWrappedName() {
        return wrap(getColumnName());
    }

    /**
     * The text written after DEFAULT. An Oracle-mode catalog keeps the default as an SQL
     * expression, so it is kept as is here; a mode whose catalog keeps the bare value quotes it.
     */
    public String escapeColumnDefault(String columnDefault) {
        // The base keeps the input unchanged, including null. A subclass whose catalog stores bare
        // values must override this to quote them.
        return columnDefault;
    }
}
