/*
 * Runs one game session: the constructor builds a scene plus a chronometer, tile counter, machine,
 * board and game-over overlay chosen by game mode, and per-frame update drives a state machine
 * from playing through win or loss, achievement dialogs and a final end state. While playing,
 * input events go to the board, and a native GUI show moves the game into a blinking pause that a
 * touch or centre press clears. Components never call each other directly; they send integer
 * messages through the inner Scheduler, which reads this window's component fields. Calling
 * destroy nulls those fields, so the window cannot be updated or drawn afterwards.
 */
package com.mivirix.tileland;

import com.mivirix.core.Core;
import com.mivirix.core.Event;
import com.mivirix.core.PersistentState;
import com.mivirix.core.Window;
import com.mivirix.graphics.Scene;
import com.mivirix.graphics.Text;
import com.mivirix.lib.StringLib;
import com.mivirix.math.RefSystem2D;
import com.mivirix.sound.Sound;
import com.mivirix.tileland.full.R;
import com.mivirix.util.StrUtil;

import javax.microedition.khronos.opengles.GL10;

/**
 * Implements the entire game and a few overlays (pause, gameover, victory...
 * etc).
 */
public final class GameWindow extends Window {

    /**
     * Represents a quick play normal mode
     */
    public static final int MODE_QUICK_NORMAL = 0;
    /**
     * Represents a quick play time attack mode
     */
    public static final int MODE_QUICK_TIME_ATTACK = 1;
    
    /**
     * Represents a history normal mode
     */
    public static final int MODE_HISTORY_NORMAL = 2;
    
    /**
     * Represents a history time attack mode
     */
    public static final int MODE_HISTORY_TIME_ATTACK = 3;
    
    // Intervals
    private static final int GAME_OVER_TIME_MILLIS = 6000;
    /**
     * Pause blink period; like the game-over interval above, it is compared against
     * mElapsedTimeMillis, which is reset on every state change that starts a timer.
     */
    private static final int BLINK_TIME_MILLIS = 400;

    // States
    private static final int STATE_PLAYING = 0;
    /**
     * STATE_WIN and STATE_LOOSE hold for GAME_OVER_TIME_MILLIS while the game-over animation runs,
     * then lead to achievements or straight to STATE_END.
     */
    private static final int STATE_WIN = 1;
    private static final int STATE_LOOSE = 2;
    /**
     * STATE_ACHIEVEMENT_A shows at most one achievement dialog per update and moves to
     * STATE_ACHIEVEMENT_B; B does nothing until achievementAccepted sets A again, so achievements
     * are shown one at a time.
     */
    private static final int STATE_ACHIEVEMENT_A = 3;
    private static final int STATE_ACHIEVEMENT_B = 4;
    /**
     * In STATE_END only the board, machine and game-over animations keep updating, and isOver
     * reports true.
     */
    private static final int STATE_END = 5;
    /**
     * STATE_PAUSED is entered only from STATE_PLAYING and left only by a touch, trackball press or
     * D-pad centre press.
     */
    private static final int STATE_PAUSED = 6;

    // Game components
    private Scene mScene;
    /**
     * Created before the components because their constructors take it; it is a non-static inner
     * class, so it dispatches to whatever the component fields of this window hold.
     */
    private Scheduler mScheduler;
    private Chronometer mChrono;
    private TileCounter mCounter;
    /**
     * The concrete Machine and Board subclasses depend on the game mode; see the constructor
     * switch.
     */
    private Machine mMachine;
    private Board mBoard;
    private GameOver mGameOver;

    // Internal state
    private int mState;
    /**
     * Set at the moment the game leaves STATE_PLAYING and unchanged afterwards, so isVictory is
     * only meaningful once play has ended.
     */
    private boolean mIsVictory;
    private int mGameMode;
    /**
     * Tracks whether this window started music, so it is stopped on win, loss or destroy only if
     * it was started.
     */
    private boolean mPlayingMusic;
    /**
     * Fractional trackball motion accumulated per axis until it reaches one whole step.
     */
    private float mTBallAccumX;
    private float mTBallAccumY;
    /**
     * Key "stage_" plus the stage number; its int value is a bit set where bit 1 marks a
     * history-normal win and bit 2 a history-time-attack win.
     */
    private String mPersistentStateString;
    private int mStage;
    /**
     * One timer shared by the win/loss delay and the pause blink; each state that uses it resets
     * it when entered.
     */
    private int mElapsedTimeMillis;
    /**
     * Overlay node holding the "paused" text; it is shown and hidden to blink while paused.
     */
    private Scene.Node mResumeText;

