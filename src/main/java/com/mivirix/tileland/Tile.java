/*
 * Represents one game tile as four scene nodes: a base, a coloured decal, a hidden-face decal and
 * a shine animation. They are placed through two reference systems, with the decal one pixel right
 * and down from the base. The sprites are static and shared: the first tile constructed loads them
 * for one tileset, and the last destroy() releases them, so no second tileset can load while any
 * tile exists. updateStatic() advances the shared shine cycle. Each tile's update() copies that
 * shine state onto pressed tiles and moves the tile along any path queued by moveTo().
 */
package com.mivirix.tileland;

import com.mivirix.core.Core;
import com.mivirix.graphics.Animation;
import com.mivirix.graphics.Scene;
import com.mivirix.graphics.Sprite;
import com.mivirix.math.LinearInterpolator2D;
import com.mivirix.math.Rectangle;
import com.mivirix.math.RefSystem2D;
import com.mivirix.math.Vector2D;

public final class Tile
{
    public static final int  TYPE_STAR = -1000;
    public static final int  TYPE_BOMB = -1001;

    public static final int  WIDTH  = 65;
    public static final int  HEIGHT = 65;

    /**
     * Movement speed along a path: each update adds speed times elapsed time, so a 16 ms frame
     * moves 9.6 pixels.
     */
    private static final float PIXELS_PER_MILLISECOND = 0.6f;

    private static final int DECAL_X_OFFSET = 1;
    private static final int DECAL_Y_OFFSET = 1;
    /**
     * Pressing shifts the decal right and down by these amounts, and unpressing shifts it back by
     * the same amounts.
     */
    private static final int PRESS_X_OFFSET = 4;
    private static final int PRESS_Y_OFFSET = 4;

    /**
     * The two values of msShineState, which updateStatic() switches and which update() and press()
     * read.
     */
    private static final int SHINE_STATE_SHOWING = 0;
    private static final int SHINE_STATE_HIDDEN  = 1;
    /**
     * The shine cycle waits this long hidden, then plays one animation frame every
     * SHINE_FRAME_TIME_MILLIS.
     */
    private static final int SHINE_TIME_MILLIS = 1000;
    private static final int SHINE_FRAME_TIME_MILLIS = 33;

    // Tipos de fichas
    //  - Fichas de colores -> 0..n
    //  - Fichas especiales -> negativo
    private static int     msInstancesCount = 0;
    /**
     * Name of the tileset whose sprites are loaded; while instances exist, a tile built with any
     * other name is rejected.
     */
    private static String  msTileset = "";
    private static Sprite  msDecal_0 = null;
    private static Sprite  msDecal_1 = null;
    private static Sprite  msDecal_2 = null;
    private static Sprite  msDecal_3 = null;
    private static Sprite  msDecal_4 = null;
    private static Sprite  msDecal_5 = null;
    private static Sprite  msDecal_6 = null;
    private static Sprite  msDecal_7 = null;
    private static Sprite  msDecal_8 = null;
    private static Sprite  msDecalStar = null;
    private static Sprite  msDecalBomb = null;
    private static Sprite  msDecalHidden = null;
    private static Sprite  msTileBase = null;
    private static Animation msTileShine = null;
    /**
     * Number of tiles currently pressed; press() restarts the shine cycle when a press finds this
     * at zero, and destroy() removes a pressed tile from it.
     */
    private static int       msNumPressedTiles;
    private static int       msShineTimeMillis;
    /**
     * Set to -1 while the shine waits to start, otherwise the index of the animation frame shown.
     */
    private static int       msCurrentShineFrame;
    private static int       msShineState;

    private Scene mScene;

    private RefSystem2D mRefSysBase;
    private RefSystem2D mRefSysDecal;

    private Scene.Node mDecal;
    private Scene.Node mDecalHidden;
    private Scene.Node mBase;
    private Scene.Node mShine;
    /**
     * Whether this tile's shine node is shown, so update() toggles it only when the shared state
     * changes.
     */
    private boolean mShowingShine;

    /**
     * Hit area for collidesWith(), placed at the decal offset with the size of the colour-0
     * sprite.
     */
    private Rectangle mRect;

    private LinearInterpolator2D mInterp;
    private Vector2D mMovingPos;
    /**
     * Distance covered along the current path so far; movement stops once it reaches
     * mMovingDistance.
     */
    private float mMovingDelta;
    private float mMovingDistance;
    private float mLastMoveX;
    private float mLastMoveY;
    private boolean mMoving;
    /**
     * When true, the next moveTo() starts a new path from the current position instead of
     * appending a waypoint.
     */
    private boolean mClearPath;

    private boolean mPressed;
    private boolean mHidden;
    /**
     * True while the hidden-face decal replaces the coloured decal.
     */
    private boolean mTypeHidden;

