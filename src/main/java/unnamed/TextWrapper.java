package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/** Cuts text into lines and parts. */
public class TextWrapper {

    private TextWrapper() {}

    /**
     * Lines at '\n', each without a trailing '\r'; a newline at the very end starts no line.
     */
    public static String[] split(String text) {
        Vector parts = split(text, "\n");
        if (parts.size() > 1 && ((String) parts.lastElement()).length() == 0)
            parts.removeElementAt(parts.size() - 1);
        String[] lines = new String[parts.size()];
        for (int i = 0; i < lines.length; i++) {
            String line = (String) parts.elementAt(i);
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            lines[i] = line;
        }
        return lines;
    }

    /** The parts of text between the separators, empty ones included. */
    public static Vector split(String text, String sep) {
        Vector parts = new Vector();
        int start = 0, end;
        while ((end = text.indexOf(sep, start)) != -1) {
            parts.addElement(text.substring(start, end));
            start = end + sep.length();
        }
        parts.addElement(text.substring(start));
        return parts;
    }

    /**
     * Lines no wider than width in font: broken after the last space that fits, a longer word
     * cut, and at every '\n'.
     */
    public static String[] wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        String[] paragraphs = split(text);
        for (int p = 0; p < paragraphs.length; p++) {
            String rest = paragraphs[p];
            do {
                int end = Math.min(1, rest.length());
                while (end < rest.length() && font.substringWidth(rest, 0, end + 1) <= width)
                    end++;
                if (end < rest.length()) {
                    int space = rest.lastIndexOf(' ', end);
                    if (space > 0)
                        end = space;
                }
                lines.addElement(rest.substring(0, end));
                rest = rest.substring(end).trim();
            } while (rest.length() > 0);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
