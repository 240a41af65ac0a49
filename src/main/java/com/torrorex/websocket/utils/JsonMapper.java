/*
 * Static JSON helpers backed by one private, lenient ObjectMapper that is configured once in a
 * static block. Each conversion wraps any failure in an unchecked RuntimeException, with the
 * original as its cause.
 */
package com.torrorex.websocket.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonMapper extends ObjectMapper {

    private static final Logger log = LoggerFactory.getLogger(JsonMapper.class);

    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        // When parsing, single quotes and unquoted field names are accepted and unknown properties
        // are ignored. When writing, empty beans become {}, dates become numeric timestamps and
        // null fields are left out.
        mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
                .configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true)
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
                .enable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    public static String objectToJson(Object o) {
        try {
            return mapper.writeValueAsString(o);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <T> T jsonToObject(String json, Class<T> bean) {
        try {
            return mapper.readValue(json, bean);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <T> List<T> jsonToList(String json, Class<T> bean) {
        // A plain Class cannot carry List's element type, so List<bean> is built first. For
        // Foo.class, a JSON array then becomes a List of Foo instead of a List of maps.
        JavaType javaType = mapper.getTypeFactory().constructParametricType(List.class, bean);
        try {
            return mapper.readValue(json, javaType);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
