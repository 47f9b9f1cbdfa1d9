/*
 * Runs the world-map screen: four map backgrounds with stage markers, a pair of child sprites that
 * walk along each map's path between stages, and the controls for moving to a stage or entering
 * it. The constructor loads each stage's saved clear state, picks the current stage and starts a
 * fade-in followed by a walk to that stage. processEvent acts only while the window is idle, and
 * it turns touch, trackball and d-pad input into either a start request or a change of state.
 * update then drives the active state: it advances the Map fades and the Children walk, and calls
 * setState to step on when they report idle. Stages are numbered globally across all maps, and the
 * getStage helpers convert between a global index, a map index, a map-local index and a path node.
 */
package com.mivirix.tileland;

import com.mivirix.core.Core;
import com.mivirix.core.Event;
import com.mivirix.core.PersistentState;
import com.mivirix.core.Window;
import com.mivirix.graphics.Animation;
import com.mivirix.graphics.Color;
import com.mivirix.graphics.Scene;
import com.mivirix.graphics.Sprite;
import com.mivirix.graphics.Text;
import com.mivirix.lib.StringLib;
import com.mivirix.math.LinearInterpolator2D;
import com.mivirix.math.Rectangle;
import com.mivirix.math.RefSystem2D;
import com.mivirix.math.Vector2D;
import com.mivirix.sound.Sound;
import com.mivirix.tileland.full.R;

import javax.microedition.khronos.opengles.GL10;

public final class WorldMapWindow extends Window {	
	/**
	 * Window states. setState runs each state's entry work before storing it, and update advances
	 * the timed ones; each _A to _D group is one map change taken in consecutive steps.
	 */
	private final static int STATE_IDLE               = 0;
	private final static int STATE_END                = 1;
	private final static int STATE_WALK_TO_INITIAL_STAGE_A = 2;
	private final static int STATE_WALK_TO_INITIAL_STAGE_B = 3;
	private final static int STATE_ENTER_CURRENT_STAGE = 4;
	
	private final static int STATE_NEXT_MAP_A = 5;
	private final static int STATE_NEXT_MAP_B = 6;
	private final static int STATE_NEXT_MAP_C = 7;
	private final static int STATE_NEXT_MAP_D = 8;
	
	private final static int STATE_PREV_MAP_A = 9;
	private final static int STATE_PREV_MAP_B = 10;
	private final static int STATE_PREV_MAP_C = 11;
	private final static int STATE_PREV_MAP_D = 12;
	
	private final static int STATE_WALKING            = 13;
	
	/**
	 * Must match the map indexes the Map constructor fills, 0 to 3.
	 */
	private final static int NUM_MAPS                 = 4;
	/**
	 * Minimum gap in milliseconds between two openings of the style menu; mElapsedMenuDisplay
	 * starts at this value, so the first request opens the menu at once.
	 */
	private final static int MENU_DELAY_TIME_MILLIS   = 1000;
	/**
	 * Milliseconds between frames of the perfect-star animation while idle.
	 */
	private final static int STAR_FRAME_TIME          = 100;
	private final static float BANNER_Y               = 12.0f;
	private final static float STAGE_NAME_Y           = 36.0f;
	private final static float WAVE_AMPLITUDE         = 2.0f;
	/**
	 * Radians per millisecond for the banner bob; 2*pi / 0.0052359877 gives a period of about 1200
	 * ms.
	 */
	private final static float WAVE_FREQ              = 0.0052359877f;
	
	private TileLand mTileLand;
	private TileLand.Action mAction;
	private Scene mScene;
	/**
	 * One Map per index; a stage's map is found from running totals of stage counts, see
	 * getStageMap.
	 */
	private Map[] mMap;
	private Children mChildren;
	private Scene.Node mTopPanel;
	private Scene.Node mBottomPanel;
	private Scene.Node mLeftArrow;
	private Rectangle mLeftArrowRect;
	private Scene.Node mRightArrow;
	private Rectangle mRightArrowRect;
	private Scene.Node mStarPlay;
	private Rectangle mStarPlayRect;
	private Scene.Node mStarCleared;
	private Scene.Node mStarPerfect;
	private Scene.Node mStageBanner;
	private Scene.Node mStageName;
	/**
	 * Saved result per global stage, read from the stage_<n> keys: 0 means not cleared, any higher
	 * value means cleared, and 3 shows the animated perfect star.
	 */
	private int[] mStageClearState;
	/**
	 * Global index of the stage the children stand at; it spans all maps.
	 */
	private int mCurrentStage;
	private int mElapsedTime;
	/**
	 * Sum of trackball x movement since the last step; a step fires once the sum reaches plus or
	 * minus 1.
	 */
	private float mTBallAccumX;
	private int mState;
	/**
	 * Target stage for STATE_WALKING, set just before entering that state.
	 */
	private int mNextStage;
	private int mStarAnimTime;
	/**
	 * Milliseconds since the style menu or a system menu was last shown.
	 */
	private int mElapsedMenuDisplay;
	
