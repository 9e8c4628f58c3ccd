package com.veldevel.tools.loaddump.common.model;

import com.veldevel.partition.calculator.enums.ObPartLevel;
import com.veldevel.partition.calculator.model.TableEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * What a dump needs to know about a table to split it into tasks: its table entry and partition
 * leaders, partition level and names, and the key columns the ranges are split on.
 */
@Getter
@Setter
@NoArgsConstructor
public class TableEntryInfo {

    private boolean emptyTable;
    private TableEntry tableEntry;
    /**
     * Partition id to the leader server of that partition
     */
    private Map<Long, String> leaderMap;
    private ObPartLevel partLevel;
    private List<String> partNames;
    private List<String> subPartNames;
    /**
     * Partition name to the names of its subpartitions
     */
    private Map<String, Set<String>> partToSubPartMaps;
    /**
     * Starts empty rather than null, so callers can add key columns or iterate without a null
     * check.
     */
    private List<String> splitKeyColumns = new ArrayList<>();

    /**
     * Sets only the flag; every other field stays null, except splitKeyColumns, which starts
     * empty.
     */
    public TableEntryInfo(boolean emptyTable) {
        this.emptyTable = emptyTable;
    }
}
