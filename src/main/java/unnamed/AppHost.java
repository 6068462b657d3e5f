/*
 * Holds the MIDlet and its Display in static fields, filled by init; playBeep does nothing until
 * init has run.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppHost {
    private static MIDlet midlet;
    private static long lastBeepTime;
    public static Display display;
    
    private AppHost() {}
    
    public static void init(MIDlet m) {
        midlet = m;
        display = Display.getDisplay(m);
    }
    
    public static MIDlet getMidlet() {
        return midlet;
    }
    
    public static void playBeep() {
        if (display != null) {
            long time = System.currentTimeMillis();
            // A beep within 500 ms of the last one is dropped, so repeated calls sound at most
            // about twice a second.
            if (time > lastBeepTime + 500) {
                lastBeepTime = time;
                AlertType.WARNING.playSound(display);
            }
        }
    }

}
