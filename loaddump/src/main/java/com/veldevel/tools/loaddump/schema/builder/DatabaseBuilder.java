/*
 * Single-method contract that turns a Configure into a database model object.
 */
package com.veldevel.tools.loaddump.schema.builder;

import com.veldevel.tools.loaddump.configure.Configure;
import com.veldevel.tools.loaddump.schema.AbstractDatabase;

/**
 * Building an actual database object
 */
public interface DatabaseBuilder {

    AbstractDatabase build(Configure configure);

}
