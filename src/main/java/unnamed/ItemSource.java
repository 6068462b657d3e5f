package unnamed;

/**
 * Supplies the views to show together with the current selection.
 */
public interface ItemSource {

  public BaseView[] getItems();

  public Selection getSelection();

}
