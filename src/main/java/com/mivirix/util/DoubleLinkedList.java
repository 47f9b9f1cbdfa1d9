/*
 * Keeps a doubly linked sequence of non-null elements whose nodes come from a private free chain,
 * so adds and removals at either end or by index reuse node objects instead of allocating each
 * time. Construction fills the free chain with capacity nodes. getUnusedNode hands out the head of
 * that chain and addUnusedNode returns a node to it; when the chain runs dry it grows by the
 * additional capacity. The used chain is tracked by head, tail and mSize, which each mutator
 * updates together. Lookups compare by reference, and the two iterator classes walk the used chain
 * in either direction.
 */
package com.mivirix.util;

public final class DoubleLinkedList<T> {

    //           ###########
    //############   CONST   ###############################################
    //           ###########

    public static final int DEFAULT_CAPACITY = 10;
    public static final int DEFAULT_ADITIONAL_CAPACITY = 10;


    //                          ########
    //###########################   INTEFACE   ############################
    //                          ########

    public DoubleLinkedList() {
        init(DEFAULT_CAPACITY, DEFAULT_ADITIONAL_CAPACITY);
    }

    public DoubleLinkedList(int capacity, int aditionalCapacity) {

        // Capacity must be positive because init allocates that many nodes up front.
        // aditionalCapacity is not checked here, so zero or less is accepted and only fails later,
        // when the free chain empties and getUnusedNode tries to grow it.
        if (capacity <= 0)
            throw new IllegalArgumentException("List: Invalid capacity argument");

        init(capacity, aditionalCapacity);
    }

    /**
     * Unlinks and clears every node on both chains, so no node keeps another node or an element
     * reachable. A later push still works, because the empty free chain makes getUnusedNode
     * allocate aditionalCapacity fresh nodes.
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
        mLastUsedNode = null;
    }

    /**
     * Null is rejected because pop_back, pop_front, front, back and the iterators return null to
     * mean empty or end.
     */
    public void push_back(T obj) {

        if (obj == null)
            throw new IllegalArgumentException("List: Invalid obj argument");

        // The node still holds stale free-chain links, so both next and previous are overwritten
        // below.
        Node<T> node = getUnusedNode();

        node.obj = obj;
        node.next = null;
        node.previous = mLastUsedNode; // may be null

        if (mLastUsedNode != null)
            mLastUsedNode.next = node;
        mLastUsedNode = node;

        // This is true only when the list was empty, so the new node becomes both head and tail.
        if (mFirstUsedNode == null)
            mFirstUsedNode = node;

        ++mSize;
    }

    public void push_front(T obj) {

        if (obj == null)
            throw new IllegalArgumentException("List: Invalid obj argument");

        Node<T> node = getUnusedNode();

        node.obj = obj;
        node.next = mFirstUsedNode; // may be null
        node.previous = null;

        if (mFirstUsedNode != null)
            mFirstUsedNode.previous = node;
        mFirstUsedNode = node;

        if (mLastUsedNode == null)
            mLastUsedNode = node;

        ++mSize;
    }

    /**
     * Returns null on an empty list. The element is read before addUnusedNode, because that call
     * nulls the node's obj.
     */
    public T pop_back() {

        if (mLastUsedNode == null)
            return null;

        final T obj = mLastUsedNode.obj;
        Node<T> aux = mLastUsedNode;

        // With a single element there is no previous node, so the head must be cleared as well as
        // the tail.
        if (mLastUsedNode.previous != null)
            mLastUsedNode.previous.next = null;
        else
            mFirstUsedNode = null;
        mLastUsedNode = mLastUsedNode.previous; // may be null

        --mSize;

        addUnusedNode(aux);

        return obj;
    }

    public T pop_front() {

        if (mFirstUsedNode == null)
            return null;

        final T obj = mFirstUsedNode.obj;
        Node<T> aux = mFirstUsedNode;

        if (mFirstUsedNode.next != null)
            mFirstUsedNode.next.previous = null;
        else
            mLastUsedNode = null;
        mFirstUsedNode = mFirstUsedNode.next; // may be null

        --mSize;

        addUnusedNode(aux);

        return obj;
    }

    public T front() {
        return (mFirstUsedNode != null) ? mFirstUsedNode.obj : null;
    }

    public T back() {
        return (mLastUsedNode != null) ? mLastUsedNode.obj : null;
    }

    /**
     * Matches by reference (==), not equals(), so an equal but distinct object is not found.
     * Passing null finds nothing, since stored elements are never null.
     */
    public boolean contains(T obj) {
        Node<T> aux = mFirstUsedNode;
        while (aux != null) {
            if (aux.obj == obj)
                return true;
            aux = aux.next;
        }
        return false;
    }

    public int firstIndexOf(T obj) {
        int index = 0;
        Node<T> aux = mFirstUsedNode;
        while (aux != null) {
            if (aux.obj == obj)
                return index;
            aux = aux.next;
            ++index;
        }
        return -1;
    }

