/*
 * Gson adapter that writes enum constants named in UpperCamel as UPPER_UNDERSCORE strings in JSON
 * and reads them back the same way.
 */
package com.alvafen.persistence;

import com.google.common.base.CaseFormat;
import com.google.common.base.Enums;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class EnumUnderscoreToCamelAdapter implements JsonSerializer<Enum>, JsonDeserializer<Enum> {

	@Override
	public Enum deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
		// Only a plain enum Class is handled; any other type yields null. On reading, "ON_HOLD"
		// becomes "OnHold" before the lookup, and a name with no matching constant also gives
		// null.
		if(type instanceof Class) {
			Class clazz = (Class) type;

			if (clazz.isEnum()) {
				return (Enum) Enums.getIfPresent(clazz, CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, jsonElement.getAsString())).orNull();
			}
		}
		return null;
	}

	@Override
	public JsonElement serialize(Enum object, Type type, JsonSerializationContext context) {
		// Example: a constant named OnHold is written as "ON_HOLD".
		return new JsonPrimitive(CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, object.name()));
	}

}
