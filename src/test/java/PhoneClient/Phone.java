package PhoneClient;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import docserver.DocumentServer;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * Starts PhoneMIDlet in headless MicroEmulator as the emulator does, with the project's JAD and
 * the server URL pointed at the given one, and drives it as a person does.
 */
public class Phone {
    public final PhoneMIDlet midlet;
    private Alert alertBefore;

    private Phone(PhoneMIDlet midlet) {
        this.midlet = midlet;
    }

    /** The stand-in server on a free port of this machine, noting each request's action. */
    public static class Server {
        public final java.util.List<String> actions = Collections.synchronizedList(new ArrayList<String>());
        public final String url;

        public Server(File home) throws IOException {
            final DocumentServer server = new DocumentServer(home, new File("stubs/accounts.txt"));
            url = serve(new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    actions.add(exchange.getRequestURI().getQuery().replaceAll(".*action=(\\w+).*", "$1"));
                    server.handle(exchange);
                }
            });
        }

        public Server() throws IOException {
            this(new File("stubs/Demo"));
        }

        public int count(String action) {
            return Collections.frequency(actions, action);
        }
    }

    /** Serves the handler on a free port of this machine; returns the server URL for the MIDlet. */
    public static String serve(HttpHandler handler) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", handler);
        http.start();
        return "http://localhost:" + http.getAddress().getPort() + "/phone";
    }

    /** Makes each connection the phone opens with the scheme throw the failure; returns what to unregister. */
    public static Object failing(String scheme, final IOException failure) {
        Object connector = Proxy.newProxyInstance(Phone.class.getClassLoader(),
            new Class<?>[] { ConnectorDelegate.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws IOException {
                    throw failure;
                }
            });
        ImplFactory.registerGCF(scheme, connector);
        return connector;
    }

    /** Starts the MIDlet with the project's JAD, its server URL set and the extra lines added. */
    public static Phone start(String serverUrl, String... jadLines) throws Exception {
        String jad = new String(Files.readAllBytes(new File("src/main/jad/PhoneClient.jad").toPath()),
                                StandardCharsets.UTF_8).replaceAll("(FoneFolio-Server-URL: ).*", "$1" + serverUrl);
        for (String line : jadLines)
            jad += line + "\n";
        File file = File.createTempFile("PhoneClient", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        final Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                                     "PhoneClient.PhoneMIDlet", "--propertiesjad", file.getPath() });
        return started(before);
    }

    /** Starts the MIDlet, takes "Try demo" and dismisses the welcome: the root list shows. */
    public static Phone demo(String serverUrl, String... jadLines) throws Exception {
        return start(serverUrl, jadLines).tryDemo();
    }

    public Phone tryDemo() throws Exception {
        waitForTitle("Please choose");
        select("Try demo");
        return reachList();
    }

    /** Dismisses the MIDlet's alert and waits for the root list. */
    public void reachListAgain() throws Exception {
        dismiss();
        waitForTitle("Demo");
    }

    /** Presses Done on the MIDlet's alert, also where a screen queued before it covers it. */
    public void dismiss() throws Exception {
        press(current() instanceof Alert ? current() : alert(), "Done");
    }

    /** Dismisses the server's welcome and waits for the root list. */
    public Phone reachList() throws Exception {
        waitForAlert("PhoneClient");
        reachListAgain();
        return this;
    }

    /** The visible text of the document on a TextViewer. */
    public String text() throws Exception {
        Object model = field(current(), "model");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < (Integer) model.getClass().getMethod("length").invoke(model); i++)
            text.append(model.getClass().getMethod("charAt", int.class).invoke(model, i));
        return text.toString();
    }

    /** Starts the MIDlet again in the same emulator, with the same record stores. */
    public Phone restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started(midlet);
    }

    private static Phone started(final Object before) throws Exception {
        waitFor("the MIDlet to start", new Callable<Boolean>() {
            public Boolean call() {
                Object m = MIDletBridge.getCurrentMIDlet();
                return m != before && m instanceof PhoneMIDlet && ((PhoneMIDlet) m).display != null;
            }
        });
        return new Phone((PhoneMIDlet) MIDletBridge.getCurrentMIDlet());
    }

    /** Waits up to 20 s for the condition. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (Boolean.TRUE.equals(condition.call()))
                return;
        }
        fail("timed out waiting for " + what);
    }

    public static Object field(Object object, String name) throws Exception {
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null)
                    throw e;
            }
        }
    }

    /** What the person sees, for failure messages. */
    public String toString() {
        Displayable screen = current();
        return screen == null ? "no screen" : screen.getClass().getSimpleName() + " " + screen.getTitle()
            + (screen instanceof Alert ? ": " + ((Alert) screen).getString() : "");
    }

    public Displayable current() {
        return midlet.display.getCurrent();
    }

    /** Waits until the current screen's title is the given one, and returns that screen. */
    public Displayable waitForTitle(final String title) throws Exception {
        waitSeeing("screen \"" + title + "\"", new Callable<Boolean>() {
            public Boolean call() {
                return current() != null && title.equals(current().getTitle());
            }
        });
        return current();
    }

    /** Waits for the condition; a failure tells what the person sees. */
    private void waitSeeing(String what, Callable<Boolean> condition) throws Exception {
        try {
            waitFor(what, condition);
        } catch (AssertionError e) {
            fail(e.getMessage() + ", seeing " + this);
        }
    }

    /** Waits until the current screen is of this type, and returns it. */
    public <T> T waitForScreen(final Class<T> type) throws Exception {
        waitSeeing("a " + type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(current());
            }
        });
        return type.cast(current());
    }

    /** The MIDlet's last alert. */
    public Alert alert() throws Exception {
        return (Alert) field(midlet, "alert");
    }

    /**
     * Waits for the MIDlet's alert with this title and returns its text. The emulator shows an
     * alert at once but queues other screens, so a screen queued just before it, such as the
     * progress form, may cover it; an alert shown before the last key or command doesn't count then.
     */
    public String waitForAlert(final String title) throws Exception {
        waitSeeing("alert \"" + title + "\"", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Alert alert = alert();
                return alert != null && title.equals(alert.getTitle()) && (current() == alert
                    || alert != alertBefore && field(alert, "currentDisplay") != null);
            }
        });
        return alert().getString();
    }

    /** The entries of the list on the screen with this title. */
    public java.util.List<String> entries(String title) throws Exception {
        List list = (List) waitForTitle(title);
        java.util.List<String> entries = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++)
            entries.add(list.getString(i));
        return entries;
    }

    /** Waits for a list with the entry, selects it and presses Select. */
    public void select(String entry) throws Exception {
        select(entry, "Select");
    }

    /** Waits for a list with the entry, selects it and presses the command. */
    public void select(final String entry, String command) throws Exception {
        final int[] index = { -1 };
        waitFor("a list with " + entry, new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; current() instanceof List && i < ((List) current()).size(); i++) {
                    if (((List) current()).getString(i).equals(entry))
                        index[0] = i;
                }
                return index[0] != -1;
            }
        });
        ((List) current()).setSelectedIndex(index[0], true);
        press(command);
    }

    /** The screen's command with this label, or null. */
    public static Command command(Displayable screen, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector) commands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label))
                return (Command) command;
        }
        return null;
    }

    /** Presses the current screen's command with this label, as its listener receives it. */
    public void press(String label) throws Exception {
        press(current(), label);
    }

    /** Presses the screen's command with this label, as its listener receives it. */
    public void press(Displayable screen, String label) throws Exception {
        alertBefore = alert();
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        Command command = command(screen, label);
        if (command == null && screen instanceof Alert && label.equals("Done"))
            command = Alert.DISMISS_COMMAND;
        if (command != null) {
            ((CommandListener) listener.invoke(screen)).commandAction(command, screen);
            return;
        }
        fail("no command " + label + " on " + screen.getTitle() + " " + screen);
    }

    /**
     * Presses and releases a key on the current canvas, a game action given as negative, once the
     * screen is painted as a person sees it, and waits for the paint the key asks for: the canvases
     * set what their paint shows, such as the link under the cursor, while they paint.
     */
    public void key(int keyOrAction) throws Exception {
        Canvas canvas = (Canvas) current();
        canvas.serviceRepaints();
        alertBefore = alert();
        int code = keyOrAction < 0 ? canvas.getKeyCode(-keyOrAction) : keyOrAction;
        for (String event : new String[] { "keyPressed", "keyReleased" }) {
            Method method = Canvas.class.getDeclaredMethod(event, int.class);
            method.setAccessible(true);
            method.invoke(canvas, code);
        }
        canvas.serviceRepaints();
    }
}
