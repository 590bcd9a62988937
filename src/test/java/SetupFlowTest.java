/*
 * Drives OnePMail through its setup forms by pressing commands and filling fields, checking which
 * form or alert follows and what ends up in the settings. Between steps the service is started,
 * stopped, restarted or given one fixed reply, which reaches the error paths: no connection, a
 * reply missing its last ';', a status other than 200, and a mailbox the service no longer knows.
 * throughConnectionTest brings a fresh install to the phone-number form and
 * registeredUpToActivation continues from there to the activation form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** The setup forms, driven through OnePMail's commands against the stand-in. */
public class SetupFlowTest {
    /**
     * Runs even when a test fails, so every test starts without a running service.
     */
    @After
    public void serviceDown() {
        AppDriver.stopService();
    }

    /** Fresh install up to the inbox; the next start asks for the phone number. */
    private OnePMail throughConnectionTest() throws Exception {
        AppDriver.startService();
        OnePMail app = AppDriver.start();
        AppDriver.form(app, "Initial Setup");
        AppDriver.press(app, "Next");
        AppDriver.field(AppDriver.formWith(app, "Sender Name"), "Sender Name").setString("Ann");
        AppDriver.press(app, "Next");
        AppDriver.inbox(app);
        app = AppDriver.restart();
        AppDriver.formWith(app, "Phone Number");
        return app;
    }

    /**
     * Relies on the service started in throughConnectionTest, since the number is sent to it
     * before the activation form appears.
     */
    private OnePMail registeredUpToActivation(String number) throws Exception {
        OnePMail app = throughConnectionTest();
        AppDriver.field((Form) AppDriver.current(app), "Phone Number").setString(number);
        AppDriver.press(app, "Next");
        AppDriver.formWith(app, "Activation Code");
        return app;
    }

    @Test
    public void connectionTestStoresTheCodesAndAsksForTheSenderName() throws Exception {
        AppDriver.startService();
        OnePMail app = AppDriver.start();
        assertTrue(app.settings.firstRun);
        AppDriver.press(app, "Next");
        AppDriver.formWith(app, "Sender Name");
        // "ZZ" and "00" are the connection test's fallback codes, answered when the request has no
        // five-character lc value and no two-character mno.
        assertEquals("ZZ", app.settings.countryCode);
        assertEquals("00", app.settings.mobileCountryCode);

        // A reply without the closing ';' carries no codes, but the connection works.
        AppDriver.serve(200, "OK;DE;01".getBytes());
        app = AppDriver.start();
        AppDriver.press(app, "Next");
        AppDriver.formWith(app, "Sender Name");
        assertEquals("", app.settings.countryCode);

        AppDriver.stopService();
        app = AppDriver.start();
        AppDriver.press(app, "Next");
        // With the service stopped, Next shows an error form instead of the sender-name form.
        Form error = AppDriver.formWith(app, "can not access the internet");
        assertTrue(AppDriver.describe(error).contains("Error Message: ("));
        AppDriver.press(app, "Exit");
    }

    @Test
    public void phoneRegistrationRefusesShortInvalidAndUnreachable() throws Exception {
        OnePMail app = throughConnectionTest();
        Form phone = (Form) AppDriver.current(app);
        // Seven digits are refused with an alert, and after dismissing it the very same form
        // object is current again.
        AppDriver.field(phone, "Phone Number").setString("1234567");
        AppDriver.press(app, "Next");
        assertTrue(AppDriver.alert(app).getString().startsWith("Error: Invalid Number!"));
        AppDriver.dismiss(app);
        assertSame(phone, AppDriver.waitFor(app, Form.class, f -> true));

        // A leading '+' fails the service's digits-only check, so a "Number invalid" form comes
        // back holding what was typed.
        AppDriver.field(phone, "Phone Number").setString("+4915112345678");
        AppDriver.press(app, "Next");
        Form invalid = AppDriver.form(app, "Number invalid");
        assertEquals("+4915112345678", AppDriver.field(invalid, "Phone Number").getString());

        AppDriver.stopService();
        AppDriver.field(invalid, "Phone Number").setString("4915112345678");
        AppDriver.press(app, "Next");
        Form error = AppDriver.formWith(app, "can not access the internet");
        // Half a second later the error form is still current, so the app does not leave it by
        // itself.
        Thread.sleep(500);
        assertSame(error, AppDriver.current(app));

        // A reply that ends after the login's ';' still registers the number.
        AppDriver.serve(200, "OK;12345678;mobile4915112345678000000;".getBytes());
        // The served reply applies to the restarted app; the stored mailbox name is the login from
        // the reply with a 'u' in front.
        app = AppDriver.restart();
        AppDriver.field(AppDriver.formWith(app, "Phone Number"), "Phone Number").setString("4915112345678");
        AppDriver.press(app, "Next");
        AppDriver.formWith(app, "Activation Code");
        assertEquals("umobile4915112345678000000", app.settings.mailboxName);
    }

