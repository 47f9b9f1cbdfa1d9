/*
 * Shows an end-of-game banner over a shared scene: a text, a boy and girl animation pair for a win
 * and another pair for a loss, and a star sprite. The constructor adds every node hidden and picks
 * a laugh sound from the tileset name. gameOver(boolean) then fills the text, shows the matching
 * pair, sets the star colour, plays sounds and leaves the idle state. From then on, update(int)
 * moves each node toward its resting place, steps the animations, pulses the star colour and waves
 * the text. Calls to update made before gameOver do nothing, and destroy takes every node out of
 * the scene.
 */
package com.mivirix.tileland;

import com.mivirix.core.Core;
import com.mivirix.graphics.Animation;
import com.mivirix.graphics.Color;
import com.mivirix.graphics.Scene;
import com.mivirix.graphics.Scene.Node;
import com.mivirix.graphics.Sprite;
import com.mivirix.graphics.Text;
import com.mivirix.math.RefSystem2D;
import com.mivirix.sound.Sound;
import com.mivirix.tileland.full.R;

public final class GameOver
{
	
	//=================================================================
	// Private Final Constants
	//=================================================================
	
	// Constants
	private static final float TEXT_START_X = 480f;
	private static final float TEXT_Y = 184.61539f;
	/**
	 * The text slides from x 480 to 160 at TEXT_SPEED 0.4 px per ms, so it arrives after 320 / 0.4
	 * = 800 ms.
	 */
	private static final float TEXT_END_X = 480f / 3f;
	/**
	 * The offset is rounded to an int, so the text only ever moves by -2, -1, 0, 1 or 2 px.
	 */
	private static final float TEXT_WAVE_AMPLITUDE = 2F;
	/**
	 * This is in radians per millisecond, so the cosine wave repeats every 2π / (π / 450) = 900
	 * ms.
	 */
	private static final float WAVE_SPEED = (float) (Math.PI / 450f);
	private static final float TEXT_SPEED = 0.4f;

	private static final float BOY_WIN_START_Y = 480f;
	private static final float BOY_WIN_END_Y = 350f;
	private static final float BOY_WIN_X = 10f;
	private static final float GIRL_WIN_START_Y = 480f;
	private static final float GIRL_WIN_END_Y = 350f;
	private static final float GIRL_WIN_X = 176f;
	
	private static final float BOY_LOOSE_START_Y = 480f;
	private static final float BOY_LOOSE_END_Y = 350f;
	private static final float BOY_LOOSE_X = 0f;
	private static final float GIRL_LOOSE_START_Y = 480f;
	private static final float GIRL_LOOSE_END_Y = 350f;
	private static final float GIRL_LOOSE_X = 176f;
	
	/**
	 * Each character rises 480 - 350 = 130 px at 0.2 px per ms, so it arrives after 650 ms.
	 */
	private static final float BOY_SPEED = 0.2f;
	private static final int BOY_WIN_ANIM_TIME_MILLIS = 200;
	private static final int BOY_LOOSE_ANIM_TIME_MILLIS = 200;
	private static final float GIRL_SPEED = 0.2f;
	private static final int GIRL_WIN_ANIM_TIME_MILLIS = 350;
	private static final int GIRL_LOOSE_ANIM_TIME_MILLIS = 300;
	
	private static final float STAR_START_X = -160f;
	private static final float STAR_END_X = 160f;
	private static final float STAR_Y = 177.77777778f;
	/**
	 * The star crosses from -160 to 160 at 0.4 px per ms, which takes 800 ms, the same time the
	 * text takes.
	 */
	private static final float STAR_SPEED = 0.4f;
	
	private static final int STAR_WIN_START_COLOR = 0xFFFF9900;
	private static final int STAR_WIN_END_COLOR = 0xFFFF6600;
	private static final int STAR_LOOSE_START_COLOR = 0xFF999999;
	private static final int STAR_LOOSE_END_COLOR = 0xFF0000FF;
	
