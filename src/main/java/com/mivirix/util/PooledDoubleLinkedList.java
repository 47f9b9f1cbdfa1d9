/*
 * Keeps a doubly linked list whose elements the subclass creates once per node and which are then
 * reused, so pushes hand out an existing element to fill rather than accepting one. Nodes and
 * their elements start on a free chain of capacity entries. getUnusedNode moves a node to the used
 * chain, and addUnusedNode puts it back with its element still attached; when the chain is empty
 * it grows by aditionalCapacity through createElement. The subclass hooks receive the context
 * object given at construction: createElement for each new node, clearElement on clear() and
 * destroyElement on destroy(). Iterator can also insert and remove around the element it last
 * returned.
 */
package com.mivirix.util;

public abstract class PooledDoubleLinkedList<T> {

    //           ###########
    //############   CONST   ###############################################
    //           ###########

    public static final int DEFAULT_CAPACITY = 10;
    public static final int DEFAULT_ADITIONAL_CAPACITY = 10;


    //                          ########
    //###########################   INTEFACE   ############################
    //                          ########

    protected PooledDoubleLinkedList(Object elementContext) {
        init(DEFAULT_CAPACITY, DEFAULT_ADITIONAL_CAPACITY, elementContext);
    }

    /**
     * elementContext is stored before any node is built, because the allocation in init calls
     * createElement with it.
     */
    protected PooledDoubleLinkedList(int capacity, int aditionalCapacity, Object elementContext) {

        if (capacity <= 0)
            throw new IllegalArgumentException("PooledDoubleLinkedList: Invalid capacity argument");

        init(capacity, aditionalCapacity, elementContext);
    }

    /**
     * Calls destroyElement for every element on both chains, free ones included, then unlinks the
     * nodes and drops the context.
     */
    public void destroy() {

        Node<T> tmp;
        Node<T> aux;

        aux = mFirstUnusedNode;
        while (aux != null) {
            tmp = aux;
            aux = aux.next;

            destroyElement(tmp.obj, mElementContext);

            tmp.obj = null;
            tmp.previous = null;
            tmp.next = null;
        }
        mFirstUnusedNode = null;

        aux = mFirstUsedNode;
        while (aux != null) {
            tmp = aux;
            aux = aux.next;

            destroyElement(tmp.obj, mElementContext);

            tmp.obj = null;
            tmp.previous = null;
            tmp.next = null;
        }
        mFirstUsedNode = null;
        mLastUsedNode = null;

        mElementContext = null;
    }

    /**
     * Takes no argument: it returns the node's reused element for the caller to fill in. That
     * element holds whatever was last left in it, since pops do not call clearElement.
     */
    public T push_back() {

        Node<T> node = getUnusedNode();

        node.next = null;
        node.previous = mLastUsedNode; // may be null

        if (mLastUsedNode != null)
            mLastUsedNode.next = node;
        mLastUsedNode = node;

        if (mFirstUsedNode == null)
            mFirstUsedNode = node;

        ++mSize;

        return node.obj;
    }

    public T push_front() {

        Node<T> node = getUnusedNode();

        node.next = mFirstUsedNode; // may be null
        node.previous = null;

        if (mFirstUsedNode != null)
            mFirstUsedNode.previous = node;
        mFirstUsedNode = node;

        if (mLastUsedNode == null)
            mLastUsedNode = node;

        ++mSize;

        return node.obj;
    }

    /**
     * Returns the element while its node is already back on the free chain, so the very next push
     * at either end returns the same instance. Copy out anything needed before pushing again.
     */
    public T pop_back() {

        if (mLastUsedNode == null)
            return null;

        Node<T> aux = mLastUsedNode;

        if (mLastUsedNode.previous != null)
            mLastUsedNode.previous.next = null;
        else
            mFirstUsedNode = null;
        mLastUsedNode = mLastUsedNode.previous; // may be null

        --mSize;

        addUnusedNode(aux);

        return aux.obj;
    }

