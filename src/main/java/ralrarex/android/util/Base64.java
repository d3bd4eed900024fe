/*
 * Static helpers over the standard Java Base64 codec, encoding bytes to text and decoding bytes or
 * text back.
 */
package ralrarex.android.util;

public class Base64 {
  private Base64() {
    // prevent instantiation
  }

  public static String encode(final byte[] data) {
    return java.util.Base64.getEncoder().encodeToString(data);
  }

  public static byte[] decode(final byte[] data) {
    // Uses the basic alphabet, with no line breaks allowed; malformed input throws
    // IllegalArgumentException.
    return java.util.Base64.getDecoder().decode(data);
  }

  public static byte[] decode(final String data) {
    return java.util.Base64.getDecoder().decode(data);
  }
}
