/*
 * Builds a sheet screen. The text is cut into rows and TAB-separated cells, each non-empty cell
 * becomes a TextStyle slot, and the slots fill a RecordTableView sized by a TableLayout. The table
 * is the only item of a ComponentGroup, which is painted with force on every paint. Keys reach the
 * canvas's shared handling first and then the table, and each key is followed by a repaint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows sheet text as a table below the title: rows end at '\n', cells are separated by TAB, and
 * a cell is "<tags>ESC text" or plain text; an empty cell is left out.
 */
public class TextPage extends TextCanvas implements Viewport {
    private ComponentGroup group;
    private RecordTableView table;

    public TextPage(String title, Font titleFont, String text, Font font) {
        super(title, titleFont);
        String[] lines = TextWrapper.split(text);
        Vector[] rows = new Vector[lines.length];
        // Starts at one column; the widest row sets the count, and shorter rows leave their later
        // slots empty. Empty text still gives one row, holding one empty cell that is skipped.
        int columnCount = 1;
        for (int r = 0; r < lines.length; r++) {
            rows[r] = TextWrapper.split(lines[r], "\t");
            columnCount = Math.max(columnCount, rows[r].size());
        }
        SlotArray[] records = new SlotArray[lines.length];
        String[] headers = new String[columnCount];
        int[] alignments = new int[columnCount];
        int[] widths = new int[columnCount];
        for (int c = 0; c < columnCount; c++) {
            // Columns are lettered A to Z, then the letters repeat because of c % 26, so column 27
            // is A again.
            headers[c] = String.valueOf((char) ('A' + c % 26));
            alignments[c] = Graphics.LEFT;
            // Each column starts as wide as its header plus 4 pixels, and only grows as its cells
            // are measured.
            widths[c] = Theme.smallBoldFont.stringWidth(headers[c]) + 4;
        }
        for (int r = 0; r < lines.length; r++) {
            records[r] = new SlotArray(columnCount);
            for (int c = 0; c < rows[r].size(); c++) {
                String cell = (String) rows[r].elementAt(c);
                if (cell.length() == 0)
                    continue;
                TextStyle style = new TextStyle(cell);
                int esc = cell.indexOf('\033');
                // A cell is only parsed as styled when it starts with '<' and holds an ESC: the
                // tags before ESC are parsed and the text after it becomes the owner. Otherwise
                // the style stays as its constructor built it from the whole cell.
                if (cell.startsWith("<") && esc != -1) {
                    style.owner = cell.substring(esc + 1);
                    style.parseTags(cell.substring(0, esc));
                }
                records[r].setSlot(c, style);
                // The column widens to fit the owner text in the font the cell's style derives,
                // plus 4 pixels.
                widths[c] = Math.max(widths[c], style.deriveFont(font).stringWidth((String) style.owner) + 4);
            }
        }
        int height = getAvailableHeight();
        // Rows per screen come from integer division, for example 160 / 16 = 10.
        TableLayout layout = new TableLayout(4, height / font.getHeight(), columnCount, headers,
                                             alignments, widths, getWidth(), height,
                                             Theme.smallBoldFont, titleFont, font);
        table = new RecordTableView(layout);
        table.setRecordsWithRenderer(records);
        table.setBounds(0, getBottomOffset(), height);
        group = new ComponentGroup(this);
        group.addItem(new PlacedItem(table, getBottomOffset(), 0, height));
    }

    public int getScrollY() {
        return 0;
    }

    public void paintContent(Graphics g) {
        group.paintForced(g, true);
    }

    public void keyPressed(int keyCode) {
        handleKeyPress(this, keyCode);
        // handleKeyPress runs first, so the canvas's own key handling sees every press; the table
        // then gets the resolved key.
        table.handleKey(resolveKey(keyCode));
        repaint();
    }

    public void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
        // Repeated keys move the table through handlePageKey rather than handleKey.
        table.handlePageKey(resolveKey(keyCode));
        repaint();
    }
}
