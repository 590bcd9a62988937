/*
 * Checks TextUtil's URL encoding and decoding, its word wrapping with a font from the emulated
 * device, and three input helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** URL encoding, validation and word wrapping. */
public class TextUtilTest {
    @BeforeClass
    public static void emulator() throws Exception {
        AppDriver.start(); // fonts come from the emulated device
    }

    /**
     * Encodes, then decodes the encoded string's bytes, the form in which urlDecode takes its
     * input.
     */
    private static String roundTrip(String text) {
        return TextUtil.urlDecode(TextUtil.urlEncode(text).getBytes());
    }

    @Test
    public void urlEncodingRoundTripsOneTwoAndThreeByteChars() {
        assertEquals("plain-text_1.2/3", roundTrip("plain-text_1.2/3"));
        // Spaces come back as '+', because urlEncode writes them that way and urlDecode leaves '+'
        // as it is.
        assertEquals("Caf\u00e9 \u0101", roundTrip("Caf\u00e9 \u0101").replace('+', ' '));
        assertEquals("\u2603 snow", roundTrip("\u2603 snow").replace('+', ' '));
        // A three-byte UTF-8 character becomes three escapes in lowercase hex, while the
        // single-byte signs below use uppercase.
        assertEquals("%e2%98%83", TextUtil.urlEncode("\u2603"));
    }

    @Test
    public void plusAndTheOtherSignsAreEscaped() {
        assertEquals("a%2Bb+c%2Dd%2Fe%3Df%26g%3Fh%3Ai%25j%23k%24l%22m%27n%60o%7Cp%0Aq%0Dr",
                TextUtil.urlEncode("a+b c-d/e=f&g?h:i%j#k$l\"m'n`o|p\nq\rr"));
        assertEquals("a+b+c", TextUtil.urlDecode("a+b%2Bc".getBytes()));
    }

    @Test
    public void wrapSplitsAtSpacesKeepsHardBreaksAndJoinsSoftOnes() {
        Font font = Font.getDefaultFont();
        String line = "alpha beta gamma delta epsilon zeta eta theta iota kappa";
        // The third argument limits the first line and the fourth the others; every line fits in
        // 60 pixels, and joining with single spaces restores the text, so each break uses exactly
        // one space.
        String[] lines = TextUtil.wrapText(line, font, 60, 60);
        assertTrue(lines.length > 3);
        for (String l : lines) assertTrue(l, font.stringWidth(l) <= 60);
        assertEquals(line, String.join(" ", lines));

        assertArrayEquals(new String[] {"one", "two"}, TextUtil.wrapText("one\ntwo", font, 100, 100));
        // A space before the newline makes a soft break, joined back to the next word.
        assertArrayEquals(new String[] {"one two"}, TextUtil.wrapText("one \ntwo", font, 100, 100));
        assertArrayEquals(new String[] {"short"}, TextUtil.wrapText("short", font, 100, 100));
        // a first line narrower than the first character stays empty
        assertArrayEquals(new String[] {"", "Wide text"}, TextUtil.wrapText("Wide text", font, 2, 100));
    }

    @Test
    public void validationHelpers() {
        assertEquals("a@b.example", TextUtil.filterEmail("a@b.example"));
        // Input without '@' filters to empty; trimLeading strips spaces and tabs only at the
        // start; parseIntOrZero gives 0 for a letter O or null.
        assertEquals("", TextUtil.filterEmail("ab.example"));
        assertEquals("text  x", TextUtil.trimLeading(" \t text  x"));
        assertEquals("text", TextUtil.trimLeading("text"));
        assertEquals(20, TextUtil.parseIntOrZero("20"));
        assertEquals(0, TextUtil.parseIntOrZero("2O"));
        assertEquals(0, TextUtil.parseIntOrZero(null));
    }
}
