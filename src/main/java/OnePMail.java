/*
 * Runs the mail client's user interface. On first start it loads the settings, builds the shared
 * commands and the inbox list, and then either lets RegistrationController drive setup or goes
 * straight to the inbox and starts the MailSyncThread loop. Every screen reports its commands to
 * the single commandAction, which tells them apart by object identity and routes them to the
 * inbox, viewer and compose handlers. The inbox is rebuilt from the "1pappin" record index, and
 * opening or marking an entry first loads it into the shared SettingsStore fields, which are then
 * read or changed. Composed mail is only written into settings fields and handed to the sync loop.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the settings, shows the setup forms or the inbox, and handles the commands
 * of the setup forms, the inbox, the mail viewer and the compose form.
 */
public final class OnePMail extends MIDlet implements CommandListener {
    /**
     * Handed to RegistrationController and MailSyncThread as the same object; loadEntry fills its
     * fields, so they describe whichever entry was loaded last.
     */
    SettingsStore settings = null;
    LocalizedStrings strings = null;
    MailSyncThread syncThread = null;
    List messages = null;           // the inbox: the entry names of store "1pappin"
    String statusMessage = "";

    private RegistrationController registration = null;
    private TextScreen viewer = null;
    private String openedFrom = ""; // the opened mail's address and body, for Reply and Forward
    private String openedBody = "";

    private Command openCommand = null;
    private Command retrieveCommand = null;
    private Command composeCommand = null;
    private Command deleteAllCommand = null;
    private Command exitCommand = null;
    private Command sendCommand = null;
    private Command backCommand = null;

    private TextField toField = null;
    private TextField mobileField = null; // null on the Reply form
    private TextField messageField = null;