	public WorldMapWindow(TileLand tileLand) {				
		mTileLand = tileLand;
		mAction   = new TileLand.Action();		
		mScene = new Scene();
		
		// The total stage count is the sum over the maps, 2 + 2 + 3 + 3 = 10 with the data in Map.
		mMap = new Map[NUM_MAPS];
		int numStages = 0;
		for(int i = 0; i < NUM_MAPS; i++) {
			mMap[i] = new Map(i, mScene);
			numStages += mMap[i].getStageCount();
		}		
		
		// The children stay hidden until STATE_WALK_TO_INITIAL_STAGE_B starts their walk.
		mChildren = new Children(mScene);
		mChildren.hide();
		
		mTopPanel = mScene.add(new Sprite("worldmap_top_panel", Core.GetDefaultSpriteLib()), 
				null, 8);
		
		mBottomPanel = mScene.add(new Sprite("worldmap_bottom_panel", Core.GetDefaultSpriteLib()), 
				new RefSystem2D(0,400, 0.0f), 8);
		
		mLeftArrow = mScene.add(new Sprite("worldmap_arrow_left", Core.GetDefaultSpriteLib()), 
				new RefSystem2D(14,416, 0.0f), 7);
		mLeftArrow.hide();		
		mLeftArrowRect = new Rectangle(0,400,80,80);
		
		mRightArrow = mScene.add(new Sprite("worldmap_arrow_right", Core.GetDefaultSpriteLib()), 
				new RefSystem2D(275,416, 0.0f), 7);
		mRightArrow.hide();
		
		mRightArrowRect = new Rectangle(240,400,80,80);
		
		mStarPlay = mScene.add(new Sprite("worldmap_star_play", Core.GetDefaultSpriteLib()), 
				new RefSystem2D(128,414, 0.0f), 7);
		mStarPlay.hide();		
		mStarPlayRect = new Rectangle(100,400,120,80);
		
		
		mStarCleared = mScene.add(new Sprite("worldmap_star_ok", Core.GetDefaultSpriteLib()), 
				new RefSystem2D(128,414, 0.0f), 7);
		mStarCleared.hide();
		
		mStarPerfect = mScene.add(new Animation("worldmap_star_perfect", Core.GetDefaultAnimationLib()), 
				new RefSystem2D(128,414, 0.0f), 7);
		mStarPerfect.hide();				
		
		mStageBanner = mScene.add(new Sprite("worldmap_banner", Core.GetDefaultSpriteLib()), 
				new RefSystem2D(3,BANNER_Y, 0.0f), 7);

		Text text = new Text(32, "font_medium", Core.GetDefaultFontLib());
		text.setAnchor(10);
		text.setColor(0xFFFF6600);
		mStageName = mScene.add(text, 
				new RefSystem2D(160,STAGE_NAME_Y, 0.0f), 1);		
		
		// One entry per global stage; the keys are numbered from 0 across all maps.
		mStageClearState = new int[numStages];
		for(int i = 0; i < numStages; i++) {
			mStageClearState[i] = PersistentState.ReadInt("stage_" + i, 0);
		}			
		
		// calculate current stage			
		mCurrentStage = 0;		
		// Scans from the last stage down, so the lowest match wins. An uncleared stage is always
		// taken; a cleared but not perfect stage is taken only while the stage picked so far is
		// cleared. Example with states 3,1,0,0,...: stages 9 down to 2 are uncleared and taken in
		// turn, stage 1 fails because stage 2 is 0, and stage 0 is perfect, so the current stage
		// is 2.
		for(int i = numStages - 1; i >= 0; i--) {
			if(mStageClearState[i] == 0 || mStageClearState[i] < 3 && mStageClearState[mCurrentStage] > 0) {
				mCurrentStage = i;
			}
		}
		
		// Only the current stage's map is made visible; the other map sprites stay hidden.
		mMap[getStageMap(mCurrentStage)].show();	
		
		mElapsedTime = 0;
		mTBallAccumX = 0.0f;
	    // Starting at the delay value lets the first start request open the style menu without
	    // waiting.
	    mElapsedMenuDisplay = MENU_DELAY_TIME_MILLIS;
		
		setState(STATE_WALK_TO_INITIAL_STAGE_A);
	}
	
	/**
	 * Destroys each map and the children, then destroys each node's drawable before removing that
	 * node, and destroys the scene itself last, after every node added here has been removed.
	 */
	public void destroy() {		
		mTileLand = null;
		mAction   = null;
		
		for(int i = 0; i < NUM_MAPS; i++) {
			mMap[i].destroy();
			mMap[i] = null;
		}
		mChildren.destroy();
		mChildren = null;
		mStageClearState = null;		
		
		//-- remove nodes
		mTopPanel.getDrawable().destroy();
		mScene.remove(mTopPanel);
		mTopPanel = null;
		mBottomPanel.getDrawable().destroy();
		mScene.remove(mBottomPanel);
		mBottomPanel = null;
			
		mRightArrow.getDrawable().destroy();
		mScene.remove(mRightArrow);			
		mRightArrow = null;
		mRightArrowRect = null;
		
		mLeftArrow.getDrawable().destroy();
		mScene.remove(mLeftArrow);			
		mLeftArrow = null;
		mLeftArrowRect = null;	
		
		mStarPlay.getDrawable().destroy();
		mScene.remove(mStarPlay);			
		mStarPlay = null;
		
		mStarCleared.getDrawable().destroy();
		mScene.remove(mStarCleared);
		mStarCleared = null;
		
		mStarPerfect.getDrawable().destroy();
		mScene.remove(mStarPerfect);
		mStarPerfect = null;
		
		mStageBanner.getDrawable().destroy();
		mScene.remove(mStageBanner);
		mStageBanner = null;
		
		mStageName.getDrawable().destroy();
		mScene.remove(mStageName);
		mStageName = null;
		
		//-- destroy remaining objects
		mScene.destroy();				
		mScene = null;
	}
	
