/*
 * Drives the game's screen flow as a state machine: the engine loop ticks it through
 * onGameIteration, and user input steers it through userAction. userAction records a requested
 * next state and, for most actions, the Action that carries the game settings; each iteration
 * applies that request first, then runs the current state. Each transition state swaps windows on
 * the WindowStack over two iterations: one closes the old window and shows the new one, the next
 * enters a steady state. A steady state processes events and updates the windows until a window
 * reports it is over. The renderer methods rebuild a pixel-unit projection after each resume or
 * surface creation and draw the window stack every frame, while the static helpers map stages and
 * difficulties to game parameters.
 */
package com.mivirix.tileland;

import com.mivirix.core.Core;
import com.mivirix.core.GLView;
import com.mivirix.core.Loop;
import com.mivirix.core.PersistentState;
import com.mivirix.core.WindowStack;
import com.mivirix.graphics.Scene;
import com.mivirix.lib.StringLib;
import com.mivirix.math.RefSystem2D;
import com.mivirix.tileland.full.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * One instance serves both the game loop and the GL renderer, so the flag mActivityResumed is
 * shared by the iteration code and the drawing code.
 */
public final class TileLand implements Loop.GameIterator, GLView.Renderer {

	/**
	 * Display time in milliseconds given to every intro and ending slide below.
	 */
	private static final int INTRO_SLIDE_TIME_MILLIS = 6000;
	
	public static final int MENU_MAIN = 1;
	public static final int MENU_GAME_QUICKPLAY = 2;
	public static final int MENU_GAME_HISTORY = 3;
	public static final int MENU_WORLDMAP = 4;
	public static final int MENU_SELECT_STYLE = 5;
	
	/**
	 * Steady states run the window stack on each iteration. Each GO_X_FROM_Y state is a
	 * two-iteration window swap that ends in steady state X, and START is the two-iteration
	 * creation of the splash window.
	 */
	private static final int STATE_START = 0;
	private static final int STATE_SPLASH = 1;
	private static final int STATE_GO_TITLE_FROM_SPLASH = 2;
	private static final int STATE_TITLE = 3;
	private static final int STATE_GO_QUICKPLAY_FROM_TITLE = 4;
	private static final int STATE_QUICKPLAY = 5;
	private static final int STATE_GO_TITLE_FROM_QUICKPLAY = 6;
	private static final int STATE_GO_INTRO_FROM_TITLE = 7;
	private static final int STATE_INTRO = 8;
	private static final int STATE_GO_WORLDMAP_FROM_INTRO = 9;
	private static final int STATE_GO_WORLDMAP_FROM_TITLE = 10;
	private static final int STATE_WORLDMAP = 11;
	private static final int STATE_GO_TITLE_FROM_WORLDMAP = 12;
	private static final int STATE_GO_MINIINTRO_FROM_WORLDMAP = 13;
	private static final int STATE_MINIINTRO = 14;
	private static final int STATE_GO_GAME_FROM_MINIINTRO = 15;
	private static final int STATE_GAME = 16;
	private static final int STATE_GO_WORLDMAP_FROM_GAME = 17;
	private static final int STATE_GO_TITLE_FROM_GAME = 18;
	private static final int STATE_GO_EXTRO_FROM_GAME = 19;
	private static final int STATE_EXTRO = 20;
	private static final int STATE_GO_TITLE_FROM_EXTRO = 21;
	
	/**
	 * Pseudo-states kept apart from the screen states. ENTER_STAGE never becomes mState, because
	 * setState runs its side effect and keeps the current state. RESTART_LEVEL is stored only when
	 * it is requested from QUICKPLAY.
	 */
	private static final int STATE_ENTER_STAGE = 100;
	private static final int STATE_RESTART_LEVEL = 200;
	
	private int mState;
	/**
	 * State requested by userAction. onGameIteration applies it when it differs from mState, and
	 * setState resets it to the new state, so each request is consumed once.
	 */
	private int mNextState;
	/**
	 * Set by setState when a transition state is entered and cleared by that transition's window
	 * swap; the next iteration then moves on to the steady state.
	 */
	private boolean mSkipFrame;
	/**
	 * Settings of the game to build, kept from the last title, quickplay or history action and
	 * reused when a stage is entered or a level restarts.
	 */
	private Action mAction;
	
