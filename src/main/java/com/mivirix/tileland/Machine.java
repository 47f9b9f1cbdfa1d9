package com.mivirix.tileland;

import com.mivirix.core.Core;
import com.mivirix.graphics.Animation;
import com.mivirix.graphics.Scene;
import com.mivirix.graphics.Sprite;
import com.mivirix.math.RefSystem2D;
import com.mivirix.sound.Sound;
import com.mivirix.sound.Vibrator;

import java.util.Random;

public abstract class Machine
{
    /**********************************************************************
        Display properties
     **********************************************************************/
    private static final int GEAR_BIG_POS_X = 280;
    private static final int GEAR_BIG_POS_Y = 36;
    private static final int GEAR_SMALL_POS_X = 320;
    private static final int GEAR_SMALL_POS_Y = 10;

    /**********************************************************************
        Boss states
     **********************************************************************/
    private static final int BOSS_STATE_IDLE = 0;
    private static final int BOSS_STATE_PREINTRO = 1;
    private static final int BOSS_STATE_INTRO = 2;
    private static final int BOSS_STATE_ANGRY = 3;
    private static final int BOSS_STATE_DAMAGE = 4;
    private static final int BOSS_STATE_DEFEAT = 5;
    private static final int BOSS_STATE_VICTORY = 6;

    /**********************************************************************
        Gears states
     **********************************************************************/
    private static final int GEARS_STATE_STOPPED = 0;
    private static final int GEARS_STATE_MOVING = 1;
    private static final int GEARS_STATE_PAUSED = 2;

    /**********************************************************************
        Gears rotation speed per ms
     **********************************************************************/
    private static final float GEARS_ROT_SPEED = 0.15f;

    /**********************************************************************
        Switch animation time in ms
     **********************************************************************/
    private static final int SWITCH_ANIM_TIME_MILLIS = 200;

    /**********************************************************************
        Intro animation time in ms
     **********************************************************************/
    private static final int BOSS_LAUGHT_ANIM_TIME_MILLIS = 200;
    private static final int BOSS_INTRO_TIME_MILLIS = 1600;

    /**********************************************************************
        Last hit animation time in ms
     **********************************************************************/
    private static final int BOSS_DAMAGE_ANIM_TIME_MILLIS = 150;

    /**********************************************************************
        Boss defeat animation last y position and speed
     **********************************************************************/
    private static final float BOSS_DEFEAT_END_Y = 200f;
    private static final float BOSS_DEFEAT_SPEED = 0.04f;

    /**********************************************************************
        Machine globals
     **********************************************************************/
    protected GameWindow.Scheduler mScheduler;
    protected Random mRandom;
    private Scene mScene;

    /**********************************************************************
        Panel left
     **********************************************************************/
    private Scene.Node mPanelLeft;

    /**********************************************************************
        Panel right
     **********************************************************************/
    private Scene.Node mPanelRight;

    /**********************************************************************
        Base
     **********************************************************************/
    private Scene.Node mBase;

    /**********************************************************************
        Slot
     **********************************************************************/
    private Scene.Node mSlot;

    /**********************************************************************
        Belt
     **********************************************************************/
    private Animation mBeltAnim;
    private Scene.Node mBelt;

    /**********************************************************************
        Gear Big
     **********************************************************************/
    private RefSystem2D mGearBigRefSys;
    private Scene.Node mGearBig;

    /**********************************************************************
        Gear Small
     **********************************************************************/
    private RefSystem2D mGearSmallRefSys;
    private Scene.Node mGearSmall;

    /**********************************************************************
        Switch animation
     **********************************************************************/
    private Animation mSwitchAnim;
    private Scene.Node mSwitch;

    /**********************************************************************
        Boss laught animation
     **********************************************************************/
    private Animation mBossLaughtAnim;
    private Scene.Node mBossLaught;
    private int mBossLaughtId;

    /**********************************************************************
        Boss angry animation
     **********************************************************************/
    private Animation mBossAngryAnim;
    private Scene.Node mBossAngry;

    /**********************************************************************
        Boss damage animation
     **********************************************************************/
    private Animation mBossDamageAnim;
    private Scene.Node mBossDamage;

