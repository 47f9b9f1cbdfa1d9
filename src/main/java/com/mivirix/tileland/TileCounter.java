/*
 * Shows a tile count against a level objective as a text node. The text reads three count digits,
 * a slash, and either two objective digits or an infinity sign when the objective is negative.
 * tilesKilled() adds to the count and rewrites the text. isWin() compares the count with the
 * objective. start(), pause() and resume() set a pause flag that update() checks.
 */
package com.mivirix.tileland;

import com.mivirix.core.Core;
import com.mivirix.graphics.Scene;
import com.mivirix.graphics.Text;
import com.mivirix.math.RefSystem2D;

public final class TileCounter
{
    private static final int  POS_X = 36;
    private static final int  POS_Y = 56;

    private int mCount;
    /**
     * The objective is clamped to 99; a negative value means no objective, so isWin() is always
     * false.
     */
    private int mObjetive;
    private StringBuffer mStrBuffer; 

    private Scene mScene;
    private Text  mCounterText;
    private Scene.Node mCounterNode;

    private boolean mPaused; 
    
    // El parámetro objetive no puede ser mayor a 99 fichas
    public TileCounter( int objetive, final Scene scene )
    {
        if ( scene == null )
            throw new IllegalArgumentException
                ( "Chronometer: Invalid scene argument" );

        mCount = 0;
        mObjetive = objetive;
        if ( mObjetive >= 0 )
        {
            if ( mObjetive > 99 )
                mObjetive = 99;
            mStrBuffer = new StringBuffer( "000/00" );
            // Adding 48 turns a digit into its ASCII character, so an objective of 37 writes '3'
            // at index 4 and '7' at index 5.
            mStrBuffer.setCharAt( 5, 
                ( char ) ( mObjetive % 10 + 48 ) );
            mStrBuffer.setCharAt( 4,
                ( char ) ( mObjetive / 10 % 10 + 48 ) );
        }
        else
            mStrBuffer = new StringBuffer( "000/\u221e" );
        // The count digits are written before the text is created, so the first display reads 000.
        parseCount();

        mScene = scene;

        mCounterText = new Text( 6, "font_small", Core.GetDefaultFontLib() );
        mCounterText.setText( mStrBuffer );

        final RefSystem2D counterPos = new RefSystem2D
            ( POS_X, POS_Y, 0 );
        mCounterNode = mScene.add( mCounterText, counterPos, 2 );

        // Stays paused until start() is called.
        mPaused = true;
    }
    
    public void destroy()
    {
        // The counter destroys its own Text along with removing the scene node.
        mCounterNode.getDrawable().destroy();
        mScene.remove(mCounterNode);
        mCounterNode = null;
        mCounterText = null;
        mScene = null;
        mStrBuffer = null;
    }
    
    public void update( final int deltaTimeMillis )
    {
        if ( mPaused )
            return;

    }
    
    public void start()
    {
        mPaused = false;
    }
    
    public void pause()
    {
        mPaused = true;
    }
    
    public void resume()
    {
        mPaused = false;
    }
    
    /**
     * Indica si el usuario ha ganado el nivel (si ha hecho el objetivo del nivel...)
     * @return true si ha ganado el nivel
     */
    public boolean isWin()
    {
        return mObjetive < 0 ? false : ( mCount >= mObjetive );
    }
    
    /**
     * Indica si el usuario ha perdido el nivel
     * @return true si ha perdido el nivel
     */
    public boolean isLoose()
    {
        return false; // Nunca se pierde
    }
    
    public void tilesKilled( final int numTiles )
    {
        mCount += numTiles;
        parseCount();
        // The rewritten buffer is passed again so the text shows the new count.
        mCounterText.setText( mStrBuffer );
    }
    
    public int getCount()
    {
        return mCount;
    }
    
    /**
     * Writes the count, clamped to 999, into the first three characters from the units digit
     * leftwards, so 1234 shows as 999 and 47 as 047.
     */
    private void parseCount()
    {
        int count = mCount;
        count = count > 999 ? 999 : count;
        mStrBuffer.setCharAt
            ( 2, ( char ) ( count % 10 + 48 ) );
        count /= 10;
        mStrBuffer.setCharAt
            ( 1, ( char ) ( count % 10 + 48 ) );
        count /= 10;
        mStrBuffer.setCharAt
            ( 0, ( char ) ( count % 10 + 48 ) );
    }
}
