// Stand-in for the spinner-wheel fork's adapter scroll listener (antistatic.spinnerwheel): told when the user scrolls a wheel to another item.
package antistatic.spinnerwheel;

public interface OnScrollChangedListener {
    void onScrollChanged();
}
