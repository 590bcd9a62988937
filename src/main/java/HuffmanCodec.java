/**
 * Packs a string into a self-describing Huffman-coded byte array and unpacks it again. encode
 * turns each char into a byte from 0 to 126. compress counts byte frequencies and repeatedly
 * merges the two rarest entries into a node table. buildCodes turns that table into per-symbol bit
 * strings held in the codes field, which compress then uses to write the bit stream. The result is
 * an 8-byte header of four big-endian 16-bit values, then the packed bits, then the node table as
 * byte pairs; decode checks the header and walks that table bit by bit from its last pair.
 */
final public class HuffmanCodec {

    /**
     * One string of '0' and '1' characters per byte value; compress resets every entry and
     * buildCodes fills those of the symbols that occur, so it holds the codes of the last encode
     * call only.
     */
    private String[] codes = new String[256];

    public HuffmanCodec() {
    }

    /**
     * Each char becomes exactly one byte, so the input length stored in the header equals the
     * number of bytes decode must rebuild.
     */
    public final byte[] encode(String str) {

        int len = str.length();
        short value;

        byte[] input = new byte[len];


        for (int i = 0; i < len; i++) {

            // A char is capped at 127 before the range check, so a wide char such as U+014C
            // becomes 46 too.
            value = (short) Math.min(str.charAt(i), 127);

            if (value > 126) {
                value = 46;
            }

            input[i] = (byte) value;

        }

        // Receives two bytes per merge node; its zero fill after the last pair is what the
        // terminator scan below stops on.
        byte[] output = new byte[512];
        byte[] packed_data = new byte[len];

        int packedSize = compress(input, output, packed_data);

        // find terminator (first pair of zero bytes in the code table)
        int i = 0;
        while (i < output.length) {
            if (output[i] == 0) {
                if (output[i + 1] == 0) {
                    break;
                }
            }
            i++;
        }

        // Eight header bytes, then packedSize bytes of bits, then i bytes of code table.
        byte[] result = new byte[packedSize + i + 8];

        // Each size keeps only its low 16 bits; a value of 70000 would be stored as 4464.
        result[0] = (byte) (packedSize >> 8);
        result[1] = (byte) (packedSize);

        result[2] = (byte) (i >> 8);
        result[3] = (byte) (i);

        result[4] = (byte) (len >> 8);
        result[5] = (byte) (len);

        // Sum of the three sizes, compared by decode after masking to 16 bits; for example 5 + 4 +
        // 10 gives 19.
        int checksum = packedSize + i + len;
        result[6] = (byte) (checksum >> 8);
        result[7] = (byte) (checksum);

        for (i = 0; i < packedSize; i++) {
            result[i + 8] = packed_data[i];
        }

        // Stops at the same terminator as the scan above, so exactly i table bytes follow the
        // packed bits.
        for (i = 0; i < output.length; i++) {
            if (output[i] == 0) {
                if (output[i + 1] == 0) {
                    break;
                }
            }
            result[i + packedSize + 8] = output[i];
        }

        return result;
    }


