package ralrarex.android.util;

/**
    Secure implementation of Byte.
*/
public final class SecureByte
	extends SecureNumber
{
}
