package ralrarex.android.util;

/**
 * The server's clock: the local clock shifted by the offset seen at the last login.
 */
public class ClockTime {
  /** Server time minus local time; unknown until the server has answered once. */
  private static long offset;
  private static boolean synced = false;

  private ClockTime() {
    // prevent instantiation
  }

  public static void setServerTime(final long serverTime) {
    offset = serverTime - System.currentTimeMillis();
    synced = true;
  }

  /** The server's current time in milliseconds, or -1 while it is unknown. */
  public static long getTime() {
    return synced ? System.currentTimeMillis() + offset : -1L;
  }
}
