package com.veldevel.tools.loaddump.common.enums;

/**
 * One optimizer hint of a dump query; hints are joined by " , " inside {@code /*+ ... *}{@code /}.
 */
public class Hint {

    public enum HintTypes {
        /**
         * Read the data of a given frozen version
         */
        FROZEN_VERSION,
        /**
         * Set an optimizer parameter for the query, e.g. 'hidden_column_visible', 'true'
         */
        OPT_PARAM
    }

    private final HintTypes hintType;
    private final Object args;

    public Hint(HintTypes hintType, Object args) {
        this.hintType = hintType;
        this.args = args;
    }

    /**
     * @return e.g. FROZEN_VERSION(12) or OPT_PARAM('hidden_column_visible', 'true')
     */
    public String getHintStatement() {
        return hintType.name() + "(" + args + ")";
    }
}