	/**
	 * Input is ignored outside STATE_IDLE, so a walk, fade or stage entry in progress cannot be
	 * interrupted or restarted. Every move goes through setState, which hides the controls before
	 * the walk begins.
	 */
	@Override
	public void processEvent(Event e) {
		if(mState != STATE_IDLE) return;
		
		switch(e.type) {
		case Event.EVT_TOUCH_DOWN: { // touch down
			// touchDown returns a local index within the current map, so only stages on the
			// visible map can be tapped; getMapStageStage turns that index into a global one.
			final int map = getStageMap(mCurrentStage);
		    final int stage = mMap[map].touchDown(e.x, e.y);
		    if(stage != -1) { 
		    	final int finalStage = getMapStageStage(stage, map); 
	    	    // Tapping the stage the children already occupy starts it.
	    	    if(mCurrentStage == finalStage) {
	    		    selectGameStyle();
	    	    }
		    	// walking forward requires every stage on the way to be cleared
			    else if(mCurrentStage > finalStage) {
			        Sound.PlayFX(Sound.CLICK, false, 1.0f);
    		        mNextStage = finalStage;
                    setState(STATE_WALKING);	        	 	              		        
			    }
			    else {
			    	// A forward move needs a nonzero clear state for every stage from the current
			    	// one up to, but not including, the target. Example: going from stage 0 to
			    	// stage 1 requires only stage 0 to be cleared.
			    	boolean walk = true;
			    	for(int i = mCurrentStage; i < finalStage; i++) {
	    		        if(getStageClearState(i) == 0) {
	    		            walk = false;
	    		            break;
	    		        }
	    		    }
	    		    if(walk) {
	    		        Sound.PlayFX(Sound.CLICK, false, 1.0f);
	    		        mNextStage = finalStage;
	    		        setState(STATE_WALKING);	    		    	
	    		    }
			    }
	    	    
		    }
		    else if(mLeftArrow.isVisible() && mLeftArrowRect.collidesWith((int)e.x, (int)e.y)) {
		    	Sound.PlayFX(Sound.CLICK, false, 1.0f);
    		    if(getStageMapStage(mCurrentStage, map) > 0) {
    			    mNextStage = mCurrentStage - 1;			        			    
				    setState(STATE_WALKING);
    		    }
			    else setState(STATE_PREV_MAP_A);
		    }
		    else if(mRightArrow.isVisible() && mRightArrowRect.collidesWith((int)e.x, (int)e.y)) {		    	
		    	Sound.PlayFX(Sound.CLICK, false, 1.0f);	    			    		    
    		    // Walking right within the map is possible while a later local stage exists; from
    		    // the last one, the next-map sequence starts.
    		    if(getStageMapStage(mCurrentStage, map) < (mMap[map].getStageCount() - 1)) {
    			    mNextStage = mCurrentStage + 1;
				    setState(STATE_WALKING);
    		    }
			    else setState(STATE_NEXT_MAP_A);
		    }
		    else if(mStarPlayRect.collidesWith((int)e.x, (int)e.y)) {
		    	selectGameStyle();
		    }
			
			break;
		}
		case Event.EVT_TRACKBALL_MOVE: { // trackball roll
			// Rolls add up across events. Crossing 1 or -1 takes one step and clears the sum, so a
			// roll of 0.4 followed by 0.7 gives a single right step; the sum is cleared even when
			// the arrow is hidden.
			mTBallAccumX += e.x;			
			if(mTBallAccumX >= 1.0f) {
				mTBallAccumX = 0.0f;
				if(mRightArrow.isVisible()) {
					Sound.PlayFX(Sound.CLICK, false, 1.0f);
					final int map = getStageMap(mCurrentStage);					
	    		    if(getStageMapStage(mCurrentStage, map) < (mMap[map].getStageCount() - 1)) {
	    			    mNextStage = mCurrentStage + 1;
					    setState(STATE_WALKING);
	    		    }
				    else setState(STATE_NEXT_MAP_A);
				}
			}
			else if(mTBallAccumX <= -1.0f) {
				mTBallAccumX = 0.0f;
				if(mLeftArrow.isVisible()) {
					Sound.PlayFX(Sound.CLICK, false, 1.0f);
	    		    if(getStageMapStage(mCurrentStage,  getStageMap(mCurrentStage)) > 0) {
	    			    mNextStage = mCurrentStage - 1;
		    		    setState(STATE_WALKING);	    			    
	    		    }
				    else setState(STATE_PREV_MAP_A);					
				}
			}			
			break;			
		}		
		case Event.EVT_TRACKBALL_DOWN:
		// A trackball press or d-pad center starts the current stage without any position check.
		case Event.EVT_DPAD_KEYCENTER_DOWN: {	
			selectGameStyle();	    	    		
			break;
		}
		case Event.EVT_DPAD_KEYRIGHT_DOWN: { // right key
			// Uses the same step rules as the right arrow, gated by that arrow's visibility, so a
			// key moves only where the arrow would allow it.
			if(mRightArrow.isVisible()) {
				Sound.PlayFX(Sound.CLICK, false, 1.0f);
				final int map = getStageMap(mCurrentStage);
    		    if(getStageMapStage(mCurrentStage, map) < (mMap[map].getStageCount() - 1)) {
    			    mNextStage = mCurrentStage + 1;
				    setState(STATE_WALKING);
    		    }
			    else setState(STATE_NEXT_MAP_A);				
			}				
			break;
		}
		case Event.EVT_DPAD_KEYLEFT_DOWN: { // left key
			if(mLeftArrow.isVisible()) {
				Sound.PlayFX(Sound.CLICK, false, 1.0f);
    		    if(getStageMapStage(mCurrentStage, getStageMap(mCurrentStage)) > 0) {
    			    mNextStage = mCurrentStage - 1;
				    setState(STATE_WALKING);	    			    
    		    }
			    else setState(STATE_PREV_MAP_A);
			}
			break;
		}
		
		case Event.EVT_NATIVE_GUI_SHOW: { // system menu displayed
			// Restarting the count keeps selectGameStyle from opening the style menu within
			// MENU_DELAY_TIME_MILLIS of a system menu.
			mElapsedMenuDisplay = 0;
			break;
		}
		
		default:
			break;
		}
	}
	
	@Override
	public void pasiveUpdate(int deltaTimeMillis) {
		
	}
	