    @Test
    public void activationChecksTheCodeFromTheSms() throws Exception {
        OnePMail app = registeredUpToActivation("4915112345678");
        Form activation = (Form) AppDriver.current(app);
        String code = AppDriver.smsCode("4915112345678");

        AppDriver.field(activation, "Activation Code").setString("123");
        AppDriver.press(app, "Next");
        assertTrue(AppDriver.alert(app).getString().startsWith("Error: Invalid Activation Code! Please wait"));
        AppDriver.dismiss(app);
        // Chosen to differ from the real code, so this alert is the try-again one rather than the
        // wait one given for "123".
        String wrong = code.equals("0000") ? "1111" : "0000";
        AppDriver.field(activation, "Activation Code").setString(wrong);
        AppDriver.press(app, "Next");
        assertEquals("Error: Invalid Activation Code! Please try again.", AppDriver.alert(app).getString());
        AppDriver.dismiss(app);

        // New Registration asks for the number again and a new code is sent, so the code has to be
        // read again once the activation form is back.
        AppDriver.press(app, "New Registration");
        AppDriver.form(app, "New Registration");
        AppDriver.field((Form) AppDriver.current(app), "Phone Number").setString("4915112345678");
        AppDriver.press(app, "Next");
        activation = AppDriver.formWith(app, "Activation Code");
        code = AppDriver.smsCode("4915112345678");
        AppDriver.field(activation, "Activation Code").setString(code);
        AppDriver.press(app, "Next");
        Form name = AppDriver.formWith(app, "Sender Name");
        assertTrue(AppDriver.describe(name).contains("address is:\nmobile4915112345678@mail-domain.example"));
    }

    @Test
    public void senderNameIsRequiredThenTheInboxShows() throws Exception {
        AppDriver.startService();
        OnePMail app = AppDriver.start();
        AppDriver.press(app, "Next");
        Form name = AppDriver.formWith(app, "Sender Name");
        AppDriver.press(app, "Next");
        assertEquals(app.strings.getString(LocalizedStrings.MESSAGE_INPUT_REAL_NAME), AppDriver.alert(app).getString());
        AppDriver.dismiss(app);
        AppDriver.field(name, "Sender Name").setString("Ann");
        AppDriver.press(app, "Next");
        AppDriver.inbox(app);
        // Reaching the inbox starts the sync thread, and the name is still there after a restart.
        assertTrue(app.syncThread.isAlive());
        assertEquals("Ann", AppDriver.restart().settings.userName);
    }

    @Test
    public void externalAccountIsValidatedAndTested() throws Exception {
        OnePMail app = AppDriver.registered("4917012345678", "Bob");
        app = AppDriver.restart();
        Form account = AppDriver.form(app, "Add existing Email Address");
        // Both account fields are optional: Next with them empty goes straight to the inbox.
        AppDriver.press(app, "Next");
        AppDriver.inbox(app);

        app = AppDriver.restart();
        account = AppDriver.form(app, "Add existing Email Address");
        // An address without '@', and an address with an empty password, get the same alert.
        AppDriver.field(account, "(Optional) Enter existing").setString("bob.example.org");
        AppDriver.field(account, "(Optional) Enter Password").setString("pw");
        AppDriver.press(app, "Next");
        String invalid = "Please enter a valid Email Address and Password or leave these fields empty.";
        assertEquals(invalid, AppDriver.alert(app).getString());
        AppDriver.dismiss(app);
        AppDriver.field(account, "(Optional) Enter existing").setString("bob@example.org");
        AppDriver.field(account, "(Optional) Enter Password").setString("");
        AppDriver.press(app, "Next");
        assertEquals(invalid, AppDriver.alert(app).getString());
        AppDriver.dismiss(app);

        // A reply other than 200 fails the test: no "Settings OK".
        AppDriver.serve(500, new byte[0]);
        AppDriver.field(account, "(Optional) Enter Password").setString("secret");
        AppDriver.press(app, "Next");
        assertEquals(app.strings.getString(LocalizedStrings.INFO_ERROR_SERVICE_TRY_AGAIN), AppDriver.alert(app).getString());
        // After the failed test the host mode is still 0.
        assertEquals(0, app.settings.hostMode);

        // The service no longer knows the mailbox: the test is refused with its reason.
        AppDriver.stopService();
        // The restarted service has none of the earlier registrations, so the stored login and
        // hash are refused and the account stays unverified.
        AppDriver.startService();
        account = AppDriver.form(app = AppDriver.restart(), "Add existing Email Address");
        AppDriver.field(account, "(Optional) Enter existing").setString("bob@example.org");
        AppDriver.field(account, "(Optional) Enter Password").setString("secret");
        AppDriver.press(app, "Next");
        assertEquals("Email Settings invalid. Please try again:", AppDriver.alert(app).getString());
        assertFalse(app.settings.accountVerified);

        app = AppDriver.registered("4917012345678", "Bob");
        account = AppDriver.form(AppDriver.restart(), "Add existing Email Address");
        AppDriver.field(account, "(Optional) Enter existing").setString("bob@example.org");
        AppDriver.field(account, "(Optional) Enter Password").setString("secret");
        // The app is looked up as the current MIDlet because the restarted instance was not kept
        // in a variable.
        AppDriver.press(app = (OnePMail) org.microemu.MIDletBridge.getCurrentMIDlet(), "Next");
        assertEquals("Settings OK", AppDriver.alert(app).getString());
        SettingsStore saved = new SettingsStore();
        saved.loadConfig();
        // The reply names the server as "pop." plus the address's domain, and the saved config
        // takes it together with the login, page size and hostMode 1.
        assertEquals("pop.example.org", saved.accountServer);
        assertEquals("bob@example.org", saved.accountUser);
        assertEquals(20, saved.pageSize);
        assertEquals(1, saved.hostMode);
    }
}
