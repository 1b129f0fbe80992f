/*
 * Holds one screen-dim wake lock. acquire creates and acquires a new lock under the given tag, and
 * release releases it. Both swallow exceptions, including the null reference when release comes
 * before any acquire.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.error;

import android.content.Context;
import android.os.PowerManager;

public final class WakeLockHelper
{
	private PowerManager.WakeLock wakeLock;

	public final void release()
	{
		try
		{
			this.wakeLock.release();
		}
		catch (Exception e)
		{

		}
	}

	public final void acquire(Context context, String tag)
	{
		this.wakeLock = ((PowerManager) context
				.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK,
				tag);

		try
		{
			this.wakeLock.acquire();
		}
		catch (Exception e)
		{

		}
	}
}
