/*
 * Holds a WKT geometry string and an optional SRID, and renders them as an ST_GeomFromText SQL
 * call.
 */
package com.veldevel.tools.loaddump.common.model;

import com.veldevel.tools.loaddump.utils.StringUtils;

/**
 * Geo数据对象
 */
public class GeometryObject {

    private String WKT;
    private String SRID;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ST_GeomFromText('").append(WKT).append("'");
        // When StringUtils.isBlank reports the SRID blank, it is omitted, giving
        // ST_GeomFromText('POINT(1 2)'). With 4326 the result is ST_GeomFromText('POINT(1 2)',
        // 4326).
        if (!StringUtils.isBlank(SRID)) {
            sb.append(", ").append(SRID);
        }
        sb.append(")");
        return sb.toString();
    }

    public GeometryObject(String WKT, String SRID) {
        this.WKT = WKT;
        this.SRID = SRID;
    }

    public String getWKT() {
        return WKT;
    }

    public String getSRID() {
        return SRID;
    }
}
