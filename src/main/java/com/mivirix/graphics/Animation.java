/*
 * Builds an animated sprite from a named entry in an AnimationLib and packs one textured quad per
 * frame into the buffer that all Drawable objects share. The constructor loads the frames, derives
 * a single transparency type for the whole animation, and writes each frame's four vertices
 * through initBuffers. drawIntoScene then draws only the quad of the current frame, which
 * nextFrame and setCurrentFrame move. The texture id follows the current frame as well. destroy
 * must be called to release the library entry and the buffer block, which otherwise stays
 * reserved.
 */
package com.mivirix.graphics;

import com.mivirix.lib.AnimationLib;
import com.mivirix.lib.SpriteLib;
import com.mivirix.math.RefSystem2D;

import javax.microedition.khronos.opengles.GL10;

/**
 * Encapsulates a sprite animation and its operations.
 */
public final class Animation extends Drawable
{
    /** Animation mode forward. */
    public static final int MODE_FORWARD = 0;
    
    /** Animation mode backward. */
    public static final int MODE_BACKWARD = 1;
    
    /** Animation mode PingPong. */
    public static final int MODE_PINGPONG = 2;
    
    /** Transparency type. */
    private int mTranspType;
    
    /** Animation color. */
    private int mColor;
    
    /** Animation buffer position. */
    private int mBufferPos;
    
    /** Animation id.  */
    private int mAniId;
    
    /** Current frame. */
    private int mCurrentFrame;
    
    /** Animation library. */
    private AnimationLib mAniLib;
    
    /** Animation data. */
    private AnimationLib.AnimationData mAniData;
    
    /**
     * Creates an animation from an animation library.
     * 
     * @param aniName Animation name.
     * @param aniLib Animation library.
     */
    public Animation(String aniName, AnimationLib aniLib)
    {
        super();
        
        // Load animation.
        if (aniLib == null)
        {
            throw new IllegalArgumentException("Animation: Invalid AnimationLib");
        }
        
        mAniLib = aniLib;
        // loadAnimation reports an unknown name as -1; the id is kept so destroy can unload the
        // same entry.
        mAniId = aniLib.loadAnimation(aniName);
        if (mAniId == -1)
        {
            throw new IllegalArgumentException("Animation: Animation name not found");
        }
        
        mAniData = aniLib.getAnimation(mAniId);
        if (mAniData == null)
        {
            throw new IllegalArgumentException("Animation: Cannot recover animation data");
        }
        
        // Opaque white.
        mColor = -1;
        
        // Get transparency type (0: none, 1: half, 2: all).
        mTranspType = Sprite.TRANSP_OPAQUE;
        // Translucent outranks transparent, which outranks opaque: the first translucent frame
        // ends the scan, and a transparent frame only replaces an opaque result. E.g. frames
        // opaque, transparent, translucent give translucent; frames opaque, transparent, opaque
        // give transparent.
        for (int i = 0; i < mAniData.numFrames; ++i)
        {
            if (mAniData.frame[i].transpType == Sprite.TRANSP_TRANSLUCID)
            {
                mTranspType = Sprite.TRANSP_TRANSLUCID;
                break;
            }
            else if (mAniData.frame[i].transpType == Sprite.TRANSP_TRANSPARENT && mTranspType == Sprite.TRANSP_OPAQUE)
            {
                mTranspType = Sprite.TRANSP_TRANSPARENT;
            }
        }
        
        // Initialize buffers.
        mBufferPos = Drawable.AllocateMemory(mAniData.numFrames << 4);
        // Each frame needs 16 floats (four vertices of x, y, s, t), so numFrames << 4 floats were
        // reserved. Positioning the buffer at the block start lets each initBuffers put append the
        // next frame's quad.
        mBuffer.position(mBufferPos);
        for (int i = 0; i < mAniData.numFrames; ++i)
        {
            // Frames must be written in order from 0 upward, because drawing finds frame n exactly
            // n quads past the block start.
            initBuffers(i);
        }
        // Turns the float offset into a vertex index, at 4 floats per vertex, as glDrawArrays
        // expects. E.g. a block at float 32 becomes vertex 8, and frame 2 then starts at vertex 8
        // + (2 << 2) = 16.
        mBufferPos >>= 2;
        
        // Set initial animation values.
        mCurrentFrame = 0;
    }
    
    @Override
    public final void destroy()
    {
        // Unload animation and free memory.
        mAniLib.unloadAnimation(mAniId);
        mAniLib = null;
        // Shifting back recovers the float offset that AllocateMemory returned, which FreeMemory
        // compares with each block start; FreeMemory throws if passed the vertex index instead.
        Drawable.FreeMemory(mBufferPos << 2);
    }
    
    /**
     * Increments current frame to next.
     */
    public final void nextFrame()
    {
        // Calculate next frame.
        ++mCurrentFrame;
        // Wraps to the first frame, so repeated calls loop forward through the frames endlessly.
        if (mCurrentFrame >= mAniData.numFrames)
        {
            mCurrentFrame = 0;
        }
    }
    
