/*
 * Stores one object of a given class as JSON text in SecureStore, keyed by the class's toString()
 * value. Each call gets its Serializer from SerializerLocator by class. load() also reads two
 * older storage places and copies what it finds into SecureStore.
 */
package com.alvafen.persistence;

import com.alvafen.util.SecureStore;
import com.alvafen.util.SharedPreferencesUtils;

public abstract class Manager<T> {

    private Class<T> clazz;

    protected Manager(final Class<T> clazz) {
        this.clazz = clazz;
    }

    /**
     * Save the managed object.
     *
     * @param object object to save.
     */
    public synchronized void save(final T object) {
        // The key is Class.toString(), e.g. "class com.alvafen.rest.Products". Renaming or moving
        // the class changes the key, and stored data is no longer found.
        String key = this.clazz.toString();
        // Only save is synchronized, so concurrent saves of the same class run one after another,
        // while load is not guarded.
        Serializer<T> serializer = SerializerLocator.getSerializerFor(clazz);
        final String serializedObject = serializer.serialize(object);
        SecureStore.Companion.save(key, serializedObject);
    }

    /**
     * Load the managed object.
     *
     * @return loaded object.
     */
    public T load() {
        final String key = clazz.toString();
        if (SecureStore.Companion.hasSecureData(key)) {
            String secureJSONData = SecureStore.Companion.load(key);
            Serializer<T> serializer = SerializerLocator.getSerializerFor(clazz);
            return serializer.deserialize(secureJSONData);

        } else if (SecureStore.Companion.hasOldSecureData(key)) {
            String secureJSONData = SecureStore.Companion.load(key);
            if (secureJSONData != null) {
                SecureStore.Companion.save(key, secureJSONData);
            }
            Serializer<T> serializer = SerializerLocator.getSerializerFor(clazz);
            return serializer.deserialize(secureJSONData);

        } else {
            // Last fallback reads SharedPreferences. Any value found is copied into SecureStore,
            // and the text, null or not, is handed to the serializer.
            final String preferencesJSONData = SharedPreferencesUtils.loadPreference(key);
            if (preferencesJSONData != null) {
                SecureStore.Companion.save(key, preferencesJSONData);

            }
            Serializer<T> serializer = SerializerLocator.getSerializerFor(clazz);
            return serializer.deserialize(preferencesJSONData);
        }
    }

    public void remove() {
        // Only the SecureStore entry is cleared; a SharedPreferences copy under the same key is
        // left in place.
        SecureStore.Companion.remove(clazz.toString());
    }
}
