package ralrarex.android.util;

/**
 * Big-endian decoding, the counterpart of StreamUtil's writers: 01 02 03 04 reads as 0x01020304.
 */
public class EncodeUtil {
  private EncodeUtil() {
    // prevent instantiation
  }

  public static short toShort(final byte[] bytes) {
    return (short) toLong(bytes);
  }

  public static int toInt(final byte[] bytes) {
    return (int) toLong(bytes);
  }

  public static long toLong(final byte[] bytes) {
    long value = 0;
    for (int i = 0; i < bytes.length; i++) {
      value = (value << 8) | (bytes[i] & 0xFF);
    }
    return value;
  }
}
