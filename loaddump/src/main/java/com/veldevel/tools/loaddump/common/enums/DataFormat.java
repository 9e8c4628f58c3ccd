package com.veldevel.tools.loaddump.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * 数据文件格式. Each format but DDL is chosen by the option "--" plus its lower-case name, e.g.
 * --csv; DDL by --ddl.
 */
public enum DataFormat {

    CSV(".csv"),
    SQL(".sql"),
    /**
     * CUT and POS share ".dat", so a file suffix alone cannot tell them apart.
     */
    CUT(".dat"),
    POS(".dat"),
    ORC(".orc"),
    PAR(".parquet"),
    AVRO(".avro"),
    /**
     * Schema and data statements in one file, e.g. the output of a third-party dump tool
     */
    MIX(".sql"),
    /**
     * Schema files of a dump: {@code <object>-schema.sql}
     */
    DDL("-schema.sql");

    private final List<String> fileSuffixes;

    DataFormat(String... fileSuffixes) {
        this.fileSuffixes = Collections.unmodifiableList(Arrays.asList(fileSuffixes));
    }

    public List<String> getFileSuffixes() {
        return fileSuffixes;
    }

    /**
     * Text formats that may be compressed, so their file suffix gets the compression suffix.
     */
    public boolean isReadable() {
        // DDL is left out here although its suffix also ends in ".sql".
        return this == CSV || this == SQL || this == CUT || this == POS || this == MIX;
    }

    public boolean isBinary() {
        return this == ORC || this == PAR || this == AVRO;
    }

    public boolean isColumnOrientedFormat() {
        return this == ORC || this == PAR;
    }

    /**
     * Line-oriented text data files, which may be joined by appending one to another.
     */
    public static boolean isFileFlat(DataFormat dataFormat) {
        // MIX is not flat: its schema statements keep two joined files from forming one valid data
        // file.
        return dataFormat == CSV || dataFormat == SQL || dataFormat == CUT || dataFormat == POS;
    }

    /**
     * Formats of a Hive table directory (--source-type hive).
     */
    public static boolean isHiveDirSupported(DataFormat dataFormat) {
        return dataFormat == CSV || dataFormat == ORC || dataFormat == PAR;
    }

    public static boolean isAutoColumnMappingSupported(DataFormat dataFormat) {
        return dataFormat == CSV || dataFormat == SQL || dataFormat == AVRO || dataFormat == ORC
                || dataFormat == PAR;
    }

    /**
     * @return the options of the record formats, e.g. "--csv|--sql|..."
     */
    public static String appendRecordOption() {
        // Options come in declaration order, e.g. "--csv|--sql|--cut|--pos|--orc|--par|--avro".
        return Arrays.stream(values()).filter(f -> f != MIX && f != DDL).map(DataFormat::toOption)
                .collect(Collectors.joining("|"));
    }

    /**
     * @return the options that load schema: "--ddl|--mix"
     */
    public static String appendSchemaOption() {
        return DDL.toOption() + "|" + MIX.toOption();
    }

    private String toOption() {
        // Built from the constant name, so PAR gives "--par", not the ".parquet" suffix.
        return "--" + name().toLowerCase(Locale.ROOT);
    }
}
