package com.alvafen.persistence;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes the @Expose fields of an object with a Gson of its own, which subclasses may extend, and
 * then lets them add properties of their own to the result. The own Gson does not know this
 * serializer, so writing does not recurse.
 */
public abstract class ExtendableSerializer<T> implements JsonSerializer<T> {

    @Override
    public JsonElement serialize(final T src, final Type typeOfSrc, final JsonSerializationContext context) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        extendBuilder(builder);
        JsonElement element = builder.create().toJsonTree(src);
        addExtraProperties(element, src, context);
        return element;
    }

    protected void extendBuilder(final GsonBuilder builder) {
    }

    protected abstract void addExtraProperties(JsonElement element, T object, JsonSerializationContext context);
}