    private int mType;
    
    
    
    public Tile( final String tileset,
                 final Scene scene )
    {
        if ( tileset == null )
            throw new IllegalArgumentException
                ( "Tile: Invalid tileset argument" );
        if ( scene == null )
            throw new IllegalArgumentException
                ( "Tile: Invalid scene argument" );

        // Only the first live instance loads the shared sprites; later instances must name the
        // same tileset.
        if ( msInstancesCount == 0 )
        {
            msTileset = tileset;
            msDecal_0 = new Sprite
                ( msTileset + "_0", Core.GetDefaultSpriteLib() );
            msDecal_1 = new Sprite
                ( msTileset + "_1", Core.GetDefaultSpriteLib() );
            msDecal_2 = new Sprite
                ( msTileset + "_2", Core.GetDefaultSpriteLib() );
            msDecal_3 = new Sprite
                ( msTileset + "_3", Core.GetDefaultSpriteLib() );
            msDecal_4 = new Sprite
                ( msTileset + "_4", Core.GetDefaultSpriteLib() );
            msDecal_5 = new Sprite
                ( msTileset + "_5", Core.GetDefaultSpriteLib() );
            msDecal_6 = new Sprite
                ( msTileset + "_6", Core.GetDefaultSpriteLib() );
            msDecal_7 = new Sprite
                ( msTileset + "_7", Core.GetDefaultSpriteLib() );
            msDecal_8 = new Sprite
                ( msTileset + "_8", Core.GetDefaultSpriteLib() );
            msDecalStar   = new Sprite ( "tile_star",   Core.GetDefaultSpriteLib() );
            msDecalBomb   = new Sprite ( "tile_bomb",   Core.GetDefaultSpriteLib() );
            msDecalHidden = new Sprite ( "tile_hidden", Core.GetDefaultSpriteLib() );
            msTileBase    = new Sprite ( "tile_base",   Core.GetDefaultSpriteLib() );
            msTileShine   = new Animation( "tile_shine", Core.GetDefaultAnimationLib() );
            msNumPressedTiles = 0;
            // Starts the shine cycle hidden, with its timer at zero.
            ResetShine();            
        }
        else if ( tileset.compareTo( msTileset ) != 0 )
            throw new IllegalStateException
                ( "Tile: Cannot load two tilesets simultaneously" );
        ++msInstancesCount;

        mScene = scene;

        mRefSysBase = new RefSystem2D();
        mRefSysBase.identity();

        mRefSysDecal = new RefSystem2D();
        mRefSysDecal.identity();
        mRefSysDecal.setPosition( DECAL_X_OFFSET, DECAL_Y_OFFSET );

        // A new tile shows the colour-0 decal, which matches mType = 0 below, so setType(0) on a
        // fresh tile changes nothing.
        mDecal       = mScene.add( msDecal_0,      mRefSysDecal, 4 );
        mDecalHidden = mScene.add( msDecalHidden,  mRefSysDecal, 4 );
        mDecalHidden.hide();
        mBase        = mScene.add( msTileBase,     mRefSysBase,  5 );
        mShine       = mScene.add( msTileShine,    mRefSysDecal, 3 );
        mShine.hide();
        mShowingShine = false;

        mRect = new Rectangle( DECAL_X_OFFSET, DECAL_Y_OFFSET,
                               ((Sprite)mDecal.getDrawable()).getWidth(),
                               ((Sprite)mDecal.getDrawable()).getHeight() );

        mInterp = new LinearInterpolator2D();
        mMovingPos = new Vector2D( 0.0f, 0.0f );
        mMoving = false;
        mClearPath = true;

        mPressed = false;
        mHidden = false;
        mTypeHidden = false;

        mType = 0;
    }
    
    public void destroy()
    {
        mScene.remove( mDecal );
        mDecal = null;

        mScene.remove( mDecalHidden );
        mDecalHidden = null;

        mScene.remove( mBase );
        mBase = null;

        mScene.remove( mShine );
        mShine = null;

        mInterp = null;
        mMovingPos = null;

        mRefSysBase = null;
        mRefSysDecal = null;
        mScene = null;

        // A pressed tile leaves the count of pressed tiles as it goes
        if ( mPressed )
            --msNumPressedTiles;

        // The last tile destroyed releases the shared sprites and animation; a tile created
        // afterwards loads them again, for any tileset.
        --msInstancesCount;
        if ( msInstancesCount == 0 )
        {
            msTileset = null;
            msDecal_0.destroy();
            msDecal_0 = null;
            msDecal_1.destroy();
            msDecal_1 = null;
            msDecal_2.destroy();
            msDecal_2 = null;
            msDecal_3.destroy();
            msDecal_3 = null;
            msDecal_4.destroy();
            msDecal_4 = null;
            msDecal_5.destroy();
            msDecal_5 = null;
            msDecal_6.destroy();
            msDecal_6 = null;
            msDecal_7.destroy();
            msDecal_7 = null;
            msDecal_8.destroy();
            msDecal_8 = null;
            msDecalStar.destroy();
            msDecalStar = null;
            msDecalBomb.destroy();
            msDecalBomb = null;
            msDecalHidden.destroy();
            msDecalHidden = null;
            msTileBase.destroy();
            msTileBase = null;
            msTileShine.destroy();
            msTileShine = null;
        }
    }

