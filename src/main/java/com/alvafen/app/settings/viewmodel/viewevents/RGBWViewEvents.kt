package com.alvafen.app.settings.viewmodel.viewevents

interface RGBWViewEvents: ViewEvents {
    fun onAnyRGBWValuesChange(hasValueChanged: Boolean, isDragging: Boolean)
}
