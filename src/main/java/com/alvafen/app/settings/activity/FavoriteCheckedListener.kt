/*
 * Passes each favorite switch change to the view model's setFavorite by posting it to the
 * activity's favoritesThrottler instead of calling it directly.
 */
package com.alvafen.app.settings.activity

import android.widget.CompoundButton

class FavoriteCheckedListener(private val activity: OperableItemSettingsActivity) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        activity.favoritesThrottler.post(Runnable { activity.viewModel.setFavorite(isChecked) })
    }
}