    public void setType( final int type )
    {
        // Setting the current type again does nothing. Types 0 to 8 pick the coloured decals, and
        // TYPE_STAR and TYPE_BOMB pick the special ones. Any other value throws and leaves mType
        // unchanged.
        if ( type != mType )
        {
            switch ( type )
            {
            case 0:
                mDecal.setDrawable( msDecal_0 );
                break;
            case 1:
                mDecal.setDrawable( msDecal_1 );
                break;
            case 2:
                mDecal.setDrawable( msDecal_2 );
                break;
            case 3:
                mDecal.setDrawable( msDecal_3 );
                break;
            case 4:
                mDecal.setDrawable( msDecal_4 );
                break;
            case 5:
                mDecal.setDrawable( msDecal_5 );
                break;
            case 6:
                mDecal.setDrawable( msDecal_6 );
                break;
            case 7:
                mDecal.setDrawable( msDecal_7 );
                break;
            case 8:
                mDecal.setDrawable( msDecal_8 );
                break;
            case TYPE_STAR:
                mDecal.setDrawable( msDecalStar );
                break;
            case TYPE_BOMB:
                mDecal.setDrawable( msDecalBomb );
                break;
            default:
                throw new IllegalArgumentException
                    ( "Tile: Invalid type argument" );
            }
            mType = type;
        }
    }
    
    public int getType()
    {
        return mType;
    } 
    
    public boolean isPressed()
    {
        return mPressed;
    }
    
    /**
     * Toggles the pressed state: a press sinks the decal by the press offsets and hides the base,
     * and a second call undoes both.
     */
    public void press()
    {
        if ( mPressed )
        {
            mRefSysDecal.translate( -PRESS_X_OFFSET, -PRESS_Y_OFFSET );
            mBase.show();
            if ( mShowingShine )
            {
                mShowingShine = false;
                mShine.hide();
            }
            --msNumPressedTiles;
            mPressed = false;
        }
        else if ( !mPressed )
        {
            mRefSysDecal.translate( PRESS_X_OFFSET, PRESS_Y_OFFSET );
            mBase.hide();
            // If the shared shine is in its playing phase, a newly pressed tile shows it at once
            // instead of waiting for update().
            if ( msShineState == SHINE_STATE_SHOWING )
            {
                mShowingShine = true;
                mShine.show();
            }
            // The first pressed tile makes the shine wait the full SHINE_TIME_MILLIS before it
            // plays.
            if ( msNumPressedTiles <= 0 )
            {
                // Nos aseguramos de que el brillo vuelva a salir desde el principio
                ResetShine();
            }
            ++msNumPressedTiles;
            mPressed = true;
        }
    }
    
    public void show()
    {
        // Acts only after an earlier hide(), so repeated calls do nothing.
        if ( mHidden )
        {
            mBase.show();
            mDecal.show();
            mDecalHidden.show();
            mShine.show();
            mHidden = false;
        }
    }

    public void hide()
    {
        if ( ! mHidden )
        {
            mBase.hide();
            mDecal.hide();
            mDecalHidden.hide();
            mShine.hide();
            mHidden = true;
        }
    }
    
    public void showType()
    {
        // Swaps the hidden-face decal back for the coloured one; hideType() does the reverse swap.
        if ( mTypeHidden )
        {
            mDecalHidden.hide();
            mDecal.show();
            mShine.show();
            mTypeHidden = false;
        }
    }
    
    public void hideType()
    {
        if ( ! mTypeHidden )
        {
            mDecalHidden.show();
            mDecal.hide();
            mShine.hide();
            mTypeHidden = true;
        }
    }
    
    /**
     * Posiciona la ficha en las coordenadas absolutas especificadas 
     * @param x la coordenada X absoluta
     * @param y la coordenada Y absoluta
     */
    public void setPos( final int x, final int y )
    {
        // Jumps without animation; the decal and hit area sit one pixel right and down from the
        // base.
        mRefSysBase.setPosition( x, y );
        mRefSysDecal.setPosition( x + DECAL_X_OFFSET, y + DECAL_Y_OFFSET );
        mRect.x = x + DECAL_X_OFFSET;
        mRect.y = y + DECAL_Y_OFFSET;
    }
    