	/**
	 * Runs every frame: it bobs the banner and stage name, then advances the current state. Each
	 * timed state polls either the current Map (fades) or Children (walks) and calls setState with
	 * the next state once that object reports idle.
	 */
	@Override
	public void update(int deltaTimeMillis) {				 
		mElapsedMenuDisplay += deltaTimeMillis;
		
		// The offset uses the time from before this frame's delta is added. Rounding cos times 2
		// gives a whole offset between -2 and 2, which is added to the fixed y positions.
		final float varH = Math.round((float)Math.cos((mElapsedTime * WAVE_FREQ)) * WAVE_AMPLITUDE);
		mElapsedTime += deltaTimeMillis;
		mStageBanner.getRefSystem().y = varH + BANNER_Y;
		mStageName.getRefSystem().y = varH + STAGE_NAME_Y;
		
		switch(mState) {
		// Initial sequence: wait for the map fade-in, then for the walk to the current stage.
		case STATE_WALK_TO_INITIAL_STAGE_A: {			
			final int map = getStageMap(mCurrentStage);
			mMap[map].update(deltaTimeMillis);						
			if(mMap[map].isIdle()) {
				setState(STATE_WALK_TO_INITIAL_STAGE_B);
			}
			break;
		}
		case STATE_WALK_TO_INITIAL_STAGE_B: {			
			mChildren.update(deltaTimeMillis);	
			if(mChildren.isIdle()) {
			    setState(STATE_IDLE);
			}
			break;
		}
		// Once the fade-out started by enterCurrentStage completes, the window ends and isOver
		// returns true.
		case STATE_ENTER_CURRENT_STAGE: {
			final int map = getStageMap(mCurrentStage);
			mMap[map].update(deltaTimeMillis);						
			if(mMap[map].isIdle()) {
				setState(STATE_END);
			}			
			break;
		}
		// Next-map sequence: A walks off the end of the path, B fades out, C swaps maps and fades
		// in, and D walks to the first stage of the new map. The previous-map states mirror it.
		case STATE_NEXT_MAP_A: {
			mChildren.update(deltaTimeMillis);
			if(mChildren.isIdle()) {
				setState(STATE_NEXT_MAP_B);
			}			
			break;
		}
		case STATE_NEXT_MAP_B: {
			final int map = getStageMap(mCurrentStage);
			mMap[map].update(deltaTimeMillis);
			if(mMap[map].isIdle()) {
				setState(STATE_NEXT_MAP_C);
			}			
			break;
		}
		case STATE_NEXT_MAP_C: {
			final int map = getStageMap(mCurrentStage);
			mMap[map].update(deltaTimeMillis);
			if(mMap[map].isIdle()) {
				setState(STATE_NEXT_MAP_D);
			}			
			break;
		}
		case STATE_NEXT_MAP_D: {
			mChildren.update(deltaTimeMillis);
		    if(mChildren.isIdle()) {
			    setState(STATE_IDLE);
		    }			
			break;
		}
		case STATE_PREV_MAP_A: {
			mChildren.update(deltaTimeMillis);
			if(mChildren.isIdle()) {
				setState(STATE_PREV_MAP_B);
			}						
			break;
		}
		case STATE_PREV_MAP_B: {
			final int map = getStageMap(mCurrentStage);
			mMap[map].update(deltaTimeMillis);
			if(mMap[map].isIdle()) {
				setState(STATE_PREV_MAP_C);
			}			
			break;
		}
		case STATE_PREV_MAP_C: {
			final int map = getStageMap(mCurrentStage);
			mMap[map].update(deltaTimeMillis);
			if(mMap[map].isIdle()) {
				setState(STATE_PREV_MAP_D);
			}			
			break;
		}
		case STATE_PREV_MAP_D: {
			mChildren.update(deltaTimeMillis);
		    if(mChildren.isIdle()) {
			    setState(STATE_IDLE);
		    }							
			break;
		}		
		// mCurrentStage was already set to the target when the walk started.
		case STATE_WALKING: {
			//-- update children
			mChildren.update(deltaTimeMillis);
			if(mChildren.isIdle()) {
				setState(STATE_IDLE);
			}				
			break;
		}
		case STATE_IDLE: {
			if(mStarPerfect.isVisible()) {
				// The counter resets without carrying the overflow, so a frame advances on the
				// update after the count reaches 100 ms. With 16 ms frames that is every eighth
				// update.
				if(mStarAnimTime >= STAR_FRAME_TIME) {
					mStarAnimTime = 0;
					((Animation)mStarPerfect.getDrawable()).nextFrame();
				}
				else mStarAnimTime += deltaTimeMillis;
			}
			break;					
		}
		default:
			break;
		}		
	}
	
	@Override
	public void draw(GL10 gl) {
	    mScene.draw(null, gl, true);	    
	}
	
	@Override
	public int getMenu() {
		return TileLand.MENU_WORLDMAP;
	}
	
	///////////////////////////////////////////////////////////////////
	// PUBLIC METHODS
	///////////////////////////////////////////////////////////////////
	
	public boolean isOver() {
		// Becomes true only after enterCurrentStage has run and the map fade-out has finished.
		return mState == STATE_END;
	}
	
	public void enterCurrentStage() {
		// Hides the controls and fades the map out; update moves to STATE_END once the fade
		// completes. Unlike input, this call is not gated on STATE_IDLE.
		setState(STATE_ENTER_CURRENT_STAGE);
	}
	
	public int getCurrentStage() {
		return mCurrentStage;
	}
	
	///////////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	///////////////////////////////////////////////////////////////////
	
	private void selectGameStyle() {
		// offer the play style menu once the achievement is unlocked, otherwise start right away
	    if(PersistentState.ReadBoolean("ACHI_ADVENTURE_TIME_ATTACK", false)) {	    	
		    // A request arriving within MENU_DELAY_TIME_MILLIS of the last menu is dropped without
		    // a click sound.
		    if(mElapsedMenuDisplay >= MENU_DELAY_TIME_MILLIS) {
			    mElapsedMenuDisplay = 0;
			    Sound.PlayFX(Sound.CLICK, false, 1.0f);
			    Core.GetDialogManager().showNativeMenu(TileLand.MENU_SELECT_STYLE);
		    }
	    }
	    else {
	    	Sound.PlayFX(Sound.CLICK, false, 1.0f);
	    	// The single Action instance created in the constructor is refilled and handed to
	    	// TileLand for every start.
	    	mAction.actionId = TileLand.Action.ACTION_HISTORY_ENTER_STAGE;
            mAction.mode = GameWindow.MODE_HISTORY_NORMAL;
            mTileLand.userAction(mAction);
	    }
	}
	
	/**
	 * Hides every control that setState(STATE_IDLE) may show and clears the stage name, so each
	 * move starts from a blank bar and the idle state only needs to show things.
	 */
	private void hideControls() {
		if(mStarPlay.isVisible()) mStarPlay.hide();
		if(mStarCleared.isVisible()) mStarCleared.hide();
		if(mStarPerfect.isVisible()) mStarPerfect.hide();
		if(mRightArrow.isVisible()) mRightArrow.hide();
		if(mLeftArrow.isVisible()) mLeftArrow.hide();
		((Text)mStageName.getDrawable()).setText("");
	}
	