    /**********************************************************************
        Boss defeat animation
     **********************************************************************/
    private Scene.Node mBossDefeat;

    /**********************************************************************
        Auxiliary members
     **********************************************************************/
    private int mEjectCounter;
    private int mEjectTimeMillis;
    private int mGearsState;
    private int mBossState;
    private int mAnimTimeMillis;
    private int mElapsedTimeMillis;
    private int mGearsStreamId;

    /**********************************************************************
        Constructs the Machine
        - tileset (IN): name of tileset for change layout.
        - scheduler (IN): the scheduler to send messages
        - scene (IN): base scene to load the machine
     **********************************************************************/
    public Machine(GameWindow.Scheduler scheduler, Scene scene, String tileset)
    {
        /** RefSys2D to translate the node */
        RefSystem2D refSys;

        // Check arguments
        if(tileset == null)
        {
            throw new IllegalArgumentException("Machine: Invalid tileset argument");
        }
        if(scene == null)
        {
            throw new IllegalArgumentException("Machine: Invalid scene argument");
        }
        if(scheduler == null)
        {
            throw new IllegalArgumentException("Machine: Invalid scheduler argument");
        }

        // Get scheduler and scene pointer
        mScheduler = scheduler;
        mScene = scene;

        // Random generator
        mRandom = new Random();

        // Panel left
        mPanelLeft = mScene.add(new Sprite("machine_panel_left", Core.GetDefaultSpriteLib()), null, 4);

        // Panel right
        refSys = new RefSystem2D(160f, 0f, 0f);
        mPanelRight = mScene.add(new Sprite("machine_panel_right", Core.GetDefaultSpriteLib()), refSys, 4);

        // Base
        refSys = new RefSystem2D(80f, 0f, 0f);
        mBase = mScene.add(new Sprite("machine_bg", Core.GetDefaultSpriteLib()), refSys, 9);

        // Slot
        refSys = new RefSystem2D(245f, 74f, 0f);
        mSlot = mScene.add(new Sprite("machine_slot", Core.GetDefaultSpriteLib()), refSys, 8);

        // Belt
        refSys = new RefSystem2D(240f, 0f, 0f);
        mBeltAnim = new Animation("machine_belt", Core.GetDefaultAnimationLib());
        mBelt = mScene.add(mBeltAnim, refSys, 3);

        // Gear big
        mGearBigRefSys = new RefSystem2D(GEAR_BIG_POS_X, GEAR_BIG_POS_Y, 0f);
        Sprite gear = new Sprite("machine_gear_big", Core.GetDefaultSpriteLib());
        gear.setAnchor(gear.getWidth() >> 1, gear.getHeight() >> 1);
        mGearBig = mScene.add(gear, mGearBigRefSys, 2);

        // Gear small
        mGearSmallRefSys = new RefSystem2D(GEAR_SMALL_POS_X, GEAR_SMALL_POS_Y, 0f);
        gear = new Sprite("machine_gear_small", Core.GetDefaultSpriteLib());
        gear.setAnchor(gear.getWidth() >> 1, gear.getHeight() >> 1);
        mGearSmall = mScene.add(gear, mGearSmallRefSys, 2);


        // Switch
        refSys = new RefSystem2D(190f, 20f, 0f);
        mSwitchAnim = new Animation("machine_switch", Core.GetDefaultAnimationLib());
        mSwitch = mScene.add(mSwitchAnim, refSys, 5);

        // Boss laught (all boss nodes share the same reference system)
        refSys = new RefSystem2D(80f, 0f, 0f);
        mBossLaughtAnim = new Animation(tileset + "_laught", Core.GetDefaultAnimationLib());
        mBossLaught = mScene.add(mBossLaughtAnim, refSys, 8);

        // Boss angry
        mBossAngryAnim = new Animation(tileset + "_angry", Core.GetDefaultAnimationLib());
        mBossAngry = mScene.add(mBossAngryAnim, refSys, 8);

        // Boss damage
        mBossDamageAnim = new Animation(tileset + "_damage", Core.GetDefaultAnimationLib());
        mBossDamage = mScene.add(mBossDamageAnim, refSys, 8);

        // Boss defeat
        Sprite defeat = new Sprite(tileset + "_defeat", Core.GetDefaultSpriteLib());
        // The defeat sprite is anchored 89 units above its top edge, and updateMachine then slides
        // it down.
        defeat.setAnchor(0, -89);
        mBossDefeat = mScene.add(defeat, refSys, 8);

        // Auxiliary members
        mEjectCounter = 0;
        mEjectTimeMillis = 0;
        mGearsState = GEARS_STATE_STOPPED;
        // Only these tileset names are accepted; any other name throws after the scene nodes have
        // already been added.
        if(tileset.equals("flowers"))
        {
            mBossLaughtId = Sound.FLOWERS_LAUGHT;
        }
        else if(tileset.equals("candies"))
        {
            mBossLaughtId = Sound.CANDIES_LAUGHT;
        }
        else if(tileset.equals("cards"))
        {
            mBossLaughtId = Sound.CARDS_LAUGHT;
        }
        else if(tileset.equals("fruits"))
        {
            mBossLaughtId = Sound.FRUITS_LAUGHT;
        }
        else if(tileset.equals("numbers"))
        {
            mBossLaughtId = Sound.NUMBERS_LAUGHT;
        }
        else if(tileset.equals("sports"))
        {
            mBossLaughtId = Sound.SPORTS_LAUGHT;
        }
        else if(tileset.equals("colors"))
        {
            mBossLaughtId = Sound.COLORS_LAUGHT;
        }
        else if(tileset.equals("tools"))
        {
            mBossLaughtId = Sound.TOOLS_LAUGHT;
        }
        else if(tileset.equals("space"))
        {
            mBossLaughtId = Sound.SPACE_LAUGHT;
        }
        else if(tileset.equals("witchery"))
        {
            mBossLaughtId = Sound.WITCHERY_LAUGHT;
        }
        else
        {
            throw new IllegalArgumentException("GameOver: Invalid tileset argument.");
        }

        // Start the intro sequence
        setBossState(BOSS_STATE_PREINTRO);
    }

