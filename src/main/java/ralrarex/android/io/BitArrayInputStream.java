/*
 * Declares an empty class with no fields or methods.
 */
package ralrarex.android.io;

public class BitArrayInputStream {
}
