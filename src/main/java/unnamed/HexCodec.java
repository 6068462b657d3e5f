/*
 * Converts bytes to lowercase hex, two characters per byte with the high nibble first, and
 * converts hex characters back to bytes.
 */
package unnamed;

/**
 * Codec: converts between a byte array and a hex string.
 */
public class HexCodec {

  private static final char [] DIGITS = new char [] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

  private HexCodec() {
    // Not for instantiation
  }

  public static char [] encode(byte [] value) {
    int size = value.length;
    char [] out = new char[size * 2];
    for (int i = 0; i < size; i++) {
      // Maps the signed byte into 0..255, e.g. -1 gives (-1 + 256) % 256 = 255, written as 'f',
      // 'f'.
      int b = (value[i] + 0x100) % 0x100; // signed to unsigned
      int high = b >> 4;
      int low = b & 0x0f;
      out[i * 2 + 0] = DIGITS[high];
      out[i * 2 + 1] = DIGITS[low];
    }
    return out;
  }

  public static byte [] decode(char [] value) {
    // Size rounds down, so an odd final character is dropped.
    int size = value.length / 2;
    byte [] out = new byte[size];
    for (int i = 0; i < size; i++) {
      int b = (Character.digit(value[i * 2], 16) << 4) | (Character.digit(value[i * 2 + 1], 16) << 0);
      // Folds 128..255 back into the signed byte range, e.g. 0xff becomes -1.
      if (b > 0x7f) {
        b -= 0x100;
      }
      out[i] = (byte)b;
    }
    return out;
  }

  public static byte [] decodeString(String value) {
    return decode(value.toCharArray());
  }

}
