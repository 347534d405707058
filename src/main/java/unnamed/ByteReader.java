/*
 * Reads a byte array in order through one shared position that every read advances, so fields must
 * be read in file order; reading past the end throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

/**
 * Reads the game's data files: big-endian numbers and strings of a 2-byte length plus UTF-8
 * bytes.
 */
public final class ByteReader {
    private byte[] data;
    private int pos;

    public ByteReader(byte[] data) {
        this.data = data;
    }

    public final byte readByte() {
        return this.data[this.pos++];
    }

    public final int readInt(int n) {
        int value = 0;
        for (int i = 0; i < n; ++i) {
            // Big-endian, and the mask stops sign extension: with n=2 and bytes 0x01, 0x02, value
            // goes 0x01 and then 0x0102 = 258.
            value = value << 8 | this.data[this.pos++] & 0xFF;
        }
        return value;
    }

    public final String readString() {
        int length = this.readInt(2);
        String text;
        try {
            text = new String(this.data, this.pos, length, "UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding if UTF-8 is not supported.
            text = new String(this.data, this.pos, length);
        }
        this.pos += length;
        return text;
    }
}
