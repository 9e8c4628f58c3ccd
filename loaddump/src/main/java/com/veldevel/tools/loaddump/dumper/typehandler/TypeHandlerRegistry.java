/*
 * Builds one fixed table of handlers when the class loads and answers lookups from it. One map is
 * keyed by JDBC type and the other by Java class, and each lookup returns the same handler object
 * every time.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import com.veldevel.tools.loaddump.jdbc.JdbcType;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The shared handlers of TypeHandlerFactory, by JDBC type and by Java type. The handlers hold no
 * state, so one instance of each serves every column.
 */
public final class TypeHandlerRegistry {

    /**
     * Created eagerly when the class is loaded, so getInstance only returns this field.
     */
    private static final TypeHandlerRegistry INSTANCE = new TypeHandlerRegistry();

    private final Map<JdbcType, TypeHandler<?>> jdbcTypeHandlerMap = new EnumMap<>(JdbcType.class);
    /**
     * Filled only in the constructor; no method here changes either map afterward.
     */
    private final Map<Class<?>, TypeHandler<?>> javaTypeHandlerMap = new HashMap<>();

    private TypeHandlerRegistry() {
        jdbcTypeHandlerMap.put(JdbcType.BIGINT, new LongTypeHandler());
        jdbcTypeHandlerMap.put(JdbcType.INTEGER, new IntegerTypeHandler());
        jdbcTypeHandlerMap.put(JdbcType.DOUBLE, new DoubleTypeHandler());
        jdbcTypeHandlerMap.put(JdbcType.DECIMAL, new BigDecimalTypeHandler());
        jdbcTypeHandlerMap.put(JdbcType.CHAR, new StringTypeHandler());
        jdbcTypeHandlerMap.put(JdbcType.NVARCHAR, new NStringTypeHandler());
        // CLOB and NCLOB share one handler instance, as CURSOR and OTHER share one below.
        ClobTypeHandler clobTypeHandler = new ClobTypeHandler();
        jdbcTypeHandlerMap.put(JdbcType.CLOB, clobTypeHandler);
        jdbcTypeHandlerMap.put(JdbcType.NCLOB, clobTypeHandler);
        ObjectTypeHandler objectTypeHandler = new ObjectTypeHandler();
        jdbcTypeHandlerMap.put(JdbcType.CURSOR, objectTypeHandler);
        jdbcTypeHandlerMap.put(JdbcType.OTHER, objectTypeHandler);
        // Time and Timestamp are found by Java class, not by JDBC type.
        javaTypeHandlerMap.put(Time.class, new SqlTimeTypeHandler());
        javaTypeHandlerMap.put(Timestamp.class, new SqlTimestampTypeHandler());
    }

    public static TypeHandlerRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Every JdbcType constant has an entry, so only a null type gives null here.
     */
    public TypeHandler<?> getTypeHandler(JdbcType jdbcType) {
        return jdbcTypeHandlerMap.get(jdbcType);
    }

    /**
     * Matches the exact class, so a subclass of Timestamp, or any other class, gives null.
     */
    public TypeHandler<?> getTypeHandler(Class<?> javaType) {
        return javaTypeHandlerMap.get(javaType);
    }
}
