/*
 * Immutable result with five integer settings: two timer values, one sensitivity and two dimming
 * values. It is built only through the nested builder, whose chained setters may be called in any
 * order before build().
 */
package com.alvafen.app.ble.response;

public class SensorMessageResponse extends MessageResponse {
    private int timerValue1;
    private int timerValue2;
    private int sensitivity;
    private int dimmingValue1;
    private int dimmingValue2;


    /**
     * The constructor copies the builder's private fields directly. Any field whose setter was not
     * called stays at zero, so zero cannot be told apart from "not set".
     */
    public SensorMessageResponse(SensorMessageBuilder sensorMessageBuilder) {
        timerValue1 = sensorMessageBuilder.timerValue1;
        timerValue2 = sensorMessageBuilder.timerValue2;
        sensitivity = sensorMessageBuilder.sensitivity;
        dimmingValue1 = sensorMessageBuilder.dimmingValue1;
        dimmingValue2 = sensorMessageBuilder.dimmingValue2;
    }

    public int getDimmingValue1() {
        return dimmingValue1;
    }

    public int getDimmingValue2() {
        return dimmingValue2;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public int getTimerValue1() {
        return timerValue1;
    }

    public int getTimerValue2() {
        return timerValue2;
    }

    /**
     * The builder's fields mirror the response one for one, and each setter overwrites its
     * previous value and returns this for chaining.
     */
    public static class SensorMessageBuilder{

        private int timerValue1;
        private int timerValue2;
        private int sensitivity;
        private int dimmingValue1;
        private int dimmingValue2;


        public SensorMessageBuilder timerValue1(int value){
            timerValue1 = value;
            return this;
        }
        public SensorMessageBuilder timerValue2(int value){
            timerValue2 = value;
            return this;
        }
        public SensorMessageBuilder sensitivity(int value){
            sensitivity = value;
            return this;
        }
        public SensorMessageBuilder dimmingValue1(int value){
            dimmingValue1 = value;
            return this;
        }
        public SensorMessageBuilder dimmingValue2(int value){
            dimmingValue2 = value;
            return this;
        }


        /**
         * Each call builds a new response from the current values, so later setter calls do not
         * change responses already built.
         */
        public SensorMessageResponse build(){
            return new SensorMessageResponse(this);
        }
    }
}
