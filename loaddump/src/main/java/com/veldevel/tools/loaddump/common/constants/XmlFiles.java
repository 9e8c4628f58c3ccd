/*
 * Lists relative paths to XML files, each without a leading slash and with forward slashes: seven
 * under meta/obmysql and six under meta/oboracle.
 */
package com.veldevel.tools.loaddump.common.constants;

/**
 * constants for metadata parser config xml file names
 *
 */
public final class XmlFiles {

    /**
     * Each file name is the constant name in lower case with the underscore dropped plus ".xml",
     * for example OBMYSQL_14X becomes obmysql14x.xml.
     */
    public static final String OBMYSQL_14X = "meta/obmysql/obmysql14x.xml";
    public static final String OBMYSQL_21X = "meta/obmysql/obmysql21x.xml";
    public static final String OBMYSQL_22X = "meta/obmysql/obmysql22x.xml";
    public static final String OBMYSQL_2271 = "meta/obmysql/obmysql2271.xml";
    public static final String OBMYSQL_3230 = "meta/obmysql/obmysql3230.xml";
    public static final String OBMYSQL_40X = "meta/obmysql/obmysql40x.xml";
    public static final String OBMYSQL_41X = "meta/obmysql/obmysql41x.xml";
    public static final String OBORACLE_21X = "meta/oboracle/oboracle21x.xml";
    public static final String OBORACLE_22X = "meta/oboracle/oboracle22x.xml";
    public static final String OBORACLE_2220 = "meta/oboracle/oboracle2220.xml";
    public static final String OBORACLE_2230 = "meta/oboracle/oboracle2230.xml";
    public static final String OBORACLE_40X = "meta/oboracle/oboracle40x.xml";
    public static final String OBORACLE_42X = "meta/oboracle/oboracle42x.xml";

    private XmlFiles() {}
}