    /**
     * Queues a waypoint. The first call after a clear path starts a new path at the current base
     * position, and calls before the next update() append points and add their straight-line
     * lengths. For example, from (0,0), moveTo(0,65) then moveTo(65,65) gives a 130-pixel path,
     * about 217 ms at 0.6 px/ms.
     */
    public void moveTo( final int x, final int y )
    {
        float fx = x;
        float fy = y;
        if ( mClearPath )
        {
            mClearPath = false; 
            mMoving = true;
            mMovingDelta = 0.0f;
            mMovingDistance = 0.0f; // Distancia total a recorrer

            mInterp.clear();
            mInterp.add( mRefSysBase.x, mRefSysBase.y );
            mLastMoveX = mRefSysBase.x;
            mLastMoveY = mRefSysBase.y;
        }
        mInterp.add( fx, fy );
        mMovingDistance +=
            com.mivirix.math.Math.Distance
                ( mLastMoveX, mLastMoveY,
                  fx, fy );
        mLastMoveX = fx;
        mLastMoveY = fy;

        // The hit area jumps to the destination at once, so collisions use the target position
        // while the tile is still animating.
        mRect.x = x + DECAL_X_OFFSET;
        mRect.y = y + DECAL_Y_OFFSET;
    }
    
    public boolean collidesWith( final int x, final int y )
    {
        return mRect.collidesWith( x, y );
    }
    
    /**
     * Returns true while the tile is still moving along its path.
     */
    public boolean update( final int deltaTimeMillis )
    {
        // Pressed tiles follow the shared shine state every frame.
        if ( mPressed )
        {
            if ( ( msShineState == SHINE_STATE_SHOWING ) && !mShowingShine )
            {
                mShowingShine = true;
                mShine.show();
            }
            else if ( ( msShineState == SHINE_STATE_HIDDEN ) && mShowingShine )
            {
                mShowingShine = false;
                mShine.hide();
            }
        }

        if ( mMoving )
        {
            // The distance covered so far goes to the interpolator, which writes the matching
            // point on the path into mMovingPos.
            mMovingDelta += PIXELS_PER_MILLISECOND * deltaTimeMillis;
            mInterp.interpolate
                ( 1,
                  0,
                  mMovingDelta, mMovingPos );

            mRefSysBase.setPosition( mMovingPos.x, mMovingPos.y );
            mRefSysDecal.setPosition
                 ( mMovingPos.x + DECAL_X_OFFSET,
                   mMovingPos.y + DECAL_Y_OFFSET );

            if ( mMovingDelta >= mMovingDistance )
                mMoving = false;
            // After any update while moving, the next moveTo() clears the interpolator and starts
            // from where the tile is now, dropping unreached waypoints.
            mClearPath = true;
        }
        return mMoving;
    }
    
    public static void updateStatic( final int deltaTimeMillis )
    {
        // Gestionamos el intervalo de parpadeo de las fichas
        msShineTimeMillis += deltaTimeMillis;
        // The hidden phase lasts until SHINE_TIME_MILLIS has built up; then the first frame is
        // shown.
        if ( msShineTimeMillis >= SHINE_TIME_MILLIS )
        {
            if ( msCurrentShineFrame == -1 )
            {
                msCurrentShineFrame = 0;
                msTileShine.setCurrentFrame( 0 );

                msShineState = SHINE_STATE_SHOWING;
            }
            else if ( msCurrentShineFrame >= ( msTileShine.getNumFrames() - 1 ) )
            {
                // After the last frame, the shine hides and the timer restarts, so the cycle
                // repeats.
                msCurrentShineFrame = -1;
                msShineTimeMillis = 0;

                msShineState = SHINE_STATE_HIDDEN;
            }
            else
            {
                // Frame k+1 comes once the time past SHINE_TIME_MILLIS reaches k+1 frame times.
                // For example, with frame 2 shown it advances at 1099 ms. Each call advances at
                // most one frame.
                if ( (msShineTimeMillis - SHINE_TIME_MILLIS
                                - ( msCurrentShineFrame * SHINE_FRAME_TIME_MILLIS ) )
                     >= SHINE_FRAME_TIME_MILLIS )
                {
                    ++msCurrentShineFrame;
                    msTileShine.nextFrame();
                }
            }
        }
    }
    
    public static boolean IsShineVisible()
    {
        // True during the playing phase of the shared cycle, the same test that update() uses.
        return (msShineState == SHINE_STATE_SHOWING);
    }
    
    private static void ResetShine()
    {
        // Puts the shared cycle back in its hidden waiting phase, with no frame chosen.
        msShineTimeMillis   = 0;
        msCurrentShineFrame = -1;
        msShineState = SHINE_STATE_HIDDEN;
    }
}
