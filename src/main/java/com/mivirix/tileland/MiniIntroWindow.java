/*
 * Plays the short intro before a stage. The stage background fades from black to white, then two
 * children walk in from opposite sides, then the stage boss moves from y 480 up to y 77 and shows
 * two lines of speech for six seconds. The window owns one Scene. Children and Boss add their own
 * nodes to it in their constructors, and update advances them. A touch, a trackball press or the
 * centre key sets a skip flag, which ends the intro once the fade-in is done. isOver becomes true
 * in STATE_END.
 */
package com.mivirix.tileland;

import com.mivirix.core.Core;
import com.mivirix.core.Event;
import com.mivirix.core.Window;
import com.mivirix.graphics.Animation;
import com.mivirix.graphics.Color;
import com.mivirix.graphics.Scene;
import com.mivirix.graphics.Sprite;
import com.mivirix.graphics.TextParagraph;
import com.mivirix.lib.StringLib;
import com.mivirix.math.LinearInterpolator2D;
import com.mivirix.math.RefSystem2D;
import com.mivirix.math.Vector2D;
import com.mivirix.sound.Sound;
import com.mivirix.tileland.full.R;

import javax.microedition.khronos.opengles.GL10;

/**
 * Ventana de la mini-intro.
 * 
 */
public class MiniIntroWindow extends Window
{    
    /** Velocidad del fundido de negro a totalmente visible. */
    private static final float FADE_SPEED = 0.001f;
    
    /** Constantes para los estados del IntroWindow. */
    private static final int STATE_SHOWING = 0;
    private static final int STATE_FADE_IN = 1;
    private static final int STATE_END = 2;
    
    /** Estado. */
    private int mState;
    
    /** Contenedor de graficos. */
    private Scene mScene;
    
    /** Sprite del panel superior. */
    private Scene.Node mTopPanel;
    
    /** Sprite del panel inferior. */
    private Scene.Node mBottomPanel;
    
    /** Fondo. */
    private Scene.Node mBg;
    
    /** Children. */
    private Children mChildren;
    
    /** Boss. */
    private Boss mBoss;
    
    /** Delta de animacion del fundido. */
    private float mFadeDelta;
    
    /** Indica si se ha de saltar la intro. */
    private boolean mSkip;

    /**
     * Constructor.
     * 
     * @param stage Stage.
     */
    public MiniIntroWindow(int stage)
    {
        // The top panel has no reference system, the bottom panel sits at y 400 and the background
        // at y 80 on the underlay layer. setState(STATE_FADE_IN) must run after mBg exists,
        // because it tints mBg black.
        mScene = new Scene();
        mTopPanel = mScene.add(
                new Sprite("intro_top_panel", Core.GetDefaultSpriteLib()),
                null, 3);
        mBottomPanel = mScene.add(
                new Sprite("intro_bottom_panel", Core.GetDefaultSpriteLib()),
                new RefSystem2D(0.0f, 400.0f, 0.0f), 3);
        // The background sprite name is built from the stage prefix, so each stage has its own
        // backdrop.
        mBg = mScene.add(new Sprite(TileLand.getStagePrefix(stage) + "_intro_bg",
                Core.GetDefaultSpriteLib()),
                new RefSystem2D(0.0f, 80.0f, 0.0f), Scene.LAYER_UNDERLAY);
        // Children and Boss add their nodes to mScene here. The boss starts at y 480 and the texts
        // start hidden.
        mChildren = new Children(mScene);
        mBoss = new Boss(mScene, stage);
        mSkip = false;
        setState(STATE_FADE_IN);
    }
    
    /**
     * {@inheritDoc}
     */
    public void destroy()
    {
        // Each panel's drawable is destroyed and its node removed before the scene itself is
        // destroyed. Children and Boss only destroy their drawables.
        mTopPanel.getDrawable().destroy();
        mScene.remove(mTopPanel);
        mTopPanel = null;
        mBottomPanel.getDrawable().destroy();
        mScene.remove(mBottomPanel);
        mBottomPanel = null;
        mBg.getDrawable().destroy();
        mScene.remove(mBg);
        mBg = null;
        mChildren.destroy();
        mChildren = null;
        mBoss.destroy();
        mBoss = null;
        mScene.destroy();
        mScene = null;
    }
    
