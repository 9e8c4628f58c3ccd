package com.veldevel.tools.loaddump.common.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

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
     * The hint comment of a dump query with its trailing space, or "" when it has no hint:
     * FROZEN_VERSION for a data version above -1 (at -1 or below a flashback clause is used
     * instead), and the hidden-column OPT_PARAM with --enable-hidden-pk from v4.
     */
    public static String dumpQueryHints(long dataVersion, boolean enableHiddenPk, ServerMode serverMode) {
        List<Hint> hints = new ArrayList<>();
        // Version 0 still gets the hint; only -1 and below leave it out.
        if (dataVersion > -1) {
            hints.add(new Hint(HintTypes.FROZEN_VERSION, dataVersion));
        }
        // With no server version set, isPreviousV4 is true, so the hidden-column hint is left out.
        if (enableHiddenPk && !serverMode.isPreviousV4()) {
            hints.add(new Hint(HintTypes.OPT_PARAM, "'hidden_column_visible', 'true'"));
        }
        if (hints.isEmpty()) {
            return "";
        }
        return "/*+" + hints.stream().map(Hint::getHintStatement).collect(Collectors.joining(" , ")) + "*/ ";
    }

    /**
     * @return e.g. FROZEN_VERSION(12) or OPT_PARAM('hidden_column_visible', 'true')
     */
    public String getHintStatement() {
        // args goes through string concatenation, so a null args prints "null".
        return hintType.name() + "(" + args + ")";
    }
}
