/*
 * Empty abstract base that adds no members to AbstractSqlFunction.
 */
package com.veldevel.tools.loaddump.function;

public abstract class AbstractBuiltinFunction extends AbstractSqlFunction {

}
