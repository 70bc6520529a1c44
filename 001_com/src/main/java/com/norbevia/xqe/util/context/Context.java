package com.norbevia.xqe.util.context;

import com.norbevia.xqe.trace.XQEDebugLog;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Abstract class that gets extended by various type specific contexts.
 *
 * <p>All contexts are thread bound stacks. To traverse threads, use
 * contextTransfer class.
 */
public abstract class Context
{
  /** It is true to print context enter and exit stack trace. */
  private static final boolean DEBUG_TRACE_ENTER_EXIT = false;

  /** Error message used to describe missing context. */
  private static final String HAS_NO_CONTEXT_TO_EXIT_FROM =
    " has no context to exit from";

  /** ThreadLocal pointing to contexts by context class. */
  private static final ThreadLocal<ContextBinding> BINDING
    = new ThreadLocal<ContextBinding>()
      {
        /** See ThreadLocal.initialValue() for discussion. */
        @Override
        public ContextBinding initialValue()
        {
          // Each thread gets its own binding on first use, so contexts entered on one thread are
          // never visible from another.
          return new ContextBinding();
        }
      };

  /** Marker indicating thread that contains this context. */
  private volatile Thread owner = null;

  /** The next context in a stack (that this object is a member of). */
  private Context next = null;

  /** Stack trace for when this context was entered. */
  private String enterStackTrace = null;

  /** Stack trace for when this context was exited. */
  private String exitStackTrace = null;

  /** Constructor. */
  protected Context()
  {
  }

  /**
   * Gets owning thread.
   *
   * @return The thread that this context is currently bound to.
   */
  public final Thread getOwner()
  {
    return owner;
  }

  /**
   * Gets next Context in stack.
   *
   * @return The parent context.
   */
  protected final Context getNext()
  {
    return next;
  }

  /**
   * Gets flag indicating contexts transferability.
   * @return true if the context can be transferred to other threads.
   */
  protected abstract boolean isTransferable();

  /**
   * Creates transfer clone of current context.
   * @return A clone of the context that is transferable.
   * @throws UnsupportedOperationException
   *           Thrown if not transferable.
   */
  protected abstract Context transferableClone()
    throws UnsupportedOperationException;

  /** Called when context is entered. */
  protected abstract void onEnter();

  /** Called when context is exited. */
  protected abstract void onExit();

  /**
   * Enter context.
   *
   * @param ctx
   *          The context to enter.
   * @return The entered context.
   * @throws IllegalStateException
   *           Thrown if context is in use by another thread.
   */
  protected static Context enter(final Context ctx)
    throws IllegalStateException
  {
    // A context object can be bound to only one thread at a time; entering it again while still
    // owned, even from the same thread, fails here.
    if (null != ctx.owner)
    {
      throw new IllegalStateException(
        "Context was in use by thread " + ctx.owner.toString());
    }
    // Ownership is claimed before the push so that a concurrent enter of the same object on
    // another thread sees a non-null owner.
    ctx.owner = Thread.currentThread();
    // The stack is keyed by the runtime class of ctx, so a subclass instance is stacked separately
    // from its base class.
    BINDING.get().pushContext(ctx);

    if (DEBUG_TRACE_ENTER_EXIT)
    {
      ctx.enterStackTrace = getStackTrace();
    }
    // onEnter runs after binding, so getCurrent inside onEnter already returns this context. If
    // onEnter throws, the context stays pushed and owned.
    ctx.onEnter();
    return ctx;
  }

  /**
   * Exit context.
   *
   * @param ctxClass
   *          Context class to exit from.
   * @return The exited context.
   */
  protected static Context exit(final Class<? extends Context> ctxClass)
  {
    // Exits whatever is on top for ctxClass; unlike exitContext, there is no check that the caller
    // owns or expects that instance.
    Context ctx = BINDING.get().currentContext(ctxClass);
    if (null == ctx)
    {
      throw new IllegalStateException(Thread.currentThread()
        + HAS_NO_CONTEXT_TO_EXIT_FROM);
    }

    try
    {
      if (DEBUG_TRACE_ENTER_EXIT)
      {
        ctx.exitStackTrace = getStackTrace();
      }

      ctx.onExit();
    }
    finally
    {
      // Even if onExit throws an exception, the context
      // gets popped and ownership gets removed.
      ctx = BINDING.get().popContext(ctxClass);
      ctx.owner = null;
    }
    return ctx;
  }

