/*
 * Lists the four actions that can be chosen for a dirty row.
 */
package com.veldevel.tools.migrator.common.configure;

public enum DirtyRowAction {
  RAISE_ERROR,

  SKIP,

  CHEAT_AS_NORMAL,

  REMIGRATE
}
