package com.alvafen.util

import android.animation.ArgbEvaluator

/**
 * Extends ARGB evaluation to 3 values for e.g. three color gradient.
 * (The middle value will be reached at value = 0.5)
 *
 * @param value The value to evaluate (between 0.0 and 1.0) for animations.
 * @param startColor Start color. (for value = 0.0)
 * @param middleColor Middle color. (representing intermediate value for value = 0.5)
 * @param endColor End color. (for value = 1.0)
 */
class TripleArgbEvaluator {

    fun evaluate(value: Float, startColor: Int, middleColor: Int, endColor: Int): Int {
        val colorEvaluator = ArgbEvaluator()

        // Each half is rescaled to 0..1. For example, 0.25 gives 0.5 between start and middle,
        // 0.75 gives 0.5 between middle and end, and exactly 0.5 gives middleColor.
        return if (value < 0.5) {
            colorEvaluator.evaluate(value * 2, startColor, middleColor) as Int
        } else {
            colorEvaluator.evaluate((value - 0.5f) * 2, middleColor, endColor) as Int
        }
    }
}
