package compat;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.Strategy;

/**
 * Glue between the MIDlet and its host: the running MIDlet, the start thread,
 * showing screens and leaving.
 */
public class DisplayUtil implements Runnable {
    public static Strategy current;
    public static DisplayUtil loop = new DisplayUtil();

    // startApp comes again after pauseApp: begin() skips what it has already done
    public void start() {
        new Thread(this).start();
    }

    public void run() {
        current.begin();
    }

    public static void setCurrent(Display display, Displayable displayable) {
        display.setCurrent(displayable);
    }

    // Strategy.destroyApp calls this twice: the MIDlet is destroyed once
    public static void exit() {
        if (current != null) {
            Strategy midlet = current;
            current = null;
            midlet.notifyDestroyed();
        }
    }
}
