import javax.microedition.lcdui.Font;

/**
 * String utility methods: URL encoding and decoding, validation helpers,
 * and font-based word wrapping.
 */
public class TextUtil {

    public long frequency;

    public int symbol;

    private TextUtil(HuffmanCodec codec, byte unused) {}

    TextUtil(HuffmanCodec codec) {
        this(codec, (byte) 0);
    }

    public TextUtil() {}

    // =====================================================================
    //  Validation helpers
    // =====================================================================

    /**
     * Checks that the input contains an '@' character.
     *
     * @param input the string to check
     * @return input if it contains '@', empty string otherwise
     */
    public static String filterEmail(String input) {
        if (input.indexOf('@') >= 0) return input;
        return "";
    }

    /** Safely parses a string to int, returning 0 on failure. */
    public static int parseIntOrZero(String input) {
        try { return Integer.parseInt(input); } catch (Exception e) { return 0; }
    }

    /** Strips leading whitespace characters from the string. */
    public static String trimLeading(String input) {
        int start = 0;
        int end = input.length();
        while (start < end && input.charAt(start) <= 0x20) start++;
        return (start > 0) ? input.substring(start) : input;
    }

    /** Returns true if the string is null or empty. */
    public static boolean isNullOrEmpty(String input) {
        if (input == null) return true;
        if (input.length() == 0) return true;
        return input.equals("");
    }

    /** Returns true if the string is non-null and non-empty. */
    public static boolean isNotEmpty(String input) {
        if (input == null) return false;
        if (input.length() == 0) return false;
        if (input.equals("")) return false;
        return true;
    }

    // =====================================================================
    //  URL decoding
    // =====================================================================

    /**
     * Parses two hex digit characters into an int byte value.
     * Handles uppercase and lowercase hex digits.
     *
     * @param hi high nibble character
     * @param lo low nibble character
     * @return unsigned byte value (0-255)
     */
    static int parseHexPair(char hi, char lo) {
        int result = 0;
        char[] src = { hi, lo };
        for (int j = 0; j < 2; j += 2) {
            byte hiNibble = 0;
            byte loNibble = 0;
            if (src[j] >= '0' && src[j] <= '9')
                hiNibble = (byte)(src[j] - '0');
            else if (src[j] >= 'a' && src[j] <= 'f')
                hiNibble = (byte)(src[j] - 'a' + 10);
            else if (src[j] >= 'A' && src[j] <= 'F')
                hiNibble = (byte)(src[j] - 'A' + 10);
            if (src[j + 1] >= '0' && src[j + 1] <= '9')
                loNibble = (byte)(src[j + 1] - '0');
            else if (src[j + 1] >= 'a' && src[j + 1] <= 'f')
                loNibble = (byte)(src[j + 1] - 'a' + 10);
            else if (src[j + 1] >= 'A' && src[j + 1] <= 'F')
                loNibble = (byte)(src[j + 1] - 'A' + 10);
            result = unsignedByte((byte)(hiNibble << 4 | loNibble));
        }
        return result;
    }

    /**
     * Decodes a URL-encoded byte array back to a String.
     *
     * @param urlEncoded raw URL-encoded bytes
     * @return decoded string
     */
    public static String urlDecode(byte[] urlEncoded) {
        int len = urlEncoded.length;
        StringBuffer decoded = new StringBuffer(len);
        for (int j = 0; j < len; j++) {
            char ch = (char) urlEncoded[j];
            switch (ch) {
            case 37: // '%' — percent-encoded sequence
                char[] decodeResult = decodeUtf8Char(urlEncoded, j);
                hexDebug(decodeResult[0]);
                decoded.append(decodeResult[0]);
                j += decodeResult[1];
                break;
            default:
                decoded.append(ch);
                break;
            }
        }
        return decoded.toString();
    }

