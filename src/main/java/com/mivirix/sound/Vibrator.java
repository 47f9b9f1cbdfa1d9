/*
 * Drives the device vibrator with one repeating pattern and tracks pauses with a counter like the
 * looping streams in Sound; Init must run first. The pattern waits 0 ms, vibrates for 20 ms and
 * rests for 40 ms, repeating from index 0 until cancelled.
 */
package com.mivirix.sound;

import android.content.Context;

public final class Vibrator
{
	private static android.os.Vibrator	mVibrator;
	private static boolean				mVibratorSetting;
	private static boolean				mVibratorStarted;
	private static int					mVibrating;
	private static long[]				mPattern;

	public static void Init(Context context)
	{
		mVibrator = (android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		mPattern = new long[3];
		
		mPattern[0] = 0;
		mPattern[1] = 20;
		mPattern[2] = 40;
		
		mVibratorSetting = true;
		mVibrating = 0;
		mVibratorStarted = false;
	}

	public static void Destroy()
	{
		mVibrator.cancel();
		mVibrator = null;
		
		mPattern = null;
	}

	/**
	 * Only gates later Start and Resume calls; a pattern already running keeps going until Stop or
	 * Pause.
	 */
	public static void SetVibratorSetting(boolean on)
	{
		mVibratorSetting = on;
	}

	public static boolean GetVibratorSetting()
	{
		return mVibratorSetting;
	}

	public static void Start()
	{
		if(mVibratorSetting)
		{
			mVibrator.vibrate(mPattern, 0);
			mVibratorStarted = true;
			
			mVibrating = 1;
		}
	}

	public static void Stop()
	{
		mVibrator.cancel();
		mVibratorStarted = false;
		mVibrating = 0;
	}
	
	public static boolean IsVibrating()
	{
		return (mVibrating > 0);
	}

	/**
	 * Acts only while a Start is in effect. Each pause lowers the count, and only the step down
	 * from a positive count cancels, so nested pauses need as many resumes.
	 */
	public static void Pause()
	{
		if(mVibratorStarted)
		{
			if (mVibrating > 0)
			{
				mVibrator.cancel();
			}
			
			--mVibrating;
		}
	}

	public static void Resume()
	{
		if(mVibratorStarted)
		{
			++mVibrating;
			if (mVibrating > 0 && mVibratorSetting)
			{
				mVibrator.vibrate(mPattern, 0);
			}
		}
	}
}