    /**********************************************************************
        Releases resources
     **********************************************************************/
    public void destroy()
    {
        // Stop gears if moving
        stopGears();

        // Panel left
        mPanelLeft.getDrawable().destroy();
        mScene.remove(mPanelLeft);
        mPanelLeft = null;

        // Panel right
        mPanelRight.getDrawable().destroy();
        mScene.remove(mPanelRight);
        mPanelRight = null;

        // Base
        mBase.getDrawable().destroy();
        mScene.remove(mBase);
        mBase = null;

        // Slot
        mSlot.getDrawable().destroy();
        mScene.remove(mSlot);
        mSlot = null;

        // Belt
        mBelt.getDrawable().destroy();
        mScene.remove(mBelt);
        mBelt = null;

        // Gear big
        mGearBig.getDrawable().destroy();
        mScene.remove(mGearBig);
        mGearBig = null;

        // Gear small
        mGearSmall.getDrawable().destroy();
        mScene.remove(mGearSmall);
        mGearSmall = null;

        // Switch
        mSwitch.getDrawable().destroy();
        mScene.remove(mSwitch);
        mSwitch = null;

        // Aux nodes
        mBeltAnim = null;
        mGearBigRefSys = null;
        mGearSmallRefSys = null;
        mSwitchAnim = null;

        // Boss laught
        mBossLaught.getDrawable().destroy();
        mScene.remove(mBossLaught);
        mBossLaught = null;

        // Boss angry
        mBossAngry.getDrawable().destroy();
        mScene.remove(mBossAngry);
        mBossAngry = null;

        // Boss damage
        mBossDamage.getDrawable().destroy();
        mScene.remove(mBossDamage);
        mBossDamage = null;

        // Boss defeat
        mBossDefeat.getDrawable().destroy();
        mScene.remove(mBossDefeat);
        mBossDefeat = null;

        // Aux members
        mBossLaughtAnim = null;
        mBossAngryAnim = null;
        mBossDamageAnim = null;

        // Clear root scene and scheduler references and random generator
        mScene = null;
        mScheduler = null;
        mRandom = null;
    }

