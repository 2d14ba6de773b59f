package com.example.mylibrary.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Gson conversions. toObject takes a Class or a TypeToken's type and returns null for null or
 * empty text.
 */
public class JsonUtil {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T toObject(String json, Type type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return GSON.fromJson(json, type);
    }
}
