package com.mivirix.graphics;

import com.mivirix.math.RefSystem2D;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws drawables in ten layers, each a doubly linked list of pooled nodes. In each list the
 * unblended nodes come first and the blended ones follow. Layer 0 is drawn nearest the viewer and
 * layer 9 farthest.
 */
public final class Scene 
{
    public static final int LAYER_OVERLAY = 0;
    public static final int LAYER_1 = 1;
    public static final int LAYER_2 = 2;
    public static final int LAYER_3 = 3;
    public static final int LAYER_4 = 4;
    public static final int LAYER_5 = 5;
    public static final int LAYER_6 = 6;
    public static final int LAYER_7 = 7;
    public static final int LAYER_8 = 8;
    public static final int LAYER_UNDERLAY = 9;
    public static final int LAYER_COUNT = 10;
    
    // Separation between layers on the z coordinate
    private static final float LAYER_Z_SEPARATION = 0.01f;
    
    //  were we keep preallocated unused nodes
    private Node mUnusedNodes;
    
    // Number of nodes to allocate when no unused node is left
    private int mAditionalCapacity;
    
    // Arrays with the first node for each layer 
    private Node[] mUsedNodes;
    
    // Array with the last unblended drawables of each layer 
    private Node[] mLastUnblendedNode;
    
    // Array with the reference system to apply before drawing each layer 
    private RefSystem2D[] mLayerRefSystem;
    
    
    /**
     * Constructs an empty scene with an initial capacity of 100 nodes, 
     * growing by 20 nodes each time it runs out of nodes.
     */
    public Scene() 
    {
        // Pool of 100 nodes; 20 more are allocated each time the pool runs dry.
        init(100, 20);
    }

    /**
     * Constructs an empty scene with the given capacity.
     * @param initialCapacity Initial capacity.
     * @param aditionalCapacity Nodes to allocate each time the scene runs 
     * out of nodes.
     */
    public Scene(int initialCapacity, int aditionalCapacity) 
    {
        init(initialCapacity, aditionalCapacity);
    }
    
    /**
     * An initial capacity of zero is allowed; the first add then allocates from the growth amount,
     * which must be positive so the pool can always grow.
     */
    public void init(int initialCapacity, int aditionalCapacity) 
    {
        if(initialCapacity < 0 || aditionalCapacity <= 0)
            throw new IllegalArgumentException("Scene: Invalid initial or " +
                    "aditional capacity");
        
        mAditionalCapacity = aditionalCapacity;
        
        // Allocate capacity nodes
        mUnusedNodes = null;
        // Must run after mAditionalCapacity is set and before any add. Any nodes left in the
        // previous lists are dropped, not recycled.
        allocateAditionalNodes(initialCapacity);
        
        // Create arrays for the layers
        mUsedNodes = new Node[LAYER_COUNT];
        mLastUnblendedNode = new Node[LAYER_COUNT];
        for(int i = 0; i < LAYER_COUNT; i++)
        {
            mUsedNodes[i] = null;
            mLastUnblendedNode[i] = null;
        }
        
        // All entries start null, meaning a layer is drawn with no extra transform.
        mLayerRefSystem = new RefSystem2D[LAYER_COUNT];
    }
    
    /**
     * Destroys this scene releasing all its nodes
     */
    public void destroy() 
    {
        mUnusedNodes = null;
        mUsedNodes = null;
        mLastUnblendedNode = null;
        mLayerRefSystem = null;
    }
    
    /** 
     * Returns a given layer reference system 
     * @param layer used layer
     * @return layer reference system
     */
    public RefSystem2D getLayerRefSystem(int layer) 
    {
        // Out-of-range layers give null instead of throwing.
        return ((layer >= 0) && (layer <= LAYER_UNDERLAY)) ?
                mLayerRefSystem[layer] : null;
    }
    
    /** 
     * Sets a given layer reference system 
     * @param layer used layer
     * @param refSys reference system
     */
    public void setLayerRefSystem(int layer, RefSystem2D refSys) 
    {
        // Out-of-range layers are silently ignored.
        if((layer >= 0) && (layer <= LAYER_UNDERLAY))
            mLayerRefSystem[layer] = refSys;
    }
    
