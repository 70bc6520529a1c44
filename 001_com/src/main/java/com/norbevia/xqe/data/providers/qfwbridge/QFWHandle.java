/*
 * Owns a raw native handle and a byte kind tag. releaseImpl closes the handle by passing both the
 * kind and the value to cClose.
 */
package com.norbevia.xqe.data.providers.qfwbridge;

import com.norbevia.xqe.util.resource.AutoReleaseResource;

public class QFWHandle extends AutoReleaseResource {
	public static final byte TYPE_NONE       = 0;
	public static final byte TYPE_QUERY      = 1;
	public static final byte TYPE_VARIANT    = 2;
	public static final byte TYPE_PART		 = 3;
	public static final byte TYPE_ITERATOR	 = 4;
	public static final byte TYPE_CONNECTION = 5;

    private long mNativeHandle;
    private byte mHandleType;
    
    
    public QFWHandle(Object parent, byte type, long handle) {
    	super(parent);
		mNativeHandle = handle;
		mHandleType = type;
	}
    
    public long getHandle()
    {
        return mNativeHandle;
    }

    /**
     * Setting the handle to 0 means releaseImpl will close nothing.
     */
    public void setHandle(long handle)
    {
        mNativeHandle = handle;
    }

    @Override
    protected void releaseImpl()
    {
        // Because the field is cleared before cClose, a second release sees 0 and does nothing,
        // and a zero handle is never passed to cClose.
        if (mNativeHandle != 0) {
            final long handle = mNativeHandle;
            mNativeHandle = 0;
            cClose(mHandleType, handle);
        }
    }
    
    public String toString()
    {
        return "QFW handle of type " + mHandleType + ", value 0x" + Long.toHexString(mNativeHandle);
    }
    
    private native void cClose(byte type, long handle);
}
