/*
 * Checks that LocalizedStrings picks German or English from the microedition.locale property, and
 * that a key without text gives a placeholder built from the language and the key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** German when the locale starts with de, else English. */
public class LocalizedStringsTest {
    private static String retrieveIn(String locale) {
        // Each call builds a fresh LocalizedStrings after setting the property, so the new value
        // is the one it sees.
        if (locale == null) System.clearProperty("microedition.locale");
        else System.setProperty("microedition.locale", locale);
        return new LocalizedStrings().getString((byte) 0);
    }

    @After
    public void unset() {
        System.clearProperty("microedition.locale");
    }

    @Test
    public void languageFollowsTheLocale() {
        assertEquals("Emails Empfangen", retrieveIn("de-DE"));
        assertEquals("Emails Empfangen", retrieveIn("de"));
        assertEquals("Retrieve Emails", retrieveIn("en"));
        assertEquals("Retrieve Emails", retrieveIn(null));
        // A lone "d" does not count as German, so English is used.
        assertEquals("Retrieve Emails", retrieveIn("d"));
    }

    @Test
    public void keyWithoutATextGivesItsPlaceholder() {
        retrieveIn("de-DE");
        assertEquals("locale-de-68", new LocalizedStrings().getString((byte) 68));
        retrieveIn("en");
        assertEquals("locale-en-77", new LocalizedStrings().getString((byte) 77));
    }
}
