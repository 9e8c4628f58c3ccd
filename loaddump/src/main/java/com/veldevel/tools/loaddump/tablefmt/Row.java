/*
 * Keeps a row's cells in the order they were added; a cell's column position is the sum of the
 * spans before it.
 */
package com.veldevel.tools.loaddump.tablefmt;

import java.util.ArrayList;
import java.util.List;

public class Row {
    private List<Cell> cells = new ArrayList<>();

    public void addCell(String content, CellStyle style, int colSpan) {
        cells.add(new Cell(content, style, colSpan));
    }

    /**
     * Tells whether a cell boundary falls at column pos; with spans 2 and 1, pos 1 lies inside the
     * first cell (false), while pos 2 or any pos past the row's end gives true.
     */
    public boolean hasSeparator(int pos) {
        if (pos == 0) {
            return true;
        }
        int i = 0;
        for (Cell cell : cells) {
            if (i < pos) {
                if (i + cell.getColSpan() > pos) {
                    return false;
                }
                i += cell.getColSpan();
            } else {
                return true;
            }
        }
        return true;
    }

    public int getSize() {
        return cells.size();
    }

    public List<Cell> getCells() {
        return cells;
    }

    public Cell get(int index) {
        return cells.get(index);
    }
}
