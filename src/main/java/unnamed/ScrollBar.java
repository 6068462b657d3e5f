package unnamed;

import javax.microedition.lcdui.Graphics;

/** A vertical track with a handle; hidden, it draws nothing. */
public class ScrollBar {
    private static final int WIDTH = 4;
    private boolean shown = true;

    public int getWidth() {
        return WIDTH;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    /** Start and size of the handle are percentages of the track's height. */
    public void paint(Graphics g, int x, int y, int height, int startPercent, int sizePercent) {
        if (!shown)
            return;
        g.setColor(Palette.lineColor);
        g.fillRect(x, y, WIDTH, height);
        g.setColor(Palette.divider);
        g.fillRect(x, y + height * startPercent / 100, WIDTH,
                   Math.max(2, height * sizePercent / 100));
    }
}
