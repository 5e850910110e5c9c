/*
 * Immutable result holding three integers: backlight color, dimming value and tone. It is filled
 * only through the nested builder, whose chained setters can be called in any order before
 * build().
 */
package com.alvafen.app.ble.response;

public class CreeBacklightMessageResponse extends MessageResponse {

    private int backlightColor;
    private int dimmingValue;
    private int tone;

    public int getBacklightColor() {
        return backlightColor;
    }

    public int getDimmingValue() {
        return dimmingValue;
    }

    public int getTone() {
        return tone;
    }

    /**
     * The constructor copies the builder's private fields; a value whose setter was never called
     * stays at int's default of zero.
     */
    public CreeBacklightMessageResponse(CreeBacklightMessageBuilder creeBacklightMessageBuilder) {
        backlightColor = creeBacklightMessageBuilder.backlightColor;
        tone = creeBacklightMessageBuilder.tone;
        dimmingValue = creeBacklightMessageBuilder.dimmingValue;
    }

    public static class CreeBacklightMessageBuilder{
        private int backlightColor;
        private int dimmingValue;
        private int tone;

        public CreeBacklightMessageBuilder backlightColor(int value){
            backlightColor = value;
            return this;
        }

        public CreeBacklightMessageBuilder tone(int value){
            tone = value;
            return this;
        }

        public CreeBacklightMessageBuilder dimmingValue(int value){
            dimmingValue =  value;
            return this;
        }

        /**
         * Each call creates a new response from the builder's current values, so one builder can
         * produce several snapshots.
         */
        public CreeBacklightMessageResponse build(){
            return new CreeBacklightMessageResponse(this);
        }
    }
}
