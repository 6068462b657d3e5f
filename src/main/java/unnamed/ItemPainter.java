package unnamed;

import javax.microedition.lcdui.Graphics;

/** Interface for painting custom items */
public interface ItemPainter {
    /** 
    * Paints custom items inside a table cell.
    * @param g The screen graphics context
    * @param scrollY Current scroll position
    * @param viewH Size of the visible area
    * @param clipT Clip top boundary
    * @param item The item to paint
    * @param index Item index
    * @param layout Table layout
    */
    public void paintItem(Graphics g, int scrollY, int viewH, int clipT,
                          Object item, int index, TableLayout layout);
}
