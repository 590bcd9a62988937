/*
 * Test helper that boots OnePMail inside MicroEmulator's Headless mode and operates it as a user
 * would. It polls the current Displayable, fills TextFields by label, fires commands and keys
 * through the emulator's display access, and waits for the screen it expects. A static block
 * points the http proxy settings at a local port where an HttpServer answers: either
 * MailServiceStub or a fixed reply from serve. The same block copies everything printed to
 * System.out into a buffer, and smsCode reads activation codes from it. Before a new MIDlet
 * starts, the old one's sync loop is stopped so that only the new loop runs.
 */
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs OnePMail in MicroEmulator's Headless mode with the mail service stand-in as its peer, and
 * works its screens as a user would: reads the current screen, fills its fields, picks a command.
 */
final class AppDriver {
    /**
     * Declared before the static block, so PORT already holds the chosen port when the block
     * copies it into http.proxyPort.
     */
    static final int PORT = freePort();
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private static HttpServer service;

    static {
        // With these properties, plain http connections opened through java.net without an
        // explicit proxy go to the local service.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(PORT));
        PrintStream out = System.out;
        // An autoflush wrapper that still writes to the real console and also appends each write
        // to console under its lock, so readers see whole writes.
        System.setOut(new PrintStream(out, true) {
            @Override public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                synchronized (console) { console.write(b, off, len); }
            }
        });
    }

    private static int freePort() {
        // Port 0 lets the system pick a free port; the socket is closed again so the service can
        // bind to it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void startService() throws Exception {
        // Starts MailServiceStub only once; later calls keep the running service.
        if (service == null) service = MailServiceStub.start(PORT);
    }

    static void stopService() {
        // stop(0) closes the server at once, without waiting for exchanges in progress.
        if (service != null) service.stop(0);
        service = null;
    }

    /** In place of the stand-in: a service that answers every request with this status and body. */
    static void serve(int status, byte[] reply) throws Exception {
        stopService();
        service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        service.createContext("/", e -> {
            e.getRequestBody().readAllBytes();
            // A length of -1 tells HttpServer that there is no body; 0 would mean a chunked body
            // of unknown length.
            e.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            e.getResponseBody().write(reply);
            e.close();
        });
        service.start();
    }

    /** A fresh install: a new emulator with an empty memory RMS. */
    static OnePMail start() throws Exception {
        Object before = stopped(MIDletBridge.getCurrentMIDlet());
        // --appclassloader system loads OnePMail from the test class path.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "OnePMail"});
        return started(before);
    }

    /** The next start: the same emulator and RMS, a new OnePMail. */
    static OnePMail restart() throws Exception {
        Object before = stopped(MIDletBridge.getCurrentMIDlet());
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started(before);
    }

    /** Ends the running app's sync loop, so that it no longer reaches the store or the service. */
    private static Object stopped(Object midlet) throws Exception {
        if (midlet instanceof OnePMail && ((OnePMail) midlet).syncThread != null) {
            MailSyncThread loop = ((OnePMail) midlet).syncThread;
            // halt alone may leave the loop asleep; interrupt wakes it, and join waits up to 5
            // seconds for it to end.
            loop.halt();
            loop.interrupt();
            loop.join(5000);
        }
        return midlet;
    }

    /** Waits until a new OnePMail shows its first screen. */
    private static OnePMail started(Object before) throws Exception {
        // Comparing with the previous MIDlet keeps a restart from returning the old instance, and
        // a non-null current screen means startApp has shown something.
        until("OnePMail to start", () -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet() instanceof OnePMail
                && current((OnePMail) MIDletBridge.getCurrentMIDlet()) != null);
        return (OnePMail) MIDletBridge.getCurrentMIDlet();
    }

    /** Dismisses the alert on the screen, as its Done command does. */
    static void dismiss(OnePMail app) throws Exception {
        Alert a = alert(app);
        // Goes through the emulator's display access so the alert's own dismissal runs and the
        // screen given as next in showAlert comes back.
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, a);
        until("the alert to close", () -> current(app) != a);
    }

    static Displayable current(OnePMail app) {
        return Display.getDisplay(app).getCurrent();
    }

    static <T extends Displayable> T waitFor(OnePMail app, Class<T> type, Predicate<T> test) throws Exception {
        // Polls every 50 ms for up to 15 seconds; fail throws, so the return after it is never
        // reached.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current(app);
            if (type.isInstance(d) && test.test(type.cast(d))) return type.cast(d);
            Thread.sleep(50);
        }
        fail("waited for a " + type.getSimpleName() + ", the screen is " + describe(current(app)));
        return null;
    }

    static Form form(OnePMail app, String title) throws Exception {
        return waitFor(app, Form.class, f -> title.equals(f.getTitle()));
    }

    static Form formWith(OnePMail app, String text) throws Exception {
        return waitFor(app, Form.class, f -> describe(f).contains(text));
    }

    static Alert alert(OnePMail app) throws Exception {
        return waitFor(app, Alert.class, a -> true);
    }

    static List inbox(OnePMail app) throws Exception {
        return waitFor(app, List.class, l -> true);
    }

    static String describe(Displayable d) {
        if (d == null) return "none";
        // Example: a reply form gives "Form Reply | Reply to= | Message=Yes"; the text goes into
        // failure messages and is what formWith searches.
        StringBuilder s = new StringBuilder(d.getClass().getSimpleName() + " " + d.getTitle());
        if (d instanceof Alert) s.append(": ").append(((Alert) d).getString());
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                s.append(" | ").append(f.get(i).getLabel());
                if (f.get(i) instanceof TextField) s.append("=").append(((TextField) f.get(i)).getString());
                if (f.get(i) instanceof javax.microedition.lcdui.StringItem) s.append(((javax.microedition.lcdui.StringItem) f.get(i)).getText());
            }
        }
        return s.toString();
    }

    static TextField field(Form f, String label) {
        for (int i = 0; i < f.size(); i++) {
            // Matches the start of the label, so a longer label that begins with the given text
            // also matches; the first match wins.
            if (f.get(i) instanceof TextField && f.get(i).getLabel().startsWith(label)) return (TextField) f.get(i);
        }
        fail("no field " + label + " on " + describe(f));
        return null;
    }

    static Vector<?> commands(Displayable d) throws Exception {
        // getCommands is not part of the public Displayable API, so it is looked up on the
        // emulator's Displayable class and opened by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<?>) m.invoke(d);
    }

    /** Picks the command with this label on the current screen, as the phone's menu does. */
    static void press(OnePMail app, String label) throws Exception {
        Displayable d = current(app);
        for (Object o : commands(d)) {
            Command c = (Command) o;
            // Labels are compared exactly, and the first match is fired on the screen that was
            // current when the search began.
            if (c.getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(c, d);
                return;
            }
        }
        fail("no command " + label + " on " + describe(d));
    }

    /** Presses the phone's key for this game action (Canvas.UP, DOWN, FIRE). */
    static void key(OnePMail app, int gameAction) {
        // The device maps a game action to its own key code, so the tests do not depend on the
        // emulated keypad layout.
        int code = DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction);
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().keyPressed(code);
    }

    /** Selects an inbox row and opens it with the select key: the mail viewer. */
    static TextScreen open(OnePMail app, int row) throws Exception {
        // FIRE on the IMPLICIT inbox triggers its select command, openCommand, just as the menu
        // would.
        inbox(app).setSelectedIndex(row, true);
        key(app, javax.microedition.lcdui.Canvas.FIRE);
        return waitFor(app, TextScreen.class, t -> true);
    }

    /** The activation code that the stand-in printed as the SMS to this number. */
    static String smsCode(String number) throws Exception {
        // The whole buffer is rescanned every 50 ms for up to 15 seconds; keeping the last match
        // means a newer code for the same number replaces an older one.
        Pattern p = Pattern.compile("activation code (\\d{4}) for " + number);
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            String text;
            synchronized (console) { text = console.toString(); }
            Matcher m = p.matcher(text);
            String code = null;
            while (m.find()) code = m.group(1);
            if (code != null) return code;
            Thread.sleep(50);
        }
        fail("no SMS for " + number);
        return null;
    }

    /** Another phone, registered with this number, sends a mail through the service. */
    static void mailFrom(String number, String to, String body) throws Exception {
        // The registration answer is split on ';' and its fields 2 and 1 become query parameters
        // 1, with a 'u' in front, and 2 of the /1pt request.
        String[] reg = request("/smsc/oo_uk_link.php?msisdn=" + number + "&v=1.3.9", null).split(";");
        String query = "v=1.3.9&1=u" + reg[2] + "&2=" + reg[1] + "&mn=Other&5="
                + TextUtil.urlEncode("Fri, 18 Dec 2026 09:30:00") + "&e=" + to + "&m=" + TextUtil.urlEncode(body);
        request("/1pt", query);
    }

    private static String request(String path, String plainBody) throws Exception {
        // NO_PROXY bypasses the proxy properties set above, which point at the same port anyway.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection(Proxy.NO_PROXY);
        if (plainBody != null) {
            // With a body the request is a text/plain POST; without one it is a plain GET.
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/plain");
            c.setDoOutput(true);
            c.getOutputStream().write(plainBody.getBytes(StandardCharsets.US_ASCII));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    static String consoleText() {
        synchronized (console) { return console.toString(); }
    }

    static void until(String what, java.util.function.BooleanSupplier test) throws Exception {
        // Polls every 50 ms and fails after about 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!holds(test)) {
            if (System.currentTimeMillis() > end) fail("waited for " + what);
            Thread.sleep(50);
        }
    }

    /** A list read while the app refills it may throw; that counts as not yet. */
    private static boolean holds(java.util.function.BooleanSupplier test) {
        try {
            return test.getAsBoolean();
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    /** Fresh install, connection test, registration and activation, sender name: the inbox. */
    static OnePMail registered(String number, String name) throws Exception {
        // The first start only sets the sender name; the restart then walks through phone number,
        // activation code and sender name, and the second Sender Name form is passed with Next
        // unchanged.
        startService();
        OnePMail app = start();
        form(app, "Initial Setup");
        press(app, "Next");
        field(formWith(app, "Sender Name"), "Sender Name").setString(name);
        press(app, "Next");
        inbox(app);
        app = restart();
        field(formWith(app, "Phone Number"), "Phone Number").setString(number);
        press(app, "Next");
        // smsCode waits for the code that the service printed for this number after the previous
        // Next.
        field(formWith(app, "Activation Code"), "Activation Code").setString(smsCode(number));
        press(app, "Next");
        formWith(app, "Sender Name");
        press(app, "Next");
        inbox(app);
        return app;
    }
}
