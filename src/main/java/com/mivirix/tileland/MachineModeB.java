/*
 * Runs the mode B sub-game on top of Machine. It keeps a 20-slot queue of upcoming tiles and hands
 * them out one at a time through the scheduler, refilling each emptied slot with a fresh random
 * tile. During construction the queue is laid onto a 5 by 4 test board and reshuffled until enough
 * equal neighbours or power-ups appear. A small state machine (intro, playing, paused, game over)
 * decides when updateMachine runs, and pause and resume remember the state to return to.
 */
package com.mivirix.tileland;

import com.mivirix.graphics.Scene;

/**
 * Maquina del sub-juego modo B.
 * 
 */
public final class MachineModeB extends Machine
{
    /** Estados de la maquina. */
    private static final int STATE_INTRO = 0,
            STATE_PAUSED = 1, STATE_PLAYING = 2, STATE_GAME_OVER = 3;

    /**
     * mCurrentTile is one above the next index to eject, and it starts at mNumTiles so the first
     * ejection reads the last slot. mPrevState holds the state that resume restores.
     */
    private int mState, mPrevState, mNumTiles, mCurrentTile, mNumDifferentTiles;
    private int[] mTiles;
    /**
     * On average, one random tile in every mTilesPerPowUp is a star or a bomb.
     */
    private int mTilesPerPowUp;
    /**
     * Scratch 5 by 4 board, used only by willLockBoard during construction and then dropped.
     */
    private int[][] mTestBoard;
    
    /**
     * Constructor.
     * 
     * @param scheduler Planificador de mensajes.
     * @param scene Contenedor de graficos.
     * @param tileset Conjunto de fichas.
     * @param numDifferentTiles Numero de fichas distintas.
     * @param tilesPerPowUp Fichas por cada power-up.
     */
    public MachineModeB(GameWindow.Scheduler scheduler,
            final Scene scene, final String tileset, int numDifferentTiles, int tilesPerPowUp)
    {
        super(scheduler, scene, tileset);
        
        // Rejected because getRandomTile draws an ordinary tile as a value from 0 to
        // numDifferentTiles - 1.
        if (numDifferentTiles <= 0)
        {
            throw new IllegalArgumentException(
                    "MachineModeB: Invalid numDifferentTiles argument");
        }
        
        mNumTiles = 20;
        mCurrentTile = mNumTiles;
        mNumDifferentTiles = numDifferentTiles;
        mTiles = new int[mNumTiles];
        mTilesPerPowUp = tilesPerPowUp;
        for (int i = 0; i < mNumTiles; i++)
        {
            mTiles[i] = getRandomTile();
        }
        
        mTestBoard = new int [5][4];
        // Makes four random swaps and checks again, repeating until the 20 queued tiles give at
        // least three matches. Since mNumTiles is also 20, each check covers the whole queue.
        while (willLockBoard(20))
        {
            shuffleTiles(4);
        }
        mTestBoard = null;
        
        mState = STATE_INTRO;
    }
    
    /**
     * {@inheritDoc}
     */
    public void destroy()
    {
        mTiles = null;
        super.destroy();
    }
    
