/*
 * Abstract base for a 4-column, 5-row tile-matching board; subclasses route input and drive the
 * game flow, while this class keeps the grid, a fixed pool of tiles, the set of pressed tiles, and
 * the effects. Input reaches pressTile through processTouchDown or processKeyDown, which records
 * the toggled cell. checkPressedTiles then decides between killing and unpressing, and
 * killPressedTiles returns the killed tiles to the pool, spawns star and bonus effects, and
 * reports counts to the scheduler. Tiles settle along a serpentine path: hasGaps and fillGap move
 * tiles one step at a time, and when nothing is left to pull they ask the scheduler for a tile,
 * which fillGap(int) drops in at the top-right corner. The per-frame update methods animate tiles,
 * the selector, stars and bonuses.
 */
package com.mivirix.tileland;

import com.mivirix.core.Core;
import com.mivirix.graphics.Animation;
import com.mivirix.graphics.Color;
import com.mivirix.graphics.Scene;
import com.mivirix.graphics.Sprite;
import com.mivirix.graphics.Star;
import com.mivirix.graphics.Text;
import com.mivirix.math.Point2D;
import com.mivirix.math.RefSystem2D;
import com.mivirix.math.Vector2D;
import com.mivirix.sound.Sound;
import com.mivirix.util.PooledDoubleLinkedList;

public abstract class Board
{
	/**
	 * Key codes handled by processKeyDown; any other code only switches the board into key mode.
	 */
	public static final int KEY_UP = 0;
	public static final int KEY_DOWN = 1;
	public static final int KEY_RIGHT = 2;
	public static final int KEY_LEFT = 3;
	public static final int KEY_ENTER = 4;
	
	/**
	 * Results returned by both fillGap overloads and by moveTile.
	 */
	protected static final int FILL_CANNOT_FILL = 0;
	protected static final int FILL_FILLED = 1;
	protected static final int FILL_TILE_REQUESTED = 2;

	public static final int COLUMNS = 4;
	public static final int ROWS = 5;
	
	/**
	 * Also sizes the tile pool and mPressedTiles, since there can never be more tiles or pressed
	 * cells than grid cells.
	 */
	private static final int BOARD_TILES = COLUMNS * ROWS;
	
	/**
	 * Pixel origin of cell (0,0) and the step between cells; rowToPixel and columnToPixel apply
	 * them.
	 */
	private static final int TILE_START_X = 5;
	private static final int TILE_START_Y = 86;
	private static final int BASE_POS_X = 0;
	private static final int BASE_POS_Y = 80;
	private static final int TILE_OFFSET_X = 80;
	private static final int TILE_OFFSET_Y = 80;
	/**
	 * The selector is drawn 4 pixels left of and above the tile it frames.
	 */
	private static final int SELECTOR_X_OFFSET = -4;
	private static final int SELECTOR_Y_OFFSET = -4;
	
	private static final int SELECTOR_ANIM_TIME_MILLIS = 200;
	
	/**
	 * Results of checkPressedTiles, telling the subclass whether to kill or unpress the current
	 * selection.
	 */
	protected static final int CHECK_DO_NOTHING = 0;
	protected static final int CHECK_KILL_TILES = 1;
	protected static final int CHECK_UNPRESS_TILES = 2;
	
	protected static final int STARS_DELAY_MILLIS = 300;
	protected static final int CHECK_DELAY_MILLIS = 1000;
	protected static final int MOVE_DELAY_MILLIS = 50;
	
	private static final int STARS_PER_TILE = 10;
	
	/**
	 * Entries [0, mNumTilesInPool) are unused hidden tiles. Every tile lives either here or in
	 * mBoard, so the pool count plus the occupied cells always equals BOARD_TILES.
	 */
	protected Tile[] mTilePool;
	protected int mNumTilesInPool;
	/**
	 * Indexed [row][column]; null marks an empty cell.
	 */
	protected Tile[][] mBoard;

	/**
	 * Scratch objects reused across calls: mPoint2D receives previousTile results and interpolated
	 * star positions, and mVector2D holds the random star offset; neither keeps state between
	 * calls.
	 */
	private Point2D mPoint2D;
	private Vector2D mVector2D;
	
	/**
	 * The first mNumPressedTiles entries hold pressed cells, with x as column and y as row.
	 * Removal swaps the last entry in, so their order is not press order.
	 */
	private Point2D[] mPressedTiles;
	private int mNumPressedTiles;
	
	protected GameWindow.Scheduler mScheduler;
	
	private Scene.Node mBase;
	private Animation mSelectorAnim;
	private Scene.Node mSelector;
	/**
	 * Grid cell framed by the keyboard selector; it is kept within 0..ROWS-1 and 0..COLUMNS-1.
	 */
	private int mSelRow;
	private int mSelColumn;
	/**
	 * Milliseconds accumulated toward the next selector animation frame.
	 */
	private int mSelectorAnimTime;
	private Scene mScene;
	
	private StarList mStarList;
	private PooledDoubleLinkedList<BoardStar>.Iterator mStarListIt;
	
	private TimeBonusList mBonusList;
	private PooledDoubleLinkedList<TimeBonus>.Iterator mBonusListIt;
	
	/**
	 * True while input comes from touch, with the selector hidden; false while keys are used, with
	 * the selector shown.
	 */
	private boolean mIsInTouchMode;
	
	public abstract void keyDown(int key);
	public abstract void keyUp(int key);
	public abstract void touchDown(int x, int y);
	public abstract boolean insertTile(int tileType);
	public abstract boolean isLoose();
	public abstract boolean isWin();
	public abstract void resume();
	public abstract void pause();
	public abstract void update(int deltaTimeMillis);
	public abstract void start();
	public abstract void gameOver(boolean win);
	public abstract boolean isIntroSequence();

