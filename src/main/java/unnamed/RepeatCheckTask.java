package unnamed;

import java.util.TimerTask;

/**
 * Runs 1.5 s after the first native repeat: a key still held that brought fewer repeats than
 * MIN_REPEATS turns native repeats off, so handleKeyPress emulates them from then on.
 */
public class RepeatCheckTask extends TimerTask {
    private static final int MIN_REPEATS = 3;
    private TextCanvas canvas;

    /** The check reads only the canvas; keyCode is the repeated key its caller hands in. */
    public RepeatCheckTask(TextCanvas canvas, int keyCode) {
        this.canvas = canvas;
    }

    public void run() {
        if (canvas.keyHeld && canvas.repeatCount < MIN_REPEATS)
            TextCanvas.repeatEvents = false;
    }
}
