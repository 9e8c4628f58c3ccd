/*
 * Holds one bound value of a range condition plus an optional placeholder template. toString
 * replaces every "?" in the template with the value, or returns the bare value when the template
 * is null or exactly "?".
 */
package com.veldevel.tools.loaddump.common.model;

import com.veldevel.tools.loaddump.utils.StringUtils;

public class RangeKey implements Cloneable {
    private String value;

    /**
     * select * from table where (c1, c2) > (?, ?)
     * 需要通过 placeHolder 指定参数名称
     */
    private String placeHolder;

    public RangeKey(String value) {
        this(value, "?");
    }

    public RangeKey(String value, String placeHolder) {
        this.value = value;
        this.placeHolder = placeHolder;
    }

    @Override
    public String toString() {
        // For example, value 42 with placeholder f(?) prints f(42), while the default "?"
        // placeholder prints just 42.
        return isPlaceHolderNeedQualified() ? placeHolder.replace("?", value) : value;
    }

    @Override
    public RangeKey clone() {
        // Both the value and the placeholder are copied.
        return new RangeKey(this.value, this.placeHolder);
    }

    private boolean isPlaceHolderNeedQualified() {
        return this.placeHolder != null && !StringUtils.equals(this.placeHolder, "?");
    }

    /**
     * Both fields stay null here, so toString returns null until a value is set.
     */
    public RangeKey() {}

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }
}
