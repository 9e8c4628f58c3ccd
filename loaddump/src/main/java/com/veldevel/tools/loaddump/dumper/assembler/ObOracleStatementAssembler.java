/*
 * Supplies ServerMode.ORACLE and the flashback clause to the shared assembler, which asks for the
 * clause only when no frozen data version is set.
 */
package com.veldevel.tools.loaddump.dumper.assembler;

import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.TableRangeInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Dump queries in Oracle mode: flashback by SCN, else by timestamp (from 2.2.70).
 */
public class ObOracleStatementAssembler extends AbstractStatementAssembler {

    public ObOracleStatementAssembler(DumpParameter parameter) {
        super(parameter);
    }

    public ObOracleStatementAssembler(TableRangeInfo tableRangeInfo, DumpParameter parameter, long dataVersion) {
        super(tableRangeInfo, parameter, dataVersion);
    }

    @Override
    protected ServerMode getServerMode() {
        return ServerMode.ORACLE;
    }

    @Override
    protected String getFlashbackClause() {
        // The version check comes first, so neither the SCN nor the timestamp is used when
        // isPreviousV2270 holds.
        if (ServerMode.ORACLE.isPreviousV2270()) {
            return "";
        }
        // The SCN takes precedence when both are given; the timestamp applies only when the SCN is
        // blank.
        if (StringUtils.isNotBlank(parameter.getFlashbackScn())) {
            return " AS OF SCN " + parameter.getFlashbackScn();
        }
        if (StringUtils.isNotBlank(parameter.getFlashbackTimestamp())) {
            // The timestamp text goes into the quoted literal unchanged, so it must follow the
            // year-month-day hour:minute:second form of this mask.
            return " AS OF TIMESTAMP TO_TIMESTAMP('" + parameter.getFlashbackTimestamp()
                    + "','YYYY-MM-DD HH24:MI:SS')";
        }
        return "";
    }
}
