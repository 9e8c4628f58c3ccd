/*
 * Holds one table cell's text, style and column span, and hands width measurement and rendering to
 * its CellStyle.
 */
package com.veldevel.tools.loaddump.tablefmt;

public class Cell {
    private final String content;
    private final CellStyle style;
    private final int colSpan;

    public Cell(String content, CellStyle style, int colSpan) {
        this.content = content;
        this.style = style;
        this.colSpan = colSpan;
    }

    /**
     * Returns the style's width for the content, capped at maxWidth; content measuring 12 with
     * maxWidth 8 gives 8.
     */
    public int getTightWidth(int maxWidth) {
        int width = style.getWidth(content);
        return width > maxWidth ? maxWidth : width;
    }

    public String render(int width) {
        return style.render(content, width);
    }

    public String getContent() {
        return content;
    }

    public CellStyle getStyle() {
        return style;
    }

    public int getColSpan() {
        return colSpan;
    }
}