	/**
	 * Does the entry work for the new state, then stores it in mState.
	 */
	private void setState(int state) {
		switch(state) {
		case STATE_END: {
			break;
		}
		case STATE_IDLE: {
			final int map = getStageMap(mCurrentStage);
			final int mapStage = getStageMapStage(mCurrentStage, map);
			// The left arrow appears unless this is the first stage of the first map.
			if((map > 0) || (mapStage > 0)) {
				mLeftArrow.show();
			}
			// The right arrow needs the current stage cleared and a later stage, either on this
			// map or on a later map.
			if(getStageClearState(mCurrentStage) > 0 && 
			(mapStage < (mMap[map].getStageCount() - 1) || map < (NUM_MAPS - 1))) {
				mRightArrow.show();
			}
			// Clear state 3 shows the animated star from frame 0, any other nonzero value shows
			// the cleared star, and 0 shows the play star.
			if(getStageClearState(mCurrentStage) == 3) {
				mStarAnimTime = 0;
				((Animation)mStarPerfect.getDrawable()).setCurrentFrame(0);
				mStarPerfect.show();
			}
			else if(getStageClearState(mCurrentStage) > 0) {
				mStarCleared.show();
			}
			else {
				mStarPlay.show();
			}
			
			((Text)mStageName.getDrawable()).setText(mMap[map].getStageNames()[mapStage]);
			
			break;
		}
		case STATE_ENTER_CURRENT_STAGE: {
			hideControls();
			mMap[getStageMap(mCurrentStage)].fadeOut();
			break;
		}
		// The children start at the node of the previous stage. For the first stage of a map that
		// local index is negative, so getStagePathNode gives node 0, the point left of x = 0.
		// Example: current stage 2 on map 1 gives local index -1 and therefore node 0.
		case STATE_WALK_TO_INITIAL_STAGE_A: {
			final int map = getStageMap(mCurrentStage);			
		    mChildren.setLocation(mMap[map].getPath()[getStagePathNode(mCurrentStage - 1, map)]);			
			mMap[map].fadeIn();
			break;
		}
		case STATE_WALK_TO_INITIAL_STAGE_B: {
			final int map = getStageMap(mCurrentStage);
			final Vector2D[] mapPoints = mMap[map].getPath();
			final int initial = getStagePathNode(mCurrentStage - 1, map);
			final int count = getStagePathNode(mCurrentStage, map);								
			// Queues every node from the start node to the current stage's node; for stage 2 that
			// is nodes 0 to 3 of map 1.
			for(int i = initial; i <= count; i++) {
				mChildren.walkTo(mapPoints[i]);
			}
			mChildren.show();
			break;
		}
		// Both stages lie on the current map because every caller targets a stage on it, so one
		// path covers the walk. Nodes are queued in path order, either forward or backward.
		case STATE_WALKING: {
			hideControls();
			final int map = getStageMap(mCurrentStage);
			final Vector2D[] mapPoints = mMap[map].getPath();
			final int initial = getStagePathNode(mCurrentStage, map);
			final int count = getStagePathNode(mNextStage, map);								
			if(initial <= count) {
				for(int i = initial; i <= count; i++) {
					mChildren.walkTo(mapPoints[i]);
				}
			}
			else {
			    for(int i = initial; i >= count; i--) {
			    	mChildren.walkTo(mapPoints[i]);
			    }					
			}
			// The current stage changes when the walk starts, so getCurrentStage already reports
			// the target during the walk.
			mCurrentStage = mNextStage;
			break;
		}
		case STATE_NEXT_MAP_A: {
			hideControls();
			final int map = getStageMap(mCurrentStage);
			final Vector2D[] mapPoints = mMap[map].getPath();
			final int initial = getStagePathNode(mCurrentStage, map);
			// The walk ends at the last path node; for maps 0 to 2 that is the point at x = 390.
			final int count = mapPoints.length - 1;			
			for(int i = initial; i <= count; i++) {
			    mChildren.walkTo(mapPoints[i]);
			}
			break;
		}
		// The children are hidden before the fade, so they are not seen while the maps swap.
		case STATE_NEXT_MAP_B: {
			mChildren.hide();
			final int map = getStageMap(mCurrentStage);
			mMap[map].fadeOut();
			break;
		}
		// The current map is found before the stage changes. The new current stage is local stage
		// 0 of the next map, and the children are placed at that map's node 0.
		case STATE_NEXT_MAP_C: {
			int map = getStageMap(mCurrentStage);
			mMap[map].hide();
			mMap[++map].show();
			mCurrentStage = getMapStageStage(0, map);
		    mChildren.setLocation(mMap[map].getPath()[0]);
			mMap[map].fadeIn();
			break;
		}
		case STATE_NEXT_MAP_D: {
			final int map = getStageMap(mCurrentStage);
			final Vector2D[] mapPoints = mMap[map].getPath();
			final int initial = 0;
			final int count = getStagePathNode(mCurrentStage, map);
			for(int i = initial; i <= count; i++) {
				mChildren.walkTo(mapPoints[i]);
			}
			mChildren.show();
			break;
		}
		// Walks back to node 0, which is at x = -70 on every map.
		case STATE_PREV_MAP_A: {
			hideControls();
			final int map = getStageMap(mCurrentStage);
			final Vector2D[] mapPoints = mMap[map].getPath();
			final int initial = getStagePathNode(mCurrentStage, map);
			final int count = 0;
			for(int i = initial; i >= count; i--) {
			    mChildren.walkTo(mapPoints[i]);
			}
			break;
		}
		case STATE_PREV_MAP_B: {
			mChildren.hide();
			final int map = getStageMap(mCurrentStage);
			mMap[map].fadeOut();
			break;
		}
		// mMap[--map] decrements first, so the current stage becomes the last local stage of the
		// previous map. Example: leaving map 1, map 0 has 2 stages, giving global stage 1. The
		// children start at that map's last path node.
		case STATE_PREV_MAP_C: {
			int map = getStageMap(mCurrentStage);
			mMap[map].hide();
			mCurrentStage = getMapStageStage(mMap[--map].getStageCount() - 1, map);
			mMap[map].show();
			Vector2D[] mapPoints = mMap[map].getPath();
			mChildren.setLocation(mapPoints[mapPoints.length - 1]);
			mMap[map].fadeIn();
			break;
		}
		// Walks backward from the last node to the stage's node; for map 0, stage 1 that is nodes
		// 9 down to 6.
		case STATE_PREV_MAP_D: {
			final int map = getStageMap(mCurrentStage);
			final Vector2D[] mapPoints = mMap[map].getPath();
			final int initial = mapPoints.length - 1;
			final int count = getStagePathNode(mCurrentStage, map);
			for(int i = initial; i >= count; i--) {
				mChildren.walkTo(mapPoints[i]);
			}
			mChildren.show();
			break;
		}		
		default:
			break;
		}
		mState = state;		
	}
	
	/**
	 * An index outside the array reads as 0, not cleared, instead of throwing.
	 */
	private int getStageClearState(int stage) {
		if(stage >= 0 && stage < mStageClearState.length) {
			return mStageClearState[stage];
		}
		return 0;
	}
	
