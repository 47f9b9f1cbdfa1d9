/*
 * Holds non-null objects in a last-in first-out stack built from reusable nodes. push adds at the
 * top and pop removes from the top, and freed nodes return to a spare chain for the next push. The
 * spare chain starts with capacity nodes and grows by aditionalCapacity each time it runs out,
 * which throws if that value is not positive. Its Iterator walks from the most recently pushed
 * object down.
 */
package com.mivirix.util;

public final class Pool<T> {

    //           ###########
    //############   CONST   ###############################################
    //           ###########

    public static final int DEFAULT_CAPACITY = 10;
    public static final int DEFAULT_ADITIONAL_CAPACITY = 10;


    //                          ########
    //###########################   INTEFACE   ############################
    //                          ########

    public Pool() {
        init(DEFAULT_CAPACITY, DEFAULT_ADITIONAL_CAPACITY);
    }

    public Pool(int capacity, int aditionalCapacity) {

        // Only capacity is checked. aditionalCapacity is kept as given and matters only once the
        // spare nodes run out.
        if (capacity <= 0)
            throw new IllegalArgumentException("Pool: Invalid capacity argument");

        init(capacity, aditionalCapacity);
    }

    /**
     * Clears both chains and the counts. A later push grows the pool again, which fails when
     * aditionalCapacity is not positive.
     */
    public void destroy() {

        Node<T> tmp;
        Node<T> aux;

        aux = mFirstUnusedNode;
        while (aux != null) {
            tmp = aux;
            aux = aux.next;

            tmp.obj = null;
            tmp.previous = null;
            tmp.next = null;
        }
        mFirstUnusedNode = null;

        aux = mFirstUsedNode;
        while (aux != null) {
            tmp = aux;
            aux = aux.next;

            tmp.obj = null;
            tmp.previous = null;
            tmp.next = null;
        }
        mFirstUsedNode = null;
        mSize = 0;
        mCapacity = 0;
    }

    /**
     * Null is refused so that pop and the iterator can use null to mean empty or end. For example,
     * push(a) then push(b) leaves b on top, so pop() returns b.
     */
    public void push(T obj) {

        if (obj == null)
            throw new IllegalArgumentException("Pool: Invalid obj argument");

        Node<T> node = getUnusedNode();

        node.obj = obj;
        node.next = mFirstUsedNode; // may be null
        node.previous = null;

        if (mFirstUsedNode != null)
            mFirstUsedNode.previous = node;
        mFirstUsedNode = node;

        ++mSize;
    }

    /**
     * Returns null on an empty pool. The object is read before addUnusedNode, which clears the
     * node's obj field.
     */
    public T pop() {

        if (mFirstUsedNode == null)
            return null;

        final T obj = mFirstUsedNode.obj;
        Node<T> aux = mFirstUsedNode;

        if (mFirstUsedNode.next != null)
            mFirstUsedNode.next.previous = null;
        mFirstUsedNode = mFirstUsedNode.next; // may be null

        --mSize;

        addUnusedNode(aux);

        return obj;
    }

    public int size() {
        return mSize;
    }

    /**
     * Counts allocated nodes, used and spare. It only goes down in destroy, which sets it to 0.
     */
    public int capacity() {
        return mCapacity;
    }

    /**
     * Moves every used node to the spare chain, keeping capacity and the nodes themselves for
     * reuse.
     */
    public void clear() {

        Node<T> aux = mFirstUsedNode;
        while (aux != null) {
            final Node<T> tmp = aux;
            aux = aux.next;

            addUnusedNode(tmp);
        }

        mFirstUsedNode = null;
        mSize = 0;
    }


    //           ##########
    //###########   UTILS   ###################################################
    //           ##########

    private void init(int capacity, int aditionalCapacity) {

        mCapacity = capacity;
        mAditionalCapacity = aditionalCapacity;
        mSize = 0;
        mFirstUsedNode = null;
        mFirstUnusedNode = null;

        allocateAditionalNodes(mCapacity);
    }

    private void allocateAditionalNodes(int numNodes) {

        if (numNodes <= 0)
            throw new IndexOutOfBoundsException("List: No more elements can be stored in the list");

        for (int i = 0; i < numNodes; ++i) {
            Node<T> aux = new Node<T>();
            addUnusedNode(aux);
        }
    }

    /**
     * Grows the spare chain by aditionalCapacity when it is empty, then detaches its head. push
     * overwrites both links of the returned node.
     */
    private Node<T> getUnusedNode() {

        if (mFirstUnusedNode == null) {
            allocateAditionalNodes(mAditionalCapacity);
            mCapacity += mAditionalCapacity;
        }

        Node<T> node = mFirstUnusedNode;

        if (mFirstUnusedNode.next != null)
            mFirstUnusedNode.next.previous = null;
        mFirstUnusedNode = mFirstUnusedNode.next; // may be null

        return node;
    }

    /**
     * The freed node goes to the front, so it is the first one handed out again. Its obj is nulled
     * so the pool no longer refers to the popped object.
     */
    private void addUnusedNode(Node<T> node) {

        node.previous = null;
        node.next = mFirstUnusedNode; // may be null
        if (mFirstUnusedNode != null)
            mFirstUnusedNode.previous = node;
        mFirstUnusedNode = node;
        node.obj = null;
    }


    //      ##########
    //######   DATA   ###################################################
    //      ##########

    private Node<T> mFirstUsedNode;
    private Node<T> mFirstUnusedNode;
    private int mSize;
    private int mCapacity;
    private int mAditionalCapacity;


    //    ###################
    //####   INNER CLASSES   ###########################################
    //    ###################

    private static final class Node<T> {
        public T obj;
        public Node<T> previous;
        public Node<T> next;
    }

    /**
     * Walks from the top of the stack as it was at creation and returns null after the last
     * object. first() restarts at the current top.
     */
    public final class Iterator {
        public void destroy() {
            mCurrentNode = null;
        }

        public T first() {
            mCurrentNode = mFirstUsedNode;
            return next();
        }

        public T next() {
            if (mCurrentNode == null)
                return null;

            final T obj = mCurrentNode.obj;
            mCurrentNode = mCurrentNode.next; // may be null
            return obj;
        }

        private Node<T> mCurrentNode = mFirstUsedNode;
    }
}
