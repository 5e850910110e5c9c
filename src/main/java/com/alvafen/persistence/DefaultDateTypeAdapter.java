/*
 * Converts java.util.Date to and from JSON strings in one fixed pattern, acting as both Gson
 * serializer and deserializer.
 */
package com.alvafen.persistence;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes dates in the server's format, e.g. "2030-01-01T00:00:00+0000".
 */
public class DefaultDateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * Z is a numeric offset without a colon, such as +0000 or -0500.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * A new instance on each call means no formatter state is shared, which matters because
     * SimpleDateFormat is not thread-safe; Locale.US keeps the digits ASCII whatever the device
     * locale.
     */
    private DateFormat format() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US);
    }

    @Override
    public JsonElement serialize(final Date src, final Type typeOfSrc, final JsonSerializationContext context) {
        // Written in the device's default time zone, with that zone's offset.
        return new JsonPrimitive(format().format(src));
    }

    @Override
    public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
        try {
            return format().parse(json.getAsString());
        } catch (ParseException e) {
            // The text that could not be parsed becomes the exception message.
            throw new JsonParseException(json.getAsString(), e);
        }
    }
}
