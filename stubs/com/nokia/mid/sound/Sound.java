/*
 * Stand-in for the phone's Nokia sound API when the MIDlet runs in MicroEmulator:
 * it keeps whether the tune plays, its loop count and gain, and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private boolean playing;
    private int loops;
    private int gain = 255;

    /**
     * Ignores the data and type; the Nokia class loads the tune from them and plays it when play
     * is called.
     */
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
        loops = loop;
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void release() {
        playing = false;
    }
}
