package com.norbevia.xqe.util.reference;

/**
 * <p>
 * Thread-safe reference counter that forwards count changes to an optional {@link IReferenceCountListener}.
 * </p>
 */
public final class ReferenceCountedHelper
  extends ReferenceCountedBase
  {
    /**
     * Constructor.
     * 
     * @param theListener
     *          An optional listener (may be omitted).
     */
    public ReferenceCountedHelper(final IReferenceCountListener theListener)
      {
        // A null listener is allowed; both callbacks then do nothing.
        this(theListener, 0);
      }

    /**
     * Constructor.
     * 
     * @param theListener
     *          An optional listener (may be omitted).
     * @param theInitialRefCount
     *          The initial value for the reference count.
     */
    public ReferenceCountedHelper(final IReferenceCountListener theListener,
                                  final int theInitialRefCount)
      {
        // The listener is assigned after super, but the base constructor only sets the count and
        // fires no callback, so the field is never read before it is set.
        super(theInitialRefCount);
        mRefCountListener = theListener;
      }

    /*
     * Extension of ReferenceCountedBase methods.
     */

    /** {@inheritDoc} */
    @Override
    protected void onDecrementRefCount(final int theNewRefCount)
      {
        if (null != mRefCountListener)
          {
            // Runs on the thread that changed the count, after the change; an exception thrown
            // here reaches the caller of decrementRefCount with the count already lowered.
            mRefCountListener.onDecrementRefCount(theNewRefCount);
          }
      }

    /*
     * Implementation of ReferenceCountedBase methods.
     */

    /** {@inheritDoc} */
    @Override
    protected void onIncrementRefCount(final int theNewRefCount)
      {
        if (null != mRefCountListener)
          {
            // Runs after the increment has taken effect, so an exception here leaves the count
            // raised.
            mRefCountListener.onIncrementRefCount(theNewRefCount);
          }
      }

    /*
     * Data members.
     */

    /**
     * The (optional) listener for reference count changes.
     */
    private final IReferenceCountListener mRefCountListener;
  }