  /**
   * Exit this context if it is the top context and owned by the current thread.
   *
   * @param ctxClass
   *          Context class to exit from.
   */
  protected void exitContext(final Class<? extends Context> ctxClass)
  {
    Context ctx = BINDING.get().currentContext(ctxClass);
    if (null == ctx)
    {
      throw new IllegalStateException(Thread.currentThread()
        + HAS_NO_CONTEXT_TO_EXIT_FROM);
    }
    // Only the top context may exit itself, so nested contexts of one class must be exited in the
    // reverse order of entering.
    if (ctx != this)
    {
      throw new IllegalStateException(
        Thread.currentThread() + " context mismatch");
    }

    try
    {
      onExit();
    }
    finally
    {
      // Even if onExit throws an exception, the context
      // gets popped and ownership gets removed.
      BINDING.get().popContext(ctxClass);
      // Clearing the owner lets the same object be entered again later, including by another
      // thread.
      this.owner = null;
    }
  }

  /**
   * Empties all contexts bound to the current thread.
   *
   * @return Summary information on the contexts that were bound.
   */
  public static String emptyAll()
  {
    // Returns null when every stack is already empty; otherwise one simple class name per line for
    // each non-empty stack.
    String nonEmptyStacks = null;
    ContextBinding contextBinding = BINDING.get();
    if (null != contextBinding)
    {
      nonEmptyStacks = contextBinding.emptyAll();
    }
    return nonEmptyStacks;
  }

  /**
   * Binds context to current thread without entering context.
   *
   * @param ctx
   *          The context to bind.
   */
  static void pushTransfer(final Context ctx)
  {
    // Unlike enter, no owner check is made and onEnter is not called; the matching removal is
    // popTransfer, not exit.
    ctx.owner = Thread.currentThread();
    BINDING.get().pushContext(ctx);
  }

  /**
   * Unbinds top context of class from current thread without exiting from it.
   *
   * @param theClass
   *          The context class to unbind.
   */
  static void popTransfer(final Class<? extends Context> theClass)
  {
    Context ctx = BINDING.get().popContext(theClass);
    // Throws NullPointerException if no context of this class has ever been bound to the current
    // thread.
    ctx.owner = null;
  }

  /**
   * Create transfer object using top current transferable context of this type.
   *
   * @param ctxClass
   *          The class of context to transfer.
   * @return An object that can be use to transfer the current context to
   *         multiple threads.
   */
  public static ContextTransfer createTransfer(
    final Class<? extends Context> ctxClass)
  {
    // The iterator walks this thread's stack from top to bottom; the transfer receives it while
    // the stack is still live.
    return new ContextTransfer(ctxClass, BINDING.get().contextIterator(ctxClass));
  }

  /**
   * Get current context of given class.
   *
   * @param <T>
   *          Class of context to get.
   * @param ctxClass
   *          Class of context to get as Class<T>.
   * @return The top context of this class bound to the current thread or null.
   */
  protected static <T extends Context> T getCurrent(final Class<T> ctxClass)
  {
    return BINDING.get().currentContext(ctxClass);
  }

  /**
   * Print stack trace of all contexts by class for current thread.
   */
  public static void printStackTrace()
  {
      printStackTrace(XQEDebugLog.out);
  }