	private TitleWindow mTitleWin;
	private WorldMapWindow mWorldMapWin;
	private MiniIntroWindow mMiniIntroWin;
	private GameWindow mGameWin;
	private SplashWindow mSplashWin;
	private SlideshowWindow mSlideshowWin;
	/**
	 * Clock value of the previous iteration, from which deltaTime is measured.
	 */
	private int mLastTimeMillis;
	
	/**
	 * Set on resume and on surface creation, and cleared by the next drawn frame. While it is set,
	 * onDrawFrame repeats the GL setup and onGameIteration restarts the clock.
	 */
	private boolean mActivityResumed = true;
	
	/**
	 * Entering STATE_START sets mSkipFrame, so the first iteration creates the splash window and
	 * the second one moves to SPLASH.
	 */
	public TileLand() {
		
		setState(STATE_START);
	}
	
	/**
	 * Pops one WindowStack entry for each window still referenced and then destroys that window.
	 * Nulling each field keeps a second call from destroying the same window again.
	 */
	public void destroy() {
		
		if (mTitleWin != null) {
			WindowStack.CloseWindow();
			mTitleWin.destroy();
			mTitleWin = null;
		}
		
		if (mGameWin != null) {
			WindowStack.CloseWindow();
			mGameWin.destroy();
			mGameWin = null;
		}
		
		if (mSplashWin != null) {
			WindowStack.CloseWindow();
			mSplashWin.destroy();
			mSplashWin = null;
		}
		
		if (mWorldMapWin != null) {
			WindowStack.CloseWindow();
			mWorldMapWin.destroy();
			mWorldMapWin = null;
		}
		
		if (mMiniIntroWin != null) {
			WindowStack.CloseWindow();
			mMiniIntroWin.destroy();
			mMiniIntroWin = null;
		}
		
		if (mSlideshowWin != null) {
			WindowStack.CloseWindow();
			mSlideshowWin.destroy();
			mSlideshowWin = null;
		}
	}
	
	public synchronized void onPause() {
	}
	
	/**
	 * The next iteration then leaves the paused interval out of deltaTime, and the next frame
	 * repeats the GL setup.
	 */
	public synchronized void onResume() {

		mActivityResumed = true;
	}
	
	/**
	 * Synchronized so that mAction and mNextState are written together, while the game loop reads
	 * them on its own thread under the same monitor.
	 */
	public synchronized void userAction(Action action) {
	
		switch (action.actionId) {
		case Action.ACTION_TITLE: {
			mAction = action;
			// The title request depends on the current screen. From any other state, transitions
			// included, mNextState stays as it was, although mAction has already been replaced.
			switch (mState) {
			case STATE_SPLASH:
				mNextState = STATE_GO_TITLE_FROM_SPLASH;
				break;
				
			case STATE_QUICKPLAY:
				mNextState = STATE_GO_TITLE_FROM_QUICKPLAY;
				break;
				
			case STATE_WORLDMAP:
				mNextState = STATE_GO_TITLE_FROM_WORLDMAP;
				break;
				
			case STATE_GAME:
				mNextState = STATE_GO_TITLE_FROM_GAME;
				break;
				
			default:
				break;
			}
			break;
		}
		
		case Action.ACTION_QUICKPLAY: {
			mAction = action;
			// Set without checking mState; the transition then closes the top window and destroys
			// mTitleWin.
			mNextState = STATE_GO_QUICKPLAY_FROM_TITLE;
			break;
		}
		
		case Action.ACTION_HISTORY: {
			mAction = action;
			
			// A missing or zero "stage_0" value sends the player through the intro slideshow
			// before the world map; any other value goes straight to the world map.
			if (PersistentState.ReadInt("stage_0", 0) == 0) {
				mNextState = STATE_GO_INTRO_FROM_TITLE;
			} else {
				mNextState = STATE_GO_WORLDMAP_FROM_TITLE;
			}
			break;
		}
		
		case Action.ACTION_RESTART_LEVEL: {
			
			// mAction is left unchanged, so a restarted game reuses the settings of the running
			// one. setState drops this request unless the current state is QUICKPLAY.
			mNextState = STATE_RESTART_LEVEL;
			break;
		}
		
		case Action.ACTION_ACHIEVEMENT_ACCEPTED: {
			
			// Handled at once instead of through a state change, so mGameWin must exist when this
			// action arrives.
			mGameWin.achievementAccepted();
			break;
		}
		
		case Action.ACTION_HISTORY_ENTER_STAGE: {

			// Refills the stored mAction in place with the world map's current stage and that
			// stage's difficulty; only the mode comes from the incoming action. Stage 4, for
			// example, maps to difficulty 2, which gives 72 tiles of 9 kinds, 28 shuffles and
			// 15000 initial time.
			fillAction(
					Action.ACTION_HISTORY_ENTER_STAGE,
					action.mode, 
					mWorldMapWin.getCurrentStage(), 
					getStageDifficulty(mWorldMapWin.getCurrentStage()), mAction);
			// setState tells the world map to enter the stage and then keeps the current state.
			mNextState = STATE_ENTER_STAGE;
			break;
		}
			
		default:
			break;
		}
	}
	
