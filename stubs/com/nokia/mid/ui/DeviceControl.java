package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves.
 * It holds only the member that the game calls; MicroEmulator has no
 * backlight to keep on, so the call does nothing.
 */
public class DeviceControl {

    /**
     * Nokia's setLights sets light num to level 0 to 100; here both are ignored.
     */
    public static void setLights(int num, int level) {
    }
}
