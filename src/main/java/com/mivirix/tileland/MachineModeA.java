package com.mivirix.tileland;

import com.mivirix.graphics.Scene;

public final class MachineModeA extends Machine
{
    /**********************************************************************
        Types of states
     **********************************************************************/
    private static final int STATE_INTRO = 0;
    private static final int STATE_PAUSED = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_GAME_OVER = 3;

    /**********************************************************************
        Members
     **********************************************************************/
    private int[] mTiles;
    private int mNumTiles;
    private int mNumDifferentTiles;
    private int mState;
    private int mPrevState;
    private int[][] mTestBoard;

    /**********************************************************************
        Constructs a MachineModeA instance
        - scheduler (IN): the scheduler to send messages
        - scene (IN): base scene to load the machine
        - tileset (IN): name of tileset for change layout.
        - numRegularTiles (IN): total number of regular tiles
        - numDifferentTiles (IN): number of different regular tiles
        - numPowUps (IN): number of power up tiles
        - shuffles (IN): number of swaps for the board
     **********************************************************************/
    public MachineModeA(GameWindow.Scheduler scheduler, Scene scene, String tileset, int numRegularTiles, int numDifferentTiles,
                        int numPowUps, int shuffles)
    {
        // Construct Machine
        super(scheduler, scene, tileset);

        // Check arguments
        if(numDifferentTiles <= 0)
        {
            throw new IllegalArgumentException("MachineModeA: Invalid numDifferentTiles argument");
        }
        // Every tile type needs the same even, non-zero count. For example, 40 regular tiles of 5
        // types gives 8 per type; 30 of 4 types gives 7 and is rejected. A remainder is rejected
        // too, since 42 of 5 types would leave two types with an odd count.
        int tilesPerType = numRegularTiles / numDifferentTiles;
        if((tilesPerType == 0) || ((tilesPerType % 2) != 0) || ((numRegularTiles % numDifferentTiles) != 0))
        {
            throw new IllegalArgumentException("MachineModeA: Invalid numRegularTiles and numDifferentTiles combination");
        }

        // Store parameters
        mNumTiles = numRegularTiles + numPowUps;
        mNumDifferentTiles = numDifferentTiles;

        // Create array
        mTiles = new int[mNumTiles];

        // Prepare initial uncoloured ordered array
        int i;
        for(i = 0; i < numRegularTiles; i++)
        {
            // Regular tiles cycle through the types 0..numDifferentTiles-1, so each type appears
            // tilesPerType times if the count divides evenly.
            mTiles[i] = (i % mNumDifferentTiles);
        }
        for(i = numRegularTiles; i < mNumTiles; i++)
        {
            // Power up tiles
            if(mRandom.nextInt(2) == 0)
            {
                mTiles[i] = Tile.TYPE_STAR;
            }
            else
            {
                mTiles[i] = Tile.TYPE_BOMB;
            }
        }

        // Randomly distribute PowerUp tiles through regular tiles
        for(i = numRegularTiles; i < mNumTiles; i++)
        {
            // Each power-up is swapped with a random position anywhere in the array, which may
            // include its own or another power-up's slot.
            int destiny = mRandom.nextInt(mNumTiles);
            int swap = mTiles[destiny];
            mTiles[destiny] = mTiles[i];
            mTiles[i] = swap;
        }

        // Shuffle the array
        shuffleTiles(shuffles);

        // Create testing board
        mTestBoard = new int[5][4];
        // The last 20 tiles fill the 5x4 test board; the array is reshuffled with 4 swaps at a
        // time until that first board has at least three possible matches. Fewer than three tiles
        // can never show three matches, so they are left as they are. The board is dropped
        // afterwards.
        while((mNumTiles >= 3) && willLockBoard(20))
        {
            shuffleTiles(4);
        }
        mTestBoard = null;

        // Set state
        mState = STATE_INTRO;
    }

    /**********************************************************************
        Releases resources
     **********************************************************************/
    @Override
    public void destroy()
    {
        // Clear tiles array
        mTiles = null;

        // Call super
        super.destroy();
    }

    /**********************************************************************
        Updates the machine
     **********************************************************************/
    @Override
    public void update(int deltaTimeMillis)
    {
        switch(mState)
        {
            case STATE_INTRO:
            {
                updateMachine(deltaTimeMillis);
                break;
            }

            case STATE_PAUSED:
            {
                // Do nothing, paused
                break;
            }

            case STATE_PLAYING:
            {
                updateMachine(deltaTimeMillis);
                break;
            }

            case STATE_GAME_OVER:
            {
                updateMachine(deltaTimeMillis);
                break;
            }
        }
    }

    /**********************************************************************
        Starts the machine
     **********************************************************************/
    @Override
    public void start()
    {
        // Set playing state
        mState = STATE_PLAYING;
    }

    /**********************************************************************
        Pauses the machine
     **********************************************************************/
    @Override
    public void pause()
    {
        // Pausing during game over is ignored, as is a second pause, so mPrevState never holds
        // PAUSED.
        if(mState != STATE_PAUSED && mState != STATE_GAME_OVER)
        {
            // Pause gears
            pauseGears();

            // Set previous state
            mPrevState = mState;

            // Pause machine
            mState = STATE_PAUSED;
        }
    }

    /**********************************************************************
        Resumes the machine
     **********************************************************************/
    @Override
    public void resume()
    {
        if(mState == STATE_PAUSED)
        {
            resumeGears();
            mState = mPrevState;
        }
    }

    /**********************************************************************
        Called when a game ends. It is called by a GameOver screen instance
        - playerWin (IN): true if player wins
     **********************************************************************/
    @Override
    public void gameOver(boolean playerWin)
    {
        if(playerWin)
        {
            bossLoose();
        }
        else
        {
            bossWin();
        }

        // Set game over state
        mState = STATE_GAME_OVER;
    }

