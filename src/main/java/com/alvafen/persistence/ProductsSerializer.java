/*
 * Converts Products to and from JSON with Gson, considering only fields marked with @Expose.
 * Deserializing runs through two nested adapters: the outer one parses Products with a Gson that
 * routes each Product through ProductDeserializer, and that adapter then points every Firmware
 * back at the Product containing it. A fresh Gson is built on every call, so no parser state is
 * shared between calls.
 */
package com.alvafen.persistence;

import com.alvafen.domain.Firmware;
import com.alvafen.domain.Product;
import com.alvafen.rest.Products;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class ProductsSerializer implements Serializer<Products> {

	@Override
	public Products deserialize(final String serializedProducts) {
		final GsonBuilder gsonBuilder = new GsonBuilder(); 
		gsonBuilder.excludeFieldsWithoutExposeAnnotation();
		// The Products adapter makes nested Product objects reach ProductDeserializer; a null
		// input string skips parsing and returns null.
		gsonBuilder.registerTypeAdapter(Products.class, new ProductssObjectDeserializer());
		final Gson gson = gsonBuilder.create() ;
		return (serializedProducts != null) ?  gson.fromJson(serializedProducts, Products.class) : null;
	}

	@Override
	public String serialize(final Products products) {
		final GsonBuilder gsonBuilder = new GsonBuilder(); 
		gsonBuilder.excludeFieldsWithoutExposeAnnotation();
		// Serializing uses no custom adapter, so the output holds only the @Expose fields of
		// Products and what they contain.
		Gson gson = gsonBuilder.create() ;
		return gson.toJson(products);
	}

	private class ProductDeserializer implements JsonDeserializer<Product> {
		@Override
		public Product deserialize(final JsonElement jsonElement, final Type typeOfT, final JsonDeserializationContext context) {
			final GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.excludeFieldsWithoutExposeAnnotation();
			Gson gson = gsonBuilder.create() ;
			// This Gson has no Product adapter registered, so parsing Product here does not call
			// back into this method.
			Product product = gson.fromJson(jsonElement, Product.class);

			// getFirmwares() must return a non-null collection here, or the loop throws
			// NullPointerException.
			for(Firmware firmware : product.getFirmwares()) {
				firmware.setProduct(product);
			}

			return product;
		}
	}

	private class ProductssObjectDeserializer implements JsonDeserializer<Products> {
		@Override
		public Products deserialize(final JsonElement jsonElement, final Type typeOfT, final JsonDeserializationContext context) {
			final GsonBuilder gsonBuilder = new GsonBuilder(); 
			gsonBuilder.excludeFieldsWithoutExposeAnnotation();
			// Products is parsed with a new Gson that lacks the Products adapter, which keeps this
			// call from recursing into itself.
			gsonBuilder.registerTypeAdapter(Product.class, new ProductDeserializer());
			Gson gson = gsonBuilder.create() ;
			return gson.fromJson(jsonElement, Products.class);
		}
	}
}
