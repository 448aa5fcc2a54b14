package com.cmcm.multiaccount.upgrade.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonUtil {
    private static final Gson sGson = new Gson();

    /**
     * Fills a bean of the given class from JSON whose keys are the bean's field names. Returns
     * null for empty or malformed JSON.
     */
    public static <T> T parseObject(String json, Class<T> clazz) {
        try {
            return sGson.fromJson(json, clazz);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
