package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia phone's vibrator, which no registry serves: it does nothing.
 */
public class DeviceControl {
    public static void startVibra(int freq,long duration){
    }
}