	/**
	 * Keeps a running total of stage counts and returns the first map whose total exceeds the
	 * stage. Example with counts 2,2,3,3: stage 3 sees totals 2 then 4, so it belongs to map 1. A
	 * stage at or beyond the grand total falls back to the last map.
	 */
	private int getStageMap(int stage) {
		int prevAdd = 0;
		int length = mMap.length;
		for(int i = 0; i < length; i++) {
			prevAdd += mMap[i].getStageCount();
			if(stage < prevAdd) {
				return i;
			}
		}
		
		return mMap.length - 1;
	}
	
	/**
	 * Converts a global stage to its index within map by subtracting the stage counts of all
	 * earlier maps; stage 5 on map 2 gives 5 - 4 = 1. The result is not range checked and can be
	 * negative.
	 */
	private int getStageMapStage(int stage, int map) {
		int prevAdd = 0;
		for(int i = 0; i < map; i++) {
			prevAdd += mMap[i].getStageCount();
		}
		
		return stage - prevAdd;
	}
	
	/**
	 * Inverse of getStageMapStage: local index 0 on map 2 gives 0 + 4 = 4.
	 */
	private int getMapStageStage(int mapStage, int map) {
		int prevAdd = 0;
		for(int i = 0; i < map; i++) {
			prevAdd += mMap[i].getStageCount();
		}
		
		return mapStage + prevAdd;
	}
	
	/**
	 * Maps a global stage to a path node index on map. A stage below the map's first gives node 0,
	 * a stage past its last gives the final node, and otherwise the result is the stage's entry in
	 * getStageNodes. Example on map 2: stage 5 is local 1, node 6; stage 3 is local -1, node 0;
	 * stage 7 is local 3, node 11.
	 */
	private int getStagePathNode(int stage, int map) {
		int prevAdd = 0;
		for(int i = 0; i < map; i++) {
			prevAdd += mMap[i].getStageCount();
		}
		
		final int mapStage = stage - prevAdd;
		
		return mapStage < 0 ? 0 : mapStage >= mMap[map].getStageCount() ? 
				mMap[map].getPath().length - 1 : mMap[map].getStageNodes()[mapStage];
	}
	
	///////////////////////////////////////////////////////////////////
	// PRIVATE CLASSES
	///////////////////////////////////////////////////////////////////
	
	private static class Children {
		/**
		 * Two sprites that move together along queued waypoints, with the boy placed 20 to the
		 * right of the position and the girl 20 to the left, each bobbing vertically. walkTo
		 * queues points, update moves along them, and isIdle turns true once the queued path is
		 * covered.
		 */
		private final static int STATE_IDLE   = 0;
	    private final static int STATE_WALKING = 1;
	    /**
	     * Range units advanced per millisecond, so 100 per second of the interpolator's range.
	     */
	    private final static float WALK_SPEED      = 0.1f;
	    /**
	     * About 1029 ms per bob cycle (2*pi / 0.0061086).
	     */
	    private final static float WAVE_FREQ       = 0.00610865238198f;
	    private final static float WAVE_AMPLITUDE  = 2.0f;
	    private final static float WAVE_PHASE_DELTA = 0.52359877559f; // TWO_PI_F / 12.0f
		
		private Scene mScene;
		private Scene.Node mBoy;
		private Scene.Node mGirl;
		private int mState;
		private Vector2D mPosition;
		/**
		 * Total range of the queued waypoints, refreshed by each walkTo.
		 */
		private float mPathLenght;
		/**
		 * Distance covered since the walk started; walking ends once it reaches mPathLenght.
		 */
		private float mPathDelta;
		private LinearInterpolator2D mInterpolator;
		private int mElapsedTime;
		
		public Children(Scene scene) {
			mScene = scene;
			
			Sprite boySprite = new Sprite("worldmap_boy", Core.GetDefaultSpriteLib());
			boySprite.setAnchor(boySprite.getWidth() >> 1, boySprite.getHeight() >> 1);
			mBoy = mScene.add(boySprite, new RefSystem2D(), 6);
			
			Sprite girlSprite = new Sprite("worldmap_girl", Core.GetDefaultSpriteLib());
			girlSprite.setAnchor(girlSprite.getWidth() >> 1, girlSprite.getHeight() >> 1);
			mGirl = mScene.add(girlSprite, new RefSystem2D(), 7);
			
			mPosition = new Vector2D(0,0);
			mInterpolator = new LinearInterpolator2D();
			mElapsedTime = 0;
			
			setState(STATE_IDLE);
		}
		
		public void destroy() {
			mBoy.getDrawable().destroy();
			mScene.remove(mBoy);
			mBoy = null;
			mGirl.getDrawable().destroy();
			mScene.remove(mGirl);
			mGirl = null;
			mScene = null;
			mPosition = null;
			mInterpolator.destroy();
			mInterpolator = null;
		}
		
		/**
		 * Bob offsets are computed every frame, even while idle. The boy uses a cosine and the
		 * girl a sine shifted by 30 degrees, so they bob out of step.
		 */
		public void update(int deltaTimeMillis) {
			final float varH 
			= (float)Math.cos((mElapsedTime * WAVE_FREQ));		
		    final float varHGirl 
			= (float)Math.sin((mElapsedTime * WAVE_FREQ) + WAVE_PHASE_DELTA);
		    mElapsedTime += deltaTimeMillis;

			switch(mState) {
			case STATE_WALKING: {
				// A 16 ms frame adds 1.6 to the distance.
				mPathDelta += ((float)deltaTimeMillis * WALK_SPEED);
				mInterpolator.interpolate(1, 0, mPathDelta, mPosition); 
				setLocation(mPosition);
				// The position has already been set for this frame's distance before the state
				// turns idle.
				if(mPathDelta >= mPathLenght) {
    			    setState(STATE_IDLE);
		    	}								
				break;				
			}
			default:
				break;
			}
			// Applied after setLocation, so the bob replaces the y that setLocation wrote while x
			// stays as set.
			mBoy.getRefSystem().y = mPosition.y + Math.round(varH * WAVE_AMPLITUDE);
			mGirl.getRefSystem().y = mPosition.y + Math.round(varHGirl * WAVE_AMPLITUDE);
		}
		
