/*
 * Static logging helpers at five levels. Each one sends a tagged message to Android's Log while
 * the debuggable flag is set. Each one also passes a line made of a level letter, the tag and the
 * message to writeLogFile. That method appends the line with a timestamp, but only when a file
 * writer is open. The flag starts true and changes only when isDebuggable(Context) runs, so calls
 * made before that still reach logcat.
 */
package nl.zalretor.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class EPLog
{
	/**
	 * Shared by every level method; it stays true until isDebuggable(Context) overwrites it.
	 */
	static private boolean isDebuggable = true;
	static private FileWriter logfile = null;

	/**
	 * Tests FLAG_DEBUGGABLE in this app's ApplicationInfo, caches the result in the static flag
	 * and returns it. A failed package lookup sets it false.
	 */
	public static boolean isDebuggable(Context context) {
		PackageManager manager = context.getPackageManager();
		ApplicationInfo info = null;
		try {
			info = manager.getApplicationInfo(context.getPackageName(), 0);
			if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE)
				isDebuggable = true;
			else
				isDebuggable = false;
		} catch (PackageManager.NameNotFoundException e) {
			isDebuggable = false;
		}
		return isDebuggable;
	}
	
	public static final void v(String tag, String msg)
	{
		if (isDebuggable)
			Log.v(tag, msg);

		// The file path ignores the flag. For example, v("Net", "up") hands "V:Net:up" to
		// writeLogFile either way.
		writeLogFile("V:" + tag + ":" + msg);
	}

	public static final void d(String tag, String msg)
	{
		if (isDebuggable)
			Log.d(tag, msg);

		writeLogFile("D:" + tag + ":" + msg);
	}

	public static final void i(String tag, String msg)
	{
		if (isDebuggable)
			Log.i(tag, msg);
		
		writeLogFile("I:" + tag + ":" + msg);
	}

	public static final void w(String tag, String msg)
	{
		if (isDebuggable)
			Log.w(tag, msg);

		writeLogFile("W:" + tag + ":" + msg);
	}

	public static final void e(String tag, String msg)
	{
		if (isDebuggable)
			Log.e(tag, msg);

		writeLogFile("E:" + tag + ":" + msg);
	}

	static void writeLogFile(String text)
	{
		if (logfile != null)
		{
			try {
				String dateformat = "yyyy/MM/dd, E, kk:mm:ss";
				CharSequence currentdatetime = DateFormat.format(dateformat, Calendar.getInstance());
				// Each entry is the bracketed date and time, then the prefixed text, then a
				// newline. Flushing after every entry keeps the file current at the cost of one
				// flush per call.
				logfile.write("(" + currentdatetime.toString() + ")" + text + "\n");
				logfile.flush();
			}
			catch (IOException e) {
				// I/O errors are only printed, so a failed file write never propagates to the
				// logging caller.
				e.printStackTrace();
			}
		}
	}
}