    public T pop_front() {

        if (mFirstUsedNode == null)
            return null;

        Node<T> aux = mFirstUsedNode;

        if (mFirstUsedNode.next != null)
            mFirstUsedNode.next.previous = null;
        else
            mLastUsedNode = null;
        mFirstUsedNode = mFirstUsedNode.next; // may be null

        --mSize;

        addUnusedNode(aux);

        return aux.obj;
    }

    public T front() {
        return (mFirstUsedNode != null) ? mFirstUsedNode.obj : null;
    }

    public T back() {
        return (mLastUsedNode != null) ? mLastUsedNode.obj : null;
    }

    /**
     * Compares by reference, since the stored elements are the list's own instances from
     * createElement.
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
     * Walks from the nearer end, as removeAt does. With mSize 4, indexes 0 to 2 start at the head
     * and index 3 at the tail; an out-of-range index never matches and ends in the exception.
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

        throw new IndexOutOfBoundsException("PooledDoubleLinkedList: Invalid index argument");
    }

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
            throw new IndexOutOfBoundsException("PooledDoubleLinkedList: Invalid index argument");

        if (aux.next != null)
            aux.next.previous = aux.previous; // may be null
        else
            mLastUsedNode = aux.previous; // may be null

        if (aux.previous != null)
            aux.previous.next = aux.next; // may be null
        else
            mFirstUsedNode = aux.next; // may be null

        // The node keeps its element on the free chain here too, so the returned element is handed
        // out again by the next push.
        final T obj = aux.obj;

        --mSize;

        addUnusedNode(aux);

        return obj;
    }

    public int size() {
        return mSize;
    }

    public int capacity() {
        return mCapacity;
    }

    /**
     * Called once for each node as it is allocated; the result stays attached to that node from
     * then on.
     */
    protected abstract T createElement(Object context);
    /**
     * Called by destroy for each element, whether in use or free.
     */
    protected abstract void destroyElement(T element, Object context);
    /**
     * Called only by clear, for each element that was in use.
     */
    protected abstract void clearElement(T element, Object context);


    /**
     * Each node goes back to the free chain with its element and clearElement resets that element.
     * The order does not matter, since addUnusedNode leaves obj untouched.
     */
    public void clear() {

        Node<T> aux = mFirstUsedNode;
        while (aux != null) {
            final Node<T> tmp = aux;
            aux = aux.next;

            addUnusedNode(tmp);
            clearElement(tmp.obj, mElementContext);
        }

        mFirstUsedNode = null;
        mLastUsedNode = null;
        mSize = 0;
    }


    //           ##########
    //###########   UTILS   ###################################################
    //           ##########

    private void init(int capacity, int aditionalCapacity, Object elementContext) {

        mElementContext = elementContext;
        mCapacity = capacity;
        mAditionalCapacity = aditionalCapacity;
        mSize = 0;
        mFirstUsedNode = null;
        mLastUsedNode = null;
        mFirstUnusedNode = null;

        allocateAditionalNodes(mCapacity);
    }

    /**
     * Each new node gets its element from createElement before joining the free chain. Asking for
     * zero or fewer nodes throws, which is how a non-positive aditionalCapacity stops growth.
     */
    private void allocateAditionalNodes(int numNodes) {

        if (numNodes <= 0)
            throw new IndexOutOfBoundsException("PooledDoubleLinkedList: No more elements can be stored in the list");

        for (int i = 0; i < numNodes; ++i) {
            Node<T> aux = new Node<T>();
            aux.obj = createElement(mElementContext);
            addUnusedNode(aux);
        }
    }

    /**
     * Example: a list built with (1, 2) finds the free chain empty on its second push. It creates
     * two nodes with two createElement calls, and capacity becomes 3.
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
     * Unlike in the plain list, obj is left in place, because the element belongs to the node and
     * is reused.
     */
    private void addUnusedNode(Node<T> node) {

        node.previous = null;
        node.next = mFirstUnusedNode; // may be null
        if (mFirstUnusedNode != null)
            mFirstUnusedNode.previous = node;
        mFirstUnusedNode = node;
    }


    //      ##########
    //######   DATA   ###################################################
    //      ##########

    private Node<T> mFirstUsedNode;
    private Node<T> mLastUsedNode;
    private Node<T> mFirstUnusedNode;
    private int mSize;
    private int mCapacity;
    private int mAditionalCapacity;
    private Object mElementContext;


