/*
 * End-to-end tests that register a phone through AppDriver and then use OnePMail's inbox, viewer
 * and compose commands against MailServiceStub. They check what the screens, the record stores and
 * the console output show. Tests wait on screen state, and fixed pauses are used only where a test
 * checks that something does not happen, such as a second send. Mail from other phones is injected
 * with AppDriver.mailFrom, and expected inbox names are built with SettingsStore.buildTitle so
 * they match however it shortens them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The inbox, driven through OnePMail's commands against the stand-in. */
public class MailFlowTest {
    @After
    public void serviceDown() {
        AppDriver.stopService();
    }

    private static List entries(OnePMail app, int count) throws Exception {
        // Waits for the list to hold exactly count rows, which also waits out the sync loop's
        // refills.
        return AppDriver.waitFor(app, List.class, l -> l.size() == count);
    }

    /** The inbox entry's name: mark, sender and subject fitted to the screen by buildTitle. */
    private static String title(String mark, String sender, String subject) {
        // buildTitle rewrites sender in place, so that field is returned as the expected inbox
        // name.
        SettingsStore s = new SettingsStore();
        s.sender = mark + sender;
        s.subject = subject;
        s.buildTitle();
        return s.sender;
    }

    /** Composes and sends a mail to this address and the mobile number 4915550001. */
    private static void compose(OnePMail app, String to, String text) throws Exception {
        AppDriver.press(app, "Compose Email");
        Form compose = AppDriver.form(app, "Compose Email");
        AppDriver.field(compose, "Dest Email").setString(to);
        AppDriver.field(compose, "Dest Mobile").setString("4915550001");
        AppDriver.field(compose, "Message").setString(text);
        AppDriver.press(app, "Send");
    }

