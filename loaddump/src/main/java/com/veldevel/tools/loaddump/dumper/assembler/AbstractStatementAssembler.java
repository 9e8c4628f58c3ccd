package com.veldevel.tools.loaddump.dumper.assembler;

import com.veldevel.tools.loaddump.common.enums.Hint;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.model.TableRangeInfo;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the SELECT statements of one record dump task:
 * SELECT [hint comment] [DISTINCT] cols FROM schema.table [PARTITION(p)] [flashback] [WHERE range [AND
 * (--where)]], one per range of the table range info, in range order, so that the i-th statement
 * binds getPrimaryValues(i). The hints are FROZEN_VERSION for a data version and the hidden-column
 * OPT_PARAM with --enable-hidden-pk from v4, as in the bound queries. With --query-sql the custom
 * query is the only statement.
 */
public abstract class AbstractStatementAssembler {

    protected final DumpParameter parameter;
    protected final TableRangeInfo tableRangeInfo;
    /**
     * Above -1 the statements read this frozen data version (FROZEN_VERSION hint) instead of a
     * flashback clause.
     */
    protected final long dataVersion;

    /**
     * For a custom query or an empty table: no table range.
     */
    protected AbstractStatementAssembler(DumpParameter parameter) {
        // Long.MIN_VALUE is below -1, so these statements use the flashback clause, not a frozen
        // version.
        this(new TableRangeInfo(), parameter, Long.MIN_VALUE);
    }

    protected AbstractStatementAssembler(TableRangeInfo tableRangeInfo, DumpParameter parameter, long dataVersion) {
        this.tableRangeInfo = tableRangeInfo;
        this.parameter = parameter;
        this.dataVersion = dataVersion;
    }

    protected abstract ServerMode getServerMode();

    /**
     * The flashback clause after the table (and partition), with a leading space, or "".
     */
    protected abstract String getFlashbackClause();

    public List<String> assembleQuerySql() {
        // The custom query is returned as given. Hints, DISTINCT, partition, ranges and the where
        // clause are not added to it.
        if (StringUtils.isNotBlank(parameter.getQuerySql())) {
            return Collections.singletonList(parameter.getQuerySql());
        }
        ServerMode serverMode = getServerMode();
        // The range's table must be known to the database model, or the calls below fail.
        TableInfo tableInfo = parameter.getDatabase().getTableInfo(tableRangeInfo.getTableName());
        StringBuilder select = new StringBuilder(128).append("SELECT ")
                .append(Hint.dumpQueryHints(dataVersion, parameter.isEnableHiddenPk(), serverMode));
        if (parameter.isDistinct()) {
            select.append("DISTINCT ");
        }
        select.append(tableInfo.getSelectColumns()).append(" FROM ").append(tableInfo.getSchemaTable());
        if (tableRangeInfo.isPartitioned()) {
            select.append(" PARTITION(").append(serverMode.wrapName(tableRangeInfo.getPartitionName())).append(")");
        }
        // Exactly -1 also takes the flashback path; 0 and above use the version hint instead.
        if (dataVersion <= -1) {
            select.append(getFlashbackClause());
        }
        List<StringBuilder> ranges = tableRangeInfo.getPrimaryPlaceHolders();
        // With no ranges, one statement covers the whole table or partition.
        if (ranges.isEmpty()) {
            return Collections.singletonList(appendWhere(select, ""));
        }
        // appendWhere copies the shared builder, so each range starts from the same prefix.
        return ranges.stream().map(range -> appendWhere(select, range.toString())).collect(Collectors.toList());
    }

    private String appendWhere(StringBuilder select, String range) {
        String where = parameter.getWhereClause();
        // Without a range or a where clause, no WHERE keyword is added.
        if (range.isEmpty() && StringUtils.isBlank(where)) {
            return select.toString();
        }
        StringBuilder sql = new StringBuilder(select).append(" WHERE ").append(range);
        if (StringUtils.isNotBlank(where)) {
            // The where clause is appended as given, with no parentheses added here. For example,
            // range "id >= ?" and where "a = 1" give "WHERE id >= ? AND a = 1".
            sql.append(range.isEmpty() ? "" : " AND ").append(where);
        }
        return sql.toString();
    }

    public DumpParameter getParameter() {
        return parameter;
    }

    public TableRangeInfo getTableRangeInfo() {
        return tableRangeInfo;
    }
}
