import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Central configuration object persisted in the RMS.
 * <p>
 * This class holds the application settings as plain Java fields and
 * knows how to serialise them to a single RMS record.  It also provides
 * generic list-entry I/O used by the inbox and phone-book record stores.
 */
public final class SettingsStore {
    // ---- Cached record IDs ----
    int inboxRecordId = -1;
    /**
     * Record ID caches; -1 means no record. recoverRecordStore resets the matching cache to -1
     * when its store is deleted.
     */
    int phonebookRecordId = -1;

    // ---- Persisted settings ----
    String userName = "";
    String accountUser = "";
    String accountPassword = "";

    String accountAddress = "";
    String accountServer = "";
    int    pageSize    = 0;
    int    protocol    = 1;   // 1=POP3, 2=POP3 SSL, 3=IMAP, 4=IMAP SSL, 5=Web
    int    hostMode    = 0;
    int    mailLengthIndex = 2; // length limit: 0=160, 1=512, 2=1024, 3=2048, 4=unlimited, else 1024
    boolean notifyEnabled = false;
    int    intervalIndex = 0; // 1=5min,2=15min,3=30min,4=45min,5=1hr,6=1.5hr,7=2hr, else off
    int    refreshLimit  = 20;
    boolean binaryMode   = true; // requests in HuffmanCodec's encoding, else plain
    int    connectionType = 0; // 0=HTTP POST, 1=socket, 2=datagram, else HTTP GET

    String serverHost = "mobile-mail.example";
    String serverPath = "/1pt";

    int     lineCount  = 26;
    boolean accountVerified = false;
    String  composeBody = "";
    String  proxyUser    = "";
    String  composeAddress = "";
    String  composeMobile = "";
    String  replyAddress = "";
    boolean setupPending = true;

    // ---- Current inbox entry (store "1pappin") ----
    String sender;
    String address;
    String sentDate;
    String subject;
    String message;

    // ---- Current phone-book entry (store "1pappphbk") ----
    String contactName = "";
    String contactPhone = "";
    String contactNote = "";

    private String mailDomain = "mail-domain.example"; // domain for address display
    String mailboxName = "";
    String activationHash = "";
    String mobileCountryCode = "";
    String countryCode = ""; // two-letter code the service sends at registration

    boolean firstRun = false; // set by loadConfig when the config record did not exist yet

    String networkOperator = "";
    String versionStamp = "";
    String softwareVersion = "";

    boolean dirty = false;

    // ---- Title formatting ----

    /**
     * Truncates sender and subject to fit within the screen width,
     * then assigns the combined string to {@code sender}.
     * <p>
     * When the combined text exceeds the screen, both parts are
     * trimmed proportionally and ellipsis (...) marks are appended.
     */
    public final void buildTitle() {
        // This canvas is only created to read the screen width. It is never shown.
        Canvas c = new MeasureCanvas(this);

        int width = c.getWidth();
        Font font = Font.getDefaultFont();
        String title = new StringBuffer().append(sender).append(subject).toString();
        int titleWidthPx = font.stringWidth(title);
        // sender and subject must be non-null, and together non-empty, because titleWidthPx is a
        // divisor below.
        int lengthChars = title.length();

        // Leave room for the ellipsis markers plus a 20 px margin.
        int widthChrs = (width
                - 20
                - font.stringWidth("... ...")) * lengthChars / titleWidthPx / 2;

        // widthChrs is the character budget for each half. For example, with width 176, ellipsis
        // 30 px and a 60-char title of 300 px: (176-20-30)*60/300/2 = 12. Below 8, the whole
        // budget (widthChrs*2) is spent sender-first.
        if (widthChrs < 8) {
            // Very short space - plain concatenation with ellipsis if needed.
            int remainingCharsCount = widthChrs * 2;
            String mail = sender;
            String subj = subject;
            if (remainingCharsCount < mail.length()) {
                // Sender alone is too long - truncate with ellipsis.
                sender = new StringBuffer(mail.substring(0, remainingCharsCount).trim())
                        .append("... ").toString();
            } else {
                // Try to fit a portion of the subject.
                int remainingCharsCount2 = remainingCharsCount - mail.length();
                // Part of the subject is added only if at least 8 characters remain. Otherwise
                // sender keeps its original text.
                if (remainingCharsCount2 - 3 >= 5) {
                    if (remainingCharsCount2 >= subj.length()) {
                        sender = new StringBuffer(mail.trim())
                                .append(" - ").append(subj.trim()).toString();
                    } else {
                        sender = new StringBuffer(mail.trim())
                                .append(" - ")
                                .append(subj.substring(0, remainingCharsCount2).trim())
                                .append("...").toString();
                    }
                }
            }
            return;
        }

        String mail = sender;
        String subj = subject;
        // A negative limit is spare room. mail and subj are locals, so the four checks below see
        // the original lengths and exactly one branch runs, even though sender is reassigned.
        int mailLimit = mail.length() - widthChrs;     // chars that overflow sender
        int subjLimit = subj.length() - widthChrs;     // chars that overflow subject

        if (mailLimit <= 0 && (subjLimit <= 0)) {
            // Both parts fit - simple concatenation.
            sender = new StringBuffer(mail.trim())
                    .append(" - ").append(subj.trim()).toString();
        }
        if (mailLimit <= 0 && (subjLimit > 0)) {
            // Sender fits; trim subject.
            int trimmedCharsCount = widthChrs + (mailLimit * -1);
            if (trimmedCharsCount >= subj.length()) {
                sender = new StringBuffer(mail.trim())
                        .append(" - ").append(subj.trim()).toString();
            } else {
                sender = new StringBuffer(mail.trim())
                        .append(" - ")
                        .append(subj.substring(0, trimmedCharsCount).trim())
                        .append("...").toString();
            }
        }
        if (mailLimit > 0 && subjLimit <= 0) {
            // Subject fits; trim sender.
            int trimmedCharsCount = widthChrs + (subjLimit * -1);
            if (trimmedCharsCount > mail.length()) {
                sender = new StringBuffer(mail.trim())
                        .append(" - ").append(subj.trim()).toString();
            } else {
                sender = new StringBuffer(mail.substring(0, trimmedCharsCount).trim())
                        .append("... ")
                        .append(subj.trim()).toString();
            }
        }
        if (mailLimit > 0 && subjLimit > 0) {
            // Both parts need trimming.
            sender = new StringBuffer(mail.substring(0, widthChrs).trim())
                    .append("... ")
                    .append(subj.substring(0, widthChrs).trim())
                    .append("...").toString();
        }
    }

