/*
 * Collects styling choices through chained setters, then applies them to a SearchView in format().
 * The field and icons are found inside the SearchView by looking up framework ids by name at run
 * time; any view that is not found is skipped. A setting left at 0 is not applied, so format()
 * only changes what was set, and it can be called on several SearchViews.
 */
package com.alvafen.utilities.misc;

import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

/**
 * Styles a SearchView: its background, its search icon and its text colour.
 */
public class SearchViewFormatter {

    /**
     * Resource ids; 0 means not set.
     */
    private int searchBackgroundResource;
    private int searchIconResource;
    /**
     * Whether the icon replaces the hint icon inside the field.
     */
    private boolean searchIconInside;
    /**
     * Whether the icon replaces the button shown when the view is collapsed.
     */
    private boolean searchIconOutside;
    private int searchTextColorResource;

    public SearchViewFormatter setSearchBackGroundResource(int resource) {
        this.searchBackgroundResource = resource;
        return this;
    }

    /**
     * The icon shown inside the field as a hint, and on the collapsed view's button.
     */
    public SearchViewFormatter setSearchIconResource(int resource, boolean inside, boolean outside) {
        this.searchIconResource = resource;
        this.searchIconInside = inside;
        this.searchIconOutside = outside;
        return this;
    }

    public SearchViewFormatter setSearchTextColorResource(int resource) {
        this.searchTextColorResource = resource;
        return this;
    }

    public void format(SearchView searchView) {
        if (searchBackgroundResource != 0) {
            searchView.setBackgroundResource(searchBackgroundResource);
        }
        // getIdentifier returns 0 when no such id exists; findViewById then finds nothing and the
        // null check below skips the step.
        int textId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView text = searchView.findViewById(textId);
        if (text != null && searchTextColorResource != 0) {
            // The colour resource is resolved to a colour value through the view's context before
            // it is applied.
            text.setTextColor(searchView.getContext().getColor(searchTextColorResource));
        }
        // Both placements share one icon resource and are each chosen by their own flag.
        if (searchIconResource != 0) {
            if (searchIconInside) {
                int magId = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
                ImageView magIcon = searchView.findViewById(magId);
                if (magIcon != null) {
                    magIcon.setImageResource(searchIconResource);
                }
            }
            if (searchIconOutside) {
                int buttonId = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
                ImageView button = searchView.findViewById(buttonId);
                if (button != null) {
                    button.setImageResource(searchIconResource);
                }
            }
        }
    }
}
