/*
 * Draws one sprite from a SpriteLib as a textured quad. The constructor loads the sprite by name,
 * reads its size, texture coordinates and anchor, and writes four interleaved vertices into the
 * shared Drawable buffer once. Scene reads the transparency type, texture id and color to set GL
 * state, then calls drawIntoScene, which places the quad by the node's reference system and the
 * anchor before drawing it as a triangle strip. destroy unloads the sprite and frees the buffer
 * slot.
 */
package com.mivirix.graphics;

import com.mivirix.lib.SpriteLib;
import com.mivirix.math.RefSystem2D;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;

public final class Sprite extends Drawable 
{
    public static final int TRANSP_OPAQUE=0;
    public static final int TRANSP_TRANSPARENT=1;
    public static final int TRANSP_TRANSLUCID=2;
    
    private SpriteLib mSprLib;
    private SpriteLib.SpriteData mSprData;

    private int mSprId;
    private int mColor;
    /**
     * Index of the first vertex of this sprite's quad in the shared buffer. It holds a vertex
     * index, not a float offset (see initBuffers).
     */
    private int mBufferPos;
    
    /**
     * The anchor is stored negated so drawIntoScene can translate by it directly; an anchor of
     * (10, 5) is held as -10 and -5.
     */
    private int mAnchorX;
    private int mAnchorY;
    
    public Sprite(String sprName, SpriteLib sprLib) 
    {
        if(sprLib == null) 
            throw new IllegalArgumentException("Sprite: Invalid SpriteLib");
        
        mSprLib = sprLib;
        
        // Load the sprite
        mSprId = sprLib.loadSprite(sprName);
        // loadSprite reports an unknown name as -1.
        if(mSprId == -1) 
            throw new IllegalArgumentException("Sprite: Sprite name not found");
        
        // Get Sprite datas
        mSprData = sprLib.getSprite(mSprId);
        if(mSprData == null) 
            throw new IllegalArgumentException("Sprite: Cannot recover " +
                    "sprite data");
        
        // Opaque white makes Scene draw with GL_REPLACE; any other color makes it switch to
        // GL_MODULATE.
        mColor = 0xffffffff;
        
        initBuffers();
    }
    
    public void destroy() 
    {
        mSprLib.unloadSprite(mSprId);
        mSprLib = null;
        
        // Shifts the vertex index back to the float offset that AllocateMemory returned.
        FreeMemory(mBufferPos << 2);
    }
    
    public int getAnchorX() 
    {
        return(-mAnchorX);
    }
    
    public int getAnchorY() 
    {
        return(-mAnchorY);
    }
    
    public void setAnchor(int anchorX, int anchorY) 
    {
        mAnchorX = -anchorX;
        mAnchorY = -anchorY;
    }
    
    public int getWidth() 
    {
        return(mSprData.width);
    }
    
    public int getHeight() 
    {
        return(mSprData.height);
   }
    
    public void draw(RefSystem2D refSys, GL10 gl) 
    {
       //Do nothing
    }
    
    public void drawIntoScene(RefSystem2D refSys, GL10 gl) 
    {
        gl.glPushMatrix();

        // Apply transformations
        if(mSprData.isRotated)
        {
            // Apply the reference system, then undo the stored rotation
            if(refSys != null) 
            {
                gl.glRotatef(refSys.rot, 0.0F, 0.0F, 1.0F);
                gl.glTranslatef(refSys.x, refSys.y, 0);
            }   
            
            // A rotated sprite is laid out with its width along negative y. Rotating 90 degrees
            // maps (x, y) to (-y, x), so the corner (height, -width) becomes (width, height) and
            // the quad stands upright. The following translation happens in pre-rotation space, so
            // (mAnchorY, -mAnchorX) ends up as (mAnchorX, mAnchorY).
            gl.glRotatef(90.0F, 0.0F, 0.0F, 1.0F);
            gl.glTranslatef(mAnchorY, -mAnchorX, 0);
        } 
        else 
        {
            if(refSys != null) 
            {
                gl.glRotatef(refSys.rot, 0.0F, 0.0F, 1.0F);
                gl.glTranslatef(refSys.x, refSys.y, 0);
            }
            
            gl.glTranslatef(mAnchorX, mAnchorY, 0);
        }
        
        // Draw 
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, mBufferPos, 4);
        
        gl.glPopMatrix();
    }
    
    public int getTransparencyType() 
    {
        return(mSprData.transpType);
    }
    
    public int getTextureCount() 
    {
        return 1;
    }

    public int getTextureId() 
    {
        return(mSprData.texData.glId);
    }

    public int getColor() 
    {
        return(mColor);
    }

    public void setColor(int color) 
    {
        mColor = color;
    }
    
    private void initBuffers() 
    {
        // Anchor point taken from the sprite data
        mAnchorX = -mSprData.anchorX;
        mAnchorY = -mSprData.anchorY;
        
        // Each vertex is four floats, position x, y then texture s, t, in strip order (0,0),
        // (w,0), (0,h), (w,h).
        if(mSprData.isRotated) 
        {
            mData[0] = 0.0f;              mData[ 1] = 0.0f;
            mData[2] = mSprData.s0;       mData[ 3] = mSprData.t1;
            mData[4] = mSprData.height;   mData[ 5] = 0.0f;
            mData[6] = mSprData.s1;       mData[ 7] = mSprData.t1;
            mData[8] = 0.0f;              mData[ 9] = -mSprData.width;
            mData[10] = mSprData.s0;      mData[11] = mSprData.t0;
            mData[12] = mSprData.height;  mData[13] = -mSprData.width;
            mData[14] = mSprData.s1;      mData[15] = mSprData.t0;
        } 
        else 
        {
            mData[0] = 0.0f;              mData[ 1] = 0.0f;
            mData[2] = mSprData.s0;       mData[ 3] = mSprData.t0;
            mData[4] = mSprData.width;    mData[ 5] = 0.0f;
            mData[6] = mSprData.s1;       mData[ 7] = mSprData.t0;
            mData[8] = 0.0f;              mData[ 9] = mSprData.height;
            mData[10] = mSprData.s0;      mData[11] = mSprData.t1;
            mData[12] = mSprData.width;   mData[13] = mSprData.height;
            mData[14] = mSprData.s1;      mData[15] = mSprData.t1;
        }

        mBufferPos = AllocateMemory(16);
        ((Buffer)mBuffer).position(mBufferPos);
        mBuffer.put(mData, 0, 16);
        
        // 16 floats make 4 vertices of 4 floats, so dividing the float offset by 4 gives the
        // first-vertex index that glDrawArrays needs.
        mBufferPos = mBufferPos >> 2;
    }
}
