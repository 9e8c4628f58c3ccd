/*
 * Identity function kept as one shared, stateless instance: newInstance always returns the same
 * object, and invoke hands back its first argument. A null argument array gives null, while an
 * empty array throws ArrayIndexOutOfBoundsException.
 */
package com.veldevel.tools.loaddump.control.function.none;

import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;

/**
 * Function <code>NONE</code> returns its input unchanged.
 */
public class NoneFunction extends AbstractBuiltinFunction {

    private static final NoneFunction SINGLETON = new NoneFunction();

    private NoneFunction() {}

    public static NoneFunction newInstance() {
        return SINGLETON;
    }

    @Override
    public String getName() {
        return SqlFunctions.NONE.name();
    }

    @Override
    public String invoke(String... varargs) {
        return varargs == null ? null : varargs[0];
    }
}
