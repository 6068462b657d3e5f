package unnamed;

/**
 * Supplies the views to show together with the viewport they are painted into.
 */
public interface ItemSource {

  public BaseView[] getItems();

  public Viewport getViewport();

}
