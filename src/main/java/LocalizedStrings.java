/**
 * Maps numeric message keys to display texts in German or English, choosing the language once from
 * the device locale. The constructor reads the locale property and sets language. getString then
 * switches first on that language and then on the key. When a table has no entry for a key, it
 * returns a fallback text built from the key.
 */
public final class LocalizedStrings {

    /**
     * Read by getString on every call: 2 selects the German table, and any other value, including
     * the initial 0, selects the English one. It is neither final nor private, so code in the same
     * package can change it after the constructor has set it.
     */
    int language = 0;

    /**
     * Keys are byte values used as case labels in both switches of getString, so each must stay a
     * compile-time constant and all must be distinct, or the class will not compile; the byte type
     * leaves room for keys up to 127.
     */
    final public static byte MENU_RETRIEVE_EMAILS = 0;
    final public static byte MENU_SETTINGS = 1;
    final public static byte MENU_EXIT = 2;
    final public static byte MENU_SEND = 3;
    final public static byte MENU_CLEAR_TEXT = 4;
    final public static byte MAIL = 5;
    final public static byte MENU_BACK = 6;
    final public static byte MENU_OK = 7;
    final public static byte MENU_CANCEL = 8;
    final public static byte MENU_OPEN = 9;
    final public static byte MENU_REPLY = 10;
    final public static byte MENU_FORWARD = 11;
    final public static byte MENU_DELETE = 12;
    final public static byte MENU_DELETE_ALL = 13;
    final public static byte APPLICATION_NAME = 14;
    final public static byte APPLICATION_CREDIT = 15;
    final public static byte STARTING_APPLICATION = 16;
    final public static byte MESSAGE_INPUT_NEW = 17;
    final public static byte MESSAGE_INPUT_REPLY_TO = 18;
    final public static byte MESSAGE_INPUT_ENTER_MESSAGE = 19;
    final public static byte MESSAGE_INPUT_ENTER_EMAIL = 20;
    final public static byte MESSAGE_INPUT_TO = 21;
    final public static byte MESSAGE_INPUT_FROM = 22;
    final public static byte MESSAGE_INPUT_DATE = 23;
    final public static byte MESSAGE_INPUT_SUBJECT = 24;
    final public static byte MESSAGE_INPUT_MESSAGE = 25;
    final public static byte MESSAGE_INPUT_ERROR_001 = 26;
    final public static byte MESSAGE_INPUT_EMAIL_ADDRESS = 27;
    final public static byte MESSAGE_INPUT_MOBILE_NUMBER = 28;
    final public static byte MESSAGE_INPUT_TO_ADDRESS = 29;
    final public static byte MESSAGES_ADDRESSES = 30;
    final public static byte ATTENTION = 31;
    final public static byte INFO_SENDING_RETRIEVING = 32;
    final public static byte INFO_RETRIEVING = 33;
    final public static byte INFO_ERROR_NO_EMAIL_SENT_000 = 34;
    final public static byte INFO_ERROR_NETWORK_RETRY = 35;
    final public static byte INFO_ERROR_SERVICE_TRY_AGAIN = 36;
    final public static byte MENU_SAVE = 37;
    final public static byte MENU_NEW_CONTACT = 38;
    final public static byte MENU_EDIT_CONTACT = 39;
    final public static byte MENU_DELETE_CONTACT = 40;
    final public static byte MENU_COMPOSE_EMAIL = 41;
    final public static byte MENU_ADD_TO_CONTACTS = 42;
    final public static byte MENU_VIEW_CONTACTS = 43;
    final public static byte MENU_MINIMIZE = 44;
    final public static byte HEADER_CONTACTS = 45;
    final public static byte MESSAGE_ENTER_SINGLE_ADDRESS = 46;
    final public static byte SETTINGS_YOUR_NAME = 47;
    final public static byte SETTINGS_USERNAME = 48;
    final public static byte SETTINGS_PASSWORD = 49;
    final public static byte SETTINGS_EMAIL = 50;
    final public static byte SETTINGS_SERVER = 51;
    final public static byte SETTINGS_PROVIDER = 52;
    final public static byte SETTINGS_MAXIMUM_EMAIL_LENGTH = 53;
    final public static byte SETTINGS_STARTUP_EMAIL_RECEIVE_FLAG = 54;
    final public static byte SETTINGS_ON_OFF = 55;
    final public static byte SETTINGS_EMAIL_RECEIVE_FREQUENCY = 56;

