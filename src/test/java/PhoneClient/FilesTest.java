/*
 * End-to-end tests of the file viewers on an emulated phone. Each test starts a client against a
 * Phone.Server serving the demo stubs or a temporary folder, selects entries and presses keys and
 * commands. It then checks screens, alert texts, private fields read through Phone.field, and how
 * many list and fetch requests the server counted. The tests cover folders, paged documents with
 * links, sheets shown as TextPage tables, images at several zoom levels, and slide shows. Polling
 * helpers wait until the client's worker has produced the expected state.
 */
package PhoneClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.ImageViewer;
import unnamed.RecordTableView;
import unnamed.TableLayout;
import unnamed.TextPage;
import unnamed.TextStyle;
import unnamed.TextViewer;
import unnamed.Theme;

/** The file list, pages, links, sheets, images and slides. */
public class FilesTest {
    /**
     * Negated game actions, used as key codes for the arrow and fire keys.
     */
    private static final int DOWN = -Canvas.DOWN, UP = -Canvas.UP, LEFT = -Canvas.LEFT,
        RIGHT = -Canvas.RIGHT, FIRE = -Canvas.FIRE;

    /** Reload, a folder under its title, Back, and the same folder again without a fetch. */
    @Test
    public void folderListsAndBack() throws Exception {
        Phone.Server server = new Phone.Server();
        Phone phone = Phone.demo(server.url);
        // Reload brings a second list request; the first came with the demo start.
        phone.press("Reload");
        StartTest.waitForCount(server, "list", 2);
        phone.select("Notes");
        assertEquals(Arrays.asList("readme"), phone.entries("Notes"));
        phone.press("Back");
        phone.waitForTitle("Demo");
        phone.select("Notes");
        phone.waitForTitle("Notes");
        // Three list requests in all: the start, Reload and the first Notes. Opening Notes again
        // after Back fetches nothing.
        assertEquals(3, server.count("list"));
    }

    /** An empty folder lists empty; a name with a dotted part that is no part number lists whole. */
    @Test
    public void emptyFolderAndDottedName() throws Exception {
        // A temporary Demo folder stands in for the stubs, so the test controls exactly what is
        // listed.
        Path home = Files.createTempDirectory("Demo").resolve("Demo");
        Files.createDirectories(home.resolve("Empty"));
        Files.write(home.resolve("Minutes.draft.txt"), "Minutes".getBytes());
        Phone phone = Phone.demo(new Phone.Server(home.toFile()).url);
        // Minutes.draft.txt is listed as Minutes.draft: only the extension is dropped, since draft
        // is no part number.
        assertEquals(Arrays.asList("Empty", "Minutes.draft"), phone.entries("Demo"));
        phone.select("Empty");
        assertEquals(Arrays.asList(), phone.entries("Empty"));
    }

