package com.ibm.norbevia.aurora.core.expert.context;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Abstract Context class that pairs with a Thread to delineate a control flow scope and propagate state values. A
 * Context can only be owned by one thread at a time, and a Context is normally only allocated on a single thread
 * stack (via a JVM stack variable) because control over the current context is not typically maintained past the
 * exit of that context.
 * <p/>
 * For clients of a Context, they should use {@link Context#enter(Context)} to enter and
 * {@link Context#exit(Class)}
 * to exit.
 * <p/>
 * For the implementors of a Context (providers), they should use {@link #getCurrent(Class)} to get the current context
 * (if any) for the current thread.
 * 
 */
public abstract class Context
{
    /**
     * Per-thread set of context stacks, keyed by the exact runtime class of each context.
     */
    private static class ContextBinding
    {
        /**
         * Map that is keyed off context type, and has a context stack as the value
         */
        private final HashMap<Class<? extends Context>, ContextStack> keyedContexts = new HashMap<Class<? extends Context>, ContextStack>();

        private Map<Class<? extends Context>, ContextStack> getContextStacks()
        {
            return this.keyedContexts;
        }

        @SuppressWarnings("unchecked")
        public <T extends Context> T currentContext(Class<T> ctxClass)
        {
            ContextStack aStack = keyedContexts.get(ctxClass);
            if (aStack == null)
            {
                return null;
            }
            return (T) aStack.peek();
        }

        public Context popContext(Class<? extends Context> ctxClass)
        {
            ContextStack aStack = keyedContexts.get(ctxClass);
            if (aStack == null)
            {
                return null;
            }
            return aStack.pop();
        }

        public void pushContext(Context ctx)
        {
            @SuppressWarnings("unchecked")
            Class<? extends Context> key = (Class<? extends Context>) ctx.getClass();
            ContextStack aStack = keyedContexts.get(key);
            if (aStack != null)
            {
                Context oldTop = aStack.peek();
                // Links the new context to the one it shadows so getNext() can reach the enclosing
                // context of the same type.
                ctx.next = oldTop;
            } else
            {
                aStack = new ContextStack();
                keyedContexts.put(key, aStack);
            }

            aStack.push(ctx);
        }

        /**
         * empties all the contexts of all non empty contexts.
         * 
         * @return null if there are no contexts cleared, else returns a string with types of those contexts that were
         *         cleared.
         */
        public String emptyAll()
        {
            StringBuilder stringBuilder = null;
            for (Map.Entry<Class<? extends Context>, ContextStack> entry : keyedContexts.entrySet())
            {
                ContextStack contextStack = entry.getValue();
                if ((null != contextStack) && (false == contextStack.isEmpty()))
                {
                    if (null == stringBuilder)
                    {
                        stringBuilder = new StringBuilder();
                    }
                    stringBuilder.append(entry.getKey().getSimpleName());
                    stringBuilder.append("\n");

                    // Pops contexts without calling onExit or clearing their owner, so any context
                    // emptied here cannot be entered again.
                    contextStack.emptyAll();
                }
            }
            String nonEmptyStacks;
            if (null == stringBuilder)
            {
                nonEmptyStacks = null;
            } else
            {
                nonEmptyStacks = stringBuilder.toString();
            }
            return nonEmptyStacks;
        }
    }

    private static final String HAS_NO_CONTEXT_TO_EXIT_FROM = " has no context to exit from";

    /**
     * Each thread lazily gets its own binding, so BINDING.get() never returns null.
     */
    private static final ThreadLocal<ContextBinding> BINDING = new ThreadLocal<ContextBinding>()
    {
        @Override
        public ContextBinding initialValue()
        {
            return new ContextBinding();
        }
    };

    /**
     * Volatile because a transferable context may be checked from a thread other than the one that
     * entered it.
     */
    private volatile Thread owner = null;
    private Context next = null;

    protected Context()
    {}

    /**
     * @return the owning thread, or <code>null</code>.
     */
    public final Thread getOwner()
    {
        return this.owner;
    }

    protected final Context getNext()
    {
        return this.next;
    }

    /**
     * @return <code>true</code> if we can be allocated in one thread and used and terminated in another. Note that the
     *         Context must be fully initialized at the time that {@link Context#enter(Context)} is called with the
     *         Context.
     */
    protected abstract boolean isTransferable();

    /**
     * @return a <code>Context</code> suitable for transfer between thread boundaries.
     * @throws UnsupportedOperationException if the Context isn't transferable.
     */
    protected abstract Context transferableClone() throws UnsupportedOperationException;

    /**
     * Called after the owner is set on the <code>Context</code> and the context is pushed onto the thread's stack.
     */
    protected abstract void onEnter();

    /**
     * Called before the context is popped off the thread's context stack and before the <code>owner</code> is
     * reverted to <code>null</code> on the <code>Context</code>.
     */
    protected abstract void onExit();

    /**
     * Sets the <code>owner</code> field to be the current thread, and pushes the context onto the thread's context
     * stack. This is done for the current thread.
     * 
     * @return the non-null <code>Context</code> used to enter.
     * @throws NullPointerException if <code>ctx</code> is null.
     * @throws IllegalStateException if the context is already owned by a thread.
     */
    protected static Context enter(Context ctx) throws IllegalStateException
    {
        // Refuses to push the same context twice, which would corrupt the stack and its owner
        // tracking.
        if (null != ctx.owner)
        {
            throw new IllegalStateException("Context was in use by thread " + ctx.owner.toString());
        }

        // Owner is set and the context pushed before onEnter, so onEnter can already find itself
        // through getCurrent.
        ctx.owner = Thread.currentThread();
        BINDING.get().pushContext(ctx);
        ctx.onEnter();

        return ctx;
    }

    /**
     * Exits the current context of the type specified by <code>ctxClass</code> on the current thread.
     * 
     * @param ctxClass a non-null value.
     * @throws IllegalStateException if the current thread has no context of the type specified by
     *         <code>ctxClass</code>.
     * @return The exited Context.
     */
    protected static Context exit(Class<? extends Context> ctxClass)
    {
        Context ctx = BINDING.get().currentContext(ctxClass);
        if (null == ctx)
        {
            throw new IllegalStateException(Thread.currentThread() + HAS_NO_CONTEXT_TO_EXIT_FROM);
        }

        try
        {
            // The pop and owner reset sit in finally, so a failing onExit still leaves the stack
            // balanced and the exception propagates.
            ctx.onExit();
        } finally
        {
            // Pops whatever is on top for this type, which is the context onExit was called on
            // unless onExit changed the stack.
            ctx = BINDING.get().popContext(ctxClass);
            ctx.owner = null;
        }

        return ctx;
    }

    /**
     * Remove this context from the thread's context stack. Similar to {@link #exit} but this is called on the
     * context object itself.
     * 
     * @param ctxClass Must be the exact class type of the context.
     */
    protected void exitContext(Class<? extends Context> ctxClass)
    {
        Context ctx = BINDING.get().currentContext(ctxClass);

        if (null == ctx)
        {
            throw new IllegalStateException(Thread.currentThread() + HAS_NO_CONTEXT_TO_EXIT_FROM);
        }

        // Only the innermost context of its type may exit itself; exiting out of order throws
        // before anything is popped.
        if (ctx != this)
        {
            throw new IllegalStateException(Thread.currentThread() + " context mismatch");
        }

        try
        {
            onExit();
        } finally
        {
            BINDING.get().popContext(ctxClass);
            this.owner = null;
        }
    }

    /**
     * used to empty all the contexts.
     * 
     * @return string that contains the type of contexts that were cleared by this call. will return null if nothing is
     *         emptied.
     */
    public static String emptyAll()
    {

        String nonEmptyStacks;
        ContextBinding contextBinding = BINDING.get();
        // Always true because the thread-local supplies an initial value; kept as a defensive
        // branch.
        if (null != contextBinding)
        {
            nonEmptyStacks = contextBinding.emptyAll();
        } else
        {
            nonEmptyStacks = null;
        }
        return nonEmptyStacks;
    }

    /**
     * @param ctxClass The exact class type of the context, not a supertype
     * @return the Context, or <code>null</code>.
     */
    protected static <T extends Context> T getCurrent(Class<T> ctxClass)
    {
        return BINDING.get().currentContext(ctxClass);
    }

    /**
     * Specifies to print to a stream the context stack for the current thread. This is useful in debugging when you know
     * when a thread is supposed to be void of any outstanding contexts, but you are seeing a context stack leak in the
     * presence of an exception being thrown.
     * 
     * @param stream the stream to utilize.
     */
    public static void printStackTrace(PrintStream stream)
    {
        Map<Class<? extends Context>, ContextStack> stacks = BINDING.get().getContextStacks();

        // Prints contexts from innermost to outermost for each context type.
        for (Class<? extends Context> cls : stacks.keySet())
        {
            ContextStack stack = stacks.get(cls);
            Iterator<Context> contextIter = stack.iterator();

            stream.print("Context stack for class ");
            stream.print(cls.getSimpleName());
            stream.print(" and thread ");
            stream.println(Thread.currentThread());
            stream.println('{');

            while (contextIter.hasNext())
            {
                stream.println(contextIter.next());
            }

            stream.println('}');
        }
    }
}