    /**********************************************************************
        Gets if player has win the game
     **********************************************************************/
    @Override
    public boolean isWin()
    {
        // TODO
        return(false);
    }

    /**********************************************************************
        Gets if player has loost the game
     **********************************************************************/
    @Override
    public boolean isLoose()
    {
        // TODO
        return(false);
    }

    /**********************************************************************
        Checks if machine could eject a tile
     **********************************************************************/
    @Override
    protected boolean canEjectTile(int tilesPending)
    {
        // Check if we still have tiles to eject
        if(tilesPending < mNumTiles)
        {
            return(true);
        }
        else
        {
            return(false);
        }
    }

    /**********************************************************************
        Discards one tile of the given type from the machine contents
        - tileType (IN): type of the tile to discard
     **********************************************************************/
    @Override
    public boolean discardTile(int tileType)
    {
        // The found tile is overwritten by the last live tile and the count is reduced, so the
        // order of the rest changes but removal takes constant time.
        for(int i = 0; i < mNumTiles; i++)
        {
            if(mTiles[i] == tileType)
            {
                // Remove tile from contents
                mNumTiles--;
                mTiles[i] = mTiles[mNumTiles];

                return(true);
            }
        }

        return(false);
    }

    /**********************************************************************
        Sends next tile from machine contents to the gameboard, if any
     **********************************************************************/
    @Override
    protected void ejectNextTile()
    {
        // Tiles are taken from the end of the array, the same end willLockBoard reads from, so the
        // test board matches the first tiles sent.
        if(mNumTiles > 0)
        {
            // Discount tile and send next tile to the gameboard
            mNumTiles--;
            mScheduler.sendMessage(GameWindow.Scheduler.MSG_TILE_EJECTED, mTiles[mNumTiles], 0);
        }
    }

    /**********************************************************************
        Shuffles the array
        - shuffles (IN): number of swaps
     **********************************************************************/
    private void shuffleTiles(int shuffles)
    {
        // Swap tiles
        for(int i = 0; i < shuffles; i++)
        {
            int source = mRandom.nextInt(mNumTiles);
            int destiny = mRandom.nextInt(mNumTiles);
            int swap = mTiles[destiny];
            mTiles[destiny] = mTiles[source];
            mTiles[source] = swap;
        }
    }

    /**********************************************************************
        Checks if a board with the tiles in mTiles array and the given
        number of tiles will have movements or not.
     **********************************************************************/
    private boolean willLockBoard(int tiles)
    {
        int possibleMatches = 0;
        boolean moveRight = false;
        // The board fills from the bottom row up in a snake pattern, starting right to left,
        // taking tiles from the end of the array backwards.
        int nextTile = mNumTiles - 1;

        // Prepare testing board (9999 marks an empty cell)
        for(int row = 4; row >= 0; row--)
        {
            if(moveRight == true)
            {
                for(int col = 0; col < 4; col++, nextTile--)
                {
                    // Only the last 'tiles' entries are used; cells beyond them or before index 0
                    // are marked 9999 and count as empty.
                    if(nextTile >= 0 && nextTile >= mNumTiles - tiles)
                    {
                        mTestBoard[row][col] = mTiles[nextTile];
                    }
                    else
                    {
                        mTestBoard[row][col] = 9999;
                    }
                }
            }
            else
            {
                for(int col = 3; col >= 0; col--, nextTile--)
                {
                    if(nextTile >= 0 && nextTile >= mNumTiles - tiles)
                    {
                        mTestBoard[row][col] = mTiles[nextTile];
                    }
                    else
                    {
                        mTestBoard[row][col] = 9999;
                    }
                }
            }

            if(moveRight == true)
            {
                moveRight = false;
            }
            else
            {
                moveRight = true;
            }
        }

        // Check each tile of testing board
        for(int row = 0; row < 5; row++)
        {
            for(int col = 0; col < 4; col++)
            {
                // Get tile type
                int type = mTestBoard[row][col];

                // Check if current tile allows possible movement or not
                if(type == 9999)
                {
                    continue;
                }
                else if(type == Tile.TYPE_STAR || type == Tile.TYPE_BOMB)
                {
                    // Power up tiles always allow a movement
                    possibleMatches++;
                }
                else
                {
                    // Search top
                    if((row > 0) && (col > 0) && (mTestBoard[row - 1][col - 1] == type))
                    {
                        possibleMatches++;
                    }
                    if((row > 0) && (mTestBoard[row - 1][col] == type))
                    {
                        possibleMatches++;
                    }
                    if((row > 0) && (col < 3) && (mTestBoard[row - 1][col + 1] == type))
                    {
                        possibleMatches++;
                    }

                    // Search middle
                    if((col < 3) && (mTestBoard[row][col + 1] == type))
                    {
                        possibleMatches++;
                    }

                    // Search bottom
                    if((row < 4) && (col < 3) && (mTestBoard[row + 1][col + 1] == type))
                    {
                        possibleMatches++;
                    }
                    if((row < 4) && (mTestBoard[row + 1][col] == type))
                    {
                        possibleMatches++;
                    }
                    if((row < 4) && (col > 0) && (mTestBoard[row + 1][col - 1] == type))
                    {
                        possibleMatches++;
                    }

                    // Search middle
                    if((col > 0) && (mTestBoard[row][col - 1] == type))
                    {
                        possibleMatches++;
                    }
                }
            }
        }

        // The board counts as locked when fewer than three matches are found; for example, one
        // adjacent pair (2) alone still locks it.
        if(possibleMatches >= 3)
        {
            return(false);
        }
        else
        {
            return(true);
        }
    }
}
