/*
 * Implements the UPPER builtin through one shared stateless instance returned by newInstance; it
 * upper-cases the first argument.
 */
package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;

import java.util.Locale;

public class UpperFunction extends AbstractBuiltinFunction {

    private final static UpperFunction SINGLETON = new UpperFunction();

    private UpperFunction() {}

    public static UpperFunction newInstance() {
        return SINGLETON;
    }

    @Override
    public String getName() {
        return SqlFunctions.UPPER.name();
    }

    /**
     * 仅接收一个参数，需要修改函数定义，请增加对此方法的覆盖
     *
     * @param varargs
     * @return varargs == null
     */
    @Override
    public String invoke(String... varargs) {
        // A null array or null first value yields null; further arguments are ignored.
        if (varargs == null || varargs[0] == null) {
            return null;
        }
        // Case mapping follows the JVM default locale, so output can differ between machines;
        // under a Turkish locale "i" becomes a dotted capital I.
        return varargs[0].toUpperCase(Locale.getDefault());
    }
}
