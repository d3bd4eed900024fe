package ralrarex.android.util;

/**
    Secure implementation of Character.
*/
public final class SecureChar
	extends SecureNumber
{
}
