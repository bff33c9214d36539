package smb.codec;

/**
 * Conversions between byte arrays, hex text and 16-bit numbers. Numbers are big-endian: the
 * first byte is the high one.
 */
public class HexCodec {

    /**
     * The low 16 bits of val, high byte first: 0x8001 gives {0x80, 0x01}.
     */
    public static byte[] intToBytes(int val) {
        return new byte[] { (byte) (val >> 8), (byte) val };
    }

    /**
     * The bytes read as one unsigned big-endian number: {0x80, 0x01} gives 0x8001.
     */
    public static int toInt(byte[] bytes) {
        int val = 0;
        for (byte b : bytes) {
            val = (val << 8) | (b & 0xFF);
        }
        return val;
    }

    /**
     * Upper-case hex, two digits a byte with no separator; null gives "null".
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null)
            return "null";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