    /**
     * Decodes a UTF-8 percent-encoded sequence starting at position pos.
     *
     * @param urlEncoded the byte array containing URL-encoded data
     * @param pos        position of the '%' character
     * @return char array: [decoded character, advance count]
     */
    private static char[] decodeUtf8Char(byte[] urlEncoded, int pos) {
        char[] decodeResult = new char[] {'?', 0};
        int len = urlEncoded.length;
        if (pos + 3 <= len) {
            char high = (char)(urlEncoded[pos + 1]);
            char low = (char)(urlEncoded[pos + 2]);
            int firstByte = parseHexPair(high, low);
            if ((firstByte & 0x80) == 0) {
                // 1-byte ASCII
                decodeResult[0] = (char) firstByte;
                decodeResult[1] = 2;
            } else if ((firstByte & 0xe0) == 0xc0) {
                // 2-byte: 110xxxxx 10xxxxxx
                if (pos + 6 <= len && urlEncoded[pos + 3] == 37) {
                    int secondByte = parseHexPair((char) urlEncoded[pos + 4], (char) urlEncoded[pos + 5]);
                    decodeResult[0] = (char)((firstByte & 0x1f) << 6 | secondByte & 0x3f);
                    decodeResult[1] = 5;
                }
            } else if ((firstByte & 0xf0) == 0xe0) {
                // 3-byte: 1110xxxx 10xxxxxx 10xxxxxx
                if (pos + 9 <= len && urlEncoded[pos + 3] == 37 && urlEncoded[pos + 6] == 37) {
                    int secondByte = parseHexPair((char) urlEncoded[pos + 4], (char) urlEncoded[pos + 5]);
                    int thirdByte = parseHexPair((char) urlEncoded[pos + 7], (char) urlEncoded[pos + 8]);
                    decodeResult[0] = (char)((firstByte & 0x0f) << 12 | (secondByte & 0x3f) << 6 | thirdByte & 0x3f);
                    decodeResult[1] = 8;
                }
            } else {
                System.out.println("ERROR: readUTF[" + (char) firstByte + "]");
            }
        }
        return decodeResult;
    }

    /** Converts a byte to its unsigned short value. */
    static short unsignedByte(byte value) {
        if (value < 0) return (short)(value + 256);
        return (short) value;
    }

    /** Returns a zero-padded 2-char hex representation of the byte. */
    public static String toHexByte(byte value) {
        String hex = Integer.toHexString(unsignedByte(value));
        if (unsignedByte(value) < 16) hex = "0" + hex;
        return hex;
    }

    /** Formats the value as zero-padded hex; the result is not used. */
    static void hexDebug(int value) {
        String hex = Integer.toHexString(value);
        if (hex.length() == 1 || hex.length() == 3) hex = "0" + hex;
    }

    // =====================================================================
    //  URL encoding
    // =====================================================================

