/*
 * Holds two extra print settings, a memory limit and a progress-update interval. The private
 * constructor sets the defaults, and each public constructor calls it first, then overrides values
 * through validating loaders. A value that is not passed keeps its default: 144 for memory and -1
 * for the interval.
 */
package jp.co.fenrovex.android.genie;

/**
 * クラス引数を保持するための簡易なオブジェクトです。
 * 
 * プリントの際に必要となる追加設定に使います。
 * 
 */

public class UserSettings
{
	private static final int USER_SETTINGS_MEM_INVALID = Integer.MIN_VALUE;
	private static final int USER_SETTINGS_MEM_MIN = 0;
	private static final int USER_SETTINGS_MEM_VALID = 144; // Default : 144
	private static final int USER_SETTINGS_MEM_MAX = Integer.MAX_VALUE;

	private static final int USER_SETTINGS_INTERVAL_DISABLE = -1;  // Default : -1
	private static final int USER_SETTINGS_INTERVAL_ENABLE = USER_SETTINGS_INTERVAL_DISABLE + 1;

	private int memoryLimit_;
	private int intervalOfUpdateProgress_;

	private UserSettings(){
		memoryLimit_ = USER_SETTINGS_MEM_VALID;
		intervalOfUpdateProgress_ = USER_SETTINGS_INTERVAL_DISABLE;
	}


	public UserSettings(int memoryLimit)
	{
		this();
		loadMemoryLimit(memoryLimit);

	}

	public UserSettings(int memoryLimit, int intervalOfUpdateProgress)
	{
		this();
		loadMemoryLimit(memoryLimit);
		loadIntervalOfUpdateProgress(intervalOfUpdateProgress);
	}

	private void loadIntervalOfUpdateProgress(int intervalOfUpdateProgress)
	{
		// Zero is accepted and only negatives are rejected, so the default -1 cannot be passed
		// explicitly.
		if (intervalOfUpdateProgress < 0) {
			throw new IllegalArgumentException("Invalid interval of update progress");
		}

		intervalOfUpdateProgress_ = intervalOfUpdateProgress;
	}

	private void loadMemoryLimit(int memoryLimit)
	{
		// Zero selects the default, so new UserSettings(0).getMemoryLimit() returns 144.
		if(memoryLimit == USER_SETTINGS_MEM_MIN)
		{
			memoryLimit_ = USER_SETTINGS_MEM_VALID;
		}
		else if(memoryLimit <= USER_SETTINGS_MEM_MIN || USER_SETTINGS_MEM_MAX < memoryLimit)
		{
			throw new IllegalArgumentException("Invalid memory limit");
		}
		else
			memoryLimit_ = memoryLimit;
	}

	public int getIntervalOfUpdateProgress(){ return intervalOfUpdateProgress_; }
	public int getMemoryLimit(){ return memoryLimit_; }

}