	/**
	 * Rejects a null tileset, scene or scheduler with IllegalArgumentException. It then creates
	 * all BOARD_TILES tiles hidden in the pool and leaves the grid empty. The board sprite name is
	 * derived from the tileset name, and the selector starts hidden at cell (0,0).
	 */
	public Board(GameWindow.Scheduler scheduler, String tileset, Scene scene)
	{
		String selector;
		int i;
		
		if (tileset == null)
			throw new IllegalArgumentException("Board: Invalid tileset argument");
		
		if (scene == null)
			throw new IllegalArgumentException("Board: Invalid scene argument");
		
		if (scheduler == null)
			throw new IllegalArgumentException("Board: Invalid scheduler argument");
		
		mScheduler = scheduler;
		mScene = scene;
		
		mNumTilesInPool = BOARD_TILES;
		mTilePool = new Tile[BOARD_TILES];
		
		mBoard = new Tile[ROWS][COLUMNS];
		
		for (i = 0; i < BOARD_TILES; i++)
		{
			mTilePool[i] = new Tile(tileset, mScene);
			mTilePool[i].hide();
		}
		
		for (int y = 0; y < ROWS; y++)
		{
			for (int x = 0; x < COLUMNS; x++)
			{
				mBoard[y][x] = null;
			}
		}
		
		mPoint2D = new Point2D();
		mVector2D = new Vector2D();
		
		mPressedTiles = new Point2D[BOARD_TILES];
		
		for (i = 0; i < BOARD_TILES; i++)
		{
			mPressedTiles[i] = new Point2D();
		}
		
		mNumPressedTiles = 0;
		
		mBase = mScene.add(
			new Sprite(tileset + "_board", Core.GetDefaultSpriteLib()),
			new RefSystem2D(BASE_POS_X, BASE_POS_Y, 0f),
			7);
		
		// Three named tilesets use the light selector animation; every other name uses the dark
		// one.
		if (tileset.compareTo("space") == 0 || tileset.compareTo("tools") == 0 || tileset.compareTo("witchery") == 0)
			selector = "selector_light";
		else
			selector = "selector_dark";
		
		mSelectorAnim = new Animation(selector, Core.GetDefaultAnimationLib());
		
		mSelector = mScene.add(
			mSelectorAnim,
			new RefSystem2D(columnToPixel(0) + SELECTOR_X_OFFSET, rowToPixel(0) + SELECTOR_Y_OFFSET, 0f),
			6);
		mSelector.hide();
		
		mSelRow = 0;
		mSelColumn = 0;
		mSelectorAnimTime = 0;
		
		mStarList = new StarList(mScene);
		mStarListIt = mStarList.new Iterator();
		
		mBonusList = new TimeBonusList(mScene);
		mBonusListIt = mBonusList.new Iterator();
		
		// Starting in touch mode matches the hidden selector; the first key event shows it.
		mIsInTouchMode = true;
	}
	
	/**
	 * Tiles are destroyed from both the pool and the grid, and because each tile is in exactly one
	 * of them, each is destroyed once. Iterators are destroyed before the lists they walk. The
	 * board must not be used afterwards, because every reference is nulled.
	 */
	public void destroy()
	{
		int i;

		for (i = 0; i < mNumTilesInPool; i++)
		{
			mTilePool[i].destroy();
			mTilePool[i] = null;
		}
		mTilePool = null;

		for (int y = 0; y < ROWS; y++)
		{
			for (int x = 0; x < COLUMNS; x++)
			{
				if (mBoard[y][x] != null)
				{
					mBoard[y][x].destroy();
					mBoard[y][x] = null;
				}
			}
		}

		mPoint2D = null;
		mVector2D = null;

		for (i = 0; i < BOARD_TILES; i++)
			mPressedTiles[i] = null;
		mPressedTiles = null;

		mBase.getDrawable().destroy();
		mScene.remove(mBase);
		mBase = null;
		
		mScene.remove(mSelector);
		mSelector = null;

		mSelectorAnim.destroy();
		mSelectorAnim = null;
		
		mStarListIt.destroy();
		mStarListIt = null;
		
		mStarList.destroy();
		mStarList = null;
		
		mBonusListIt.destroy();
		mBonusListIt = null;
		
		mBonusList.destroy();
		mBonusList = null;

		mScene = null;
		mScheduler = null;
	}
	
	protected void hideTiles()
	{
		for (int row = 0; row < ROWS; row++)
		{
			for (int column = 0; column < COLUMNS; column++)
			{
				if (mBoard[row][column] != null)
				{
					mBoard[row][column].hideType();
				}
			}
		}
	}
	
	protected void showTiles()
	{
		for (int row = 0; row < ROWS; row++)
		{
			for (int column = 0; column < COLUMNS; column++)
			{
				if (mBoard[row][column] != null)
				{
					mBoard[row][column].showType();
				}
			}
		}
	}
	
	/**
	 * Switching from key mode hides the selector. Every non-null tile whose area contains (x, y)
	 * is toggled, so overlapping tiles would all toggle.
	 */
	protected void processTouchDown(int x, int y)
	{
		Tile tile;
		
		if (mIsInTouchMode == false)
		{
			mIsInTouchMode = true;
			mSelector.hide();
		}
		
		for (int row = 0; row < ROWS; row++)
		{
			for (int column = 0; column < COLUMNS; column++)
			{
				tile = mBoard[row][column];
				if (tile != null && tile.collidesWith(x, y))
				{
					pressTile(column, row);
				}
			}
		}		
	}
	