    /**********************************************************************
        Starts the machine
     **********************************************************************/
    public abstract void start();

    /**********************************************************************
        Pauses the machine
     **********************************************************************/
    public abstract void pause();

    /**********************************************************************
        Resumes the machine
     **********************************************************************/
    public abstract void resume();

    /**********************************************************************
        Updates the machine
     **********************************************************************/
    public abstract void update(int deltaTimeMillis);

    /**********************************************************************
        Called when a game ends. It is called by a GameOver screen instance
        - playerWin (IN): true if player wins
     **********************************************************************/
    public abstract void gameOver(boolean playerWin);

    /**********************************************************************
        Gets if player has win the game
     **********************************************************************/
    public abstract boolean isWin();

    /**********************************************************************
        Gets if player has loost the game
     **********************************************************************/
    public abstract boolean isLoose();

    /**********************************************************************
        Ejects a tile from machine contents if possible
     **********************************************************************/
    public boolean ejectTile()
    {
        boolean result = false;

        // Check if a tile can be ejected
        if(canEjectTile(mEjectCounter >> 1))
        {
            // Add a new tile eject
            mEjectCounter += 2;

            // Check boss animation state
            if(mBossState != BOSS_STATE_ANGRY)
            {
                setBossState(BOSS_STATE_ANGRY);
            }

            // Set result
            result = true;
        }

        return(result);
    }

    /**********************************************************************
        Starts the gears of the machine
     **********************************************************************/
    public boolean startGears(int hasGaps)
    {
        boolean result = false;

        // Start only if stopped and there are gaps or tiles to eject
        if(mGearsState == GEARS_STATE_STOPPED && (hasGaps != 0 || canEjectTile(mEjectCounter >> 1)))
        {
            mGearsState = GEARS_STATE_MOVING;
            // The looping gear sound id is kept so stopGears, pauseGears and resumeGears can act
            // on the same stream.
            mGearsStreamId = Sound.PlayFX(Sound.GEARS, true, 0.3f);
            Vibrator.Start();

            result = true;
        }

        return(result);
    }

    /**********************************************************************
        Stops the gears of the machine
     **********************************************************************/
    public boolean stopGears()
    {
        boolean result = false;

        // Calling stopGears when already stopped returns false and leaves the sound and vibrator
        // alone, so destroy can call it unconditionally.
        if(mGearsState != GEARS_STATE_STOPPED)
        {
            mGearsState = GEARS_STATE_STOPPED;
            Sound.StopFX(mGearsStreamId);
            Vibrator.Stop();
            result = true;
        }

        return(result);
    }

    /**********************************************************************
        Pause the machine gears movement
     **********************************************************************/
    public void pauseGears()
    {
        // Only a moving machine can be paused; pausing while stopped would otherwise let
        // resumeGears later start gears that were never running.
        if(mGearsState == GEARS_STATE_MOVING)
        {
            mGearsState = GEARS_STATE_PAUSED;
            Sound.PauseFX(mGearsStreamId);
            Vibrator.Stop();
        }
    }

    /**********************************************************************
        Resumes the machine gears movement
     **********************************************************************/
    public void resumeGears()
    {
        // Resuming is allowed only from PAUSED, so a stopped machine is never restarted by resume.
        if(mGearsState == GEARS_STATE_PAUSED)
        {
            mGearsState = GEARS_STATE_MOVING;
            Sound.ResumeFX(mGearsStreamId);
            Vibrator.Start();
        }
    }

    /**********************************************************************
        Discards one tile of the given type from the machine contents
        - tileType (IN): type of the tile to discard
     **********************************************************************/
    public abstract boolean discardTile(int tileType);

    /**********************************************************************
        Called by gameboard for informing the number of tiles that has been
        killed.
        - numTiles (IN): number of tiles killed
     **********************************************************************/
    public void tilesKilled(int numTiles)
    {
        // Set boss state
        setBossState(BOSS_STATE_DAMAGE);
    }

    /**********************************************************************
        Checks if the boss is showing the intro sequence
     **********************************************************************/
    public boolean isIntroSequence()
    {
        return((mBossState == BOSS_STATE_PREINTRO) || (mBossState == BOSS_STATE_INTRO));
    }

