/*
 * Encodes bytes as standard Base64 with '=' padding, taking three input bytes at a time into four
 * symbols from the alphabet table.
 */
package unnamed;

/**
 * Base64, the text form in which pictures and files are uploaded.
 */
public final class BinaryEncoder {

    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    private BinaryEncoder() {
    }

    public static byte[] encode(byte[] data) {
        // Four output bytes for every started group of three; for example, 4 input bytes give
        // (4+2)/3*4 = 8, and empty input gives an empty array.
        byte[] out = new byte[(data.length + 2) / 3 * 4];
        int o = 0;
        for (int i = 0; i < data.length; i += 3) {
            int b = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                b |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                b |= data[i + 2] & 0xFF;
            }
            out[o++] = ALPHABET[(b >> 18) & 63];
            out[o++] = ALPHABET[(b >> 12) & 63];
            // A missing second or third input byte becomes '=', so one trailing byte ends in "=="
            // and two end in "=".
            out[o++] = i + 1 < data.length ? ALPHABET[(b >> 6) & 63] : (byte) '=';
            out[o++] = i + 2 < data.length ? ALPHABET[b & 63] : (byte) '=';
        }
        return out;
    }
}
