package unnamed;

import javax.microedition.lcdui.Graphics;

/** Interface for painting custom items */
public interface ItemPainter {
    /** 
    * Paints custom items inside a table cell.
    * @param g The screen graphics context
    * @param x Left edge of the first cell
    * @param y Top of the row
    * @param firstColumn First visible column
    * @param item The item to paint
    * @param lineCount Text lines of the row
    * @param layout Table layout
    */
    public void paintItem(Graphics g, int x, int y, int firstColumn,
                          Object item, int lineCount, TableLayout layout);
}