    /**
     * {@inheritDoc}
     */
    public void update(int deltaTimeMillis)
    {
        // STATE_PAUSED has no case, so a paused machine gets no updateMachine calls.
        switch (mState)
        {
        case STATE_INTRO: updateMachine(deltaTimeMillis); break;
        case STATE_PLAYING: updateMachine(deltaTimeMillis); break;
        case STATE_GAME_OVER: updateMachine(deltaTimeMillis); break;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void start()
    {
        mState = STATE_PLAYING;
    }
    
    /**
     * {@inheritDoc}
     */
    public void pause()
    {
        // Game over cannot be paused. Pausing twice would overwrite mPrevState with STATE_PAUSED,
        // and resume would then never leave the paused state.
        if (mState != STATE_PAUSED && mState != STATE_GAME_OVER )
        {
            pauseGears();
            mPrevState = mState;
            mState = STATE_PAUSED;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void resume()
    {
        if (mState == STATE_PAUSED)
        {
            resumeGears();
            mState = mPrevState;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void gameOver(boolean playerWin)
    {
        if (playerWin)
        {
            bossLoose();
        }
        else
        {
            bossWin();
        }
        mState = STATE_GAME_OVER;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isWin()
    {
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isLoose()
    {
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    protected boolean canEjectTile(int tilesPending)
    {
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean discardTile(int tileType)
    {
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    protected void ejectNextTile()
    {
        // Ejects from the highest index down (19, 18, ..., 0), and the else branch then wraps back
        // to 19. Each ejected slot is refilled at once, so the queue always holds mNumTiles tiles.
        if (mCurrentTile > 0)
        {
            mCurrentTile--;
            mScheduler.sendMessage(GameWindow.Scheduler.MSG_TILE_EJECTED,
                    mTiles[mCurrentTile], 0);
            mTiles[mCurrentTile] = getRandomTile();
        }
        else
        {
            mCurrentTile = mNumTiles - 1;
            mScheduler.sendMessage(GameWindow.Scheduler.MSG_TILE_EJECTED,
                    mTiles[mCurrentTile], 0);
            mTiles[mCurrentTile] = getRandomTile();
        }
    }
    
    private int getRandomTile()
    {
        // With tilesPerPowUp of 10, a draw of 0 out of ten gives a power-up, split evenly between
        // star and bomb. Any other draw gives an ordinary type from 0 to mNumDifferentTiles - 1.
        return mRandom.nextInt(mTilesPerPowUp) == 0?
                (mRandom.nextInt(2) == 0? Tile.TYPE_STAR: Tile.TYPE_BOMB):
                    mRandom.nextInt(mNumDifferentTiles);
    }
    
    private void shuffleTiles(int shuffles)
    {
        for (int i = 0; i < shuffles; i++)
        {
            // Source and destination may be the same index, and that swap then changes nothing.
            int source = mRandom.nextInt(mNumTiles),
                destiny = mRandom.nextInt(mNumTiles), swap;
            swap = mTiles[destiny];
            mTiles[destiny] = mTiles[source];
            mTiles[source] = swap;
        }
    }
    
    /**
     * Lays the last numTiles queue entries onto mTestBoard in ejection order. Index 19 starts at
     * the bottom row going right to left, and the next row up runs left to right, snaking upward.
     * Cells beyond numTiles get the 9999 sentinel. Returns true when fewer than three matches are
     * found.
     */
    private boolean willLockBoard(int numTiles)
    {
        int matches = 0, i, j, currentTile;
        boolean leftToRight = false;
        
        currentTile = mNumTiles - 1;
        for (i = 4; i >= 0; i--)
        {
            if (leftToRight)
            {
                for (j = 0; j < 4; j++)
                {
                    if (currentTile >= mNumTiles - numTiles)
                    {
                        mTestBoard[i][j] = mTiles[currentTile];
                    }
                    else
                    {
                        mTestBoard[i][j] = 9999;
                    }
                    currentTile--;
                }
            }
            else
            {
                for (j = 3; j >= 0; j--)
                {
                    if (currentTile >= mNumTiles - numTiles)
                    {
                        mTestBoard[i][j] = mTiles[currentTile];
                    }
                    else
                    {
                        mTestBoard[i][j] = 9999;
                    }
                    currentTile--;
                }
            }
            if (leftToRight)
            {
                leftToRight = false;
            }
            else
            {
                leftToRight = true;
            }
        }
        
        // Each star or bomb counts as one match. An ordinary tile counts one match for each equal
        // tile among its eight neighbours, so an equal pair counts twice. One pair alone gives 2
        // and still fails; a pair plus a star gives 3 and passes.
        for (i = 0; i < 5; i++)
        {
            for (j = 0; j < 4; j++)
            {
                int type = mTestBoard[i][j];
                if (type != 9999)
                {
                    if (type == Tile.TYPE_STAR || type == Tile.TYPE_BOMB)
                    {
                        matches++;
                    }
                    else
                    {
                        if (i > 0 && j > 0 && mTestBoard[i - 1][j - 1] == type)
                        {
                            matches++;
                        }
                        if (i > 0 && mTestBoard[i - 1][j] == type)
                        {
                            matches++;
                        }
                        if (i > 0 && j < 3 && mTestBoard[i - 1][j + 1] == type)
                        {
                            matches++;
                        }
                        if (j < 3 && mTestBoard[i][j + 1] == type)
                        {
                            matches++;
                        }
                        if (i < 4 && j < 3 && mTestBoard[i + 1][j + 1] == type)
                        {
                            matches++;
                        }
                        if (i < 4 && mTestBoard[i + 1][j] == type)
                        {
                            matches++;
                        }
                        if (i < 4 && j > 0 && mTestBoard[i + 1][j - 1] == type)
                        {
                            matches++;
                        }
                        if (j > 0 && mTestBoard[i][j - 1] == type)
                        {
                            matches++;
                        }
                    }
                }
            }
        }
        return matches < 3;
    }
}
