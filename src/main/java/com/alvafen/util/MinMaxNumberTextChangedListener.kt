/*
 * Keeps a numeric text field within min and max as the user types, clamping to a bound only when
 * no further digits could bring the value into range.
 */
package com.alvafen.util

import android.text.Editable
import android.text.TextWatcher

class MinMaxNumberTextChangedListener(val min: Int, val max: Int) : TextWatcher {
    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(editable: Editable?) {
        editable?.let {
          editable.toString().toIntOrNull()?.let {
              if(it < min && !canBecomeValid(it)){
                  editable.replace(0,editable.length, min.toString())
              } else if(it > max){
                  editable.replace(0,editable.length, max.toString())
              } else {}
          }
        }
    }

    /**
     * Widens the reachable range with each extra digit: with min 100, max 500 and value 3, the
     * ranges 3, 30–39 and 300–399 give true at the third step; zero and negatives return false.
     */
    private fun canBecomeValid(value: Int): Boolean {
        if (value <= 0) return false
        var low = value.toLong()
        var high = value.toLong()
        while (low <= max) {
            if (high >= min) return true
            low *= 10
            high = high * 10 + 9
        }
        return false
    }
}
