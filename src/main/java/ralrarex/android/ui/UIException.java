/*
 * Unchecked exception type whose static getNoneCode always returns -1.
 */
package ralrarex.android.ui;

public class UIException extends RuntimeException
{
    public static int getNoneCode()   { return -1; }
}
