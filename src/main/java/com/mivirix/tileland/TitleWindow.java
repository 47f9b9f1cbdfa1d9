/*
 * Runs the animated title screen: one shared Scene holds a background, a blinking "press menu"
 * text, falling and bobbing title letters owned by Title, and a boy and girl that Children slides
 * in and out. Each update advances a set of millisecond counters, starts the title music after a
 * short delay, toggles the text, then lets Title and Children move their nodes. draw renders the
 * whole scene in one call. A touch opens the native main menu, but only once a one-second guard
 * has passed since the last menu appeared. destroy releases every drawable before the shared
 * scene, and stops music only if it was started.
 */
package com.mivirix.tileland;

import com.mivirix.core.Core;
import com.mivirix.core.Event;
import com.mivirix.core.Window;
import com.mivirix.graphics.Animation;
import com.mivirix.graphics.Scene;
import com.mivirix.graphics.Sprite;
import com.mivirix.graphics.Text;
import com.mivirix.math.LinearInterpolator2D;
import com.mivirix.math.RefSystem2D;
import com.mivirix.math.Vector2D;
import com.mivirix.sound.Sound;
import com.mivirix.tileland.full.R;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public final class TitleWindow extends Window 
{
	//
	// Constants.
	//
	
    private static final int MENU_DELAY_TIME_MILLIS = 1000;	
    /**
     * Visibility flips once per period, so one full on/off blink takes about 800 ms.
     */
    private static final int BLINK_TIME_MILLIS = 400;
	/**
	 * Compared with a strict "greater than", so with 16 ms frames the music starts on the 13th
	 * update (208 ms).
	 */
	private static final int MUSIC_DELAY_TIME_MILLIS = 200;
	
	//
	// Members.
	//
	
	private Scene mScene = new Scene();	
	private Scene.Node mBg;
	private Scene.Node mPressMenu;
	private Title mTitle;
    private Children mChildren;
    /**
     * Blink timer only; it is set back to 0 at each toggle, so it never holds total screen time.
     */
    private int mElapsedTimeMillis;
	private int mElapsedMusicDelay;
	private boolean mPlayingMusic;
    /**
     * Milliseconds since the menu was last opened or shown; touches are ignored until it reaches
     * MENU_DELAY_TIME_MILLIS.
     */
    private int mElapsedMenuDisplay;

	//
	// Methods.
	//

    public TitleWindow() 
	{
		Sprite bg = new Sprite("title_base", Core.GetDefaultSpriteLib());
        // The underlay layer keeps the background behind the letters and children added later.
        mBg = mScene.add(bg, null, Scene.LAYER_UNDERLAY);

		Text pressMenu = new Text(Core.GetDefaultStringLib().getString(R.string.str_PRESS_MENU), "font_small", Core.GetDefaultFontLib());
        pressMenu.setAnchor(Text.ANCHOR_HCENTER);
		mPressMenu = mScene.add(pressMenu, new RefSystem2D(160.0f, 255.0f, 0.0f), Scene.LAYER_OVERLAY);
		
        // Title and Children add their nodes to this same scene, so the single draw call below
        // renders them too.
        mTitle = new Title(mScene);
        mChildren = new Children(mScene);

        mElapsedTimeMillis = 0;
		mElapsedMusicDelay = 0;
		mPlayingMusic = false;
        // Starting at the delay value rather than 0 lets the very first touch open the menu at
        // once.
        mElapsedMenuDisplay = MENU_DELAY_TIME_MILLIS;
	}
	
    public void destroy() 
	{
		// Each owner destroys its own drawables, and those of Title and Children, before the
		// shared scene itself is destroyed.
		mBg.getDrawable().destroy();
		mBg = null;

		mPressMenu.getDrawable().destroy();		
		mPressMenu = null;

        mTitle.destroy();
		mTitle = null;

        mChildren.destroy();
		mChildren = null;

		mScene.destroy();
		mScene = null;

		// Music is played only after the start delay, so a window destroyed within that time has
		// nothing to stop.
		if ( mPlayingMusic )
		{
			Sound.StopMusic();
		}
	}

	public void processEvent(Event event) 
	{
		switch ( event.type )
		{
		case Event.EVT_TOUCH_DOWN:
			// The guard stops a second tap within one second from opening the menu again while it
			// is still coming up.
			if ( mElapsedMenuDisplay >= MENU_DELAY_TIME_MILLIS )
			{
				mElapsedMenuDisplay = 0;
				Core.GetDialogManager().showNativeMenu(TileLand.MENU_MAIN);
			}
			break;
		case Event.EVT_NATIVE_GUI_SHOW:
			// A native GUI shown by any route restarts the same one-second guard, not only one
			// opened by a touch.
			mElapsedMenuDisplay = 0;
			break;
		}
	}

    /**
     * Leaves every counter untouched, so calls here advance no animation, blink or music delay.
     */
    public void pasiveUpdate(final int deltaTimeMillis) 
	{
	}
	
    public void update(final int deltaTimeMillis) 
	{
        mElapsedMenuDisplay += deltaTimeMillis;

		if ( !mPlayingMusic )
		{
			mElapsedMusicDelay += deltaTimeMillis;

			if ( mElapsedMusicDelay > MUSIC_DELAY_TIME_MILLIS )
			{				
				Sound.PlayMusic(Sound.MUSIC_TITLE);				
				mPlayingMusic = true;
			}
		}

        // The check runs before this frame's delta is added, so with 16 ms frames the timer
        // reaches 400 after 25 updates and the toggle happens on the 26th.
        if ( mElapsedTimeMillis >= BLINK_TIME_MILLIS )
        {
            mElapsedTimeMillis = 0;

			if ( mPressMenu.isVisible() )
            {
				mPressMenu.hide();
            }
            else
            {
				mPressMenu.show();				
            }
        }

        mTitle.update(deltaTimeMillis);       
        mChildren.update(deltaTimeMillis);

        mElapsedTimeMillis += deltaTimeMillis;
	}
	
	public void draw(final GL10 gl)
	{
		mScene.draw(null, gl, false);
	}
	
    /**
     * Same menu id that a touch opens in processEvent.
     */
    public int getMenu() 
	{
		return TileLand.MENU_MAIN;
	}

	//
	// Inner classes.
	//

	private static final class Title
	{
        /**
         * Horizontal positions of the letters; T, I, L1 and E form the upper row and L2, A, N and
         * D the lower row, as their end heights show.
         */
        private static final float T_X = 52.0f;
        private static final float I_X = 102.0f;
        private static final float L1_X = 158.0f;
        private static final float E_X = 200.0f;
        private static final float L2_X = 36.0f;
        private static final float A_X = 92.0f;
        private static final float N_X = 152.0f;
        private static final float D_X = 208.0f;
        private static final float TFC_X = 160.0f;

        /**
         * The upper row starts much higher than the lower row, so with one shared fall distance
         * the lower row lands first, and within each row letters land left to right, 100 ms apart.
         */
        private static final float T_START_Y = -800.0f;
        private static final float I_START_Y = -900.0f;
        private static final float L1_START_Y = -1000.0f;
        private static final float E_START_Y = -1100.0f;
        /**
         * These equal START_Y plus 0 to 3 times Y_SEPARATION, the values the constructor places
         * L2, A, N and D at, so the first fall update does not jump them.
         */
        private static final float L2_START_Y = -100.0f;
        private static final float A_START_Y = -200.0f;
        private static final float N_START_Y = -300.0f;
        private static final float D_START_Y = -400.0f;
        private static final float TFC_START_Y = -300.0f;

        private static final float T_END_Y = 84.0f;
        private static final float I_END_Y = 92.0f;
        private static final float L1_END_Y = 84.0f;
        private static final float E_END_Y = 68.0f;
        private static final float L2_END_Y = 160.0f;
        private static final float A_END_Y = 160.0f;
        private static final float N_END_Y = 152.0f;
        private static final float D_END_Y = 164.0f;
        private static final float TFC_END_Y = 45.0f;

		private static final float START_Y = -100.0f;
        private static final float Y_SEPARATION = -100.0f;
		/**
		 * Fall distance is this speed times the time after FALL_DELAY_MILLIS. For example L2 lands
		 * once -100 + f > 160, that is when elapsed time passes 760 ms, while E lands after about
		 * 1668 ms.
		 */
		private static final float FALL_SPEED = 1.0f; // In pixels / ms.
        private static final float FALL_DELAY_MILLIS = 500.0f;

        /**
         * At this rate the angle grows by about 6.28 radians, one full cosine cycle, every 900 ms.
         */
        private static final float WAVE_SPEED = 0.006981317f; // In radians / ms.
        /**
         * wave uses cosine and wave2 uses sine with this offset added, so letters on wave2 bob out
         * of step with those on wave.
         */
        private static final float WAVE_DELTA_ANGLE = 0.5235988f;
        /**
         * Per-letter bob heights in pixels; the offset is passed through Math.round so landed
         * letters sit on whole-pixel heights.
         */
        private static final float T_AMPLITUDE = 4.0f;
        private static final float I_AMPLITUDE = 3.0f;
        private static final float L1_AMPLITUDE = 5.0f;
        private static final float E_AMPLITUDE = 3.0f;
        private static final float L2_AMPLITUDE = 4.0f;
        private static final float A_AMPLITUDE = 3.0f;
        private static final float N_AMPLITUDE = 5.0f;
        private static final float D_AMPLITUDE = 3.0f;
        private static final float TFCPRESENTS_WAVE_AMPLITUDE = 2.0f;

		private Scene.Node mT;
		private Scene.Node mI;
		private Scene.Node mL1;
		private Scene.Node mE;
		private Scene.Node mL2;
		private Scene.Node mA;
		private Scene.Node mN;
		private Scene.Node mD;
        private Scene.Node mTfcPresents;

		/**
		 * Each flag is cleared once its sprite reaches its end height and is never set again,
		 * switching that sprite from falling to bobbing for good.
		 */
		private boolean mTFalling;
		private boolean mIFalling;
		private boolean mL1Falling;
		private boolean mEFalling;
		private boolean mL2Falling;
		private boolean mAFalling;
		private boolean mNFalling;
		private boolean mDFalling;
        private boolean mTFCFalling;

        /**
         * Total milliseconds since construction; both the fall distance and the wave angle are
         * derived from it, not accumulated per frame.
         */
        private int mElapsedTime;

		public Title(Scene scene)
		{
			Sprite t = new Sprite("title_t", Core.GetDefaultSpriteLib());
			mT = scene.add(t, new RefSystem2D(T_X, T_START_Y, 0.0f), 3);

			Sprite i = new Sprite("title_i", Core.GetDefaultSpriteLib());
			mI = scene.add(i, new RefSystem2D(I_X, I_START_Y, 0.0f), 4);

			Sprite l = new Sprite("title_l1", Core.GetDefaultSpriteLib());
            mL1 = scene.add(l, new RefSystem2D(L1_X, L1_START_Y, 0.0f), 5);

			Sprite e = new Sprite("title_e", Core.GetDefaultSpriteLib());
			mE = scene.add(e, new RefSystem2D(E_X, E_START_Y, 0.0f), 6);

			l = new Sprite("title_l2", Core.GetDefaultSpriteLib());
			mL2 = scene.add(l, new RefSystem2D(L2_X, START_Y, 0.0f), 3);

			Sprite a = new Sprite("title_a", Core.GetDefaultSpriteLib());
			mA = scene.add(a, new RefSystem2D(A_X, START_Y + 1.0f * Y_SEPARATION, 0.0f), 4);

			Sprite n = new Sprite("title_n", Core.GetDefaultSpriteLib());
            mN = scene.add(n, new RefSystem2D(N_X, START_Y + 2.0f * Y_SEPARATION, 0.0f), 5);

			Sprite d = new Sprite("title_d", Core.GetDefaultSpriteLib());
            mD = scene.add(d, new RefSystem2D(D_X, START_Y + 3.0f * Y_SEPARATION, 0.0f), 6);

            Sprite tfcPresents = new Sprite("title_tfc", Core.GetDefaultSpriteLib());
            // Halving width and height with a shift puts the anchor at the sprite's centre, so
            // TFC_X and TFC_END_Y place its middle rather than a corner.
            tfcPresents.setAnchor(tfcPresents.getWidth() >> 1, tfcPresents.getHeight() >> 1);
            mTfcPresents = scene.add(tfcPresents, new RefSystem2D(TFC_X, TFC_START_Y, 0.0f), 8);

            mTFalling = true;
			mIFalling = true;
			mL1Falling = true;
			mEFalling = true;
			mL2Falling = true;
			mAFalling = true;
			mNFalling = true;
			mDFalling = true;
            mTFCFalling = true;

            mElapsedTime = 0;
		}

		public void destroy()
		{
			mT.getDrawable().destroy();
			mT = null;

			mI.getDrawable().destroy();
			mI = null;

			mL1.getDrawable().destroy();
			mL1 = null;

			mE.getDrawable().destroy();
			mE = null;

			mL2.getDrawable().destroy();
			mL2 = null;

			mA.getDrawable().destroy();
			mA = null;

			mN.getDrawable().destroy();
			mN = null;

			mD.getDrawable().destroy();
			mD = null;

            mTfcPresents.getDrawable().destroy();
            mTfcPresents = null;
		}

		public void update(final int deltaTimeMillis)
        {
            // The angle uses the time before this frame's delta is added, while the fall below
            // uses the time after it.
            final float waveAngle = WAVE_SPEED * mElapsedTime;
            final float wave = (float)Math.cos(waveAngle);
            final float wave2 = (float)Math.sin(waveAngle + WAVE_DELTA_ANGLE);
            mElapsedTime += deltaTimeMillis;

            // For the first 500 ms nothing moves, and every sprite stays at its negative start
            // height above the view.
            if ( mElapsedTime >= FALL_DELAY_MILLIS )
            {
                // Computed from total time, so a position depends only on elapsed time. For
                // example at 700 ms f is 200 and a falling L2 sits at -100 + 200 = 100.
                final float fallDistance = FALL_SPEED * (mElapsedTime - FALL_DELAY_MILLIS);
                RefSystem2D refSystem = null;

                // TFC Presents.
                refSystem = mTfcPresents.getRefSystem();

                 if ( mTFCFalling )
                 {
					 // Falls at one fifth of the letters' speed: -300 + 0.2f passes 45 once f
					 // exceeds 1725, so it lands after about 2225 ms, last of all.
					 refSystem.y = TFC_START_Y + 0.2f*fallDistance;

					 // Clamping puts the sprite exactly on its end height on the landing frame;
					 // bobbing starts with the next update.
					 if ( refSystem.y > TFC_END_Y )
					 {
						 refSystem.y = TFC_END_Y;
						 mTFCFalling = false;
					 }
                 }
                 else
                 {
                    // With amplitude 2 the rounded offset keeps it between 43 and 47.
                    refSystem.y = TFC_END_Y + Math.round(TFCPRESENTS_WAVE_AMPLITUDE * wave);
                 }

                 // L2.
				refSystem = mL2.getRefSystem();

				if ( mL2Falling )
				{
					refSystem.y = L2_START_Y + fallDistance;

					if ( refSystem.y > L2_END_Y )
					{
						refSystem.y = L2_END_Y;
						mL2Falling = false;
					}
				}
				else
				{
					// Lower-row letters alternate wave and wave2 from left to right (L2, N on
					// wave; A, D on wave2), so neighbours move out of step.
					refSystem.y = L2_END_Y + Math.round(L2_AMPLITUDE * wave);
				}
                            
				// A.
				refSystem = mA.getRefSystem();

				if ( mAFalling )
				{
					refSystem.y = A_START_Y + fallDistance;

					if ( refSystem.y > A_END_Y )
					{
						refSystem.y = A_END_Y;
						mAFalling = false;
					}
				}
				else
				{
					refSystem.y = A_END_Y + Math.round(A_AMPLITUDE * wave2);
				}

				// N.
				refSystem = mN.getRefSystem();

				if ( mNFalling )
				{
					refSystem.y = N_START_Y + fallDistance;

					if ( refSystem.y > N_END_Y )
					{
						refSystem.y = N_END_Y;
						mNFalling = false;
					}
				}
				else
				{
					refSystem.y = N_END_Y + Math.round(N_AMPLITUDE * wave);
				}
					
				// D.
				refSystem = mD.getRefSystem();

				if ( mDFalling )
				{
					refSystem.y = D_START_Y + fallDistance;

					if ( refSystem.y > D_END_Y )
					{
						refSystem.y = D_END_Y;
						mDFalling = false;
					}
				}
				else
				{
                    refSystem.y = D_END_Y + Math.round(D_AMPLITUDE * wave2);
				}

                // T.
                refSystem = mT.getRefSystem();

                if ( mTFalling )
                {
                    refSystem.y = T_START_Y + fallDistance;

                    if ( refSystem.y > T_END_Y )
                    {
                        refSystem.y = T_END_Y;
                        mTFalling = false;
                    }
                }
				else
				{
					refSystem.y = T_END_Y + Math.round(T_AMPLITUDE * wave2);
				}

				// I.
				refSystem = mI.getRefSystem();

				if ( mIFalling )
				{
					refSystem.y = I_START_Y + fallDistance;

					if ( refSystem.y > I_END_Y )
					{
						refSystem.y = I_END_Y;
						mIFalling = false;
					}
				}
				else
				{
					refSystem.y = I_END_Y + Math.round(I_AMPLITUDE * wave);
				}

				// L1.
				refSystem = mL1.getRefSystem();

				if ( mL1Falling )
				{
					refSystem.y = L1_START_Y + fallDistance;

					if ( refSystem.y > L1_END_Y )
					{
						refSystem.y = L1_END_Y;
						mL1Falling = false;
					}
				}
				else
				{
					refSystem.y = L1_END_Y + Math.round(L1_AMPLITUDE * wave2);
				}

				// E.
				refSystem = mE.getRefSystem();

				if ( mEFalling )
				{
					refSystem.y = E_START_Y + fallDistance;

					if ( refSystem.y > E_END_Y )
					{
						refSystem.y = E_END_Y;
						mEFalling = false;
					}
				}
				else
				{
					refSystem.y = E_END_Y + Math.round(E_AMPLITUDE * wave);
				}               
            }
		}
	}

	private static final class Children
	{
        /**
         * With FRAME_TIME_MILLIS of 200, six frame advances keep a child laughing for about 1.2 s.
         */
        private static final int ANIM_FRAMES = 6;
		/**
		 * setState picks a wait in [5000, 8000) ms between appearances.
		 */
		private static final int MIN_WAIT_TIME_MILLIS = 5000;
        private static final int MAX_WAIT_TIME_MILLIS = 8000;
        private static final float BOY_START_X = 170.0f;
        private static final float GIRL_START_X = -130.0f;
		private static final float BOY_START_Y = 480.0f;
		private static final float BOY_END_X = 154.0f;
        private static final float BOY_END_Y = 360.0f;
        private static final float GIRL_END_X = 0.0f;
        private static final float GIRL_Y = 260.0f;
		/**
		 * The boy covers his whole path in 1 / 0.0008 = 1250 ms each way.
		 */
		private static final float BOY_SPEED = 0.0008f; // Fraction of the path per msec.
        /**
         * Used as a per-update step that grows with elapsed time, so the girl speeds up. With 16
         * ms frames the step on the k-th update is 0.064k pixels, and the 130 pixels are covered
         * after about 65 updates, roughly one second.
         */
        private static final float GIRL_SPEED = 0.004f;
        private static final int FRAME_TIME_MILLIS = 200;

        private static final int STATE_WAIT = 0;
        private static final int STATE_SHOW_BOY = 1;
        private static final int STATE_ANIM_BOY = 2;
        private static final int STATE_HIDE_BOY = 3;
        private static final int STATE_SHOW_GIRL = 4;
        private static final int STATE_ANIM_GIRL = 5;
        private static final int STATE_HIDE_GIRL = 6;

        /**
         * Holds the two path ends; scale 0 means start and 1 means end, as the show and hide
         * states use it.
         */
        private LinearInterpolator2D mBoyInterpolator;
		/**
		 * One vector reused as the output of every interpolate call.
		 */
		private Vector2D mPoint;
		private Random mRandom;
		private Scene.Node mBoy;
		private Scene.Node mGirl;
        private int mState;
        private int mElapsedTimeMillis;
		private int mWaitTimeMillis;
        private int mAnimFrames;
		/**
		 * Signed run counter for the alternation rule described in the WAIT state.
		 */
		private int mPrevChilds;

		public Children(Scene scene)
		{
            Animation boy = new Animation("title_boy", Core.GetDefaultAnimationLib());
            // The boy starts below his end point and rises; the girl starts left of her end point
            // and slides right. Both begin hidden.
            mBoy = scene.add(boy, new RefSystem2D(BOY_START_X, BOY_START_Y, 0.0f), 1);
			mBoy.hide();
			mBoyInterpolator = new LinearInterpolator2D();
			mBoyInterpolator.add(BOY_START_X, BOY_START_Y);
			mBoyInterpolator.add(BOY_END_X, BOY_END_Y);

            Animation girl = new Animation("title_girl", Core.GetDefaultAnimationLib());
            mGirl = scene.add(girl, new RefSystem2D(GIRL_START_X, GIRL_Y, 0.0f), 1);
			mGirl.hide();

			mPoint = new Vector2D(0.0f, 0.0f);
			mRandom = new Random();
			mPrevChilds = 0;

			// Choosing the first random wait here means the first child appears 5 to 8 seconds
			// after the window is created.
			setState(STATE_WAIT);
		}
		
		public void destroy()
		{
			mBoy.getDrawable().destroy();
			mBoy = null;

			mGirl.getDrawable().destroy();
			mGirl = null;

			mBoyInterpolator = null;
			mPoint = null;
			mRandom = null;
		}

        public void update(final int deltaTimeMillis)
        {
            switch ( mState )
            {
			case STATE_WAIT:
				{
					// The timer is tested before this frame's delta is added, and every state
					// change resets it to 0 in setState.
					if ( mElapsedTimeMillis >= mWaitTimeMillis )
					{
						// mPrevChilds counts the current run, up per boy and down per girl, and
						// starts again at ±1 when the child changes. After two in a row of the
						// same child the other one is forced, so no child shows three times
						// running.
						if ( mPrevChilds >= 2 )
						{
							// Set to 0 first so that setState's Math.min(0, 0) - 1 starts the
							// girls' run at -1.
							mPrevChilds = 0;
							setState(STATE_SHOW_GIRL);
						}
						else if ( mPrevChilds <= -2 )
						{
							mPrevChilds = 0;
							setState(STATE_SHOW_BOY);
						}
						else
						{
							// Java's % keeps the sign, so nextInt() % 2 is -1, 0 or 1; only even
							// values pick the boy and every odd value, positive or negative, picks
							// the girl, a roughly even split.
							if ( (mRandom.nextInt() % 2) == 0 )
							{
								setState(STATE_SHOW_BOY);
							}
							else
							{
								setState(STATE_SHOW_GIRL);
							}
						}
					}

					mElapsedTimeMillis += deltaTimeMillis;
				}
				break;
            case STATE_SHOW_BOY:
                {
                    final float scale = BOY_SPEED * mElapsedTimeMillis;
                    mBoyInterpolator.interpolate(0, 0, scale, mPoint);
                    RefSystem2D refSystem = mBoy.getRefSystem();
                    refSystem.x = mPoint.x;
                    refSystem.y = mPoint.y;

                    // The strict test needs more than 1250 ms of show time before the laugh sound
                    // plays and the animation starts.
                    if ( scale > 1 )
                    {
						Sound.PlayFX(Sound.BOY_LAUGHT, false, 1.0f);
                        setState(STATE_ANIM_BOY);
                    }
					else
					{
						mElapsedTimeMillis += deltaTimeMillis;
					}
                }
                break;
            case STATE_ANIM_BOY:
                {
                    // A frame advances once the timer reaches 200 ms; the counter is reset to 0
                    // and counted from there.
                    if ( mElapsedTimeMillis >= FRAME_TIME_MILLIS )
                    {
                        mElapsedTimeMillis = 0;
                        mAnimFrames++;
                        Animation anim = (Animation)mBoy.getDrawable();
                        anim.nextFrame();
                    }

                    mElapsedTimeMillis += deltaTimeMillis;

                    // mAnimFrames was reset to 0 when this state was entered, so exactly six
                    // nextFrame calls happen per appearance.
                    if ( mAnimFrames >= ANIM_FRAMES )
                    {
                        setState(STATE_HIDE_BOY);
                    }                    
                }
                break;
            case STATE_HIDE_BOY:
                {
                    // Runs the same path backwards, from scale 1 down past 0, taking the boy back
                    // below his start before hiding him.
                    final float scale = 1.0f - BOY_SPEED * mElapsedTimeMillis;
                    mBoyInterpolator.interpolate(0, 0, scale, mPoint);
                    RefSystem2D refSystem = mBoy.getRefSystem();
                    refSystem.x = mPoint.x;
                    refSystem.y = mPoint.y;

                    if ( scale < 0.0f )
                    {
                        mBoy.hide();
                        setState(STATE_WAIT);
                    }
                    else
                    {
                        mElapsedTimeMillis += deltaTimeMillis;
                    }
                }
                break;
            case STATE_SHOW_GIRL:
                {
                    final float dx = GIRL_SPEED * mElapsedTimeMillis;
                    RefSystem2D refSystem = mGirl.getRefSystem();
                    // Adds a growing step to the current position rather than setting it from a
                    // formula, so the path depends on the frame deltas.
                    refSystem.x += dx;

                    // Clamping to GIRL_END_X puts her exactly on the end point before the laugh
                    // and animation start.
                    if ( refSystem.x > GIRL_END_X )
                    {
                        refSystem.x = GIRL_END_X;
						Sound.PlayFX(Sound.GIRL_LAUGHT, false, 1.0f);
                        setState(STATE_ANIM_GIRL);
                    }
                    else
                    {
                        mElapsedTimeMillis += deltaTimeMillis;
                    }
                }
                break;
            case STATE_ANIM_GIRL:
                {
                    if ( mElapsedTimeMillis >= FRAME_TIME_MILLIS )
                    {
                        mElapsedTimeMillis = 0;
                        mAnimFrames++;
                        Animation anim = (Animation)mGirl.getDrawable();
                        anim.nextFrame();
                    }

                    mElapsedTimeMillis += deltaTimeMillis;

                    if ( mAnimFrames >= ANIM_FRAMES )
                    {
                        setState(STATE_HIDE_GIRL);
                    }                    
                }
                break;
            case STATE_HIDE_GIRL:
				{
					final float dx = GIRL_SPEED * mElapsedTimeMillis;
					RefSystem2D refSystem = mGirl.getRefSystem();
					// Mirrors the show state with the same growing step, back to GIRL_START_X,
					// where she is clamped and hidden.
					refSystem.x -= dx;

					if ( refSystem.x < GIRL_START_X )
					{
						refSystem.x = GIRL_START_X;
						mGirl.hide();
						setState(STATE_WAIT);
					}
					else
					{
						mElapsedTimeMillis += deltaTimeMillis;
					}
				}
                break;
            }
        }

        /**
         * Every transition runs through here so each state starts its own timer at 0; the WAIT
         * case also draws a new random wait.
         */
        private void setState(final int state)
        {
        	switch ( state )
        	{
			case STATE_WAIT:        		
				mElapsedTimeMillis = 0;
				// nextInt(3000) gives 0 to 2999, so the wait is 5000 to 7999 ms.
				mWaitTimeMillis = MIN_WAIT_TIME_MILLIS + mRandom.nextInt(MAX_WAIT_TIME_MILLIS - MIN_WAIT_TIME_MILLIS);
				break;
            case STATE_SHOW_BOY:
                mElapsedTimeMillis = 0;
        		// Continues a boy run or starts a new one at 1; for example after one girl (-1) it
        		// becomes Math.max(-1, 0) + 1 = 1.
        		mPrevChilds = Math.max(mPrevChilds, 0) + 1;
                mBoy.show();
                break;
            case STATE_ANIM_BOY:
                mAnimFrames = 0;
                mElapsedTimeMillis = 0;
                break;
            case STATE_HIDE_BOY:
                mElapsedTimeMillis = 0;
                break;
            case STATE_SHOW_GIRL:
                mElapsedTimeMillis = 0;
        		// The girls' mirror of the boy case: a boy run of 1 becomes Math.min(1, 0) - 1 =
        		// -1.
        		mPrevChilds = Math.min(mPrevChilds, 0) - 1;
                mGirl.show();
                break;
            case STATE_ANIM_GIRL:
                mAnimFrames = 0;
                mElapsedTimeMillis = 0;
                break;
            case STATE_HIDE_GIRL:
                mElapsedTimeMillis = 0;
                break;
        	}

            // Set last so update runs the new state's branch on the next call.
            mState = state;
        }
	}
}
