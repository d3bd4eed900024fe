package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A ZIP archive held in memory: every entry is inflated once, when the archive is opened.
 */
public class JarInflater {

  private HashMap<String, byte[]> entries = new HashMap<String, byte[]>();

  public JarInflater(final byte[] archive) {
    try {
      final ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(archive));
      ZipEntry entry;
      while ((entry = zis.getNextEntry()) != null) {
        if (!entry.isDirectory()) {
          entries.put(entry.getName(), StreamUtil.readRemaining(zis));
        }
      }
      zis.close();
    } catch (final Throwable t) {
      throw JarInflater.<RuntimeException>sneakyThrow(t);
    }
  }

  public boolean contains(final String name) {
    return entries.containsKey(name);
  }

  /** The entry's bytes, or null when the archive has no such entry. */
  public byte[] read(final String name) {
    return entries.get(name);
  }

  /** The entry's size in bytes, or -1 when the archive has no such entry. */
  public int getEntrySize(final String name) {
    final byte[] data = entries.get(name);
    return (data == null) ? -1 : data.length;
  }

  /** A stream over the entry, or null when the archive has no such entry. */
  public InputStream openStream(final String name) {
    final byte[] data = entries.get(name);
    return (data == null) ? null : new ByteArrayInputStream(data);
  }

  /** Entry names are relative to the archive itself, which lies in memory. */
  public String getBasePath() {
    return "";
  }

  public void close() {
    entries.clear();
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }
}
