/*
 * Controller configuration whose type is set to MC_WONG_SENSOR on construction; every accessor
 * override passes straight through to ControllerConfiguration.
 */
package com.alvafen.domain;

public class SensorControllerConfiguration extends ControllerConfiguration{
	
	public SensorControllerConfiguration() {
		
		setType(Type.MC_WONG_SENSOR);
		
	}
	
	/**
	 * The overrides add no checks or conversions, so delays, dimming levels and sensitivity behave
	 * exactly as in the parent class.
	 */
	@Override
	public int getFinalDelay() {
		return super.getFinalDelay();
	}

	@Override
	public void setFinalDelay(int finalDelay) {
		super.setFinalDelay(finalDelay);
	}

	@Override
	public int getInitialDelay() {
		return super.getInitialDelay();
	}

	@Override
	public void setInitialDelay(int initialDelay) {
		super.setInitialDelay(initialDelay);
	}

	@Override
	public int getFinalDimming() {
		return super.getFinalDimming();
	}

	@Override
	public void setFinalDimming(int finalDimming) {
		super.setFinalDimming(finalDimming);
	}

	@Override
	public int getInitialDimming() {
		return super.getInitialDimming();
	}

	@Override
	public void setInitialDimming(int initialDimming) {
		super.setInitialDimming(initialDimming);
	}

	@Override
	public int getSensitivity() {
		return super.getSensitivity();
	}

	@Override
	public void setSensitivity(int sensitivity) {
		super.setSensitivity(sensitivity);
	}

}
