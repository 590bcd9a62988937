/**
 * Holds a width/height pair.
 */
final class Dimensions {
    public int width;
    public int height;

    private Dimensions(HuffmanCodec codec, byte unused) {}

    /**
     * Ignores the codec, so width and height start at zero until assigned.
     */
    Dimensions(HuffmanCodec codec) {
        this(codec, (byte) 0);
    }
}
