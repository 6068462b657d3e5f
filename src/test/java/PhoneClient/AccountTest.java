package PhoneClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.SplashCanvas;

/** Setting up an account, and the settings kept for the next start. */
public class AccountTest {
    private static final String EXPIRED = "Your subscription has expired.\nPlease renew at www.docviewer.example";

    private static void setUp(Phone phone, String number, String country, String password) throws Exception {
        phone.waitForTitle("Setup");
        phone.midlet.phoneField.setString(number);
        phone.midlet.countryField.setString(country);
        phone.midlet.passwordField.setString(password);
        phone.midlet.textSizeGroup.setSelectedIndex(1, true);
        phone.press("OK");
    }

    /** The warning, then the file list; the device profile's login may warn again. Exit leaves. */
    private static void expiredThenExit(final Phone phone) throws Exception {
        assertEquals(EXPIRED, phone.waitForAlert("Warning"));
        Phone.waitFor("the file list", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (!(phone.current() instanceof List))
                    phone.dismiss();
                return "File List".equals(phone.current().getTitle());
            }
        });
        phone.press(phone.midlet.lists[0], "Exit");
    }

    /** Setup from the splash: a wrong password ends, after the retries, in "Unable to login". */
    @Test
    public void wrongPasswordEndsInUnableToLogin() throws Exception {
        Phone.Server server = new Phone.Server();
        Phone phone = Phone.start(server.url);
        phone.waitForScreen(SplashCanvas.class);
        phone.press("Setup");
        setUp(phone, "5551234", "1", "wrong");
        assertEquals("Unable to login.\nAuthorization failed.\nPlease check settings.", phone.waitForAlert("Error"));
        assertTrue(server.count("login") > 3);
        assertEquals(0, server.count("profile"));
    }

    /**
     * Setup from the menu, with the right password: the server's 402 warning; then the
     * next start logs in with the saved account at once, and the setup form shows its values.
     */
    @Test
    public void rightPasswordGetsTheWarningAndTheSettingsAreKept() throws Exception {
        Phone.Server server = new Phone.Server();
        Phone phone = Phone.start(server.url);
        phone.waitForTitle("Please choose");
        phone.select("Setup account");
        phone.waitForTitle("Notice");
        phone.press("OK");
        setUp(phone, "5551234", "1", "Secret");
        expiredThenExit(phone);

        int logins = server.count("login");
        phone = phone.restart();
        expiredThenExit(phone);
        assertTrue(server.count("login") > logins);

        phone = phone.restart();
        phone.waitForScreen(SplashCanvas.class);
        phone.press("Setup");
        phone.waitForTitle("Setup");
        assertEquals("5551234", phone.midlet.phoneField.getString());
        assertEquals("1", phone.midlet.countryField.getString());
        assertEquals("secret", phone.midlet.passwordField.getString());
        assertEquals(1, phone.midlet.textSizeGroup.getSelectedIndex());
    }

    /** Exit on the setup form leaves. */
    @Test
    public void exitOnTheSetupFormLeaves() throws Exception {
        final Phone phone = Phone.start(new Phone.Server().url);
        phone.waitForScreen(SplashCanvas.class);
        phone.press("Setup");
        phone.waitForTitle("Setup");
        phone.press("Exit");
        Phone.waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != phone.midlet;
            }
        });
    }
}