	/* Engine loop */
	@Override
	public synchronized void onGameIteration() {
	
		// After a resume or a new surface the clock restarts here, so the second GetCurrentTime
		// call below yields a delta near zero instead of the paused interval.
		if (mActivityResumed) {
			mLastTimeMillis = Core.GetCurrentTime();
		}
		
		final int currentTime = Core.GetCurrentTime();
		final int deltaTime = currentTime - mLastTimeMillis;
		// Same as storing currentTime. With a previous value of 1000 and a current time of 1016,
		// delta is 16 and the next iteration measures from 1016.
		mLastTimeMillis = mLastTimeMillis + deltaTime;
		
		// Apply any state change requested through userAction
		if (mState != mNextState) {
			setState(mNextState);
		}
		
		// A transition entered just above swaps its windows in this same iteration, because
		// setState has already set mSkipFrame.
		switch (mState) {
		
		case STATE_START: {
			
			// First iteration: creates and shows the splash window without processing events or
			// updating windows.
			if (mSkipFrame) {
				
				mSplashWin = new SplashWindow();
				WindowStack.ShowWindow(mSplashWin);
				System.gc();
				mSkipFrame = false;
				
			} else {
			
				// Second iteration: the splash window becomes the running screen.
				setState(STATE_SPLASH);
			}
			break;
			
		}
		case STATE_SPLASH: {
			
			WindowStack.ProcessEvents();
			WindowStack.Update(deltaTime);

			// The splash moves on to the title by itself once it is over, in addition to the title
			// request accepted by userAction.
			if (mSplashWin.isOver()) {
				setState(STATE_GO_TITLE_FROM_SPLASH);
			}
			break;
		}
		
		case STATE_GO_TITLE_FROM_SPLASH: {
			
			// Pattern shared by every GO_ state below. The first iteration closes the top window,
			// destroys and drops the old window, shows the new one and requests a collection. The
			// next iteration, with mSkipFrame cleared, enters the steady state.
			if (mSkipFrame) {
				
				WindowStack.CloseWindow();
				mSplashWin.destroy();
				mSplashWin = null;
				mTitleWin = new TitleWindow();
				WindowStack.ShowWindow(mTitleWin);

				mSkipFrame = false;
				System.gc();
			} else {
				
				setState(STATE_TITLE);
			}
			break;
		}
		
		
		// The title screen has no end check; it waits for a quickplay or history request from
		// userAction.
		case STATE_TITLE: {

			WindowStack.ProcessEvents();
			WindowStack.Update(deltaTime);
			
			break;
		}
		
		case STATE_GO_QUICKPLAY_FROM_TITLE: {
			
			if (mSkipFrame) {

				WindowStack.CloseWindow();
				mTitleWin.destroy();
				mTitleWin = null;
				
				final Action a = mAction;
				// Built from every numeric setting in mAction, which for quickplay is the action
				// passed to userAction.
				mGameWin = new GameWindow(
						a.mode, a.stage,
						a.numTiles, a.numDifferentTiles,
						a.numPowUps, a.numShuffles, 
						a.initialTime, a.numTilesPerPowUp, a.extraTimePerTile);
				WindowStack.ShowWindow(mGameWin);
				System.gc();
				mSkipFrame = false;
				
			} else {
				setState(STATE_QUICKPLAY);
			}
			break;
		}
		
		// Quickplay has no end check here; it leaves only on a title or restart-level request.
		case STATE_QUICKPLAY: {
			
			WindowStack.ProcessEvents();
			WindowStack.Update(deltaTime);
			break;
		}
		
		case STATE_GO_TITLE_FROM_QUICKPLAY: {
			
			if (mSkipFrame) {

				WindowStack.CloseWindow();
				mGameWin.destroy();
				mGameWin = null;

				mTitleWin = new TitleWindow();
				WindowStack.ShowWindow(mTitleWin);
				
				System.gc();
				mSkipFrame = false;
				
			} else {
				setState(STATE_TITLE);
			}
			break;
		}

		case STATE_GO_INTRO_FROM_TITLE: {
			
			if (mSkipFrame) {

				final StringLib strings = Core.GetDefaultStringLib();
				
				WindowStack.CloseWindow();
				mTitleWin.destroy();
				mTitleWin = null;
				
				// The intro has four slides, each shown for INTRO_SLIDE_TIME_MILLIS: a centred
				// text slide, then three IntroSlide pages, each given a name and two strings.
				mSlideshowWin = new SlideshowWindow();
				
				SlideshowWindow.Slide s;
				
				// (160, 240) is the centre of the default 320 by 480 surface.
				s = mSlideshowWin.new BasicSlide(INTRO_SLIDE_TIME_MILLIS);
				((SlideshowWindow.BasicSlide) s).addParagraphCentered(
						strings.getString(R.string.str_intro_01_01), 
						"font_medium", new RefSystem2D(160.0f, 240.0f, 0.0f), 
						Scene.LAYER_OVERLAY, 0xffffffff);
				 mSlideshowWin.addSlide(s);
				 
				 s = mSlideshowWin.new IntroSlide(INTRO_SLIDE_TIME_MILLIS, 
						 "intro_0", strings.getString(R.string.str_intro_02_01), strings.getString(R.string.str_intro_02_02));
				 mSlideshowWin.addSlide(s);
				 
				 s = mSlideshowWin.new IntroSlide(INTRO_SLIDE_TIME_MILLIS, 
						 "intro_1", strings.getString(R.string.str_intro_03_01), strings.getString(R.string.str_intro_03_02));
				 mSlideshowWin.addSlide(s);
				 
				 s = mSlideshowWin.new IntroSlide(INTRO_SLIDE_TIME_MILLIS, 
						 "intro_2", strings.getString(R.string.str_intro_04_01), strings.getString(R.string.str_intro_04_02));
				 mSlideshowWin.addSlide(s);
				 
				WindowStack.ShowWindow(mSlideshowWin);
				
				System.gc();
				mSkipFrame = false;
				
			} else {
				setState(STATE_INTRO);
			}
			break;
		}
		
		case STATE_INTRO: {
			
			WindowStack.ProcessEvents();
			WindowStack.Update(deltaTime);
			// Once the slideshow is over, the world map follows.
			if (mSlideshowWin.isOver()) {
				setState(STATE_GO_WORLDMAP_FROM_INTRO);
			}
			break;
		}
		
		case STATE_GO_WORLDMAP_FROM_INTRO: {
			
			if (mSkipFrame) {

				WindowStack.CloseWindow();
				mSlideshowWin.destroy();
				mSlideshowWin = null;
				
				mWorldMapWin = new WorldMapWindow(this);
				WindowStack.ShowWindow(mWorldMapWin);
				
				System.gc();
				mSkipFrame = false;
				
			} else {
				setState(STATE_WORLDMAP);
			}
			break;
		}
		
		case STATE_GO_WORLDMAP_FROM_TITLE: {
			
			
			if (mSkipFrame) {

				WindowStack.CloseWindow();
				mTitleWin.destroy();
				mTitleWin = null;

				mWorldMapWin = new WorldMapWindow(this);
				WindowStack.ShowWindow(mWorldMapWin);
				
				System.gc();
				mSkipFrame = false;
				
			} else {
				setState(STATE_WORLDMAP);
			}
			break;
		}
		
		case STATE_WORLDMAP: {
			
			WindowStack.ProcessEvents();
			WindowStack.Update(deltaTime);
			// Once the world map is over, the mini intro is built for the stage held in mAction.
			if (mWorldMapWin.isOver()) {
				setState(STATE_GO_MINIINTRO_FROM_WORLDMAP);
			}
			break;
		}
		case STATE_GO_TITLE_FROM_WORLDMAP: {
		
			
			if (mSkipFrame) {

				WindowStack.CloseWindow();
				mWorldMapWin.destroy();
				mWorldMapWin = null;

				mTitleWin = new TitleWindow();
				WindowStack.ShowWindow(mTitleWin);
				
				System.gc();
				mSkipFrame = false;
				
			} else {
				setState(STATE_TITLE);
			}
			break;
		}
		
		case STATE_GO_MINIINTRO_FROM_WORLDMAP: {
			
			if (mSkipFrame) {

				WindowStack.CloseWindow();
				mWorldMapWin.destroy();
				mWorldMapWin = null;

				mMiniIntroWin = new MiniIntroWindow(mAction.stage);
				WindowStack.ShowWindow(mMiniIntroWin);
				
				System.gc();
				mSkipFrame = false;
				
			} else {
				setState(STATE_MINIINTRO);
			}
			
			break;
		}
		
		case STATE_MINIINTRO: {
			
			WindowStack.ProcessEvents();
			WindowStack.Update(deltaTime);
			if (mMiniIntroWin.isOver()) {
				setState(STATE_GO_GAME_FROM_MINIINTRO);
			}
			break;
		}
		
		case STATE_GO_GAME_FROM_MINIINTRO: {
			
			if (mSkipFrame) {

				WindowStack.CloseWindow();
				mMiniIntroWin.destroy();
				mMiniIntroWin = null;

				final Action a = mAction;
				mGameWin = new GameWindow(
						a.mode, a.stage,
						a.numTiles, a.numDifferentTiles,
						a.numPowUps, a.numShuffles, 
						a.initialTime, a.numTilesPerPowUp, a.extraTimePerTile);
				WindowStack.ShowWindow(mGameWin);
				System.gc();
				mSkipFrame = false;
				
			} else {
				setState(STATE_GAME);
			}
			
			break;
		}
		
		case STATE_GAME: {
			
			WindowStack.ProcessEvents();
			WindowStack.Update(deltaTime);
			if (mGameWin.isOver()) {
				
				// Only a won stage 9 leads to the ending slideshow. A loss, or a win on any other
				// stage, returns to the world map.
				if (mGameWin.isVictory() && mAction.stage == 9) {
					setState(STATE_GO_EXTRO_FROM_GAME);
				} else {
					setState(STATE_GO_WORLDMAP_FROM_GAME);
				}
			}
			
			break;
		}
		
		case STATE_GO_WORLDMAP_FROM_GAME: {
			
			if (mSkipFrame) {

				WindowStack.CloseWindow();
				mGameWin.destroy();
				mGameWin = null;

				mWorldMapWin = new WorldMapWindow(this);
				WindowStack.ShowWindow(mWorldMapWin);
				System.gc();
				mSkipFrame = false;
				
			} else {
				setState(STATE_WORLDMAP);
			}
			break;
		}
		
		case STATE_GO_TITLE_FROM_GAME: {
			
			if (mSkipFrame) {

				WindowStack.CloseWindow();
				mGameWin.destroy();
				mGameWin = null;

				mTitleWin = new TitleWindow();
				WindowStack.ShowWindow(mTitleWin);
				
				System.gc();
				mSkipFrame = false;
				
			} else {
				setState(STATE_TITLE);
			}
			break;
		}
		
		case STATE_GO_EXTRO_FROM_GAME: {
			
			if (mSkipFrame) {

				final StringLib strings = Core.GetDefaultStringLib();
				
				WindowStack.CloseWindow();
				mGameWin.destroy();
				mGameWin = null;

				// The ending slideshow has four slides of INTRO_SLIDE_TIME_MILLIS each and ends
				// with one line of large text at (160, 240).
				mSlideshowWin = new SlideshowWindow();

				SlideshowWindow.Slide s;
				
				s = mSlideshowWin.new ExtroSlide1(INTRO_SLIDE_TIME_MILLIS, 
								strings.getString(R.string.str_extro_01_01), 
								strings.getString(R.string.str_extro_01_02));
				mSlideshowWin.addSlide(s);
								
				s = mSlideshowWin.new ExtroSlide2(INTRO_SLIDE_TIME_MILLIS, 
						strings.getString(R.string.str_extro_02_01), 
						strings.getString(R.string.str_extro_02_02));
				mSlideshowWin.addSlide(s);
				
				
				s = mSlideshowWin.new IntroSlide(INTRO_SLIDE_TIME_MILLIS, 
						"extro_2", 
						strings.getString(R.string.str_extro_03_01), 
						strings.getString(R.string.str_extro_03_02));
				mSlideshowWin.addSlide(s);
				
				s = mSlideshowWin.new BasicSlide(INTRO_SLIDE_TIME_MILLIS);
				((SlideshowWindow.BasicSlide) s).addText(
						strings.getString(R.string.str_extro_04_01), 
						"font_big", 
						new RefSystem2D(160.0f, 240.0f, 0.0f), 
						Scene.LAYER_OVERLAY, 
						0xffffffff, 10);
				mSlideshowWin.addSlide(s);
				
				WindowStack.ShowWindow(mSlideshowWin);
				System.gc();
				mSkipFrame = false;
				
			} else {
				setState(STATE_EXTRO);
			}
			
			break;
		}
		
		case STATE_EXTRO: {
			
			WindowStack.ProcessEvents();
			WindowStack.Update(deltaTime);
			// After the ending, the player returns to the title screen.
			if (mSlideshowWin.isOver()) {
				setState(STATE_GO_TITLE_FROM_EXTRO);
			}
			break;
		}
		
		case STATE_GO_TITLE_FROM_EXTRO: {
			
			if (mSkipFrame) {

				WindowStack.CloseWindow();
				mSlideshowWin.destroy();
				mSlideshowWin = null;

				mTitleWin = new TitleWindow();
				WindowStack.ShowWindow(mTitleWin);
				
				System.gc();
				mSkipFrame = false;
				
			} else {
				setState(STATE_TITLE);
			}

			break;
		}
		
		case STATE_RESTART_LEVEL: {

			// Reached only from QUICKPLAY, because setState refuses the restart elsewhere. The
			// running game window is replaced by one built from the unchanged mAction, and the
			// state then returns to QUICKPLAY.
			if (mSkipFrame) {

				WindowStack.CloseWindow();
				mGameWin.destroy();

				mGameWin = new GameWindow(
						mAction.mode, mAction.stage,
						mAction.numTiles, mAction.numDifferentTiles,
						mAction.numPowUps, mAction.numShuffles, 
						mAction.initialTime, mAction.numTilesPerPowUp, mAction.extraTimePerTile);
				WindowStack.ShowWindow(mGameWin);
				System.gc();
				mSkipFrame = false;
				
			} else {
				setState(STATE_QUICKPLAY);
			}
			
			break;
		}
		
		default:
			break;
		}
	}
	
