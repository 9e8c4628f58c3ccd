/*
 * Declares a class with no fields, constructors or methods of its own.
 */
package com.veldevel.tools.loaddump.divider;

public class ParquetFileDivider {
}