	/**
	 * The first key after touch input both shows the selector and performs its action. KEY_ENTER
	 * toggles the tile under the selector.
	 */
	protected void processKeyDown(int key)
	{
		if (mIsInTouchMode == true)
		{
			mIsInTouchMode = false;
			mSelector.show();
		}

		switch(key)
		{
		case KEY_UP:
			moveTileSelectorUp();
			break;
		case KEY_DOWN:
			moveTileSelectorDown();
			break;
		case KEY_LEFT:
			moveTileSelectorLeft();
			break;
		case KEY_RIGHT:
			moveTileSelectorRight();
			break;
		case KEY_ENTER:
			pressTile(mSelColumn, mSelRow);
			break;
		}		
	}
	
	/**
	 * Key release only switches into key mode; the actions happen on key down.
	 */
	protected void processKeyUp(int key)
	{
		if (mIsInTouchMode == true)
		{
			mIsInTouchMode = false;
			mSelector.show();
		}
	}

	/**
	 * Decides what the current selection means. With two tiles, two power-ups are unpressed and
	 * two regular tiles go to checkNormalTilePair. A bomb with a regular tile also presses every
	 * other tile of that type and kills them all, while any other power-up with a regular tile
	 * waits for a third press. With three tiles, the selection is killed only when one is
	 * TYPE_STAR and the other two share a regular type, whatever their positions; otherwise it is
	 * unpressed.
	 */
	protected int checkPressedTiles()
	{
		int result = CHECK_DO_NOTHING;

		switch (mNumPressedTiles)
		{
		case 0:
		case 1:
			result = CHECK_DO_NOTHING;
			break;
		case 2:
			// Negative types are power-up tiles
			int tileType1 = mBoard[mPressedTiles[0].y][mPressedTiles[0].x].getType();
			int tileType2 = mBoard[mPressedTiles[1].y][mPressedTiles[1].x].getType();

			if (tileType1 < 0 && tileType2 < 0)
			{
				result = CHECK_UNPRESS_TILES;
			}
			else if (tileType1 < 0)
			{
				// Example: a bomb plus one red tile, with two more reds elsewhere, appends those
				// two to mPressedTiles, so four tiles are killed.
				if (tileType1 == Tile.TYPE_BOMB)
				{
					int count = 1;
					for (int row = 0; row < ROWS; row++)
					{
						for (int column = 0; column < COLUMNS; column++)
						{
							// Skips the regular tile that is already pressed. The bomb itself
							// cannot match, because its type is negative and tileType2 is not.
							if (row != mPressedTiles[1].y || column != mPressedTiles[1].x)
							{
								if (mBoard[row][column] != null && mBoard[row][column].getType() == tileType2)
								{
									count++;
									mBoard[row][column].press();
									mPressedTiles[mNumPressedTiles].y = row;
									mPressedTiles[mNumPressedTiles].x = column;
									mNumPressedTiles++;
								}
							}
						}
					}
					result = CHECK_KILL_TILES;
				}
				else
				{
					// A non-bomb power-up with one regular tile keeps both pressed so that a third
					// press can complete the three-tile case.
					result = CHECK_DO_NOTHING;
				}
			}
			else if (tileType2 < 0)
			{
				if (tileType2 == Tile.TYPE_BOMB)
				{
					int count = 1;
					for (int row = 0; row < ROWS; row++)
					{
						for (int column = 0; column < COLUMNS; column++)
						{
							if (row != mPressedTiles[0].y || column != mPressedTiles[0].x)
							{
								if (mBoard[row][column] != null && mBoard[row][column].getType() == tileType1)
								{
									count++;
									mBoard[row][column].press();
									mPressedTiles[mNumPressedTiles].y = row;
									mPressedTiles[mNumPressedTiles].x = column;
									mNumPressedTiles++;
								}
							}
						}
					}
					result = CHECK_KILL_TILES;
				}
				else
				{
					result = CHECK_DO_NOTHING;
				}
			}
			else
			{
				result = checkNormalTilePair();
			}
			
			break;
		case 3:
			// Adjacency is not checked for three tiles; only the types matter.
			int tileType1_3 = mBoard[mPressedTiles[0].y][mPressedTiles[0].x].getType();
			int tileType2_3 = mBoard[mPressedTiles[1].y][mPressedTiles[1].x].getType();
			int tileType3_3 = mBoard[mPressedTiles[2].y][mPressedTiles[2].x].getType();

			if (tileType1_3 == Tile.TYPE_STAR && tileType2_3 >= 0 && tileType3_3 >= 0 &&
					tileType2_3 == tileType3_3) {
				result = CHECK_KILL_TILES;
			} else if (tileType1_3 >= 0 && tileType2_3 == Tile.TYPE_STAR && tileType3_3 >= 0 &&
					tileType1_3 == tileType3_3) {
				result = CHECK_KILL_TILES;
			} else if (tileType1_3 >= 0 && tileType2_3 >= 0 && tileType3_3 == Tile.TYPE_STAR &&
					tileType1_3 == tileType2_3) {
				result = CHECK_KILL_TILES;
			} else {
				result = CHECK_UNPRESS_TILES;	
			}
			break;
		default:
			// More than three pressed tiles at check time is treated as an error, so the selection
			// built up by a bomb must be killed before the next check.
			throw new IllegalStateException("Board: Inconsistent internal state");
		}

		return result;
	}

	/**
	 * press() toggles the pressed state, as pressTile relies on, so calling it again on each
	 * recorded tile releases it. The list is then emptied.
	 */
	protected void unpressPressedTiles()
	{
		for (int i = 0; i < mNumPressedTiles; i++) {
			mBoard[mPressedTiles[i].y][mPressedTiles[i].x].press();
		}
		mNumPressedTiles = 0;
		
		Sound.PlayFX(Sound.PRESS, false, 0.7f);
	}

