/*
 * Holds a paged byte buffer, created empty with each instance.
 */
package ralrarex.android.io;

public class BitArrayOutputStream {

  protected ByteListOutputStream bytes;


  public BitArrayOutputStream () {
    bytes = new ByteListOutputStream();
  }
}
