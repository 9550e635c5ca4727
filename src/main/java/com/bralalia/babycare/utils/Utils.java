package com.bralalia.babycare.utils;

/**
 * Temperature conversions. Results are rounded to one decimal because screens print the float
 * as it is, e.g. 37.0 °C gives 98.6 °F.
 */
public class Utils {

    private Utils() {
    }

    public static float celsiusToFahrenheit(float celsius) {
        return Math.round((celsius * 9f / 5f + 32f) * 10) / 10f;
    }

    public static float fahrenheitToCelsius(float fahrenheit) {
        return Math.round((fahrenheit - 32f) * 5f / 9f * 10) / 10f;
    }
}
