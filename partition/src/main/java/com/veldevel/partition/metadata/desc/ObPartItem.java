/*
 * A partition bound or list point made of one ObObject per partition key column. The factories
 * build it from comma-separated bound text, from raw values, or from ready ObObjects. compareTo
 * orders items key by key so bounds can be sorted and searched. equals and hashCode follow the key
 * list.
 */
package com.veldevel.partition.metadata.desc;

import com.veldevel.partition.calculator.enums.ObObjType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Data;

@Data
public class ObPartItem implements Comparable<ObPartItem> {

    /**
     * point key or range high bound keys.
     */
    private final List<ObObject> keys;

    private long firstPartId;

    /**
     * @param partKeyTypes number of part keys
     */
    private ObPartItem(int partKeyTypes) {
        keys = new ArrayList<>(partKeyTypes);
    }

    /**
     * @param types       part key type list
     * @param parseString part highBounds string
     * @return ObPartItem
     * @throws IndexOutOfBoundsException types not match string information
     */
    public static ObPartItem getObPartItem(List<ObObjType> types, String parseString)
            throws IndexOutOfBoundsException {
        ObPartItem item = new ObPartItem(types.size());
        int index = 0;
        // Splits on every comma, then strips surrounding single quotes. For example, "'a',10" with
        // types [STRING, LONG] gives keys "a" and 10L. More bound strings than types throw
        // IndexOutOfBoundsException, while fewer leave a shorter item. A failed parse adds a null
        // key.
        String[] highBoundArray = parseString.split(",");
        for (String highBound : highBoundArray) {
            // may throw IndexOutOfBoundsException
            ObObjType obObjType = types.get(index++);
            String plainString = getPlainString(highBound);
            item.getKeys().add(ObObject.getObObject(obObjType, plainString));
        }
        return item;
    }

    public static ObPartItem getObPartItem(List<ObObjType> types, List<Object> highBoundArray)
            throws IndexOutOfBoundsException {
        ObPartItem item = new ObPartItem(types.size());
        int index = 0;
        for (Object highBound : highBoundArray) {
            // may throw IndexOutOfBoundsException
            ObObjType obObjType = types.get(index++);
            // convertToObObject may return null, and that null is still added as a key.
            item.getKeys().add(ObObject.convertToObObject(obObjType, highBound));
        }
        return item;
    }

    public static ObPartItem getObPartItem(ObObject o) {
        ObPartItem item = new ObPartItem(1);
        item.getKeys().add(o);
        return item;
    }

    public static ObPartItem getObPartItem(List<ObObject> objectList) {
        ObPartItem item = new ObPartItem(1);
        item.getKeys().addAll(objectList);
        return item;
    }

    private static String getPlainString(String str) {
        // Strips at most one leading and one trailing single quote, each checked on its own, so
        // "'x" becomes "x" and an empty string stays empty.
        int start = (str.length() > 0 && str.charAt(0) == '\'') ? 1 : 0;
        int end = (str.length() > 0 && str.charAt(str.length() - 1) == '\'') ? str.length() - 1 : str.length();
        return str.substring(start, end);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ObPartItem [ ");
        sb.append("hash: ").append(hashCode());
        sb.append(", keys: ").append(keys);
        return sb.append(" ]").toString();
    }

    @Override
    public int compareTo(ObPartItem other) {
        // Items with different key counts throw ClassCastException. Keys are compared in order and
        // the first difference decides: (1, 5) against (1, 7) returns the second keys' negative
        // result.
        if (keys.size() != other.keys.size()) {
            throw new ClassCastException("Size not equal. Keys: " + keys + ", Others: " + other.keys);
        }

        int flag = 0;
        int size = keys.size();
        for (int i = 0; i < size; i++) {
            ObObject obj1 = this.keys.get(i);
            ObObject obj2 = other.keys.get(i);
            flag = obj1.compareTo(obj2);
            if (flag != 0) {
                return flag;
            }
        }
        return 0;
    }

    @Override
    public int hashCode() {
        // Follows ObObject.equals, so keys match by type, value text and collation.
        return Objects.hash(getKeys());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (null == obj) return false;
        if (getClass() != obj.getClass()) return false;
        ObPartItem other = (ObPartItem) obj;
        return Objects.deepEquals(getKeys(), other.getKeys());
    }
}