    /**
     * Sets the default OpenGL state for drawing a the scene
     * @param gl OpenGL device object
     */
    public static void SetDefaultDrawingState(GL10 gl)
    {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_ALPHA_TEST);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        // LEQUAL lets a layer draw over nodes already drawn at the same depth in that layer.
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        
        // Must be called before draw so that vertex data comes from the shared Drawable buffer.
        Drawable.SetArrays(gl);
    }
    
    /**
     * Draws all the non-blended nodes of the layers. Then draws all the 
     * blended nodes. 
     */
    public void draw(RefSystem2D refSys, GL10 gl, boolean clearColorBuffer) 
    {
        gl.glDepthMask(true);

        // Clear depth buffer, and color buffer when asked
        gl.glClear(clearColorBuffer ? (GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT)
                : GL10.GL_DEPTH_BUFFER_BIT);
        
        // Set spatial view
        gl.glLoadIdentity();
                
        // Starts one separation forward, so the first per-layer step below puts layer 0 at z = 0.
        gl.glTranslatef(0.0F, 480.0F, LAYER_Z_SEPARATION);
        // The translate and flip give a y-down view with its origin 480 units up, so y = 0 is at
        // the top.
        gl.glScalef(1.0F, -1.0F, 1.0F);
        if(refSys != null) 
        {
            // The scene rotation is applied before the translation, so refSys.x and refSys.y are
            // in rotated axes.
            gl.glRotatef(refSys.rot, 0.0F, 0.0F, 1.0F);
            gl.glTranslatef(refSys.x, refSys.y, 0);
        }
        
        // Set initial state
        boolean currentTexStateEnabled = true;
        // The pass starts with a known state (texturing on, texture 0, white, REPLACE, no
        // blending). From here, state changes only when a node needs a different value.
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        int currentTexEnvMode = GL10.GL_REPLACE;
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, 
                currentTexEnvMode);
        
        int currentTexture = 0;
        int prevTexture = 0;
        gl.glBindTexture(GL10.GL_TEXTURE_2D, currentTexture);
        
        int prevColor = 0xffffffff;
        gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        
        // Opaque nodes are drawn first with depth writes on, so blended nodes later blend over
        // what is already in the depth buffer.
        gl.glDisable(GL10.GL_BLEND);
        
        // Draw the unblended nodes of every layer
        int currentColor;
        // Opaque pass, front to back. After layer i the z offset is -0.01 * i, so layer 9 ends at
        // -0.09.
        for(int i = 0; i < LAYER_COUNT; i++) 
        {
            gl.glTranslatef(0.0F, 0.0F, -LAYER_Z_SEPARATION);
            
            Node firstNode = null;
            Node lastNode = null;
            // With no unblended node, both ends stay null and the layer is skipped in this pass.
            if(mLastUnblendedNode[i] != null) 
            {
                //Last node not to be alpha drawn 
                firstNode = mUsedNodes[i];
                // Stops at the first blended node, or at the end of the list.
                lastNode = mLastUnblendedNode[i].next;
            } 
            
            // Layer transformations
            RefSystem2D layerRefSys = mLayerRefSystem[i];
            if(layerRefSys != null) 
            {
                gl.glPushMatrix();
                gl.glRotatef(layerRefSys.rot, 0.0F, 0.0F, 1.0F);
                gl.glTranslatef(layerRefSys.x, layerRefSys.y, 0);
            }
            
            // Draw all the un- blended nodes on the layer
            for(Node node = firstNode; node != lastNode; 
                    node = node.next) 
            {
                //Don't draw this node
                if(node.visible < 0)
                    continue;
                
                // Check if needed to activate texture mapping 
                if(node.drawable.getTextureCount() > 0) 
                {
                    if(!currentTexStateEnabled) 
                    {
                        currentTexStateEnabled = true;
                        gl.glEnable(GL10.GL_TEXTURE_2D);
                        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    }
                    
                    // Set texture id
                    currentTexture = node.drawable.getTextureId();
                    // Rebinding is skipped when the id matches the last bound one. Texture 0 was
                    // bound at the start, so an id of 0 never rebinds.
                    if(currentTexture != prevTexture)   
                    {
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, currentTexture);
                        prevTexture = currentTexture;
                    }
                } 
                else 
                {
                    // Must disable texture mapping
                    if(currentTexStateEnabled)   
                    {
                        currentTexStateEnabled = false;
                        gl.glDisable(GL10.GL_TEXTURE_2D);
                        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    } 
                }
                
                // Set color
                currentColor = node.drawable.getColor();
                if(currentColor != prevColor) 
                {
                    gl.glColor4f(
                            Color.GetNormalizedRed(currentColor), 
                            Color.GetNormalizedGreen(currentColor),
                            Color.GetNormalizedBlue(currentColor), 
                            Color.GetNormalizedAlpha(currentColor));
                    prevColor = currentColor;
                }
                
                // Set texture mapping mode
                if(currentColor == 0xffffffff) 
                {
                    if(currentTexEnvMode != GL10.GL_REPLACE) 
                    {
                        currentTexEnvMode = GL10.GL_REPLACE;
                        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, 
                                GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
                    }
                } 
                else 
                {
                    if(currentTexEnvMode != GL10.GL_MODULATE) 
                    {
                        currentTexEnvMode = GL10.GL_MODULATE;
                        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, 
                                GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
                    }
                }
                
                // Draw
                node.drawable.drawIntoScene(node.refSys, gl);
            }
            
            // Restore layer transformations 
            if(layerRefSys != null)
                gl.glPopMatrix();
        }
        
        // Blended nodes still test depth against opaque ones but don't write it, so they cannot
        // hide each other.
        gl.glDepthMask(false);
        
        //Enable blending for drawing the transparent objects
        gl.glEnable(GL10.GL_BLEND);
        
        // Draw all the blended nodes on the layers
        for(int i = LAYER_UNDERLAY; i >= LAYER_OVERLAY; i--) 
        {
            Node firstNode = null;
            Node lastNode = null;
            // lastNode stays null here, since blended nodes run to the end of the list.
            if(mLastUnblendedNode[i] != null) 
            {
                // Last node not to be alpha drawn 
                firstNode = mLastUnblendedNode[i].next;
            } 
            else 
            {
                // Draw the entire layer
                firstNode = mUsedNodes[i];
            }
            
            // Layer transformations
            RefSystem2D layerRefSys = mLayerRefSystem[i];
            
            if(layerRefSys != null)
            {
                gl.glPushMatrix();
                gl.glRotatef(layerRefSys.rot, 0.0F, 0.0F, 1.0F);
                gl.glTranslatef(layerRefSys.x, layerRefSys.y, 0);
            }
            
            // Draw all the blended nodes on this layer
            for(Node node = firstNode; node != lastNode; node = node.next) 
            {
                //Don't draw this node
                if(node.visible < 0)
                    continue;
                
                // Check if need to activate texture mapping 
                if(node.drawable.getTextureCount() > 0) 
                {
                    if(!currentTexStateEnabled) 
                    {
                        currentTexStateEnabled = true;
                        gl.glEnable(GL10.GL_TEXTURE_2D);
                        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    }
                    
                    // Set texture id
                    currentTexture = node.drawable.getTextureId();
                    if(currentTexture != prevTexture) 
                    {
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, currentTexture);
                        prevTexture = currentTexture;
                    }
                } 
                else
                { 
                    //Must disable texture mapping
                    if(currentTexStateEnabled)   
                    {
                        currentTexStateEnabled = false;
                        gl.glDisable(GL10.GL_TEXTURE_2D);
                        gl.glDisableClientState(
                                GL10.GL_TEXTURE_COORD_ARRAY);
                    } 
                }
                
                // Set color
                currentColor = node.drawable.getColor();
                if(currentColor != prevColor)   
                {
                    gl.glColor4f(
                            Color.GetNormalizedRed(currentColor), 
                            Color.GetNormalizedGreen(currentColor),
                            Color.GetNormalizedBlue(currentColor), 
                            Color.GetNormalizedAlpha(currentColor));
                    prevColor = currentColor;
                }
                
                // Set texture mapping mode
                if(currentColor == 0xffffffff)
                {
                    if(currentTexEnvMode != GL10.GL_REPLACE) 
                    {
                        currentTexEnvMode = GL10.GL_REPLACE;
                        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, 
                                GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
                    }
                } 
                else 
                {
                    if(currentTexEnvMode != GL10.GL_MODULATE) 
                    {
                        currentTexEnvMode = GL10.GL_MODULATE;
                        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, 
                                GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
                    }
                }
                
                // Draw
                node.drawable.drawIntoScene(node.refSys, gl);
            }
            
            // Restore layer transformations 
            if(layerRefSys != null)
                gl.glPopMatrix();
            
            // Must come after the pop, so that the z step is applied to the scene transform.
            gl.glTranslatef(0.0F, 0.0F, LAYER_Z_SEPARATION);
        }
    }
    
    /**
     * Inserts a Drawable object in the Scene. The insertion is dependant on 
     * the transparency mode. Returns the Node created to be inserted 
     * on the array.
     * @param drawable The Drawable to draw 
     * @param refSys Reference system for drawing the Drawable
     * @param layer Layer from 0 to 9 on which to draw
     * @return Node object with the inserted drawable.
     */
    public Node add(Drawable drawable, RefSystem2D refSys, int layer) 
    {
        if((layer < 0) || (layer > LAYER_UNDERLAY)) 
        {
            throw new IllegalArgumentException("Scene: Invalid layer");
        }
        
        if(drawable == null) 
        {
            throw new IllegalArgumentException("Scene: Invalid drawable");
        }
        
        // May grow the pool by mAditionalCapacity nodes.
        Node node = getUnusedNode();
        node.drawable = drawable;
        node.refSys = refSys;
        node.layer = layer;
        // Visible with a counter of 0; a single hide makes it invisible.
        node.visible = 0;
        
        // Transparency type 0 is opaque
        return (drawable.getTransparencyType() != Sprite.TRANSP_OPAQUE) ?
                addBlended(node, layer) : addUnblended(node, layer);
    }

    /**
     * Removes a Drawable object from the Scene.
     * @param drawable The Drawable to remove 
     * @param refSys Reference system the Drawable was added with
     * @param layer Layer from 0 to 9 on which it was added
     * @return True if was removed ok, or false in another case
     */
    public boolean remove(Drawable drawable, RefSystem2D refSys, int layer) 
    {
        // Matches on identity of both drawable and refSys, and removes only the first match.
        // Returns false if nothing matched.
        if((layer < 0) || (layer > LAYER_UNDERLAY)) 
            throw new IllegalArgumentException("Scene: Invalid layer");
        
        if(drawable == null)
            throw new IllegalArgumentException("Scene: Invalid drawable");
        
        boolean wasRemoved = false;
        Node node = mUsedNodes[layer];
        while(node != null) 
        {
            if((node.drawable == drawable) && (node.refSys == refSys)) 
            {
                // Drawable object found
                wasRemoved = true;
                
                // Unlinks the node, moving the layer head when it was first.
                if(node.previous != null)
                    node.previous.next = node.next;
                else
                    mUsedNodes[layer] = node.next;
                if(node.next != null)
                    node.next.previous = node.previous;
                
                // The node before the last unblended node is itself unblended. It becomes the new
                // boundary, or null once none remain.
                if(node == mLastUnblendedNode[layer])
                    mLastUnblendedNode[layer] = 
                            node.previous;

                // Returns the node to the pool, which sets its layer to -1.
                setUnusedNode(node);
                break;
            }
            
            node = node.next;
        }
        
        return wasRemoved; 
    }

    /**
     * Removes a Node object from the Scene. An exception is thrown if the 
     * Node is null or has already been removed.
     * @param node Node object to remove
     * @return True if was removed ok
     */
    public boolean remove(Node node) 
    {
        if(node == null) 
            throw new IllegalArgumentException("Scene: Invalid Node object");
        
        // Recycled nodes carry layer -1, so removing the same node twice throws here.
        int layer = node.layer;
        
        if((layer < 0) || (layer > LAYER_UNDERLAY)) 
            throw new IllegalStateException("Scene: Node already removed");
        
        // Same unlink and boundary update as the drawable-based remove.
        if(node.previous != null)
            node.previous.next = node.next;
        else
            mUsedNodes[layer] = node.next;
        if(node.next != null)
            node.next.previous = node.previous;
        
        if(node == mLastUnblendedNode[layer])
            mLastUnblendedNode[layer] = node.previous;
        
        setUnusedNode(node);
        
        return true;
    }
    
    /**
     * Adds a blended drawable to a scene by inserting the given node 
     * into the given layer. The node is added right after the last drawable
     * added un-blended or at the begining if no un-blended drawable has been
     * inserted so far
     */
    private Node addBlended(Node node, int layer) 
    {
        // With no unblended node, the blended section is the whole list, so the node becomes the
        // new head.
        if(mLastUnblendedNode[layer] == null) 
        {
            // Add node to the begining of the list
            node.previous = null;
            node.next = mUsedNodes[layer];
            
            if(mUsedNodes[layer] != null)
                mUsedNodes[layer].previous = node;
            
            mUsedNodes[layer] = node;
        } 
        else 
        {
            // Add node after the last not blended node 
            node.previous = mLastUnblendedNode[layer];
            // Inserted right after the boundary, so the newest blended node is drawn first in its
            // layer.
            node.next = mLastUnblendedNode[layer].next;
            
            if(mLastUnblendedNode[layer].next != null)
                mLastUnblendedNode[layer].next.previous = node;
            
            mLastUnblendedNode[layer].next = node;
        }
        
        return node;
    }
    
    /**
     * Adds an opaque drawable to a scene by inserting the given node 
     * into the given layer. 
     * If no un-blended nodes are inserted on the layer the last unblended 
     * node field mLastUnblendedNode points to it 
     */
    private Node addUnblended(Node node, int layer) 
    {
        // Add node to the begining of the list
        node.previous = null;
        // Unblended nodes are prepended, so the first one ever added stays last in the unblended
        // section.
        node.next = mUsedNodes[layer];

        if(mUsedNodes[layer] != null)
            mUsedNodes[layer].previous = node;
        
        // Only the first unblended node in an empty section sets the boundary; later ones go in
        // front of it.
        if(mLastUnblendedNode[layer] == null)
            mLastUnblendedNode[layer] = node;
        
        mUsedNodes[layer] = node;
        
        return node;
    }
    
    /**
     * Allocates more memory for nodes.
     */
    private void allocateAditionalNodes(int numNodes) 
    {
        // Nodes are pushed onto the front of the pool list.
        for(int i = 0; i < numNodes; i++) 
        {
            setUnusedNode(new Node());
        }
    }
    
     /**
     * Gets the Node from the recicle list, allocating more nodes if none is
     * available
     */
    private Node getUnusedNode() 
    {
        // Grows the pool only when empty, so mUnusedNodes is non-null below.
        if(mUnusedNodes == null)
            allocateAditionalNodes(mAditionalCapacity);
        
        Node node = mUnusedNodes;
        
        // The taken node keeps its stale next link, which the caller overwrites on insertion.
        if(mUnusedNodes.next != null)
            mUnusedNodes.next.previous = null;
        
        mUnusedNodes = mUnusedNodes.next;
        
        return node;
    }
    
    private void setUnusedNode(Node node) 
    {
        node.previous = null;
        node.next = mUnusedNodes;
        
        if(mUnusedNodes != null)
            mUnusedNodes.previous = node;
        
        mUnusedNodes = node;        
        
        node.drawable = null;
        node.refSys = null;
        // Layer -1 and visible -1 mark the node as pooled. remove(Node) relies on this layer value
        // to detect reuse.
        node.layer = -1;
        node.visible = -1;
    }
    
    /**
     * Entry of a layer's node list, wrapping a drawable and its reference 
     * system.
     */
    public static final class Node 
    {
        private Drawable drawable;
        private RefSystem2D refSys;
        private Node previous;
        private Node next;
        private int layer;
        
        //Negative numbers means un-visible
        private int visible;
        
        /**
         * True while show calls have not been outnumbered by hide calls.
         */
        public boolean isVisible()
        {
            return(this.visible >= 0);
        }
        
        /**
         * Replaces the drawable without moving the node between the blended and unblended
         * sections.
         */
        public void setDrawable(Drawable drawable) 
        {
            if(drawable == null)
                throw new IllegalArgumentException("Scene.Node: " +
                        "Invalid drawable");
            
            this.drawable = drawable;
        }
        
        public Drawable getDrawable() 
        {
            return(this.drawable);
        }

        public void setRefSystem(RefSystem2D refSys) 
        {
            this.refSys = refSys;
        }

        public RefSystem2D getRefSystem() 
        {
            return(this.refSys);
        }

        public int getLayer() 
        {
            return(this.layer);
        }
        
        /**
         * Shows this drawable.<p>
         * Each time this method is called the object's visibility counter is incremented.
         * This counter is used to determine if the visibility has been desactivated multiple times.
         */
        public void show() 
        {
            // Each hide needs a matching show before the node is visible again.
            this.visible++;
        }
        
        
        /**
         * Hides this drawable.<p>
         * This method doesn't really removes the drawable, only disables it's render.
         * Each time this method is called the object's visibility counter is decreased.
         * This counter is used to determine if the visibility has been desactivated multiple times.
         */
        public void hide() 
        {
            this.visible--;
        }
    }
}
