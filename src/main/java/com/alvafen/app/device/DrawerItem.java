/*
 * Holds the display state of one drawer row: name, icon, selection, optional switch, divider
 * flags, enabled and unread marks. Instances come only from DrawerItemBuilder, whose fields are
 * copied in by the private constructor. After that, only the selected and switch-active flags can
 * change.
 */
package com.alvafen.app.device;

public class DrawerItem {
    private String itemName;
    private int itemIconId;
    private boolean selected;
    private boolean hasSwitch;
    private boolean isSwitchActive;
    private boolean topDividerEnabled;
    private boolean bottomDividerEnabled;
    private boolean itemEnabled;
    private boolean isUnread;

    public int getItemIconId() {
        return itemIconId;
    }

    public String getItemName() {
        return itemName;
    }

    public boolean isBottomDividerEnabled() {
        return bottomDividerEnabled;
    }

    public boolean isHasSwitch() {
        return hasSwitch;
    }

    public boolean isItemEnabled() {
        return itemEnabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isSwitchActive() {
        return isSwitchActive;
    }

    public boolean isTopDividerEnabled() {
        return topDividerEnabled;
    }

    public boolean isUnread() {
        return isUnread;
    }

    /**
     * These two are the only setters, so selection and switch state are the only fields that can
     * change after build.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSwitchActive(boolean switchActive) {
        isSwitchActive = switchActive;
    }

    /**
     * Copies every value, so later calls on the same builder do not affect an item already built.
     */
    private DrawerItem(DrawerItemBuilder builder) {
        this.itemName = builder.itemName;
        this.itemIconId = builder.itemIconId;
        this.selected = builder.selected;
        this.hasSwitch = builder.hasSwitch;
        this.isSwitchActive = builder.isSwitchActive;
        this.topDividerEnabled = builder.topDividerEnabled;
        this.bottomDividerEnabled = builder.bottomDividerEnabled;
        this.itemEnabled = builder.itemEnabled;
        this.isUnread = builder.isUnread;
    }

    /**
     * Every flag defaults to false except itemEnabled, which starts true, and the constructor
     * requires name and icon. Example: a builder given a name and icon, then selected(true),
     * builds an item that is selected and enabled, with no switch, dividers or unread mark.
     */
    public static class DrawerItemBuilder {
        private String itemName;
        private int itemIconId;
        private boolean selected = false;
        private boolean hasSwitch = false;
        private boolean isSwitchActive = false;
        private boolean topDividerEnabled = false;
        private boolean bottomDividerEnabled = false;
        private boolean itemEnabled = true;
        private boolean isUnread = false;

        public DrawerItemBuilder(String itemName, int itemIconId) {
            this.itemName = itemName;
            this.itemIconId = itemIconId;
        }

        /**
         * Setters return the builder itself so calls can be chained before build.
         */
        public DrawerItemBuilder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public DrawerItemBuilder bottomDividerEnabled(boolean bottomDividerEnabled) {
            this.bottomDividerEnabled = bottomDividerEnabled;
            return this;
        }

        public DrawerItem build() {
            return new DrawerItem(this);
        }

        public DrawerItemBuilder hasSwitch(boolean hasSwitch) {
            this.hasSwitch = hasSwitch;
            return this;
        }

        public DrawerItemBuilder isSwitchActive(boolean isSwitchActive) {
            this.isSwitchActive = isSwitchActive;
            return this;
        }

        public DrawerItemBuilder topDividerEnabled(boolean topDividerEnabled) {
            this.topDividerEnabled = topDividerEnabled;
            return this;
        }

        public DrawerItemBuilder itemEnabled(boolean itemEnabled) {
            this.itemEnabled = itemEnabled;
            return this;
        }

        public DrawerItemBuilder isUnread(boolean isUnread) {
            this.isUnread = isUnread;
            return this;
        }
    }
}
