/*
 * Builds the table entry info from which the record dump tasks of one table are planned, in two
 * steps: the inherited DDL parse supplies partitions and split key, and when its result flags that
 * runtime partition metadata is needed, the partition helper for the server's mode queries the
 * server.
 */
package com.veldevel.tools.loaddump.dumper.task.generator;

import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.TableEntryInfo;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.dumper.task.helper.AbstractPartitionHelper;
import com.veldevel.tools.loaddump.dumper.task.helper.MySqlPartitionHelper;
import com.veldevel.tools.loaddump.dumper.task.helper.OraclePartitionHelper;

import lombok.NonNull;

/**
 * Takes a table's partitions and split key from its SHOW CREATE TABLE. Interval-partitioned tables
 * gain partitions at run time, so their partition names are read from the server instead.
 */
public abstract class AbstractRecordDumpTaskGenerator extends AbstractSqlParserBasedRecordDumpTaskGenerator {

    protected final AbstractPartitionHelper partitionHelper;

    protected AbstractRecordDumpTaskGenerator(@NonNull DumpParameter dumpParameter) {
        super(dumpParameter);
        // oracleMode is inherited and read after super returns; both helpers get the connection
        // key of the same parameter.
        this.partitionHelper = oracleMode ? new OraclePartitionHelper(dumpParameter.getConnectionKey())
                : new MySqlPartitionHelper(dumpParameter.getConnectionKey());
    }

    @Override
    protected TableEntryInfo queryTableEntryInfo(TableInfo targetTable) throws Exception {
        DdlTableEntryQueryResult result = queryTableEntryInfoFromDdl(targetTable);
        TableEntryInfo tableEntryInfo = result.getTableEntryInfo();
        // Only interval-style results reach the server query; the helper is given the same
        // tableEntryInfo object that is then returned.
        if (result.isRuntimePartitionMetadataRequired()) {
            partitionHelper.queryPartitionsNoSys(targetTable.getTable(), tableEntryInfo);
        }
        return tableEntryInfo;
    }
}
