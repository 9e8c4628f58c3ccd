/*
 * Implements the SUBSTR builtin on a single string argument. The start position is 1-based and the
 * length is optional; both are fields set by the constructors or setters. invoke passes the first
 * argument to substr. substr normalises the start through getStartPosition and resolves a negative
 * start against the end of the string. It then takes the rest of the string, or copies up to the
 * requested number of characters, stopping at the end. A start past the end, a start before the
 * beginning, or a length below 1 yields null.
 */
package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;

public class SubstrFunction extends AbstractBuiltinFunction {

    private Integer startPosition = 1;
    /**
     * null值表示子串从startPosition开始到字符串末尾，在使用之前需要判断，防止空指针异常
     */
    private Integer substringLength = null;

    /**
     * 不指定长度默认截取到字符串末尾 ，第一个字符为索引0
     *
     * @param startPosition
     */
    public SubstrFunction(int startPosition) {
        this.startPosition = startPosition;
    }

    /**
     * 指定长度，第一个字符为索引 0
     *
     * @param startPosition
     * @param substringLength
     */
    public SubstrFunction(int startPosition, int substringLength) {
        this.startPosition = startPosition;
        this.substringLength = substringLength;
    }

    @Override
    public String getName() {
        return SqlFunctions.SUBSTR.name();
    }


    /**
     * 仅能接收一个参数，如需修改，请增加对此方法的覆盖
     *
     * @param varargs
     * @return varargs == null || startPosition > value.length() ，返回null
     */
    @Override
    public String invoke(String... varargs) {
        // Only the first argument is read and any others are ignored; a null array gives null.
        return varargs == null ? null : substr(varargs[0]);
    }

    private String substr(String value) {
        if (value == null) {
            return null;
        }
        int length = value.length();
        int startPosition = getStartPosition();
        // A positive start counts from 1, so a start equal to the length still selects the last
        // character; only a start beyond the length returns null.
        if (startPosition > length) {
            return null;
        } else if (startPosition < 0) {
            // 从尾部算起 所以小于0
            startPosition += length;
            // A negative start counts back from the end: -2 on "hello" (length 5) becomes index 3,
            // giving "lo"; -6 becomes -1 and is rejected.
            if (startPosition < 0) {
                // 超出字符串头部
                return null;
            }
        } else {
            // Converts the 1-based start to a 0-based index, so start 2 on "hello" begins at 'e'.
            startPosition = startPosition - 1;
        }

        Integer substringLength = getSubstringLength();

        // 长度为null，子串去字符串末尾 substring
        if (substringLength == null) {
            return value.substring(startPosition);
        } else if (substringLength < 1) {
            // 长度小于1 返回 null
            return null;
        }

        // substring
        int endIndex = startPosition + substringLength;
        // Example: "hello" with start 2 and length 10 gives index 1 and endIndex 11, clamped to 5,
        // returning "ello".
        if (endIndex > length) {
            // 结束下标大于字符串长度，结束下标设为字符串末尾位置
            endIndex = length;
        }

        StringBuilder temp = new StringBuilder();
        for (int i = startPosition; i < endIndex; i++) {
            temp.append(value.charAt(i));
        }
        return temp.toString();
    }

    public Integer getStartPosition() {
        // A stored start of 0 is read as 1, so it behaves like start 1 and begins at the first
        // character.
        return (startPosition == 0) ? 1 : startPosition;
    }

    public void setStartPosition(Integer startPosition) {
        this.startPosition = startPosition;
    }

    public Integer getSubstringLength() {
        return substringLength;
    }

    public void setSubstringLength(Integer substringLength) {
        this.substringLength = substringLength;
    }

}
