/*
 * Converts User to and from JSON with Gson, limited to fields marked with @Expose. Both directions
 * register the same Date and Capability adapters, so values are written and read through the same
 * converters. A null input string deserializes to null.
 */
package com.alvafen.persistence;

import com.alvafen.domain.Capability;
import com.alvafen.domain.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class UserSerializer implements Serializer<User> {

	@Override
	public User deserialize(final String serializedUser) {
		final GsonBuilder gsonBuilder = new GsonBuilder(); 
		gsonBuilder.excludeFieldsWithoutExposeAnnotation();
		gsonBuilder.registerTypeAdapter(Date.class, new DefaultDateTypeAdapter());
		gsonBuilder.registerTypeAdapter(Capability.class, new EnumUnderscoreToCamelAdapter());
		Gson gson = gsonBuilder.create();
		
		return (serializedUser != null) ? gson.fromJson(serializedUser, User.class) : null;
	}

	@Override
	public String serialize(final User user) {
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.excludeFieldsWithoutExposeAnnotation();
		gsonBuilder.registerTypeAdapter(Date.class, new DefaultDateTypeAdapter());
		gsonBuilder.registerTypeAdapter(Capability.class, new EnumUnderscoreToCamelAdapter());
		Gson gson = gsonBuilder.create() ;
		
		return gson.toJson(user);
	}
}