	// State constants
	private static final int STATE_IDLE = 0;
	/**
	 * update only animates in these two states; idle makes it return at once.
	 */
	private static final int STATE_PLAYER_WIN = 1;
	private static final int STATE_PLAYER_LOOSE = 2;
	
	
	//=================================================================
	// Private Members
	//=================================================================
	// Values
	private int mState;
	private int mElapsedTimeMillis;
	/**
	 * This phase value stays in (-1, 1]. Its absolute value forms a triangle wave from 0 to 1 and
	 * back, and that value is the colour mix factor.
	 */
	private float mColorDelta;
	/**
	 * Milliseconds since each animation last advanced a frame.
	 */
	private int mBoyAnimTimeMillis;
	private int mGirlAnimTimeMillis;
	/**
	 * Set by the constructor from the tileset name and played only on a loss.
	 */
	private int mBossLaughtId;
	
	// Nodes
	private Scene mScene;
	private Node mGameOverText;
	private Animation mBoyWinAnim;
	private Node mBoyWin;
	private Animation mGirlWinAnim;
	private Node mGirlWin;
	private Animation mBoyLooseAnim;
	private Node mBoyLoose;
	private Animation mGirlLooseAnim;
	private Node mGirlLoose;
	private Node mStar;
	
	
	//=================================================================
	// Constructor
	//=================================================================
	public GameOver(Scene scene, String tileset)
	{
		mScene = scene;
		
		// Game Over
		Text text = 
				new Text(20, "font_big", Core.GetDefaultFontLib());
		text.setAnchor(10);
		mGameOverText = mScene.add(text, new RefSystem2D(TEXT_START_X, TEXT_Y, 0f), 0);
		mGameOverText.hide();
		
		// Boy win
		mBoyWinAnim = new Animation("boy_win", Core.GetDefaultAnimationLib());
		mBoyWin = mScene.add(mBoyWinAnim, 
				new RefSystem2D(BOY_WIN_X, BOY_WIN_START_Y, 0f),
				0);
		mBoyWin.hide();

		// Girl win
		mGirlWinAnim = new Animation("girl_win", Core.GetDefaultAnimationLib());
		mGirlWin = mScene.add(mGirlWinAnim, new RefSystem2D(GIRL_WIN_X, GIRL_WIN_START_Y, 0f),
				0);
		mGirlWin.hide();

		// Boy lose
		mBoyLooseAnim = new Animation("boy_loose", Core.GetDefaultAnimationLib());
		mBoyLoose = mScene.add(mBoyLooseAnim, 
				new RefSystem2D(BOY_LOOSE_X, BOY_LOOSE_START_Y, 0f), 0);
		mBoyLoose.hide();

		// Girl loose
		mGirlLooseAnim = new Animation("girl_loose", Core.GetDefaultAnimationLib());
		mGirlLoose = mScene.add(mGirlLooseAnim, 
				new RefSystem2D(GIRL_LOOSE_X, GIRL_LOOSE_START_Y, 0f), 0);
		mGirlLoose.hide();

		// Star
		Sprite sprite = new Sprite("star", Core.GetDefaultSpriteLib());
		// Halving the width and height puts the anchor at the sprite's centre, so STAR_START_X and
		// STAR_END_X place its centre.
		sprite.setAnchor(sprite.getWidth() >> 1, sprite.getHeight() >> 1);
		mStar = mScene.add(sprite, 
				new RefSystem2D(STAR_START_X, STAR_Y, 0f), 1);
		mStar.hide();
		
		// Init boss laught
		if("fruits".equals(tileset))
		{
			mBossLaughtId = Sound.FRUITS_LAUGHT;
		}
		else if ("candies".equals(tileset))
		{
			mBossLaughtId = Sound.CANDIES_LAUGHT;
		}
		else if ("sports".equals(tileset))
		{
			mBossLaughtId = Sound.SPORTS_LAUGHT;
		}
		else if ("cards".equals(tileset))
		{
			mBossLaughtId = Sound.CARDS_LAUGHT;
		}
		else if ("flowers".equals(tileset))
		{
			mBossLaughtId = Sound.FLOWERS_LAUGHT;
		}
		else if ("witchery".equals(tileset))
		{
			mBossLaughtId = Sound.WITCHERY_LAUGHT;
		}
		else if ("colors".equals(tileset))
		{
			mBossLaughtId = Sound.COLORS_LAUGHT;
		}
		else if ("tools".equals(tileset))
		{
			mBossLaughtId = Sound.TOOLS_LAUGHT;
		}
		else if ("space".equals(tileset))
		{
			mBossLaughtId = Sound.SPACE_LAUGHT;
		}
		else if ("numbers".equals(tileset))
		{
			mBossLaughtId = Sound.NUMBERS_LAUGHT;
		}
		else 
		{
			// Any other name, including null, ends up here. "x".equals(null) is false, so a null
			// tileset also throws.
			throw new IllegalArgumentException("GameOver: Invalid tileset argument.");
		}
		
		// The object stays idle until gameOver is called.
		mState = STATE_IDLE;
	}
	
	
	//=================================================================
	// Destroyer
	//=================================================================
	public void destroy()
	{
		// The text and the star drawables are reached only through their nodes, so they are
		// destroyed by that route. The animations are kept in fields and are destroyed directly
		// after their nodes are removed.
		mGameOverText.getDrawable().destroy();
		mScene.remove(mGameOverText);
		mGameOverText = null;
		
		mScene.remove(mBoyWin);
		mBoyWin = null;
		mBoyWinAnim.destroy();
		mBoyWinAnim = null;
		
		mScene.remove(mGirlWin);
		mGirlWin = null;
		mGirlWinAnim.destroy();
		mGirlWinAnim = null;
		
		mScene.remove(mBoyLoose);
		mBoyLoose = null;
		mBoyLooseAnim.destroy();
		mBoyLooseAnim = null;
		
		mScene.remove(mGirlLoose);
		mGirlLoose = null;
		mGirlLooseAnim.destroy();
		mGirlLooseAnim = null;
		
		mStar.getDrawable().destroy();
		mScene.remove(mStar);
		mStar = null;
		
		// Every node field is now null. After this, gameOver must not be called, and update must
		// not be called unless the state is idle.
		mScene = null;
	}
	
	
	//=================================================================
	// Public Methods
	//=================================================================
	public void gameOver(boolean playerWin)
	{
		// The win and loss branches differ only in the string, the character pair, the star start
		// colour and the sounds. Both branches leave the other pair hidden.
		if(playerWin)
		{
			((Text)mGameOverText.getDrawable()).setText(
					Core.GetDefaultStringLib().getString(R.string.str_YOU_WIN));
			mBoyWin.show();
			mGirlWin.show();
			((Sprite)mStar.getDrawable()).setColor(STAR_WIN_START_COLOR);
			Sound.PlayFX(Sound.WIN, false, 1f);
			mState = STATE_PLAYER_WIN;
		}
		else
		{
			((Text)mGameOverText.getDrawable()).setText(
					Core.GetDefaultStringLib().getString(R.string.str_YOU_LOSE));
			mBoyLoose.show();
			mGirlLoose.show();
			((Sprite)mStar.getDrawable()).setColor(STAR_LOOSE_START_COLOR);
			// The tileset's laugh and the loss effect are started back to back, so they play
			// together.
			Sound.PlayFX(mBossLaughtId, false, 1f);
			Sound.PlayFX(Sound.LOOSE, false, 1f);
			mState = STATE_PLAYER_LOOSE;
		}
		mGameOverText.show();
		mStar.show();
		// Only the timers and the colour phase are reset. The node positions are not reset, so a
		// repeated call continues each slide from where the node currently is.
		mElapsedTimeMillis = 0;
		mBoyAnimTimeMillis = 0;
		mGirlAnimTimeMillis = 0;
		mColorDelta = 0f;
	}
	