	/**
	 * Returns the number of tiles removed, plus one if the scheduler accepts a discard. Only
	 * non-negative types count toward tilesKilled; typeTile and typeJoker keep the last regular
	 * and the last power-up type seen.
	 */
	protected int killPressedTiles(boolean showStars, boolean showBonus)
	{
		Tile tile;

		int result = mNumPressedTiles;
		int tilesKilled = 0;
		int typeJoker = 0, typeTile = 0;
		int i, j;
		BoardStar star;
		TimeBonus bonus;
		RefSystem2D refSys;
		
		for (i = 0; i < mNumPressedTiles; i++) {
			tile = mBoard[mPressedTiles[i].y][mPressedTiles[i].x];
			mBoard[mPressedTiles[i].y][mPressedTiles[i].x] = null;

			if (tile.getType() >= 0)
			{
				typeTile = tile.getType();
				tilesKilled++;
			}
			else
			{
				typeJoker = tile.getType();
			}
			
			tile.hide();
			// Toggles the pressed state back so the tile leaves the pool unpressed when
			// fillGap(int) reuses it.
			tile.press();

			mTilePool[mNumTilesInPool] = tile;
			mNumTilesInPool++;
		}
		
		// Stars are spawned after the removal loop because their colours depend on typeJoker,
		// which is only known once every pressed tile has been seen.
		if (showStars)
		{
			for (i = 0; i < mNumPressedTiles; i++)
			{
				for (j = 0; j < STARS_PER_TILE; j++)
				{
					star = mStarList.push_back();
					star.node.show();
					star.posStart.x = columnToPixel(mPressedTiles[i].x) + 32;
					star.posStart.y = rowToPixel(mPressedTiles[i].y) + 32;
					
					// Each star flies from the tile's centre offset in a random direction, a fixed
					// distance of MAX_RADIUS * 40 = 800 pixels.
					mVector2D.setAngleAndModule(com.mivirix.math.Math.RndFloat(360f), BoardStar.MAX_RADIUS * 40f);
					
					star.posEnd.x = star.posStart.x + (int)mVector2D.x;
					star.posEnd.y = star.posStart.y + (int)mVector2D.y;
					star.posDelta = 0f;
					
					star.linearSpeed = com.mivirix.math.Math.RndFloat(BoardStar.MIN_LINEAR_SPEED, BoardStar.MAX_LINEAR_SPEED);
					star.angularSpeed = com.mivirix.math.Math.RndFloat(BoardStar.MIN_ANGULAR_SPEED, BoardStar.MAX_ANGULAR_SPEED);
					
					refSys = star.node.getRefSystem();
					refSys.identity();
					refSys.translate(star.posStart.x, star.posStart.y);
					
					star.colorDelta = com.mivirix.math.Math.RndFloat(-1f, 1f);
					
					switch (typeJoker)
					{
					case Tile.TYPE_BOMB:
						star.colorStart = BoardStar.START_COLOR1;
						star.colorEnd = BoardStar.END_COLOR1;
						break;
					case Tile.TYPE_STAR:
						star.colorStart = BoardStar.START_COLOR2;
						star.colorEnd = BoardStar.END_COLOR2;
						break;
					default:
						if (com.mivirix.math.Math.RndInt(1) == 0)
						{
							star.colorStart = BoardStar.START_COLOR1;
							star.colorEnd = BoardStar.END_COLOR1;
						}
						else
						{
							star.colorStart = BoardStar.START_COLOR2;
							star.colorEnd = BoardStar.END_COLOR2;
						}
						break;							
					}
					
					star.node.getDrawable().setColor(
						Color.InterpolateRgb(
							star.colorStart,
							star.colorEnd,
							star.colorDelta));
				}
			}
		}
		
		// One bonus label per removed tile, power-ups included, starting fully at START_COLOR at
		// the tile's centre.
		if (showBonus)
		{
			for (i = 0; i < mNumPressedTiles; i++)
			{
				bonus = mBonusList.push_back();
				bonus.node.show();
				refSys = bonus.node.getRefSystem();
				refSys.identity();
				refSys.translate(columnToPixel(mPressedTiles[i].x) + 32, rowToPixel(mPressedTiles[i].y) + 32);
				bonus.colorDelta = 0.0f;
				bonus.node.getDrawable().setColor(TimeBonus.START_COLOR);
			}	
		}
		
		// Reset total.
		mNumPressedTiles = 0;
		
		// A bomb kill with an odd regular count asks the scheduler to discard one tile of
		// typeTile. If it agrees, both counts grow by one. Example: a bomb and three reds give
		// tilesKilled 3, which becomes 4, and result becomes 5.
		if ((typeJoker == Tile.TYPE_BOMB) && (tilesKilled % 2 != 0))
		{
			if (mScheduler.sendMessage(
				GameWindow.Scheduler.MSG_DISCARD_TILE, typeTile, 0))
			{
				tilesKilled++;
				result++;
			}
		}
		
		mScheduler.sendMessage(
			GameWindow.Scheduler.MSG_REGULAR_TILES_KILLED, tilesKilled, 0);
		
		switch (typeJoker)
		{
		case Tile.TYPE_BOMB:
			Sound.PlayFX(Sound.MATCH_BOMB, false, 0.9f);
			break;
		case Tile.TYPE_STAR:
			Sound.PlayFX(Sound.MATCH_STAR, false, 0.6f);
			break;
		default:
			Sound.PlayFX(Sound.MATCH_NORMAL, false, 0.6f);
			break;							
		}

		return result;
	}