	/* GL renderer */
	@Override
	public void onDrawFrame(GL10 gl) {
		
		// Runs once after each resume or surface creation. Clearing the flag here also ends the
		// clock restart in onGameIteration.
		if (mActivityResumed) {
			mActivityResumed = false;

			gl.glDisable(GL10.GL_DITHER);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			gl.glClearColor(0, 0, 0, 0);
			gl.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// Pixel-unit orthographic projection with the origin at the bottom-left and y growing
			// upwards; on the default surface x spans 0 to 320 and y spans 0 to 480.
			gl.glOrthof(0, mSurfaceWidth, 0, mSurfaceHeight, -1, 1);
			Scene.SetDefaultDrawingState(gl);
		}
		
		WindowStack.Draw(gl);
	}
	
	/**
	 * Defaults used until onSurfaceChanged reports the real size. A new size reaches the viewport
	 * only when onDrawFrame next runs its setup block.
	 */
	private int mSurfaceWidth = 320;
	private int mSurfaceHeight = 480;
	/**
	 * Tells the first surface creation apart from later ones; setState(STATE_START) resets it.
	 */
	private volatile boolean mSurfaceCreated;
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		mSurfaceWidth = width;
		mSurfaceHeight = height;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		// Only later creations call Core.Reallocate; the first one just records that a surface
		// exists.
		if (mSurfaceCreated) {
			Core.Reallocate(gl);
		} else {
			mSurfaceCreated = true;
		}
		
