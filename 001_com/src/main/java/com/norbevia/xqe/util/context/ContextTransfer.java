package com.norbevia.xqe.util.context;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Utility class to handle transferring of context information from one thread to another.
 */
public final class ContextTransfer
{
    // fields

    private final LinkedList<Context> contextList = new LinkedList<Context>();
    private final Class<? extends Context> key;

    // constructors
    ContextTransfer(Class<? extends Context> ctxClass, Iterator<Context> contextIter)
    {
        key = ctxClass;
        while(contextIter.hasNext())
        {
            Context ctx  = contextIter.next();
            if(ctx.isTransferable())
            {
                // The iterator runs from top to bottom, so adding at the front keeps bottom-first
                // order; push() then rebuilds the stack in its original order. For example, a
                // stack A,B,C with C on top yields a list A,B,C, and C ends up on top again.
                contextList.addFirst(ctx);
            }
        }
    } // End ContextTransfer(...)

    // methods

    /**
     * Pushes all designated contexts clones onto the ThreadLocal used to hold Contexts
     * by Context class.
     */
    public void push()
    {
        for(Context ctx : contextList)
        {
            // Clones are pushed, so the child thread owns its own instances, while the parent's
            // contexts stay owned by the parent. The clones skip onEnter.
            Context.pushTransfer(ctx.transferableClone());
        }
    } // End method push()

    /**
     * Pops all of the top-most Contexts that were originally retrieved.
     *
     * @see Context#createTransfer(Class)
     */
    public void pop()
    {
        // Pops one context per transferred entry, so this must run on the same thread that called
        // push().
        int size = contextList.size();
        for(int i = 0; i < size; ++i)
        {
            Context.popTransfer(key);
        }
    } // End method pop()
}
