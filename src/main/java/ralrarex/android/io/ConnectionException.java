/*
 * Checked exception whose default code is always -1.
 */
package ralrarex.android.io;

public class ConnectionException extends Exception {
  
  public static int getDefaultCode () {
    return -1;
  }
}
