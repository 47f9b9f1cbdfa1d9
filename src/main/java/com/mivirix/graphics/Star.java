/*
 * Builds a flat star with numVerts points around the origin and draws it untextured and opaque.
 * The constructor computes outer and inner ring points at equal angles, then writes six vertices
 * per point into the shared Drawable buffer: one triangle for the spike and one slice of the inner
 * polygon. Because a Star reports no textures and an opaque type, Scene draws it in the unblended
 * pass with texturing off.
 */
package com.mivirix.graphics;

import com.mivirix.math.RefSystem2D;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;

public final class Star extends Drawable 
{
    private int mBufferPos;
    private int mColor;
    private int mNumVerts;

    public Star(int radiusExt, int radiusInt, int numVerts) 
    {
        // Fewer than 4 points is rejected.
        if(numVerts < 4) 
        {
            throw new IllegalArgumentException("Star: Invalid " +
                    "numVerts argument");
        }
        
        float[] cosExtRadius = new float[numVerts];
        float[] sinExtRadius = new float[numVerts];
        float[] cosIntRadius = new float[numVerts];
        float[] sinIntRadius = new float[numVerts];

        // Predefine cosine and sine arrays
        int vert = 0;
        float angleDegrees;
        float angleRad;
        while(vert < numVerts) 
        {
            // Angles step evenly. With numVerts = 4 they are 0, 90, 180 and 270 degrees, and both
            // rings use the same angles.
            angleDegrees = (float) (360 * vert) / numVerts;
            angleRad = com.mivirix.math.Math.DEG2RAD * angleDegrees;
            
            float angleCos = (float)Math.cos(angleRad);
            float angleSin = (float)Math.sin(angleRad);
            
            cosExtRadius[vert] = radiusExt * angleCos;
            sinExtRadius[vert] = radiusExt * angleSin;
            cosIntRadius[vert] = radiusInt * angleCos;
            sinIntRadius[vert] = radiusInt * angleSin;
       
            vert++;
        }

        // Each star point is drawn as two triangles (6 vertexes): 
        // the point itself and a slice of the inner polygon
        
        mBufferPos = AllocateMemory(6 * 4 * numVerts);
        ((Buffer)mBuffer).position(mBufferPos);

        // The texture coordinate slots of all six vertices are zeroed once and never rewritten,
        // since only the position slots change for each point.
        mData[2] = 0.0F; mData[3] = 0.0F;
        mData[6] = 0.0F; mData[7] = 0.0F;
        mData[10] = 0.0F; mData[11] = 0.0F;
        mData[14] = 0.0F; mData[15] = 0.0F;
        mData[18] = 0.0F; mData[19] = 0.0F;
        mData[22] = 0.0F; mData[23] = 0.0F; 
        
        // Fill vertexes of the star
        int vi = 0;
        while(vi < numVerts) 
        {
            mData[0] = cosExtRadius[vi];
            mData[1] = sinExtRadius[vi];
            // Spike triangle: outer point vi and the inner points on either side of it. Adding
            // numVerts keeps the index non-negative, so for numVerts = 5 and vi = 0 the neighbours
            // are inner points 1 and 4.
            mData[4] = cosIntRadius[(vi + numVerts + 1) % numVerts];
            mData[5] = sinIntRadius[(vi + numVerts + 1) % numVerts];
            mData[8] = cosIntRadius[(vi + numVerts - 1) % numVerts];
            mData[9] = sinIntRadius[(vi + numVerts - 1) % numVerts];
            
            // Inner-polygon slice, drawn as a fan from inner point 0. For vi = 0 and vi = numVerts
            // - 1 the slice repeats that point and has no area.
            mData[12] = cosIntRadius[0];
            mData[13] = sinIntRadius[0];
            
            mData[16] = cosIntRadius[vi % numVerts];
            mData[17] = sinIntRadius[vi % numVerts];
            mData[20] = cosIntRadius[(vi + 1) % numVerts];                    
            mData[21] = sinIntRadius[(vi + 1) % numVerts];                    
            
            mBuffer.put(mData, 0, 24);
            
            vi += 1;
        }

        mColor = 0xffffffff;
        // This counts vertices, not points: 5 points give 30 vertices from 120 floats.
        mNumVerts = 6 * numVerts;
        
        // Converts the float offset into a first-vertex index, since each vertex spans 4 floats.
        mBufferPos = mBufferPos >> 2;
    }
    
    public void destroy() 
    {
        FreeMemory(mBufferPos << 2);
    }

    public void draw(RefSystem2D refSys, GL10 gl) 
    {
        // Do nothing
    }

    public void drawIntoScene(RefSystem2D refSys, GL10 gl) 
    {
        if(refSys != null) 
        {
            // The matrix is pushed only when there is a reference system to apply. Otherwise the
            // star draws in the layer's current matrix.
            gl.glPushMatrix();
            gl.glRotatef(refSys.rot, 0.0F, 0.0F, 1.0F);
            gl.glTranslatef(refSys.x, refSys.y, 0);
            gl.glDrawArrays(GL10.GL_TRIANGLES, mBufferPos, mNumVerts);
            gl.glPopMatrix();
        } 
        else 
        {
            gl.glDrawArrays(GL10.GL_TRIANGLES, mBufferPos, mNumVerts);
        }            
    }

    public int getTransparencyType() 
    {
        // Always opaque
        return(Sprite.TRANSP_OPAQUE);
    }

    public int getTextureCount() 
    {
        return(0);
    }

    public int getTextureId() 
    {
        return(-1);
    }

    public int getColor() 
    {
        return(mColor);
    }

    public void setColor(int color) 
    {
        // Only full alpha is accepted, which matches the opaque type that keeps stars out of
        // Scene's blended pass.
        if(Color.GetAlpha(color) != 255) 
            throw new IllegalArgumentException("Star: Invalid color argument");
        
        mColor = color;
    }
}
