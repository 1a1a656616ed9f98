package com.sydelix.phone.common;

import com.google.gson.Gson;

/**
 * The one Gson instance that turns the server's replies and the saved numbers into objects and back.
 */
public class GsonImpl {
    private static final GsonImpl INSTANCE = new GsonImpl();
    private final Gson gson = new Gson();

    public static GsonImpl get() {
        return INSTANCE;
    }

    public <T> T toObject(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
