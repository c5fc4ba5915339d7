/*
 * MIDlet entry point: the constructor publishes itself in a static field and builds the single
 * game canvas, startApp shows that canvas, pauseApp passes the pause on to the canvas, and exitApp
 * releases the current music, can open a configured URL, and then ends the MIDlet.
 */
package com.solmevo.client;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Config;
import unnamed.GameCanvas;

public class GameMidlet extends MIDlet {
    public static GameCanvas gameCanvas;
    public static GameMidlet instance;
    private boolean isStart;

    public GameMidlet() {
        instance = this;
        gameCanvas = new GameCanvas(this);
    }

    public void startApp() {
        // startApp runs again on every resume, so the flag limits setting the display to the first
        // start.
        if (!isStart) {
            isStart = true;
            Display.getDisplay(this).setCurrent(gameCanvas);
        }
    }

    public void pauseApp() {
        gameCanvas.hideNotify();
    }

    public void destroyApp(boolean flag) {
    }

    public void exitApp(boolean flag) {
        if (GameCanvas.currentMusic != null) {
            GameCanvas.currentMusic.release();
            GameCanvas.currentMusic = null;
        }
        if (flag)
            openWap();
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void openWap() {
        try {
            platformRequest(Config.openWapUrl);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
}
