package com.alvafen.domain.schedule;

/**
 * Which end of a schedule range a sunrise or sunset is tied to.
 */
public enum SunsetSunriseType {
    START, END, NONE
}