    /**
     * Failures come back as the strings "length error" or "stream error" instead of as exceptions.
     */
    public final String decode(byte[] packed_data) {

        int i, j;
        short value;

        if (packed_data.length < 8) {
            return "length error";
        }

        // Fields are read big-endian through toUnsigned, so stored bytes 0x01 0x2C yield 300.
        int packedSize = toUnsigned(packed_data[1]) | (toUnsigned(packed_data[0]) << 8);
        int codeTableSize = toUnsigned(packed_data[3]) | (toUnsigned(packed_data[2]) << 8);
        int realSize = toUnsigned(packed_data[5]) | (toUnsigned(packed_data[4]) << 8);
        int checksum = toUnsigned(packed_data[7]) | (toUnsigned(packed_data[6]) << 8);

        // The mask matches encode, which kept only the low 16 bits of the sum.
        if (((packedSize + codeTableSize + realSize) & 0xFFFF) != checksum) {
            return "stream error";
        }

        byte[] code_table = new byte[512];

        // Rejects a table longer than the 512-byte buffer and a body shorter than the header
        // promises, before any copy indexes past the array.
        if (codeTableSize > code_table.length || packed_data.length - 8 < packedSize + codeTableSize) {
            return "length error";
        }

        byte[] output = new byte[realSize];
        byte[] input = new byte[packedSize];

        for (i = 0; i < packedSize; i++) {
            input[i] = packed_data[i + 8];
        }

        for (i = 0; i < codeTableSize; i++) {
            code_table[i] = packed_data[i + packedSize + 8];
        }

        byte bit;
        int pos_stream = 0, pos_output = 0;
        // The loop below reads index 7 first, so the most significant bit of each byte is used
        // first, the order compress wrote them in.
        short[] bits = new short[8];

        bits[0] = 0x01;
        bits[1] = 0x02;
        bits[2] = 0x04;
        bits[3] = 0x08;

        bits[4] = 0x10;
        bits[5] = 0x20;
        bits[6] = 0x40;
        bits[7] = 0x80;

        // The pair of node n sits at index 2n - 2, so the root, the last pair, starts at
        // codeTableSize - 2; a 6-byte table has its root at index 4.
        j = codeTableSize - 2;

        // Ends once realSize bytes are out, so padding bits in the final stream byte are ignored.
        while (pos_output < output.length && pos_stream < input.length) {

            bit = input[pos_stream++];
            value = toUnsigned(bit);

            for (i = 7; i >= 0; i--) {

                if ((value & bits[i]) == 0) {
                    if (pos_output < output.length && j >= 0 && j < codeTableSize) {
                        // A non-negative entry is a leaf symbol: emit it and restart at the root.
                        // A negative entry -n names node n, whose pair is at (n << 1) - 2, so -2
                        // jumps to index 2.
                        if (code_table[j] >= 0) {
                            output[pos_output++] = code_table[j];
                            j = codeTableSize - 2;
                        } else {
                            j = (Math.abs(code_table[j]) << 1) - 2;
                        }
                    }
                }

                if ((value & bits[i]) == bits[i]) {
                    if (pos_output < output.length && j >= 0 && j + 1 < codeTableSize) {
                        // Same steps as the 0 branch, using the right entry at j + 1.
                        if (code_table[j + 1] >= 0) {
                            output[pos_output++] = code_table[j + 1];
                            j = codeTableSize - 2;
                        } else {
                            j = (Math.abs(code_table[j + 1]) << 1) - 2;
                        }
                    }
                }

            }

        }

        // The decoded bytes pass through TextUtil.urlDecode to form the returned string.
        return TextUtil.urlDecode(output);

    }


