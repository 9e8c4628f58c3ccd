/*
 * Substitutes the start and end dates into a migration rule string and logs the result.
 */
package com.veldevel.tools.migrator.common.configure;

import com.veldevel.tools.migrator.common.util.CommonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
    private static final Logger log = LoggerFactory.getLogger(Utils.class);

    /**
     * A null rule returns null without logging. Otherwise the start date is replaced first, then
     * the end date in that result.
     */
    public static String instantiateMigrateRule(String migrateRule, String dateStart, String dateEnd) {
        String newRule = null;
        if(null != migrateRule) {
            newRule = CommonUtils.replaceDateStart(migrateRule, dateStart);
            newRule = CommonUtils.replaceDateEnd(newRule, dateEnd);
            log.info(String.format("migrate rule = [%s]", newRule));
        }
        return newRule;
    }
}
