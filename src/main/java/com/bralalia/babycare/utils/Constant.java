package com.bralalia.babycare.utils;

/**
 * Shared values. Each array holds the value for °C at index 0 and for °F at index 1, so it is
 * read with App.temperatureFormat as the index.
 */
public class Constant {

    // Chart values of the six body positions, drawn on the temperature scale. MyMarkerView maps
    // the °C values 32, 34, ... 42 to the position icons 1 to 6.
    public static final int[] POS_RIGHT = {32, 90};
    public static final int[] POS_LEFT = {34, 93};
    public static final int[] POS_LIE = {36, 97};
    public static final int[] POS_LYING = {38, 100};
    public static final int[] POS_SIT = {40, 104};
    public static final int[] POS_DOWN = {42, 108};

    // Chart range; both limits are the same points in either unit, so the axes line up.
    public static final float[] TEMP_MAX = {43.0f, 109.4f};
    public static final float[] TEMP_MIN = {31.0f, 87.8f};
    // Normal body temperature line.
    public static final float[] TEMP_NOR = {37.0f, 98.6f};
    // Default alarm temperature for a new account.
    public static final float[] WANING_TEMP_DEF = {38.0f, 100.4f};

    private Constant() {
    }
}
