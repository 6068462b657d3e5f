/*
 * Shared fonts and colours. Six proportional fonts, small, medium and large in plain and bold, are
 * created once when the class loads, and defaultFont is the small plain one. The text and
 * background colours are taken from Palette, so TextViewer's check of a run background against
 * Theme.backgroundColor compares palette values.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class Theme {
  public static final Font smallPlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static final Font mediumPlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static final Font largePlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

  public static final Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
  public static final Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public static final Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

  public static final Font defaultFont = smallPlainFont;

  public static final int textColor = Palette.foreground;
  public static final int backgroundColor = Palette.background;

  private Theme() {
    // No instances
  }

}