		// Forces the projection and drawing-state setup on the next frame.
		mActivityResumed = true;
	}

	/* Game info data */
	public static final class Action {

		public static final int ACTION_TITLE = 0;
		public static final int ACTION_QUICKPLAY = 1;
		public static final int ACTION_HISTORY = 2;
		public static final int ACTION_HISTORY_ENTER_STAGE = 3;
		public static final int ACTION_RESTART_LEVEL = 4;
		public static final int ACTION_ACHIEVEMENT_ACCEPTED = 5;
		
		/**
		 * One of the ACTION_ constants; userAction dispatches on it.
		 */
		public int actionId;
		public int mode;
		public int stage;
		public int numTiles;
		public int numDifferentTiles;
		public int numPowUps;
		public int numShuffles;
		public int initialTime;
		public int numTilesPerPowUp;
		public int extraTimePerTile;
		
		/**
		 * One-letter labels set by fillAction: E, M, H or X for difficulty, and N or T for mode.
		 */
		public String difficultyStr;
		public String modeStr;
	}
	
	/**
	 * Overwrites action in place. Difficulties 0 to 2 each have their own table, while 3 and any
	 * other value share the hardest one. numShuffles is the truncated product of a factor and
	 * numTiles: 0.8 × 56 = 44.8 is stored as 44, and the other tables give 38, 28 and 18.
	 */
	public static void fillAction(
			int actionId, 
			int mode, 
			int stage, 
			int difficulty, 
			Action action) {

		action.actionId = actionId;
		action.mode = mode;
		action.stage = stage;
		
		switch (difficulty) {
		case 0:
			action.numTiles = 56;
			action.numDifferentTiles = 7;
			action.numPowUps = 2;
			action.numShuffles = (int) (0.8f * action.numTiles);
			action.initialTime = 25000;
			action.numTilesPerPowUp = 60;
			action.extraTimePerTile = 350;
			action.difficultyStr = "E";
			break;
			
		case 1:
			action.numTiles = 64;
			action.numDifferentTiles = 8;
			action.numPowUps = 1;
			action.numShuffles = (int) (0.6f * action.numTiles);
			action.initialTime = 20000;
			action.numTilesPerPowUp = 100;
			action.extraTimePerTile = 350;
			action.difficultyStr = "M";
			break;
			
		case 2:
			action.numTiles = 72;
			action.numDifferentTiles = 9;
			action.numPowUps = 1;
			action.numShuffles = (int) (0.4f * action.numTiles);
			action.initialTime = 15000;
			action.numTilesPerPowUp = 150;
			action.extraTimePerTile = 300;
			action.difficultyStr = "H";
			break;
			
		case 3:
		default:
			action.numTiles = 90;
			action.numDifferentTiles = 9;
			action.numPowUps = 0;
			action.numShuffles = (int) (0.2f * action.numTiles);
			action.initialTime = 10000;
			action.numTilesPerPowUp = 200;
			action.extraTimePerTile = 250;
			action.difficultyStr = "X";
			break;
		}
		
		// Only the two normal modes are labelled N; every other mode is labelled T.
		switch (mode) {
		case GameWindow.MODE_QUICK_NORMAL:
		case GameWindow.MODE_HISTORY_NORMAL:
			action.modeStr = "N";
			break;
			
			
		default:
			action.modeStr = "T";
			break;
		}		
	}
	
	/**
	 * Maps stages 0 to 9 to names; any other stage, negative ones included, gets the stage 9 name.
	 */
	public static String getStagePrefix(int stage) {
		
		String id;
		switch (stage) {
		case 0:
			id = "flowers";
			break;
		case 1:
			id = "candies";
			break;
		case 2:
			id = "cards";
			break;
		case 3:
			id = "fruits";
			break;
		case 4:
			id = "numbers";
			break;
			
		case 5:
			id = "sports";
			break;
		case 6:
			id = "colors";
			break;
		case 7:
			id = "tools";
			break;

		case 8:
			id = "space";
			break;

		case 9:
		default:
			id = "witchery";
			break;
		}
		
		return id;
	}
	
