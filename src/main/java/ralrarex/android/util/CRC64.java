package ralrarex.android.util;

/**
 * CRC-64 with the ECMA-182 polynomial, reflected, initial value and final XOR all ones.
 */
public class CRC64 {
  private static final long POLY = 0xC96C5795D7870F42L;

  private CRC64() {
    // prevent instantiation
  }

  public static long compute(final byte[] data) {
    long crc = -1L;
    for (int i = 0; i < data.length; i++) {
      crc ^= data[i] & 0xFF;
      for (int k = 0; k < 8; k++) {
        crc = ((crc & 1) != 0) ? (crc >>> 1) ^ POLY : crc >>> 1;
      }
    }
    return ~crc;
  }
}
