/*
 * Builds a zip in memory with a text file, a directory entry and a 300-byte file, then checks
 * JarInflater's lookups. Directory entries count as absent, and missing names give -1 or null.
 * readLines splits the text at line breaks, and nothing is found after close.
 */
package ralrarex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class JarInflaterTest {

	@Test
	public void entriesReadBack() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("img.inf"));
		zip.write("bg.png\n".getBytes());
		zip.putNextEntry(new ZipEntry("dir/"));
		zip.putNextEntry(new ZipEntry("dir/bg.png"));
		zip.write(new byte[300]);
		zip.close();

		JarInflater jar = new JarInflater(bytes.toByteArray());
		assertTrue(jar.contains("dir/bg.png"));
		assertFalse(jar.contains("dir/"));
		assertEquals(300, jar.getEntrySize("dir/bg.png"));
		assertEquals(-1, jar.getEntrySize("none.png"));
		assertNull(jar.read("none.png"));
		assertNull(jar.openStream("none.png"));
		// The trailing newline yields an empty last line.
		assertArrayEquals(new String[] {"bg.png", ""}, StringUtil.readLines(jar, "img.inf"));
		jar.close();
		assertFalse(jar.contains("img.inf"));
	}
}
