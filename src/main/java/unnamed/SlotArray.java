/*
 * Fixed-size array of text styles, filled by slot index. Unset slots stay null.
 */
package unnamed;

public class SlotArray implements EntryProvider {

  public TextStyle[] slots;

  public SlotArray(int numSlots) {
    slots = new TextStyle[numSlots];
  }

  public void setSlot(int slot, TextStyle style) {
    slots[slot] = style;
  }

  public TextStyle[] getEntries() {
    // Returns the live array, so later setSlot calls show through.
    return slots;
  }

}
