package com.alvafen.persistence;

/**
 * Turns a stored object into text and back.
 */
public interface Serializer<T> {

    String serialize(T object);

    T deserialize(String serialized);
}