    /**********************************************************************
        Show the victory animation sequence
     **********************************************************************/
    protected void bossWin()
    {
        setBossState(BOSS_STATE_VICTORY);
    }

    /**********************************************************************
        Show the defeat animation sequence
     **********************************************************************/
    protected void bossLoose()
    {
        setBossState(BOSS_STATE_DEFEAT);
    }

    /**********************************************************************
        Updates the machine visual effects
     **********************************************************************/
    protected void updateMachine(int deltaTimeMillis)
    {
        /** Node refSys */
        RefSystem2D refSys;

        // Check eject time for update switch
        if(mEjectCounter > 0)
        {
            // Check even/odd for determine if we must wait for next tile eject or not
            if(mEjectCounter % 2 == 0)
            {
                // Set initial frame for switch and angry animations
                mSwitchAnim.setCurrentFrame(1);
                mBossAngryAnim.setCurrentFrame(0);

                // Discount eject from counters and reset time
                --mEjectCounter;
                mEjectTimeMillis = 0;

                // Set next tile for gameboard
                ejectNextTile();
            }
            else
            {
                // Check if we can change switch state (switch triggering)
                if(mEjectTimeMillis >= SWITCH_ANIM_TIME_MILLIS >> 1 &&
                   mSwitchAnim.getCurrentFrame() == 1)
                {
                    // Set second frame of switch animation
                    mSwitchAnim.setCurrentFrame(0);

                    // Set second frame for angry animation
                    mBossAngryAnim.setCurrentFrame(1);
                }
                else if(mEjectTimeMillis >= SWITCH_ANIM_TIME_MILLIS)
                {
                    // Reset eject time
                    mEjectTimeMillis = 0;

                    // Discount eject from counter
                    mEjectCounter--;

                    // A non-zero counter here is even, so the next call starts the following eject
                    // without going idle in between.
                    if(mEjectCounter == 0)
                    {
                        // Change boss state
                        setBossState(BOSS_STATE_IDLE);
                    }
                }
            }

            // Update eject time
            mEjectTimeMillis += deltaTimeMillis;
        }

        // Update gears
        if(mGearsState == GEARS_STATE_MOVING)
        {
            // Update refSys and next frame of big gear
            refSys = mGearBigRefSys;
            refSys.translate(-GEAR_BIG_POS_X, -GEAR_BIG_POS_Y);
            refSys.rotate(-GEARS_ROT_SPEED * deltaTimeMillis);
            refSys.translate(GEAR_BIG_POS_X, GEAR_BIG_POS_Y);

            // Update refSys and next frame of small gear
            refSys = mGearSmallRefSys;
            refSys.translate(-GEAR_SMALL_POS_X, -GEAR_SMALL_POS_Y);
            refSys.rotate(GEARS_ROT_SPEED * deltaTimeMillis);
            refSys.translate(GEAR_SMALL_POS_X, GEAR_SMALL_POS_Y);

            // Set next frame of belt
            mBeltAnim.nextFrame();
        }

        // Check boss state
        switch(mBossState)
        {
            case BOSS_STATE_IDLE:
            {
                // Nothing to do here
                break;
            }

            case BOSS_STATE_PREINTRO:
            {
                // Play laught sound and set intro state
                Sound.PlayFX(mBossLaughtId, false, 1.0f);
                setBossState(BOSS_STATE_INTRO);
                break;
            }

            case BOSS_STATE_INTRO:
            {
                // The intro ends on the first update at or past 1600 ms, after which message 10 is
                // sent to the scheduler once, because the state leaves INTRO.
                if(mElapsedTimeMillis >= BOSS_INTRO_TIME_MILLIS)
                {
                    // Notify the intro end and set idle state
                    mScheduler.sendMessage(GameWindow.Scheduler.MSG_START_GAME, 0, 0);
                    setBossState(BOSS_STATE_IDLE);
                }
                else
                {
                    mElapsedTimeMillis += deltaTimeMillis;

                    // Check time
                    if(mAnimTimeMillis >= BOSS_LAUGHT_ANIM_TIME_MILLIS)
                    {
                        // Set next frame and reset animation time
                        mBossLaughtAnim.nextFrame();
                        mAnimTimeMillis = 0;
                    }
                    else
                    {
                        // Update time
                        mAnimTimeMillis += deltaTimeMillis;
                    }
                }
                break;
            }

            case BOSS_STATE_ANGRY:
            {
                // Nothing to do here
                break;
            }

            case BOSS_STATE_DAMAGE:
            {
                // Check animation time
                if(mAnimTimeMillis >= BOSS_DAMAGE_ANIM_TIME_MILLIS)
                {
                    // Check if this is the final frame
                    if(mBossDamageAnim.getCurrentFrame() != 0)
                    {
                        // Set idle state
                        setBossState(BOSS_STATE_IDLE);
                    }
                    else
                    {
                        // Set next frame
                        mBossDamageAnim.nextFrame();

                        // Reset elapsed time
                        mAnimTimeMillis = 0;
                    }
                }
                else
                {
                    // Update time
                    mAnimTimeMillis += deltaTimeMillis;
                }
                break;
            }

            case BOSS_STATE_DEFEAT:
            {
                // Update boss defeat position until end animation point is reached
                refSys = mBossDefeat.getRefSystem();

                // Check y position
                if(refSys.y < BOSS_DEFEAT_END_Y)
                {
                    // Update new y position
                    refSys.y += BOSS_DEFEAT_SPEED * deltaTimeMillis;
                }
                break;
            }

            case BOSS_STATE_VICTORY:
            {
                // Check time
                if(mAnimTimeMillis >= BOSS_LAUGHT_ANIM_TIME_MILLIS)
                {
                    // Set next frame and reset animation time
                    mBossLaughtAnim.nextFrame();
                    mAnimTimeMillis = 0;
                }
                else
                {
                    // Update time
                    mAnimTimeMillis += deltaTimeMillis;
                }
                break;
            }
        }
    }