	public void update(int deltaTimeMillis)
	{
		if(mState == STATE_IDLE)
		{
			return;
		}
		
		// The phase grows by 1 per second. When it passes 1, it wraps down by 2: a value of 1.2
		// becomes -0.8, whose absolute value 0.8 starts the colour back toward the start colour.
		mColorDelta += 0.001f * deltaTimeMillis;
		while(mColorDelta > 1f)
		{
			mColorDelta -= 2f;
		}
		float deltaAbs = mColorDelta < 0f? -mColorDelta : mColorDelta;
		
		if(mState == STATE_PLAYER_WIN)
		{
			// Update boy position
			RefSystem2D boyRefSys = mBoyWin.getRefSystem();
			// The character moves up by speed times delta, then any overshoot is clamped. At y 352
			// with a 16 ms delta, it goes to 348.8 and is set to 350.
			if(boyRefSys.y > BOY_WIN_END_Y)
			{
				boyRefSys.y -= BOY_SPEED * deltaTimeMillis;
			}
			if(boyRefSys.y < BOY_WIN_END_Y)
			{
				boyRefSys.y = BOY_WIN_END_Y;
			}
			
			// Update boy animation
			if(mBoyAnimTimeMillis >= BOY_WIN_ANIM_TIME_MILLIS)
			{
				mBoyAnimTimeMillis = 0;
				mBoyWinAnim.nextFrame();
			}
			mBoyAnimTimeMillis += deltaTimeMillis;
			
			// Update girl position
			RefSystem2D girlRefSys = mGirlWin.getRefSystem();
			if(girlRefSys.y > GIRL_WIN_END_Y)
			{
				girlRefSys.y -= GIRL_SPEED * deltaTimeMillis;
			}
			if(girlRefSys.y < GIRL_WIN_END_Y)
			{
				girlRefSys.y = GIRL_WIN_END_Y;
			}
			
			// Update girl animation
			if(mGirlAnimTimeMillis >= GIRL_WIN_ANIM_TIME_MILLIS)
			{
				mGirlAnimTimeMillis = 0;
				mGirlWinAnim.nextFrame();
			}
			mGirlAnimTimeMillis += deltaTimeMillis;
			
			// Update star color
			((Sprite)mStar.getDrawable()).setColor(
					Color.InterpolateRgb(STAR_WIN_START_COLOR, STAR_WIN_END_COLOR, deltaAbs));
		}
		else if(mState == STATE_PLAYER_LOOSE)
		{
			// Update boy position
			RefSystem2D boyRefSys = mBoyLoose.getRefSystem();
			if(boyRefSys.y > BOY_LOOSE_END_Y)
			{
				// The loss branch uses the same speeds as the win branch; only the end positions
				// and frame intervals come from the LOOSE constants.
				boyRefSys.y -= BOY_SPEED * deltaTimeMillis;
			}
			if(boyRefSys.y < BOY_LOOSE_END_Y)
			{
				boyRefSys.y = BOY_LOOSE_END_Y;
			}
			
			// Update boy animation
			if(mBoyAnimTimeMillis >= BOY_LOOSE_ANIM_TIME_MILLIS)
			{
				mBoyAnimTimeMillis = 0;
				mBoyLooseAnim.nextFrame();
			}
			mBoyAnimTimeMillis += deltaTimeMillis;
			
			// Update girl position
			RefSystem2D girlRefSys = mGirlLoose.getRefSystem();
			if(girlRefSys.y > GIRL_LOOSE_END_Y)
			{
				girlRefSys.y -= GIRL_SPEED * deltaTimeMillis;
			}
			if(girlRefSys.y < GIRL_LOOSE_END_Y)
			{
				girlRefSys.y = GIRL_LOOSE_END_Y;
			}
			
			// Update girl animation
			if(mGirlAnimTimeMillis >= GIRL_LOOSE_ANIM_TIME_MILLIS)
			{
				mGirlAnimTimeMillis = 0;
				mGirlLooseAnim.nextFrame();
			}
			mGirlAnimTimeMillis += deltaTimeMillis;
			
			// Update star color
			((Sprite)mStar.getDrawable()).setColor(
					Color.InterpolateRgb(STAR_LOOSE_START_COLOR, STAR_LOOSE_END_COLOR, deltaAbs));
		}
		
		// Update star position
		RefSystem2D starRefSys = mStar.getRefSystem();
		// The star moves right, the opposite way from the text, and is clamped at STAR_END_X.
		if(starRefSys.x < STAR_END_X)
		{
			starRefSys.x += STAR_SPEED * deltaTimeMillis;
		}
		if(starRefSys.x > STAR_END_X)
		{
			starRefSys.x = STAR_END_X;
		}
		
		// Update text position 
		RefSystem2D textRefSys = mGameOverText.getRefSystem();
		if(textRefSys.x > TEXT_END_X)
		{
			textRefSys.x -= TEXT_SPEED * deltaTimeMillis;
		}
		if(textRefSys.x < TEXT_END_X)
		{
			textRefSys.x = TEXT_END_X;
		}
		
		
		// Update text waving
		float waveYOffset = (float) Math.cos(mElapsedTimeMillis * WAVE_SPEED);
		int deltaYOffset = Math.round(TEXT_WAVE_AMPLITUDE * waveYOffset);
		// The y value is rebuilt from TEXT_Y on every update, so the offsets never add up over
		// time.
		textRefSys.y = TEXT_Y + deltaYOffset;
		
		// Update time counter
		mElapsedTimeMillis += deltaTimeMillis;
		
	}
	
}