    /**
     * Counts down from mSize - 1 while walking back, so the returned index is measured from the
     * front, the same way as in firstIndexOf.
     */
    public int lastIndexOf(T obj) {
        int index = mSize - 1;
        Node<T> aux = mLastUsedNode;
        while (aux != null) {
            if (aux.obj == obj)
                return index;
            aux = aux.previous;
            --index;
        }
        return -1;
    }

    /**
     * Walks from whichever end is nearer. With mSize 5, mSize >> 1 is 2, so index 3 starts at the
     * tail (position 4) and index 2 starts at the head. A negative index takes the front walk and
     * an index of mSize or more takes the back walk; neither ever matches, so both end in the
     * exception.
     */
    public T elementAt(int index) {

        if (index > (mSize >> 1)) {
            int tmp = mSize - 1;
            Node<T> aux = mLastUsedNode;
            while (aux != null) {
                if (tmp == index)
                    return aux.obj;
                aux = aux.previous;
                --tmp;
            }
        } else {
            int tmp = 0;
            Node<T> aux = mFirstUsedNode;
            while (aux != null) {
                if (tmp == index)
                    return aux.obj;
                aux = aux.next;
                ++tmp;
            }
        }

        throw new IndexOutOfBoundsException("List: Invalid index argument");
    }

    /**
     * Finds the node the same way as elementAt, then splices it out by pointing each neighbour
     * past it, or by moving the head or tail when the node is at an end.
     */
    public T removeAt(int index) {

        Node<T> aux;

        boolean found = false;
        if (index > (mSize >> 1)) {
            int tmp = mSize - 1;
            aux = mLastUsedNode;
            while (aux != null) {
                if (tmp == index) {
                    found = true;
                    break;
                }
                aux = aux.previous;
                --tmp;
            }
        } else {
            int tmp = 0;
            aux = mFirstUsedNode;
            while (aux != null) {
                if (tmp == index) {
                    found = true;
                    break;
                }
                aux = aux.next;
                ++tmp;
            }
        }

        if (!found)
            throw new IndexOutOfBoundsException("List: Invalid index argument");

        if (aux.next != null)
            aux.next.previous = aux.previous; // may be null
        else
            mLastUsedNode = aux.previous; // may be null

        if (aux.previous != null)
            aux.previous.next = aux.next; // may be null
        else
            mFirstUsedNode = aux.next; // may be null

        // Read before addUnusedNode, which nulls the node's obj.
        final T obj = aux.obj;

        --mSize;

        addUnusedNode(aux);

        return obj;
    }

    public int size() {
        return mSize;
    }

    /**
     * Counts the nodes allocated so far, used and free. It grows in steps of aditionalCapacity and
     * is never decreased.
     */
    public int capacity() {
        return mCapacity;
    }

    /**
     * Moves each used node onto the free chain, so the nodes stay allocated for later pushes and
     * capacity is unchanged.
     */
    public void clear() {

        Node<T> aux = mFirstUsedNode;
        while (aux != null) {
            final Node<T> tmp = aux;
            aux = aux.next;

            addUnusedNode(tmp);
        }

        mFirstUsedNode = null;
        mLastUsedNode = null;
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
        mLastUsedNode = null;
        mFirstUnusedNode = null;

        allocateAditionalNodes(mCapacity);
    }

    /**
     * Throws when numNodes is zero or less. Reached through getUnusedNode, this is how a list with
     * a non-positive aditionalCapacity stops at the nodes it was built with.
     */
    private void allocateAditionalNodes(int numNodes) {

        if (numNodes <= 0)
            throw new IndexOutOfBoundsException("List: No more elements can be stored in the list");

        for (int i = 0; i < numNodes; ++i) {
            Node<T> aux = new Node<T>();
            addUnusedNode(aux);
        }
    }

    /**
     * When the free chain is empty it first adds aditionalCapacity nodes. For example, a list
     * built with (2, 3) allocates three nodes on its third push and its capacity becomes 5. The
     * returned node still carries its free-chain next link, which callers overwrite.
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
     * Puts the node at the front of the free chain, so the most recently freed node is the next
     * one reused, and drops its element reference.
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
    private Node<T> mLastUsedNode;
    /**
     * Head of the chain of spare nodes. Only its next links are followed; previous links are set
     * but never read.
     */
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
     * Starts at the head as it was when the iterator was created. next() returns the current
     * element and steps forward, and returns null once the end is passed. first() restarts from
     * the current head.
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

    /**
     * Works like Iterator but starts at the tail and follows previous links.
     */
    public final class ReverseIterator {
        public void destroy() {
            mCurrentNode = null;
        }

        public T first() {
            mCurrentNode = mLastUsedNode;
            return next();
        }

        public T next() {
            if (mCurrentNode == null)
                return null;

            final T obj = mCurrentNode.obj;
            mCurrentNode = mCurrentNode.previous; // may be null
            return obj;
        }

        private Node<T> mCurrentNode = mLastUsedNode;
    }

}
