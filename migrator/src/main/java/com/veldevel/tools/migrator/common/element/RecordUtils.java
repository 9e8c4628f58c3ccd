/*
 * Declares RecordUtils, a class with no fields or methods of its own.
 */
package com.veldevel.tools.migrator.common.element;

public class RecordUtils {
}
