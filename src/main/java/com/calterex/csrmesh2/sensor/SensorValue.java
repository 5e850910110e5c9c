/*
 * SensorValue pairs a sensor type with an integer reading and keeps each reading within the byte
 * width that a shared static table gives its type. The two-argument constructor stores the type
 * and then passes the reading to setValue, which looks up that width and rejects any bit above it.
 * The one-argument constructor stores only the type, and the temperature subclasses then call
 * setValue with their encoded reading. Parcelling writes the type's ordinal and then the value,
 * and the Parcel constructor reads them back in the same order.
 */
package com.calterex.csrmesh2.sensor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class SensorValue implements Parcelable {
	/**
	 * Widths in bytes, filled once by the static block below and read by sizeOf, getSize and
	 * setValue. Only types with an entry here can be sized or given a value; UNUSED_TYPE has no
	 * entry.
	 */
	static HashMap<SensorType, Byte> sizes = new HashMap<SensorType, Byte>();
	private SensorType type;
	/**
	 * Holds the reading as raw bits within the type's width. It stays 0 until setValue runs when
	 * the object is built with the type-only constructor.
	 */
	private int value;
	
	/**
	 * The supported sensor types.
	 */
	public enum SensorType {
	    /**
	     * Parcels carry a constant's ordinal position, so inserting or reordering constants
	     * changes how an existing parcel decodes.
	     */
	    UNUSED_TYPE,
	    INTERNAL_AIR_TEMPERATURE,
	    EXTERNAL_AIR_TEMPERATURE,
	    DESIRED_AIR_TEMPERATURE,
	    INTERNAL_HUMIDITY,
	    EXTERNAL_HUMIDITY,
	    EXTERNAL_DEWPOINT,
	    INTERNAL_DOOR,
	    EXTERNAL_DOOR,
	    INTERNAL_WINDOW,
	    EXTERNAL_WINDOW,
	    SOLAR_ENERGY,
	    NUMBER_OF_ACTIVATIONS,
	    FRIDGE_TEMPERATURE,
	    DESIRED_FRIDGE_TEMPERATURE,
	    FREEZER_TEMPERATURE,
	    DESIRED_FREEZER_TEMPERATURE,
	    OVEN_TEMPERATURE,
	    DESIRED_OVEN_TEMPERATURE,
	    SEAT_OCCUPIED,
	    WASHING_MACHINE_STATE,
	    DISH_WASHER_STATE,
	    CLOTHES_DRYER_STATE,
	    TOASTER_STATE,
	    CARBON_DIOXIDE,
	    CARBON_MONOXIDE,
	    SMOKE,
	    WATER_LEVEL,
	    HOT_WATER_TEMPERATURE,
	    COLD_WATER_TEMPERATURE,
	    DESIRED_WATER_TEMPERATURE,
	    COOKER_HOB_BACK_LEFT_STATE,
	    DESIRED_COOKER_HOB_BACK_LEFT_STATE,
	    COOKER_HOB_FRONT_LEFT_STATE,
	    DESIRED_COOKER_HOB_FRONT_LEFT_STATE,
	    COOKER_HOB_BACK_MIDDLE_STATE,
	    DESIRED_COOKER_HOB_BACK_MIDDLE_STATE,
	    COOKER_HOB_FRONT_MIDDLE_STATE,
	    DESIRED_COOKER_HOB_FRONT_MIDDLE_STATE,
	    COOKER_HOB_BACK_RIGHT_STATE,
	    DESIRED_COOKER_HOB_BACK_RIGHT_STATE,
	    COOKER_HOB_FRONT_RIGHT_STATE,
	    DESIRED_COOKER_HOB_FRONT_RIGHT_STATE,
	    DESIRED_WAKEUP_ALARM_TIME,
	    DESIRED_SECOND_WAKEUP_ALARM_TIME,
	    PASSIVE_INFRARED_STATE,
	    WATER_FLOWING,
	    DESIRED_WATER_FLOW,
	    AUDIO_LEVEL,
	    DESIRED_AUDIO_LEVEL,
	    FAN_SPEED,
	    DESIRED_FAN_SPEED,
	    WIND_SPEED,
	    WIND_SPEED_GUST,
	    WIND_DIRECTION,
	    WIND_DIRECTION_GUST,
	    RAIN_FALL_LAST_HOUR,
	    RAIN_FALL_TODAY,
	    BAROMETRIC_PRESSURE,
	    SOIL_TEMPERATURE,
	    SOIL_MOISTURE,
	    WINDOW_COVER_POSITION,
	    DESIRED_WINDOW_COVER_POSITION,
	    GENERIC_1_BYTE,
	    GENERIC_2_BYTE
	}
	
	static {
		sizes.put(SensorType.INTERNAL_AIR_TEMPERATURE, (byte) 2);
		sizes.put(SensorType.EXTERNAL_AIR_TEMPERATURE, (byte) 2);
		sizes.put(SensorType.DESIRED_AIR_TEMPERATURE, (byte) 2);
		sizes.put(SensorType.INTERNAL_DOOR, (byte) 1);
		sizes.put(SensorType.EXTERNAL_DOOR, (byte) 1);
		sizes.put(SensorType.INTERNAL_WINDOW, (byte) 1);
		sizes.put(SensorType.EXTERNAL_WINDOW, (byte) 1);
		sizes.put(SensorType.SOLAR_ENERGY, (byte) 2);
		sizes.put(SensorType.FAN_SPEED, (byte) 1);
		sizes.put(SensorType.DESIRED_FAN_SPEED, (byte) 1);
		sizes.put(SensorType.NUMBER_OF_ACTIVATIONS, (byte) 2);
		sizes.put(SensorType.FRIDGE_TEMPERATURE, (byte) 2);
		sizes.put(SensorType.DESIRED_FRIDGE_TEMPERATURE, (byte) 2);
		sizes.put(SensorType.FREEZER_TEMPERATURE, (byte) 2);
		sizes.put(SensorType.DESIRED_FREEZER_TEMPERATURE, (byte) 2);
		sizes.put(SensorType.OVEN_TEMPERATURE, (byte) 2);
		sizes.put(SensorType.DESIRED_OVEN_TEMPERATURE, (byte) 2);
		sizes.put(SensorType.SEAT_OCCUPIED, (byte) 1);
		sizes.put(SensorType.WASHING_MACHINE_STATE, (byte) 1);
		sizes.put(SensorType.DISH_WASHER_STATE, (byte) 1);
		sizes.put(SensorType.CLOTHES_DRYER_STATE, (byte) 1);
		sizes.put(SensorType.TOASTER_STATE, (byte) 1);
		sizes.put(SensorType.CARBON_DIOXIDE, (byte) 2);
		sizes.put(SensorType.CARBON_MONOXIDE, (byte) 2);
		sizes.put(SensorType.SMOKE, (byte) 2);
		sizes.put(SensorType.WATER_LEVEL, (byte) 1);
		sizes.put(SensorType.HOT_WATER_TEMPERATURE, (byte) 2);
		sizes.put(SensorType.COLD_WATER_TEMPERATURE, (byte) 2);
		sizes.put(SensorType.DESIRED_WATER_TEMPERATURE, (byte) 2);
		sizes.put(SensorType.COOKER_HOB_BACK_LEFT_STATE, (byte) 1);
		sizes.put(SensorType.DESIRED_COOKER_HOB_BACK_LEFT_STATE, (byte) 1);
		sizes.put(SensorType.COOKER_HOB_FRONT_LEFT_STATE, (byte) 1);
		sizes.put(SensorType.DESIRED_COOKER_HOB_FRONT_LEFT_STATE, (byte) 1);
		sizes.put(SensorType.COOKER_HOB_BACK_MIDDLE_STATE, (byte) 1);
		sizes.put(SensorType.DESIRED_COOKER_HOB_BACK_MIDDLE_STATE, (byte) 1);
		sizes.put(SensorType.COOKER_HOB_FRONT_MIDDLE_STATE, (byte) 1);
		sizes.put(SensorType.DESIRED_COOKER_HOB_FRONT_MIDDLE_STATE, (byte) 1);
		sizes.put(SensorType.COOKER_HOB_BACK_RIGHT_STATE, (byte) 1);
		sizes.put(SensorType.DESIRED_COOKER_HOB_BACK_RIGHT_STATE, (byte) 1);
		sizes.put(SensorType.COOKER_HOB_FRONT_RIGHT_STATE, (byte) 1);
		sizes.put(SensorType.DESIRED_COOKER_HOB_FRONT_RIGHT_STATE, (byte) 1);
		sizes.put(SensorType.DESIRED_WAKEUP_ALARM_TIME, (byte) 2);
		sizes.put(SensorType.DESIRED_SECOND_WAKEUP_ALARM_TIME, (byte) 2);
		sizes.put(SensorType.PASSIVE_INFRARED_STATE, (byte) 1);
		sizes.put(SensorType.WATER_FLOWING, (byte) 2);
		sizes.put(SensorType.DESIRED_WATER_FLOW, (byte) 2);
		sizes.put(SensorType.AUDIO_LEVEL, (byte) 1);
		sizes.put(SensorType.DESIRED_AUDIO_LEVEL, (byte) 1);
		sizes.put(SensorType.INTERNAL_HUMIDITY, (byte) 1);
		sizes.put(SensorType.EXTERNAL_HUMIDITY, (byte) 1);
		sizes.put(SensorType.WIND_DIRECTION, (byte) 1);
		sizes.put(SensorType.WIND_DIRECTION_GUST, (byte) 1);
		sizes.put(SensorType.BAROMETRIC_PRESSURE, (byte) 2);
		sizes.put(SensorType.SOIL_TEMPERATURE, (byte) 2);
		sizes.put(SensorType.RAIN_FALL_TODAY, (byte) 2);
		sizes.put(SensorType.RAIN_FALL_LAST_HOUR, (byte) 2);
		sizes.put(SensorType.SOIL_MOISTURE, (byte) 1);
		sizes.put(SensorType.WIND_SPEED, (byte) 2);
		sizes.put(SensorType.WIND_SPEED_GUST, (byte) 2);
		sizes.put(SensorType.EXTERNAL_DEWPOINT, (byte) 2);
		sizes.put(SensorType.WINDOW_COVER_POSITION, (byte) 1);
	    sizes.put(SensorType.DESIRED_WINDOW_COVER_POSITION, (byte) 1);
		sizes.put(SensorType.GENERIC_1_BYTE, (byte) 1);
		sizes.put(SensorType.GENERIC_2_BYTE, (byte) 2);
	}
	
	/**
	 * Build a SensorValue.
	 * @param type The Sensor type of the value.
	 * @param value The value of the sensor.
	 */
	public SensorValue(SensorType type, int value) {
		if (type == null) {
			throw new IllegalArgumentException("The type cannot be null.");
		}
		
		this.type = type;
			
		// The type must be assigned before this call, because setValue needs the type to find the
		// allowed width.
		setValue(value);
	}

    /**
     * Build a SensorValue.
     */
	public SensorValue(SensorType type){
	    if (type == null) {
            throw new IllegalArgumentException("The type cannot be null.");
        }
        
        // The value is left at its default of 0, so the caller or subclass is expected to call
        // setValue next.
        this.type = type;
    }	

	/**
	 * Build a SensorValue from a Parcel.
	 * @param parcel The Parcel from which to build the SensorValue.
	 */
	public SensorValue(Parcel parcel) {
		// Reads follow the order used by writeToParcel: ordinal first, then value. This path
		// assigns the field directly, so the width check in setValue does not run. An ordinal
		// outside the enum's range makes the array lookup throw.
		type = SensorType.values()[parcel.readInt()];
		value = parcel.readInt();
	}

	public static int sizeOf(SensorType type) {
		// The stored Byte is unboxed to byte and then widened to int for the return.
		return sizes.get(type);
	}
	
	public byte getSize() {
		return sizes.get(type);
	}
	
	/**
	 * Set the value, rejecting values that do not fit in the byte size of the type.
	 */
	public void setValue(int value) {
		// The width is 1 or 2 for every entry in the table.
		byte size = sizes.get(type);
		// Shifting -1 left by the width in bits gives a mask of every bit above the allowed range,
		// and any overlap with the value rejects it. For width 1 the mask is 0xFFFFFF00, so 255
		// passes while 256 and -1 fail. For width 2 the mask is 0xFFFF0000, so 688 passes. A
		// negative reading must first be masked to its width, as the temperature subclasses do
		// with & 0xFFFF.
		if (((-1 << (size * 8)) & value) != 0) {
			throw new IllegalArgumentException(
					"Value is out of range for type. " + 
			        type.toString() + " is " + size + " bytes.");
		}
		
		this.value = value;
	}
	
	/** {@inheritDoc} */
	@Override
	public int describeContents() {
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The order of these two writes must match the reads in the Parcel constructor.
		parcel.writeInt(type.ordinal());
		parcel.writeInt(value);		
	}
	
	/**
	 * Used to rebuild sensor values from Parcels.
	 */
	public static final Parcelable.Creator<SensorValue> CREATOR =
			new Parcelable.Creator<SensorValue>() {
		@Override
		public SensorValue createFromParcel(Parcel in) {
			// Every object is rebuilt as a base SensorValue, whatever subclass was written, with
			// its type and value restored from the parcel.
			return new SensorValue(in);
		}

		@Override
		public SensorValue[] newArray(int size) {
			return new SensorValue[size];
		}
	};
}
