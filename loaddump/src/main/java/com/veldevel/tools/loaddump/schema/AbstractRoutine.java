/*
 * Empty abstract class with no fields, methods, supertype or interfaces.
 */
package com.veldevel.tools.loaddump.schema;

public abstract class AbstractRoutine  {

}