		/**
		 * The first call after idle clears the interpolator and the distance, so a run of walkTo
		 * calls inside one setState forms a single path. Later calls append a point and extend the
		 * range while walking.
		 */
		public void walkTo(Vector2D destiny) {
			if(mState != STATE_WALKING) {
    			setState(STATE_WALKING);
		    }			
			mInterpolator.add(destiny.x, destiny.y);
			mPathLenght = mInterpolator.interpolationRange();
		}
		
		public boolean isIdle() {
			return mState == STATE_IDLE;
		}
		
		/**
		 * Moves both sprites together and stores the centre; it is used directly to place the
		 * children and by update on each walking frame.
		 */
		public void setLocation(Vector2D location) {
			mPosition.x = location.x;
			mPosition.y = location.y;
			mBoy.getRefSystem().x = location.x + 20;
			mBoy.getRefSystem().y = location.y;
			mGirl.getRefSystem().x = location.x - 20;
			mGirl.getRefSystem().y = location.y;
		}
		
		private void setState(int state) {			
			switch(state) {
			case STATE_IDLE: {	
				
				break;
			}
			case STATE_WALKING: {
				mPathDelta = 0.0f;
			    mPathLenght = 0.0f;
			    mInterpolator.clear();
				
				break;
			}
			default:
				break;
			}
			mState = state;			
		}
		
		public void show() {
			// Keeps calling show until the node reports visible; hide mirrors this.
			while(!mBoy.isVisible()) {
			    mBoy.show();
			}
			while(!mGirl.isVisible()) {
				mGirl.show();
			}			
		}
		
		public void hide() {
			while(mBoy.isVisible()) {
			    mBoy.hide();
			}
			while(mGirl.isVisible()) {
				mGirl.hide();
			}
		}
	}
	
	/**
	 * One world-map background with its walk path, the path node and touch area of each of its
	 * stages, and their names. It also fades its sprite between a black and a white tint.
	 */
	private static class Map {
		private final static int STATE_IDLE     = 0;
	    private final static int STATE_FADE_IN  = 1;
	    private final static int STATE_FADE_OUT = 2;
	    /**
	     * Fade progress per millisecond, so a full fade takes about 1000 ms.
	     */
	    private final static float FADE_SPEED   = 0.001f;
	    private final static int FADE_START_COLOR = 0xFF000000;
	    private final static int FADE_END_COLOR   = 0xFFFFFFFF;
		
		private Scene mScene;
		private Scene.Node mMap;
		private Vector2D[] mPath;
		/**
		 * Path node index for each local stage; the array's length is the map's stage count.
		 */
		private int[] mStageIndex;
		private Rectangle[] mStageArea;
		private String[] mStageName;
		private int mState;
		private float mFadeDelta;
		
		public Map(int index, Scene scene) {									
			final StringLib strLib = Core.GetDefaultStringLib();
			mScene = scene;		
			
			// Every map sprite sits at y = 80 under the other nodes and starts hidden; the window
			// shows only the current map.
			mMap = mScene.add(new Sprite("worldmap_base_" + index, Core.GetDefaultSpriteLib()), 
					new RefSystem2D(0,80, 0.0f), Scene.LAYER_UNDERLAY);
			mMap.hide();
			
			switch(index) {
			case 0: {				
				// Node 0 at x = -70 and node 9 at x = 390 are where the children enter and leave
				// during map changes.
				mPath = new Vector2D[10];				
			    mPath[0] = new Vector2D(-70,276); 
			    mPath[1] = new Vector2D(22,276);
			    mPath[2] = new Vector2D(60,280);
			    mPath[3] = new Vector2D(106,268);
			    mPath[4] = new Vector2D(148,272); 
			    mPath[5] = new Vector2D(188,276);
			    mPath[6] = new Vector2D(230,276);
			    mPath[7] = new Vector2D(272,274); 
			    mPath[8] = new Vector2D(314,282); 
			    mPath[9] = new Vector2D(390,282);
			    
			    // Stage 0 stands at path node 3 and stage 1 at node 6; the names and touch
			    // rectangles below use the same order.
			    mStageIndex = new int[2];
			    mStageIndex[0] = 3; 
			    mStageIndex[1] = 6;
			    
			    mStageArea = new Rectangle[2];
			    mStageArea[0] = new Rectangle(64,190,80,110); 
			    mStageArea[1] = new Rectangle(194,176,80,128);			    
			    
			    mStageName = new String[2];
			    mStageName[0] = strLib.getString(R.string.str_GARDEN);
			    mStageName[1] = strLib.getString(R.string.str_CANDY_STORE);
			    
			    break;
			}
			case 1: {
			    mPath = new Vector2D[11];	
			    mPath[0] = new Vector2D(-70,282); 
			    mPath[1] = new Vector2D(0,282); 
			    mPath[2] = new Vector2D(36,278); 
			    mPath[3] = new Vector2D(75,276); 
			    mPath[4] = new Vector2D(120,275); 
			    mPath[5] = new Vector2D(164,272); 
			    mPath[6] = new Vector2D(203,277); 
			    mPath[7] = new Vector2D(243,276); 
			    mPath[8] = new Vector2D(288,274); 
			    mPath[9] = new Vector2D(320,284); 
			    mPath[10] = new Vector2D(390,284); 
			    
			    mStageIndex = new int[2];
			    mStageIndex[0] = 3; 
			    mStageIndex[1] = 7;
			    
			    mStageArea = new Rectangle[2];
			    mStageArea[0] = new Rectangle(36,180,80,132); 
			    mStageArea[1] = new Rectangle(208,214,80,100);
			    
			    mStageName = new String[2];
			    mStageName[0] = strLib.getString(R.string.str_CASINO);
			    mStageName[1] = strLib.getString(R.string.str_TUTTI_FRUTI);
			    			    
			    break;
			}
			case 2: {
			    mPath = new Vector2D[12];	
			    mPath[0] = new Vector2D(-70,282);
			    mPath[1] = new Vector2D(4,282);
			    mPath[2] = new Vector2D(48,276);
			    mPath[3] = new Vector2D(89,277);
			    mPath[4] = new Vector2D(129,283);
			    mPath[5] = new Vector2D(121,306); 
			    mPath[6] = new Vector2D(154,311); 
			    mPath[7] = new Vector2D(197,311);
			    mPath[8] = new Vector2D(217,277);
			    mPath[9] = new Vector2D(258,276);
			    mPath[10] = new Vector2D(301,275);
			    mPath[11] = new Vector2D(390,275);
			    
			    mStageIndex = new int[3];
			    mStageIndex[0] = 3;
			    mStageIndex[1] = 6;
			    mStageIndex[2] = 9;
			    
			    mStageArea = new Rectangle[3];
			    mStageArea[0] = new Rectangle(56,206,64,100);
			    mStageArea[1] = new Rectangle(128,252,72,92);
			    mStageArea[2] = new Rectangle(228,226,64,100);
			    
			    mStageName = new String[3];
			    mStageName[0] = strLib.getString(R.string.str_MATH_CLASS);
			    mStageName[1] = strLib.getString(R.string.str_PLAYGROUND);
			    mStageName[2] = strLib.getString(R.string.str_RAINBOW);
			    
			    break;
			}
			case 3: {
			    // The last node of map 3 is also its final stage's node 18. Because this is the
			    // last map's last stage, setState(STATE_IDLE) shows no right arrow there.
			    mPath = new Vector2D[19];	
			    mPath[0] = new Vector2D(-70,269);
			    mPath[1] = new Vector2D(26,269);
			    mPath[2] = new Vector2D(67,272);
			    mPath[3] = new Vector2D(99,286);
			    mPath[4] = new Vector2D(141,285);
			    mPath[5] = new Vector2D(172,262);
			    mPath[6] = new Vector2D(195,240);
			    mPath[7] = new Vector2D(205,225);
			    mPath[8] = new Vector2D(209,209);			    
			    mPath[9] = new Vector2D(206,191);
			    mPath[10] = new Vector2D(179,169);
			    mPath[11] = new Vector2D(185,140);
			    mPath[12] = new Vector2D(207,125);
			    mPath[13] = new Vector2D(224,134);
			    mPath[14] = new Vector2D(240,145);
			    mPath[15] = new Vector2D(256,158);
			    mPath[16] = new Vector2D(268,175);
			    mPath[17] = new Vector2D(277,196);
			    mPath[18] = new Vector2D(289,215);
			    
			    mStageIndex = new int[3];
			    mStageIndex[0] = 4;
			    mStageIndex[1] = 10;
			    mStageIndex[2] = 18;
			    
			    mStageArea = new Rectangle[3];
			    mStageArea[0] = new Rectangle(104,236,80,85);
			    mStageArea[1] = new Rectangle(134,110,80,94);			    
			    mStageArea[2] = new Rectangle(246,136,74,118);			    
			    
			    mStageName = new String[3];
			    mStageName[0] = strLib.getString(R.string.str_FACTORY);
			    mStageName[1] = strLib.getString(R.string.str_DEEP_SPACE);
			    mStageName[2] = strLib.getString(R.string.str_WITCHS_CASTLE);
			    
			    break;
			}
			default:
				break;
			}
			
			setState(STATE_IDLE);
		}
		
