/*
 * JSON converter for Spring REST calls, backed by one shared Gson that writes nulls explicitly and
 * uses custom adapters for Date and Capability values. Every converter instance is given this same
 * Gson.
 */
package com.alvafen.rest;

import com.alvafen.domain.Capability;
import com.alvafen.persistence.DefaultDateTypeAdapter;
import com.alvafen.persistence.EnumUnderscoreToCamelAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import org.springframework.http.converter.json.GsonHttpMessageConverter;

public class AvionHttpMessageConverter extends GsonHttpMessageConverter {

    private static Gson DEFAULT_GSON;

    public AvionHttpMessageConverter() {
        super();
        setGson(getDefaultGson());
    }

    public static Gson getDefaultGson() {
        // Built on the first call and kept in the static field; later calls reuse it.
        if (DEFAULT_GSON == null) {
            // With serializeNulls, null fields are written as JSON null instead of being left out.
            GsonBuilder builder = new GsonBuilder().serializeNulls();
            builder.registerTypeAdapter(Date.class, new DefaultDateTypeAdapter());
            builder.registerTypeAdapter(Capability.class, new EnumUnderscoreToCamelAdapter());
            DEFAULT_GSON = builder.create();
        }
        return DEFAULT_GSON;
    }
}
