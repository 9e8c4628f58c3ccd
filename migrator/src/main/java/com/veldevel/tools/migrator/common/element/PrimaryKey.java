/*
 * Models a primary-key value as an ordered list of Column values plus a flag for whether it is
 * inclusive as a range bound. toSqlString renders it as type@"value" items joined by " , " and
 * wrapped in [ ] or ( ). valuesOf parses that typed form back, or a simpler untyped comma form. A
 * null entry at index 0 or 1 is treated as an absent column by isNull and getColumnCount, and
 * toStringListStr skips null entries at any index.
 */
package com.veldevel.tools.migrator.common.element;

import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.exception.DefinedException;
import com.veldevel.tools.migrator.common.exception.UnExpectedException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class PrimaryKey {
    private List<Column> primaryKeyColumns = null;
    /**
     * Defaults to true, so keys built without setIncluded are closed bounds.
     */
    private boolean isIncluded = true;

    public PrimaryKey() {
        // The default capacity of 2 matches the one- and two-column constructors; the list still
        // grows past it.
        this(2);
    }

    public PrimaryKey(int keyCount) {
        primaryKeyColumns = new ArrayList<>(keyCount);
    }

    /**
     * Group 1 is the type name and group 2 is the quoted value with its quotes. The greedy first
     * group splits at the last '@' that is followed by a quoted tail ending the string.
     */
    private static Pattern PK_VALUE_PATTERN = Pattern.compile("(.*)@(\".*\")$");

    /**
     * Takes the other key's list reference instead of copying it, so columns added through either
     * key show up in both.
     */
    public PrimaryKey(PrimaryKey primaryKey) {
        this.primaryKeyColumns = primaryKey.getPrimaryKeyColumns();
        this.isIncluded = primaryKey.isIncluded;
    }

    public PrimaryKey(Column pk1) {
        this(1);
        this.primaryKeyColumns.add(pk1);
    }

    public PrimaryKey(Column pk1, Column pk2) {
        this(2);
        this.primaryKeyColumns.add(pk1);
        this.primaryKeyColumns.add(pk2);
    }

    /**
     * An empty list and a null first column both count as a null key.
     */
    public boolean isNull(){
        return this.primaryKeyColumns.size() < 1 || this.primaryKeyColumns.get(0) == null ;
    }

    /**
     * A list of two or more whose second entry is null counts as one column. For example, [c1,
     * null] gives 1, [c1, c2, c3] gives 3 and an empty list gives 0.
     */
    public int getColumnCount(){
        if(this.primaryKeyColumns.size() == 1){
            return 1;
        }
        return this.primaryKeyColumns.size() >= 2 && null == this.primaryKeyColumns.get(1) ? 1 : this.primaryKeyColumns.size();
    }

    public List<Column> getPrimaryKeyColumns() {
        return primaryKeyColumns;
    }

    public boolean isIncluded() {
        return this.isIncluded;
    }

    public void setIncluded(boolean included) {
        this.isIncluded = included;
    }

    public void addKeyColumn(Column column) {
        this.primaryKeyColumns.add(column);
    }

    /**
     * Returns null instead of throwing when index is past the end; a negative index still throws
     * from get.
     */
    public Column getPrimaryKeyColumn(int index) {
        Column column = null;
        if (this.primaryKeyColumns.size() > index){
            column = this.primaryKeyColumns.get(index);
        }
        return column;
    }

    public String getPrimaryKeyColumnString(int index) {
        Column column = this.getPrimaryKeyColumn(index);
        // A missing column maps to the empty string, but a present column's getString may still
        // return null.
        return null == column ? "" : column.getString();
    }

    /**
     * Overloads rather than overrides Object.equals, so equals(Object) calls and collections still
     * use identity. It compares columns position by position with each Column's equals and ignores
     * isIncluded.
     */
    public boolean equals(PrimaryKey primaryKey){
        List<Column> thisColumns = this.primaryKeyColumns;
        List<Column> otherColumns = primaryKey.getPrimaryKeyColumns();
        boolean isEquals = true;
        if(thisColumns.size() == otherColumns.size()){
            for(int i = 0; i < thisColumns.size(); i++){
                if(!thisColumns.get(i).equals(otherColumns.get(i))){
                    isEquals = false;
                    break;
                }
            }
        }else{
            isEquals = false;
        }
        return isEquals;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE)
                .append("primaryKeyColumns", this.primaryKeyColumns)
                .append("isIncluded", this.isIncluded)
                .toString();
    }

    /**
     * Example: an included key with NUMBER "5" and STRING "a" gives [NUMBER@"5" , STRING@"a"].
     */
    public String toSqlString() {
        return (this.isIncluded ? "[" : "(") + this.toStringListStr() + (this.isIncluded ? "]" : ")");
    }

    /**
     * Package-private so that CursorRange can embed it. It puts " , " only between written items,
     * which is the exact separator valuesOfWithType splits on.
     */
    String toStringListStr() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Column primaryKeyColumn : this.primaryKeyColumns) {
            if(null == primaryKeyColumn) continue;
            if (stringBuilder.length() != 0) stringBuilder.append(" , ");
            stringBuilder.append(primaryKeyColumn.getType());
            stringBuilder.append("@");
            stringBuilder.append("\"")
                    .append(primaryKeyColumn.getString())
                    .append("\"");
        }
        return stringBuilder.toString();
    }

    /**
     * Strings of length 2 or less, such as "[]", give null; an '@' anywhere sends the string to
     * the typed parser.
     */
    public static PrimaryKey valuesOf(String strValue) {
        if (strValue == null || strValue.length() <= 2) {
            return null;
        }
        PrimaryKey key = null;
        if (strValue.contains("@")) {
            key = valuesOfWithType(strValue);
        } else {
            key = valuesOfWithoutType(strValue);
        }
        return key;
    }

    /**
     * Parses forms like [5, 'abc']: quoted items become STRING columns with every single quote
     * removed, and the others become NUMBER columns. Blank items and quoted items that end up
     * empty are dropped. Example: (1,'x') gives an exclusive key with NUMBER "1" and STRING "x".
     */
    private static PrimaryKey valuesOfWithoutType(String strValue) {
        PrimaryKey key = new PrimaryKey();
        // 是否包含边界
        if (strValue.charAt(0) == '(' && strValue.charAt(strValue.length() - 1) == ')') {
            key.setIncluded(false);
        } else if (strValue.charAt(0) == '[' && strValue.charAt(strValue.length() - 1) == ']') {
            key.setIncluded(true);
        } else {
            throw new UnExpectedException("invalid primary key type");
        }
        // 去除边界
        String[] strArray = strValue.substring(1, strValue.length() - 1).split(",");
        for (String value : strArray) {
            String trimmedValue = value.trim();
            if (trimmedValue.startsWith("'")) {
                trimmedValue = trimmedValue.replaceAll("'", "");
                if (trimmedValue.length() > 0) {
                    key.getPrimaryKeyColumns().add(new StringColumn(DataType.STRING, trimmedValue));
                }
            } else if (trimmedValue.length() > 0) {
                trimmedValue = trimmedValue.replaceAll("'", "");
                key.getPrimaryKeyColumns().add(new StringColumn(DataType.NUMBER, trimmedValue));
            }
        }
        return key;
    }

    /**
     * Parses the typed form that toSqlString writes. Each item must match type@"value" or a
     * DefinedException is thrown, and an unknown type name makes DataType.valueOf throw
     * IllegalArgumentException.
     */
    private static PrimaryKey valuesOfWithType(String strValue) {
        PrimaryKey key = new PrimaryKey();
        if (strValue.charAt(0) == '(' && strValue.charAt(strValue.length() - 1) == ')') {
            key.setIncluded(false);
        } else if (strValue.charAt(0) == '[' && strValue.charAt(strValue.length() - 1) == ']') {
            key.setIncluded(true);
        } else {
            throw new UnExpectedException("invalid primary key type");
        }
        // 去除边界
        String[] strArray = strValue.substring(1, strValue.length() - 1).split(" , ");
        for (String value : strArray) {
            String trimmedValue = value.trim();
            Matcher matcher = PK_VALUE_PATTERN.matcher(trimmedValue);
            if (!matcher.find()) {
                throw new DefinedException(ErrorType.INVALID_PK_VALUE, String.format("invalid primary key value [%s]", trimmedValue));
            }

            // 识别列类型
            DataType dataType = DataType.valueOf(matcher.group(1));
            String columnValue = matcher.group(2);
            if (columnValue.startsWith("\"") && columnValue.endsWith("\"")) {
                // Strips the surrounding quotes so the column stores the bare value.
                columnValue = columnValue.substring(1, columnValue.length() - 1);
            } else {
                throw new DefinedException(ErrorType.INVALID_PK_VALUE, String.format("invalid primary key value [%s]", trimmedValue));
            }
            // Only ORACLE_TIMESTAMP and ORACLE_DATE become TimeColumn, which also sets an
            // Oracle-style format; NUMBER and every other type become a StringColumn.
            if (dataType.equals(DataType.NUMBER)) {
                key.getPrimaryKeyColumns().add(new StringColumn(dataType, columnValue));
            } else if (dataType.equals(DataType.ORACLE_TIMESTAMP) || dataType.equals(DataType.ORACLE_DATE)) {
                key.getPrimaryKeyColumns().add(new TimeColumn(dataType, columnValue));
            } else {
                key.getPrimaryKeyColumns().add(new StringColumn(dataType, columnValue));
            }
        }
        return key;
    }


}
