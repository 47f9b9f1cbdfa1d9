package com.mivirix.tileland;

import com.mivirix.core.Core;
import com.mivirix.core.Event;
import com.mivirix.core.Window;
import com.mivirix.graphics.Color;
import com.mivirix.graphics.Drawable;
import com.mivirix.graphics.Scene;
import com.mivirix.graphics.Sprite;
import com.mivirix.graphics.Text;
import com.mivirix.graphics.TextParagraph;
import com.mivirix.math.RefSystem2D;
import com.mivirix.util.DoubleLinkedList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Ventana de la presentacion (intro y final): muestra sus diapositivas una tras otra, cada una
 * con un fundido desde negro y otro hacia negro.
 * 
 */
public final class SlideshowWindow extends Window
{
    /** Estados de la ventana. */
    private static final int STATE_START = 0, STATE_FADE_IN = 1,
            STATE_SHOWING = 2, STATE_FADE_OUT = 3, STATE_END = 4;
    
    /** Velocidad del fundido. */
    private static final float FADE_SPEED = 0.001f;
    
    /** Duracion de un fundido. */
    private static final int FADE_TIME_MILLIS = 1000;
    
    /** Color inicial del fundido. */
    private static final int START_COLOR = 0xff000000;
    
    /** Contenedor de graficos. */
    private Scene mScene;
    
    /** Diapositivas. */
    private DoubleLinkedList<Slide> mSlides;
    
    /** Indice de la diapositiva actual. */
    private int mCurrent;
    
    /** Tiempo transcurrido en la diapositiva actual. */
    private int mElapsedTimeMillis;
    
    /** Delta actual del fundido. */
    private float mDelta;
    
    /** Estado actual. */
    private int mState;
    
    /** Indica si se ha de saltar la diapositiva actual. */
    private boolean mSkip;
    
    /**
     * Constructor.
     */
    public SlideshowWindow()
    {
        mScene = new Scene();
        mSlides = new DoubleLinkedList<Slide>();
        mState = STATE_START;
    }
    
    /**
     * Anadir una diapositiva al final.
     * 
     * @param slide Diapositiva.
     */
    public void addSlide(Slide slide)
    {
        mSlides.push_back(slide);
    }
    
    /**
     * Destruir la ventana y todo lo que ha creado.
     */
    public void destroy()
    {
        // Slides go first: Slide.destroy removes its nodes from mScene, so mScene must still
        // exist.
        for (int i = 0; i < mSlides.size(); i++)
        {
            mSlides.elementAt(i).destroy();
        }
        mSlides.destroy();
        mSlides = null;
        mScene.destroy();
        mScene = null;
    }
    
