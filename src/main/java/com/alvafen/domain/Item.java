/*
 * Abstract base for listed items (groups, devices, controllers, RABs, scenes) that carries a
 * display name, picture references, a last-seen timestamp, a lost flag, a location and a set of
 * state observers. Subclasses supply the type tag and a default name; the tag and getAviId()
 * together form the ItemLocator that identifies an item. getChanges compares the item against an
 * earlier copy to report a new name or thumbnail, and getLastSeen turns the timestamp into a
 * relative text label.
 */
package com.alvafen.domain;

import android.util.SparseArray;

import com.alvafen.app.changes.ChangesObservable;
import com.alvafen.util.DateUtils;
import com.alvafen.util.StringUtils;
import com.google.common.collect.Maps;
import com.google.gson.annotations.Expose;

import java.util.Map;

public abstract class Item extends Entity implements ChangesObservable, ItemStateObservable {

    public enum Tag {
        GROUP,
        DEVICE,
        CONTROLLER,
        RAB,
        SCENE
    }

    public static final long UNKNOWN_ID = -1L;

    public static final float IMAGE_ON_ALPHA_VALUE = 1.0f;
    public static final float IMAGE_OFF_ALPHA_VALUE = 0.4f;

    /**
     * Milliseconds timestamp; UNKNOWN_ID (-1) means never seen, and getLastSeen treats any
     * negative value as unknown.
     */
    @Expose
    protected long lastSeen = UNKNOWN_ID;

    @Expose
    protected boolean lost = false;

    @Expose
    protected String name;

    @Expose
    protected String pictureID;

    @Expose
    private String pictureLastUpdate;

    @Expose
    private String pictureURL;
    @Expose
    private boolean isPictureUploaded;

    private Location location;

    /**
     * Created by initialize(), which the constructor calls; the key is the observer's class hash,
     * so there is one observer per class.
     */
    protected SparseArray<ItemStateObserver> stateObservers;

    /* Constructors */

    public Item(long id) {
        super(id);
        initialize();
    }

    private boolean isValidName(String name) {
        // Rejects null, empty and the literal text "null".
        return name != null && name.length() > 0 && !name.equals("null");
    }

