/*
 * Runs one board mode as a state machine advanced by update: the intro state waits for start, the
 * moving state fills gaps on a timer or with a tile passed in through insertTile, and the ready
 * state is the only one that takes touch and key input. When the pressed-tiles check asks for it,
 * the board goes through a kill or unpress state that waits out a delay and the shine. A kill then
 * passes through a stars delay back into moving. setState runs each state's entry actions and
 * sends scheduler messages, while pause and resume save and restore the current state.
 */
package com.mivirix.tileland;

import com.mivirix.graphics.Scene;

/**
 * Implements modeA gameplay
 */
public final class BoardModeA extends Board
{
    // Board states /////////////////////////////////////////////////

    private static final int STATE_INTRO          = 0;
    /**
     * These values are only compared for equality, so their order carries no meaning; STATE_RESUME
     * is never stored in mState.
     */
    private static final int STATE_READY          = 1;
    private static final int STATE_KILL_TILES     = 2;
    private static final int STATE_UNPRESS_TILES  = 4;
    private static final int STATE_STARS_DELAY    = 3;
    private static final int STATE_MOVING         = 5;
    private static final int STATE_LOOSE          = 6;
    private static final int STATE_WIN            = 7;
    private static final int STATE_PAUSE          = 8;
    private static final int STATE_RESUME         = 9;

    ///////////////////////////////////////////////////////////////


    private int     mState,
                    mPrevState, // State previous to pause
                    mElapsedTimeMillis,
                    mFillState,
                    mTileInsertedType;
    /**
     * mIsWin and mIsLoose are recomputed on each entry to ready; mTileInserted holds at most one
     * tile from insertTile until the moving state uses it; mMoveMsgAceppted records whether the
     * scheduler accepted the start-moving message.
     */
    private boolean mIsWin        = false,
                    mIsLoose      = false,
                    mTileInserted,
                    mMoveMsgAceppted,
                    mIsIntro;


    public BoardModeA(
                      GameWindow.Scheduler scheduler,
                      String    tilesetSpecs,
                      Scene     scene
                     )
    {
        super(scheduler, tilesetSpecs, scene);

        // Start board
        setState(STATE_INTRO);
    }


    public void destroy()
    {
        // NB: The superclass handles the recycling of its own components

        super.destroy();
    }


    public void update(int deltaTimeMillis)
    {
        switch(mState)
        {
            case STATE_INTRO:
                // Do nothing
                break;

            case STATE_READY:

                updateTileSelector(deltaTimeMillis);
                updateTiles(deltaTimeMillis);
                updateBoardStars(deltaTimeMillis);

                // Any other check result keeps the board in ready for this frame.
                switch(checkPressedTiles())
                {
                    case CHECK_KILL_TILES:
                        setState(STATE_KILL_TILES);
                        break;

                    case CHECK_UNPRESS_TILES:
                        setState(STATE_UNPRESS_TILES);
                        break;
                }
                break;

            case STATE_KILL_TILES:

                updateTiles(deltaTimeMillis);
                updateBoardStars(deltaTimeMillis);

                // The counter is tested before it grows, so the move comes on the first frame
                // after it reaches the delay: with a delay of 100 and 40 ms frames it reads 0, 40,
                // 80, 120, and the fourth update moves on.
                if(mElapsedTimeMillis < CHECK_DELAY_MILLIS)
                {
                    mElapsedTimeMillis += deltaTimeMillis;
                }
                else
                {
                    // Past the delay the board still waits, frame by frame, until no shine is
                    // visible.
                    if(!Tile.IsShineVisible())
                    {
                        killPressedTiles(true, false);
                        setState(STATE_STARS_DELAY);
                    }
                }
                break;

            case STATE_UNPRESS_TILES:

                updateTiles(deltaTimeMillis);
                updateBoardStars(deltaTimeMillis);

                if(mElapsedTimeMillis < CHECK_DELAY_MILLIS)
                {
                    mElapsedTimeMillis += deltaTimeMillis;
                }
                else
                {
                    if(!Tile.IsShineVisible())
                    {
                        // Unpressing returns straight to ready without any refill.
                        unpressPressedTiles();
                        setState(STATE_READY);
                    }
                }
                break;

            case STATE_STARS_DELAY:

                updateBoardStars(deltaTimeMillis);
                if(mElapsedTimeMillis < STARS_DELAY_MILLIS)
                {
                    mElapsedTimeMillis += deltaTimeMillis;
                }
                else
                {
                    setState(STATE_MOVING);
                }
                break;

            case STATE_MOVING:

                // mFillState starts as FILL_FILLED on entry to moving and then takes whatever
                // fillGap returns, so the sub-state changes only when a fill step runs.
                switch(mFillState)
                {
                    case FILL_CANNOT_FILL:

                        // Ready is entered only once updateTiles returns false.
                        if(!updateTiles(deltaTimeMillis))
                        {
                            setState(STATE_READY);
                        }
                        break;

                    case FILL_FILLED:

                        updateTiles(deltaTimeMillis);

                        if(mElapsedTimeMillis < MOVE_DELAY_MILLIS)
                        {
                            mElapsedTimeMillis += deltaTimeMillis;
                        }
                        else
                        {
                            mElapsedTimeMillis = 0;
                            mFillState = fillGap();
                        }
                        break;

                    case FILL_TILE_REQUESTED:

                        updateTiles(deltaTimeMillis);

                        // No fill happens until insertTile stores a tile; clearing the flag after
                        // the step makes the next request wait for a new one.
                        if(mTileInserted)
                        {
                            mElapsedTimeMillis = 0;
                            mFillState = fillGap(mTileInsertedType);
                            mTileInserted = false;
                        }
                        break;
                }
                updateBoardStars(deltaTimeMillis);
                break;

            case STATE_LOOSE:
                updateBoardStars(deltaTimeMillis);
                break;

            case STATE_WIN:
                updateBoardStars(deltaTimeMillis);
                break;

            case STATE_PAUSE:
                // Do nothing
                break;

            // STATE_RESUME cannot reach here, since setState restores mPrevState instead of
            // storing it.
            default:
                throw new IllegalStateException("Board: Invalid internal state");
        }
    }


