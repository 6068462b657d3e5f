package unnamed;

import java.util.TimerTask;

/** Emulated key repeat: each run repeats the held key on its canvas. */
public class KeyRepeatTask extends TimerTask {
    private TextCanvas canvas;
    private int keyCode;

    public KeyRepeatTask(TextCanvas canvas, int keyCode) {
        this.canvas = canvas;
        this.keyCode = keyCode;
    }

    public void run() {
        canvas.keyRepeated(keyCode);
    }
}