		/**
		 * Names and areas share one loop because both arrays have one entry per stage.
		 */
		public void destroy() {
			int count = mPath.length;
			for(int i = 0; i < count; i++) {
				mPath[i] = null;
			}
			mPath = null;
			count = mStageArea.length;
			for(int i = 0; i < count; i++) {
				mStageName[i] = null;
				mStageArea[i] = null;
			}
			mStageArea = null;
			mStageIndex = null;
			mStageName = null;
			
			mMap.getDrawable().destroy();
			mScene.remove(mMap);
			mMap = null;
			mScene = null;
		}
		
		/**
		 * Moves mFadeDelta by 0.001 per ms and retints the sprite. The idle check runs before the
		 * step, so the state turns idle on the update after the value passes its end. With 16 ms
		 * frames, a fade-in passes 1 after 63 updates and turns idle on the 64th.
		 */
		public void update(int deltaTimeMillis) {
			switch(mState) {
			case STATE_FADE_IN: {
				if(mFadeDelta >= 1.0f) {
					setState(STATE_IDLE);
				}
				else mFadeDelta += (FADE_SPEED * deltaTimeMillis);
				mMap.getDrawable().setColor(Color.InterpolateArgb(FADE_START_COLOR, FADE_END_COLOR, mFadeDelta));
				break;
			}
			case STATE_FADE_OUT: {
				// Mirror of the fade-in, stepping down toward the black tint.
				if(mFadeDelta <= 0.0f) {
					setState(STATE_IDLE);
				}
				else mFadeDelta -= (FADE_SPEED * deltaTimeMillis);
				mMap.getDrawable().setColor(Color.InterpolateArgb(FADE_START_COLOR, FADE_END_COLOR, mFadeDelta));
				break;
			}						
			default:
				break;
			}
		}
		
		public void fadeIn() {
			setState(STATE_FADE_IN);
		}
		
		public void fadeOut() {
			setState(STATE_FADE_OUT);
		}
		
		public boolean isIdle() {
			return mState == STATE_IDLE;
		}
				
		public void show() {
			mMap.show();
		}
		
		public void hide() {
			mMap.hide();
		}
		
		public Vector2D[] getPath() {
			return mPath;
		}
		
		public int[] getStageNodes() {
			return mStageIndex;
		}
		
		public String[] getStageNames() {
			return mStageName;
		}
		
		public int getStageCount() {
			return mStageIndex.length;
		}
		
		/**
		 * Returns the local index of the first stage rectangle that contains the point, or -1 when
		 * none does.
		 */
		public int touchDown(float x, float y) {						
			int count = mStageArea.length;
			for(int i = 0; i < count; i++) {
				if(mStageArea[i].collidesWith((int)x, (int)y)) {
					return i;
				}
			}
			
			return -1;
		}
		
		/**
		 * The fade states set the start value and the tint at once, so the first frame already
		 * shows them.
		 */
		private void setState(int state) {
			switch(state) {
			case STATE_IDLE: {
				
				break;
			}
			case STATE_FADE_IN: {
				mFadeDelta = 0.0f;
				mMap.getDrawable().setColor(FADE_START_COLOR);
				break;
			}
			case STATE_FADE_OUT: {
				mFadeDelta = 1.0f;
				mMap.getDrawable().setColor(FADE_END_COLOR);
				break;
			}						
			default:
				break;
			}
			mState = state;
		}
		
	}

}
