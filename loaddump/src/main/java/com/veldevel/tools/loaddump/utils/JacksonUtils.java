/*
 * Serializes any object to a JSON string through one shared Jackson mapper and turns Jackson's
 * checked processing error into an unchecked IllegalStateException.
 */
package com.veldevel.tools.loaddump.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * JSON 工具类
 */
public final class JacksonUtils {

    /**
     * With empty-bean failure turned off, an object with no serializable properties is written as
     * {} instead of throwing.
     */
    private static final ObjectMapper MAPPER =
            new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private JacksonUtils() {}

    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Serialize to json failed. Class: " + value.getClass().getName(), e);
        }
    }
}
