/*
 * Builds short log messages prefixed by a compact exception name, and calls the optional listener
 * each time logWithNotify runs; these methods write nothing anywhere themselves.
 */
package ralrarex.android.util;

public class Log
{
	protected static LogListener listener = null;

	private Log() {}
	
	/**
	 * Keeps the simple class name, strips a trailing "Exception" and then a trailing "Error", so
	 * java.io.IOException becomes "IO"; null gives an empty string.
	 */
	private static String exceptionName(Throwable e)
	{
		String name = (e == null) ? "" : e.getClass().getName();
		try
		{
			if (-1 != name.lastIndexOf('.'))
				name = name.substring(name.lastIndexOf('.') + 1);
			
			if (name.endsWith("Exception"))
				name = name.substring(0, name.length() - "Exception".length());

			if (name.endsWith("Error"))
				name = name.substring(0, name.length() - "Error".length());
		}
		catch (Exception ex)
		{
			name = e.getClass().getName();
		}
		return name;
	}
	
	public static void notifyListener()
	{
	}
	
	/**
	 * With an exception the result is name:message, or just the name when message is null; it
	 * never returns null.
	 */
	private static String buildMessage(String message, Throwable e)
	{
		if (e != null)
		{
			message = exceptionName(e) + (message != null ? ":" + message : "");
		}
		return message != null ? message : "";
	}
	
	public static String logWithNotify(String message, final Throwable e)
	{
		String ret = buildMessage(message, e);
		
		if (listener != null)
			listener.onLogged();

		return ret;
	}
	
	public static String messageWithoutCause(String message)
	{
		return logWithNotify(message, null);
	}
	
	public static String messageOnly(String message)
	{
		return buildMessage(message, null);
	}
}
