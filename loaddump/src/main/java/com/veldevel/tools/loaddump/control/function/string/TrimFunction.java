/*
 * Implements the TRIM builtin as one shared stateless instance handed out by newInstance; it
 * strips leading and trailing whitespace from the first argument.
 */
package com.veldevel.tools.loaddump.control.function.string;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.enums.SqlFunctions;

public class TrimFunction extends AbstractBuiltinFunction {

    private final static TrimFunction SINGLETON = new TrimFunction();

    private TrimFunction() {}

    public static TrimFunction newInstance() {
        return SINGLETON;
    }

    @Override
    public String getName() {
        return SqlFunctions.TRIM.name();
    }

    /**
     * 仅接收一个参数，需要修改函数定义，请增加对此方法的覆盖
     *
     * @param varargs
     * @return varargs == null
     */
    @Override
    public String invoke(String... varargs) {
        if (varargs == null) {
            return null;
        }
        // A null first value gives null and later arguments are ignored; String.trim removes only
        // characters up to U+0020, so other Unicode spaces remain.
        return varargs[0] == null ? null : varargs[0].trim();
    }

}