    /**
     * Constructor
     * 
     * @param gameMode game mode that is currently playing
     * @param stage current stage number that must be loaded
     */
    public GameWindow(int gameMode, int stage, int numTiles, int numDiffTiles,
            int numPowUps, int numShuffles, int time, int numTilesPerPowUp,
            int extraTimePerTile) {
        
        // The stage number selects the tileset, the music track, the persistent key and the
        // achievement chain.
        mStage = stage;
        mPersistentStateString = "stage_" + mStage;
        
        // The scheduler must exist before the switch below, since every Machine and Board is built
        // with it.
        mScheduler = new Scheduler();
        mScene = new Scene();

        // Create blinking "paused" text
        Text text = new Text(
                Core.GetDefaultStringLib().getString(
                        R.string.str_PAUSED),
                        "font_big", Core.GetDefaultFontLib());
        text.setAnchor(10);
        // The text is added to the overlay layer and hidden at once; only STATE_PAUSED makes it
        // visible.
        mResumeText = mScene.add(text, new RefSystem2D(160.0F, 234, 0), Scene.LAYER_OVERLAY);        
        mResumeText.hide();
        
        // Create components according to the desired mode
        final String tileset = TileLand.getStagePrefix(mStage);
        // gameMode must be one of the four MODE_ constants; any other value leaves every component
        // null, and the first update or event then throws NullPointerException.
        switch (gameMode) {
        case MODE_QUICK_NORMAL:
            mChrono = new Chronometer(Chronometer.MODE_COUNT_UP, 0, mScene);
            mCounter = new TileCounter(numTiles, mScene);
            mMachine = new MachineModeA(mScheduler, mScene, tileset, numTiles,
                    numDiffTiles, numPowUps, numShuffles);
            mBoard = new BoardModeA(mScheduler, tileset, mScene);
            break;

        case MODE_QUICK_TIME_ATTACK:
            mChrono = new Chronometer(Chronometer.MODE_COUNT_DOWN, time, mScene);
            // Quick time attack gives the counter -1 instead of numTiles, and on a loss its
            // getCount is what gets sent as the score.
            mCounter = new TileCounter(-1, mScene);
            mMachine = new MachineModeB(mScheduler, mScene, tileset, numDiffTiles,
                    numTilesPerPowUp);
            mBoard = new BoardModeB(mScheduler, extraTimePerTile, tileset, mScene);
            break;
        case MODE_HISTORY_NORMAL:
            mChrono = new Chronometer(Chronometer.MODE_COUNT_UP, 0, mScene);
            mCounter = new TileCounter(numTiles, mScene);
            mMachine = new MachineModeA(mScheduler, mScene, tileset, numTiles,
                    numDiffTiles, numPowUps, numShuffles);
            mBoard = new BoardModeA(mScheduler, tileset, mScene);
            break;
        case MODE_HISTORY_TIME_ATTACK:
            mChrono = new Chronometer(Chronometer.MODE_COUNT_DOWN, time, mScene);
            mCounter = new TileCounter(numTiles, mScene);
            mMachine = new MachineModeB(mScheduler, mScene, tileset, numDiffTiles,
                    numTilesPerPowUp);
            mBoard = new BoardModeB(mScheduler, extraTimePerTile, tileset, mScene);            
            break;
        }

        mGameMode = gameMode;
        // The game-over overlay shares the same scene and tileset and stays idle until MSG_WIN or
        // MSG_LOOSE reaches it.
        mGameOver = new GameOver(mScene, tileset);
        mIsVictory = false;
        mTBallAccumX = 0;
        mTBallAccumY = 0;
        mPlayingMusic = false;
        // Starts in STATE_PLAYING, but music waits in update until the board's intro sequence has
        // finished.
        mState = STATE_PLAYING;
    }

    /**
     * Called for cleanup purpouses.
     */
    public void destroy() {
        // Stops music only if this window started it, so music owned by other screens is left
        // alone.
        if (mPlayingMusic) {
            Sound.StopMusic();
        }

        // Each component is destroyed and its field nulled before mScene is destroyed last;
        // afterwards any update, event or Scheduler message would throw NullPointerException.
        mBoard.destroy();
        mBoard = null;

        mMachine.destroy();
        mMachine = null;

        mChrono.destroy();
        mChrono = null;

        mCounter.destroy();
        mCounter = null;

        mGameOver.destroy();
        mGameOver = null;

        // The text drawable is destroyed separately, then its node is removed from the scene
        // before the scene itself is destroyed.
        mResumeText.getDrawable().destroy();
        mScene.remove(mResumeText);
        mResumeText = null;
        
        mScene.destroy();
        mScene = null;

        mScheduler = null;
    }