    // ======================================================================
    //  RMS persistence - config record
    // ======================================================================

    /** Serialises all persisted fields into the config record (slot 2). */
    public final void saveConfig() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The order and type of these writes is the record layout. Reordering, inserting or
            // retyping a field changes how existing records decode.
            dos.writeInt(inboxRecordId);
            dos.writeInt(phonebookRecordId);
            // writeUTF throws on a null string. The catch below then drops the whole save.
            dos.writeUTF(userName);
            dos.writeUTF(accountUser);
            dos.writeUTF(accountPassword);
            dos.writeUTF(accountAddress);
            dos.writeUTF(accountServer);
            dos.writeInt(pageSize);
            dos.writeInt(protocol);
            dos.writeInt(hostMode);
            dos.writeInt(mailLengthIndex);
            dos.writeBoolean(notifyEnabled);
            dos.writeInt(intervalIndex);
            dos.writeInt(refreshLimit);
            dos.writeBoolean(binaryMode);
            dos.writeInt(connectionType);
            dos.writeUTF(serverHost);
            dos.writeUTF(serverPath);
            dos.writeInt(lineCount);
            dos.writeBoolean(accountVerified);
            dos.writeUTF(composeBody);
            dos.writeUTF(proxyUser);
            dos.writeUTF(composeAddress);
            dos.writeUTF(composeMobile);
            dos.writeBoolean(setupPending);
            dos.writeUTF(mailboxName);
            dos.writeUTF(activationHash);
            dos.writeUTF(mobileCountryCode);
            dos.writeUTF(networkOperator);
            dos.writeUTF(versionStamp);
            dos.writeUTF(softwareVersion);
            dos.writeUTF(countryCode);
            byte[] bytes = bos.toByteArray();
            // setRecord only overwrites: loadConfig creates record 2 on a fresh install.
            RecordStore rs = RecordStore.openRecordStore("1pappcfg", true);
            rs.setRecord(2, bytes, 0, bytes.length);
            rs.closeRecordStore();
            dos.close();
            bos.close();
        } catch (Exception e) {
            // Failures are only printed; the caller gets no signal.
            e.printStackTrace();
        }
    }

    /** Reads the config record (slot 2) in saveConfig's order. A fresh install has no record:
     *  it is created from the defaults and {@code firstRun} is set. */
    public final void loadConfig() {
        try {
            RecordStore rs = RecordStore.openRecordStore("1pappcfg", true);
            firstRun = rs.getNumRecords() == 0;
            if (firstRun) {
                // Slot 1 stays empty; slot 2 is the config record that saveConfig overwrites.
                rs.addRecord(new byte[0], 0, 0);
                rs.addRecord(new byte[0], 0, 0);
                rs.closeRecordStore();
                saveConfig();
                return;
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(2)));
            rs.closeRecordStore();
            inboxRecordId = dis.readInt();
            phonebookRecordId = dis.readInt();
            userName = dis.readUTF();
            accountUser = dis.readUTF();
            accountPassword = dis.readUTF();
            accountAddress = dis.readUTF();
            accountServer = dis.readUTF();
            pageSize = dis.readInt();
            protocol = dis.readInt();
            hostMode = dis.readInt();
            mailLengthIndex = dis.readInt();
            notifyEnabled = dis.readBoolean();
            intervalIndex = dis.readInt();
            refreshLimit = dis.readInt();
            binaryMode = dis.readBoolean();
            connectionType = dis.readInt();
            serverHost = dis.readUTF();
            serverPath = dis.readUTF();
            lineCount = dis.readInt();
            accountVerified = dis.readBoolean();
            composeBody = dis.readUTF();
            proxyUser = dis.readUTF();
            composeAddress = dis.readUTF();
            composeMobile = dis.readUTF();
            setupPending = dis.readBoolean();
            mailboxName = dis.readUTF();
            activationHash = dis.readUTF();
            mobileCountryCode = dis.readUTF();
            networkOperator = dis.readUTF();
            versionStamp = dis.readUTF();
            softwareVersion = dis.readUTF();
            countryCode = dis.readUTF();
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ======================================================================
    //  RMS list-entry I/O
    // ======================================================================

    // ---- Index management ----

    /** Scans the index record (slot 1) of the given store and returns
     *  a {@link RecordIndex} with parallel arrays of record IDs and names. */
    public final RecordIndex loadIndex(String storeName) {
        RecordIndex index = new RecordIndex(this);
        RecordStore index_store = null;
        try {
            index_store = RecordStore.openRecordStore(storeName, true);
            // A new store is seeded with its index record: 4 zero bytes, which readInt reads back
            // as a count of 0.
            if (index_store.getNumRecords() == 0) {
                index_store.addRecord(new byte[4], 0, 4);
                index.recordIds = new int[0];
                index.names = new String[0];
            } else {
                // Index layout: an int count, then count pairs of (UTF name, int record ID).
                byte[] i = index_store.getRecord(1);
                DataInputStream i_dis = new DataInputStream(new ByteArrayInputStream(i));
                int listLen = i_dis.readInt();
                index.names = new String[listLen];
                index.recordIds = new int[listLen];
                for (int t1 = 0; t1 < index.names.length; t1++) {
                    index.names[t1] = i_dis.readUTF();
                    index.recordIds[t1] = i_dis.readInt();
                }
                i_dis.close();
            }
            index_store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            // Any read failure deletes the whole store, entries included, and an empty index is
            // returned.
            recoverRecordStore(index_store, storeName);
            index.recordIds = new int[0];
            index.names = new String[0];
            System.out.println("!!!exec: getAllListEntries: [" + storeName + "]\n");
        }
        return index;
    }

    /** Loads a single entry from the store and populates the matching
     *  fields (sender/subject/etc. or contact fields) on this instance. */
    public final void loadEntry(String storeName, int entryNo) {
        RecordIndex index = loadIndex(storeName);
        RecordStore rs = null;
        // RMS record IDs start at 1, so an ID of 0 or less has no data record.
        if (entryNo < index.recordIds.length && (index.recordIds[entryNo] > 0)) {
            try {
                rs = RecordStore.openRecordStore(storeName, false);
                DataInputStream is = new DataInputStream(new ByteArrayInputStream(rs.getRecord(index.recordIds[entryNo])));
                readFields(storeName, is);
                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
                // A corrupt entry causes the whole store to be deleted, not just that entry.
                recoverRecordStore(rs, storeName);
                System.out.println("!!!exec: getListEntry: [" + storeName + "] " + entryNo + "\n");
            }
        } else {
            // Index entry is invalid or empty - fall back to default
            // field values so the caller always gets a valid state.
            readFields(storeName, null);
        }
    }

    /** Saves the current field values to the given store at the given position.
     *  Updates the index record accordingly and returns the entry number
     *  (which may have been auto-assigned if {@code entryNo} was -1). */
    public final int saveEntry(String storeName, int entryNo) {
        RecordStore rs = null;
        try {
            // loadIndex opens and closes its own handle. It runs before rs is opened, because a
            // host that does not count opens (MicroEmulator) would close rs with it.
            RecordIndex index = loadIndex(storeName);
            rs = RecordStore.openRecordStore(storeName, false);
            String name = "";
            // The index name comes from sender or contactName. For any other store it stays empty.
            if (storeName.compareTo("1pappin") == 0) { name = sender; }
            if (storeName.compareTo("1pappphbk") == 0) { name = contactName; }
            // An in-range entryNo renames that entry. Any other value appends a new index pair and
            // an empty data record. With an in-range entryNo, a null name deletes the entry
            // instead.
            updateIndex(rs, entryNo, name, index);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bos);
            try {
                if (storeName.compareTo("1pappin") == 0) {
                    os.writeUTF(sender);
                    os.writeUTF(address);
                    os.writeUTF(sentDate);
                    os.writeUTF(subject);
                    os.writeUTF(message);
                }
                if (storeName.compareTo("1pappphbk") == 0) {
                    os.writeUTF(contactName);
                    os.writeUTF(contactPhone);
                    os.writeUTF(contactNote);
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("!!! exc writeRS: [" + storeName + "]\n" + e.toString());
            }
            byte[] outBarray = bos.toByteArray();
            // -1 selects the slot just appended. For example, 3 entries plus one append gives
            // length 4, so entryNo is 3.
            if (entryNo == -1) entryNo = index.recordIds.length - 1;
            if ((entryNo >= 0) && (entryNo < index.recordIds.length)) {
                rs.setRecord(index.recordIds[entryNo], outBarray, 0, outBarray.length);
            }
            rs.closeRecordStore();
            os.close();
        } catch (Exception e) {
            System.out.println("!!!exec: editListEntry: [" + storeName + "] " + entryNo + "\n");
            e.printStackTrace();
            recoverRecordStore(rs, storeName);
        }
        return entryNo;
    }

    // ---- Private I/O helpers ----

    /**
     * Inserts, renames or deletes an entry in the index record.
     *
     * @param store    open record store
     * @param index    target position (out of range = append)
     * @param name     display name on insert; {@code null} triggers delete
     * @param rindex   the {@link RecordIndex} whose recordIds array gets updated
     */
    private static void updateIndex(RecordStore store, int index, String name, RecordIndex rindex) throws Exception {
        final byte[] i = store.getRecord(1);
        final DataInputStream i_dis = new DataInputStream(new ByteArrayInputStream(i));
        final ByteArrayOutputStream i_bos = new ByteArrayOutputStream();
        final DataOutputStream i_dos = new DataOutputStream(i_bos);
        int t2 = i_dis.readInt();
        boolean i_insert = false;
        // Delete: a null name with an in-range index shrinks the count by one.
        if (name == null && index >= 0 && index < t2) {
            t2--;
            rindex.recordIds = new int[t2];
        } else if (index < 0 || index >= t2) {
            t2++;
            i_insert = true;
            rindex.recordIds = new int[t2];
        } else if (name == null) {
            return;
        }
        i_dos.writeInt(t2);
        int t1 = 0;
        // When inserting, the loop stops one slot early; the new pair fills the last slot after
        // the loop. On rename, rindex.recordIds is reused and must already hold t2 slots.
        for (; t1 < t2 && !(t1 == t2 - 1 && i_insert); t1++) {
            if (t1 == index) {
                if (name != null) {
                    i_dis.readUTF(); // skip old name
                    i_dos.writeUTF(name);
                    rindex.recordIds[t1] = i_dis.readInt(); // keep the record ID
                    i_dos.writeInt(rindex.recordIds[t1]);
                    continue;
                } else {
                    // skip the deleted entry
                    i_dis.readUTF();
                    i_dis.readInt();
                }
            }
            final String rec = i_dis.readUTF();
            i_dos.writeUTF(rec);
            rindex.recordIds[t1] = i_dis.readInt();
            i_dos.writeInt(rindex.recordIds[t1]);
        }
        if (i_insert) {
            i_dos.writeUTF(name);
            // The next ID is read before addRecord, so the index holds the ID that addRecord is
            // about to assign.
            rindex.recordIds[t1] = store.getNextRecordID();
            i_dos.writeInt(rindex.recordIds[t1]);
            // The data record is an empty placeholder; saveEntry fills it with setRecord.
            store.addRecord(new byte[]{}, 0, 0);
        }
        byte[] o = i_bos.toByteArray();
        i_dis.close();
        i_dos.close();
        store.setRecord(1, o, 0, o.length);
    }

    /** Removes entry at the given position and shrinks the index. */
    public final void delEntry(String storeName, final int entry) {
        RecordStore rs = null;
        try {
            final RecordIndex index = loadIndex(storeName);
            // An empty index or an out-of-range entry is ignored without opening the store.
            if (index.recordIds.length <= 0) return;
            if (entry < 0 || entry >= index.recordIds.length) return;
            rs = RecordStore.openRecordStore(storeName, false);
            // The data record is deleted before the index is rewritten. If the rewrite fails, the
            // catch deletes the whole store.
            rs.deleteRecord(index.recordIds[entry]);
            updateIndex(rs, entry, null, index);
            rs.closeRecordStore();
        } catch (final Exception e) {
            e.printStackTrace();
            recoverRecordStore(rs, storeName);
            System.out.println("!!!exec: delListEntry: [" + storeName + "] "
                    + entry + "\n");
        }
    }

    /** Reads the entry fields of the given store from the stream into this
     *  object; a {@code null} stream leaves them empty. Read errors are logged. */
    private void readFields(String storeName, DataInputStream is) {
        try {
            if (storeName.compareTo("1pappin") == 0) {
                // Fields are cleared first. A read that fails part-way keeps the fields already
                // read and leaves the rest empty.
                sender = "";
                address = "";
                sentDate = "";
                subject = "";
                message = "";
                if (is != null) {
                    sender = is.readUTF();
                    address = is.readUTF();
                    sentDate = is.readUTF();
                    subject = is.readUTF();
                    message = is.readUTF();
                }
            }
            if (storeName.compareTo("1pappphbk") == 0) {
                contactName = "";
                contactPhone = "";
                contactNote = "";
                if (is != null) {
                    contactName = is.readUTF();
                    contactPhone = is.readUTF();
                    contactNote = is.readUTF();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("!!! exc readRS: [" + storeName + "]\n" + e.toString());
        }
    }

    /** Closes the store if open, then deletes the record store.
     *  Also clears the cached record ID for the deleted store. */
    private void recoverRecordStore(RecordStore rs, String storeName) {
        try {
            if (rs != null) rs.closeRecordStore();
            // The index is deleted too, so the next loadIndex recreates an empty store.
            // deleteRecordStore fails while the store is still open, and that failure is only
            // logged.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e0) {
            System.out.println("!!!exec: recoverRecordStore: [" + storeName + "]\n");
        }
        if (storeName.compareTo("1pappin") == 0) inboxRecordId = -1;
        if (storeName.compareTo("1pappphbk") == 0) phonebookRecordId = -1;
    }

    /** Maps the interval index to a millisecond duration; 0 for an unknown index. */
    public final long getCheckIntervalMillis() {
        long millis = 0;
        switch (intervalIndex) {
            case 0:
                millis = 0;
                break;
            case 1:
                // int arithmetic is enough; the largest value, 2 h, is 7,200,000 ms. Index 6 gives
                // 5,400,000 ms.
                millis = 5 * 60 * 1000;
                break;
            case 2:
                millis = 15 * 60 * 1000;
                break;
            case 3:
                millis = 30 * 60 * 1000;
                break;
            case 4:
                millis = 45 * 60 * 1000;
                break;
            case 5:
                millis = 60 * 60 * 1000;
                break;
            case 6:
                millis = 90 * 60 * 1000;
                break;
            case 7:
                millis = 2 * 60 * 60 * 1000;
                break;
        }
        return millis;
    }

    /** Builds the protocol and page-size query parameters; an unknown
     *  protocol resets {@code protocol} to 0 and is left out. */
    public final String getProtocolQuery() {
        String s = "";
        switch (protocol) {
            case 1:
                s = "pop3";
                break;
            case 2:
                s = "pop3ssl";
                break;
            case 3:
                s = "imap";
                break;
            case 4:
                s = "imapssl";
                break;
            case 5:
                s = "web";
                break;
            default:
                // This has a side effect: an unknown protocol is stored back as 0.
                protocol = 0;
                break;
        }
        if (protocol > 0) {
            // For example, protocol 3 with pageSize 20 gives "&3=imap&4=20".
            s = "&3=" + s;
        }
        // The page size is appended even when the protocol was unknown, giving "&4=20".
        if (pageSize > 0) {
            s = s + "&4=" + pageSize;
        }
        return s;
    }

    /** Returns {@code accountAddress} when host mode 3 is selected, else {@code accountUser}. */
    public final String getAccountLogin() {
        if (hostMode == 3) {
            return accountAddress;
        }
        return accountUser;
    }

    /** Builds the display address from the mailbox name (without its first
     *  character) and the mail domain; empty if the name is too short. */
    public final String getMailAddress() {
        String s = "";
        // At least 3 characters are needed. "xbob" becomes "bob@" plus mailDomain.
        if (mailboxName.length() > 2) {
            s = mailboxName.substring(1) + "@" + mailDomain;
        }
        return s;
    }
}
