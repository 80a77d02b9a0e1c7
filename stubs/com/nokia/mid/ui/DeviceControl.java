/*
 * Stand-in for the Nokia UI API's DeviceControl (not served by any registry). There is no
 * vibrator or backlight to drive here, so both calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }

    public static void setLights(int light, int level) {
    }
}
