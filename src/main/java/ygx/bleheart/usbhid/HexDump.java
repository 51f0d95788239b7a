/*
 * Turns bytes into uppercase hex text, two digits per byte, by looking up each half-byte in
 * HEX_DIGITS.
 */
package ygx.bleheart.usbhid;

public class HexDump {

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * 一个字节转两位大写十六进制，如 0x0C 为 "0C"
     */
    public static String toHexString(byte b) {
        char[] buf = new char[2];
        // >> keeps the sign, so the mask is needed: (byte) 0xAB is -85, -85 >> 4 is -6, and -6 &
        // 0x0F is 10, which gives 'A'.
        buf[0] = HEX_DIGITS[(b >> 4) & 0x0F];
        buf[1] = HEX_DIGITS[b & 0x0F];
        return new String(buf);
    }

    /**
     * 字节数组转大写十六进制，无分隔符，如 {0x02, (byte) 0xFF} 为 "02FF"
     */
    public static String toHexString(byte[] array) {
        char[] buf = new char[array.length * 2];
        int j = 0;
        for (byte b : array) {
            buf[j++] = HEX_DIGITS[(b >> 4) & 0x0F];
            buf[j++] = HEX_DIGITS[b & 0x0F];
        }
        return new String(buf);
    }
}
