/*
 * Supplies the MySQL-mode parts that assembleQuerySql asks for: ServerMode.MYSQL for the hints and
 * partition name wrapping, and the snapshot clause that is appended only when dataVersion is -1 or
 * below.
 */
package com.veldevel.tools.loaddump.dumper.assembler;

import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.TableRangeInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Dump queries in MySQL mode. Only a flashback SCN applies here (AS OF SNAPSHOT, from 2.2.70).
 */
public class ObMySqlStatementAssembler extends AbstractStatementAssembler {

    public ObMySqlStatementAssembler(DumpParameter parameter) {
        super(parameter);
    }

    public ObMySqlStatementAssembler(TableRangeInfo tableRangeInfo, DumpParameter parameter, long dataVersion) {
        super(tableRangeInfo, parameter, dataVersion);
    }

    @Override
    protected ServerMode getServerMode() {
        return ServerMode.MYSQL;
    }

    @Override
    protected String getFlashbackClause() {
        // Returns "" when isPreviousV2270 holds or the SCN is blank (a value such as " " counts as
        // none), so the SELECT then has no snapshot clause.
        if (!ServerMode.MYSQL.isPreviousV2270() && StringUtils.isNotBlank(parameter.getFlashbackScn())) {
            return " AS OF SNAPSHOT " + parameter.getFlashbackScn();
        }
        return "";
    }
}
