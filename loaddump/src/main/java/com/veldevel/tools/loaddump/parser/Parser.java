package com.veldevel.tools.loaddump.parser;

/**
 * The parser processes a resource of object(SQL/Record)
 *
 *
 */
public interface Parser<T> extends AutoCloseable {

    /**
     * Whether the parser already closed
     *
     * @return {@code true} yes, {@code false} no
     */
    boolean isClosed();


}