  /**
   * Print stack trace of all contexts by class for current thread.
   * @param stream
   *          PrintStream to trace context to.
   */
  public static void printStackTrace(final PrintStream stream)
  {
    // This is the live map of the current thread, not a copy; it is only read here.
    Map<Class<? extends Context>, ContextStack> stacks  = BINDING.get().getContextStacks();
    for(Class<? extends Context> cls : stacks.keySet())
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

  /**
   * ContextBinding maps Context class hierarchy to head of thread local stack.
   */
  private static class ContextBinding
  {
    /** Map of Context contexts stacks. */
    private final HashMap<Class<? extends Context>, ContextStack> keyedContexts;

    /** Constructor. */
    public ContextBinding()
    {
      keyedContexts = new HashMap<Class<? extends Context>, ContextStack>();
    }

    /**
     * Gets iterator for context stack.
     *
     * @param ctxClass
     *          Context type.
     * @return Iterator for context type stack.
     */
    public Iterator<Context> contextIterator(
      final Class<? extends Context> ctxClass)
    {
      ContextStack aStack = keyedContexts.get(ctxClass);
      if (aStack == null)
      {
        // An unknown class yields an empty iterator rather than null.
        return new ContextStack().iterator();
      }
      return aStack.iterator();
    }

    /**
     * Gets map of contexts.
     *
     * @return Map of contexts.
     */
    private Map<Class<? extends Context>, ContextStack> getContextStacks()
    {
      return  keyedContexts;
    }

    /**
     * Gets head of stack for given class.
     *
     * @param <T>
     *          The type of context currently we are binding to.
     * @param ctxClass
     *          context class.
     * @return Head context on stack for context class.
     */
    public <T extends Context> T currentContext(final Class<T> ctxClass)
    {
      ContextStack aStack = keyedContexts.get(ctxClass);
      if (aStack == null)
      {
        return null;
      }
      // The unchecked cast holds because pushContext keys each stack by the exact class of the
      // contexts it holds.
      return (T) aStack.peek();
    }

    /**
     * Pops context of given class off context stack.
     *
     * @param ctxClass
     *          class of context to pop.
     * @return Current context or null if no context.
     */
    public Context popContext(final Class<? extends Context> ctxClass)
    {
      ContextStack aStack = keyedContexts.get(ctxClass);
      if (aStack == null)
      {
        return null;
      }
      return aStack.pop();
    }

    /**
     * Pushes context.
     *
     * @param ctx
     *          The context to bind to thread
     */
    public void pushContext(final Context ctx)
    {
      Class<? extends Context> key = ctx.getClass();
      ContextStack aStack = keyedContexts.get(key);
      if (aStack != null)
      {
        Context oldTop = aStack.peek();
        // The new context records the previous top as its parent, giving getNext a link that
        // survives later pops of the stack itself.
        ctx.next = oldTop;
      }
      else
      {
        aStack = new ContextStack();
        keyedContexts.put(key, aStack);
      }
      aStack.push(ctx);
    }

    /**
     * Empties all contexts bound to the current thread.
     * @return Summary information on the contexts that were bound.
     */
    public String emptyAll()
    {
      StringBuilder stringBuilder = null;
      for (Map.Entry<Class<? extends Context>, ContextStack> entry : keyedContexts
        .entrySet())
      {
        ContextStack contextStack = entry.getValue();
        if (null != contextStack && !contextStack.isEmpty())
        {
          if (null == stringBuilder)
          {
            stringBuilder = new StringBuilder();
          }
          stringBuilder.append(entry.getKey().getSimpleName());
          stringBuilder.append("\n");
          // Contexts are dropped without onExit and without clearing their owner, so those objects
          // cannot be entered again.
          contextStack.emptyAll();
        }
      }
      String nonEmptyStacks = null;
      if (null != stringBuilder)
      {
        nonEmptyStacks = stringBuilder.toString();
      }
      return nonEmptyStacks;
    }
  }

  /**
   * Gets stack trace.
   *
   * @return Contextual stack trace.
   */
  private static String getStackTrace()
  {
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    StringBuilder buffer = new StringBuilder();

    for (StackTraceElement e : stack)
    {
      buffer.append(e.toString()).append(" at\n");
    }
    return buffer.toString();
  }
}
