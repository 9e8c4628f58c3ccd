package com.veldevel.obtools.dbdiff.configure;

/**
 * Stand-in for the DDL conversion tool's global settings. The stand-in converter has none to set.
 */
public class Global {

    private Global() {}

    public static Global newInstance() {
        return new Global();
    }
}
