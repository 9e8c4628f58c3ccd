/*
 * Holds optional lower and upper PrimaryKey bounds for a cursor scan and renders them as interval
 * text. Each bound's own isIncluded flag picks the bracket or the parenthesis, and a null bound
 * stands for an open end.
 */
package com.veldevel.tools.migrator.common.element;

public final class CursorRange {
    // [lowerBound, upperBound) or (lowerBound, upperBound) or [lowerBound, upperBound]  : isIncluded = [ is true
    private PrimaryKey lowerBound = null;
    private PrimaryKey upperBound = null;

    public void setLowerBound(PrimaryKey lowerBound) {
        this.lowerBound = lowerBound;
    }

    public void setUpperBound(PrimaryKey upperBound) {
        this.upperBound = upperBound;
    }

    public PrimaryKey getLowerBound() {
        return this.lowerBound;
    }

    public PrimaryKey getUpperBound() {
        return this.upperBound;
    }

    /**
     * True only when both bounds are null, which means the range is open on both sides.
     */
    public boolean cursorRangeIsEmpty() {
        return this.lowerBound == null && this.upperBound == null;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        if (this.lowerBound == null) {
            stringBuilder.append("(MIN");
        } else {
            stringBuilder.append(this.lowerBound.isIncluded() ?"[":"(");
            stringBuilder.append(this.lowerBound.toStringListStr());
        }
        stringBuilder.append(", ");
        if (this.upperBound == null) {
            stringBuilder.append("MAX)");
        } else {
            stringBuilder.append(this.upperBound.toStringListStr());
            stringBuilder.append(this.upperBound.isIncluded() ? "]" : ")");
        }
        return stringBuilder.toString();
    }

}
