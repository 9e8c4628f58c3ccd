/*
 * Immutable record of one change applied to a database object: a severity level, a change type, a
 * detail message and optional extra text. Each of the two nested enums carries a numeric code and
 * a description string.
 */
package com.veldevel.tools.loaddump.schema.model;

/**
 *
 * Database change information
 */
public class ChangeInfo {
    private final ChangeType type;
    private final ChangeLevel level;
    private final String detail;
    private final String extra;

    /**
     * The arguments take the level before the type, the reverse of the field declaration order.
     */
    public ChangeInfo(ChangeLevel level, ChangeType type, String detail) {
        // The three-argument form leaves extra null.
        this(level, type, detail, null);
    }

    public ChangeInfo(ChangeLevel level, ChangeType type, String detail, String extra) {
        this.level = level;
        this.type = type;
        this.detail = detail;
        this.extra = extra;
    }

    public ChangeType getType() {
        return type;
    }

    public ChangeLevel getLevel() {
        return level;
    }

    public String getDetail() {
        return detail;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * In this enum and in ChangeLevel, codes run from 0 in declaration order and are stored
     * explicitly rather than taken from ordinal().
     */
    public enum ChangeType {
        DISCARD(0, "丢弃"),
        CONVERT(1, "转换"),
        ;
        private final int code;
        private final String desc;

        ChangeType(int code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public int getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }

    public enum ChangeLevel {
        INFO(0, "提示"),
        WARN(1, "警告"),
        ;
        private final int code;
        private final String desc;

        ChangeLevel(int code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public int getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }
}
