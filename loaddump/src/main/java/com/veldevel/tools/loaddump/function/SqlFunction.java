/*
 * Contract for a named function that maps string arguments to one string result.
 */
package com.veldevel.tools.loaddump.function;

public interface SqlFunction {

    public String getName();

    public String invoke(String... varargs);

}
