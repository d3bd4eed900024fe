/*
 * Holds a string only as its characters XORed with a random per-instance key, and decodes it again
 * on every read. store encrypts at construction, and getPlainValue rebuilds the plain text into a
 * reused buffer. Every query except length goes through getPlainValue. The key, the shared random
 * generator and the counter come from the superclass.
 */
package ralrarex.android.util;

import java.util.Random;

public final class SecureString extends SecureNumber {
  private String text;
  private char[] encrypted;
  private char[] decoded;

  /**
   * Copies the first len entries and gives each non-null one its own copy with a fresh key; a len
   * beyond either array's length throws ArrayIndexOutOfBoundsException.
   */
  public static void copyArray(final SecureString[] source, final SecureString[] target, final int len) {
    for (int i = 0; i < len; i++){
      target[i + 0] = (source[i + 0] == null) ? null : new SecureString(source[i + 0]);
    }
  }

  public static String stringOf(final SecureString s) {
    return (s == null) ? null : s.toString();
  }

  public static SecureString of(final String s) {
    return (s == null) ? null : new SecureString(s);
  }

  public SecureString() {
    super();

    this.store("");
  }

  private SecureString(final SecureString other) {
    super();

    this.store(other.getPlainValue());
  }

  public SecureString(final String plainText) {
    super();

    this.store(plainText);
  }

  public final String getPlainValue() {
    // The decode buffer is reused across calls and reallocated only when its size no longer
    // matches the encrypted array.
    if ((this.decoded == null) || (this.decoded.length != this.encrypted.length)) {
      this.decoded = new char[this.encrypted.length];
    }

    this.xorChars(this.encrypted, this.decoded);

    final String decodedStr = new String(this.decoded);
    // text caches the last plain value; the counter only rises when a decode gives something other
    // than that cache.
    if (!decodedStr.equals(this.text)) {
      this.text = decodedStr;
      this.count++;
    }

    return decodedStr;
  }

  public final boolean contentEquals(final String value) {
    return this.getPlainValue().equals(value);
  }

  public final boolean contentEquals(final SecureString other) {
    return this.getPlainValue().equals(other.getPlainValue());
  }

  public final boolean hasSuffix(final String suffix) {
    return this.getPlainValue().endsWith(suffix);
  }

  public final int indexOf(final int val) {
    return this.getPlainValue().indexOf(val);
  }

  public final int length() {
    // Counts UTF-16 chars of the plain text, read straight from the encrypted array without
    // decoding.
    return this.encrypted.length;
  }

  public final byte[] toBytes() {
    // Encodes with the platform default charset.
    return this.getPlainValue().getBytes();
  }

  @Override
  public final int hashCode() {
    return this.getPlainValue().hashCode();
  }

  @Override
  public final String toString() {
    return this.getPlainValue();
  }

  private SecureString store(final String plainText) {
    if (random == null) {
      random = new Random();
    }

    // OR with 0x22 keeps bits 1 and 5 set, so the low 16 bits of the key are never zero and every
    // char changes when encrypted; a new key is drawn on each store, so copies of the same text
    // differ.
    this.key = random.nextInt() | 0x22;

    this.text = plainText;
    // plainText must not be null, as toCharArray would throw; the new array is then encrypted in
    // place.
    this.encrypted = this.text.toCharArray();
    this.xorChars(this.encrypted, this.encrypted);

    return this;

  }

  private void xorChars(final char[] source, final char[] target) {
    for (int i = 0; i < source.length; i++) {
      final char value = source[i];
      // Equals value ^ key cut to 16 bits, since ~(v | ~k) is ~v & k; XOR twice with the same key
      // restores the input, so one method both encrypts and decodes, e.g. 'A' (0x41) with key low
      // bits 0x0022 gives 0x63 and back.
      target[i] = (char) (~(value | ~this.key) | value & ~this.key);
    }
  }
}
