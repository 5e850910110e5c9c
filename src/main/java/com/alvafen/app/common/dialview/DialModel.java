/*
 * Holds the dial's selection state and leaves the mapping between indices and items to subclasses.
 * The state is a start and an end index, where null means unset, plus an on/off mode and sunrise
 * and sunset markers. DialControl writes the selection through select, setFrom and setTo, which
 * wrap the index by the item count, tell the listener, and redraw the attached view. setView must
 * be called before any method that invalidates the view.
 */
package com.alvafen.app.common.dialview;

import android.view.animation.Animation;

import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.SunsetSunriseType;

/**
 * Abstract model to be used with {@link com.alvafen.app.common.dialview.DialView}.
 * Implementations should override the abstract methods of this class.
 */
public abstract class DialModel<M> {

    /**
     * These fields are package-private so that DialControl can read them directly.
     */
    Integer selectedFrom;
    Integer selectedTo;

    private Schedule.OnOffMode onOffMode;
    private DialView view;
    private DialSelectionListener<M> listener;

    private SunsetSunriseType sunrise = SunsetSunriseType.NONE;
    private SunsetSunriseType sunset = SunsetSunriseType.NONE;

    /**
     * Reports the items at both ends with the current sunrise and sunset markers; it does nothing
     * while no listener is set.
     */
    void onSelectionChange() {
        if (listener != null) {
            listener.onDialSelection(itemAt(selectedFrom), itemAt(selectedTo), sunrise, sunset);
        }
    }


    protected abstract int getItemsCount();

    protected abstract int getMainItemsCount();

    /**
     * @param index index to convert
     * @return main index equivalent to index provided
     */
    protected abstract int mainIndex(int index);

    /**
     * Return the index for an item
     * @param item subject item
     * @return index for item provided
     */
    protected abstract int indexFor(M item);

    /**
     * Display the item in the model
     * @param item subject item
     * @return display value for given item
     */
    protected abstract String displayItem(M item);

    /**
     * @param item subject item
     * @return true if item provided falls within bounds of current model (possible selection)
     */
    protected abstract boolean isInRange(M item);

    protected abstract M itemAt(int index);


    protected abstract M mainItemAt(int index);

    boolean hasFrom() {
        return selectedFrom != null;
    }

    boolean hasTo() {
        return selectedTo != null;
    }

    /**
     * Only the display strings "6" and "12" count as special.
     */
    boolean isSpecialItem(String displayItem) {
        switch (displayItem) {
            case "6":
            case "12":
                return true;
            default:
                return false;
        }
    }

    boolean indexIsInRange(int i) {
        return isInRange(itemAt(i));
    }

    String displayItemAt(int i) {
        M item = itemAt(i);
        return displayItem(item);
    }

    public Animation randomAnimation(int fromIndex, int toIndex) {
        return view.makeDialAnimation(fromIndex, toIndex);
    }

    public void clearSelection() {
        this.selectedFrom = null;
        this.selectedTo = null;
        view.invalidate();
    }

    /**
     * Unlike clearSelection, this also resets the mode to ON.
     */
    public void clearSelectionForOnOff() {
        this.selectedFrom = null;
        this.selectedTo = null;
        this.onOffMode = Schedule.OnOffMode.ON;
        view.invalidate();
    }

    public void initSelection(M initialFrom, M initialTo){
        this.selectedFrom = indexFor(initialFrom);
        this.selectedTo = indexFor(initialTo);
        view.invalidate();
    }

    /**
     * The first call sets the start without telling the listener; a later call with a different
     * index sets the end and notifies it. Once both ends are set, or when the index equals the
     * start, the call returns without redrawing. With 48 items, select(50) stores 2.
     */
    void select(int i) {
        // Java's remainder keeps the sign, so a negative index stays negative.
        i = i % getItemsCount();
        if (!hasFrom()) {
            selectedFrom = i;
        } else if (!hasTo() && i != selectedFrom) {
            selectedTo = i;
            onSelectionChange();
        } else {
            return;
        }
        view.invalidate();
    }

    void selectMain(int i) {
        i = mainIndex(i);
        select(i);
    }

    void setFrom(int i) {
        // Unlike select, this always notifies the listener, even when the end is still unset.
        i = i % getItemsCount();
        selectedFrom = i;
        onSelectionChange();
        view.invalidate();
    }

    public Integer getFrom() {
        return selectedFrom;
    }

    public Integer getTo() {
        return selectedTo;
    }

    void setTo(int i) {
        i = i % getItemsCount();
        selectedTo = i;
        onSelectionChange();
        view.invalidate();
    }

    void setView(DialView view) {
        this.view = view;
    }

    public void setOnDialSelectionListener(DialSelectionListener<M> listener) {
        this.listener = listener;
    }

    public Schedule.OnOffMode getOnOffMode() {
        return this.onOffMode;
    }

    /**
     * Sets the on off mode.
     * @param onOffMode
     */
    public void setOnOffMode(Schedule.OnOffMode onOffMode) {
        this.onOffMode = onOffMode;
    }

    public boolean isSunrise() {
        // A null marker counts the same as NONE.
        return sunrise != null && !sunrise.equals(SunsetSunriseType.NONE);
    }

    public boolean isSunset() {
        return sunset != null && !sunset.equals(SunsetSunriseType.NONE);
    }

    /**
     * These fixed indices are compared against the selected ends in DialControl to decide whether
     * to keep the sunrise and sunset markers.
     */
    public int getSunriseFromIndex() {
        return 120;
    }

    public int getSunriseToIndex() {
        return 24;
    }

    public int getSunsetIndex() {
        return 72;
    }

    public void setSunrise(SunsetSunriseType sunrise) {
        this.sunrise = sunrise;
    }

    public void setSunset(SunsetSunriseType sunset) {
        this.sunset = sunset;
    }

    public void reDraw(){
        view.invalidate();
    }

    public interface DialSelectionListener<M> {

        void onDialSelection(M from, M to, SunsetSunriseType sunriseType, SunsetSunriseType sunsetType);
    }
}
