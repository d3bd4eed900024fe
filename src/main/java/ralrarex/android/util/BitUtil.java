package ralrarex.android.util;

/**
 * Bit masks on ints: isSet(0x05, 0x04) is true, clearBits(0x07, 0x03) gives 0x04.
 */
public class BitUtil {
  private BitUtil() {
    // prevent instantiation
  }

  /** True when any bit of mask is set in value. */
  public static boolean isSet(final int value, final int mask) {
    return (value & mask) != 0;
  }

  public static int setBit(final int value, final int mask) {
    return value | mask;
  }

  public static int clearBits(final int value, final int mask) {
    return value & ~mask;
  }
}
