package ralrarex.android.util;

/**
 * A packaged file whose checksum does not match its table entry.
 */
public class IllegalFileException extends RuntimeException {
}
