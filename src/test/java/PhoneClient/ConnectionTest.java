/*
 * Drives the phone client through connection failures: a server that accepts but never answers, a
 * port with nothing listening, an http connector that fails to open, and a file deleted after the
 * list was fetched. Each test starts a Phone against a URL, then waits for the screen or alert
 * text the client shows.
 */
package PhoneClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;

/** Cancelling a connection, and the errors of no server and of a missing file. */
public class ConnectionTest {

    /** Cancel on the connecting screen drops the queued work and goes back. */
    @Test
    public void cancelWhileConnecting() throws Exception {
        // Port 0 lets the system pick a free port. Connections are accepted but nothing is ever
        // written back, so the client stays on its connecting screen.
        final ServerSocket silent = new ServerSocket(0);
        final List<Socket> accepted = new ArrayList<Socket>();
        // Accepting on its own thread leaves the test free to press keys. The loop ends when close
        // makes accept throw.
        Thread acceptor = new Thread() {
            public void run() {
                try {
                    while (true)
                        accepted.add(silent.accept());
                } catch (Exception closed) {
                }
            }
        };
        acceptor.start();
        try {
            final Phone phone = Phone.start("http://localhost:" + silent.getLocalPort() + "/phone");
            phone.waitForTitle("Please choose");
            phone.select("Try demo");
            phone.waitForTitle("Fone Folio");
            // The worker is read before Cancel, because the final check shows the MIDlet then
            // holds a new, running worker.
            final Thread worker = phone.midlet.worker;
            phone.press("Cancel");
            Phone.waitFor("the cancelled worker to end", new Callable<Boolean>() {
                public Boolean call() {
                    return !worker.isAlive();
                }
            });
            // After cancelling, the client is back on the first list with nothing queued.
            assertEquals(phone.midlet.lists[0], phone.current());
            assertTrue(phone.midlet.taskQueue.isEmpty());
            assertTrue(phone.midlet.worker.isAlive());
        } finally {
            // Closing in finally ends the acceptor thread and frees the port even when an
            // assertion fails.
            silent.close();
        }
    }

    /** No server at the URL, or no connection can be opened at all. */
    @Test
    public void noServerCanNotConnect() throws Exception {
        // A port that is bound and then closed at once, so a connection to it is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Phone phone = Phone.start("http://localhost:" + closed.getLocalPort() + "/phone");
        phone.waitForTitle("Please choose");
        phone.select("Try demo");
        assertEquals("Can not connect to server.\nPlease try again later.", phone.waitForAlert("Notice"));

        // The object that failing returns is unregistered for http in finally, whatever the
        // asserts do.
        Object noNetwork = Phone.failing("http", new IOException("Network is unreachable"));
        try {
            phone = Phone.start(new Phone.Server().url);
            phone.waitForTitle("Please choose");
            phone.select("Try demo");
            assertEquals("Can not connect to server.\nPlease try again later.", phone.waitForAlert("Notice"));
        } finally {
            ImplFactory.unregistedGCF("http", noNetwork);
        }
    }

    /** A listed file that is gone when fetched. */
    @Test
    public void missingFileIsNotFound() throws Exception {
        Path home = Files.createTempDirectory("Demo").resolve("Demo");
        Files.createDirectory(home);
        Files.copy(new File("stubs/Demo/Photo.png").toPath(), home.resolve("Photo.png"), StandardCopyOption.REPLACE_EXISTING);
        // Phone.demo runs before the delete, so Photo is still listed when it is selected, and
        // only its fetch meets the missing file.
        Phone phone = Phone.demo(new Phone.Server(home.toFile()).url);
        Files.delete(home.resolve("Photo.png"));
        phone.select("Photo");
        assertEquals("File not found.", phone.waitForAlert("Warning"));
    }
}
