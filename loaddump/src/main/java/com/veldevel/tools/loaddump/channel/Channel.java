/*
 * Declares an empty interface that asks no methods of implementing types.
 */
package com.veldevel.tools.loaddump.channel;

public interface Channel {
}
