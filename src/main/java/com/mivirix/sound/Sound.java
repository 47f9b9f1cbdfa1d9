/*
 * Plays sound effects through one SoundPool and looping music through one MediaPlayer per track,
 * all held in static state that Init creates and Destroy tears down, so Init must run before any
 * other playback call. Looping effects are tracked in parallel arrays so the SFX setting can mute
 * and restore them and so pauses can nest; one-shot effects are not tracked. Both settings start
 * on. Turning music off keeps the current track index, so turning it back on restarts that track.
 */
package com.mivirix.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.mivirix.tileland.full.R;

import java.io.IOException;

public final class Sound
{
	public static final int	PRESS			= 0;

	public static final int	EJECT			= 1;

	public static final int	GEARS			= 2;

	public static final int	MATCH_NORMAL	= 3;
	public static final int	MATCH_STAR		= 4;
	public static final int	MATCH_BOMB		= 5;

	public static final int	WITCHERY_LAUGHT	= 6;
	public static final int	SPORTS_LAUGHT	= 7;

	public static final int	FRUITS_LAUGHT	= 8;
	public static final int	CARDS_LAUGHT	= 9;
	public static final int	FLOWERS_LAUGHT	= 10;
	public static final int	NUMBERS_LAUGHT	= 11;
	public static final int	SPACE_LAUGHT	= 12;
	public static final int	COLORS_LAUGHT	= 13;
	public static final int	TOOLS_LAUGHT	= 14;
	public static final int	CANDIES_LAUGHT	= 15;

	public static final int	WIN				= 16;
	public static final int	LOOSE			= 17;

	public static final int BOY_LAUGHT		= 18;
	public static final int GIRL_LAUGHT		= 19;

	public static final int TFC_SPLASH		= 20;

	public static final int CLICK			= 21;
	public static final int STEPS			= 22;
	public static final int APPEARING		= 23;

	public static final int	MUSIC_TITLE	= 0;
	public static final int	MUSIC_A		= 1;
	public static final int	MUSIC_B		= 2;
	public static final int	MUSIC_C		= 3;

	/**
	 * Sizes both the table of loaded effect ids, one per effect constant from 0 to 23, and the
	 * table of tracked looping streams, so at most 24 loops can be held at once.
	 */
	private static final int NUM_FX_STREAMS = 24;
	private static final int NUM_MUSIC_STREAMS = 4;
	private static final int NUM_FX_CHANNELS = 32;

	private static Context mContext;

	private static SoundPool mSoundPool;
	private static int[] mFxId;
	private static int[] mActiveFxStream;
	/**
	 * Pause counter for each looping stream: 1 while playing, lowered by each pause and raised by
	 * each resume; the stream sounds only while the counter is above zero.
	 */
	private static int[] mFxStreamState;
	/**
	 * The volume each loop was started at before any muting, kept so SetSFXSetting can restore it.
	 */
	private static float[] mFxStreamVolume;
	private static int mNumActiveFxStreams;

	private static MediaPlayer[] mMediaPlayer;
	private static int mMusicIndex;

	private static boolean mMusicSetting;
	private static boolean mSFXSetting;

