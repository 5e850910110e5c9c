/*
 * Preset categories used to pick preset sources and defaults.
 */
package com.alvafen.app.common

enum class PresetType {ALL, CCT, RGB, RGBW, HSLCCT}
