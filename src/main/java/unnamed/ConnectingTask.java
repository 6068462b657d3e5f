/*
 * Timer task that steps a gauge on a connecting form. restart arms it to show the form on its next
 * run, unless an Alert is current or cancelPending runs first. Each run advances the gauge by one
 * and wraps after maxSteps.
 */
package unnamed;

import PhoneClient.PhoneMIDlet;

import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/** Displays a connecting... animation */
public class ConnectingTask extends TimerTask {
    private Form form = null;
    private Gauge gauge;
    private Display display;
    private int maxSteps = 8;
    private int step = 0;
    private boolean showPending = false;
    
    public ConnectingTask(PhoneMIDlet creator) {
        form = new Form("Fone Folio");
        // The gauge maximum is maxSteps-1, so step values 0..7 left by the modulo stay in range.
        gauge = new Gauge("Connecting..", false, maxSteps - 1, 0);
        form.append(gauge);
        form.addCommand(creator.exitCommand);
        form.addCommand(creator.cancelCommand);
        form.setCommandListener(creator);
        display = creator.display;
    }

    /**
     * Runs apart from cancelPending, so a screen the worker shows after cancelPending is queued
     * after the form.
     */
    public synchronized void run() {
        if (showPending) {
            showPending = false;
            if (!(display.getCurrent() instanceof Alert)) 
                display.setCurrent(form);
        }
        step %= maxSteps;
        gauge.setValue(step++);
    }
    
    public void restart(String name) {
        gauge.setLabel(name);
        step = 0;
        showPending = true;
    }

    public synchronized void cancelPending() {
        showPending = false;
    }
}