    /**
     * Receive the events and propagate it to the current components
     * 
     * @param e
     */
    @Override
    public void processEvent(Event e) {

        // Most events act only in STATE_PLAYING; in every other state, including the win, loss and
        // achievement states, input is ignored apart from the resume keys and the native GUI
        // event.
        switch (e.type) {
        case Event.EVT_TOUCH_DOWN:
            // Screen touch
            if (mState == STATE_PAUSED) {
                // Resuming sets the state before sending MSG_RESUME and hides the blinking text if
                // it happened to be on, so it never stays visible during play.
                mState = STATE_PLAYING;
                if(mResumeText.isVisible()) mResumeText.hide();
                mScheduler.sendMessage(Scheduler.MSG_RESUME, 0, 0);
            } else if(mState == STATE_PLAYING) {
                // Touch coordinates are truncated to whole pixels before reaching the board.
                mBoard.touchDown((int)e.x, (int)e.y);
            }
            break;

        case Event.EVT_TRACKBALL_MOVE:
            // Trackball movement
            if (mState == STATE_PLAYING) {
                // Each axis fires one key press when the accumulated motion reaches ±1 and then
                // resets to zero, discarding any remainder; for example x moves of 0.4, 0.4 and
                // 0.3 give 1.1 on the third event, one KEY_RIGHT press, and back to 0. Both axes
                // can fire in the same event, and no keyUp is ever sent for trackball moves.
                mTBallAccumX += e.x;
                mTBallAccumY += e.y;

                if (mTBallAccumX >= 1) {
                    mTBallAccumX = 0;
                    mBoard.keyDown(Board.KEY_RIGHT);
                } else if (mTBallAccumX <= -1) {
                    mTBallAccumX = 0;
                    mBoard.keyDown(Board.KEY_LEFT);
                }

                if (mTBallAccumY >= 1) {
                    mTBallAccumY = 0;
                    mBoard.keyDown(Board.KEY_DOWN);
                } else if (mTBallAccumY <= -1) {
                    mTBallAccumY = 0;
                    mBoard.keyDown(Board.KEY_UP);
                }
            }
            break;

        case Event.EVT_TRACKBALL_DOWN:
            // A trackball press resumes play like a touch does; while playing it acts as an Enter
            // press, released by EVT_TRACKBALL_UP.
            if (mState == STATE_PAUSED) {
                mState = STATE_PLAYING;
                if(mResumeText.isVisible()) mResumeText.hide();
                mScheduler.sendMessage(Scheduler.MSG_RESUME, 0, 0);
            } else if(mState == STATE_PLAYING)
                mBoard.keyDown(Board.KEY_ENTER);
            break;

        case Event.EVT_TRACKBALL_UP:
            if(mState == STATE_PLAYING) mBoard.keyUp(Board.KEY_ENTER);
            break;

        // Each D-pad direction maps straight to the matching board key, down and up events being
        // forwarded separately.
        case Event.EVT_DPAD_KEYUP_DOWN:
            if(mState == STATE_PLAYING) mBoard.keyDown(Board.KEY_UP);
            break;

        case Event.EVT_DPAD_KEYUP_UP:
            if(mState == STATE_PLAYING) mBoard.keyUp(Board.KEY_UP);
            break;

        case Event.EVT_DPAD_KEYDOWN_DOWN:
            if(mState == STATE_PLAYING)  mBoard.keyDown(Board.KEY_DOWN);
            break;

        case Event.EVT_DPAD_KEYDOWN_UP:
            if(mState == STATE_PLAYING)  mBoard.keyUp(Board.KEY_DOWN);
            break;

        case Event.EVT_DPAD_KEYRIGHT_DOWN:
            if(mState == STATE_PLAYING)  mBoard.keyDown(Board.KEY_RIGHT);
            break;

        case Event.EVT_DPAD_KEYRIGHT_UP:
            if(mState == STATE_PLAYING)  mBoard.keyUp(Board.KEY_RIGHT);
            break;

        case Event.EVT_DPAD_KEYLEFT_DOWN:
            if(mState == STATE_PLAYING)  mBoard.keyDown(Board.KEY_LEFT);
            break;

        case Event.EVT_DPAD_KEYLEFT_UP:
            if(mState == STATE_PLAYING)  mBoard.keyUp(Board.KEY_LEFT);
            break;

        case Event.EVT_DPAD_KEYCENTER_DOWN:
            if (mState == STATE_PAUSED) {
                mState = STATE_PLAYING;
                if(mResumeText.isVisible()) mResumeText.hide();
                mScheduler.sendMessage(Scheduler.MSG_RESUME, 0, 0);
            } else if(mState == STATE_PLAYING)  mBoard.keyDown(Board.KEY_ENTER);
            break;

        case Event.EVT_DPAD_KEYCENTER_UP:
            if(mState == STATE_PLAYING) mBoard.keyUp(Board.KEY_ENTER);
            break;

        // Shown native GUI pauses play and resets the blink timer; after a win or loss it skips
        // the remaining delay and achievements by jumping straight to STATE_END.
        case Event.EVT_NATIVE_GUI_SHOW:
            // Pause the game and display the pause menu
            if(mState == STATE_PLAYING) {
                mState = STATE_PAUSED;
                mElapsedTimeMillis = 0;
                mScheduler.sendMessage(Scheduler.MSG_PAUSE, 0, 0);
            } else if(mState == STATE_WIN || mState == STATE_LOOSE) {
                // Force the window state to END, and wait to the MenuSystem to
                // do all the hard work
                mState = STATE_END;
            }
            break;
        }
    }

