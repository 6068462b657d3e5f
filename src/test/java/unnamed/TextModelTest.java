/*
 * Checks TextModel's markup. A tag group in angle brackets, ended by ESC, changes the style of the
 * text after it and is left out of the visible text. readRun copies one run up to a style change
 * or the limit, and leaves that run's style in getStyle. It returns the next run's start, or -1
 * when none follows within the limit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Page markup as TextViewer reads it through TextModel. */
public class TextModelTest {
    /**
     * Ends each tag group.
     */
    private static final String ESC = "\033";

    private String run(TextModel model, int start, int end, int[] next) {
        char[] buffer = new char[end - start];
        next[0] = model.readRun(start, end, buffer, 0);
        // A run can be shorter than the buffer; unfilled slots stay zero and are dropped.
        return new String(buffer).replace("\0", "");
    }

    @Test
    public void runsCarryAccumulatedStyles() {
        // SB1 and FG6 give bold red, SI1 adds italic, and SB0 clears bold only. " both" is
        // therefore bold italic red, and " italic" is italic without bold.
        TextModel model = new TextModel("Plain <SB1;FG6>" + ESC + "bold red<SI1>" + ESC + " both<SB0>" + ESC + " italic");
        assertEquals("Plain bold red both italic", modelText(model));
        int[] next = new int[1];
        assertEquals("Plain ", run(model, 0, model.length(), next));
        assertFalse(model.getStyle().isBold());
        // Untagged text has foreground 1.
        assertEquals(1, model.getStyle().getForeground());
        assertEquals("bold red", run(model, next[0], model.length(), next));
        assertTrue(model.getStyle().isBold());
        assertEquals(6, model.getStyle().getForeground());
        assertEquals(" both", run(model, next[0], model.length(), next));
        assertTrue(model.getStyle().isBold() && model.getStyle().isItalic());
        assertEquals(6, model.getStyle().getForeground());
        assertEquals(" italic", run(model, next[0], model.length(), next));
        assertEquals(-1, next[0]);
        assertFalse(model.getStyle().isBold());
        assertTrue(model.getStyle().isItalic());
        // A run read up to a limit inside it stops there; the next run is not before the limit.
        assertEquals("bo", run(model, 6, 8, next));
        assertEquals(-1, next[0]);
        // getChars takes the style of the run holding its start.
        model.getChars(0, 3, new char[3], 0);
        assertFalse(model.getStyle().isBold());
    }

    @Test
    public void linkTargetIsItsStylesOwner() {
        // Between ST1 and ST0, the text after the second ESC is hidden from the visible text and
        // becomes the link style's owner.
        TextModel model = new TextModel("<AC>" + ESC + "See <ST1>" + ESC + "table" + ESC + "a\tb\n1\t2\n<ST0>" + ESC + " here");
        assertEquals("See table here", modelText(model));
        model.getChars(4, 9, new char[5], 0);
        assertTrue(model.getStyle().isLink());
        assertEquals("a\tb\n1\t2\n", model.getStyle().owner);
        model.getChars(9, 14, new char[5], 0);
        assertFalse(model.getStyle().isLink());
        assertNull(model.getStyle().owner);
    }

    @Test
    public void tagsAfterAStrayClosingBracket() {
        TextStyle style = new TextStyle(null);
        // The stray greater-than sign before any tag doesn't stop the SB1 tag from being read.
        style.parseTags("2 > 1 <SB1>");
        assertTrue(style.isBold());
    }

    private static String modelText(TextModel model) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < model.length(); i++)
            text.append(model.charAt(i));
        return text.toString();
    }
}
