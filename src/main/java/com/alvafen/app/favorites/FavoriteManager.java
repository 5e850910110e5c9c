/*
 * Keeps the list of favorites held by a Location: it adds, looks up, removes and renumbers
 * entries, and resolves them back to the location's operable items. Positions start at 1, and each
 * new favorite gets one more than the highest position present, as computed by
 * getFavoriteNextPosition. Lookups build a probe Favorite from an item id and rely on Favorite's
 * equality through contains or equals, then return or remove the stored instance. The Location's
 * favorites collection is changed in place, and adding or renumbering also writes the chosen
 * position back onto the OperableItem.
 */
package com.alvafen.app.favorites;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Favorite;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class FavoriteManager {
	
	private static String TAG = "FavoriteManager";
	private final int FAV_INITIAL_POSITION = 1;
	
	/**
	 * Returns one past the highest stored position, or FAV_INITIAL_POSITION when the list is empty
	 * or every position is below 1. For example, positions 1, 4, 2 step lastFav to 2, then 5, and
	 * the final 2 leaves it at 5.
	 */
	private int getFavoriteNextPosition(Location location) {
		int lastFav = FAV_INITIAL_POSITION;
		Iterator<Favorite> favIterator = location.getFavorites().iterator();
		while (favIterator.hasNext()) {			
			Favorite fav = favIterator.next();
			if (lastFav <= fav.getPosition() )
				lastFav = fav.getPosition()+1;	
		}
		
		return lastFav;
	}
	
	/**
	 * Returns the assigned position, or -1 without changing anything when an equal favorite is
	 * already stored.
	 */
	public int addFavorite(Location location, OperableItem operableItem) {
		// add in the last position available 
		int lastFav  = getFavoriteNextPosition(location);		
		Favorite newFav = new Favorite(lastFav, operableItem.getAviId());
		if (!location.getFavorites().contains(newFav)) {
			AviOnLogger.d(TAG, "add favorite on pos.: " + lastFav);
			location.getFavorites().add(newFav);
			// The position is written to the item only on a real add, so a duplicate leaves the
			// item untouched.
			operableItem.setFavoritePosition(lastFav);
		} else {
			lastFav = -1;
		}
		
		return lastFav;
	}
	
	/**
	 * Stores the favorite with the position it already carries; unlike the other overload it picks
	 * no position and touches no item, and a duplicate is silently ignored.
	 */
	public void addFavorite(Location location, Favorite favorite) {
		if (!location.getFavorites().contains(favorite)) {
			AviOnLogger.d(TAG, "add favorite on pos.: " + favorite.getPosition());
			location.getFavorites().add(favorite);
		} 
	}
	
	public void updatePositions(Location location, Collection<OperableItem> operableItems) {
		AviOnLogger.d(TAG, "updatePositions to operable favorite items");
		// Clearing first makes each getFavoriteNextPosition call see only the entries added in
		// this loop, so items are numbered 1, 2, 3 in the collection's iteration order.
		location.getFavorites().clear();
		
		for( OperableItem operableItem: operableItems) {
			int lastFav  = getFavoriteNextPosition(location);
			location.getFavorites().add(new Favorite(lastFav, operableItem.getAviId()));
			operableItem.setFavoritePosition(lastFav);
		}
		
	}
	
	public Optional<Favorite> getFavorite(Location location, Favorite favorite) {
		Optional<Favorite> result = Optional.absent();
		// Iterates a copy of the favorites and returns the stored instance equal to the probe, not
		// the probe itself, so callers can remove it or read its fields.
		for (Favorite tmpFav : Lists.newArrayList(location.getFavorites())) {
			if (favorite.equals(tmpFav)) {
				result = Optional.of(tmpFav);
				break;
			}
		}
		return result;
	}
	
	public Optional<Favorite> getFavorite(Location location, OperableItem operableItem) {
		final Favorite favorite = new Favorite(operableItem.getAviId());
		return getFavorite(location, favorite);
	}
		
	public boolean isFavorite(Location location, OperableItem operableItem) {
		final Favorite favorite = new Favorite(operableItem.getAviId());
		if (location.getFavorites().contains(favorite))
			return true;
		else return false;
	}
	
	public boolean isFavorite(Location location, Long operableItemId) {
		// A null id throws NullPointerException when it is unboxed here.
		final Favorite favorite = new Favorite(operableItemId.longValue());
		if (location.getFavorites().contains(favorite))
			return true;
		else return false;
	}
	
	public void removeFavorite(Location location, Favorite favorite) {
		if (location.getFavorites().contains(favorite)) {
			// contains has just matched, so get() relies on the copied-list search using the same
			// equality and finding the entry.
			location.getFavorites().remove(getFavorite(location, favorite).get());
			AviOnLogger.d(TAG, "remove favorite ok");
		}
	}
	
	public void removeFavorite(Location location, OperableItem operableItem) {
		// The lookup runs twice, and the second lookup is reached only when the first found a
		// match.
		if (getFavorite(location, operableItem).isPresent())
			this.removeFavorite(location, getFavorite(location, operableItem).get());
	}
	
	
	/**
	 * Keeps the order of the favorites and skips any favorite whose id the location no longer
	 * resolves to an item.
	 */
	public List<OperableItem> getFavoriteOperableItems(Location location) {
		List<OperableItem> lResult = Lists.newArrayList();
		for (Favorite favorite : Lists.newArrayList(location.getFavorites())) {			
			Optional<OperableItem> operableItem = location.findAllOperableItem(favorite.getOperableItemId());
			if (operableItem.isPresent())
				lResult.add(operableItem.get());
		}
		
		return lResult;
	}
}
