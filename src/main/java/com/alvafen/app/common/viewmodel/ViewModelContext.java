package com.alvafen.app.common.viewmodel;

/**
 * The screen a view model drives: the view model asks it to redraw after its data changed.
 */
public interface ViewModelContext {

    void refresh();
}
