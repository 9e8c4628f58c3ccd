package com.veldevel.tools.loaddump.parser.record.pos;

import java.io.Serializable;

/**
 * Byte range of one fixed-width column. Both ends are inclusive and beginIndex is 1-based, as
 * PosRecordParser reads it. Immutable; equality uses both bounds.
 */
public class Offset implements Serializable {
    /** Serial Version UID */
    private static final long serialVersionUID = -2440463569223610947L;

    private final int beginIndex;
    private final int endIndex;

    public Offset(int beginIndex, int endIndex) {
        this.beginIndex = beginIndex;
        this.endIndex = endIndex;
    }

    /**
     * Inclusive bounds need the +1: Offset(3, 7) spans 5 bytes.
     */
    public int getLength() {
        return this.endIndex - this.beginIndex + 1;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.beginIndex;
        result = prime * result + endIndex;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a plain Offset.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Offset other = (Offset) obj;
        if (this.beginIndex != other.beginIndex) {
            return false;
        }
        if (this.endIndex != other.endIndex) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Offset [" + this.beginIndex + ":" + this.endIndex + "]";
    }

    public int getBeginIndex() {
        return beginIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
