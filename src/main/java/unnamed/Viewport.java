package unnamed;

/** The visible window of a scrolling screen that views are painted into. */
public interface Viewport {

    public int getBottomOffset();

    public int getScrollY();

    public int getAvailableHeight();
}
