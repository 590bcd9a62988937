import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The MIDlet starts on a fresh install with the connection-test form, and Exit ends it. */
public class StartTest {
    @Test
    public void freshInstallShowsInitialSetupAndExitEndsTheMidlet() throws Exception {
        OnePMail app = AppDriver.start();
        Form f = AppDriver.form(app, "Initial Setup");
        assertEquals(2, AppDriver.commands(f).size());
        AppDriver.press(app, "Exit");
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
        assertFalse(app.syncThread.running);
    }
}
