/*
 * Stand-in for the phone's Nokia UI API when the MIDlet runs in MicroEmulator:
 * there is no backlight, so it only keeps the last level asked for.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private static int lightLevel = 100;

    /**
     * Ignores num and keeps level; the Nokia call sets the lights.
     */
    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
