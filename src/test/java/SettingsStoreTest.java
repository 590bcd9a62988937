/*
 * Exercises SettingsStore against the emulator's record stores: configuration read back by a
 * second instance, inbox and phone-book entries kept by index, and the rules for check intervals,
 * protocol query, login, mail address and the screen title. The helpers fill the store's public
 * fields and call a save or build method, and the assertions read those fields back, since
 * saveEntry, loadEntry and buildTitle take no data arguments.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stores and the rules the sync and the inbox rest on, in MicroEmulator's memory RMS. */
public class SettingsStoreTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own SettingsStore; the
     * record stores are cleared separately before each test.
     */
    private final SettingsStore store = new SettingsStore();

    @BeforeClass
    public static void emulator() throws Exception {
        // Runs once for the whole class, before any test touches RecordStore.
        AppDriver.start();
    }

    @Before
    public void emptyStores() throws Exception {
        // Deleting the three stores makes entry numbering start at 0 and makes loadConfig report a
        // first run; deleting a store that was never created throws, which is ignored.
        for (String name : new String[] {"1pappin", "1pappphbk", "1pappcfg"}) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception absent) {
                // a store that does not exist yet
            }
        }
    }

    /**
     * Every field is derived from the sender, so a field loaded later shows which entry it came
     * from; the result is the index saveEntry reports.
     */
    private int saveMail(String sender, int entryNo) {
        store.sender = sender;
        store.address = "to-" + sender;
        store.sentDate = "Thu, 17 Dec 2026";
        store.subject = "subject of " + sender;
        store.message = "body of " + sender;
        return store.saveEntry("1pappin", entryNo);
    }

    private String[] names(String storeName) {
        return store.loadIndex(storeName).names;
    }

    @Test
    public void configSavedIsReadBackByANewStore() {
        SettingsStore fresh = new SettingsStore();
        fresh.loadConfig();
        // With the config store just deleted, loading reports a first run; after saveConfig a
        // second instance sees firstRun false.
        assertTrue(fresh.firstRun);
        fresh.userName = "Ann";
        fresh.intervalIndex = 3;
        fresh.binaryMode = false;
        fresh.countryCode = "DE";
        fresh.mailboxName = "umobile491";
        fresh.saveConfig();

        SettingsStore next = new SettingsStore();
        next.loadConfig();
        assertFalse(next.firstRun);
        assertEquals("Ann", next.userName);
        assertEquals(3, next.intervalIndex);
        assertFalse(next.binaryMode);
        assertEquals("DE", next.countryCode);
        assertEquals("umobile491", next.mailboxName);
    }

    @Test
    public void inboxEntriesAppendRenameLoadAndDelete() {
        // Entry number -1 appends and returns the new index 0, 1, 2; a real number such as 1
        // overwrites that entry and returns it, so the index lists "* a", "> b", "s c".
        assertEquals(0, saveMail("* a", -1));
        assertEquals(1, saveMail("* b", -1));
        assertEquals(2, saveMail("s c", -1));
        assertEquals(1, saveMail("> b", 1));
        assertArrayEquals(new String[] {"* a", "> b", "s c"}, names("1pappin"));

        store.loadEntry("1pappin", 2);
        assertEquals("s c", store.sender);
        assertEquals("to-s c", store.address);
        assertEquals("body of s c", store.message);

        // Numbers outside 0..2, here 3 and -1, delete nothing; deleting entry 0 moves the later
        // entries down, so old entry 1 loads as entry 0.
        store.delEntry("1pappin", 3);
        store.delEntry("1pappin", -1);
        assertEquals(3, names("1pappin").length);
        store.delEntry("1pappin", 0);
        assertArrayEquals(new String[] {"> b", "s c"}, names("1pappin"));
        store.loadEntry("1pappin", 0);
        assertEquals("subject of > b", store.subject);
    }

    @Test
    public void phoneBookEntriesFillTheContactFields() {
        store.contactName = "c Bob";
        store.contactPhone = "4915100000";
        store.contactNote = "bob@mail-domain.example";
        assertEquals(0, store.saveEntry("1pappphbk", -1));
        store.contactName = "";
        store.loadEntry("1pappphbk", 0);
        assertEquals("c Bob", store.contactName);
        assertEquals("4915100000", store.contactPhone);
        assertEquals("bob@mail-domain.example", store.contactNote);
        // Loading an entry that does not exist leaves contactName empty instead of the "c Bob"
        // from the previous load.
        store.loadEntry("1pappphbk", 5);
        assertEquals("", store.contactName);
    }

    @Test
    public void intervalProtocolServerAndAddressRules() {
        store.intervalIndex = 1;
        // Index 1 means 5 minutes and index 7 two hours; index 8 yields 0.
        assertEquals(5 * 60 * 1000L, store.getCheckIntervalMillis());
        store.intervalIndex = 7;
        assertEquals(2 * 60 * 60 * 1000L, store.getCheckIntervalMillis());
        store.intervalIndex = 8;
        assertEquals(0L, store.getCheckIntervalMillis());

        store.protocol = 3;
        store.pageSize = 20;
        assertEquals("&3=imap&4=20", store.getProtocolQuery());
        // An unknown protocol number is left out of the query and reset to 0 on the store, while
        // the page-size part stays.
        store.protocol = 9;
        assertEquals("&4=20", store.getProtocolQuery());
        assertEquals(0, store.protocol);

        store.accountUser = "bob@example.org";
        store.accountAddress = "imap.example.org";
        assertEquals("bob@example.org", store.getAccountLogin());
        store.hostMode = 3;
        assertEquals("imap.example.org", store.getAccountLogin());

        store.mailboxName = "umobile491";
        // The address is the mailbox name without its first character plus "@mail-domain.example";
        // a name as short as "ub" gives an empty address.
        assertEquals("mobile491@mail-domain.example", store.getMailAddress());
        store.mailboxName = "ub";
        assertEquals("", store.getMailAddress());
    }

    /**
     * buildTitle writes its result back into sender, so the helper returns that field.
     */
    private String title(String sender, String subject) {
        store.sender = sender;
        store.subject = subject;
        store.buildTitle();
        return store.sender;
    }

    @Test
    public void titleFitsSenderAndSubjectToTheScreen() {
        assertEquals("Ann - Hi", title("Ann", "Hi"));

        String subject = "the quick brown fox jumps over the lazy dog again and again";
        String trimmed = title("Ann", subject);
        // A subject too long for the screen is cut and ends in "...", keeping more than five of
        // its first characters after "Ann - ".
        assertTrue(trimmed, trimmed.startsWith("Ann - ") && trimmed.endsWith("..."));
        String kept = trimmed.substring(6, trimmed.length() - 3);
        assertTrue(trimmed, subject.startsWith(kept) && kept.length() > 5);

        String sender = "averyveryverylongsenderaddress@example.org";
        trimmed = title(sender, "Hi");
        assertTrue(trimmed, trimmed.endsWith("... Hi") && sender.startsWith(trimmed.substring(0, trimmed.length() - 6)));

        trimmed = title("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx", "yyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyy");
        // Two long parts are cut to the same length, at least 8 characters each: n x's, "... ", n
        // y's and "...".
        int half = trimmed.indexOf("...");
        assertTrue(trimmed, half >= 8 && trimmed.matches("x{" + half + "}\\.\\.\\. y{" + half + "}\\.\\.\\."));

        // Wide letters leave under 8 characters a half: the budget goes to the sender first.
        String wide = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        trimmed = title(wide, wide);
        // The subject is dropped entirely here; with a four-letter sender, at least five W of the
        // subject fit.
        assertTrue(trimmed, trimmed.matches("W{1,15}\\.\\.\\. "));
        trimmed = title("WWWW", wide);
        assertTrue(trimmed, trimmed.matches("WWWW - W{5,}\\.\\.\\."));
    }
}
