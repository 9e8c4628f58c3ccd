/*
 * Base for dump task generators: the constructor reads the connection key, server mode and
 * Oracle-mode flag from the dump parameters once, and subclasses use these fields to choose task
 * and statement assembler variants.
 */
package com.veldevel.tools.loaddump.generator;

import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.dumper.assembler.AbstractStatementAssembler;
import com.veldevel.tools.loaddump.dumper.assembler.ObMySqlStatementAssembler;
import com.veldevel.tools.loaddump.dumper.assembler.ObOracleStatementAssembler;
import com.veldevel.tools.loaddump.dumper.task.AbstractDumpTask;

public abstract class AbstractDumpTaskGenerator<T extends AbstractDumpTask> implements IDumpTaskGenerator<T> {

    protected boolean oracleMode;
    protected ServerMode serverMode;
    protected DumpParameter parameter;
    protected ConnectionKey connectionKey;

    /**
     * The connection key must be non-null, because the server mode is read through it.
     */
    protected AbstractDumpTaskGenerator(DumpParameter parameter) {
        this.parameter = parameter;
        this.connectionKey = parameter.getConnectionKey();
        this.serverMode = parameter.getConnectionKey().getServerMode();
        this.oracleMode = parameter.getConnectionKey().getServerMode().isOracleMode();
    }

    protected AbstractStatementAssembler getBasicStatementAssembler() {
        // Builds a new assembler on each call: the Oracle one when the server mode is Oracle mode,
        // the MySQL one otherwise.
        return oracleMode ? new ObOracleStatementAssembler(parameter) : new ObMySqlStatementAssembler(parameter);
    }

}