    /**
     * Nothing runs outside active updates; the game simply freezes.
     */
    @Override
    public void pasiveUpdate(int deltaTimeMillis) {
        // Empty
    }

    /**
     * Entry point where DeltaTime enters to fire then update our internal
     * components
     * 
     * @param deltaTimeMillis
     *            elapsed time since last fired update
     */
    @Override
    public void update(int deltaTimeMillis) {
        // One state-machine step per frame; most states also advance the components that animate
        // in that state.
        switch (mState) {
        case STATE_PLAYING:
            // Music waits for the board intro and rotates by stage number: stage 4 gives 4 % 3 = 1
            // and MUSIC_C, stage 3 gives 0 and MUSIC_B, stage 5 gives 2 and MUSIC_A.
            if (!mPlayingMusic && !mBoard.isIntroSequence()) {
                if(mStage%3==0) Sound.PlayMusic(Sound.MUSIC_B);
                else if(mStage%3==1) Sound.PlayMusic(Sound.MUSIC_C);
                else Sound.PlayMusic(Sound.MUSIC_A);
                mPlayingMusic = true;
            }
            // Components update before the end conditions are checked, so a win or loss caused in
            // this frame is acted on at once.
            mBoard.update(deltaTimeMillis);
            mMachine.update(deltaTimeMillis);
            mChrono.update(deltaTimeMillis);
            mCounter.update(deltaTimeMillis);

            // Win conditions are tested before loss conditions, so if both become true on the same
            // frame the game counts as won.
            if (mCounter.isWin() || mChrono.isWin() || mBoard.isWin() || mMachine.isWin()) {
                if (mPlayingMusic) {
                    Sound.StopMusic();
                }

                // MSG_WIN tells the board, machine, chronometer and overlay that the game is over;
                // the timer reset starts the game-over delay.
                mScheduler.sendMessage(Scheduler.MSG_WIN, 0, 0);
                mElapsedTimeMillis = 0;
                mIsVictory = true;
                mState = STATE_WIN;
            } else if (mCounter.isLoose() || mChrono.isLoose() || mBoard.isLoose() || mMachine.isLoose()) {
                if (mPlayingMusic) {
                    Sound.StopMusic();
                }

                mScheduler.sendMessage(Scheduler.MSG_LOOSE, 0, 0);
                mElapsedTimeMillis = 0;
                mIsVictory = false;
                mState = STATE_LOOSE;
            }
            break;

        case STATE_WIN:
            // The check runs before the timer is advanced, so with 16 ms frames the delay ends on
            // the first frame where the total has reached 6000, after 375 frames.
            if (mElapsedTimeMillis >= GAME_OVER_TIME_MILLIS) {                
                // The stage flags are merged with OR, so winning the other history mode keeps an
                // earlier win: a stored value of 2 becomes 3 after a history-normal win.
                final int curStageState = PersistentState.ReadInt(mPersistentStateString, 0);
                                
                if(mGameMode == MODE_HISTORY_NORMAL) {
                    PersistentState.WriteInt(mPersistentStateString, curStageState | 1);
                    mState = STATE_ACHIEVEMENT_A;
                } else if(mGameMode == MODE_HISTORY_TIME_ATTACK) {
                    PersistentState.WriteInt(mPersistentStateString, curStageState | 2);                    
                    mState = STATE_ACHIEVEMENT_A;
                } else {
                    // Quick modes record nothing and end at once with a play-again dialog; quick
                    // normal also offers the chronometer time as a score.
                    Core.GetDialogManager().showNativeDialog(Main.DIALOG_PLAY_AGAIN);
                    if(mGameMode == MODE_QUICK_NORMAL) {
                        Core.GetDialogManager().showSendScoreDialog(mChrono.getTimeMillis());
                    }
                    mState = STATE_END;
                }
            }

            // During the delay the board, machine and overlay keep animating while the chronometer
            // and counter stay frozen.
            mElapsedTimeMillis += deltaTimeMillis;            
            mBoard.update(deltaTimeMillis);
            mMachine.update(deltaTimeMillis);
            mGameOver.update(deltaTimeMillis);
            break;

        case STATE_LOOSE:
            if (mElapsedTimeMillis >= GAME_OVER_TIME_MILLIS) {
                // Only quick modes show dialogs on a loss; history modes go to STATE_END silently.
                if (mGameMode == MODE_QUICK_NORMAL) {
                    Core.GetDialogManager().showNativeDialog(Main.DIALOG_PLAY_AGAIN);
                } else if (mGameMode == MODE_QUICK_TIME_ATTACK) {
                    Core.GetDialogManager().showNativeDialog(Main.DIALOG_PLAY_AGAIN);
                    // Quick time attack sends the tile count as its score even on a loss, since in
                    // that mode the count is the result.
                    Core.GetDialogManager().showSendScoreDialog(mCounter.getCount());
                }
                
                mState = STATE_END;
            }

            mElapsedTimeMillis += deltaTimeMillis;            
            mBoard.update(deltaTimeMillis);
            mMachine.update(deltaTimeMillis);
            mGameOver.update(deltaTimeMillis);
            break;

        case STATE_ACHIEVEMENT_A:
            final StringLib strLib = Core.GetDefaultStringLib();
            // In history normal each stage has its own chain of flags, checked in order: the first
            // one not yet stored is saved, shown and ends the pass. Clearing stage 0 for the first
            // time shows three dialogs one after another, Quick Play, Easy and Garden, each
            // waiting for achievementAccepted. A stage beyond 9 matches no case and goes straight
            // to STATE_END.
            if (mGameMode == MODE_HISTORY_NORMAL) {
                switch(mStage) {
                case 0:
                    // Each flag is written before its dialog is shown, so an achievement is
                    // granted once even if its dialog is never accepted.
                    if(!PersistentState.ReadBoolean("ACHI_QUICK_PLAY_NORMAL", false)) {
                        PersistentState.WriteBoolean("ACHI_QUICK_PLAY_NORMAL", true);
                        Core.GetDialogManager().showAchievementDialog(
                            StrUtil.Parse(strLib.getString(R.string.str_unlocked_mode),
                                    "%0", strLib.getString(R.string.str_Quick_Play)));
                        mState = STATE_ACHIEVEMENT_B;
                    } else if(!PersistentState.ReadBoolean("ACHI_DIFFICULTY_EASY", false)) {
                        PersistentState.WriteBoolean("ACHI_DIFFICULTY_EASY", true);
                        Core.GetDialogManager().showAchievementDialog(
                            StrUtil.Parse(strLib.getString(R.string.str_unlocked_difficulty_easy),
                                    "%0", strLib.getString(R.string.str_Easy)));
                        mState = STATE_ACHIEVEMENT_B;
                    } else if(!PersistentState.ReadBoolean("ACHI_STAGE_0", false)) {
                        PersistentState.WriteBoolean("ACHI_STAGE_0", true);
                        Core.GetDialogManager().showAchievementDialog(
                            StrUtil.Parse(strLib.getString(R.string.str_unlocked_stage),
                                    "%0", strLib.getString(R.string.str_Garden)));
                        mState = STATE_ACHIEVEMENT_B;
                    } 
                    break;
                    
                case 1:
                    if(!PersistentState.ReadBoolean("ACHI_STAGE_1", false)) {
                        PersistentState.WriteBoolean("ACHI_STAGE_1", true);
                        Core.GetDialogManager().showAchievementDialog(
                            StrUtil.Parse(strLib.getString(R.string.str_unlocked_stage),
                                    "%0", strLib.getString(R.string.str_Candy_Store)));
                        mState = STATE_ACHIEVEMENT_B;
                    }
                    break;
                    
                case 2:
                    if(!PersistentState.ReadBoolean("ACHI_DIFFICULTY_MEDIUM", false)) {
                        PersistentState.WriteBoolean("ACHI_DIFFICULTY_MEDIUM", true);
                        Core.GetDialogManager().showAchievementDialog(
                            StrUtil.Parse(strLib.getString(R.string.str_unlocked_difficulty_easy),
                                    "%0", strLib.getString(R.string.str_Medium)));
                        mState = STATE_ACHIEVEMENT_B;
                    } else if(!PersistentState.ReadBoolean("ACHI_STAGE_2", false)) {
                        PersistentState.WriteBoolean("ACHI_STAGE_2", true);
                        Core.GetDialogManager().showAchievementDialog(
                            StrUtil.Parse(strLib.getString(R.string.str_unlocked_stage),
                                    "%0", strLib.getString(R.string.str_Casino)));
                        mState = STATE_ACHIEVEMENT_B;
                    }
                    break;
                    
                case 3:
                    if(!PersistentState.ReadBoolean("ACHI_STAGE_3", false)) {
                        PersistentState.WriteBoolean("ACHI_STAGE_3", true);
                        Core.GetDialogManager().showAchievementDialog(
                            StrUtil.Parse(strLib.getString(R.string.str_unlocked_stage),
                                    "%0", strLib.getString(R.string.str_Tutti_Fruti)));
                        mState = STATE_ACHIEVEMENT_B;
                    }
                    break;
                    
                case 4:
                    if(!PersistentState.ReadBoolean("ACHI_DIFFICULTY_HARD", false)) {
                        PersistentState.WriteBoolean("ACHI_DIFFICULTY_HARD", true);
                        Core.GetDialogManager().showAchievementDialog(
                            StrUtil.Parse(strLib.getString(R.string.str_unlocked_difficulty_easy),
                                    "%0", strLib.getString(R.string.str_Hard)));
                        mState = STATE_ACHIEVEMENT_B;
                    } else if(!PersistentState.ReadBoolean("ACHI_STAGE_4", false)) {
                        PersistentState.WriteBoolean("ACHI_STAGE_4", true);
                        Core.GetDialogManager().showAchievementDialog(
                            StrUtil.Parse(strLib.getString(R.string.str_unlocked_stage),
                                    "%0", strLib.getString(R.string.str_Math_Class)));
                        mState = STATE_ACHIEVEMENT_B;
                    }
                    break;
                    
                case 5:
                    if(!PersistentState.ReadBoolean("ACHI_STAGE_5", false)) {
                        PersistentState.WriteBoolean("ACHI_STAGE_5", true);
                        Core.GetDialogManager().showAchievementDialog(
                            StrUtil.Parse(strLib.getString(R.string.str_unlocked_stage),
                                    "%0", strLib.getString(R.string.str_Playground)));
                        mState = STATE_ACHIEVEMENT_B;
                    }
                    break;
                    
                case 6:
                    if(!PersistentState.ReadBoolean("ACHI_STAGE_6", false)) {
                        PersistentState.WriteBoolean("ACHI_STAGE_6", true);
                        Core.GetDialogManager().showAchievementDialog(
                            StrUtil.Parse(strLib.getString(R.string.str_unlocked_stage),
                                    "%0", strLib.getString(R.string.str_Rainbow)));
                        mState = STATE_ACHIEVEMENT_B;
                    }
                    break;
                    
                case 7:
                    if(!PersistentState.ReadBoolean("ACHI_DIFFICULTY_EXPERT", false)) {
                        PersistentState.WriteBoolean("ACHI_DIFFICULTY_EXPERT", true);
                        Core.GetDialogManager().showAchievementDialog(
                            StrUtil.Parse(strLib.getString(R.string.str_unlocked_difficulty_easy),
                                    "%0", strLib.getString(R.string.str_Expert)));
                        mState = STATE_ACHIEVEMENT_B;
                    } else if(!PersistentState.ReadBoolean("ACHI_STAGE_7", false)) {
                        PersistentState.WriteBoolean("ACHI_STAGE_7", true);
                        Core.GetDialogManager().showAchievementDialog(
                            StrUtil.Parse(strLib.getString(R.string.str_unlocked_stage),
                                    "%0", strLib.getString(R.string.str_Factory)));
                        mState = STATE_ACHIEVEMENT_B;
                    }
                    break;
                    
                case 8:
                    if(!PersistentState.ReadBoolean("ACHI_STAGE_8", false)) {
                        PersistentState.WriteBoolean("ACHI_STAGE_8", true);
                        Core.GetDialogManager().showAchievementDialog(
                            StrUtil.Parse(strLib.getString(R.string.str_unlocked_stage),
                                    "%0", strLib.getString(R.string.str_Deep_Space)));
                        mState = STATE_ACHIEVEMENT_B;
                    }
                    break;
                    
                case 9:
                    if(!PersistentState.ReadBoolean("ACHI_ADVENTURE_TIME_ATTACK", false)) {
                        PersistentState.WriteBoolean("ACHI_ADVENTURE_TIME_ATTACK", true);
                        Core.GetDialogManager().showAchievementDialog(
                            StrUtil.Parse(StrUtil.Parse(strLib.getString(R.string.str_unlocked_style),
                                    "%0", strLib.getString(R.string.str_Time_Attack)),
                                    "%1", strLib.getString(R.string.str_Adventure)));
                        mState = STATE_ACHIEVEMENT_B;
                    } else if(!PersistentState.ReadBoolean("ACHI_STAGE_9", false)) {
                        PersistentState.WriteBoolean("ACHI_STAGE_9", true);
                        Core.GetDialogManager().showAchievementDialog(
                            StrUtil.Parse(strLib.getString(R.string.str_unlocked_stage),
                                    "%0", strLib.getString(R.string.str_Witch_Castle)));
                        mState = STATE_ACHIEVEMENT_B;
                    }
                    break;
                }
            } else if(mGameMode == MODE_HISTORY_TIME_ATTACK) {
                // History time attack has a single flag checked whatever the stage, so only the
                // first such win ever shows a dialog here.
                if(!PersistentState.ReadBoolean("ACHI_QUICK_PLAY_TIME_ATTACK", false)) {
                    PersistentState.WriteBoolean("ACHI_QUICK_PLAY_TIME_ATTACK", true);
                    Core.GetDialogManager().showAchievementDialog(                        
                            StrUtil.Parse(StrUtil.Parse(strLib.getString(R.string.str_unlocked_style),
                                    "%0", strLib.getString(R.string.str_Time_Attack)),
                                    "%1", strLib.getString(R.string.str_Quick_Play)));
                    mState = STATE_ACHIEVEMENT_B;
                }
            }
            
            // No pending achievements left: the game is over
            if(mState != STATE_ACHIEVEMENT_B) mState = STATE_END;
            break;

        case STATE_END:
            // The game-over overlay keeps animating behind the menu until the owner sees isOver
            // and destroys the window.
            mBoard.update(deltaTimeMillis);
            mMachine.update(deltaTimeMillis);
            mGameOver.update(deltaTimeMillis);
            break;

        case STATE_PAUSED:
            // The timer is compared before it is advanced, so with 16 ms frames the text toggles
            // every 25 frames (400 ms), blinking on and off.
            if (mElapsedTimeMillis >= BLINK_TIME_MILLIS) {
                mElapsedTimeMillis = 0;
                if(mResumeText.isVisible()) mResumeText.hide();
                else mResumeText.show();
            }
            mElapsedTimeMillis+=deltaTimeMillis;
            break;
        }
    }

