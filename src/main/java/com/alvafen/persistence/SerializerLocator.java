/*
 * Maps a data class to its serializer singleton, which is obtained with the application instance
 * as its context.
 */
package com.alvafen.persistence;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.rating.AppData;
import com.alvafen.app.rating.AppDataSerializer_;
import com.alvafen.domain.Locations;
import com.alvafen.domain.User;
import com.alvafen.radar.Events;
import com.alvafen.radar.RadarSerializer_;
import com.alvafen.rest.Products;

import org.androidannotations.annotations.EBean;

@EBean
public class SerializerLocator {

	/**
	 * Matching uses equals on the exact Class, so a subclass of a listed type gets no serializer
	 * and any unlisted class returns null. For example, User.class yields the UserSerializer_
	 * singleton. The cast is unchecked, so it relies on each branch returning a serializer for the
	 * class it tests.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Serializer<T> getSerializerFor(Class<T> classe) {

		if(classe.equals(User.class)) {
			return (Serializer<T>) UserSerializer_.getInstance_(AviOnApplication.getInstance());
		} else if(classe.equals(Products.class)) {
			return (Serializer<T>) ProductsSerializer_.getInstance_(AviOnApplication.getInstance());
		} else if(classe.equals(Locations.class)) {
			return (Serializer<T>) LocationsSerializer_.getInstance_(AviOnApplication.getInstance());
		}else if(classe.equals(Events.class)) {
			return (Serializer<T>) RadarSerializer_.getInstance_(AviOnApplication.getInstance());
		}else if(classe.equals(AppVersionManager.AppVersion.class)) {
			return (Serializer<T>) AppVersionSerializer_.getInstance_(AviOnApplication.getInstance());
		}else if(classe.equals(AppData.class)) {
			return (Serializer<T>) AppDataSerializer_.getInstance_(AviOnApplication.getInstance());
		}

		return null;
	}
}
