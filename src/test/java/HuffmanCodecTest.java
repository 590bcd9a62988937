/*
 * Checks that HuffmanCodec round-trips sync queries, turns characters above ASCII into dots, and
 * reports damaged streams with fixed error strings.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The sync protocol's encoding. */
public class HuffmanCodecTest {
    private final HuffmanCodec codec = new HuffmanCodec();

    @Test
    public void syncQueryRoundTripsWithItsEscapesDecoded() {
        // urlEncode escapes the text; the expected result shows decode restoring the escapes while
        // keeping '+' for spaces.
        String query = "v=1.3.9&lc=en&l=1024&1=umobile491&2=12345678&mn=Ann&5=Thu,+17+Dec&e=bob@mail-domain.example&m="
                + TextUtil.urlEncode("Café at 10:30? Yes & no");
        assertEquals("v=1.3.9&lc=en&l=1024&1=umobile491&2=12345678&mn=Ann&5=Thu,+17+Dec&e=bob@mail-domain.example"
                + "&m=Café+at+10:30?+Yes+&+no", codec.decode(codec.encode(query)));
        // no symbol, and one symbol alone, still make a stream
        assertEquals("", codec.decode(codec.encode("")));
        assertEquals("OOOO", codec.decode(codec.encode("OOOO")));
    }

    @Test
    public void charsAboveTheAsciiRangeBecomeDots() {
        assertEquals(".ta M.ller", codec.decode(codec.encode("\u014cta M\u00fcller")));
    }

    @Test
    public void malformedStreamsAreReported() {
        assertEquals("length error", codec.decode(new byte[7]));
        byte[] stream = codec.encode("mn=Ann&m=hello");
        byte[] badChecksum = stream.clone();
        // Changing one byte inside the stream breaks its checksum, while a truncated stream or a
        // bare seven-byte one fails the length check instead.
        badChecksum[7]++;
        assertEquals("stream error", codec.decode(badChecksum));
        assertEquals("length error", codec.decode(Arrays.copyOf(stream, stream.length - 1)));
    }
}