	/**
	 * Walks the cells in path order, starting at the top-right and running right-to-left on even
	 * rows and left-to-right on odd rows. It reports a gap when an empty cell follows any tile, so
	 * a settled board has all empty cells first. An empty board returns false.
	 */
	protected boolean hasGaps()
	{
		int row;
		int column;

		boolean ltr = false;
		boolean started = false;

		for (row = 0; row < ROWS; row++)
		{
			if (ltr == true)
			{
				for (column = 0; column < COLUMNS; column++)
				{
					if (mBoard[row][column] == null && started == true)
					{
						return true;
					}

					if (mBoard[row][column] != null)
					{
						started = true;
					}
				}
			}
			else
			{
				for (column = COLUMNS - 1; column >= 0; column--)
				{
					if (mBoard[row][column] == null && started == true)
					{
						return true;
					}

					if (mBoard[row][column] != null)
					{
						started = true;
					}
				}
			}

			if (ltr == true)
			{
				ltr = false;
			}
			else
			{
				ltr = true;
			}
		}

		return false;
	}

	/**
	 * Finds the empty cell furthest along the path and pulls in the nearest tile before it.
	 * Because it moves only one tile per call, the caller repeats until the board is settled.
	 * Returns FILL_CANNOT_FILL when no cell is empty, or when nothing precedes the gap and the
	 * scheduler refuses a new tile.
	 */
	protected int fillGap()
	{
		int row, column, prvRow, prvColumn;
		boolean ltr = true;

		// The scan starts at the bottom row, reading each row against the path direction, so the
		// first empty cell found is the deepest one. Row 4 is even and its path ends at column 0,
		// hence the left-to-right start.
		for (row = ROWS - 1; row >= 0; row--)
		{
			if (ltr == true)
			{
				for (column = 0; column < COLUMNS; column++)
				{
					if (mBoard[row][column] == null)
					{
						previousTile(row, column, mPoint2D);
						prvRow = mPoint2D.y;
						prvColumn = mPoint2D.x;
						return moveTile(prvRow, prvColumn, row, column);
					}
				}
			}
			else
			{
				for (column = COLUMNS - 1; column >= 0; column--)
				{
					if (mBoard[row][column] == null)
					{
						previousTile(row, column, mPoint2D);
						prvRow = mPoint2D.y;
						prvColumn = mPoint2D.x;
						return moveTile(prvRow, prvColumn, row, column);
					}
				}
			}

			if (ltr == true)
			{
				ltr = false;
			}
			else
			{
				ltr = true;
			}
		}

		return FILL_CANNOT_FILL;
	}

	/**
	 * Places a new tile of tileType in the deepest empty cell, found with the same scan as
	 * fillGap(). Returns FILL_CANNOT_FILL if the board is full, and FILL_FILLED otherwise.
	 */
	protected int fillGap(int tileType)
	{
		boolean ltr = true;
		int row, column = 0;
		boolean found = false;
		Tile tile;

		for (row = ROWS - 1; row >= 0; row--)
		{
			if (ltr == true)
			{
				for (column = 0; column < COLUMNS; column++)
				{
					if (mBoard[row][column] == null)
					{
						found = true;
						break;
					}
				}
			}
			else
			{
				for (column = COLUMNS - 1; column >= 0; column--)
				{
					if (mBoard[row][column] == null)
					{
						found = true;
						break;
					}
				}
			}

			if (found == true)
			{
				break;
			}

			if (ltr == true)
			{
				ltr = false;
			}
			else
			{
				ltr = true;
			}
		}

		if (found == false)
		{
			return FILL_CANNOT_FILL;
		}
		else
		{
			// The pool cannot be empty here: an empty cell exists, and tiles are only ever in the
			// pool or on the grid.
			mNumTilesInPool--;
			tile = mTilePool[mNumTilesInPool];
			tile.setType(tileType);
			tile.show();
			mBoard[row][column] = tile;
			// The tile is recorded in its final cell at once but drawn one row above the board, at
			// rowToPixel(-1) = 6, then animated down into (0, COLUMNS-1) and along the path.
			tile.setPos(columnToPixel(COLUMNS-1), rowToPixel(-1));
			tile.moveTo(columnToPixel(COLUMNS-1), rowToPixel(0));
			return moveTile(0, COLUMNS - 1, row, column, tile);
		}
	}

