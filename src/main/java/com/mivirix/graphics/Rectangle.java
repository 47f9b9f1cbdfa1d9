package com.mivirix.graphics;

import com.mivirix.math.RefSystem2D;

import javax.microedition.khronos.opengles.GL10;

/**
 * Rectangle class.
 */
public final class Rectangle extends Drawable
{
    /** Rectangle width. */
    private int mWidth;

    /** Rectangle height. */
    private int mHeight;

    /** Rectangle draw anchor. */
    private int mAnchorX, mAnchorY;

    /** Rectangle color. */
    private int mColor;
    
    /** Rectangle buffer position. */
    private int mBufferPos;

    /**
     * Creates a rectangle.
     * 
     * @param width Rectangle width.
     * @param height Rectangle height.
     */
    public Rectangle(int width, int height)
    {
        super();
        
        // Set initial values.
        mWidth = width;
        mHeight = height;
        mAnchorX = 0;
        mAnchorY = 0;
        // Opaque white.
        mColor = -1;
        
        // Init buffers.
        // Vertex and UV coordinates.
        mData[0] = 0;
        mData[1] = 0;
        mData[2] = 0.0f;
        mData[3] = 0.0f;
        mData[4] = width;
        mData[5] = 0;
        mData[6] = 0.0f;
        mData[7] = 0.0f;
        mData[8] = 0;
        mData[9] = height;
        mData[10] = 0.0f;
        mData[11] = 0.0f;
        mData[12] = width;
        mData[13] = height;
        mData[14] = 0.0f;
        mData[15] = 0.0f;
        
        // Insert into buffer.
        mBufferPos = Drawable.AllocateMemory(16);
        mBuffer.position(mBufferPos);
        mBuffer.put(mData, 0, 16);
        // The offset in floats is converted to a vertex index (4 floats per vertex).
        mBufferPos >>= 2;
    }
    
    @Override
    public final void destroy()
    {
        Drawable.FreeMemory(mBufferPos << 2);
    }
    
    /**
     * Gets rectangle draw anchor x.
     * 
     * @return Rectangle draw anchor x.
     */
    public final int getAnchorX()
    {
        return -mAnchorX;
    }
    
    /**
     * Gets rectangle draw anchor y.
     * 
     * @return Rectangle draw anchor y.
     */
    public final int getAnchorY()
    {
        return -mAnchorY;
    }
    
    /**
     * Sets rectangle draw anchor.
     * 
     * @param anchorX Rectangle draw anchor x.
     * @param anchorY Rectangle draw anchor y.
     */
    public final void setAnchor(int anchorX, int anchorY)
    {
        // The anchor is stored negated so drawIntoScene can translate by it directly; the getters
        // negate it back.
        mAnchorX = -anchorX;
        mAnchorY = -anchorY;
    }
    
    /**
     * Gets rectangle draw width.
     * 
     * @return Rectangle draw width.
     */
    public final int getWidth()
    {
        return mWidth;
    }
    
    /**
     * Gets rectangle draw height.
     * 
     * @return Rectangle draw height.
     */
    public final int getHeight()
    {
        return mHeight;
    }
    
    @Override
    public final void draw(RefSystem2D refSys, GL10 gl)
    {
        // Do nothing.
    }
    
    @Override
    public final void drawIntoScene(RefSystem2D refSys, GL10 gl)
    {
        gl.glPushMatrix();
        if (refSys != null)
        {
            gl.glRotatef(refSys.rot, 0.0f, 0.0f, 1.0f);
            gl.glTranslatef(refSys.x, refSys.y, 0.0f);
        }
        // The anchor translation comes after refSys, so the anchor is applied in the rotated local
        // frame.
        gl.glTranslatef(mAnchorX, mAnchorY, 0.0f);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, mBufferPos, 4);
        gl.glPopMatrix();
    }

    @Override
    public final int getTransparencyType()
    {
        // Opaque colors need no blending, otherwise full transparency.
        return (Color.GetAlpha(mColor) == 255) ? Sprite.TRANSP_OPAQUE : Sprite.TRANSP_TRANSLUCID;
    }
    
    @Override
    public final int getTextureCount()
    {
        return 0;
    }
    
    @Override
    public final int getTextureId()
    {
        return -1;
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
}
