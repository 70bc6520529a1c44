package com.norbevia.xqe.util.context;

import java.util.Iterator;

/**
 * ContextStack.
 */
class ContextStack implements Iterable<Context>
{
  /** layer in stack. */
  private LinkedNode top = null;

  /**
   * @return true if this stack is empty.
   */
  public boolean isEmpty()
  {
    // Singly linked list with the top as head; push, pop and peek are constant time.
    return null == top;
  }

  /**
   * Look at the top of the stack.
   *
   * @return The top element of the stack
   */
  public Context peek()
  {
    if (null == top)
    {
      // Empty stack gives null instead of throwing; callers treat null as no current context.
      return null;
    }
    return top.value;
  }

  /**
   * Pop the current element off the stack.
   *
   * @return The context that was removed from the stack.
   */
  public Context pop()
  {
    if (null == top)
    {
      // Returning null on empty is what ends the loop in emptyAll.
      return null;
    }

    Context result = top.value;

    top = top.next;

    return result;
  }

  /**
   * Push a new context onto the stack.
   *
   * @param value
   *          The new context to push onto stack.
   */
  public void push(final Context value)
  {
    // The new node links to the old top, so older nodes are shared and unchanged by later pushes.
    top = new LinkedNode(value, top);
  }

  /**
   * Gets Iterator.
   *
   * @return Iterator for this stack.
   */
  public Iterator<Context> iterator()
  {
    return new LinkedNodeIterator(top);
  }

  /**
   * Pops all contexts off this stack.
   */
  public void emptyAll()
  {
    // Popping until null empties the stack; contexts held in it are not notified.
    while(null != pop())
    {}
  }

  /**
   * LinkedNode.
   */
  private static class LinkedNode
  {
    /** Value in node. */
    private Context value = null;

    /** Next element in stack. */
    private LinkedNode next = null;

    /**
     * Constructor.
     *
     * @param theValue
     *          value for this node.
     * @param theNext
     *          pointer to next value.
     */
    LinkedNode(final Context theValue, final LinkedNode theNext)
    {
      value = theValue;
      next = theNext;
    }
  }

  /**
   * LinkedNodeIterator.
   */
  private static class LinkedNodeIterator implements Iterator<Context>
  {
    /** Current node iterator is stopped at. */
    private LinkedNode currentNode = null;

    /**
     * Constructor.
     *
     * @param theNode
     *          Top value of stack.
     */
    LinkedNodeIterator(final LinkedNode theNode)
    {
      currentNode = theNode;
    }

    /**
     * @return true if there are more entries.
     */
    public boolean hasNext()
    {
      return currentNode != null;
    }

    /**
     * Get next entry in ContextStack.
     *
     * @return The next context in the linked stack.
     */
    public Context next()
    {
      // Past the end this returns null instead of throwing NoSuchElementException, against the
      // Iterator contract.
      Context result = null;
      if (hasNext())
      {
        result = currentNode.value;
        currentNode = currentNode.next;
      }
      return result;
    }

    /**
     * Not supported.
     */
    public void remove()
    {
      throw new UnsupportedOperationException("LinkedNodeIterator#remove()");
    }
  }
}
