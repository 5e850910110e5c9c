/*
 * Converts Events to and from JSON with Gson, including only fields marked with Gson's Expose
 * annotation.
 */
package com.alvafen.radar;

import com.alvafen.persistence.Serializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class RadarSerializer implements Serializer<Events> {

    @Override
    public Events deserialize(String s) {
        GsonBuilder b = new GsonBuilder();
        b.excludeFieldsWithoutExposeAnnotation();
        Gson gson = b.create();

        // A null input gives a null Events rather than an exception; a new Gson is built on every
        // call.
        return s != null ? gson.fromJson(s, Events.class) : null;
    }

    @Override
    public String serialize(Events t) {
        GsonBuilder b = new GsonBuilder();
        b.excludeFieldsWithoutExposeAnnotation();
        Gson gson = b.create();
        return gson.toJson(t);
    }

}
