package com.veldevel.tools.loaddump.parser.record.pos;

import java.io.Serializable;

/**
 * Byte range of one fixed-width column. Both ends are inclusive and beginIndex is 1-based, as
 * PosRecordParser reads it. Equality uses both bounds. A filler range is read past: its bytes are
 * in the record but give no value.
 */
public class Offset implements Serializable {
    /** Serial Version UID */
    private static final long serialVersionUID = -2440463569223610947L;

    private final int beginIndex;
    private final int endIndex;
    private boolean filler;

    public Offset(int beginIndex, int endIndex) {
        this.beginIndex = beginIndex;
        this.endIndex = endIndex;
    }

    /**
     * A single position is a one-byte column: position(5) is Offset(5, 5).
     */
    public Offset(int index, boolean filler) {
        this(index, index, filler);
    }

    public Offset(int beginIndex, int endIndex, boolean filler) {
        this(beginIndex, endIndex);
        this.filler = filler;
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

    public boolean isFiller() {
        return filler;
    }

    public void setFiller(boolean filler) {
        this.filler = filler;
    }
}
