/*
 * Shows a splash logo on the overlay layer and fades it from black to white over about 1000 ms,
 * playing the splash sound when the fade is 60% done. The logo then stays for 2000 ms and fades
 * back to black over about 1000 ms. update moves through the states in order, and isOver becomes
 * true at STATE_END, roughly four seconds after the first update.
 */
package com.mivirix.tileland;

import com.mivirix.core.Core;
import com.mivirix.core.Event;
import com.mivirix.core.Window;
import com.mivirix.graphics.Color;
import com.mivirix.graphics.Scene;
import com.mivirix.graphics.Sprite;
import com.mivirix.sound.Sound;

import javax.microedition.khronos.opengles.GL10;

/**
 * Ventana del splash.
 * 
 */
public class SplashWindow extends Window
{
    /** Estados de la ventana. */
    private static final int STATE_WAIT = 0, STATE_FADE_IN = 1,
            STATE_SHOWING = 2, STATE_FADE_OUT = 3, STATE_END = 4;
    
    /** Tiempo de espera antes de comenzar. */
    private static final int WAIT_TIME_MILLIS = 300;
    
    /** Tiempo mostrando logo. */
    private static final int SHOWING_TIME_MILLIS = 2000;
    
    /** Velocidad del fundido. */
    private static final float FADE_SPEED = 0.001f;
    
    /** Color inicial del fundido. */
    private static final int START_COLOR = 0xff000000;
    
    /** Color final del fundido. */
    private static final int END_COLOR = 0xffffffff;
    
    /** Contenedor de graficos. */
    private Scene mScene;
    
    /** Splash. */
    private Scene.Node mSplash;
    
    /** Tiempo transcurrido acumulado. */
    private int mElapsedTimeMillis;
    
    /** Delta actual del fundido. */
    private float mDelta;
    
    /** Estado actual. */
    private int mState;
    
    /** Indica si se ha reproducido el sonido. */
    private boolean mSoundPlayed;
    
    /**
     * Constructor.
     */
    public SplashWindow()
    {
        mScene = new Scene();
        Sprite spr = new Sprite("tfc_splash", Core.GetDefaultSpriteLib());
        // Starts black so the first drawn frame matches the start of the fade.
        spr.setColor(START_COLOR);
        mSplash = mScene.add(spr, null, Scene.LAYER_OVERLAY);
        mElapsedTimeMillis = 0;
        mDelta = 0;
        // Construction enters STATE_FADE_IN directly. mSoundPlayed keeps its default of false, so
        // the sound plays during this first fade.
        mState = STATE_FADE_IN;
    }
    
    /**
     * {@inheritDoc}
     */
    public void destroy()
    {
        mSplash.getDrawable().destroy();
        mSplash = null;
        mScene.destroy();
        mScene = null;
    }
    
    /**
     * {@inheritDoc}
     */
    public void processEvent(Event e) { }
    
    /**
     * {@inheritDoc}
     */
    public void pasiveUpdate(int deltaTimeMillis) { }
    
    /**
     * {@inheritDoc}
     */
    public void update(int deltaTimeMillis)
    {
        switch (mState)
        {
        case STATE_WAIT:
        {
            // After WAIT_TIME_MILLIS, resets the sound flag and the fade before fading in.
            if (mElapsedTimeMillis >= WAIT_TIME_MILLIS)
            {
                mSoundPlayed = false;
                mDelta = 0.0f;
                mState = STATE_FADE_IN;
            }
            else
            {
                mElapsedTimeMillis += deltaTimeMillis;
            }
            break;
        }
        case STATE_FADE_IN:
        {
            // At 0.001 per millisecond, mDelta reaches 0.6 after about 600 ms. The flag limits the
            // sound to one play per fade.
            if (!mSoundPlayed && mDelta >= 0.6f)
            {
                Sound.PlayFX(Sound.TFC_SPLASH, false, 1.0f);
                mSoundPlayed = true;
            }
            
            if (mDelta >= 1.0f)
            {
                // Resets the timer so SHOWING_TIME_MILLIS counts from the end of the fade.
                mElapsedTimeMillis = 0;
                mState = STATE_SHOWING;
            }
            else
            {
                mDelta += deltaTimeMillis * FADE_SPEED;
            }
            mSplash.getDrawable().setColor(
                    Color.InterpolateArgb(START_COLOR, END_COLOR, mDelta));
            break;
        }
        case STATE_SHOWING:
        {
            if (mElapsedTimeMillis >= SHOWING_TIME_MILLIS)
            {
                // Starts the fade-out from full white, even if the fade-in went past 1.0.
                mDelta = 1.0f;
                mState = STATE_FADE_OUT;
            }
            else
            {
                mElapsedTimeMillis += deltaTimeMillis;
            }
            break;
        }
        case STATE_FADE_OUT:
        {
            // Mirrors the fade-in: mDelta counts down at the same speed, and the state ends one
            // frame after it reaches 0 or below.
            if (mDelta <= 0.0f)
            {
                mState = STATE_END;
            }
            else
            {
                mDelta -= deltaTimeMillis * FADE_SPEED;
            }
            mSplash.getDrawable().setColor(Color.InterpolateArgb(START_COLOR,
                    END_COLOR, mDelta));
            break;
        }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void draw(GL10 gl)
    {
        mScene.draw(null, gl, true);
    }
    
    /**
     * Indica si la ventana ha terminado.
     * 
     * @return true si ha terminado.
     */
    public boolean isOver()
    {
        return mState == STATE_END;
    }
}
