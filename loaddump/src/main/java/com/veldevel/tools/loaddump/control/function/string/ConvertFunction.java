/*
 * Re-encodes text between charsets: the input is turned into bytes with the source charset, and
 * those bytes are read back as the destination charset. Failures are logged and turned into null.
 */
package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function <code>CONVERT</code>
 */
public class ConvertFunction extends AbstractBuiltinFunction {

    private static final Logger log = LoggerFactory.getLogger(ConvertFunction.class);
    /**
     * Optional; if it is blank at call time it is replaced with the platform default charset name,
     * and that value stays in the field for later calls.
     */
    private String sourceCharset;
    private String destCharset;

    public ConvertFunction() {

    }

    public ConvertFunction(String destCharset) {
        this(null, destCharset);
    }

    public ConvertFunction(String sourceCharset, String destCharset) {
        this.sourceCharset = sourceCharset;
        this.destCharset = destCharset;
    }

    @Override
    public String getName() {
        return SqlFunctions.CONVERT.name();
    }

    @Override
    public String invoke(String... varargs) {
        if (varargs == null || varargs[0] == null) {
            return null;
        }
        // A destination charset is mandatory; without one the call only logs a warning and yields
        // null rather than throwing.
        if (StringUtils.isBlank(destCharset)) {
            log.warn("The required field dest charset cannot be null");
            return null;
        }
        if (StringUtils.isBlank(sourceCharset)) {
            sourceCharset = Charset.defaultCharset().displayName();
        }
        try {
            return new String(varargs[0].getBytes(sourceCharset), destCharset);
        } catch (Exception e) {
            log.error("Convert string failed: {} to {}. Error: {}", sourceCharset, destCharset,
                    ExceptionUtils.getRootCauseMessage(e));
            return null;
        }
    }

    public void setSourceCharset(String sourceCharset) {
        this.sourceCharset = sourceCharset;
    }

    public void setDestCharset(String destCharset) {
        this.destCharset = destCharset;
    }

}
