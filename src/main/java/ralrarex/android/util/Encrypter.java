package ralrarex.android.util;

/**
 * XORs data in place with a repeating key; an empty key leaves the data as it is.
 */
public class Encrypter {
  private Encrypter() {
    // prevent instantiation
  }

  public static void encrypt(final byte[] data, final byte... key) {
    for (int i = 0; key.length > 0 && i < data.length; i++) {
      data[i] ^= key[i % key.length];
    }
  }

  /** The XOR is its own inverse. */
  public static void decrypt(final byte[] data, final byte... key) {
    encrypt(data, key);
  }
}
