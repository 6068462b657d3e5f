package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A view painted inside a canvas. Its owner sets its bounds; paint draws the content shifted up
 * by the owner's scroll position.
 */
public abstract class BaseView {
    private int x, y, height;
    private int scrollY;
    private boolean dirty = true;

    public void setBounds(int x, int y, int height) {
        this.x = x;
        this.y = y;
        this.height = height;
    }

    public int getY() {
        return y;
    }

    public int getHeight() {
        return height;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void paint(Graphics g, int scrollY) {
        this.scrollY = scrollY;
        drawContent(g);
    }

    public abstract void drawContent(Graphics g);

    public int getContentX() {
        return x;
    }

    public int getContentY() {
        return y - scrollY;
    }

    /** Marks the view for the next paint. */
    public void refresh() {
        dirty = true;
    }
}