	public static void Init(Context ctx)
	{
		mContext = ctx;

		// Initialize sound pool for sound fx playback
		mSoundPool = new SoundPool(NUM_FX_CHANNELS, AudioManager.STREAM_MUSIC, 0);

		mFxId = new int[NUM_FX_STREAMS];
		mFxStreamState = new int[NUM_FX_STREAMS];
		mFxStreamVolume = new float[NUM_FX_STREAMS];
		mActiveFxStream = new int[NUM_FX_STREAMS];
		mNumActiveFxStreams = 0;

		mFxId[PRESS] = mSoundPool.load(mContext, R.raw.press, 1);
		mFxId[EJECT] = mSoundPool.load(mContext, R.raw.eject, 1);
		mFxId[GEARS] = mSoundPool.load(mContext, R.raw.gears, 1);

		mFxId[MATCH_NORMAL] = mSoundPool.load(mContext, R.raw.match_normal, 1);
		mFxId[MATCH_STAR] = mSoundPool.load(mContext, R.raw.match_star, 1);
		mFxId[MATCH_BOMB] = mSoundPool.load(mContext, R.raw.match_bomb, 1);

		mFxId[WITCHERY_LAUGHT] = mSoundPool.load(mContext, R.raw.witchery_laught, 1);
		mFxId[SPORTS_LAUGHT] = mSoundPool.load(mContext, R.raw.sports_laught, 1);

		mFxId[FRUITS_LAUGHT] = mSoundPool.load(mContext, R.raw.fruits_laught, 1);
		mFxId[CARDS_LAUGHT] = mSoundPool.load(mContext, R.raw.cards_laught, 1);
		mFxId[FLOWERS_LAUGHT] = mSoundPool.load(mContext, R.raw.flowers_laught, 1);
		mFxId[NUMBERS_LAUGHT] = mSoundPool.load(mContext, R.raw.numbers_laught, 1);
		mFxId[SPACE_LAUGHT] = mSoundPool.load(mContext, R.raw.space_laught, 1);
		mFxId[COLORS_LAUGHT] = mSoundPool.load(mContext, R.raw.colors_laught, 1);
		mFxId[TOOLS_LAUGHT] = mSoundPool.load(mContext, R.raw.tools_laught, 1);
		mFxId[CANDIES_LAUGHT] = mSoundPool.load(mContext, R.raw.candies_laught, 1);

		mFxId[WIN] = mSoundPool.load(mContext, R.raw.win, 1);
		mFxId[LOOSE] = mSoundPool.load(mContext, R.raw.loose, 1);

		mFxId[BOY_LAUGHT] = mSoundPool.load(mContext, R.raw.boy_laught, 1);
		mFxId[GIRL_LAUGHT] = mSoundPool.load(mContext, R.raw.girl_laught, 1);

		mFxId[TFC_SPLASH] = mSoundPool.load(mContext, R.raw.splash, 1);

		mFxId[CLICK] = mSoundPool.load(mContext, R.raw.map_selection, 1);
		mFxId[STEPS] = mSoundPool.load(mContext, R.raw.children_steps, 1);
		mFxId[APPEARING] = mSoundPool.load(mContext, R.raw.boss_appears, 1);

		mMediaPlayer = new MediaPlayer[NUM_MUSIC_STREAMS];
		mMusicIndex = -1;
		mMediaPlayer[MUSIC_TITLE] = MediaPlayer.create(mContext, R.raw.theme_title);
		mMediaPlayer[MUSIC_TITLE].setLooping(true);
		mMediaPlayer[MUSIC_A] = MediaPlayer.create(mContext, R.raw.theme_a);
		mMediaPlayer[MUSIC_A].setLooping(true);
		mMediaPlayer[MUSIC_B] = MediaPlayer.create(mContext, R.raw.theme_b);
		mMediaPlayer[MUSIC_B].setLooping(true);
		mMediaPlayer[MUSIC_C] = MediaPlayer.create(mContext, R.raw.theme_c);
		mMediaPlayer[MUSIC_C].setLooping(true);

		mMusicSetting = true;
		mSFXSetting = true;
	}

	/**
	 * Must follow Init: it unloads every effect, releases the pool and all players and nulls the
	 * fields, so the playback methods need a fresh Init afterwards.
	 */
	public static void Destroy()
	{
		// Release sound pool.

		for (int i = 0; i < NUM_FX_STREAMS; ++i)
		{
			mSoundPool.unload(mFxId[i]);
		}

		mSoundPool.release();
		mSoundPool = null;

		mFxId = null;
		mActiveFxStream = null;

		if (mMusicIndex >= 0)
		{
			mMediaPlayer[mMusicIndex].stop();
		}
		for (int i = 0; i < NUM_MUSIC_STREAMS; ++i)
		{
			mMediaPlayer[i].release();
			mMediaPlayer[i] = null;
		}

		mMediaPlayer = null;

		mContext = null;
	}

	public static void SetMusicSetting(boolean on)
	{
		if(mMusicSetting && !on)
		{
			if (mMusicIndex >= 0)
			{
				try
				{
					mMediaPlayer[mMusicIndex].stop();
					// A stopped MediaPlayer must be prepared again before start can play it, so
					// the track is made ready here and rewound, and a later start plays it from
					// the top.
					mMediaPlayer[mMusicIndex].prepare();
					mMediaPlayer[mMusicIndex].seekTo(0);
				}
				catch (IOException e)
				{
				}
			}
		}
		else if(!mMusicSetting && on)
		{
			if (mMusicIndex >= 0)
			{
				mMediaPlayer[mMusicIndex].start();
			}
		}
		mMusicSetting = on;
	}

	/**
	 * Mutes or restores only the tracked looping streams; one-shot effects already playing keep
	 * their volume, and later ones pick up the setting in PlayFX.
	 */
	public static void SetSFXSetting(boolean on)
	{
		if(mSFXSetting && !on)
		{
			for (int i = 0; i < mNumActiveFxStreams; ++i)
			{
				mSoundPool.setVolume(mActiveFxStream[i], 0.0f, 0.0f);
			}

		}
		else if(!mSFXSetting && on)
		{
			for (int i = 0; i < mNumActiveFxStreams; ++i)
			{
				mSoundPool.setVolume(mActiveFxStream[i], mFxStreamVolume[i], mFxStreamVolume[i]);
			}
		}
		mSFXSetting = on;
	}

	public static boolean GetMusicSetting()
	{
		return mMusicSetting;
	}

	public static boolean GetSFXSetting()
	{
		return mSFXSetting;
	}

