/*
 * Supplies an array of TextStyle entries through one getter.
 */
package unnamed;

public interface EntryProvider {
    public TextStyle[] getEntries();
}