    /**
     * Encodes a String for URL submission, percent-encoding special chars
     * and encoding non-ASCII characters as UTF-8 percent sequences.
     *
     * @param input the string to encode
     * @return URL-encoded string, or null if input is null
     */
    public static String urlEncode(String input) {
        if (input == null) return null;
        StringBuffer encoded = new StringBuffer(input.length());

        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            hexDebug(ch);
            switch (ch) {
            case 8364:  encoded.append("%80"); break; // euro sign
            case 163:   encoded.append("%A3"); break; // pound sign
            case 43:    encoded.append("%2B"); break; // plus
            case 45:    encoded.append("%2D"); break; // dash
            case 47:    encoded.append("%2F"); break; // forward slash
            case 96:    encoded.append("%60"); break; // backtick
            case 124:   encoded.append("%7C"); break; // line vertical
            case 10:    encoded.append("%0A"); break; // newline
            case 13:    encoded.append("%0D"); break; // carriage return
            case 37:    encoded.append("%25"); break; // percent
            case 61:    encoded.append("%3D"); break; // equals
            case 32:    encoded.append("+");   break; // space → plus
            case 35:    encoded.append("%23"); break; // hash
            case 36:    encoded.append("%24"); break; // dollar
            case 38:    encoded.append("%26"); break; // ampersand
            case 63:    encoded.append("%3F"); break; // question mark
            case 34:    encoded.append("%22"); break; // double quote
            case 39:    encoded.append("%27"); break; // single quote
            case 58:    encoded.append("%3A"); break; // colon
            default: {
                StringBuffer temp = new StringBuffer(3);
                if (ch >= 0x01 && ch <= 0x7F) {
                    // 1-byte: ASCII
                    temp.append(ch);
                } else if (ch == '\u0000' || (ch >= 0x80 && ch <= 0x7FF)) {
                    // 2-byte: encode as %xx%xx
                    temp.append("%" + toHexByte((byte)(0xC0 | ((ch >> 6) & 0x1F))));
                    temp.append("%" + toHexByte((byte)(0x80 | (ch & 0x3F))));
                } else if (ch >= 0x800 && ch <= 0xFFFF) {
                    // 3-byte: encode as %xx%xx%xx
                    temp.append("%" + toHexByte((byte)(0xE0 | ((ch >> 12) & 0x0F))));
                    temp.append("%" + toHexByte((byte)(0x80 | ((ch >> 6) & 0x3F))));
                    temp.append("%" + toHexByte((byte)(0x80 | (ch & 0x3F))));
                } else {
                    temp.append(ch);
                }

                encoded.append(temp.toString());
                break;
            }
            }
        }
        return encoded.toString();
    }

    // =====================================================================
    //  Word wrapping
    // =====================================================================

    /**
     * Wraps text into lines that fit within the given line width.
     * Iterates through text word by word, filling each line up to the available width,
     * then continuing remaining text on the next line.
     *
     * @param text          the text to wrap
     * @param font          the font for width measurement
     * @param firstLineWidth max pixel width for the first line
     * @param overflowWidth max pixel width for full-width lines
     * @return array of wrapped line strings
     */
    public static String[] wrapText(String text, Font font, int firstLineWidth, int overflowWidth) {
        if (firstLineWidth <= 0 || overflowWidth <= 0) {
            return new String[] {text};
        }

        boolean hasNewlines = text.indexOf('\n') != -1;
        int totalWidth = font.stringWidth(text);
        if ((totalWidth <= firstLineWidth && !hasNewlines) || text.length() <= 1) {
            return new String[] {text};
        }

        ObjectList lines = new ObjectList();
        if (hasNewlines) {
            String concatenated = "";
            int start = 0;
            int pos = text.indexOf(" \n", start);
            while (pos != -1) {
                concatenated = concatenated + text.substring(start, pos + 1);
                // advance past both chars
                start = pos + 2;
                if (start >= text.length()) break;
                pos = text.indexOf(" \n", start);
            }
            if (start < text.length()) {
                concatenated = concatenated + text.substring(start);
            }

            char[] buffer = concatenated.toCharArray();
            int segStart = 0;
            for (int k = 0; k < buffer.length; k++) {
                char ch = buffer[k];
                if (ch == '\r') {
                    buffer[k] = ' ';
                }
                if (ch == '\n' || k == buffer.length - 1) {
                    String segment;
                    if (k == buffer.length - 1 && ch != '\n') {
                        // last segment includes the final character
                        segment = new String(buffer, segStart, k - segStart + 1);
                    } else {
                        segment = new String(buffer, segStart, k - segStart);
                    }
                    int w = font.stringWidth(segment);
                    if (w <= firstLineWidth) {
                        lines.add(segment);
                    } else {
                        wrapLineInto(segment, font, firstLineWidth, overflowWidth, lines);
                    }
                    firstLineWidth = overflowWidth;
                    segStart = k + 1;
                }
            }
        } else {
            wrapLineInto(text, font, firstLineWidth, overflowWidth, lines);
        }

        String[] result = new String[lines.size];
        System.arraycopy(lines.elements, 0, result, 0, lines.size);
        return result;
    }

    /**
     * Wraps one logical line of text using word-boundary detection.
     * Tracks the last seen space, and breaks at that position when the line exceeds
     * the available width (line overflow).
     *
     * @param line           the text segment to wrap
     * @param font           for width measurement
     * @param firstLineWidth width for the first line segment
     * @param overflowWidth  width for subsequent wrapped lines
     * @param lines          accumulator for output line strings
     */
    public static void wrapLineInto(String line, Font font, int firstLineWidth, int overflowWidth, ObjectList lines) {
        char[] buf = line.toCharArray();
        int segStart = 0;
        int lastSpace = -1;
        int widthAtSpace = 0;
        int currentWidth = 0;

        for (int I = 0; I < buf.length; I++) {
            char ch = buf[I];
            currentWidth += font.charWidth(ch);

            if (ch == '\n') {
                lines.add(new String(buf, segStart, I - segStart));
                lastSpace = -1;
                segStart = I + 1;
                currentWidth = 0;
                firstLineWidth = overflowWidth;
                I = segStart;
                continue;
            }

            if (ch == '\r') {
                buf[I] = ' ';
                continue;
            }

            if (currentWidth >= firstLineWidth) {
                if (lastSpace == -1) {
                    // No space found — break mid-word (line overflow); a first character wider than
                    // the line leaves the line empty
                    if (I > segStart) I--;
                    lines.add(new String(buf, segStart, I - segStart));
                    segStart = I;
                    currentWidth = 0;
                } else {
                    // Break at last space
                    currentWidth -= widthAtSpace;
                    lines.add(new String(buf, segStart, lastSpace - segStart));
                    segStart = lastSpace + 1;
                    lastSpace = -1;
                }
                firstLineWidth = overflowWidth;
            } else if (ch == ' ' || ch == '\t') {
                lastSpace = I;
                widthAtSpace = currentWidth;
            }
        }

        lines.add(new String(buf, segStart, buf.length - segStart));
    }
}
