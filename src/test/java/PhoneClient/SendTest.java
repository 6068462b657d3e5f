/*
 * Drives the MIDlet's Send flow through Phone against the stub document server. The share helper
 * picks an item with the Send command, fills the Share form's number and secure choice, and
 * presses OK. One test captures System.out to read the text each SMS carries, and counts the
 * server's share actions. The other replaces the sms connector with one that always throws, to
 * check the unsupported-feature warning.
 */
package PhoneClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;

/** Sending an item by SMS. */
public class SendTest {
    /**
     * Both the failed send and the later Send must show this same text.
     */
    private static final String UNSUPPORTED = "Sorry, your phone doesn't support this feature.";

    /**
     * Waits for a list holding the item and presses Send on it; secureGroup index 0 is chosen
     * every time, so each send uses the same setting.
     */
    private static void share(Phone phone, String item, String number) throws Exception {
        phone.select(item, "Send");
        phone.waitForTitle("Share");
        // Sets the MIDlet's form field directly instead of typing keys on it.
        phone.midlet.phoneField.setString(number);
        phone.midlet.secureGroup.setSelectedIndex(0, true);
        phone.press("OK");
    }

    /** The server's share text goes out by SMS; a short number and a folder are refused. */
    @Test
    public void sendsTheSharedItemByTextMessage() throws Exception {
        Phone.Server server = new Phone.Server();
        Phone phone = Phone.demo(server.url);
        // The saved stream is restored in finally, so a failing assertion can't leave later tests
        // printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            share(phone, "Photo", "5551234");
            assertEquals("Item sent to: 5551234", phone.waitForAlert("Success"));
            // Dismisses the Success alert and waits for the Demo list before the next share.
            phone.reachListAgain();
            share(phone, "Report", "5550000");
            assertEquals("Item sent to: 5550000", phone.waitForAlert("Success"));
        } finally {
            System.setOut(out);
        }
        // The text after each number comes from the server's share answer.
        assertTrue(printed.toString(), printed.toString().contains("SMS to 5551234: + shares Photo.png with 5551234: https://localhost:"));
        assertTrue(printed.toString(), printed.toString().contains("SMS to 5550000: + shares Report.doc with 5550000: https://localhost:"));
        phone.reachListAgain();
        // A three-digit number gets the Error alert.
        share(phone, "Photo", "123");
        assertEquals("Bad phone number.\nCheck and try again. ", phone.waitForAlert("Error"));
        phone.reachListAgain();
        // Notes is a folder, so Send warns at once without showing the Share form.
        phone.select("Notes", "Send");
        assertEquals("Can't send a folder.\nPlease send items individually.", phone.waitForAlert("Warning"));
        // Only the two accepted sends reached the server; the short number and the folder made no
        // share request.
        assertEquals(2, server.count("share"));
    }

    /** A phone without messaging gets the warning, and the setting is kept: Send warns at once. */
    @Test
    public void phoneWithoutMessagingIsWarned() throws Exception {
        Phone phone = Phone.demo(new Phone.Server().url);
        // Registered after the demo list is reached, so only later sms connections throw
        // ConnectionNotFoundException.
        Object noMessaging = Phone.failing("sms", new ConnectionNotFoundException());
        try {
            share(phone, "Photo", "5551234");
            assertEquals(UNSUPPORTED, phone.waitForAlert("Warning"));
            phone.reachListAgain();
            // This second Send warns straight away, showing the unsupported setting was kept.
            phone.select("Photo", "Send");
            assertEquals(UNSUPPORTED, phone.waitForAlert("Warning"));
        } finally {
            // Unregistered in finally so later tests in the same emulator get the normal sms
            // connector back.
            ImplFactory.unregistedGCF("sms", noMessaging);
        }
    }
}
