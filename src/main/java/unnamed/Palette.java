package unnamed;

/** The colours of the screens, and the colour indexes of styled text. */
public class Palette {
    public static int background = 0xffffff;
    public static int foreground = 0x000000;
    public static int secondaryText = 0x555555;
    public static int divider = 0x999999;
    public static int labelColor = 0x663300;
    public static int lineColor = 0xcccccc;
    public static int frameBackground = 0xffffff;
    public static int frameBorder = 0x999999;
    public static int borderColor = 0x0000ff;
    public static int cursor = 0xff0000;

    /**
     * Index order of Word's colour indexes: 0 auto, 1 black, 2 blue, 3 turquoise, 4 bright green,
     * 5 pink, 6 red, 7 yellow, 8 white, 9 dark blue, 10 teal, 11 green, 12 violet, 13 dark red,
     * 14 dark yellow, 15 gray 50%, 16 gray 25%.
     */
    private static final int[] COLORS = {
        0x000000, 0x000000, 0x0000ff, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0xffff00,
        0xffffff, 0x000080, 0x008080, 0x008000, 0x800080, 0x800000, 0x808000, 0x808080,
        0xc0c0c0
    };

    /** Light shade of the header strip, the row gutter and the image wait banner. */
    public static final int TAN = 40;

    private Palette() {}

    /** Unknown indexes give the foreground. */
    public static int color(int index) {
        if (index == TAN)
            return 0xffcc99;
        if (index >= 0 && index < COLORS.length)
            return COLORS[index];
        return foreground;
    }
}
