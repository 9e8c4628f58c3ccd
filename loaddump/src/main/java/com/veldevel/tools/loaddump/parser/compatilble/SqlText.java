/*
 * Holds one SQL statement from a dump with its converted form, a support flag and the object it
 * defines; callers get the text to run from getExecutableSql, which prefers the converted text
 * over the original.
 */
package com.veldevel.tools.loaddump.parser.compatilble;

public class SqlText {
    private String objectType; // 对象类型 TABLE/FUNCTION/PACKAGE/VIEW/PROCEDURE/TRIGGER
    private String schemaName; // schema name
    private String objectName; // 对应以上的对象名
    private String originSqlText; // 原始的 sql 字符串
    private boolean supported;        // 是否支持直接运行在 oceanbase05 的 sql 语句
    private String targetSqlText;     // 转码之后的 sql 字符串

    /**
     * The single-argument form marks the statement supported with no converted text, so
     * getExecutableSql returns the original.
     */
    public SqlText(String originSqlText) {
        this(originSqlText, null, true);
    }

    public SqlText(String originSqlText, String targetSqlText, boolean supported) {
        this.supported = supported;
        this.originSqlText = originSqlText;
        this.targetSqlText = targetSqlText;
    }

    /**
     * Falls back to the original text while no converted text is set; an empty converted string
     * still wins, since only null triggers the fallback.
     */
    public String getExecutableSql() {
        return targetSqlText == null ? originSqlText : targetSqlText;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SQLText: (Supported:").append(supported ? "YES" : "NO").append(")");
        sb.append("\n")
                .append("-- --------------------------------------------------------------------------\n");
        sb.append(">>> OriginSqlText <<< \n\n")
                .append(originSqlText);
        sb.append("\n\n\n");
        // Uses the same fallback as getExecutableSql, so with no converted text both sections
        // print the original.
        sb.append(">>> TargetSqlText <<< \n\n")
                .append(targetSqlText == null ? originSqlText : targetSqlText);
        return sb.toString();
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }

    public boolean isSupported() {
        return supported;
    }

    /**
     * Setting null here makes getExecutableSql return the original text again.
     */
    public void setTargetSqlText(String targetSqlText) {
        this.targetSqlText = targetSqlText;
    }
}
