package com.mivirix.graphics;

import com.mivirix.math.RefSystem2D;
import com.mivirix.util.PooledDoubleLinkedList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Base draw object.
 */
public abstract class Drawable
{
    /** Vertexes-UVs buffer size in bytes. */
    private static final int BUFFER_SIZE = 128 * 1024;
    
    /**
     * Describes one allocated range of the shared buffer, measured in floats.
     */
    private static final class Block
    {
        /** Block start. */
        public int start;
        
        /** Block size. */
        public int length;
    }
    
    /**
     * The list is kept sorted by start, because AllocateMemory inserts each new block in address
     * order.
     */
    private final static class BlockList extends PooledDoubleLinkedList<Block>
    {
        public BlockList()
        {
            super(100, 50, null);
        }
        
        @Override
        protected Block createElement(Object elementContext)
        {
            return new Block();
        }

        @Override
        protected void clearElement(Block elem, Object elementContext)
        {
            // Nothing.
        }

        @Override
        protected void destroyElement(Block elem, Object elementContext)
        {
            // Nothing.
        }
    }
    
    /** Occupied buffer blocks. */
    private static final BlockList mBlockList;
    
    /** Occupied buffer blocks iterator. */
    private static final BlockList.Iterator mIterator;

    /** Vertexes-UVs buffer. */
    protected static final FloatBuffer mBuffer;
    
    /** Vertexes-UVs data. */
    protected static final float[] mData;
    
    // Static initialization.
    static
    {
        mBlockList = new BlockList();
        mIterator = mBlockList.new Iterator();
        // A direct buffer in native byte order is needed so OpenGL can read the vertex data.
        mBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // This is scratch space that is shared by all instances; it is only valid until the next
        // put().
        mData = new float[24];
    }
    
    /**
     * Sets vertexes-UVs arrays into OpenGL accordingly.
     */
    public static final void SetArrays(GL10 gl)
    {
        mBuffer.position(0);
        // The stride is 16 bytes (4 floats): x and y come first, then s and t start 2 floats in.
        gl.glVertexPointer(2, GL10.GL_FLOAT, 16, mBuffer);
        mBuffer.position(2);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 16, mBuffer);
        mBuffer.position(0);
    }
    
    /**
     * Allocates block of memory needed by any derived class.
     * 
     * @param size Block size in buffer elements.
     * 
     * @return Allocated block position.
     * 
     * @throws OutOfMemoryError if memory cannot be allocated for the required size requested.
     */
    protected static final int AllocateMemory(int size)
    {
        int ptr = 0;
        BlockList.Iterator it = mIterator;
        Block block = it.first();
        while (block != null)
        {
            // First fit: this checks the gap between the previous block's end and this block's
            // start.
            if ((block.start - ptr) >= size)
            {
                // Insert new block.
                block = it.insert();
                block.start = ptr;
                block.length = size;
                return ptr;
            }
            else
            {
                ptr = block.start + block.length;
            }
            block = it.next();
        }
        // BUFFER_SIZE is in bytes, while ptr and size count floats (4 bytes each).
        if (ptr + size > (BUFFER_SIZE >> 2))
        {
            throw new OutOfMemoryError("Drawable: Cannot allocate requested memory buffer");
        }
        block = mBlockList.push_back();
        block.start = ptr;
        block.length = size;
        return ptr;
    }
    
    /**
     * Frees previously allocated block of memory.
     * 
     * @param ptr Block start position.
     * 
     * @throws IllegalArgumentException if invalid ptr argument.
     */
    protected static final void FreeMemory(int ptr)
    {
        BlockList.Iterator it = mIterator;
        Block block = it.first();
        while (block != null)
        {
            // Only the exact start of a block is accepted; an offset inside a block is rejected.
            if (block.start == ptr)
            {
                // Remove requested block.
                it.remove();
                return;
            }
            block = it.next();
        }
        throw new IllegalArgumentException("Drawable: Invalid ptr argument");
    }
    
    /**
     * Destructor.
     */
    public abstract void destroy();
    
    /**
     * Draws the object.
     * 
     * @param refSys Reference system (if null, no translation is applied, in handled coordinates).
     * @param gl GL object.
     */
    public abstract void draw(RefSystem2D refSys, GL10 gl);
    
    /**
     * Draws the object into a scene.
     * 
     * @param refSys Reference system (if null, no translation is applied, in handled coordinates).
     * @param gl Current GL object.
     */
    public abstract void drawIntoScene(RefSystem2D refSys, GL10 gl);
    
    /**
     * Gets object transparency type.
     * 
     * @return Object transparency type.
     */
    public abstract int getTransparencyType();
    
    /**
     * Gets current texture count.
     * 
     * @return Texture count.
     */
    public abstract int getTextureCount();
    
    /**
     * Gets current object texture id.
     * 
     * @return Texture id.
     */
    public abstract int getTextureId();
    
    /**
     * Gets current object blend color.
     * 
     * @return ARGB blend color.
     */
    public abstract int getColor();
    
    /**
     * Sets current object blend color.
     * 
     * @param color ARGB blend color.
     */
    public abstract void setColor(int color);
}