    /**
     * Gets animation total number of frames.
     * 
     * @return Animation total number of frames.
     */
    public final int getNumFrames()
    {
        return mAniData.numFrames;
    }
    
    /**
     * Gets animation current frame.
     * 
     * @return Animation current frame.
     */
    public final int getCurrentFrame()
    {
        return mCurrentFrame;
    }
    
    /**
     * Sets animation current frame.
     */
    public final void setCurrentFrame(int frame)
    {
        // Set current frame.
        if (frame < 0 || frame >= mAniData.numFrames)
        {
            throw new IllegalArgumentException("Animation: frame out of bounds");
        }
        mCurrentFrame = frame;
    }
    
    @Override
    public final void draw(RefSystem2D refSys, GL10 gl)
    {
        // Do nothing.
    }
    
    @Override
    public final void drawIntoScene(RefSystem2D refSys, GL10 gl)
    {
        // Draw rotated frame, if it is the case.
        if (mAniData.frame[mCurrentFrame].isRotated)
        {
            // Rotated frames are stored with swapped axes, and the extra 90 degree turn is applied
            // after the reference system's rotation and translation. Push and pop keep all three
            // transforms out of later draws.
            gl.glPushMatrix();
            if (refSys != null)
            {
                gl.glRotatef(refSys.rot, 0.0f, 0.0f, 1.0f);
                gl.glTranslatef(refSys.x, refSys.y, 0.0f);
                gl.glRotatef(90.0f, 0.0f, 0.0f, 1.0f);
            }
            else
            {
                gl.glRotatef(90.0f, 0.0f, 0.0f, 1.0f);
            }
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, mBufferPos + (mCurrentFrame << 2), 4);
            gl.glPopMatrix();
        }
        else
        {
            // With no reference system and no rotation, the current matrix is used as it is, so no
            // push or pop is needed.
            if (refSys != null)
            {
                gl.glPushMatrix();
                gl.glRotatef(refSys.rot, 0.0f, 0.0f, 1.0f);
                gl.glTranslatef(refSys.x, refSys.y, 0.0f);
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, mBufferPos + (mCurrentFrame << 2), 4);
                gl.glPopMatrix();
            }
            else
            {
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, mBufferPos + (mCurrentFrame << 2), 4);
            }
        }
    }
    
    @Override
    public final int getTransparencyType()
    {
        return mTranspType;
    }
    
    @Override
    public final int getTextureCount()
    {
        return 1;
    }
    
    @Override
    public final int getTextureId()
    {
        // The texture can differ from frame to frame, so read it after the frame has been chosen.
        return mAniData.frame[mCurrentFrame].texData.glId;
    }
    
    @Override
    public final int getColor()
    {
        return mColor;
    }
    
    @Override
    public final void setColor(int color)
    {
        mColor = color;
    }
    
    /**
     * Init buffers.
     */
    private void initBuffers(int frame)
    {
        // Writes into the static scratch array mData shared by all Drawables; it is copied into
        // the buffer at the end of this call.
        SpriteLib.SpriteData sprData = mAniData.frame[frame];
        // Negating the anchor puts the anchor point at the origin: anchorX 8 with width 32 spans x
        // from -8 to 24.
        int anchorX = -sprData.anchorX;
        int anchorY = -sprData.anchorY;

        // Vertex and UV coordinates.
        if (sprData.isRotated)
        {
            // Here the width runs along negative y and the height along x, and the t coordinates
            // are swapped relative to the unrotated layout.
            mData[0] = anchorY;
            mData[1] = -anchorX;
            mData[2] = sprData.s0;
            mData[3] = sprData.t1;
            
            mData[4] = sprData.height + anchorY;
            mData[5] = -anchorX;
            mData[6] = sprData.s1;
            mData[7] = sprData.t1;
            
            mData[8] = anchorY;
            mData[9] = -sprData.width - anchorX;
            mData[10] = sprData.s0;
            mData[11] = sprData.t0;
            
            mData[12] = sprData.height + anchorY;
            mData[13] = -sprData.width - anchorX;
            mData[14] = sprData.s1;
            mData[15] = sprData.t0;
        }
        else
        {
            // Corners go in triangle strip order (origin corner, +width, +height, then both), so
            // GL_TRIANGLE_STRIP forms two triangles that cover the quad.
            mData[0] = anchorX;
            mData[1] = anchorY;
            mData[2] = sprData.s0;
            mData[3] = sprData.t0;
            
            mData[4] = sprData.width + anchorX;
            mData[5] = anchorY;
            mData[6] = sprData.s1;
            mData[7] = sprData.t0;
            
            mData[8] = anchorX;
            mData[9] = sprData.height + anchorY;
            mData[10] = sprData.s0;
            mData[11] = sprData.t1;
            
            mData[12] = sprData.width + anchorX;
            mData[13] = sprData.height + anchorY;
            mData[14] = sprData.s1;
            mData[15] = sprData.t1;
        }
        
        // Insert into buffer.
        mBuffer.put(mData, 0, 16);
    }
}