    /**********************************************************************
        Sets the boss animation state
        - state (IN): state of the boss
     **********************************************************************/
    private void setBossState(int state)
    {
        // Show laught node and hide the rest of boss nodes
        while(mBossLaught.isVisible() == false)
        {
            mBossLaught.show();
        }
        while(mBossAngry.isVisible() == true)
        {
            mBossAngry.hide();
        }
        while(mBossDamage.isVisible() == true)
        {
            mBossDamage.hide();
        }
        while(mBossDefeat.isVisible() == true)
        {
            mBossDefeat.hide();
        }

        // Set procedure depending on state
        switch(state)
        {
            case BOSS_STATE_IDLE:
            {
                // Prepare idle laught node
                mBossLaughtAnim.setCurrentFrame(0);
                break;
            }

            case BOSS_STATE_PREINTRO:
            {
                // Nothing to do for now
                break;
            }

            case BOSS_STATE_INTRO:
            {
                // Prepare intro laught node
                mBossLaughtAnim.setCurrentFrame(0);
                mElapsedTimeMillis = 0;
                mAnimTimeMillis = 0;
                break;
            }

            case BOSS_STATE_ANGRY:
            {
                // Prepare angry node
                mBossLaught.hide();
                mBossAngry.show();
                mBossAngryAnim.setCurrentFrame(0);
                break;
            }

            case BOSS_STATE_DAMAGE:
            {
                // Prepare damaged node
                mBossLaught.hide();
                mBossDamage.show();
                mAnimTimeMillis = 0;
                mBossDamageAnim.setCurrentFrame(0);
                break;
            }

            case BOSS_STATE_DEFEAT:
            {
                // Prepare defeat node
                mBossLaught.hide();
                mBossDefeat.show();
                break;
            }

            case BOSS_STATE_VICTORY:
            {
                // Prepare victory laught node
                mAnimTimeMillis = 0;
                break;
            }
        }

        // Store new state
        mBossState = state;
    }

    /**********************************************************************
        Checks if machine could eject a tile
     **********************************************************************/
    protected abstract boolean canEjectTile(int tilesPending);

    /**********************************************************************
        Sends next tile from machine contents to the gameboard
     **********************************************************************/
    protected abstract void ejectNextTile();
}
