/*
 * Adds no members of its own beyond those of LifeCycle.
 */
package com.veldevel.tools.loaddump.reader;

import com.veldevel.tools.loaddump.base.LifeCycle;

public interface IReader extends LifeCycle {

}