    /**
     * {@inheritDoc}
     */
    public void processEvent(Event event)
    {
        switch (event.type)
        {
        // The flag is read only in STATE_SHOWING, so a tap during the fade-in is kept and ends the
        // intro as soon as the fade completes.
        case Event.EVT_TOUCH_DOWN: mSkip = true; break;
        case Event.EVT_TRACKBALL_DOWN: mSkip = true; break;
        case Event.EVT_DPAD_KEYCENTER_DOWN: mSkip = true; break;
        }
    }
    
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
        case STATE_SHOWING:
        {
            // The children update first. Once their isOver is true (walk 95% done), the boss is
            // also updated each frame while the children finish. The intro ends when the boss has
            // finished talking or on skip.
            if (mSkip || mBoss.isOver())
            {
                // Boss.skip has an empty body, and Children.skip only stops the steps sound, so
                // the nodes stay where they are.
                mBoss.skip();
                mChildren.skip();
                setState(STATE_END);
            }
            else
            {
                // Children keeps moving until its own state switches to STATE_SURPRISED, even
                // after the boss has started.
                mChildren.update(deltaTimeMillis);
                if (mChildren.isOver())
                {
                    mBoss.update(deltaTimeMillis);
                }
            }
            break;
        }
        case STATE_FADE_IN:
        {
            // The check comes before the increment, so the state switches one frame after
            // mFadeDelta reaches 1. At 0.001 per millisecond the fade takes about 1000 ms; for
            // example, 60 frames of 16 ms bring it to 0.96.
            if (mFadeDelta >= 1.0f)
            {
                setState(STATE_SHOWING);
            }
            else
            {
                mFadeDelta += deltaTimeMillis * FADE_SPEED;
            }
            // Tints the background between black and white by mFadeDelta, starting from the black
            // set in setState.
            mBg.getDrawable().setColor(
                    Color.InterpolateArgb(0xff000000, 0xffffffff, mFadeDelta));
            break;
        }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void draw(GL10 gl)
    {
        mScene.draw(null, gl, false);
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isOver()
    {
        return mState == STATE_END;
    }
    
    /**
     * Establecer estado.
     * 
     * @param state Nuevo estado.
     */
    private void setState(int state)
    {
        // Only STATE_FADE_IN needs setup: it resets the fade and tints the background black, so
        // the first frame is dark.
        switch (state)
        {
        case STATE_FADE_IN:
        {
            mFadeDelta = 0.0f;
            mBg.getDrawable().setColor(0xff000000);
            break;
        }
        }
        mState = state;
    }
    
    /**
     * Boss.
     * 
     */
    private static final class Boss
    {
        /** Estados. */
        private static final int STATE_IDLE = 0;
        private static final int STATE_APPEARING = 1;
        private static final int STATE_WAIT = 2;
        private static final int STATE_TALKING = 3;
        private static final int STATE_END = 4;
        
        /** Posicion final en Y del enemigo. */
        private static final float BOSS_END_Y = 77.0f;
        
        /** Posicion inicial en X del enemigo. */
        private static final float BOSS_START_X = 160.0f;
        
        /** Posicion inicial en Y del enemigo. */
        private static final float BOSS_START_Y = 480.0f;
        
        /** Velocidad del enemigo cuando aparece. */
        private static final float BOSS_SPEED = 2.0f;
        
        /** Tiempo que espera el enemigo para hablar. */
        private static final int WAIT_TIME_MILLIS = 0;
        
        /** Tiempo que habla el enemigo. */
        private static final int TALK_TIME_MILLIS = 6000;
        
        /** Estado actual. */
        private int mState;
        
        /** Sprite enemigo. */
        private Scene.Node mBoss;
        
        /** Sprite del texto de arriba. */
        private Scene.Node mTextTop;
        
        /** Sprite del texto de abajo. */
        private Scene.Node mTextBottom;
        
        /** Tiempo acumulado. */
        private int mElapsedTime;
        
        /**
         * Constructor.
         * 
         * @param scene Contenedor de graficos.
         * @param stage Stage.
         */
        public Boss(Scene scene, int stage)
        {
            // The sprite is anchored at its horizontal centre and top edge, so x 160 centres it.
            // It starts at BOSS_START_Y and moves up to BOSS_END_Y.
            Sprite spr = new Sprite(TileLand.getStagePrefix(stage) + "_intro_enemy",
                    Core.GetDefaultSpriteLib());
            spr.setAnchor(spr.getWidth() >> 1, 0);
            mBoss = scene.add(spr, new RefSystem2D(
                    BOSS_START_X, BOSS_START_Y, 0.0f), 5);
            StringLib strLib = Core.GetDefaultStringLib();
            String bossTextTop, bossTextBottom;
            // Stages 0 to 8 each have their own speech strings, and stage 8 has only a top string
            // resource. Any other stage number uses the str_boss_10 strings.
            switch (stage)
            {
            case 0:
                bossTextTop = strLib.getString(R.string.str_boss_01_speech_01);
                bossTextBottom = strLib.getString(R.string.str_boss_01_speech_02);
                break;
            case 1:
                bossTextTop = strLib.getString(R.string.str_boss_02_speech_01);
                bossTextBottom = strLib.getString(R.string.str_boss_02_speech_02);
                break;
            case 2:
                bossTextTop = strLib.getString(R.string.str_boss_03_speech_01);
                bossTextBottom = strLib.getString(R.string.str_boss_03_speech_02);
                break;
            case 3:
                bossTextTop = strLib.getString(R.string.str_boss_04_speech_01);
                bossTextBottom = strLib.getString(R.string.str_boss_04_speech_02);
                break;
            case 4:
                bossTextTop = strLib.getString(R.string.str_boss_05_speech_01);
                bossTextBottom = strLib.getString(R.string.str_boss_05_speech_02);
                break;
            case 5:
                bossTextTop = strLib.getString(R.string.str_boss_06_speech_01);
                bossTextBottom = strLib.getString(R.string.str_boss_06_speech_02);
                break;
            case 6:
                bossTextTop = strLib.getString(R.string.str_boss_07_speech_01);
                bossTextBottom = strLib.getString(R.string.str_boss_07_speech_02);
                break;
            case 7:
                bossTextTop = strLib.getString(R.string.str_boss_08_speech_01);
                bossTextBottom = strLib.getString(R.string.str_boss_08_speech_02);
                break;
            case 8:
                bossTextTop = strLib.getString(R.string.str_boss_09_speech_01);
                bossTextBottom = "";
                break;
            default:
                bossTextTop = strLib.getString(R.string.str_boss_10_speech_01);
                bossTextBottom = strLib.getString(R.string.str_boss_10_speech_02);
                break;
            }
            
            // Both paragraphs are anchored at their centre, placed at (160, 40) and (160, 440),
            // and kept hidden until the boss stops.
            TextParagraph textPara = new TextParagraph(
                    bossTextTop, 280, 10, "font_medium", Core.GetDefaultFontLib());
            textPara.setAlignment(TextParagraph.ALIGNMENT_CENTERED);
            textPara.setAnchor(textPara.getWidth() >> 1,
                    textPara.getHeight() >> 1);
            textPara.setColor(0xffffffff);
            mTextTop = scene.add(textPara, new RefSystem2D(
                    160.0f, 40.0f, 0.0f), 1);
            mTextTop.hide();
            textPara = new TextParagraph(bossTextBottom, 280, 10,
                    "font_medium", Core.GetDefaultFontLib());
            textPara.setAlignment(TextParagraph.ALIGNMENT_CENTERED);
            textPara.setAnchor(textPara.getWidth() >> 1,
                    textPara.getHeight() >> 1);
            textPara.setColor(0xffffffff);
            mTextBottom = scene.add(textPara, new RefSystem2D(
                    160.0f, 440.0f, 0.0f), 1);
            mTextBottom.hide();
            mState = STATE_IDLE;
        }
        
        /**
         * Destruir objeto.
         */
        public void destroy()
        {
            // The nodes are not removed from the scene here; MiniIntroWindow destroys the scene
            // right after calling this.
            mBoss.getDrawable().destroy();
            mBoss = null;
            mTextTop.getDrawable().destroy();
            mTextTop = null;
            mTextBottom.getDrawable().destroy();
            mTextBottom = null;
        }
        
        /**
         * Actualizar objeto.
         * 
         * @param deltaTimeMillis Tiempo transcurrido desde la ultima 
         *                        actualizacion.
         */
        public void update(int deltaTimeMillis)
        {
            // The idle case has no break, so the first call plays the appearing sound and also
            // moves the boss in the same frame.
            switch (mState)
            {
            case STATE_IDLE:
            {
                Sound.PlayFX(Sound.APPEARING, false, 1.0f);
                mState = STATE_APPEARING;
            }
            case STATE_APPEARING:
            {
                RefSystem2D refSys = mBoss.getRefSystem();
                // Moves up 2 units per millisecond, so the 403 units from 480 to 77 take about 202
                // ms. Any overshoot is clamped to BOSS_END_Y.
                refSys.y -= BOSS_SPEED * deltaTimeMillis;
                if (refSys.y < BOSS_END_Y)
                {
                    refSys.y = BOSS_END_Y;
                    mElapsedTime = 0;
                    mState = STATE_WAIT;
                }
                break;
            }
            case STATE_WAIT:
            {
                // With WAIT_TIME_MILLIS at 0, the texts appear on the first update after the boss
                // stops.
                if (mElapsedTime >= WAIT_TIME_MILLIS)
                {
                    mTextTop.show();
                    mTextBottom.show();
                    mElapsedTime = 0;
                    mState = STATE_TALKING;
                }
                else
                {
                    mElapsedTime += deltaTimeMillis;
                }
                break;
            }
            case STATE_TALKING:
            {
                // mElapsedTime is reset when talking starts, so the texts stay up for at least
                // 6000 ms of updates before STATE_END.
                if (mElapsedTime >= TALK_TIME_MILLIS)
                {
                    mState = STATE_END;
                }
                else
                {
                    mElapsedTime += deltaTimeMillis;
                }
                break;
            }
            }
        }
        
        /**
         * Realizar un salto.
         */
        public void skip() { }
        
        /**
         * Objeto terminado?.
         * 
         * @return Objeto terminado?.
         */
        public boolean isOver()
        {
            // MiniIntroWindow ends the intro when this is true.
            return mState == STATE_END;
        }
    }

    /**
     * Ninos en medio de la intro.
     * 
     */
    private static final class Children
    {
        /** Estados. */
        private static final int STATE_IDLE = 0;
        private static final int STATE_WALKING = 1;
        private static final int STATE_SURPRISED = 2;
        
        /** Frecuencia de la onda. */
        private static final float WAVE_FREQ = (float) ((Math.PI * 2) / 600);
        
        /** Diferencia de fase entre las ondas. */
        private static final float WAVE_PHASE_DELTA = (float) (Math.PI / 6);
        
        /** Amplitud de la onda. */
        private static final float WAVE_AMPLITUDE = 2.0f;
        
        /** Velocidad de aparicion de los ninos. */
        private static final float CHILDREN_SPEED = 0.0003f;
        
        /**  Posicion inicial en X del nino. */
        private static final float BOY_START_X = -155.0f;
        
        /** Posicion inicial en X de la nina. */
        private static final float GIRL_START_X = 320.0f;
        
        /** Posicion final en X del nino. */
        private static final float BOY_END_X = 0.0f;
        
        /** Posicion final en X de la nina. */
        private static final float GIRL_END_X = 165.0f;
        
        /**  Posicion inicial en Y del nino. */
        private static final float BOY_START_Y = 285.0f;
        
        /** Posicion inicial en Y de la nina. */
        private static final float GIRL_START_Y = 285.0f;
        
        /** Posicion final en Y del nino. */
        private static final float BOY_END_Y = 260.0f;
        
        /** Posicion final en Y de la nina. */
        private static final float GIRL_END_Y = 255.0f;
        
        /** Animacion del nino. */
        private Scene.Node mBoy;
        
        /** Animacion de la nina. */
        private Scene.Node mGirl;
        
        /** Interpolador del nino. */
        private LinearInterpolator2D mBoyInterpolator;
        
        /** Interpolador de la nina. */
        private LinearInterpolator2D mGirlInterpolator;
        
        /** Tiempo acumulado. */
        private int mElapsedTimeMillis;
        
        /** Punto para los interpoladores. */
        private Vector2D mPoint;
        
        /** Delta de los interpoladores. */
        private float mDelta;
        
        /** Estado actual. */
        private int mState;
        
        /** Identificador del sonido de pasos (-1 si no suena). */
        private int mStepsFx;
        
        /**
         * Constructor.
         * 
         * @param scene Contenedor de graficos.
         */
        public Children(Scene scene)
        {
            // Each child gets a two-point interpolator from its start position to its end
            // position. The boy enters from the left (x -155 to 0) and the girl from the right (x
            // 320 to 165).
            mBoy = scene.add(new Animation("intro_boy",
                    Core.GetDefaultAnimationLib()),
                    new RefSystem2D(BOY_START_X, BOY_START_Y, 0.0f),
                    4);
            mBoyInterpolator = new LinearInterpolator2D();
            mBoyInterpolator.add(BOY_START_X, BOY_START_Y);
            mBoyInterpolator.add(BOY_END_X, BOY_END_Y);
            mGirl = scene.add(new Animation("intro_girl",
                    Core.GetDefaultAnimationLib()),
                    new RefSystem2D(GIRL_START_X, GIRL_START_Y, 0.0f),
                    4);
            mGirlInterpolator = new LinearInterpolator2D();
            mGirlInterpolator.add(GIRL_START_X, GIRL_START_Y);
            mGirlInterpolator.add(GIRL_END_X, GIRL_END_Y);
            // The same mPoint receives the result of both interpolate calls, one after the other.
            mPoint = new Vector2D(0.0f, 0.0f);
            mDelta = 0;
            mElapsedTimeMillis = 0;
            // A value of -1 means no steps sound is playing; skip checks for it.
            mStepsFx = -1;
            mState = STATE_IDLE;
        }
        
        /**
         * Destruir objeto.
         */
        public void destroy()
        {
            mBoy.getDrawable().destroy();
            mBoy = null;
            mGirl.getDrawable().destroy();
            mGirl = null;
            mBoyInterpolator = null;
            mGirlInterpolator = null;
            mPoint = null;
        }
        
        /**
         * Actualizar objeto.
         * 
         * @param deltaTimeMillis Tiempo transcurrido desde la ultima actualizacion.
         */
        public void update(int deltaTimeMillis)
        {
            // As in Boss, the idle case falls through, so the looping steps sound starts and the
            // children move in the same frame.
            switch (mState)
            {
            case STATE_IDLE:
            {
                mStepsFx = Sound.PlayFX(Sound.STEPS, true, 1.0f);
                mState = STATE_WALKING;
            }
            case STATE_WALKING:
            {
                // Progress depends on elapsed time. At 0.0003 per millisecond, mDelta reaches 0.95
                // (isOver) after about 3167 ms and passes 1 after about 3334 ms.
                mDelta = mElapsedTimeMillis * CHILDREN_SPEED;
                mBoyInterpolator.interpolate(0, 0, mDelta, mPoint);
                RefSystem2D refSysBoy = mBoy.getRefSystem();
                refSysBoy.x = mPoint.x;
                refSysBoy.y = mPoint.y;
                mGirlInterpolator.interpolate(0, 0, mDelta, mPoint);
                RefSystem2D refSysGirl = mGirl.getRefSystem();
                refSysGirl.x = mPoint.x;
                refSysGirl.y = mPoint.y;
                // Past the end point, the steps loop is stopped and nextFrame is called once on
                // each animation. The children then stay in STATE_SURPRISED, which update no
                // longer handles.
                if (mDelta > 1.00f)
                {
                    Sound.StopFX(mStepsFx);
                    mStepsFx = -1;
                    ((Animation) mBoy.getDrawable()).nextFrame();
                    ((Animation) mGirl.getDrawable()).nextFrame();
                    mState = STATE_SURPRISED;
                }
                else
                {
                    float wave, wave2;
                    // A vertical bob is added on top of the freshly interpolated y each frame, so
                    // it never builds up. The period is 600 ms and the girl's wave leads by pi/6.
                    // At 0 ms the boy gets round(2 * 1) = +2 and the girl round(2 * 0.5) = +1.
                    wave = (float) Math.cos(mElapsedTimeMillis * WAVE_FREQ);
                    wave2 = (float) Math.sin(
                            mElapsedTimeMillis * WAVE_FREQ + WAVE_PHASE_DELTA);
                    refSysBoy.y += Math.round(WAVE_AMPLITUDE * wave);
                    refSysGirl.y += Math.round(WAVE_AMPLITUDE * wave2);
                    // Time advances after the positions are set, so each frame shows the position
                    // for the time before this frame's delta.
                    mElapsedTimeMillis += deltaTimeMillis;
                }
                break;
            }
            }
        }
        
        /**
         * Realizar un salto.
         */
        public void skip()
        {
            // Stops the steps loop if the walk was cut short; mStepsFx itself is left unchanged.
            if (mStepsFx != -1)
            {
                Sound.StopFX(mStepsFx);
            }
        }
        
        /**
         * Objeto terminado?.
         * 
         * @return Objeto terminado?.
         */
        public boolean isOver()
        {
            // Becomes true at 95% of the walk, which lets MiniIntroWindow start the boss while the
            // children cover the last 5%.
            return mDelta >= 0.95f;
        }
    }
}
