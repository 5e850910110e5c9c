/*
 * A controller configuration whose type is fixed to CREE_BACKLIGHT at construction. The overrides
 * only delegate to the parent class. The getIs and setIs methods wrap isOn, isToneOn, setOn and
 * setToneOn, so the on and tone states are also reachable under getIsOn, setIsOn, getIsToneOn and
 * setIsToneOn names.
 */
package com.alvafen.domain;

public class BacklightControllerConfiguration extends ControllerConfiguration{
    public BacklightControllerConfiguration() {
        super();
        setType(Type.CREE_BACKLIGHT);
    }
    @Override
    public long getBackgroundColor() {
        return super.getBackgroundColor();
    }
    @Override
    public int getBackgroundColorIndex() {
        return super.getBackgroundColorIndex();
    }
    @Override
    public int getIntensity() {
        return super.getIntensity();
    }
    /**
     * getIsOn and setIsOn read and write the same state as isOn and setOn, so either naming can be
     * used.
     */
    public boolean getIsOn() {
        return isOn();
    }
    public boolean getIsToneOn() {
        return isToneOn();
    }
    public void setBackgroundColor(int backgroundColor) {
        super.setBackgroundColor(backgroundColor);
    }
    @Override
    public void setBackgroundColorIndex(int backgroundColorIndex) {
        super.setBackgroundColorIndex(backgroundColorIndex);
    }
    @Override
    public void setIntensity(int intensity) {
        super.setIntensity(intensity);
    }
    public void setIsOn(boolean isOn) {
        setOn(isOn);
    }
    public void setIsToneOn(boolean isToneOn) {
        setToneOn(isToneOn);
    }
}
