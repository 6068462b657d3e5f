/*
 * Keeps a list of views for a Viewport and paints only those that overlap its visible band. It
 * recurses into nested ItemSource views and repaints a leaf only when it is dirty, unless a forced
 * repaint is on. Painting reads the host's offsets, so the host must be set; the no-argument
 * constructor leaves it null.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A group of view components */
public class ComponentGroup implements ItemSource {
    
    private Vector items = new Vector(2);
    private boolean forceRepaint = true;
    private Viewport host;
    
    public ComponentGroup(Viewport host) {
        this();
        this.host = host;
    }
    
    public ComponentGroup() {}
    
    public void addItem(PlacedItem item) {
        // New items go to the front, so the newest item is listed and painted first.
        items.insertElementAt(item, 0);
    }
    
    public int getItemCount() { return items.size(); }

    public BaseView[] getItems() {
        BaseView[] v = new BaseView[items.size()];
        int idx = 0;
        for (Enumeration e = items.elements(); e.hasMoreElements(); idx++) {
            Object o = e.nextElement();
            // Elements may be BaseView or PlacedItem; a PlacedItem yields its wrapped view.
            if (o instanceof BaseView) v[idx] = (BaseView) o;
            else v[idx] = ((PlacedItem) o).item;
        }
        return v;
    }
        
    public Enumeration elements() { return items.elements(); }

    public Viewport getViewport() {
        return host;
    }
       
    public void paintItems(Graphics g) {
        for (Enumeration e = items.elements(); e.hasMoreElements(); ) {
            PlacedItem pi = (PlacedItem) e.nextElement();
            paintComponent(g, pi.item);
        }
    }
    
    /**
     * forceRepaint starts true and is reset to false here, so after the first pass only dirty
     * leaves repaint.
     */
    public void paintForced(Graphics g, boolean force) {
        forceRepaint = force;
        paintItems(g);
        forceRepaint = false;
    }
    
    public void paintComponent(Graphics g, BaseView comp) {
        // Visible band in content coordinates. With bottom offset 20, scroll 100 and available
        // height 200, views touching y 120..320 pass the test.
        int scrolledClipTop = host.getBottomOffset() + host.getScrollY(); 
        if (comp.getY()+comp.getHeight() >= scrolledClipTop && comp.getY() <= scrolledClipTop+host.getAvailableHeight()) {
            if (comp instanceof ItemSource) {
                BaseView[] views = ((ItemSource) comp).getItems();
                for (int i = 0; i < views.length; i++) 
                    paintComponent(g, views[i]);
            } else if (forceRepaint || comp.isDirty()) {
                comp.paint(g, host.getScrollY()); 
                comp.setDirty(false);
            }
        }
    }
}
