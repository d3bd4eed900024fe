/*
 * Writes and reads primitive values, raw bytes and length-prefixed strings on byte streams.
 * Writers emit big-endian bytes and pass IOException up. Readers fetch exact byte counts through
 * readBytes and hand them to EncodeUtil. Any failure, including a short stream, is rethrown
 * unchecked through sneakyThrow, so callers need no throws clause. A prefixed block is a 4-byte
 * length from writeInt followed by the bytes, which readPrefixedBytes and readString consume.
 */
package ralrarex.android.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {
  private StreamUtil() {
    // prevent instantiation
  }

  public static void writeByte(final OutputStream os, final byte value) throws IOException {
    os.write(value);
  }

  public static void writeInt(final OutputStream os, final int value) throws IOException {
    // Most significant byte first, e.g. 0x01020304 goes out as 01 02 03 04.
    os.write((byte) ((value >> 24) & 0xFF));
    os.write((byte) ((value >> 16) & 0xFF));
    os.write((byte) ((value >> 8) & 0xFF));
    os.write((byte) ((value >> 0) & 0xFF));
  }

  public static void writeLong(final OutputStream os, final long value) throws IOException {
    os.write((byte) ((value >> 56) & 0xFF));
    os.write((byte) ((value >> 48) & 0xFF));
    os.write((byte) ((value >> 40) & 0xFF));
    os.write((byte) ((value >> 32) & 0xFF));
    os.write((byte) ((value >> 24) & 0xFF));
    os.write((byte) ((value >> 16) & 0xFF));
    os.write((byte) ((value >> 8) & 0xFF));
    os.write((byte) ((value >> 0) & 0xFF));
  }

  public static void writeString(final OutputStream os, final String value) throws IOException {
    // Uses the platform default charset; readString picks its charset by detection rather than
    // assuming this one.
    writeBytesPrefixed(os, value.getBytes(), true);
  }

  public static void writeShort(final OutputStream os, final short value) throws IOException {
    os.write((byte) ((value >> 8) & 0xFF));
    os.write((byte) ((value >> 0) & 0xFF));
  }

  public static void writeBoolean(final OutputStream os, final boolean value) throws IOException {
    os.write((byte) (value ? 1 : 0));
  }

  public static void writeBytes(final OutputStream os, final byte[] value) throws IOException {
    writeBytesPrefixed(os, value, false);
  }

  public static void writeBytesPrefixed(final OutputStream os, final byte[] value, final boolean includeLength) throws IOException {
    if (includeLength) {
      writeInt(os, value.length);
    }
    // An empty array writes nothing after the prefix, so an empty string becomes just four zero
    // bytes.
    if (value.length > 0) {
      os.write(value);
    }
  }

  public static byte readByte(final InputStream is) {
    final byte[] bytes = readBytes(is, 1);
    return bytes[0];
  }

  public static short readShort(final InputStream is) {
    final byte[] bytes = readBytes(is, 2);
    return EncodeUtil.toShort(bytes);
  }

  public static int readInt(final InputStream is) {
    final byte[] bytes = readBytes(is, 4);
    return EncodeUtil.toInt(bytes);
  }

  public static long readLong(final InputStream is) {
    final byte[] bytes = readBytes(is, 8);
    return EncodeUtil.toLong(bytes);
  }

  public static boolean readBoolean(final InputStream is) {
    // Only the byte 1 reads as true; 0 and any other value read as false.
    return (readBytes(is, 1)[0] == 1);
  }

  public static byte[] readBytes(final InputStream is, int length) {
    try {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();

      // length must be non-negative, or this allocation throws; zero returns an empty array
      // without reading.
      final byte[] buffer = new byte[length];
      int readOffset = 0;

      while (readOffset < length) {
        // Each read lands at buffer offset 0 and is copied out at once, so the buffer only needs
        // room for what is still missing.
        final int readLength = is.read(buffer, 0, length - readOffset);

        // End of stream before length bytes breaks out to the EOFException below, e.g. asking for
        // 4 with 3 left reports request[4] read[3].
        if (readLength < 0) {
          break;
        }

        readOffset += readLength;

        if (readLength > 0) {
          baos.write(buffer, 0, readLength);
        }
      }

      if (readOffset < length) {
        throw new EOFException("request[" + length + "] read[" + readOffset + "]");
      }
      return baos.toByteArray();
    } catch (final Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static byte[] readRemaining(final InputStream is) {
    try {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();

      // Reads until end of stream in 1024-byte chunks; the stream is left open for the caller.
      final byte[] buffer = new byte[1024];

      while (true) {
        final int readLength = is.read(buffer, 0, buffer.length);

        if (readLength < 0) {
          break;
        }

        if (readLength > 0) {
          baos.write(buffer, 0, readLength);
        }
      }

      return baos.toByteArray();
    } catch (final Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static byte[] readPrefixedBytes(final InputStream is) {
    // The length comes from the 4-byte prefix, as written by writeBytesPrefixed with includeLength
    // set.
    final int myLength = readInt(is);
    return readBytes(is, myLength);
  }

  public static String readString(final InputStream is) {
    return StringUtil.decodeBytes(readPrefixedBytes(is));
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    // T is inferred as RuntimeException at each call, so the compiler accepts checked exceptions
    // here; the method never returns, and its return type only lets callers write throw.
    throw (T) thrown;
  }
}
