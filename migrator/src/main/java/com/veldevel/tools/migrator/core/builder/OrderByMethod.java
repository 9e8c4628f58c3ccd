package com.veldevel.tools.migrator.core.builder;

/**
 * Sort order of a built SELECT; ASC and DESC are printed into the SQL by name.
 */
public enum OrderByMethod {
    NOT_ORDER_BY,
    ASC,
    DESC
}