    /**
     * Draws the scene over the screen
     * 
     * @param gl
     *            graphic renderer
     */
    @Override
    public void draw(GL10 gl) {
        // The whole game, overlays included, is a single scene, so one draw call renders
        // everything.
        mScene.draw(null, gl, false);
    }

    @Override
    public int getMenu() {
        // During the win and loss delays no menu is offered; other states choose between the
        // history and quick-play menus by game mode.
        if(mState == STATE_WIN || mState == STATE_LOOSE) return MENU_NULL;
        if(mGameMode == MODE_HISTORY_NORMAL || mGameMode == MODE_HISTORY_TIME_ATTACK) return TileLand.MENU_GAME_HISTORY;
        return TileLand.MENU_GAME_QUICKPLAY;
    }
    
    /**
     * Return wether window is over or not.
     * 
     * @return true if the game has reached its end state.
     */
    public boolean isOver() {
        // True only in STATE_END, reached after the dialogs and achievements or forced by a native
        // GUI show after a win or loss.
        return mState == STATE_END;
    }
    
    /**
     * False until a win is detected, so while play continues it cannot tell a loss from an
     * unfinished game.
     */
    public boolean isVictory() {
        return mIsVictory;
    }
    
    /**
     * Called when an achievement dialog is accepted; returning to STATE_ACHIEVEMENT_A makes the
     * next update look for further unclaimed achievements or finish the game.
     */
    public synchronized void achievementAccepted() {
        mState = STATE_ACHIEVEMENT_A;
    }

