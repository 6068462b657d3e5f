package unnamed;

import java.util.Vector;

/**
 * Styled text parsed from page markup: runs "<tags>ESC body", where a run starts at a '<' whose
 * '>' is followed by ESC and ends where the next run starts. Text before the first run has the
 * default style. Each run's style starts from the previous run's flags and applies its own
 * tags. In a link run (ST1) the body is "label ESC target": the label is shown and the target
 * becomes the style's owner.
 */
public class TextModel {
    private static final char ESC = '\033';

    private StringBuffer text = new StringBuffer();
    /** Visible offset where each run starts, in order, and the style of each run. */
    private Vector runStarts = new Vector();
    private Vector styles = new Vector();
    private TextStyle style;

    public TextModel(String markup) {
        TextStyle current = new TextStyle(null);
        int pos = 0;
        while (pos < markup.length()) {
            int next = findRun(markup, pos + 1);
            int bodyStart = pos;
            if (findRun(markup, pos) == pos) {
                String tags = markup.substring(pos, markup.indexOf('>', pos) + 1);
                TextStyle runStyle = new TextStyle(null);
                runStyle.styleBits = current.styleBits;
                runStyle.parseTags(tags);
                current = runStyle;
                bodyStart = pos + tags.length() + 1;
            }
            String body = markup.substring(bodyStart, next);
            int sep = body.indexOf(ESC);
            if (current.isLink() && sep != -1) {
                current.owner = body.substring(sep + 1);
                body = body.substring(0, sep);
            }
            runStarts.addElement(new Integer(text.length()));
            styles.addElement(current);
            text.append(body);
            pos = next;
        }
        style = styles.isEmpty() ? current : (TextStyle) styles.elementAt(0);
    }

    /** Start of the first run at or after from, or the markup's length. */
    private static int findRun(String markup, int from) {
        int open;
        while ((open = markup.indexOf('<', from)) != -1) {
            int close = markup.indexOf('>', open);
            if (close == -1)
                break;
            if (close + 1 < markup.length() && markup.charAt(close + 1) == ESC
                && markup.lastIndexOf('<', close) == open)
                return open;
            from = open + 1;
        }
        return markup.length();
    }

    public int length() {
        return text.length();
    }

    public char charAt(int index) {
        return text.charAt(index);
    }

    /** Index of the run holding the visible offset; the last of several that start there. */
    private int runAt(int offset) {
        int run = 0;
        while (run + 1 < runStarts.size() && ((Integer) runStarts.elementAt(run + 1)).intValue() <= offset)
            run++;
        return run;
    }

    /** Copies the characters from start to end; the run holding start gives the current style. */
    public void getChars(int start, int end, char[] dst, int off) {
        if (!styles.isEmpty())
            style = (TextStyle) styles.elementAt(runAt(start));
        text.getChars(start, end, dst, off);
    }

    /**
     * Copies from start to the end of its run or to end, whichever is first, and makes that run's
     * style current. Returns the next run's start if it is before end, else -1.
     */
    public int readRun(int start, int end, char[] dst, int off) {
        int run = runAt(start);
        int next = run + 1 < runStarts.size() ? ((Integer) runStarts.elementAt(run + 1)).intValue() : text.length();
        getChars(start, Math.min(next, end), dst, off);
        return next < end ? next : -1;
    }

    public TextStyle getStyle() {
        return style;
    }
}
