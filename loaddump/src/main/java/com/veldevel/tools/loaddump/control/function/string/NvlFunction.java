/*
 * Substitutes a fixed replacement for a null first argument and passes non-null values through
 * unchanged; a short hex form of the replacement is decoded first.
 */
package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.CodecUtils;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function <code>NVL</code> should receive a string and a replacement, return the given string if it is not null.
 * Otherwise it returns the replacement, decoded when it is a hex literal such as <code>0x0a</code>.
 */
public class NvlFunction extends AbstractBuiltinFunction {

    private static final Logger log = LoggerFactory.getLogger(NvlFunction.class);

    /**
     * Length of the hex form: the two-character prefix plus two digits.
     */
    private static final int DEFAULT_HEX_LEN = 4;
    private static final String DEFAULT_HEX_PREFIX = "0x";
    private final String replacement;

    public NvlFunction(String replacement) {
        this.replacement = replacement;
    }

    @Override
    public String getName() {
        return SqlFunctions.NVL.name();
    }

    @Override
    public String invoke(String... varargs) {
        if (varargs == null) {
            return null;
        }
        if (varargs[0] == null) {
            String replacer = replacement;
            if (replacer == null) {
                return null;
            }
            // The hex test runs on a trimmed, lower-cased copy, so " 0X41 " qualifies as "0x41",
            // and the two characters after the prefix go to CodecUtils.decodeHex.
            replacer = replacer.trim().toLowerCase(Locale.getDefault());
            if (replacer.length() == DEFAULT_HEX_LEN && replacer.startsWith(DEFAULT_HEX_PREFIX)) {
                try {
                    return new String(CodecUtils.decodeHex(replacer.substring(2)));
                } catch (Exception e) {
                    log.error("Decode {} failed. Error: {}", replacer, ExceptionUtils.getRootCauseMessage(e));
                    // On a decode failure the trimmed, lower-cased form is returned, not the
                    // replacement as configured.
                    return replacer;
                }
            } else {
                // A replacement that is not in hex form is returned exactly as configured, without
                // trimming.
                return replacement;
            }
        }
        return varargs[0];
    }

}
