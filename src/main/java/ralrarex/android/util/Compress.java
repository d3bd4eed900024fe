/*
 * Compresses a whole byte array with a Deflater at best compression and inflates it back. Each
 * direction drains its output through a 1024-byte buffer until the stream reports it has finished.
 * decompress hands any failure on unchanged through sneakyThrow, without declaring it.
 */
package ralrarex.android.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib (deflate) compression of whole byte arrays.
 */
public class Compress {
  private Compress() {
    // prevent instantiation
  }

  public static byte[] compress(final byte[] data) {
    final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
    deflater.setInput(data);
    // Without finish the deflater keeps waiting for more input, finished never turns true, and the
    // loop would not end.
    deflater.finish();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final byte[] buffer = new byte[1024];
    while (!deflater.finished()) {
      out.write(buffer, 0, deflater.deflate(buffer));
    }
    deflater.end();
    return out.toByteArray();
  }

  /** Throws DataFormatException, undeclared, for data that is not whole zlib data. */
  public static byte[] decompress(final byte[] data) {
    try {
      final Inflater inflater = new Inflater();
      inflater.setInput(data);
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte[] buffer = new byte[1024];
      while (!inflater.finished()) {
        final int n = inflater.inflate(buffer);
        // A zero-length inflate that needs input or a dictionary means the data ran out before its
        // end; without this check the loop would spin forever.
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
          throw new DataFormatException("truncated");
        }
        out.write(buffer, 0, n);
      }
      inflater.end();
      return out.toByteArray();
    } catch (final Throwable t) {
      throw Compress.<RuntimeException>sneakyThrow(t);
    }
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }
}
