package com.norbevia.xqe.data.providers.qfwbridge;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.LocaleConverter;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * QFWObject is a base class for all QFW objects.
 *
 * QFWObject handles the following aspects for all derived classes:
 * <ul>
 *   <li>handling the native QFW handle</li>
 *   <li>handling of parent / child relationship</li>
 * </ul>
 *
 * The method {@link #assertValidHandle()} is a convenience method when passing
 * created children to JNI methods. Furthermore, releasing a QFWObject
 * will release all children and then its own handle.
 */
public abstract class QFWObject implements IReleasable
{
    // Data objects
    private final QFWObject mParent;
    private final QFWHandle mHandle;
    /**
     * An atomic flag, so release does its work exactly once even when called from several threads
     * or reached again through a parent.
     */
    private final AtomicBoolean mReleased = new AtomicBoolean(false);
    private final Locale mErrorLocale;
    
    /**
     * A synchronized list, because children can be added and removed while release iterates over a
     * snapshot copy.
     */
    private final List<QFWObject> mChildren = Collections.synchronizedList(new LinkedList<QFWObject>());

    /**
     * Constructs a QFWObject.
     * @param parent The parent of this object or null.
     * @param handleType The type of this handle.
     * @param nativeHandle The native handle contained.
     * @param errorLocale for localization of exceptions
     */
    public QFWObject(QFWObject parent, byte handleType, long nativeHandle, Locale errorLocale)
    {
        this.mParent = parent;
        this.mHandle = new QFWHandle(this, handleType, nativeHandle);
        this.mErrorLocale = errorLocale;
        
        // Registration happens inside the constructor, and addChild asserts the parent's handle,
        // so a child cannot be created under a parent that has no handle or was released.
        if (null != mParent)
        {
            mParent.addChild(this);
        }
    }

    /**
     * Gets the parent of this object.
     * @return The parent.
     */
    public final QFWObject getParent()
    {
        return mParent;
    }

    /**
     * Returns the native handle associated with this object.
     * @return
     * The native handle associated with this object.
     */
    public final long getNativeHandle()
    {
        // Throws rather than returning 0, so a zero handle never reaches a native call through
        // this path.
        assertValidHandle();
        return mHandle.getHandle();
    }

    /**
     * Returns the native handle associated with this object. Does NOT check handle validity.
     *
     * @return The native handle associated with this object.
     */
    public final long getNativeHandleNoThrow()
    {
        return mHandle.getHandle();
    }

    /**
     * Sets the native handle associated with this object.
     *
     * @param handle
     * The native handle to be associated with this object
     */
    public final void setNativeHandle(long handle)
    {
        mHandle.setHandle(handle);
    }


    /**
     * Returns the error locale. Defaults to Locale.ENGLISH if null was passed to the constructor
     *
     * @return The error locale.
     */
    public final Locale getErrorLocale()
    {
        if (null == mErrorLocale)
        {
            // Default to English if none provided.
            return Locale.ENGLISH;
        }
        return mErrorLocale;
    }

    /**
     * Shortcut to get 2 digit ISO language from error locale.
     * @return 2 digit ISO language from error locale.
     */
    public final String getErrorLanguage()
    {
        return LocaleConverter.getLanguage(getErrorLocale());
    }

    /**
     * Gets a list of children stored.
     *
     * @return Childrens list.
     */
    protected final QFWObject[] getChildren()
    {
        // Returns a copy, so release can iterate while each child removes itself from mChildren.
        return mChildren.toArray(new QFWObject[0]);
    }


    /**
     * Adds a child to this object. The QFWObject contains a list of all
     * children. These are released when performing release() on this
     * object and all children handles are freed.
     *
     * @param child The child.
     */
    protected final void addChild(QFWObject child)
    {
        assertValidHandle();
        mChildren.add(child);
    }

    /**
     * Removes a child from this object. This method has to be called when
     * a child is released manually.
     *
     * @param child The child to be removed.
     */
    protected final void removeChild(QFWObject child)
    {
        mChildren.remove(child);
    }

    
    /**
     * Asserts, that a valid handle is created. Otherwise an internal
     * exception is thrown.
     */
    protected final void assertValidHandle()
    {
        // Zero means "no native object": either never set or already released, since release
        // resets the handle to 0.
        if (0 == mHandle.getHandle())
        {
            throw new XQERuntimeException(
                    XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Native handle was not initialised. Potential call sequence error.");
        }
    }


    @Override
    public final void release()
    {
        // Only the first caller proceeds; later calls, including the parent's release reaching an
        // already-released child, do nothing.
        if (mReleased.compareAndSet(false, true))
        {
            try
            {
                // Detaches from the parent first, so the parent's list does not keep a released
                // object.
                if (null != mParent)
                {
                    mParent.removeChild(this);
                }
                
                // Release children.
                for(QFWObject child : getChildren())
                {
                    // Children are released before this object's own handle, so no native child
                    // outlives its owner.
                    child.release();
                }
                
                // Now release the native handle.
                mHandle.release();
            }
            finally
            {
                // Make sure the nativeHandle is set to 0
                mHandle.setHandle(0);
            }
        }
    }
}