    private static String render(TextScreen c) {
        // Paints the viewer onto an off-screen image of its own size and returns every pixel as
        // one string, so two renders can be compared for a visible change such as scrolling.
        Image image = Image.createImage(c.getWidth(), c.getHeight());
        c.paint(image.getGraphics());
        int[] rgb = new int[c.getWidth() * c.getHeight()];
        image.getRGB(rgb, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
        return Arrays.toString(rgb);
    }

    @Test
    public void retrieveListsNewMailAndTheTickerShowsProgress() throws Exception {
        OnePMail app = AppDriver.registered("4911100000001", "Ann");
        // getMailAddress gives the registered phone's own address, so the other phone's mail lands
        // in this inbox.
        AppDriver.mailFrom("4911100000002", app.settings.getMailAddress(), "Lunch at noon");
        AppDriver.press(app, "Retrieve Emails");
        List inbox = AppDriver.inbox(app);
        // The ticker is checked while the retrieve runs, before it is cleared at the end.
        AppDriver.until("the ticker", () -> inbox.getTicker() != null
                && "Retrieving Emails in Progress ...".equals(inbox.getTicker().getString()));
        entries(app, 1);
        assertEquals(title("* ", "mobile4911100000002@mail-domain.example", "Lunch at noon"), inbox.getString(0));
        AppDriver.until("the title MAIL (1)", () -> "MAIL (1)".equals(inbox.getTitle()));
        AppDriver.until("the ticker to clear", () -> inbox.getTicker() == null);

        // A second retrieve, with an entry already listed, adds the next mail; a sender in the
        // phone book is shown by the contact's name.
        app.settings.contactName = "* Carol";
        // The contact's note holds the sender's address, and the expected name shows Carol where
        // the address would stand.
        app.settings.contactNote = "mobile4911100000015@mail-domain.example";
        app.settings.saveEntry("1pappphbk", -1);
        AppDriver.mailFrom("4911100000002", app.settings.getMailAddress(), "Coffee later?");
        AppDriver.mailFrom("4911100000015", app.settings.getMailAddress(), "Tea?");
        AppDriver.press(app, "Retrieve Emails");
        entries(app, 3);
        assertEquals(title("* ", "mobile4911100000002@mail-domain.example", "Coffee later?"), inbox.getString(1));
        assertEquals(title("* ", "Carol", "Tea?"), inbox.getString(2));
        AppDriver.until("the title MAIL (3)", () -> "MAIL (3)".equals(inbox.getTitle()));

        // A reply in the codec's binary form is read byte for byte.
        AppDriver.serve(200, new HuffmanCodec().encode("OKF[ann@example.org]D[Fri]S[Packed]M[Bits and a table]ME"));
        AppDriver.press(app, "Retrieve Emails");
        entries(app, 4);
        // The expected name takes its address from the F[...] part and its subject from the S[...]
        // part of that reply.
        assertEquals(title("* ", "ann@example.org", "Packed"), inbox.getString(3));
    }

    @Test
    public void sentMailIsQueuedSentOnceAndComesBack() throws Exception {
        // The sender name starts with a character outside ASCII; the console line checked below
        // expects it unchanged.
        OnePMail app = AppDriver.registered("4911100000003", "\u014cta");
        String me = app.settings.getMailAddress();
        compose(app, me, "Note to self");
        List inbox = AppDriver.inbox(app);
        // A queued mail is listed at once with the "s " mark, and its address and mobile number
        // are joined by a comma.
        assertEquals(title("s ", me + ", 4915550001", "Note to self"), inbox.getString(0));

        AppDriver.until("the entry marked sent", () -> inbox.getString(0).startsWith("> "));
        // The pause gives the loop time for further passes, so a second send of the same entry
        // would show in the console.
        Thread.sleep(2500);
        String sentOut = "sent out: from \u014cta <" + me + "> to 4915550001: Note to self";
        String console = AppDriver.consoleText();
        // Equal first and last positions, together with contains, prove that the line appears
        // exactly once.
        assertEquals(console.indexOf(sentOut), console.lastIndexOf(sentOut));
        assertTrue(console.contains(sentOut));

        AppDriver.press(app, "Retrieve Emails");
        entries(app, 2);
        // Sent to the phone's own address, the mail comes back through Retrieve as a received "* "
        // entry.
        assertEquals(title("* ", me, "Note to self"), inbox.getString(1));

        // By GET the escaped values keep the URL whole.
        app.settings.connectionType = 3;
        compose(app, me, "By GET");
        AppDriver.until("the GET mail marked sent", () -> inbox.getString(2).startsWith("> "));
        assertTrue(AppDriver.consoleText().contains("sent out: from \u014cta <" + me + "> to 4915550001: By GET"));
    }

    @Test
    public void openedMailScrollsAndReturns() throws Exception {
        OnePMail app = AppDriver.registered("4911100000004", "Ann");
        StringBuilder body = new StringBuilder();
        // Sixty lines make the body longer than one screen, so DOWN has something to scroll to.
        for (int i = 1; i <= 60; i++) body.append("line ").append(i).append(" of a long mail\n");
        AppDriver.mailFrom("4911100000005", app.settings.getMailAddress(), body.toString());
        AppDriver.press(app, "Retrieve Emails");
        entries(app, 1);
        TextScreen viewer = AppDriver.open(app, 0);
        assertEquals(2, AppDriver.commands(viewer).size());
        assertEquals("Reply", ((javax.microedition.lcdui.Command) AppDriver.commands(viewer).get(1)).getLabel());

        // Scrolling is detected by comparing whole renders: DOWN must change the pixels and UP
        // must restore the first render exactly.
        String top = render(viewer);
        AppDriver.key(app, Canvas.DOWN);
        AppDriver.until("a scroll down", () -> !render(viewer).equals(top));
        AppDriver.key(app, Canvas.UP);
        AppDriver.until("a scroll back up", () -> render(viewer).equals(top));
        // FIRE closes the viewer and returns to the inbox, as Back does below.
        AppDriver.key(app, Canvas.FIRE);
        AppDriver.inbox(app);

        AppDriver.open(app, 0);
        AppDriver.press(app, "Back");
        AppDriver.inbox(app);
    }

    @Test
    public void replyGoesToTheSenderAndForwardCarriesTheText() throws Exception {
        OnePMail app = AppDriver.registered("4911100000006", "Ann");
        AppDriver.mailFrom("4911100000007", app.settings.getMailAddress(), "Are you in?");
        AppDriver.press(app, "Retrieve Emails");
        entries(app, 1);
        AppDriver.open(app, 0);
        AppDriver.press(app, "Reply");
        Form reply = AppDriver.form(app, "Reply");
        // The Reply form starts with the original sender's address, taken from openedFrom.
        assertEquals("mobile4911100000007@mail-domain.example", AppDriver.field(reply, "Reply to").getString());
        AppDriver.field(reply, "Message").setString("Yes, I am");
        AppDriver.press(app, "Send");
        List inbox = entries(app, 2);
        // The reply is queued as row 1, and loading that row shows the address and the text that
        // were sent.
        app.settings.loadEntry("1pappin", 1);
        assertEquals("mobile4911100000007@mail-domain.example", app.settings.address);
        assertEquals("Yes, I am", app.settings.message);

        AppDriver.open(app, 1);
        AppDriver.press(app, "Forward");
        Form forward = AppDriver.form(app, "Compose Email");
        assertEquals("Yes, I am", AppDriver.field(forward, "Message").getString());
        // Forward opens the compose form with the text but with an empty destination.
        assertEquals("", AppDriver.field(forward, "Dest Email").getString());
    }

    @Test
    public void periodicCheckRetrievesOnceTheIntervalHasPassed() throws Exception {
        OnePMail app = AppDriver.registered("4911100000008", "Ann");
        AppDriver.mailFrom("4911100000009", app.settings.getMailAddress(), "Ping");
        // With lastTime ten minutes in the past and the default interval index, nothing is
        // retrieved within 2.5 seconds.
        app.syncThread.lastTime = System.currentTimeMillis() - 10 * 60 * 1000;
        Thread.sleep(2500);
        assertEquals(0, AppDriver.inbox(app).size());

        // Changing intervalIndex on the running settings is enough for the loop to retrieve, and
        // the retrieve resets lastTime to about now.
        app.settings.intervalIndex = 1;
        entries(app, 1);
        assertTrue(System.currentTimeMillis() - app.syncThread.lastTime < 5000);
    }

    @Test
    public void deleteAllEmptiesTheInbox() throws Exception {
        OnePMail app = AppDriver.registered("4911100000010", "Ann");
        AppDriver.mailFrom("4911100000011", app.settings.getMailAddress(), "One");
        AppDriver.mailFrom("4911100000011", app.settings.getMailAddress(), "Two");
        AppDriver.press(app, "Retrieve Emails");
        entries(app, 2);
        AppDriver.press(app, "Delete All");
        List inbox = entries(app, 0);
        AppDriver.until("the title MAIL (0)", () -> "MAIL (0)".equals(inbox.getTitle()));
        // The store's index is emptied too, not only the list.
        assertEquals(0, app.settings.loadIndex("1pappin").names.length);
    }

    @Test
    public void exitStopsTheSyncThreadAndEndsTheMidlet() throws Exception {
        OnePMail app = AppDriver.registered("4911100000012", "Ann");
        // The loop runs from registration on; Exit must end it within three seconds and replace
        // the current MIDlet.
        assertTrue(app.syncThread.isAlive());
        AppDriver.press(app, "Exit");
        app.syncThread.join(3000);
        assertFalse(app.syncThread.isAlive());
        assertFalse(MIDletBridge.getCurrentMIDlet() == app);
    }

    @Test
    public void failedSyncWarnsAndRetriesAndMoreWaitingSyncsAgain() throws Exception {
        OnePMail app = AppDriver.registered("4911100000013", "Ann");
        for (int i = 1; i <= 4; i++) {
            AppDriver.mailFrom("4911100000014", app.settings.getMailAddress(), "Mail " + i);
        }
        // Nothing listens on port 1, so the retrieve fails and the loop shows its retry warning.
        System.setProperty("http.proxyPort", "1");
        try {
            AppDriver.press(app, "Retrieve Emails");
            assertEquals(app.strings.getString(LocalizedStrings.INFO_ERROR_NETWORK_RETRY), AppDriver.alert(app).getString());
        } finally {
            // Restored before the retry so the next attempt reaches the service.
            System.setProperty("http.proxyPort", String.valueOf(AppDriver.PORT));
        }
        // The loop waits 15 seconds before it tries again; the interrupt cuts that wait short.
        app.syncThread.interrupt();
        AppDriver.dismiss(app);
        // Three mails come in the first reply, which says more are waiting; the fourth follows.
        List inbox = entries(app, 4);
        assertEquals(title("* ", "mobile4911100000014@mail-domain.example", "Mail 4"), inbox.getString(3));
    }
}