    /**
     * This class implements an inner protocol scheduler, that allows components
     * to send messages between them
     */
    public final class Scheduler {
        /**
         * Message codes with their parameters: par1 carries the tile for MSG_TILE_EJECTED and
         * MSG_DISCARD_TILE, the value passed to startGears for MSG_TILES_START_MOVING, the kill
         * count for MSG_REGULAR_TILES_KILLED and the amount for MSG_ADD_TIME; par2 is never read.
         */
        public static final int MSG_REQUEST_TILE = 0; // Requesting a new tile
        public static final int MSG_TILE_EJECTED = 1; // When machine is
                                                        // ejecting a tile
        public static final int MSG_TILES_START_MOVING = 2; // Starts the
                                                            // machine gears
        public static final int MSG_TILES_STOP_MOVING = 3; // Stops the
                                                            // machine gears
        public static final int MSG_PAUSE = 4; // Pause every component that
                                                // handles this message
        public static final int MSG_RESUME = 5; // Resume every component that
                                                // handles this message
        public static final int MSG_DISCARD_TILE = 6; // Discard next tile
        public static final int MSG_WIN = 7; // End, winning the game
        public static final int MSG_LOOSE = 8; // End, loosing game
        public static final int MSG_REGULAR_TILES_KILLED = 9; // When user
                                                                // kills
                                                                // regular tiles
        public static final int MSG_START_GAME = 10; // Starts every game
                                                        // component
        public static final int MSG_PAUSE_TIME = 11;
        public static final int MSG_RESUME_TIME = 12;
        public static final int MSG_ADD_TIME = 13;

