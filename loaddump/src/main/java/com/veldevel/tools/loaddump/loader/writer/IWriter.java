/*
 * Marker interface with no members, implemented by the loader writers.
 */
package com.veldevel.tools.loaddump.loader.writer;

public interface IWriter {
}
