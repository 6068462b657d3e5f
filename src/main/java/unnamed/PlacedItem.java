/*
 * Holder pairing a view with its top, left and height; all fields are public and mutable.
 */
package unnamed;

/** A view together with its placement */
public class PlacedItem {
    public BaseView item;
    public int top;
    public int height;
    public int left;
    
    public PlacedItem(BaseView v, int top, int left, int h) {
        item = v;
        height = h;
        this.top = top;
        this.left = left;
    }
}
