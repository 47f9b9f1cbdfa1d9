/*
 * Runs a timed board mode as a state machine advanced by update: the intro state waits for start,
 * the moving state fills gaps on a timer or with a tile passed in through insertTile, and the
 * ready state is the only one that takes touch and key input. Pressed tiles lead through a kill or
 * unpress state that waits out a delay and the shine, and kills then pass through a stars delay
 * back into moving. Each kill sends the scheduler extra time equal to the kill result times the
 * per-tile bonus fixed at construction. setState runs entry actions and stores the new state,
 * while pause and resume save and restore it.
 */
package com.mivirix.tileland;

import com.mivirix.graphics.Scene;

/**
 * Implements modeB gameplay
 */
public final class BoardModeB extends Board
{
    // Board states /////////////////////////////////////////////////

    private static final int STATE_INTRO          = 0;
    /**
     * Only equality matters for these values, and STATE_RESUME never becomes mState.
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
                    mPrevState,     // State previous to pause
                    mElapsedTimeMillis,
                    mFillState,
                    mTileInsertedType,
                    mExtraTimePerTile;
    /**
     * mTileInserted and mTileInsertedType hold one tile from insertTile until the moving state
     * consumes it, and mMoveMsgAceppted keeps whether the start-moving message was accepted so a
     * stop message is only sent to match it.
     */
    private boolean mIsWin,
                    mIsLoose,
                    mTileInserted,
                    mMoveMsgAceppted,
                    mIsIntro;


    public BoardModeB(
                      GameWindow.Scheduler scheduler,
                      int       extraTimePerTile,
                      String    tilesetSpecs,
                      Scene     scene
                     )
    {
        super(scheduler, tilesetSpecs, scene);

        // The per-tile bonus is fixed here and used on every kill.
        mExtraTimePerTile = extraTimePerTile;
        mIsWin            = false;
        mIsLoose          = false;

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

                // The time bonus is animated in every state except intro and pause.
                updateTimeBonus(deltaTimeMillis);

                // A result other than kill or unpress leaves the board in ready.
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
                updateTimeBonus(deltaTimeMillis);

                // The counter is tested before it is raised, so with a delay of 100 and 20 ms
                // frames it passes 0, 20, 40, 60, 80, 100 and the sixth update leaves the delay.
                if(mElapsedTimeMillis < CHECK_DELAY_MILLIS)
                {
                    mElapsedTimeMillis += deltaTimeMillis;
                }
                else
                {
                    // Past the delay the board waits for the shine to end; then killPressedTiles
                    // runs while the message arguments are built, and its result times
                    // mExtraTimePerTile is sent, so a result of 3 with 500 per tile adds 1500.
                    if(!Tile.IsShineVisible())
                    {
                        // Send the bonus time
                        mScheduler.sendMessage(GameWindow.Scheduler.MSG_ADD_TIME,
                                               killPressedTiles(true, true)*mExtraTimePerTile,
                                               0);
                        setState(STATE_STARS_DELAY);
                    }
                }
                break;

            case STATE_UNPRESS_TILES:

                updateTiles(deltaTimeMillis);
                updateBoardStars(deltaTimeMillis);
                updateTimeBonus(deltaTimeMillis);

                if(mElapsedTimeMillis < CHECK_DELAY_MILLIS)
                {
                    mElapsedTimeMillis += deltaTimeMillis;
                }
                else
                {
                    if(!Tile.IsShineVisible())
                    {
                        // Unpressing goes straight back to ready and sends no bonus.
                        unpressPressedTiles();
                        setState(STATE_READY);
                    }
                }
                break;

            case STATE_STARS_DELAY:

                updateBoardStars(deltaTimeMillis);
                updateTimeBonus(deltaTimeMillis);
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

                // The sub-state starts as FILL_FILLED on entry to moving and then follows each
                // fillGap result.
                switch(mFillState)
                {
                    case FILL_CANNOT_FILL:

                        // Only when updateTiles returns false does the board enter ready.
                        if(!updateTiles(deltaTimeMillis))
                        {
                            setState(STATE_READY);
                        }
                        break;

                    case FILL_FILLED:

                        updateTiles(deltaTimeMillis);

                        // Timed fill steps are spaced by MOVE_DELAY_MILLIS, with the counter reset
                        // after each step.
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

                        // The step waits for insertTile; clearing the flag afterwards makes the
                        // next request wait for a fresh tile.
                        if(mTileInserted)
                        {
                            mElapsedTimeMillis = 0;
                            mFillState = fillGap(mTileInsertedType);
                            mTileInserted = false;
                        }
                        break;
                }
                updateBoardStars(deltaTimeMillis);
                updateTimeBonus(deltaTimeMillis);
                break;

            // After game over only stars and the time bonus animate, and isWin and isLoose report
            // false outside ready.
            case STATE_LOOSE:
                updateBoardStars(deltaTimeMillis);
                updateTimeBonus(deltaTimeMillis);
                break;

            case STATE_WIN:
                updateBoardStars(deltaTimeMillis);
                updateTimeBonus(deltaTimeMillis);
                break;

            case STATE_PAUSE:
                // Do nothing
                break;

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


    /**
     * Win or lose is entered from any state, skipping the checks made on entry to ready.
     */
    public void gameOver(boolean userWin)
    {
        if(userWin)
            setState(STATE_WIN);
        else
            setState(STATE_LOOSE);
    }


    public void start()
    {
        hideTileSelector();
        setState(STATE_MOVING);
    }


    public void pause()
    {
        // The guard keeps a repeated pause from saving STATE_PAUSE as the state to return to.
        if(mState != STATE_PAUSE)
        {
            hideTiles();
            hideTileSelector();
            setState(STATE_PAUSE);
        }
    }


    public void resume()
    {
        // The saved state returns without rerunning its entry actions, so delays continue where
        // they stopped.
        if(mState == STATE_PAUSE)
        {
            showTiles();
            showTileSelector();
            setState(STATE_RESUME);
        }
    }


    public boolean isWin()
    {
        // mIsWin and mIsLoose are set only on entering ready, so they count only there.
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
        // A tile is accepted only during the moving state, while the fill phase waits for a tile
        // and holds none yet. Otherwise false is returned and the board keeps no record of it.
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

                // Both checks run on each entry to ready, and the selector is shown only when
                // neither holds.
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

                // Sent on each entry to ready; the kill and unpress states send the matching
                // pause-time message.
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

            // The second argument is 1 if hasGaps holds and 0 if not, and the accepted result
            // gates the stop message sent on entering ready.
            case STATE_MOVING:

                // Check if some fall is needed to catch up
                if(hasGaps())
                    mMoveMsgAceppted = mScheduler.sendMessage(GameWindow.Scheduler.MSG_TILES_START_MOVING, 1, 0);
                else
                    mMoveMsgAceppted = mScheduler.sendMessage(GameWindow.Scheduler.MSG_TILES_START_MOVING, 0, 0);

                // Init insertion of tiles
                mFillState        = FILL_FILLED;
                // A tile left from an earlier moving phase is dropped, and the first timed fill
                // waits a full MOVE_DELAY_MILLIS.
                mTileInserted     = false;
                mElapsedTimeMillis = 0;
                break;

            case STATE_LOOSE:
                break;

            case STATE_WIN:
                break;

            case STATE_PAUSE:
                // The state is saved here before mState is overwritten below.
                mPrevState = mState;
                break;

            case STATE_RESUME:

                // Returning early keeps STATE_RESUME out of mState.
                mState = mPrevState;
                return;

            default:
                throw new IllegalStateException("Board: Invalid internal state");
        }

        mState = state;
    }
}