    /**
     * {@inheritDoc}
     */
    public void processEvent(Event e)
    {
        switch (e.type)
        {
        // As in the mini intro, the skip is acted on only once the slide is showing.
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
        case STATE_START:
        {
            // The first update shows slide 0; an empty list ends the window at once.
            startSlide(0);
            break;
        }
        case STATE_FADE_IN:
        {
            // mDelta can pass 1.0 by one step (0.99 + 16 ms × 0.001 = 1.006) and is faded at that
            // value; SHOWING starts one update later.
            if (mDelta >= 1.0f)
            {
                mState = STATE_SHOWING;
            }
            else
            {
                // At 0.001 per ms a fade lasts about 1000 ms, the FADE_TIME_MILLIS used in
                // STATE_SHOWING, so change both together.
                mDelta += deltaTimeMillis * FADE_SPEED;
            }
            // Fade-in time counts toward the slide: a 5000 ms slide fades in for about 1000 ms, is
            // shown until 4000 ms have passed, then fades out for about 1000 ms.
            mElapsedTimeMillis += deltaTimeMillis;
            mSlides.elementAt(mCurrent).fade(mDelta);
            break;
        }
        case STATE_SHOWING:
        {
            // The slide's time includes both fades.
            if (mSkip || mElapsedTimeMillis >= 
                    mSlides.elementAt(mCurrent).mTimeMillis - FADE_TIME_MILLIS)
            {
                // Reset to 1.0 so the fade-out starts from the full color even if the fade-in
                // overshot.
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
            // The last fade can leave mDelta slightly below 0; the next update hides the slide and
            // starts the next one.
            if (mDelta <= 0.0f)
            {
                mSlides.elementAt(mCurrent).show(false);
                startSlide(mCurrent + 1);
            }
            else
            {
                mDelta -= deltaTimeMillis * FADE_SPEED;
                mSlides.elementAt(mCurrent).fade(mDelta);
            }
            break;
        }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void draw(GL10 gl)
    {
        // true clears the color and depth buffers before drawing.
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
    
    /**
     * Empezar una diapositiva, o terminar si no quedan.
     * 
     * @param index Indice de la diapositiva.
     */
    private void startSlide(int index)
    {
        // STATE_END has no case in update, so once reached the window stays ended.
        if (index >= mSlides.size())
        {
            mState = STATE_END;
            return;
        }
        mCurrent = index;
        mElapsedTimeMillis = 0;
        mDelta = 0.0f;
        mSkip = false;
        Slide slide = mSlides.elementAt(index);
        // Colors are set to START_COLOR before the nodes are shown, so no frame shows them in
        // their final colors.
        slide.fade(mDelta);
        slide.show(true);
        mState = STATE_FADE_IN;
    }
    
    /**
     * Diapositiva: lo que se muestra durante un tiempo.
     * 
     */
    public abstract class Slide
    {
        /** Tiempo que dura, fundidos incluidos. */
        private int mTimeMillis;
        
        /** Graficos de la diapositiva. */
        private DoubleLinkedList<Scene.Node> mNodes;
        
        /** Color final de cada grafico. */
        private DoubleLinkedList<Integer> mColors;
        
        /**
         * Constructor.
         * 
         * @param timeMillis Tiempo que dura.
         */
        protected Slide(int timeMillis)
        {
            mTimeMillis = timeMillis;
            mNodes = new DoubleLinkedList<Scene.Node>();
            mColors = new DoubleLinkedList<Integer>();
        }
        
        /**
         * Anadir un grafico, oculto hasta que empiece la diapositiva.
         */
        protected void add(Drawable drawable, RefSystem2D refSys, int layer, int argb)
        {
            // Nodes go into the scene of the enclosing window and stay hidden until startSlide
            // shows them.
            Scene.Node node = mScene.add(drawable, refSys, layer);
            node.hide();
            mNodes.push_back(node);
            // mColors is index-parallel to mNodes; fade pairs them by index.
            mColors.push_back(argb);
        }
        
        private void fade(float delta)
        {
            for (int i = 0; i < mNodes.size(); i++)
            {
                // delta 0 gives START_COLOR and 1 gives the node's own color.
                mNodes.elementAt(i).getDrawable().setColor(Color.InterpolateArgb(
                        START_COLOR, mColors.elementAt(i), delta));
            }
        }
        
        private void show(boolean visible)
        {
            for (int i = 0; i < mNodes.size(); i++)
            {
                if (visible)
                {
                    mNodes.elementAt(i).show();
                }
                else
                {
                    mNodes.elementAt(i).hide();
                }
            }
        }
        
        private void destroy()
        {
            for (int i = 0; i < mNodes.size(); i++)
            {
                // The slide owns its drawables and destroys them along with their nodes.
                mNodes.elementAt(i).getDrawable().destroy();
                mScene.remove(mNodes.elementAt(i));
            }
            mNodes.destroy();
            mNodes = null;
            mColors.destroy();
            mColors = null;
        }
    }
    
    /**
     * Diapositiva de textos sobre negro.
     * 
     */
    public class BasicSlide extends Slide
    {
        public BasicSlide(int timeMillis)
        {
            super(timeMillis);
        }
        
        /**
         * Anadir un parrafo centrado en refSys.
         */
        public void addParagraphCentered(String text, String font,
                RefSystem2D refSys, int layer, int argb)
        {
            TextParagraph textPara = new TextParagraph(
                    text, 280, 10, font, Core.GetDefaultFontLib());
            textPara.setAlignment(TextParagraph.ALIGNMENT_CENTERED);
            // Half the size puts the middle of the paragraph on refSys: a 200x40 paragraph is
            // anchored at 100,20.
            textPara.setAnchor(textPara.getWidth() >> 1,
                    textPara.getHeight() >> 1);
            add(textPara, refSys, layer, argb);
        }
        
        /**
         * Anadir un texto de una linea con el ancla dada (Text.ANCHOR_*).
         */
        public void addText(String text, String font,
                RefSystem2D refSys, int layer, int argb, int anchor)
        {
            Text txt = new Text(text, font, Core.GetDefaultFontLib());
            txt.setAnchor(anchor);
            add(txt, refSys, layer, argb);
        }
    }
    
    /**
     * Diapositiva con una imagen entre los paneles de la intro y un texto en cada panel.
     * 
     */
    public class IntroSlide extends BasicSlide
    {
        public IntroSlide(int timeMillis, String sprite, String textTop,
                String textBottom)
        {
            super(timeMillis);
            add(new Sprite("intro_top_panel", Core.GetDefaultSpriteLib()),
                    null, 3, 0xffffffff);
            add(new Sprite("intro_bottom_panel", Core.GetDefaultSpriteLib()),
                    new RefSystem2D(0.0f, 400.0f, 0.0f), 3, 0xffffffff);
            add(new Sprite(sprite, Core.GetDefaultSpriteLib()),
                    new RefSystem2D(0.0f, 80.0f, 0.0f), Scene.LAYER_UNDERLAY, 0xffffffff);
            addParagraphCentered(textTop, "font_medium",
                    new RefSystem2D(160.0f, 40.0f, 0.0f), 1, 0xffffffff);
            addParagraphCentered(textBottom, "font_medium",
                    new RefSystem2D(160.0f, 440.0f, 0.0f), 1, 0xffffffff);
        }
    }
    
    /**
     * Primera imagen del final.
     * 
     */
    public class ExtroSlide1 extends IntroSlide
    {
        public ExtroSlide1(int timeMillis, String textTop, String textBottom)
        {
            super(timeMillis, "extro_0", textTop, textBottom);
        }
    }
    
    /**
     * Segunda imagen del final.
     * 
     */
    public class ExtroSlide2 extends IntroSlide
    {
        public ExtroSlide2(int timeMillis, String textTop, String textBottom)
        {
            super(timeMillis, "extro_1", textTop, textBottom);
        }
    }
}
