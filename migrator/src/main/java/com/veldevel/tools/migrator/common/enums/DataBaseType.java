/*
 * Database kinds; TableMeta treats ORACLE and OCEANBASE_ORACLE_MODE alike.
 */
package com.veldevel.tools.migrator.common.enums;

public enum DataBaseType {
    OCEANBASEV10,
    OCEANBASE_REMOTE_PROXY,
    MYSQL,
    ORACLE,
    OCEANBASE_ORACLE_MODE,
    UNKNOWN;
}
