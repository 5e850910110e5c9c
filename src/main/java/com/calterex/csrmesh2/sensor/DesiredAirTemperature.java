package com.calterex.csrmesh2.sensor;

public final class DesiredAirTemperature extends SensorValue {
    public static double scale = 32 * 1.0;
	
	public DesiredAirTemperature(float degreesC) {
		super(SensorType.DESIRED_AIR_TEMPERATURE);
		// Stored in 1/32 degree steps, so 21.5 becomes 688. Negative degrees are stored as 16-bit two's complement.
		setValue(((short) ((double) degreesC * scale)) & 0xFFFF);
		
	}
}
