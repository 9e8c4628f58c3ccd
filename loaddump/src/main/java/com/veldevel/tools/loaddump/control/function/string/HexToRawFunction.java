/*
 * Decodes hexadecimal text into a string through one shared, stateless instance. invoke strips a
 * leading lowercase "0x", turns each pair of hex digits into a byte and reads the bytes as UTF-8.
 * A null first argument gives null. An odd length or a non-hex character throws
 * IllegalArgumentException, whose message shows at most 100 characters of the input.
 */
package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * `hex2raw(expr)`
 * 输入为十六进制字符串，转换为RAW类型(大对象类型)
 */
public class HexToRawFunction extends AbstractBuiltinFunction {

    private static final HexToRawFunction SINGLETON = new HexToRawFunction();

    private HexToRawFunction() {}

    public static HexToRawFunction newInstance() {
        return SINGLETON;
    }

    @Override
    public String getName() {
        return SqlFunctions.HEX_TO_RAW.name();
    }

    @Override
    public String invoke(String... varargs) {
        if (varargs[0] == null) {
            return null;
        }
        String val = varargs[0];
        try {
            // Only the lowercase prefix is removed; "0X" stays in the text and then fails
            // decoding.
            val = StringUtils.removeStart(val, "0x");
            byte[] arr = Hex.decodeHex(val.toCharArray());
            // Byte sequences that are not valid UTF-8 become replacement characters rather than
            // raising an error.
            return new String(arr, StandardCharsets.UTF_8);
        } catch (DecoderException e) {
            throw new IllegalArgumentException("Invalid hexadecimal string: " + StringUtils.abbreviate(varargs[0], 100)
                    + ". Error: " + e.getMessage());
        }
    }
}
