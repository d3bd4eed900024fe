package ralrarex.android.util;

/**
 * notify when Log is performed.
 */
public interface LogListener
{
	/**
	 * call from Log.
	 */
	public void onLogged();
}
