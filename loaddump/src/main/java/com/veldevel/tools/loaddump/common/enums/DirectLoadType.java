/*
 * Lists three direct-load kinds, each with a lower-case text form.
 */
package com.veldevel.tools.loaddump.common.enums;

/**
 * 旁路导入类型
 *
 */
public enum DirectLoadType {

    FULL("full"),
    INC("inc"),
    INC_REPLACE("inc_replace"),
    ;

    private final String text;

    DirectLoadType(String text) {
        this.text = text;
    }

    public static DirectLoadType fromString(String value) {
        // The input is upper-cased, so "inc_replace" resolves to INC_REPLACE. An unknown name
        // makes valueOf throw IllegalArgumentException.
        return DirectLoadType.valueOf(value.toUpperCase());
    }

    public String getText() {
        return text;
    }

}
