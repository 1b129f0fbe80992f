/*
 * Tracks whether an interval, 4000 ms unless one is given, has passed since construction or since
 * the last check that returned true. Each true result restarts the interval from that moment.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.error;

public final class IntervalTimer
{
	public long startTime = 0;
	public long intervalMs = 4000;

	public IntervalTimer()
	{
		this.startTime = System.currentTimeMillis();
		this.intervalMs = 4000;
	}

	public IntervalTimer(int intervalMs)
	{
		this.startTime = System.currentTimeMillis();
		this.intervalMs = intervalMs;
	}

	public final boolean elapsedAndReset()
	{
		long timeMs = System.currentTimeMillis();
		boolean elapsed = false;
		if (this.startTime + this.intervalMs < timeMs)
		{
			elapsed = true;
			this.startTime = timeMs;
		}
		else
		{
			elapsed = false;
		}
		return elapsed;
	}
}