    public void addStateObserver(ItemStateObserver itemStateObserver) {
        // A second observer of the same class replaces the first rather than being added alongside
        // it.
        stateObservers.put(itemStateObserver.getClass().hashCode(), itemStateObserver);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public Map<String, Object> getChanges(ChangesObservable changesObservable) {
        Map<String, Object> changes = Maps.newHashMap();
        if (changesObservable != null) {
            Item originalItem = (Item) changesObservable;

            if (!(originalItem.getName() == null) && !originalItem.getName().equals(getName())) {
                changes.put("name", name);
            }
            if ((!(originalItem.getPictureID() == null))
                    && (!originalItem.getPictureID().equals(getPictureID()))) {
                changes.put("thumbnail", pictureID);
            }
        }
        return changes;
    }

    public String getIdentifier() {
        return getLocator().toString();
    }

    public String getLastSeen() {
        // Unknown timestamps give "n/a", with a marker character added for users holding the
        // DEVELOPER capability.
        if (lastSeen < 0L) {
            String result = "n/a";

            Credentials credentials = User.getInstance().getCredentials();
            if (credentials == null) {
                return result;
            }

            if (User.getInstance().getCredentials().hasCapability(Capability.DEVELOPER)) {
                result = result + " \u2753";
            }
            return result;
        }

        // Elapsed milliseconds become whole seconds: above 3600 is "long ago", 61 to 3600 gives
        // whole minutes (125 s gives "2min ago"), 0 gives "just now", and anything else, including
        // a negative value from a future timestamp, gives "Ns ago".
        int seconds = (int) ((DateUtils.get().now().getTime() - lastSeen) / 1000);
        Credentials credentials = User.getInstance().getCredentials();
        if (seconds > 3600) {
            String result = "long ago";
            if (credentials != null && credentials.hasCapability(Capability.DEVELOPER)) {
                result = result + " \uD83D\uDCA4";
            }
            return result;
        } else if (seconds > 60) {
            String result = seconds / 60 + "min ago";
            if (credentials != null && credentials.hasCapability(Capability.DEVELOPER)) {
                result = result + " \uD83D\uDD57";
            }
            return result;
        } else if (seconds == 0) {
            String result = "just now";

            if (credentials != null && credentials.hasCapability(Capability.DEVELOPER)) {
                result = result + " \u2705";
            }
            return result;
        } else {
            String result = seconds + "s ago";

            if (credentials != null && credentials.hasCapability(Capability.DEVELOPER)) {
                result = result + " \uD83D\uDC4D";
            }
            return result;
        }
    }

    public long getLastSeenRaw() {
        return lastSeen;
    }

    public Location getLocation() {
        return location;
    }

    public ItemLocator getLocator() {
        return new ItemLocator(getTypeTag(), getAviId());
    }

    public long getMeshAviId() {
        return getAviId();
    }

    public String getName() {
        // Invalid or missing names fall back to the subclass's default name.
        return hasValidName() ? name : makeDefaultName();
    }

    public String getPicture() {
        // Prefers pictureID, then pictureURL. A hardware item with neither returns its product's
        // picture URL. Otherwise the chosen value is returned only if it contains "storage", so an
        // ID such as "abc" falls back to pictureURL.
        String pic = null;

        if (getPictureID() != null && !getPictureID().isEmpty()) {
            pic = getPictureID();
        } else {
            pic = getPictureURL();
        }

        if (this instanceof HardwareDescriptorable
                && (pic == null || pic.isEmpty())) {

            HardwareDescriptorable hd = (HardwareDescriptorable) this;

            if (hd.getHardwareDescriptor().getProduct() != null) {
                return hd.getHardwareDescriptor().getProduct().getPictureURL();
            }
        }

        if ((pic != null) && (pic.contains("storage"))) {
            return pic;
        } else {
            return getPictureURL();
        }
    }

    public String getPictureID() {
        return pictureID;
    }

    public String getPictureLastUpdate() {
        return pictureLastUpdate;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    protected boolean hasValidName() {
        return isValidName(name);
    }

    /**
     * Public and resets the observers, so calling it again drops every registered observer.
     */
    public void initialize() {
        this.stateObservers = new SparseArray<>();
        this.isPictureUploaded = true;
    }

    public boolean isPictureDownloaded() {
        boolean result = false;
        // True when there is no URL to fetch, or when both a URL and an ID are set.
        if (StringUtils.isNullOrEmpty(pictureURL)) {
            result = true;
        } else {
            if (!StringUtils.isNullOrEmpty(pictureURL) && !StringUtils.isNullOrEmpty(pictureID)) {
                result = true;
            }
        }
        return result;
    }

    public boolean isPictureUploaded() {
        return isPictureUploaded;
    }

    public void notifyStateChange() {
        ItemStateObserver observer;

        // Iterates by index over the live array, so observers added or removed inside
        // onStateChanged shift the remaining positions.
        for (int i = 0; i < stateObservers.size(); i++) {
            observer = stateObservers.valueAt(i);
            observer.onStateChanged(this);
        }
    }

    public void removeStateObserver(ItemStateObserver itemStateObserver) {
        int index = stateObservers.indexOfValue(itemStateObserver);
        if (index >= 0) {
            stateObservers.removeAt(index);
        }
    }

    public void setLastSeen() {
        this.lastSeen = DateUtils.get().now().getTime();
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setName(String newName) {
        // Invalid names are ignored without error, so a name cannot be cleared through this
        // setter.
        if (isValidName(newName)) {
            name = newName;
        }
    }

    public void setPictureID(String pictureID) {
        this.pictureID = pictureID;
    }

    public void setPictureLastUpdate(String pictureLastUpdate) {
        this.pictureLastUpdate = pictureLastUpdate;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    public void setPictureUploaded(boolean pictureUploaded) {
        isPictureUploaded = pictureUploaded;
    }

    @Override
    public String toString() {
        // Checks only for null, so an empty or "null" name is returned as-is, unlike getName().
        return (name == null) ? makeDefaultName() : name;
    }

    /* ******************************************** */
    /* Abstract Methods */
    /* ******************************************** */

    public abstract Tag getTypeTag();

    public abstract boolean isHardwareDescriptorable();

    protected abstract String makeDefaultName();
}
