package com.veldevel.tools.loaddump.dumper.typehandler;

/**
 * Root of the type handlers; T is the Java type a handler reads a column into.
 */
public abstract class AbstractTypeReference<T> {
}
