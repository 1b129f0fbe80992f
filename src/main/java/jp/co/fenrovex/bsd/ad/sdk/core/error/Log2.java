/*
 * Builds a message tagged with the calling method's name and line number, taken from the current
 * stack trace. The debug and trace variants return early when DEBUG is false.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.error;

public final class Log2
{
	private static final Boolean DEBUG = true;

	private static String getCallerFileName()
	{
		return new Throwable().getStackTrace()[2].getFileName();
	}

	public static void log(String s)
	{
		if (buildLogMessage(s) != null)
		{
			getCallerFileName();
		}
	}

	public static void logDebug(String s)
	{
		if (!DEBUG)
		{
			return;
		}

		if (buildLogMessage(s) != null)
		{
			getCallerFileName();
		}
	}

	public static void logTrace(String s)
	{
		if (!DEBUG)
		{
			return;
		}

		if (buildLogMessage(s) != null)
		{
			getCallerFileName();
		}
	}

	/**
	 * Index 2 skips this method and the log method that called it, so the frame used is the log
	 * method's caller. A null or empty s gives just name(line).
	 */
	private static String buildLogMessage(String s)
	{
		StackTraceElement trace[] = new Throwable().getStackTrace();

		String message = trace[2].getMethodName()
				+ "(" + trace[2].getLineNumber() + ")";

		if (s == null || s.equals(""))
		{
			return message;
		}

		return s + " ===> " + message;
	}
}
