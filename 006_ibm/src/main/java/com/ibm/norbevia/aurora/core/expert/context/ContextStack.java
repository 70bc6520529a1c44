package com.ibm.norbevia.aurora.core.expert.context;

import java.util.Iterator;

/**
 * A standard singly-linked list, fashioned into a stack.
 * 
 */
class ContextStack implements Iterable<Context>
{
    /**
     * Head of the list is the top of the stack; null means empty.
     */
    private LinkedNode top = null;

    public boolean isEmpty()
    {
        return null == this.top;
    }

    public Context peek()
    {
        if (null == this.top)
        {
            return null;
        }

        return this.top.value;
    }

    public Context pop()
    {
        if (null == this.top)
        {
            return null;
        }

        Context result = this.top.value;
        this.top = this.top.next;

        return result;
    }

    public void push(Context value)
    {
        // Push is O(1) and never copies; the previous top becomes the next node.
        this.top = new LinkedNode(value, this.top);
    }

    @Override
    public Iterator<Context> iterator()
    {
        return new LinkedNodeIterator(this.top);
    }

    // pops every context off the stack
    public void emptyAll()
    {
        // Loops until pop returns null, so a null pushed as a value would stop the emptying early.
        while (null != this.pop())
        {

        }
    }

    // basic node class to connect the nodes..node contains the context information and next node which points to
    // the
    // next context
    private static class LinkedNode
    {
        private Context value = null;
        private LinkedNode next = null;

        public LinkedNode(Context theValue, LinkedNode theNext)
        {
            this.value = theValue;
            this.next = theNext;
        }
    }

    // iterator implementation on top of this contextStack, contexts are stored in a linked list.
    // basically, this class provides iterator for list of context nodes.
    private static class LinkedNodeIterator implements Iterator<Context>
    {
        private LinkedNode currentNode = null;

        public LinkedNodeIterator(LinkedNode theNode)
        {
            this.currentNode = theNode;
        }

        @Override
        public boolean hasNext()
        {
            return this.currentNode != null;
        }

        @Override
        public Context next()
        {
            // Returns null instead of throwing NoSuchElementException once the iterator is
            // exhausted, unlike the usual Iterator contract.
            Context result = null;

            if (this.hasNext())
            {
                result = this.currentNode.value;
                this.currentNode = this.currentNode.next;
            }

            return result;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException(LinkedNodeIterator.class.getSimpleName() + "#remove()");
        }
    }
}
