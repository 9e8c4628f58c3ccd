package com.veldevel.tools.loaddump.schema.base;

/**
 * @description: wraps the grammar in a "DELIMITER //" block
 */
public interface IDelimiter {
    /**
     * The statement is placed after "DELIMITER //", closed by a "//" line, then the delimiter is
     * reset to ";".
     */
    default String delimit(CharSequence ch) {
        StringBuilder wb = new StringBuilder();
        wb.append("DELIMITER //\n")
                .append(ch);
        return wb.append("\n//\nDELIMITER ;").toString();
    }
}
