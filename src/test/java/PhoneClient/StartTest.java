/*
 * Covers the MIDlet's first screens and session in the headless emulator: splash and main menu,
 * the demo login and list, cookie handling, help after a restart, the device profile request, and
 * exit. Most tests run against Phone.Server and check the order of the actions it records. One
 * test uses a hand-written HTTP handler instead, to control the exact headers and bodies.
 * waitForCount polls the record, because a press can return before its request reaches the server.
 */
package PhoneClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import unnamed.SplashCanvas;
import unnamed.TextViewer;

/** Start, help, demo, device profile and exit. */
public class StartTest {

    /** Splash, main menu, then Try demo with the digest handshake. */
    @Test
    public void startShowsSplashThenMenuAndDemoReachesTheList() throws Exception {
        Phone.Server server = new Phone.Server();
        Phone phone = Phone.start(server.url);
        phone.waitForScreen(SplashCanvas.class);
        assertEquals(Arrays.asList("Try demo", "Setup account"), phone.entries("Please choose"));
        phone.select("Try demo");
        // The welcome text and the five entries below come from the stub server's Demo folder.
        assertEquals("Welcome! Your folder Demo holds 5 items.", phone.waitForAlert("PhoneClient"));
        phone.dismiss();
        assertEquals(Arrays.asList("Budget", "Notes", "Photo", "Report", "Slides"), phone.entries("Demo"));
        // The list entries carry icons, not just text.
        assertNotNull(((List) phone.current()).getImage(0));
        // Two logins precede the first list. Only the first three actions are checked, since a
        // profile request may follow.
        assertEquals(Arrays.asList("login", "login", "list"), server.actions.subList(0, 3));
    }

    /** Try demo: a session cookie that comes without attributes is kept and sent back. */
    @Test
    public void cookieWithoutAttributesIsKept() throws Exception {
        // Records each request's Cookie header, null when none was sent. The list is synchronized
        // because the handler runs on the HTTP server's threads.
        final java.util.List<String> cookies = Collections.synchronizedList(new ArrayList<String>());
        Phone phone = Phone.start(Phone.serve(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
                // Queries ending in login get key=value lines naming the home folder Plain and the
                // welcome message. Any other request gets one list line, where the list shows the
                // part after ESC.
                byte[] text = (exchange.getRequestURI().getQuery().endsWith("login")
                               ? "homeDir=Plain\nmsg1=Hello" : "Photo.png\033Photo").getBytes("UTF-8");
                // A bare cookie with no Path, Expires or other attributes.
                exchange.getResponseHeaders().set("Set-Cookie", "session=1");
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(200, text.length);
                exchange.getResponseBody().write(text);
                exchange.close();
            }
        }));
        phone.waitForTitle("Please choose");
        phone.select("Try demo");
        assertEquals("Hello", phone.waitForAlert("PhoneClient"));
        phone.dismiss();
        assertEquals(Arrays.asList("Photo"), phone.entries("Plain"));
        // Exactly two requests here, one login and one list. The first carries no cookie and the
        // second sends the cookie back.
        assertEquals(Arrays.asList(null, "session=1"), cookies);
    }

    /** Help from the splash screen, with saved (demo) settings. */
    @Test
    public void helpFromSplashThenOkFetchesTheList() throws Exception {
        Phone.Server server = new Phone.Server();
        Phone phone = Phone.demo(server.url);
        // Exit and restart keep the in-memory record stores. The new MIDlet therefore has saved
        // demo settings but still starts on the splash.
        phone.press("Exit");
        phone = phone.restart();
        phone.waitForScreen(SplashCanvas.class);
        phone.press("Help");
        TextViewer help = phone.waitForScreen(TextViewer.class);
        assertTrue(phone.text(), phone.text().startsWith("Help\nStart\nOn the start screen, Help shows this page"));
        // Scrolls 40 lines. Each key waits for the repaint, which is when the viewer sets
        // textFont, so a bold heading leaking into body text shows up here.
        for (int i = 0; i < 40; i++) {
            phone.key(-Canvas.DOWN);
            assertFalse("a bold heading kept as the text font", ((Font) Phone.field(help, "textFont")).isBold());
        }
        phone.press("OK");
        // OK leaves help and, with the saved settings, logs in and shows the five-item list.
        assertEquals(5, phone.reachList().entries("Demo").size());
    }

    /** The login answer asks for the device profile, which is sent once. */
    @Test
    public void deviceProfileIsSentOnceOnRequest() throws Exception {
        Phone.Server server = new Phone.Server();
        Phone phone = Phone.demo(server.url);
        // Reload asks for the list again; the profile request must sit between the two lists and
        // appear only once.
        phone.press("Reload");
        waitForCount(server, "list", 2);
        assertEquals(Arrays.asList("login", "login", "list", "profile", "list"), server.actions);
    }

    /** Exit logs out, then the MIDlet is destroyed. */
    @Test
    public void exitLogsOutAndEnds() throws Exception {
        Phone.Server server = new Phone.Server();
        final Phone phone = Phone.demo(server.url);
        phone.press("Exit");
        // Checked without waiting, so logout has been recorded by the time the Exit press returns.
        assertEquals("logout", server.actions.get(server.actions.size() - 1));
        Phone.waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                // Done once the MIDlet is no longer current and its worker thread has stopped.
                return MIDletBridge.getCurrentMIDlet() != phone.midlet && !phone.midlet.worker.isAlive();
            }
        });
    }

    /**
     * Uses at least, not equals, so extra requests don't make the wait time out.
     */
    static void waitForCount(final Phone.Server server, final String action, final int count) throws Exception {
        Phone.waitFor(count + " " + action, new Callable<Boolean>() {
            public Boolean call() {
                return server.count(action) >= count;
            }
        });
    }
}
