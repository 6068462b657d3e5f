/*
 * Abstract canvas that paints a background, then subclass content, then a centred block of
 * pre-split header lines at the top with a divider under them. getBottomOffset and
 * getAvailableHeight describe the area below that header. On devices without native repeat events
 * it emulates key repeat with one shared Timer, and it cancels that repeat on release or hide.
 */
package unnamed;

import PhoneClient.PhoneMIDlet;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Canvas that displays pre-wrapped text */
public abstract class TextCanvas extends Canvas {
    public static boolean repeatEvents;
    private static boolean repeatArmed = true;
    public static int 
        screenWidth,
        screenHeight;
    public static final int
        keyLeft, 
        keyRight,
        keyUp,
        keyDown,
        keyFire;
    static {
        // A throwaway canvas is read once at class load for device capabilities and key codes,
        // which all instances share as statics.
        Canvas dummyCanvas = new Canvas() {
            public void paint(Graphics g) {}
        };
        repeatEvents = dummyCanvas.hasRepeatEvents();
        screenWidth = dummyCanvas.getWidth();
        screenHeight = dummyCanvas.getHeight();
        keyLeft = dummyCanvas.getKeyCode(LEFT);
        keyRight = dummyCanvas.getKeyCode(RIGHT);
        keyUp = dummyCanvas.getKeyCode(UP);
        keyDown = dummyCanvas.getKeyCode(DOWN);
        keyFire = dummyCanvas.getKeyCode(FIRE);
        dummyCanvas = null;        
    }
    
    private Font font;
    private String text;
    private String[] lines;
    private int lineCount;
    private static Timer timer = new Timer();
    private KeyRepeatTask repeatTask;
    private boolean painting;
    public int repeatCount;
    public boolean keyHeld;    
    
    public TextCanvas() {
        PhoneMIDlet m = (PhoneMIDlet) AppHost.getMidlet();
        // Each new instance overwrites the static screen size with the midlet's stored values, so
        // the values from the static initializer last only until the first construction.
        screenHeight = m.screenHeight;
        screenWidth = m.screenWidth;
    }
    
    public TextCanvas(String text, Font f) {
        this();
        setText(text, f);
    }
    
    public final void setText(String text, Font f) {
        this.text = text;
        font = f;
        lines = null;
        lineCount = 0;
        if (text != null) {
            lines = TextWrapper.split(text);
            lineCount = lines.length;
        }
    }
        
    public int getBottomOffset() {
        // Text height plus one; two lines of a 14 px font give 27+1 = 28, with the divider drawn
        // at y 27.
        return getTextHeight() + 1;
    }
    
    public int getAvailableHeight() {
        return ((PhoneMIDlet) AppHost.getMidlet()).screenHeight - getBottomOffset() + 1;
    }
    
    public abstract void paintContent(Graphics g);
    
    private int getTextHeight() {
        // Zero when no font is set, so a canvas without text has a bottom offset of 1.
        return font == null ? 0 : ((lineCount * font.getHeight()) - 1);
    }
    
    public void paintLines(Graphics g) {
        lineCount = lines.length;
        g.setColor(Palette.background);
        g.fillRect(0, 0, getWidth(), lineCount * font.getHeight());
        g.setColor(Palette.secondaryText);
        g.setFont(font);
        for (int i = 0; i < lineCount; i++)
            g.drawString(lines[i], getWidth()/2, i*font.getHeight(), Graphics.HCENTER | Graphics.TOP);
        g.setColor(Palette.divider);
        if (lineCount > 0) {
            g.setFont(Theme.smallPlainFont);
            g.drawLine(0, getTextHeight(), getWidth(), getTextHeight());    
        }
    }
    
    public void paint(Graphics g) {
            try {
                painting = true;
                // Order matters: background first, then content, then header lines, so the header
                // stays on top.
                paintBackground(g);
                paintContent(g);
                if (lines != null) paintLines(g);
            } catch (Exception e) {
                // ignore
            } finally {
                // Exceptions while painting are swallowed, and the flag is cleared in finally so
                // isPainting cannot stay true.
                painting = false;
            }
    }
    
    public void paintBackground(Graphics g) {        
        g.setColor(Theme.backgroundColor);
        // Fills from the divider row down; with offset 28 and screen height 200 the height is 174,
        // covering y 27..200.
        g.fillRect(0, getBottomOffset() - 1, getWidth(), getAvailableHeight() + 1);
    }
    
    public void keyRepeated(int keyCode) {
        // With native repeats, the first repeat after arming resets the count and starts a 1500 ms
        // check; later repeats only count. repeatArmed is static and shared by all canvases.
        if (repeatArmed) {
            repeatArmed = false;
            repeatCount = 0;
            timer.schedule(new RepeatCheckTask(this, keyCode), 1500);
        }
        repeatCount++;
    }
    
    public void handleKeyPress(TextCanvas canvas, int keyCode) {
        keyHeld = true;
        // without native repeat events, emulate them with a timer
        if (!repeatEvents) {
            repeatArmed = false;
            // One repeat task per canvas; a further press does nothing until keyReleased or
            // hideNotify clears it.
            if (repeatTask == null) {
                int mapped = getGameAction(keyCode);
                // The key is normalised to the canonical code for its game action before it is
                // handed to the task.
                keyCode = resolveKey(keyCode);
                boolean valid = false;
                switch (mapped) {
                    case UP:
                    case DOWN :
                    case RIGHT :
                    case LEFT:
                        valid = true;
                        break;
                }
                // Digits qualify by key code and direction keys by game action; fire and other
                // keys do not repeat.
                if (keyCode >= '0' && keyCode <= '9') valid = true;
                if (valid) {
                    repeatTask = new KeyRepeatTask(canvas, keyCode);
                    // The first emulated repeat comes after 500 ms, then one every 300 ms.
                    timer.schedule(repeatTask, 500, 300);
                }
            }
        }
    }
    
    public void keyReleased(int keyCode) {
        keyHeld = false;
        if (repeatTask != null) repeatTask.cancel();
        repeatTask = null;
    }
    
    public void hideNotify() {
        if (repeatTask != null) repeatTask.cancel();
        repeatTask = null;
    }
    
    public int resolveKey(int keyCode) {
        // Maps a key that has a game action to the device's canonical code for that action, so
        // alternate keys for one action compare equal; other keys pass through unchanged.
        int mapped = getGameAction(keyCode);
        if (mapped != 0) keyCode = getKeyCode(mapped);
        return keyCode;
    }
    
    public boolean isPainting() {
        return painting;
    }
}