	/**
	 * True when only power-ups remain, or the board is empty.
	 */
	protected boolean isClear()
	{
		int type;

		for (int row = 0; row < ROWS; row++)
		{
			for (int column = 0; column < COLUMNS; column++)
			{
				if (mBoard[row][column] != null)
				{
					type = mBoard[row][column].getType();
					if (type == Tile.TYPE_BOMB || type == Tile.TYPE_STAR)
					{
						continue;
					}
					else
					{
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * True when no move is possible. Any power-up makes the board unlocked, as does a regular tile
	 * with a same-type tile in any of its eight neighbours, which is the adjacency
	 * checkNormalTilePair accepts. An empty board counts as locked.
	 */
	protected boolean isLocked()
	{
		int type;

		for (int row = 0; row < ROWS; row++)
		{
			for (int column = 0; column < COLUMNS; column++)
			{
				if (mBoard[row][column] != null)
				{
					type = mBoard[row][column].getType();

					if (type == Tile.TYPE_BOMB || type == Tile.TYPE_STAR)
					{
						return false;
					}

					if (row > 0 && column > 0)
					{
						if (mBoard[row-1][column-1] != null && mBoard[row-1][column-1].getType() == type)
						{
							return false;
						}
					}

					if (row > 0)
					{
						if (mBoard[row-1][column] != null && mBoard[row-1][column].getType() == type)
						{
							return false;
						}
					}

					if (row > 0 && column < COLUMNS - 1)
					{
						if (mBoard[row-1][column+1] != null && mBoard[row-1][column+1].getType() == type)
						{
							return false;
						}
					}

					if (column < COLUMNS - 1)
					{
						if (mBoard[row][column+1] != null && mBoard[row][column+1].getType() == type)
						{
							return false;
						}
					}

					if (row < ROWS - 1 && column < COLUMNS - 1)
					{
						if (mBoard[row+1][column+1] != null && mBoard[row+1][column+1].getType() == type)
						{
							return false;
						}
					}

					if (row < ROWS - 1)
					{
						if (mBoard[row+1][column] != null && mBoard[row+1][column].getType() == type)
						{
							return false;
						}
					}

					if (row < ROWS - 1 && column > 0)
					{
						if (mBoard[row+1][column-1] != null && mBoard[row+1][column-1].getType() == type)
						{
							return false;
						}
					}

					if (column > 0)
					{
						if (mBoard[row][column-1] != null && mBoard[row][column-1].getType() == type)
						{
							return false;
						}
					}
				}
			}
		}

		return true;
	}
	
	protected void showTileSelector()
	{
		mSelector.show();
	}
	
	protected void hideTileSelector()
	{
		mSelector.hide();
	}
	
	/**
	 * The four selector moves clamp at the grid edges and update only the axis that changed.
	 */
	protected void moveTileSelectorUp()
	{
		if (mSelRow > 0)
		{
			mSelRow--;
			mSelector.getRefSystem().y = rowToPixel(mSelRow) + SELECTOR_Y_OFFSET;
		}
	}
	
	protected void moveTileSelectorDown()
	{
		if (mSelRow < ROWS - 1)
		{
			mSelRow++;
			mSelector.getRefSystem().y = rowToPixel(mSelRow) + SELECTOR_Y_OFFSET;
		}		
	}
	
	protected void moveTileSelectorLeft()
	{
		if (mSelColumn > 0)
		{
			mSelColumn--;
			mSelector.getRefSystem().x = columnToPixel(mSelColumn) + SELECTOR_X_OFFSET;
		}
	}
	
	protected void moveTileSelectorRight()
	{
		if (mSelColumn < COLUMNS - 1)
		{
			mSelColumn++;
			mSelector.getRefSystem().x = columnToPixel(mSelColumn) + SELECTOR_X_OFFSET;
		}
	}

	/**
	 * Tile.updateStatic runs once before the per-tile updates. The result is true while any tile's
	 * update reports motion, which callers can use to wait for settling.
	 */
	protected boolean updateTiles(int deltaTimeMillis)
	{
		boolean isMoving = false;
		
		Tile.updateStatic(deltaTimeMillis);

		for (int row = 0; row < ROWS; row++)
		{
			for (int column = 0; column < COLUMNS; column++)
			{
				if (mBoard[row][column] != null)
				{
					if (mBoard[row][column].update(deltaTimeMillis) == true)
					{
						isMoving = true;
					}
				}
			}
		}
		
		return isMoving;
	}

	/**
	 * Advances one frame after at least SELECTOR_ANIM_TIME_MILLIS have accumulated. The delta of
	 * the frame that triggers the advance is dropped, so with 16 ms frames a new frame shows about
	 * every 224 ms.
	 */
	protected void updateTileSelector(int deltaTimeMillis)
	{
		if (mSelectorAnimTime >= SELECTOR_ANIM_TIME_MILLIS)
		{
			mSelectorAnimTime = 0;
			mSelectorAnim.nextFrame();
		}
		else
		{
			mSelectorAnimTime += deltaTimeMillis;
		}
	}

	/**
	 * A star whose posDelta has reached 1 is unlinked and hidden, though the rest of the loop
	 * still updates it once more. Rotation accumulates on the node's current angle, and the
	 * transform is rebuilt from identity each frame.
	 */
	protected void updateBoardStars(int deltaTimeMillis)
	{
		BoardStar star;
		RefSystem2D refSys;
		float angle;
		
		star = mStarListIt.first();
		while (star != null)
		{
			if (star.posDelta >= 1.0f)
			{
				mStarListIt.remove().node.hide();
			}
			
			refSys = star.node.getRefSystem();
			angle = refSys.rot;
			
			// posDelta grows by linearSpeed per millisecond, so a speed of 0.001 reaches the end
			// point after 1000 ms and 0.0004 after 2500 ms.
			star.posDelta += star.linearSpeed * (float)deltaTimeMillis;
			angle += star.angularSpeed * (float)deltaTimeMillis;
			Point2D.Interpolate(
				star.posStart,
				star.posEnd,
				star.posDelta,
				mPoint2D);
			
			refSys.identity();
			refSys.rotate(angle);
			refSys.translate(mPoint2D.x, mPoint2D.y);
			
			star.colorDelta += BoardStar.COLOR_SPEED * deltaTimeMillis;
			// colorDelta cycles from -1 up to 1 and wraps back to -1. Negative values are
			// mirrored, so the colour goes end to start and then start to end: with COLOR_SPEED
			// 0.001, that is a 2000 ms round trip.
			if (star.colorDelta >= 1.0f)
			{
				star.colorDelta = -1.0f;
			}
			
			if (star.colorDelta < 0f)
			{			
				star.node.getDrawable().setColor(
					Color.InterpolateRgb(
						star.colorStart,
						star.colorEnd,
						-star.colorDelta));
			}
			else
			{
				star.node.getDrawable().setColor(
					Color.InterpolateRgb(
						star.colorStart,
						star.colorEnd,
						star.colorDelta));				
			}
			
			star = mStarListIt.next();
		}
	}
	
	/**
	 * Each label fades from START_COLOR to END_COLOR over 1000 ms at COLOR_SPEED 0.001 and rises
	 * 0.04 pixels per millisecond, so it climbs about 40 pixels before it is unlinked.
	 */
	protected void updateTimeBonus(int deltaTimeMillis)
	{
		TimeBonus bonus;
		RefSystem2D refSys;
		
		bonus = mBonusListIt.first();
		while (bonus != null)
		{
			if (bonus.colorDelta >= 1.0f)
			{
				mBonusListIt.remove().node.hide();
			}
			
			bonus.node.getDrawable().setColor(
				Color.InterpolateArgb(TimeBonus.START_COLOR, TimeBonus.END_COLOR, bonus.colorDelta));
			
			bonus.colorDelta += TimeBonus.COLOR_SPEED * deltaTimeMillis;
			
			refSys = bonus.node.getRefSystem();
			refSys.translate(0.0f, -(TimeBonus.LINEAR_SPEED * deltaTimeMillis));
			
			bonus = mBonusListIt.next();
		}		
	}

	/**
	 * Empty cells are ignored. Each toggle plays the press sound and adds or removes the cell in
	 * mPressedTiles according to the tile's new state.
	 */
	private void pressTile(int column, int row)
	{
		Tile tile;
		int i;

		tile = mBoard[row][column];
		if (tile != null)
		{
			tile.press();
			if (tile.isPressed() == false)
			{
				for (i = 0; i < mNumPressedTiles; i++) {
					if (mPressedTiles[i].x == column && mPressedTiles[i].y == row) {
						// Removal copies the last entry into the found slot. When the found slot
						// is the last entry, it copies itself and the decrement alone removes it.
						mPressedTiles[i].x = mPressedTiles[mNumPressedTiles-1].x;
						mPressedTiles[i].y = mPressedTiles[mNumPressedTiles-1].y;
						break;
					}
				}
				mNumPressedTiles--;
			}
			else
			{
				mPressedTiles[mNumPressedTiles].x = column;
				mPressedTiles[mNumPressedTiles].y = row;
				mNumPressedTiles++;
			}
			
			Sound.PlayFX(Sound.PRESS, false, 0.7f);
		}
	}

	/**
	 * Steps backward along the path from (row, column) past empty cells and stores the first
	 * occupied cell in coords. Both coordinates become -1 when the walk runs past the start at (0,
	 * COLUMNS-1).
	 */
	private void previousTile(int row, int column, Point2D coords)
	{
		int r, c;

		r = row;
		c = column;

		coords.y = previousRow(r, c);
		coords.x = previousColumn(r, c);
		while (coords.y >= 0 && coords.x >= 0 && mBoard[coords.y][coords.x] == null)
		{
			r = coords.y;
			c = coords.x;
			coords.y = previousRow(r, c);
			coords.x = previousColumn(r, c);
		}
	}

	/**
	 * A negative source means nothing precedes the gap, so a tile is requested from the scheduler
	 * instead. Otherwise the tile is moved in the grid first and then animated.
	 */
	private int moveTile(int row, int column, int newRow, int newColumn)
	{
		int result = FILL_CANNOT_FILL;
		Tile tile;
		
		if (row < 0 || column < 0)
		{
			if (mScheduler.sendMessage(
				GameWindow.Scheduler.MSG_REQUEST_TILE, 0, 0) == true)
			{
				result = FILL_TILE_REQUESTED;
			}
			else
			{
				result = FILL_CANNOT_FILL;
			}
		}
		else
		{
			tile = mBoard[row][column];
			mBoard[newRow][newColumn] = tile;
			mBoard[row][column] = null;
			result = moveTile(row, column, newRow, newColumn, tile);
		}
		
		return result;
	}

	/**
	 * Queues moveTo steps that trace the path: along the current row to its exit column (0 on even
	 * rows, COLUMNS-1 on odd rows), down one row, and so on recursively. Example: from (3,3) to
	 * (4,0), it moves down to (4,3) and then left to (4,0). It always returns FILL_FILLED.
	 */
	private int moveTile(int row, int column, int newRow, int newColumn, Tile tile)
	{
		int result = FILL_FILLED;
		
		if (row == newRow)
		{
			if (column != newColumn)
			{
				tile.moveTo(columnToPixel(newColumn), rowToPixel(row));
			}
			result = FILL_FILLED;
		}
		else
		{
			if (row % 2 == 0)
			{
				if (column > 0)
				{
					tile.moveTo(columnToPixel(0), rowToPixel(row));
				}
				tile.moveTo(columnToPixel(0), rowToPixel(row + 1));
				result = moveTile(row + 1, 0, newRow, newColumn, tile);
			}
			else
			{
				if (column < COLUMNS - 1)
				{
					tile.moveTo(columnToPixel(COLUMNS - 1), rowToPixel(row));
				}
				tile.moveTo(columnToPixel(COLUMNS - 1), rowToPixel(row + 1));
				result = moveTile(row + 1, COLUMNS - 1, newRow, newColumn, tile);
			}
		}

		return result;
	}

	/**
	 * Two regular tiles match when their types are equal and their cells touch, diagonals
	 * included; a distance of 2 on either axis fails.
	 */
	private int checkNormalTilePair()
	{
		int result;
		int tileType1, tileType2;

		tileType1 = mBoard[mPressedTiles[0].y][mPressedTiles[0].x].getType();
		tileType2 = mBoard[mPressedTiles[1].y][mPressedTiles[1].x].getType();
		if (tileType1 != tileType2)
		{
			result = CHECK_UNPRESS_TILES;
		}
		else
		{
			int deltaY = mPressedTiles[0].y - mPressedTiles[1].y;
			int deltaX = mPressedTiles[0].x - mPressedTiles[1].x;
			if (deltaY < -1 || deltaY > 1 || deltaX < -1 || deltaX > 1)
			{
				result = CHECK_UNPRESS_TILES;
			}
			else
			{
				result = CHECK_KILL_TILES;
			}
		}
		
		return result;
	}

	/**
	 * Example: row 0 maps to 86, and row -1 maps to 6, above the board where new tiles appear.
	 */
	private static int rowToPixel(int row)
	{
		return row * TILE_OFFSET_Y + TILE_START_Y;
	}

	private static int columnToPixel(int column)
	{
		return column * TILE_OFFSET_X + TILE_START_X;
	}

	/**
	 * previousColumn and previousRow give the cell that precedes (row, column) on the path: the
	 * right neighbour on even rows and the left neighbour on odd rows. At a row's entry end they
	 * give the cell above, and at (0, COLUMNS-1) they give -1.
	 */
	private static int previousColumn(int row, int column)
	{
		if (row % 2 == 0)
		{
			if (column < COLUMNS - 1)
			{
				return column + 1;
			}
			else
			{
				if (row == 0)
				{
					return -1;
				}
				else
				{
					return COLUMNS - 1;
				}
			}
		}
		else
		{
			if (column == 0)
			{
				return 0;
			}
			else
			{
				return column - 1;
			}
		}
	}

	private static int previousRow(int row, int column)
	{
		if (row % 2 == 0)
		{
			if (column < COLUMNS - 1)
			{
				return row;
			}
			else
			{
				return row - 1;
			}
		}
		else
		{
			if (column == 0)
			{
				return row - 1;
			}
			else
			{
				return row;
			}
		}
	}
	
	/**
	 * State of one effect star: its node, its start and end positions, its speeds and its colour
	 * cycle, all set in killPressedTiles and advanced in updateBoardStars.
	 */
	private static final class BoardStar
	{
		public static final float MIN_LINEAR_SPEED = 0.0004f;
		public static final float MAX_LINEAR_SPEED = 0.001f;
		public static final float MIN_ANGULAR_SPEED = 0.1f;
		public static final float MAX_ANGULAR_SPEED = 0.3f;
		public static final int MIN_RADIUS = 6;
		public static final int MAX_RADIUS = 20;
		
		public static final int START_COLOR1 = 0xFF95AAFE;
		public static final int END_COLOR1   = 0xFF0033FE;
		public static final int START_COLOR2 = 0xFFFF6600;
		public static final int END_COLOR2   = 0xFFFF9900;
		
		public static final float COLOR_SPEED = 0.001f;

		public Scene.Node node;

		public Point2D posStart;
		public Point2D posEnd;
		public float posDelta; // [0..1]

		public float linearSpeed;
		public float angularSpeed;
		
		public float colorDelta; // [-1..1], if negative will interpolate in inverse order
		public int colorStart;
		public int colorEnd;
	}

	/**
	 * Pooled stars whose nodes stay in the scene and are hidden when unused. Each gets a random
	 * radius when created, and the Star primitive is built from that radius, half of it, and 5.
	 */
	private static final class StarList extends PooledDoubleLinkedList<BoardStar>
	{
		public StarList(Scene scene) {
			super(100, 10, scene);
		}

		@Override
		protected BoardStar createElement(Object ctx) {
			Scene scene = (Scene)ctx;
			BoardStar star;
			Star glPrimitive;
			int radius;
			
			star = new BoardStar();
			
			radius = com.mivirix.math.Math.RndInt(BoardStar.MIN_RADIUS, BoardStar.MAX_RADIUS);
			
			glPrimitive = new Star(radius, radius >> 1, 5);
			star.node = scene.add(glPrimitive, new RefSystem2D(), 1);
			
			star.node.hide();
			
			star.posStart = new Point2D();
			star.posEnd = new Point2D();

			return star;
		}

		@Override
		protected void clearElement(BoardStar star, Object ctx) {
			star.node.hide();
		}

		@Override
		protected void destroyElement(BoardStar star, Object ctx) {
			Scene scene = (Scene)ctx;
			
			star.node.getDrawable().destroy();
			scene.remove(star.node);
			
			star.posStart = null;
			star.posEnd = null;
		}
		
	}

	/**
	 * State of one bonus label: its text node and its fade progress.
	 */
	private static final class TimeBonus
	{
		public static final int START_COLOR = 0xFFFFFFFF;
		public static final int END_COLOR = 0x00FFFFFF;

		public static final float COLOR_SPEED = 0.001f;
		public static final float LINEAR_SPEED = 0.04f;

		public Scene.Node node;
		public float colorDelta; // [0..1]
	}

	/**
	 * Pooled bonus labels, each a text node created once and hidden when returned to the pool.
	 */
	private static final class TimeBonusList extends PooledDoubleLinkedList<TimeBonus>
	{
		public TimeBonusList(Scene scene) {
			super(20, 10, scene);
		}

		@Override
		protected TimeBonus createElement(Object ctx) {
			Scene scene = (Scene)ctx;
			TimeBonus bonus = new TimeBonus();

			Text text = new Text("+\u221E", "font_big", Core.GetDefaultFontLib());
			text.setAnchor(10);
			bonus.node = scene.add(text, new RefSystem2D(), 1);
			
			bonus.node.hide();
			
			return bonus;
		}

		@Override
		protected void clearElement(TimeBonus element, Object ctx) {
			element.node.hide();
		}

		@Override
		protected void destroyElement(TimeBonus element, Object ctx) {
			Scene scene = (Scene)ctx;
			
			element.node.getDrawable().destroy();
			scene.remove(element.node);
		}
		
	}

}
