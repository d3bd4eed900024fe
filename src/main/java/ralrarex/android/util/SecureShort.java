package ralrarex.android.util;

/**
    Secure implementation of Short.
*/
public final class SecureShort
	extends SecureNumber
{
}