        /**
         * Sends a protocoled scheduler message to the components that handle
         * it.
         * 
         * @param msg
         *            protocoled unique message
         * @param par1
         *            protocoled message parameter
         * @param par2
         *            protocoled message second parameter.
         * @return the result reported by the handling component, or true for
         *         messages that are always handled
         */
        public boolean sendMessage(int msg, int par1, int par2) {

            // Each message goes synchronously to fixed recipients in a fixed order; a code not
            // listed falls out of the switch and throws IllegalArgumentException.
            switch (msg) {
            case MSG_REQUEST_TILE:
                // Tile and gear messages return the single handling component's own result, so the
                // sender can tell whether the request was carried out.
                return mMachine.ejectTile();

            case MSG_TILE_EJECTED:
                return mBoard.insertTile(par1);

            case MSG_TILES_START_MOVING:
                return mMachine.startGears(par1);

            case MSG_TILES_STOP_MOVING:
                return mMachine.stopGears();

            case MSG_PAUSE:
                // Pause and resume reach the machine, board, chronometer and counter, but not the
                // game-over overlay.
                mMachine.pause();
                mBoard.pause();
                mChrono.pause();
                mCounter.pause();
                return true;

            case MSG_RESUME:
                mMachine.resume();
                mBoard.resume();
                mChrono.resume();
                mCounter.resume();
                return true;

            case MSG_DISCARD_TILE:
                return mMachine.discardTile(par1);

            case MSG_WIN:
                // The counter receives no game-over call; the other recipients learn whether the
                // game was won.
                mBoard.gameOver(true);
                mMachine.gameOver(true);
                mChrono.gameOver(true);
                mGameOver.gameOver(true);
                return true;

            case MSG_LOOSE:
                mBoard.gameOver(false);
                mMachine.gameOver(false);
                mChrono.gameOver(false);
                mGameOver.gameOver(false);
                return true;

            case MSG_REGULAR_TILES_KILLED:
                // One kill report updates the chronometer, machine and counter together, so time,
                // tile supply and count stay in step.
                mChrono.tilesKilled(par1);
                mMachine.tilesKilled(par1);
                mCounter.tilesKilled(par1);
                return true;

            case MSG_START_GAME:
                // Starts the chronometer and counter before the machine and board, so timing and
                // counting are running when tiles begin to flow.
                mChrono.start();
                mCounter.start();
                mMachine.start();
                mBoard.start();
                return true;

            // Time-only pause and resume touch just the chronometer and leave the board and
            // machine running.
            case MSG_PAUSE_TIME:
                mChrono.pause();
                return true;

            case MSG_RESUME_TIME:
                mChrono.resume();
                return true;

            // Adds par1 to the chronometer through addTime; in time-attack modes the board is
            // given extraTimePerTile at construction.
            case MSG_ADD_TIME:
                mChrono.addTime(par1);
                return true;
            }

            // Unknown message
            throw new IllegalArgumentException(
                    "GameWindow.Scheduler: Invalid message argument");
        }

    }   // End of Scheduler class
}
