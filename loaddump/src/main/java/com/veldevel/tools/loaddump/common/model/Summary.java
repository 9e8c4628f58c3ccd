package com.veldevel.tools.loaddump.common.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.nocrala.tools.texttablefmt.BorderStyle;
import org.nocrala.tools.texttablefmt.CellStyle;
import org.nocrala.tools.texttablefmt.ShownBorders;
import org.nocrala.tools.texttablefmt.Table;

/**
 * The console summary of finished tasks: one row per object with its count and status, below a
 * header line.
 */
public class Summary {

    private static final String SUCCESS = TaskState.SUCCESS.name();
    private static final String FAILURE = TaskState.FAILURE.name();

    private final String header;
    private final Collection<TaskDetail> taskDetails;

    public Summary(String header, Collection<TaskDetail> taskDetails) {
        this.header = header;
        this.taskDetails = taskDetails;
    }

    /**
     * A task with per-object outcomes gives a row per object; any other task gives one row. Rows of
     * the same type and name, e.g. the chunks of one table's file, are merged: their counts add up
     * and a failure of any of them fails the row.
     */
    public String toHumanReadableFormat() {
        Map<String, String[]> rows = new LinkedHashMap<>();
        for (TaskDetail detail : taskDetails) {
            if (detail == null) {
                continue;
            }
            if (detail.getObjectStatusList().isEmpty()) {
                String state = detail.getState() == null ? TaskState.INITIAL.name() : detail.getState().name();
                addRow(rows, detail.getType(), detail.getObject(), detail.getCount(), state);
                continue;
            }
            for (ObjectStatus status : detail.getObjectStatusList()) {
                addRow(rows, status.getType(), status.getName(), status.getCount(), status.getStatus().name());
            }
        }
        Table table = new Table(5, BorderStyle.CLASSIC_WIDE, ShownBorders.SURROUND_HEADER_AND_COLUMNS);
        CellStyle right = new CellStyle(CellStyle.HorizontalAlign.RIGHT);
        for (String title : new String[] {"No.#", "Type", "Name", "Count", "Status"}) {
            table.addCell(title);
        }
        int no = 0;
        int successes = 0;
        int failures = 0;
        for (String[] row : rows.values()) {
            table.addCell(String.valueOf(++no), right);
            table.addCell(row[0]);
            table.addCell(row[1]);
            table.addCell(row[2], right);
            table.addCell(row[3]);
            successes += SUCCESS.equals(row[3]) ? 1 : 0;
            failures += FAILURE.equals(row[3]) ? 1 : 0;
        }
        return String.format("%n%s%n%s%nTotal: %d, Success: %d, Failure: %d%n", header, table.render(), rows.size(),
                successes, failures);
    }

    private static void addRow(Map<String, String[]> rows, String type, String name, long count, String status) {
        String[] row = rows.computeIfAbsent(type + "\u0000" + name,
                k -> new String[] {String.valueOf(type), String.valueOf(name), "0", SUCCESS});
        row[2] = String.valueOf(Long.parseLong(row[2]) + count);
        // FAILURE wins over any other state, and an unfinished state over SUCCESS.
        if (!FAILURE.equals(row[3]) && !SUCCESS.equals(status)) {
            row[3] = status;
        }
    }
}