    /** Pages, cursor and scrolling, prefetched Next, a link's table and Back. */
    @Test
    public void pagedDocumentWithLink() throws Exception {
        Phone.Server server = new Phone.Server();
        final Phone phone = Phone.demo(server.url);
        phone.select("Report");
        // Page files such as "1 Introduction" are listed without their number.
        assertEquals(Arrays.asList("Introduction", "Results"), phone.entries("Display page"));
        phone.select("Introduction");
        final TextViewer page = phone.waitForScreen(TextViewer.class);
        // The viewer's first line is the document's title.
        assertEquals("Report", ((String[]) Phone.field(page, "lines"))[0]);
        // Laid out beside the scroll bar it shows: laid out again, the bar known, nothing moves.
        page.serviceRepaints();
        // The copy keeps the first layout's ends apart from whatever setText stores afterwards.
        int[] lineEnds = ((int[]) Phone.field(page, "lineEnds")).clone();
        page.setText(new String(Files.readAllBytes(Paths.get("stubs/Demo/Report.doc/1 Introduction")), "UTF-8"));
        assertArrayEquals(lineEnds, (int[]) Phone.field(page, "lineEnds"));
        assertTrue(phone.text().startsWith("Quarterly Report\nThis page shows bold, italic and red text"));
        // Two fetches: the opened page, and page 2 fetched ahead before Next is pressed.
        StartTest.waitForCount(server, "fetch", 2);

        phone.key(RIGHT);
        // RIGHT moves the text cursor one character, from offset 0 to 1.
        assertEquals(1, Phone.field(page, "cursorOffset"));
        // Moves down at most 30 times, stopping once the cursor is on a link; the link's target is
        // the table text itself.
        for (int i = 0; i < 30 && page.getLink() == null; i++)
            phone.key(DOWN);
        assertEquals("Region\tSales\nNorth\t120\nSouth\t95\n", page.getLink());
        // FIRE on a link opens its target as a table screen, titled with the document and page
        // joined by ».
        phone.key(FIRE);
        TextPage table = phone.waitForScreen(TextPage.class);
        assertEquals("Report\u00bbIntroduction", ((String[]) Phone.field(table, "lines"))[0]);
        RecordTableView view = (RecordTableView) Phone.field(table, "table");
        assertEquals("Region", view.records[0].getEntries()[0].owner);
        phone.press("Back");
        // Back returns to the same viewer object, not a new one.
        assertEquals(page, phone.waitForScreen(TextViewer.class));

        for (int i = 0; i < 30; i++)
            phone.key(DOWN);
        // Thirty downs scroll the page, so firstLine is past 0.
        assertTrue((Integer) Phone.field(page, "firstLine") > 0);
        phone.press("Next");
        Phone.waitFor("page 2, the last, without Next", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.text().startsWith("Results\nThe second and last page.")
                    && Phone.command(page, "Next") == null;
            }
        });
        // Still two fetches, because Next used the page fetched ahead.
        assertEquals(2, server.count("fetch"));
        phone.press("Back");
        phone.waitForTitle("Display page");

        // Styled fonts follow the text size setting and the base font's face.
        TextStyle bold = new TextStyle(null);
        bold.setBold(true);
        // deriveFont is called once before the size changes, so the later result shows that the
        // current setting is used, not the first result.
        bold.deriveFont(Theme.smallPlainFont);
        phone.midlet.fontSize = Font.SIZE_LARGE;
        assertEquals(Font.SIZE_LARGE, bold.deriveFont(Theme.smallPlainFont).getSize());
        Font monospace = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // The face comes from the base font: a monospace base gives a monospace bold font.
        assertEquals(Font.FACE_MONOSPACE, bold.deriveFont(monospace).getFace());
    }

    /** A sheet: rows and columns, narrower and wider, wrap, Help and Back. */
    @Test
    public void spreadsheet() throws Exception {
        Phone phone = Phone.demo(new Phone.Server().url);
        phone.select("Budget");
        // A sheet document first lists its sheets.
        assertEquals(Arrays.asList("Income", "Costs"), phone.entries("Pick sheet"));
        phone.select("Income");
        TextPage sheet = phone.waitForScreen(TextPage.class);
        assertEquals("Budget\u00bbIncome", ((String[]) Phone.field(sheet, "lines"))[0]);
        RecordTableView view = (RecordTableView) Phone.field(sheet, "table");
        TableLayout layout = (TableLayout) Phone.field(view, "layout");
        // Three downs and one up leave row 2 selected; RIGHT then moves the cell cursor to column
        // 1.
        for (int i = 0; i < 3; i++)
            phone.key(DOWN);
        phone.key(UP);
        phone.key(RIGHT);
        assertEquals(2, view.getSelectedIndex());
        assertEquals(1, Phone.field(view, "cursorColumn"));
        assertEquals("This long note is wrapped inside its cell when wrap is turned on with 5 or FIRE.",
                     view.records[3].getEntries()[1].owner);
        // Keys 1 and 3 change the cursor column's width in steps of 8: one 1 gives width - 8, then
        // two 3s give width + 8.
        int width = layout.columnWidths[1];
        phone.key(Canvas.KEY_NUM1);
        assertEquals(width - 8, layout.columnWidths[1]);
        phone.key(Canvas.KEY_NUM3);
        phone.key(Canvas.KEY_NUM3);
        assertEquals(width + 8, layout.columnWidths[1]);
        // DOWN moves to row 3, the long note. 5 turns wrap on for that cell and FIRE turns it off
        // again.
        phone.key(DOWN);
        phone.key(Canvas.KEY_NUM5);
        assertTrue(view.records[3].getEntries()[1].isWordWrap());
        phone.key(FIRE);
        assertFalse(view.records[3].getEntries()[1].isWordWrap());
        phone.press("Help");
        // The help text ends with the width and wrap keys.
        assertTrue(phone.waitForAlert("Help").endsWith("1: Decreases width.\n3: Increases width.\n5: Toggles text wrap."));
        phone.dismiss();
        phone.waitForScreen(TextPage.class);
        phone.press("Back");
        phone.select("Costs");
        sheet = phone.waitForScreen(TextPage.class);
        assertEquals("Budget\u00bbCosts", ((String[]) Phone.field(sheet, "lines"))[0]);
        view = (RecordTableView) Phone.field(sheet, "table");
        // The 80 cell in Costs has background colour index 7, which is yellow in Palette.
        assertEquals("80", view.records[2].getEntries()[1].owner);
        assertEquals(7, view.records[2].getEntries()[1].getBackgroundIndex());
    }

    /**
     * Polls until imageWidth reaches the width, because a zoomed image appears only once the
     * client has scaled it.
     */
    private static void waitForWidth(final ImageViewer viewer, final int width) throws Exception {
        Phone.waitFor("image width " + width, new Callable<Boolean>() {
            public Boolean call() {
                return viewer.imageWidth == width;
            }
        });
    }

    /** The image fitted to the screen, panned, zoomed and reset; Help. */
    @Test
    public void imageByPixels() throws Exception {
        Phone phone = Phone.demo(new Phone.Server().url);
        phone.select("Photo");
        ImageViewer viewer = phone.waitForScreen(ImageViewer.class);
        // Photo.png is 400 pixels wide; when opened it is fitted, so imageWidth equals the view
        // width.
        assertEquals(400, viewer.sourceImage.getWidth());
        assertEquals(viewer.viewWidth, viewer.imageWidth);
        // # zooms in to 800, double the source width.
        phone.key(Canvas.KEY_POUND);
        waitForWidth(viewer, 800);
        phone.key(RIGHT);
        // RIGHT pans one step, to an offset of -stepX. The first LEFT brings it back to 0 and the
        // second leaves it there, so panning stops at the left edge.
        assertEquals(-viewer.stepX, viewer.offsetX);
        phone.key(LEFT);
        phone.key(LEFT);
        assertEquals(0, viewer.offsetX);
        // Each * halves the width, from 800 to 400 to 200; 0 returns to the source's 400.
        phone.key(Canvas.KEY_STAR);
        waitForWidth(viewer, 400);
        phone.key(Canvas.KEY_STAR);
        waitForWidth(viewer, 200);
        phone.key(Canvas.KEY_NUM0);
        assertEquals(400, viewer.imageWidth);
        phone.press("Help");
        assertEquals("Use these keys to zoom image.\n*: Zoom out.\n0: Normal size.\n#: Zoom in.", phone.waitForAlert("Help"));
    }

    /** The image on a MIDP-1.0 phone, as in demo: the drawImage scaler. */
    @Test
    public void imageByDrawImage() throws Exception {
        Phone phone = Phone.demo(new Phone.Server().url, "FoneFolio-Demo: true");
        phone.select("Photo");
        ImageViewer viewer = phone.waitForScreen(ImageViewer.class);
        // Here the image opens at its source width of 400 rather than fitted. * still halves it,
        // and the scaled image's height halves with it.
        assertEquals(400, viewer.imageWidth);
        phone.key(Canvas.KEY_STAR);
        waitForWidth(viewer, 200);
        assertEquals(viewer.sourceImage.getHeight() / 2, viewer.scaledImage.getHeight());
    }

    /** The slide list, slides in turn (prefetched), and the list after the last. */
    @Test
    public void slideShow() throws Exception {
        Phone.Server server = new Phone.Server();
        final Phone phone = Phone.demo(server.url);
        phone.select("Slides");
        assertEquals(Arrays.asList("Title", "Plan", "End"), phone.entries("Starting slide"));
        phone.select("Title");
        final ImageViewer viewer = phone.waitForScreen(ImageViewer.class);
        // colors[slide] takes the pixel at (5, 5) of each slide, so the last asserts can tell the
        // slides apart.
        int[] colors = new int[3];
        for (int slide = 0; slide < 3; slide++) {
            final Image shown = viewer.sourceImage;
            assertNotNull(shown);
            viewer.sourceImage.getRGB(colors, slide, 1, 5, 5, 1, 1);
            // Fetches run one slide ahead, capped at three slides: 2 on the first slide, then 3
            // and 3.
            StartTest.waitForCount(server, "fetch", Math.min(slide + 2, 3));
            // Next is offered while a later slide exists. On the last slide the test waits for it
            // to disappear rather than asserting at once.
            if (slide < 2)
                assertNotNull(Phone.command(viewer, "Next"));
            else
                Phone.waitFor("no Next on the last slide", new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        return Phone.command(viewer, "Next") == null;
                    }
                });
            // The first slide advances with the Next command and the others with FIRE; FIRE on the
            // last slide leaves the show.
            if (slide == 0)
                phone.press("Next");
            else
                phone.key(FIRE);
            // The viewer is reused, so the next slide is detected by its source image changing.
            if (slide < 2) {
                Phone.waitFor("the next slide", new Callable<Boolean>() {
                    public Boolean call() {
                        return viewer.sourceImage != shown;
                    }
                });
            }
        }
        assertNotEquals(colors[0], colors[1]);
        assertNotEquals(colors[1], colors[2]);
        // Exactly three fetches, so no slide was fetched twice.
        assertEquals(3, server.count("fetch"));
        // After the last slide the starting-slide list is shown again.
        phone.waitForTitle("Starting slide");
    }
}