    /**
     * Keys 57 to 62 have entries in both tables.
     */
    final public static byte SETTINGS_SERVER_ENCRYPTION = 57;
    final public static byte SETTINGS_SERVER_CONNECT_USING = 58;
    final public static byte SETTINGS_SERVER_HOST = 59;
    final public static byte SETTINGS_SERVER_SCRIPT = 60;
    final public static byte SETTINGS_SERVER_PORT = 61;
    final public static byte SETTINGS_SERVER_LOOPBACK = 62;


    /**
     * Keys 63 and 64 have entries in both tables, but the English text for 64 ends with a line
     * break.
     */
    final public static byte HEADER_SETTINGS_MY_DEFAULT_EMAIL = 63;
    final public static byte HEADER_SETTINGS_MY_EXTERNAL_EMAIL_ACCOUNT = 64;

    /**
     * Declared out of numeric order, with values running 68, 69, 66, 65, 67 here, so the next free
     * key must be found from the highest value in use and not from the last line. Keys 68 and 69
     * have no German entry, so with language 2 getString returns "locale-de-68" and
     * "locale-de-69".
     */
    final public static byte HEADER_SETTINGS_INITIAL_SETUP = 68;
    final public static byte HEADER_SETTINGS_YOUR_NAME = 69;

    final public static byte HEADER_SETTINGS_MY_EXTERNAL_EMAIL_CONNECTION_SETTINGS = 66;
    /**
     * Key 65 has an English entry only.
     */
    final public static byte HEADER_SETTINGS_GMAIL_CONNECTION_SETTINGS = 65;


    final public static byte HEADER_SETTINGS_MY_DEBUG_SETTINGS = 67;
    /**
     * Keys 70 to 76 appear only in the English table.
     */
    final public static byte MESSAGE_I_TO_I = 70;
    final public static byte MESSAGE_INPUT_REAL_NAME = 71;

    final public static byte HEADER_SETTINGS_EDIT_SETTINGS = 72;
    final public static byte MENU_INITIAL_SETUP = 73;
    final public static byte MENU_EXTERNAL_EMAIL_SETTINGS = 74;
    final public static byte MENU_ADVANCED_SETTINGS = 75;
    /**
     * Highest key in use is 76; a new key needs an unused value plus a case in each table where
     * the fallback text should not show.
     */
    final public static byte SETTINGS_INBOX_SIZE = 76;

    /**
     * Examples: a locale of "de-DE" or "de" gives language 2, while "en-US", "d" and a missing
     * property give 0.
     */
    public LocalizedStrings() {

        // Property of the mobile Java platform; when it is absent getProperty returns null, and
        // both checks below then leave the language at English.
        String deviceLocale = System.getProperty("microedition.locale");

        // Only the first two letters count, upper-cased, so letter case and any region part are
        // ignored; a string shorter than two characters is left as it is and cannot equal "DE".
        if (deviceLocale != null && deviceLocale.length() >= 2) {
            deviceLocale = deviceLocale.substring(0, 2).toUpperCase();
        }

        // compareTo returns 0 only for an exact match with "DE".
        if (deviceLocale != null && deviceLocale.compareTo("DE") == 0) {
            language = 2;
        } else {
            language = 0;
        }
    }