    // Returns the number of bytes written to output
    private int compress(byte[] input, byte[] compress_table, byte[] output) {

        // Indexing occurrencies
        long[] index = new long[256];

        // Resetting the code strings
        for (int i = 0; i < 256; i++) {
            codes[i] = new String();
        }

        // Initializing sort structures
        TextUtil[] sort_table = new TextUtil[256];
        // Node 0 is a placeholder, so real node ids start at 1 and can be stored as -1, -2 and so
        // on.
        Dimensions[] merge_tree = new Dimensions[512];
        int merge_size = 0;

        countFrequencies(input, index);

        long sort_tmp;
        int index_tmp, j = 0;

        // Slots for absent byte values keep frequency 0, which findMinIndex treats as removed.
        for (int i = 0; i < 256; i++) {

            sort_table[i] = new TextUtil(this);

            // Non-zero counts are packed to the front, each entry with its symbol and frequency.
            if (index[i] != 0) {
                sort_table[j].frequency = index[i];
                sort_table[j].symbol = i;
                j++;
            }

        }

        // One distinct symbol still needs a root with two leaves: a symbol that never occurs joins it.
        if (j == 1) {
            sort_table[1].frequency = 1;
            sort_table[1].symbol = sort_table[0].symbol + 1;
        }

        index_tmp = findMinIndex(sort_table);

        //Creazione dell'albero di compressione
        merge_tree[0] = new Dimensions(this);
        merge_tree[0].width = 0;
        merge_tree[0].height = 0;

        int i = 1;

        // Each pass removes the two least frequent entries and puts back one combined entry whose
        // symbol holds -i, the new node id.
        while (index_tmp != -1) {

            merge_tree[i] = new Dimensions(this);
            // width is the left child and height the right child: a symbol value for a leaf, or
            // -id for a node.
            merge_tree[i].width = sort_table[index_tmp].symbol;

            sort_tmp = sort_table[index_tmp].frequency;
            sort_table[index_tmp].frequency = 0;

            index_tmp = findMinIndex(sort_table);

            // Example: frequencies a=1 and b=2 give node 1 = (a, b), with b's slot now holding 3
            // and symbol -1; the next pass finds only that slot and makes node 2 = (-1, -2), which
            // is not written out.
            if (index_tmp != -1) {
                merge_tree[i].height = sort_table[index_tmp].symbol;
                sort_table[index_tmp].frequency += sort_tmp;
                sort_table[index_tmp].symbol = i * -1;
            } else {
                merge_tree[i].height = i * -1;
            }
            index_tmp = findMinIndex(sort_table);
            i++;
        }

        merge_size = i;

        // Codes are built from the root, the last real node, at merge_size - 2; empty input has none.
        if (i > 2) buildCodes(merge_tree, (i - 2), "");

        j = 0;
        // Writes nodes 1 to merge_size - 2 as byte pairs, leaving out the final self-referencing
        // node.
        for (i = 1; i < (merge_size - 1); i++) {

            compress_table[j] = (byte) merge_tree[i].width;
            compress_table[j + 1] = (byte) merge_tree[i].height;

            j += 2;
        }

        merge_size -= 2;

        i = 0;

        for (int k = 0; k < input.length; k++) {

            String bit = codes[toUnsigned(input[k])];
            int len = bit.length();

            for (j = 0; j < len; j++) {

                if (bit.charAt(j) == '1') {
                    // Bits are set most significant first; bit position 10 lands in byte 1 with
                    // mask 128 >> 2 = 0x20.
                    output[(i + j) / 8] |= (byte) (128 >> ((i + j) % 8));
                }

            }

            i += len;

        }

        // Rounds the bit count up to whole bytes, so 13 bits give 2.
        j = i / 8;

        if (i % 8 > 0) {
            j++;
        }

        i = j;

        return i;
    }

    /**
     * Clears the counts first, then tallies each byte by its unsigned value.
     */
    private void countFrequencies(byte[] input, long[] index) {
        for (int i = 0; i < index.length; i++) {
            index[i] = 0;
        }

        for (int i = 0; i < input.length; i++) {
            index[toUnsigned(input[i])] = index[toUnsigned(input[i])] + 1;
        }
    }

    /**
     * Returns the index of the smallest non-zero frequency, the first one on ties, or -1 when
     * every entry is zero.
     */
    private static int findMinIndex(TextUtil[] sort_table) {

        int index_tmp = 0;

        while (sort_table[index_tmp].frequency == 0) {
            index_tmp++;

            if (index_tmp == sort_table.length) {
                return -1;
            }
        }

        for (int j = index_tmp; j < sort_table.length; j++) {
            if (sort_table[index_tmp].frequency > sort_table[j].frequency && sort_table[j].frequency > 0) {
                index_tmp = j;
            }
        }

        return index_tmp;

    }


    // Walks the merge tree and assigns a bit string to every leaf symbol
    private void buildCodes(Dimensions[] merge_tree, int merge_size, String bit) {

        // Follows the chain of right children, adding '1' at each step, and recurses into each
        // left child that is a node; a left leaf gets the prefix plus '0', and a right leaf ends
        // the walk.
        int j = merge_size;

        while (true) {

            if (merge_tree[j].width >= 0) {
                codes[merge_tree[j].width] = bit + "0";
            } else {
                buildCodes(merge_tree, Math.abs(merge_tree[j].width), bit + "0");
            }

            if (merge_tree[j].height >= 0) {
                codes[merge_tree[j].height] = bit + "1";
                break;
            } else {
                bit = bit + "1";

                j = Math.abs(merge_tree[j].height);
            }
        }

    }

    /**
     * Maps a signed byte into 0 to 255, for example -1 to 255.
     */
    private static short toUnsigned(final byte value) {
        return (value < 0) ? (short) (256 + value) : (short) value;
    }
}