	/**
	 * Returns the SoundPool stream id that StopFX, PauseFX and ResumeFX take back; only looping
	 * plays are registered, and a loop started while effects are off plays at zero volume.
	 */
	public static int PlayFX(int sound, boolean loop, float volScale)
	{
		int streamId;

		// Calculate system volume

		AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Scales by the system music volume: a current volume of 10 out of a maximum of 15, with
		// volScale 0.5, gives 10/15 × 0.5 ≈ 0.33.
		float volume = (streamVolumeCurrent / streamVolumeMax);

		volume *= volScale;

		if (loop)
		{
			// Create the new stream states

			mFxStreamState[mNumActiveFxStreams] = 1;
			// Stores the unmuted volume before the mute check, so turning effects back on restores
			// the intended level.
			mFxStreamVolume[mNumActiveFxStreams] = volume;

			if(!mSFXSetting)
			{
				volume = 0.0f;
			}

			// Looping streams

			mActiveFxStream[mNumActiveFxStreams] = mSoundPool.play(mFxId[sound], volume, volume, 1, -1, 1.0f);
			++mNumActiveFxStreams;

			streamId = mActiveFxStream[mNumActiveFxStreams - 1];
		}
		else
		{
			// Non-looping stream

			if(mSFXSetting)
			{
				streamId = mSoundPool.play(mFxId[sound], volume, volume, 1, 0, 1.0f);
			}
			else
			{
				streamId = mSoundPool.play(mFxId[sound], 0.0f, 0.0f, 1, 0, 1.0f);
			}
		}
		return streamId;
	}

	/**
	 * Removes a tracked loop by moving the last entry into its slot, so streams [A, B, C] with A
	 * stopped become [C, B] and slot order is not stable; untracked ids are simply stopped.
	 */
	public static void StopFX(int streamId)
	{
		// Looping stream

		for (int i = 0; i < mNumActiveFxStreams; ++i)
		{
			if (mActiveFxStream[i] == streamId)
			{
				--mNumActiveFxStreams;

				mActiveFxStream[i] = mActiveFxStream[mNumActiveFxStreams];
				mFxStreamState[i] = mFxStreamState[mNumActiveFxStreams];
				mFxStreamVolume[i] = mFxStreamVolume[mNumActiveFxStreams];
			}
		}

		// Stop sound

		mSoundPool.stop(streamId);
	}

	/**
	 * Only the step down from a positive count pauses the stream. A PauseFX inside a PauseAll
	 * leaves the count at -1, so the stream needs two resumes before it plays again.
	 */
	public static void PauseFX(int streamId)
	{
		for (int i = 0; i < mNumActiveFxStreams; ++i)
		{
			if (mActiveFxStream[i] == streamId)
			{
				if (mFxStreamState[i] > 0)
				{
					mSoundPool.pause(streamId);
				}

				--mFxStreamState[i];

				break;
			}
		}
	}

	public static void ResumeFX(int streamId)
	{
		for (int i = 0; i < mNumActiveFxStreams; ++i)
		{
			if (mActiveFxStream[i] == streamId)
			{
				++mFxStreamState[i];

				if (mFxStreamState[i] > 0)
				{
					mSoundPool.resume(streamId);
				}
				break;
			}
		}
	}

	/**
	 * Ignores indexes outside 0 to 3. The index is recorded even while music is off, so a later
	 * SetMusicSetting(true) starts this track.
	 */
	public static void PlayMusic(int musicIdx)
	{
		if (musicIdx >= 0 && musicIdx < NUM_MUSIC_STREAMS)
		{
			StopMusic();
			if(mMusicSetting){mMediaPlayer[musicIdx].start();}
			mMusicIndex = musicIdx;
		}
	}

	public static void StopMusic()
	{
		if (mMusicIndex >= 0)
		{
			// When music is off, the track was either never started or already stopped and
			// re-prepared by SetMusicSetting, so only the index is cleared.
			if(mMusicSetting)
			{
				try
				{
					mMediaPlayer[mMusicIndex].stop();
					mMediaPlayer[mMusicIndex].prepare();
					mMediaPlayer[mMusicIndex].seekTo(0);
				}
				catch (IOException e){}
			}
			mMusicIndex = -1;
		}
	}

	public static void PauseMusic()
	{
		if (mMusicIndex >= 0 && mMusicSetting)
		{
			mMediaPlayer[mMusicIndex].pause();
		}
	}

	public static void ResumeMusic()
	{
		// The setting check keeps this from starting a track that turning music off has left
		// stopped.
		if (mMusicIndex >= 0 && mMusicSetting)
		{
			mMediaPlayer[mMusicIndex].start();
		}
	}

	/**
	 * Lowers every looping stream's pause counter and pauses those that were playing, so it pairs
	 * with ResumeAll and nests with PauseFX and ResumeFX.
	 */
	public static void PauseAll()
	{
		for (int i = 0; i < mNumActiveFxStreams; ++i)
		{
			if (mFxStreamState[i] > 0)
			{
				mSoundPool.pause(mActiveFxStream[i]);
			}

			--mFxStreamState[i];
		}

		if (mMusicIndex >= 0 && mMusicSetting)
		{
			mMediaPlayer[mMusicIndex].pause();
		}
	}

	public static void ResumeAll()
	{
		for (int i = 0; i < mNumActiveFxStreams; ++i)
		{
			++mFxStreamState[i];

			if (mFxStreamState[i] > 0)
			{
				mSoundPool.resume(mActiveFxStream[i]);
			}
		}

		if (mMusicIndex >= 0 && mMusicSetting)
		{
			mMediaPlayer[mMusicIndex].start();
		}
	}
}