    public void touchDown(int xPos, int yPos)
    {
        if(mState == STATE_READY)
            processTouchDown(xPos, yPos);
    }


    public void keyDown(int keyCode)
    {
        if(mState == STATE_READY)
            processKeyDown(keyCode);
    }


    public void keyUp(int keyCode)
    {
        if(mState == STATE_READY)
            processKeyUp(keyCode);
    }


    public void gameOver(boolean userWin)
    {
        if(userWin)
            setState(STATE_WIN);
        else
            setState(STATE_LOOSE);
    }


    /**
     * The constructor leaves the board in intro, where update does nothing, so this call begins
     * play.
     */
    public void start()
    {
        hideTileSelector();
        setState(STATE_MOVING);
    }


    public void pause()
    {
        // The guard stops a second pause from saving STATE_PAUSE as the previous state, which
        // would leave resume stuck in pause.
        if(mState != STATE_PAUSE)
        {
            hideTiles();
            hideTileSelector();
            setState(STATE_PAUSE);
        }
    }


    public void resume()
    {
        if(mState == STATE_PAUSE)
        {
            showTiles();
            showTileSelector();
            // The saved state comes back without its entry actions, so mElapsedTimeMillis and the
            // scheduler messages carry on from before the pause.
            setState(STATE_RESUME);
        }
    }


    public boolean isWin()
    {
        // The flags are only set on entering ready, so win and lose are reported only in that
        // state.
        return mState == STATE_READY ? mIsWin : false;
    }


    public boolean isLoose()
    {
        return mState == STATE_READY ? mIsLoose : false;
    }


    public boolean isIntroSequence()
    {
        return mIsIntro;
    }


    public boolean insertTile(int type)
    {
        // Accept the tile only while the board is waiting for one
        boolean success = false;
        // Outside the moving state, or while the fill phase is not waiting for a tile or already
        // holds one, the tile is refused and false is returned, so the caller keeps ownership of
        // it.
        if (mState == STATE_MOVING && mFillState == FILL_TILE_REQUESTED && !mTileInserted)
        {
            mTileInserted     = true;
            mTileInsertedType = type;
            success           = true;
        }
        return success;
    }


    private void setState(int state)
    {
        switch (state)
        {
            case STATE_INTRO:
                mIsIntro = true;
                break;

            case STATE_READY:

                mIsIntro = false;

                // isClear and isLocked run on every entry to ready, and the selector is shown only
                // when neither holds.
                mIsWin   = isClear();

                mIsLoose = isLocked();

                // Start user interaction
                if(!mIsWin && !mIsLoose)
                    showTileSelector();

                // Notify move completion if the move start was accepted
                if(mMoveMsgAceppted)
                {
                    mScheduler.sendMessage(GameWindow.Scheduler.MSG_TILES_STOP_MOVING, 0, 0);
                    mMoveMsgAceppted = false;
                }

                // Sent on every entry to ready, matching the pause-time message sent on entering
                // kill or unpress.
                mScheduler.sendMessage(GameWindow.Scheduler.MSG_RESUME_TIME, 0, 0);
                break;

            case STATE_KILL_TILES:

                hideTileSelector();

                // Init shine animation
                mElapsedTimeMillis = 0;
                mScheduler.sendMessage(GameWindow.Scheduler.MSG_PAUSE_TIME, 0, 0);
                break;

            case STATE_UNPRESS_TILES:

                hideTileSelector();

                // Init shine animation
                mElapsedTimeMillis = 0;
                mScheduler.sendMessage(GameWindow.Scheduler.MSG_PAUSE_TIME, 0, 0);
                break;

            case STATE_STARS_DELAY:

                // Init subsection delay animation
                mElapsedTimeMillis = 0;
                break;

            // The second message argument is 1 when hasGaps holds and 0 otherwise; the returned
            // acceptance decides whether entering ready sends the stop message.
            case STATE_MOVING:

                // Check if some fall is needed to catch up
                if(hasGaps())
                    mMoveMsgAceppted = mScheduler.sendMessage(GameWindow.Scheduler.MSG_TILES_START_MOVING, 1, 0);
                else
                    mMoveMsgAceppted = mScheduler.sendMessage(GameWindow.Scheduler.MSG_TILES_START_MOVING, 0, 0);

                // Init insertion of tiles
                mFillState        = FILL_FILLED;
                // Resetting here drops any tile left from an earlier moving phase and makes the
                // first fill step wait a full MOVE_DELAY_MILLIS.
                mTileInserted     = false;
                mElapsedTimeMillis = 0;
                break;

            case STATE_LOOSE:
                break;

            case STATE_WIN:
                break;

            case STATE_PAUSE:
                // Saved before mState is overwritten at the end of this method.
                mPrevState = mState;
                break;

            case STATE_RESUME:

                // The early return keeps STATE_RESUME out of mState, so update never meets it.
                mState = mPrevState;
                return;

            default:
                throw new IllegalStateException("Board: Invalid internal state");
        }

        mState = state;
    }
}
