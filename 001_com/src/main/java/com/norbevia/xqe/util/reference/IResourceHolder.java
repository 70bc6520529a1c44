package com.norbevia.xqe.util.reference;

import com.norbevia.xqe.query.engine.IContextable;

/**
 * <p>
 * Provides auto-referenced publishing of a resource.
 * </p>
 * <p>
 * When acquiring the referenced resource, the caller should use the try-finally pattern as follows:
 * 
 * <pre>
 * T reference = null;
 * try { 
 *   reference = holder.acquire();
 *   &hellip;
 * } finally {
 *   if (null != reference) {
 *     reference.release();
 *   }
 * }
 * </pre>
 * </p>
 * <p>
 * Implementing classes must be thread-safe.
 * </p>
 * 
 * @param <T>
 *          The type of the resource that is managed.
 */
public interface IResourceHolder<T>
  extends IContextable
  {
    /**
     * Unconditionally assigns replacement for previous reference.
     * 
     * @param theReplacement
     *          What we want.
     * @return The previous assignment (which may be null).
     */
    public T reset(final T theReplacement);

    /**
     * Obtains the resource, or an equivalent reference, without altering its internal reference counter.
     * 
     * @return Current resource or null.
     */
    public T acquire();

    /**
     * Reveals whether the holder is currently valid, which is defined according to the concrete implementation.
     * 
     * @return True if currently valid; false otherwise.
     */
    public boolean isValid();
  }
