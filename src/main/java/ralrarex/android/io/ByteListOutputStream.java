/*
 * Collects written bytes in a growing list of 256-byte pages, so growth copies only the page
 * array, never stored data. pageIndex and pageOffset mark the next free byte, size counts all
 * bytes written, and copyOut reads a range back. After close the pages are gone, so no other
 * method may be called.
 */
package ralrarex.android.io;

import java.io.OutputStream;

public class ByteListOutputStream extends OutputStream {

  private static final int PAGE_SIZE = 256;

  protected byte[][] pages;
  protected int size;
  protected int pageOffset;
  protected int pageIndex;


  public ByteListOutputStream () {
    pages = new byte[1][PAGE_SIZE];
    size = 0;

    pageOffset = 0;
    pageIndex = 0;
  }

  private void growPages() {
    byte[][] newPages = new byte[pages.length + 1][];
    System.arraycopy(pages, 0, newPages, 0, pages.length);
    newPages[newPages.length - 1] = new byte[PAGE_SIZE];
    pages = newPages;    
  }
  

  public final int getSize () {
    return size;
  }



  public final byte[] copyOut (int index, int length) {
    byte[] buf = new byte[length];
    // Index 300 starts in page 1 at offset 44; bytes past the last page stay zero.
    int pi = index / 256;
    int pc = index % 256;
    int wi = 0;

    while (pi < pages.length && wi < buf.length) {
      byte[] page = pages[pi];
      int len = buf.length - wi;
      if (len > page.length - pc) {
        len = page.length - pc;
      }
      System.arraycopy(page, pc, buf, wi, len);
      wi += len;
      pi += 1;
      pc = 0;
    }
    return buf;
  }

  @Override
  public void close() {
    for (int i = pages.length - 1; i > 0; --i) {
      pages[i] = null;
    }
    pages = null;
    size = 0;
    pageOffset = 0;
    pageIndex = 0;
  }

  @Override
  public void flush() {
    return;
  }

  @Override
  public void write(int oneByte) {
    // A full page is left as it is until the next write, so a new page is added only when data
    // arrives.
    if (pageOffset >= PAGE_SIZE) {
      pageIndex += 1;
      pageOffset = 0;

      if (pageIndex >= pages.length) {
        growPages();
      }
    }

    byte b = (byte)(oneByte & 0xff);
    pages[pageIndex][pageOffset] = b;
    pageOffset += 1;
    size += 1;
  }

  @Override
  public void write(byte[] buffer) {
    this.write(buffer, 0, buffer.length);
  }

  @Override
  public void write(byte[] buffer, int offset, int count) {
    int inable;

    while (count > 0) {
      if (pageOffset >= PAGE_SIZE) {
        pageIndex += 1;
        pageOffset = 0;

        if (pageIndex >= pages.length) {
          growPages();
        }
      }

      // Copies as much as fits: at offset 200, a 100-byte write puts 56 bytes here and 44 in the
      // next page.
      inable = PAGE_SIZE - pageOffset;
      if (inable > count) {
        inable = count;
      }
      System.arraycopy(buffer, offset, pages[pageIndex], pageOffset, inable);

      pageOffset += inable;
      size += inable;
      count -= inable;
      offset += inable;
    }
  }
}
