/*
 * Stand-in for the phone's Nokia UI API when the MIDlet runs in MicroEmulator:
 * a Canvas that takes the whole screen, steered from the phone's keypad as well.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }

    /** On the phone 2, 4, 6, 8 and 5 act as the joystick; MicroEmulator's device leaves them out. */
    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return UP;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM8:
                return DOWN;
            case KEY_NUM5:
                return FIRE;
            default:
                return super.getGameAction(keyCode);
        }
    }
}
