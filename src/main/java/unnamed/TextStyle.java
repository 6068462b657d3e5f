/*
 * Holds a text style packed into one int, sets it from "<..;..>" markup, and turns it into a Font.
 * Tags are two-letter codes optionally followed by a number. Each setter clears its field bits
 * before setting them, so a later tag overrides an earlier one. deriveFont shares a one-entry
 * static cache across all instances.
 */
package unnamed;

import PhoneClient.PhoneMIDlet;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Stores and parses text style and markup */
public class TextStyle {
    public Object owner;
    /**
     * Bit layout: 0x1 bold, 0x2 italic, 0x4/0x8 underline 1/2 (single, double), 0x10
     * strike-through, 0xe0 horizontal alignment, 0x100 word wrap, 0xe00 vertical alignment, 0x1000
     * link, bits 16-23 foreground index, bits 24-31 background index.
     */
    public int styleBits;
    
    public TextStyle(Object owner) {
        this.owner = owner;
        styleBits = 0;
        // Defaults: background index 8, foreground index 1, and every flag and alignment field
        // cleared.
        setBackgroundIndex(8);
        setForeground(1);
    }
    
    public void parseTags(String tags) {
        if (tags == null) return;
        // Only the first "<" ... ">" pair is read, and text outside it is ignored; without either
        // bracket nothing changes.
        int tagStart = tags.indexOf('<');
        int tagEnd = tags.indexOf('>', tagStart);
        if (tagStart != -1 && tagEnd != -1) {
            tags = tags.substring(tagStart+1, tagEnd);
            Vector tagList = TextWrapper.split(tags, ";");
            Enumeration tagEnum = tagList.elements();
            // A do-while loop, so the markup is parsed at least once even when the split list is
            // empty.
            do {
                String currentTag;
                // with no separated tags the whole markup is parsed as one tag
                if (tagEnum.hasMoreElements()) currentTag = (String) tagEnum.nextElement();
                else currentTag = tags;
                currentTag = currentTag.trim();
                int value = -1;
                // value stays -1 for two-character tags such as "AL" and becomes 0 when a longer
                // tag's number fails to parse; "FG12" yields 12, "SBx" yields 0.
                if (currentTag.length() > 2) {
                    value = 0;
                    try {
                        int valueEnd = currentTag.indexOf(';');
                        if (valueEnd == -1) valueEnd = currentTag.length();
                        if (valueEnd > 2) value = Integer.parseInt(currentTag.substring(2, valueEnd));
                    } catch (NumberFormatException nfe) {
                        // ignore
                    }
                }
                // Prefix match, and the first match wins; unknown tags are skipped. Flag tags
                // switch on only for value 1, so "SB0" or a bare "SB" clears bold.
                if (currentTag.startsWith("SB")) setBold(value == 1);
                else if (currentTag.startsWith("SI")) setItalic(value == 1);
                else if (currentTag.startsWith("SU")) setUnderline(value);
                else if (currentTag.startsWith("SS")) setStrikeThrough(value == 1);
                else if (currentTag.startsWith("FG")) setForeground(value);
                else if (currentTag.startsWith("BG")) setBackgroundIndex(value);
                else if (currentTag.startsWith("AL")) setAlignment(Graphics.LEFT);
                else if (currentTag.startsWith("AC")) setAlignment(Graphics.HCENTER);
                else if (currentTag.startsWith("AR")) setAlignment(Graphics.RIGHT);
                else if (currentTag.startsWith("WP")) setWordWrap(value == 1);
                else if (currentTag.startsWith("ST")) setLink(value == 1);
                else if (currentTag.startsWith("AT")) setVerticalAlign(Graphics.TOP);
                else if (currentTag.startsWith("AM")) setVerticalAlign(Graphics.BASELINE);
                else if (currentTag.startsWith("AB")) setVerticalAlign(Graphics.BOTTOM);
            } while (tagEnum.hasMoreElements());
        }
    }
    
