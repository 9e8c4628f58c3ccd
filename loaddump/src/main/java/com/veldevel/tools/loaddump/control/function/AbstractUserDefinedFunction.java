package com.veldevel.tools.loaddump.control.function;

import java.util.Map;

/**
 * User-defined function: before a dump, the dumper hands it the column it works on through
 * {@link #setParams(Map)} with the keys {@code column_name}, {@code table_name} and {@code data_type}.
 */
public abstract class AbstractUserDefinedFunction extends AbstractSqlFunction {

    /**
     * Null until setParams is called; the map is kept as passed, not copied.
     */
    private Map<String, Object> params;

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
