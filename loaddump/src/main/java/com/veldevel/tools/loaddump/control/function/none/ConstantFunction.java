package com.veldevel.tools.loaddump.control.function.none;

import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;

/**
 * Function <code>CONSTANT</code> returns its constant, whatever the input; the constant may be null.
 */
public class ConstantFunction extends AbstractBuiltinFunction {

    private final String constant;

    public ConstantFunction(String constant) {
        this.constant = constant;
    }

    @Override
    public String getName() {
        return SqlFunctions.CONSTANT.name();
    }

    @Override
    public String invoke(String... varargs) {
        // The arguments are never read, so even a null or empty array returns the constant.
        return constant;
    }
}