    public void setBold(boolean v) {
        if (v) styleBits |= 0x1;
        else styleBits &= ~0x1;
    }
    public void setItalic(boolean v) {
        if (v) styleBits |= 0x2;
        else styleBits &= ~0x2;
    }
    /**
     * Only 1 and 2 set an underline bit; any other value clears both bits.
     */
    public void setUnderline(int v) {
        styleBits &= ~0xc;
        switch (v) {
            case 1:
                styleBits |= 0x4;
                break;
            case 2:
                styleBits |= 0x8;
                break;
        }
    }
    public void setStrikeThrough(boolean v) {
        if (v) styleBits |= 0x10;
        else styleBits &= ~0x10;
    }
    public void setWordWrap(boolean v) {
        if (v) styleBits |= 0x100;
        else styleBits &= ~0x100;
    }
    public void setAlignment(int v) {
        // Alignment is one bit of 0xe0: LEFT 0x20, RIGHT 0x40, HCENTER 0x80. Any other value
        // leaves none set, and getAlignment then returns 0.
        styleBits &= ~0xe0;
        switch (v) {
            case Graphics.LEFT:
                styleBits |= 0x20;
                break;
            case Graphics.HCENTER:
                styleBits |= 0x80;
                break;
            case Graphics.RIGHT:
                styleBits |= 0x40;
                break;
        }
    }
    public void setVerticalAlign(int v) {
        // Vertical alignment is one bit of 0xe00: TOP 0x200, BASELINE 0x400, BOTTOM 0x800. Any
        // other value leaves none set.
        styleBits &= ~0xe00;
        switch (v) {
            case Graphics.TOP:
                styleBits |= 0x200;
                break;
            case Graphics.BOTTOM:
                styleBits |= 0x800;
                break;
            case Graphics.BASELINE:
                styleBits |= 0x400;
                break;
        }
    }  
    public void setLink(boolean v) {
        if (v) styleBits |= 0x1000;
        else styleBits &= ~0x1000;
    }
    public void setForeground(int idx) {
        styleBits &= ~0xff0000;
        // The index is masked to 8 bits, so 300 is stored as 44.
        styleBits |= ((idx & 0xff) << 16);
    }
    public void setBackgroundIndex(int idx) {
        // Keeps the low 24 bits. The index in the top byte can make the int negative, which is why
        // the getters shift with >>>.
        styleBits &= 0xffffff;
        styleBits |= ((idx & 0xff) << 24);
    }

    public boolean isBold() { return (styleBits & 0x1) != 0; }
    public boolean isItalic() { return (styleBits & 0x2) != 0; }
    public int getUnderline() {
        if ((styleBits & 0x4) != 0) return 1;
        if ((styleBits & 0x8) != 0) return 2;
        return 0;
    }
    public boolean isStrikeThrough() { return (styleBits & 0x10) != 0; }
    public boolean isWordWrap() { return (styleBits & 0x100) != 0; }
    public int getAlignment() {
        int v = 0;
        if ((styleBits & 0x20) != 0) v = Graphics.LEFT;
        else if ((styleBits & 0x80) != 0) v = Graphics.HCENTER;
        else if ((styleBits & 0x40) != 0) v = Graphics.RIGHT;
        return v;
    }
    public int getVerticalAlign() {
        int v = 0;
        if ((styleBits & 0x200) != 0) v = Graphics.TOP;
        else if ((styleBits & 0x400) != 0) v = Graphics.BASELINE;
        else if ((styleBits & 0x800) != 0) v = Graphics.BOTTOM;
        return v;
    }
    public boolean isLink() { return (styleBits & 0x1000) != 0; }
    public int getForeground() { return (styleBits >>> 16) & 0xff; }
    public int getBackgroundIndex() { return (styleBits >>> 24) & 0xff; }
    
    /**
     * A single-entry cache shared by every TextStyle, keyed on the computed font style value, the
     * base font's face and the midlet's fontSize.
     */
    private static Font cachedFont;
    /**
     * Starts at 0 with cachedFont null, so the first deriveFont call always builds a font.
     */
    private static int cachedBits;
    
    /**
     * Only bold, italic and underline 1 (single) reach the font. The size comes from the
     * midlet's fontSize, and only the face is taken from baseFont.
     */
    public Font deriveFont(Font baseFont) {
        int fontStyle = 0;
        if (isBold()) fontStyle |= Font.STYLE_BOLD;
        if (isItalic()) fontStyle |= Font.STYLE_ITALIC;
        if (getUnderline() == 1) fontStyle |= Font.STYLE_UNDERLINED;
        PhoneMIDlet midlet = (PhoneMIDlet) AppHost.getMidlet();
        // Rebuilds when the style, face or the midlet's fontSize differ from the cached font, so
        // styles that alternate between instances rebuild on every call.
        if (fontStyle != cachedBits || cachedFont == null || cachedFont.getFace() != baseFont.getFace()
            || cachedFont.getSize() != midlet.fontSize) {
            cachedFont = Font.getFont(baseFont.getFace(), fontStyle, midlet.fontSize);
            cachedBits = fontStyle;
        }
        return cachedFont;
    }
    
}