    /**
     * Each inner switch ends in a default that assigns str, which is what lets the compiler accept
     * returning it without an initial value. Any byte from -128 to 127 can be passed, and keys
     * with no case get the fallback text.
     */
    public final String getString(byte key) {

        String str;

        // Case 2 is German, while case 0 and default share the English table, so any other
        // language value also reads English.
        switch (language) {
            case 2: //de
                // The German table covers keys 0 to 64, 66 and 67, so 65 and 68 to 76 reach its
                // default.
                switch (key) {
                    case MENU_RETRIEVE_EMAILS:
                        str = "Emails Empfangen";
                        break;
                    case MENU_SETTINGS:
                        str = "Einstellungen";
                        break;
                    case MENU_EXIT:
                        str = "Ende";
                        break;
                    case MENU_SEND:
                        str = "Senden";
                        break;
                    case MENU_CLEAR_TEXT:
                        str = "Text Löschen";
                        break;
                    case MAIL:
                        str = "MAIL";
                        break;
                    case MENU_BACK:
                        str = "Zurück";
                        break;
                    case MENU_OK:
                        str = "OK";
                        break;
                    case MENU_CANCEL:
                        str = "Abbruch";
                        break;
                    case MENU_OPEN:
                        str = "Anzeigen";
                        break;
                    case MENU_REPLY:
                        str = "Antworten";
                        break;
                    case MENU_FORWARD:
                        str = "Forward";
                        break;
                    case MENU_DELETE:
                        str = "Löschen";
                        break;
                    case MENU_DELETE_ALL:
                        str = "Alle Löschen";
                        break;
                    case APPLICATION_NAME:
                        str = "1c app";
                        break;
                    case APPLICATION_CREDIT:
                        str = "von Beispiel Software";
                        break;
                    case STARTING_APPLICATION:
                        str = "starting application ...";
                        break;
                    case MESSAGE_INPUT_NEW:
                        str = "Nachricht eingeben";
                        break;
                    case MESSAGE_INPUT_REPLY_TO:
                        str = "Antwort eingeben";
                        break;
                    case MESSAGE_INPUT_ENTER_MESSAGE:
                        str = "Bitte Nachricht eingeben!";
                        break;
                    case MESSAGE_INPUT_ENTER_EMAIL:
                        str = "Bitte mindestens eine Empfänger email Addresse eingeben!";
                        break;
                    case MESSAGE_INPUT_TO:
                        str = "To";
                        break;
                    case MESSAGE_INPUT_FROM:
                        str = "Von";
                        break;
                    case MESSAGE_INPUT_DATE:
                        str = "Datum";
                        break;
                    case MESSAGE_INPUT_SUBJECT:
                        str = "Betreff";
                        break;
                    case MESSAGE_INPUT_MESSAGE:
                        str = "Nachricht";
                        break;
                    case MESSAGE_INPUT_ERROR_001:
                        str = "Fehler 001";
                        break;
                    case MESSAGE_INPUT_EMAIL_ADDRESS:
                        str = "Empfänger Email";
                        break;
                    case MESSAGE_INPUT_MOBILE_NUMBER:
                        str = "Empfänger Mobil";
                        break;
                    case MESSAGE_INPUT_TO_ADDRESS:
                        str = "Bitte mindestens eine Empfänger email Addresse hier eingeben:";
                        break;
                    case MESSAGES_ADDRESSES:
                        str = "Adressen";
                        break;
                    case ATTENTION:
                        str = "Achtung!";
                        break;
                    case INFO_SENDING_RETRIEVING:
                        str = "Sending and Retrieving Emails in Progress ...";
                        break;
                    case INFO_RETRIEVING:
                        str = "Retrieving Emails in Progress ...";
                        break;
                    case INFO_ERROR_NO_EMAIL_SENT_000:
                        str = "No email has been sent! Please quit the application!";
                        break;
                    case INFO_ERROR_NETWORK_RETRY:
                        str = "Network error: Please try again later or check network settings";
                        break;
                    case INFO_ERROR_SERVICE_TRY_AGAIN:
                        str = "Service error: Please try again later";
                        break;
                    case MENU_SAVE:
                        str = "Save";
                        break;
                    case MENU_NEW_CONTACT:
                        str = "New Contact";
                        break;
                    case MENU_EDIT_CONTACT:
                        str = "Edit Contact";
                        break;
                    case MENU_DELETE_CONTACT:
                        str = "Delete Contact";
                        break;
                    case MENU_COMPOSE_EMAIL:
                        str = "Compose Email";
                        break;
                    case MENU_ADD_TO_CONTACTS:
                        str = "Add to Contacts";
                        break;
                    case MENU_VIEW_CONTACTS:
                        str = "View Contacts";
                        break;
                    case MENU_MINIMIZE:
                        str = "Minimize";
                        break;
                    case HEADER_CONTACTS:
                        str = "Contacts";
                        break;
                    case MESSAGE_ENTER_SINGLE_ADDRESS:
                        str = "Use Once";
                        break;
                    case SETTINGS_YOUR_NAME:
                        str = "Your Name";
                        break;
                    case SETTINGS_USERNAME:
                        str = "Username";
                        break;
                    case SETTINGS_PASSWORD:
                        str = "Password";
                        break;
                    case SETTINGS_EMAIL:
                        str = "Your Email";
                        break;
                    case SETTINGS_SERVER:
                        str = "Email server";
                        break;
                    case SETTINGS_PROVIDER:
                        str = "Your provider";
                        break;
                    case SETTINGS_MAXIMUM_EMAIL_LENGTH:
                        str = "Maximale Email Empfangs Länge";
                        break;
                    case SETTINGS_STARTUP_EMAIL_RECEIVE_FLAG:
                        str = "Check Email at program startup";
                        break;
                    case SETTINGS_ON_OFF:
                        str = "An/Aus";
                        break;
                    case SETTINGS_EMAIL_RECEIVE_FREQUENCY:
                        str = "Check for new Emails [mins.]";
                        break;
                    case SETTINGS_SERVER_ENCRYPTION:
                        str = "Encryption";
                        break;
                    case SETTINGS_SERVER_CONNECT_USING:
                        str = "Connect using";
                        break;
                    case SETTINGS_SERVER_HOST:
                        str = "Host";
                        break;
                    case SETTINGS_SERVER_SCRIPT:
                        str = "Script";
                        break;
                    case SETTINGS_SERVER_PORT:
                        str = "Port";
                        break;
                    case SETTINGS_SERVER_LOOPBACK:
                        str = "Loopback";
                        break;
                    case HEADER_SETTINGS_MY_DEFAULT_EMAIL:
                        str = "MY DEFAULT EMAIL ADDRESS";
                        break;
                    case HEADER_SETTINGS_MY_EXTERNAL_EMAIL_ACCOUNT:
                        str = "MY EXTERNAL EMAIL ACCOUNT";
                        break;
                    case HEADER_SETTINGS_MY_EXTERNAL_EMAIL_CONNECTION_SETTINGS:
                        str = "MY CONNECTION SETTINGS";
                        break;
                    case HEADER_SETTINGS_MY_DEBUG_SETTINGS:
                        str = "MY DEBUG SETTINGS";
                        break;

                    // Joins the prefix with the key in decimal, so key 72 yields "locale-de-72"
                    // and a byte of -5 yields "locale-de--5".
                    default:
                        str = "locale-de-" + key;
                        break;
                }
                // Without this break, control would fall into the English switch and overwrite
                // every German text with the English one.
                break;
            case 0: //en
            default:
                // The English table has an entry for each key from 0 to 76.
                switch (key) {
                    case MENU_RETRIEVE_EMAILS:
                        str = "Retrieve Emails";
                        break;
                    case MENU_SETTINGS:
                        str = "Settings";
                        break;
                    case MENU_EXIT:
                        str = "Exit";
                        break;
                    case MENU_SEND:
                        str = "Send";
                        break;
                    case MENU_CLEAR_TEXT:
                        str = "Clear Text";
                        break;
                    case MAIL:
                        str = "MAIL";
                        break;
                    case MENU_BACK:
                        str = "Back";
                        break;
                    case MENU_OK:
                        str = "OK";
                        break;
                    case MENU_CANCEL:
                        str = "Cancel";
                        break;
                    case MENU_OPEN:
                        str = "Open";
                        break;
                    case MENU_REPLY:
                        str = "Reply";
                        break;
                    case MENU_FORWARD:
                        str = "Forward";
                        break;
                    case MENU_DELETE:
                        str = "Delete";
                        break;
                    case MENU_DELETE_ALL:
                        str = "Delete All";
                        break;
                    case APPLICATION_NAME:
                        str = "MailLite";
                        break;
                    case APPLICATION_CREDIT:
                        str = "from mail.example";
                        break;
                    case STARTING_APPLICATION:
                        str = "starting application ...";
                        break;
                    case MESSAGE_INPUT_NEW:
                        str = "Enter Message";
                        break;
                    case MESSAGE_INPUT_REPLY_TO:
                        str = "Reply to";
                        break;
                    case MESSAGE_INPUT_ENTER_MESSAGE:
                        str = "Please enter Message!";
                        break;
                    case MESSAGE_INPUT_ENTER_EMAIL:
                        str = "Please enter at least one destination email address!";
                        break;
                    case MESSAGE_INPUT_TO:
                        str = "To";
                        break;
                    case MESSAGE_INPUT_FROM:
                        str = "From";
                        break;
                    case MESSAGE_INPUT_DATE:
                        str = "Date";
                        break;
                    case MESSAGE_INPUT_SUBJECT:
                        str = "Subject";
                        break;
                    case MESSAGE_INPUT_MESSAGE:
                        str = "Message";
                        break;
                    case MESSAGE_INPUT_ERROR_001:
                        str = "Error 001";
                        break;
                    case MESSAGE_INPUT_EMAIL_ADDRESS:
                        str = "Dest Email";
                        break;
                    case MESSAGE_INPUT_MOBILE_NUMBER:
                        str = "Dest Mobile";
                        break;
                    case MESSAGE_INPUT_TO_ADDRESS:
                        str = "Please enter at least one destination email here:";
                        break;
                    case MESSAGES_ADDRESSES:
                        str = "Addresses";
                        break;
                    case ATTENTION:
                        str = "Attention!";
                        break;
                    case INFO_SENDING_RETRIEVING:
                        str = "Sending and Retrieving Emails in Progress ...";
                        break;
                    case INFO_RETRIEVING:
                        str = "Retrieving Emails in Progress ...";
                        break;
                    case INFO_ERROR_NO_EMAIL_SENT_000:
                        str = "Please close and reopen MailLite ...";
                        break;
                    case INFO_ERROR_NETWORK_RETRY:
                        // The 15-second interval is only text here; nothing in this class
                        // schedules a retry.
                        str = "Network down: automatic retry every 15 sec ...";
                        break;
                    case INFO_ERROR_SERVICE_TRY_AGAIN:
                        str = "Service error: Please try again later ...";
                        break;
                    case MENU_SAVE:
                        str = "Save";
                        break;
                    case MENU_NEW_CONTACT:
                        str = "New Contact";
                        break;
                    case MENU_EDIT_CONTACT:
                        str = "Edit Contact";
                        break;
                    case MENU_DELETE_CONTACT:
                        str = "Delete Contact";
                        break;
                    case MENU_COMPOSE_EMAIL:
                        str = "Compose Email";
                        break;
                    case MENU_ADD_TO_CONTACTS:
                        str = "Add to Contacts";
                        break;
                    case MENU_VIEW_CONTACTS:
                        str = "Contacts";
                        break;
                    case MENU_MINIMIZE:
                        str = "Minimize";
                        break;
                    case HEADER_CONTACTS:
                        str = "Contacts";
                        break;
                    case MESSAGE_ENTER_SINGLE_ADDRESS:
                        str = "Use Once";
                        break;
                    case SETTINGS_YOUR_NAME:
                        str = "Your Name";
                        break;
                    case SETTINGS_USERNAME:
                        str = "Email Account Username";
                        break;
                    case SETTINGS_PASSWORD:
                        str = "Email Account Password";
                        break;
                    case SETTINGS_EMAIL:
                        str = "Email Address";
                        break;
                    case SETTINGS_SERVER:
                        str = "Email (POP or IMAP) Incoming Server";
                        break;
                    case SETTINGS_PROVIDER:
                        str = "Choose provider";
                        break;
                    case SETTINGS_MAXIMUM_EMAIL_LENGTH:
                        str = "Maximum Email Receive Length";
                        break;
                    case SETTINGS_STARTUP_EMAIL_RECEIVE_FLAG:
                        str = "Check Email at program startup";
                        break;
                    case SETTINGS_ON_OFF:
                        str = "On/Off";
                        break;
                    case SETTINGS_EMAIL_RECEIVE_FREQUENCY:
                        str = "Check for new Emails every [min.]";
                        break;
                    case SETTINGS_SERVER_ENCRYPTION:
                        str = "Encryption";
                        break;
                    case SETTINGS_SERVER_CONNECT_USING:
                        str = "Connect using";
                        break;
                    case SETTINGS_SERVER_HOST:
                        str = "Host";
                        break;
                    case SETTINGS_SERVER_SCRIPT:
                        str = "Script";
                        break;
                    case SETTINGS_SERVER_PORT:
                        // The note about 0 is only text; no port value is read or mapped in this
                        // class.
                        str = "Port (0 is default)";
                        break;
                    case SETTINGS_SERVER_LOOPBACK:
                        str = "Loopback";
                        break;
                    // Several English keys share a text: 47, 63 and 73 give "Your Name", 66 and 75
                    // give "Advanced Settings", and 43 and 45 give "Contacts", so code that must
                    // tell them apart has to compare keys and not the returned strings.
                    case HEADER_SETTINGS_MY_DEFAULT_EMAIL:
                        str = "Your Name";
                        break;
                    case HEADER_SETTINGS_MY_EXTERNAL_EMAIL_ACCOUNT:
                        // Ends with a line break, so anything joined after this text starts on a
                        // new line; key 69 below does the same.
                        str = "Press SAVE to activate mail.example as email provider and to return to the INBOX. Your Email Identity is:\n";
                        break;
                    case HEADER_SETTINGS_GMAIL_CONNECTION_SETTINGS:
                        str = "Press SAVE to activate and test your email provider settings or BACK to return to the settings menu.";
                        break;
                    case MENU_ADVANCED_SETTINGS:
                        str = "Advanced Settings";
                        break;
                    case HEADER_SETTINGS_MY_EXTERNAL_EMAIL_CONNECTION_SETTINGS:
                        str = "Advanced Settings";
                        break;
                    case HEADER_SETTINGS_MY_DEBUG_SETTINGS:
                        str = "MY DEBUG SETTINGS";
                        break;
                    case HEADER_SETTINGS_INITIAL_SETUP:
                        str = "Initial Setup";
                        break;
                    case HEADER_SETTINGS_YOUR_NAME:
                        str = "Specify a sender name to be displayed to receivers of your emails and select NEXT. Your new MAIL.EXAMPLE email address is:\n";
                        break;
                    case MESSAGE_I_TO_I:
                        // Starts with a line break and has another one before its last sentence,
                        // so it reads as separate paragraphs when shown after other text.
                        str = "\nThis setup is optional. If you have entered an existing email address, then make sure that POP or IMAP Access is enabled. \nSelect NEXT to continue.";
                        break;
                    case MESSAGE_INPUT_REAL_NAME:
                        str = "Please enter sender name. Please use a name that you want to be seen by your friends.";
                        break;
                    case HEADER_SETTINGS_EDIT_SETTINGS:
                        str = "Edit Settings";
                        break;
                    case MENU_INITIAL_SETUP:
                        str = "Your Name";
                        break;
                    case MENU_EXTERNAL_EMAIL_SETTINGS:
                        str = "External Email Account";
                        break;
                    case SETTINGS_INBOX_SIZE:
                        str = "Inbox Size";
                        break;
                    // Keys outside 0 to 76 reach this fallback; for example 77 gives
                    // "locale-en-77".
                    default:
                        str = "locale-en-" + key;
                        break;
                }
                break;

        }

        // Never null, since every path through both switches assigns either a string literal or a
        // concatenation.
        return str;

    }
}