    //    ###################
    //####   INNER CLASSES   ###########################################
    //    ###################

    private static final class Node<T> {
        public T obj;
        public Node<T> previous;
        public Node<T> next;
    }

    public final class Iterator {
        public void destroy() {
            mCurrentNode = null;
        }

        public T first() {
            mCurrentNode = mFirstUsedNode;
            return next();
        }

        /**
         * Sets mPtr to 0 after returning an element and to 1 once it runs past the end. That value
         * decides where insert and remove act.
         */
        public T next() {

            T obj;

            if (mCurrentNode == null) {
                mPtr = 1;
                obj = null;
            } else {
                obj = mCurrentNode.obj;
                mCurrentNode = mCurrentNode.next;
                mPtr = 0;
            }

            return obj;
        }

        /**
         * Adds a reused element just before the element last returned by next(), or at the tail
         * once next() has passed the end. mCurrentNode is left alone, so the following next() is
         * unchanged. Example: with A, B, C and next() having returned B, mCurrentNode is C and the
         * new node goes between A and B. Throws while mPtr is -1.
         */
        public T insert() {

            if (mPtr < 0)
                throw new IllegalStateException("PooledDoubleLinkedList.Iterator: Invalid operation");

            T obj;

            if (mPtr > 0) {
                obj = push_back();
            } else if (mCurrentNode == null) {

                // Here the last returned node is the tail. If it is also the head, push_front
                // makes the new node the head.
                if (mLastUsedNode.previous == null) {
                    obj = push_front();
                } else {
                    Node<T> aux = getUnusedNode();
                    obj = aux.obj;
                    aux.next = mLastUsedNode; // mLastUsedNode != null
                    aux.previous = mLastUsedNode.previous;
                    mLastUsedNode.previous = aux;
                    aux.previous.next = aux;
                    ++mSize;
                }

            } else {

                // mCurrentNode.previous is the last returned node. If nothing precedes it, it is
                // the head and push_front places the new node ahead of it.
                if (mCurrentNode.previous.previous == null) { // mCurrentNode != null
                    obj = push_front();
                } else {
                    Node<T> aux = getUnusedNode();
                    obj = aux.obj;
                    aux.next = mCurrentNode.previous;
                    aux.previous = mCurrentNode.previous.previous; // != null
                    mCurrentNode.previous.previous = aux;
                    aux.previous.next = aux;
                    ++mSize;
                }

            }

            return obj;
        }

        /**
         * Removes the element last returned by next() and is allowed only when mPtr is 0. mPtr
         * stays 0 after a tail or middle removal, so another remove() without next() takes the
         * element that came before the removed one.
         */
        public T remove() {

            if (mPtr != 0)
                throw new IllegalStateException("PooledDoubleLinkedList.Iterator: Invalid operation");

            T obj;

            if (mCurrentNode == null) { // last returned node == mLastUsedNode

                obj = pop_back();

                // Once the list is empty, further insert or remove calls throw until next() or
                // first() is called.
                if (mSize == 0)
                    mPtr = -1;

            } else if (mCurrentNode.previous.previous == null) { // last returned node == mFirstUsedNode

                // After the head is taken nothing precedes the cursor, so the state is reset
                // first.
                mPtr = -1;
                obj = pop_front();

            } else {

                // Splices the last returned node out between its neighbours; both exist because it
                // is neither head nor tail.
                Node<T> aux = mCurrentNode.previous;
                obj = aux.obj;
                mCurrentNode.previous.previous.next = mCurrentNode; // != null
                mCurrentNode.previous = mCurrentNode.previous.previous; // != null
                --mSize;
                addUnusedNode(aux);
            }

            return obj;
        }

        /**
         * -1 means no element has been returned yet, or the last removal left nothing before the
         * cursor. 0 means next() returned an element, and 1 means next() passed the end.
         */
        private int mPtr = -1;
        private Node<T> mCurrentNode = mFirstUsedNode;
    }

    /**
     * Read-only walk from the tail through previous links, returning null once the head is passed.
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