    protected void startApp() {
        if (settings != null) return; // resumed after pauseApp
        // The order matters: strings must exist before the commands get their labels, and
        // registration and syncThread receive the settings object after loadConfig has filled it.
        settings = new SettingsStore();
        settings.loadConfig();
        strings = new LocalizedStrings();
        registration = new RegistrationController(this, settings, strings);
        syncThread = new MailSyncThread(this, settings);

        openCommand = new Command(strings.getString(LocalizedStrings.MENU_OPEN), Command.ITEM, 1);
        retrieveCommand = new Command(strings.getString(LocalizedStrings.MENU_RETRIEVE_EMAILS), Command.SCREEN, 2);
        composeCommand = new Command(strings.getString(LocalizedStrings.MENU_COMPOSE_EMAIL), Command.SCREEN, 3);
        deleteAllCommand = new Command(strings.getString(LocalizedStrings.MENU_DELETE_ALL), Command.SCREEN, 4);
        exitCommand = new Command(strings.getString(LocalizedStrings.MENU_EXIT), Command.EXIT, 99);
        sendCommand = new Command(strings.getString(LocalizedStrings.MENU_SEND), Command.OK, 1);
        backCommand = new Command(strings.getString(LocalizedStrings.MENU_BACK), Command.BACK, 2);

        // An IMPLICIT list fires its select command when a row is chosen, so setSelectCommand
        // makes that command openCommand.
        messages = new List("", List.IMPLICIT);
        messages.setSelectCommand(openCommand);
        messages.addCommand(retrieveCommand);
        messages.addCommand(composeCommand);
        messages.addCommand(deleteAllCommand);
        messages.addCommand(exitCommand);
        messages.setCommandListener(this);
        // Filled before registration starts, so the list already holds the stored entries when
        // completeRegistration shows it.
        refreshList();

        // When beginRegistrationFlow returns false, the inbox and the sync loop are started here
        // at once, without the account test.
        if (!registration.beginRegistrationFlow()) {
            completeRegistration(false);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // syncThread is still null if the MIDlet is destroyed before startApp has run.
        if (syncThread != null) syncThread.halt();
    }

    // ---- Screens ----

    void showForm(Displayable d) {
        Display.getDisplay(this).setCurrent(d);
    }

    void showError(String text) {
        showAlert(strings.getString(LocalizedStrings.ATTENTION), text, AlertType.ERROR);
    }

    void showSuccess(String text) {
        showAlert(strings.getString(LocalizedStrings.MENU_OK), text, AlertType.CONFIRMATION);
    }

    // The attention alert for the sync loop's message; an empty message shows nothing.
    void showStatusMessage() {
        if (TextUtil.isNotEmpty(statusMessage)) {
            showAlert(strings.getString(LocalizedStrings.ATTENTION), statusMessage, AlertType.WARNING);
        }
    }

    // Shows the alert over the current screen, or over the inbox when there is none to return to.
    private void showAlert(String title, String text, AlertType type) {
        Alert alert = new Alert(title, text, null, type);
        // FOREVER keeps the alert up until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        Display display = Display.getDisplay(this);
        Displayable next = display.getCurrent();
        // Display.setCurrent(Alert, Displayable) does not accept null or another Alert as the
        // screen to return to, so an alert raised over an alert, or before any screen, returns to
        // the inbox.
        if (next == null || next instanceof Alert) next = messages;
        display.setCurrent(alert, next);
    }

    // Shows the inbox and starts the sync loop; with test the external account is tested first.
    void completeRegistration(boolean test) {
        showForm(messages);
        // running and lastTime are set before start so the loop sees them on its first pass;
        // setting lastTime to now makes the periodic check count its interval from this moment.
        syncThread.running = true;
        syncThread.lastTime = System.currentTimeMillis();
        syncThread.start();
        // The account test goes through the same refreshState call that Retrieve and Send use,
        // only with other flags.
        if (test) syncThread.refreshState(false, false, true);
    }

    // ---- Inbox ----

    void refreshList() {
        // openEntry and setRowState pass the list row number unchanged to loadEntry, so the list
        // must keep the index's order.
        RecordIndex index = settings.loadIndex("1pappin");
        // Rebuilt from scratch each time, so an entry removed from the store also leaves the list.
        messages.deleteAll();
        for (int i = 0; i < index.names.length; i++) {
            messages.append(index.names[i], null);
        }
        refreshTitle();
    }

    void refreshTitle() {
        // For example, three entries give the English title MAIL (3), as the tests expect.
        messages.setTitle(strings.getString(LocalizedStrings.MAIL) + " (" + messages.size() + ")");
    }

    // A negative value shows the inbox as busy until the next refreshTitle.
    void setProgress(int value) {
        // Values of zero or more leave the title alone.
        if (value < 0) messages.setTitle(strings.getString(LocalizedStrings.MAIL) + " ...");
    }

    void setStatus(String text) {
        // Text that TextUtil.isNotEmpty rejects removes the ticker instead of showing an empty
        // one.
        messages.setTicker(TextUtil.isNotEmpty(text) ? new Ticker(text) : null);
    }

    void clearList() {
        // Only starts a SyncThread with this MIDlet and returns; the list and the store are
        // emptied by that thread, as the Delete All test observes.
        new SyncThread(this).start();
    }

    // State 3 marks a sent entry: its "s " becomes "> ", so the sync loop no longer sends it.
    void setRowState(int row, int state) {
        // Loads the row into the shared settings fields; sender holds the entry's list name, mark
        // included.
        settings.loadEntry("1pappin", row);
        // Example: "s Bob: Hi" becomes "> Bob: Hi" and is saved back to the same row; any other
        // state, or an entry without "s ", only refreshes the list.
        if (state == 3 && settings.sender.startsWith("s ")) {
            settings.sender = "> " + settings.sender.substring(2);
            settings.saveEntry("1pappin", row);
        }
        refreshList();
    }

    private void openEntry(int row) {
        // getSelectedIndex gives -1 when the inbox is empty.
        if (row < 0) return;
        settings.loadEntry("1pappin", row);
        // The user's own mail is queued ("s ") or sent ("> "); received mail starts with "* ".
        boolean own = !settings.sender.startsWith("* ");
        // Copied out because later loadEntry calls overwrite the shared settings fields before
        // Reply or Forward may be pressed.
        openedFrom = settings.address;
        openedBody = settings.message;
        String header = strings.getString(own ? LocalizedStrings.MESSAGE_INPUT_TO : LocalizedStrings.MESSAGE_INPUT_FROM) + ": " + settings.address
                + "\n" + strings.getString(LocalizedStrings.MESSAGE_INPUT_DATE) + ": " + settings.sentDate
                + "\n" + strings.getString(LocalizedStrings.MESSAGE_INPUT_SUBJECT) + ": " + settings.subject;
        // A new viewer for each opening; commandAction matches its close, reply and forward
        // commands against whichever viewer was opened last.
        viewer = new TextScreen(this, own, header, settings.message, "", "");
        showForm(viewer);
    }

    // The compose form: Dest Email, Dest Mobile and Message; the reply form: Reply to and Message.
    private void showComposeForm(boolean reply, String to, String text) {
        Form f = new Form(strings.getString(reply ? LocalizedStrings.MENU_REPLY : LocalizedStrings.MENU_COMPOSE_EMAIL));
        toField = new TextField(strings.getString(reply ? LocalizedStrings.MESSAGE_INPUT_REPLY_TO : LocalizedStrings.MESSAGE_INPUT_EMAIL_ADDRESS), to, 200, TextField.EMAILADDR);
        f.append(toField);
        // Reset for every form, because sendComposed reads a null mobileField as the sign of a
        // reply.
        mobileField = null;
        if (!reply) {
            mobileField = new TextField(strings.getString(LocalizedStrings.MESSAGE_INPUT_MOBILE_NUMBER), "", 20, TextField.PHONENUMBER);
            f.append(mobileField);
        }
        // The address is capped at 200 characters, the number at 20 and the text at 1000.
        messageField = new TextField(strings.getString(LocalizedStrings.MESSAGE_INPUT_MESSAGE), text, 1000, TextField.ANY);
        f.append(messageField);
        f.addCommand(sendCommand);
        f.addCommand(backCommand);
        f.setCommandListener(this);
        showForm(f);
    }

    // Queues the composed mail in the inbox; the sync loop sends it.
    private void sendComposed() {
        // A reply keeps its address in replyAddress and its text in proxyUser; a new mail uses the
        // three compose fields. The two paths differ in refreshState's second argument.
        if (mobileField == null) {
            settings.replyAddress = toField.getString();
            settings.proxyUser = messageField.getString();
            syncThread.refreshState(true, true, false);
        } else {
            settings.composeAddress = toField.getString();
            settings.composeMobile = mobileField.getString();
            settings.composeBody = messageField.getString();
            syncThread.refreshState(true, false, false);
        }
        // Returns to the inbox at once, without waiting for the sync loop.
        showForm(messages);
    }

    public void commandAction(Command c, Displayable d) {
        // Commands are told apart by identity, not by label, and registration's are checked first;
        // the viewer tests need the null check because no viewer exists until a mail is first
        // opened.
        if (c == registration.nextCommand) {
            registration.handleNextCommand();
        } else if (c == registration.newRegistrationCommand) {
            registration.showRegistrationForm(1);
        } else if (c == registration.exitCommand || c == exitCommand) {
            // destroyApp halts the sync loop before notifyDestroyed tells the platform that the
            // MIDlet has ended.
            destroyApp(true);
            notifyDestroyed();
        } else if (viewer != null && c == viewer.closeCommand) {
            showForm(messages);
        } else if (viewer != null && c == viewer.replyCommand) {
            showComposeForm(true, openedFrom, "");
        } else if (viewer != null && c == viewer.forwardCommand) {
            showComposeForm(false, "", openedBody);
        } else if (c == openCommand) {
            // Reached from the IMPLICIT list's select action as well as from the menu.
            openEntry(messages.getSelectedIndex());
        } else if (c == retrieveCommand) {
            syncThread.refreshState(false, false, false);
        } else if (c == composeCommand) {
            showComposeForm(false, "", "");
        } else if (c == deleteAllCommand) {
            clearList();
        } else if (c == sendCommand) {
            sendComposed();
        } else if (c == backCommand) {
            showForm(messages);
        }
    }
}
