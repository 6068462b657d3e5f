/*
 * Splash screen showing a logo, or the app name as text, plus two lines of version and vendor text
 * and a BlackBerry hint. It stores the canvas size into the midlet and narrows it on the first
 * paint to the clip size. While hidden it cancels the midlet's pending task. It reschedules that
 * task 2000 ms after reappearing, and a qualifying key press cancels it.
 */
package unnamed;

import PhoneClient.PhoneMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Application splash screen */
public class SplashCanvas extends Canvas {
    public PhoneMIDlet midlet;
    public Image logo = null;
    private String[] versionLines = new String[2];
    private boolean firstPaint = true;
    private boolean pendingCancelled;

    public SplashCanvas(PhoneMIDlet creator) {
        StringBuffer sb = new StringBuffer(32);
        sb.append("v").append(creator.getAppProperty("MIDlet-Version"));
        sb.append('+');
        sb.append(" \u00a9 2006");
        versionLines[0] = sb.toString();
        versionLines[1] = creator.getAppProperty("MIDlet-Vendor");
        midlet = creator;
        midlet.screenWidth = getWidth();
        midlet.screenHeight = getHeight();
        try {
            sb.setLength(0);
            sb.append("/PhoneClient/");
            // The logo resource is chosen by platform; if it cannot be loaded, logo stays null and
            // paint draws the name as text instead.
            if (midlet.isBlackBerry) sb.append("fonefolioBB.png");
            else sb.append("fonefolio.png");
            logo = Image.createImage(sb.toString());
        } catch (IOException ioe) {
            // ignore
        }
    }

    public void paint(Graphics g) {
        Font font = Theme.smallPlainFont;
        g.setFont(font);
        // Only the first paint reads the clip, and it can only shrink the stored screen size,
        // never enlarge it.
        if (firstPaint) {
            firstPaint = false;
            int h = g.getClipHeight();
            int w = g.getClipWidth();
            if (h < midlet.screenHeight) midlet.screenHeight = h;
            if (w < midlet.screenWidth) midlet.screenWidth = w;
        }
        int h = midlet.screenHeight;
        int w = midlet.screenWidth;
        int fontHeight = font.getHeight();
        int centerX = w / 2;
        g.setColor(Palette.background);
        g.fillRect(0, 0, w, h);
        if (logo != null) {
            // Centres the logo in the height left above the two text lines; with h 200, font 12
            // and logo 100, y = (200-24-100)/2 = 38.
            int y = (h - fontHeight * 2 - logo.getHeight()) / 2;
            g.drawImage(logo, centerX, y, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.setColor(Palette.foreground);
            g.setFont(Theme.largeBoldFont);
            g.drawString("Fone Folio", centerX, h/2 - fontHeight, Graphics.HCENTER | Graphics.TOP);
        }
        g.setColor(Palette.foreground);
        g.setFont(Theme.smallPlainFont);
        if (midlet.isBlackBerry) {
            g.drawString("Press trackwheel for settings.", 
                         centerX, h * 3/4, Graphics.HCENTER | Graphics.TOP);
        }
        g.setColor(Palette.secondaryText);
        // The vendor line sits on the bottom edge, and the version line sits one font height above
        // it.
        g.drawString(versionLines[0], centerX, h - fontHeight, 
                     Graphics.HCENTER | Graphics.BOTTOM);        
        g.drawString(versionLines[1], centerX, h, 
                     Graphics.HCENTER | Graphics.BOTTOM);
    }
    
    public void hideNotify() {
        if (midlet.pendingTask != null) {
            // Records whether cancel stopped a pending run, so showNotify reschedules only a task
            // that had not yet fired.
            pendingCancelled = midlet.pendingTask.cancel();
        }
    }
    
    public void showNotify() {
        if (midlet.pendingTask != null && pendingCancelled) 
            midlet.scheduleTask(midlet.pendingTask.code, 2000);
    }
    
    public void keyPressed(int keyCode) {
        // Any game action, digit, # or * cancels the pending task; other key codes are ignored.
        if (getGameAction(keyCode) != 0 || 
            (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) ||
            keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) 
            midlet.cancelPending();
    }
}
