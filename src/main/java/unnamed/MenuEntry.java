package unnamed;

/**
 * One listed file. Numbered parts of one document are chained through next behind part 1.
 */
public class MenuEntry {
    public short order;
    public String fileName;
    public String title;
    public String remoteName;
    public MenuEntry next;

    private static final String[][] KINDS = {
        { "doc", "wpd", "txt", "pdf" },   // 0 pages
        { "xls", "qpw", "csv" },          // 1 sheets
        { "png", "jpg" },                 // 2 image
        { "ppt", "shw" },                 // 3 slides
        { "dir" }                         // 4 folder
    };

    /**
     * Kind of a file by its extension, case-free; 5 for any other file, shown as one page.
     */
    public static int kindOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        for (int kind = 0; kind < KINDS.length; kind++) {
            for (int i = 0; i < KINDS[kind].length; i++) {
                if (KINDS[kind][i].equals(ext))
                    return kind;
            }
        }
        return 5;
    }
}