/**
 * Groups the stages by difficulty: 0 and 1 map to 0, 2 and 3 to 1, 4 to 6 to 2, and 7, 8, 9 or any
 * other stage to 3.
 */
public static int getStageDifficulty(int stage) {
		
		int difficulty;
		switch (stage) {
		case 0:
			difficulty = 0;
			break;
		case 1:
			difficulty = 0;
			break;
		case 2:
			difficulty = 1;
			break;
		case 3:
			difficulty = 1;
			break;
		case 4:
			difficulty = 2;
			break;
			
		case 5:
			difficulty = 2;
			break;
		case 6:
			difficulty = 2;
			break;
		case 7:
			difficulty = 3;
			break;

		case 8:
			difficulty = 3;
			break;

		case 9:
		default:
			difficulty = 3;
			break;
		}
		
		return difficulty;
	}

	/* Engine */
	private void setState(int state) {
		
		switch (state) {
		
		// Initial state: clears the window references and the surface flag and sets mSkipFrame for
		// the splash creation.
		case STATE_START:
			mSurfaceCreated = false;
			mTitleWin = null;
			mGameWin = null;
			mWorldMapWin = null;
			mSplashWin = null;

			mSkipFrame = true;
			break;
			
		case STATE_SPLASH:
			break;
			
		case STATE_GO_TITLE_FROM_SPLASH:

			mSkipFrame = true;
			break;
			
		case STATE_TITLE:
			mGameWin = null;
			break;
			
		case STATE_GO_QUICKPLAY_FROM_TITLE:
			mSkipFrame = true;
			break;
			
		case STATE_QUICKPLAY:
			mTitleWin = null;
			break;
			
		case STATE_GO_TITLE_FROM_QUICKPLAY:
			mSkipFrame = true;
			break;
			
		case STATE_GO_INTRO_FROM_TITLE:
			mSkipFrame = true;
			break;
			
		case STATE_INTRO:
			mTitleWin = null;
			break;
		case STATE_GO_WORLDMAP_FROM_INTRO:
			mSkipFrame = true;
			break;
			
		case STATE_GO_WORLDMAP_FROM_TITLE:
			mSkipFrame = true;
			break;
		
		case STATE_WORLDMAP:
			mTitleWin = null;
			break;
			
		case STATE_GO_TITLE_FROM_WORLDMAP:
			mSkipFrame = true;
			break;
			
		case STATE_GO_MINIINTRO_FROM_WORLDMAP:
			mSkipFrame = true;
			break;
			
		case STATE_MINIINTRO:
			mWorldMapWin = null;
			break;
			
		case STATE_GO_GAME_FROM_MINIINTRO:
			mSkipFrame = true;
			break;
			
		case STATE_GAME:
			mMiniIntroWin = null;
			break;
			
		case STATE_GO_WORLDMAP_FROM_GAME:
			mSkipFrame = true;
			break;
			
		case STATE_GO_TITLE_FROM_GAME:
			mSkipFrame = true;
			break;
			
		case STATE_GO_EXTRO_FROM_GAME:
			mSkipFrame = true;
			break;
			
		case STATE_EXTRO:
			mGameWin = null;
			break;
			
		case STATE_GO_TITLE_FROM_EXTRO:
			mSkipFrame = true;
			break;
			
		case STATE_ENTER_STAGE:
			// Tells the world map to enter its current stage, then swaps the target for mState so
			// the state machine stays where it is.
			mWorldMapWin.enterCurrentStage();
			state = mState;
			break;
			
		case STATE_RESTART_LEVEL:
			// Restarting is accepted only from quickplay. Elsewhere the request is cancelled by
			// restoring mNextState and returning before mState changes.
			if (mState != STATE_QUICKPLAY) {
				mNextState = mState;
				return;
			}
			mSkipFrame = true;
			break;

		default:
			break;
		}
		
		mState = state;
		mNextState = state;
	}
}
