package com.veldevel.tools.loaddump.common.model.datatype;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * A date or time type (date, time, datetime, timestamp and its time zone forms) together with the
 * fractional-second precision of the column.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class ObTimeDataType extends DataType {

    /**
     * Part of equals and hashCode alongside the DataType fields, so types that differ only in
     * precision are unequal.
     */
    private final int precision;

    /**
     * A null name or args list throws NullPointerException.
     */
    public ObTimeDataType(@NonNull String dataTypeName, @NonNull List<String> args, int precision) {
        super(dataTypeName, args);
        this.precision = precision;
    }

    @Override
    public String toString() {
        return "ObTimeDataType(" +
                "args=" + getArgs() +
                ", dataTypeName=" + getDataTypeName() +
                ", precision=" + precision +
                ")";
    }
}
