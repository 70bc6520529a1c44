/*
 * Holds a CAMCRYPTO signon whose identity is a crypto handle id, read on demand through a resource
 * holder. Each call to getCryptoHandle acquires the handle from the holder and throws a runtime
 * exception once the resource has been released. equals and hashCode both go through that call, so
 * after release they throw as well.
 */
package com.norbevia.xqe.bibushandler.datasource;

import com.norbevia.xqe.bibushandler.content.ICryptoHandle;
import com.norbevia.xqe.data.model.ICAMCryptoSignon;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.reference.IResourceHolder;

/**
 * Holds a Cam Crypto signon
 * 
 */
public final class CamCryptoSignon extends DataSourceConnectionSignon implements ICAMCryptoSignon
{
	private final IResourceHolder<? extends ICryptoHandle> mCryptoHandleRef;
	
    /**
     * Construct a cam crypto signon
     * @param name The connections default name
     * @param searchPath The connections search path
	 * @param cryptoHandleRef A reference to the crypto handle
     */
	public CamCryptoSignon(final String name, final String searchPath, final IResourceHolder<? extends ICryptoHandle> cryptoHandleRef)
	{
		super(SignonType.CAMCRYPTO, name, searchPath);
		mCryptoHandleRef = cryptoHandleRef;
	}

    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.model.ICAMCryptoSignon#getCryptoHandle()
     */
    public String getCryptoHandle()
	{
		// A null from acquire is reported as GEN_ResourceWasReleased, so callers get an exception
		// rather than a null id.
		final ICryptoHandle handle = mCryptoHandleRef.acquire();
		if (null == handle)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_ResourceWasReleased);
		}
		return handle.getHandleId();
	}

    /* (non-Javadoc)
     * @see com.norbevia.xqe.bibushandler.datasource.DataSourceConnectionSignon#equals(java.lang.Object)
     */
    public boolean equals(final Object theOther)
	{
    	if (theOther == null)
    	{
    		return false;
    	}
    	if (this == theOther)
    	{
    		return true;
    	}
		if ((theOther instanceof IDataSourceConnectionSignon) && (((IDataSourceConnectionSignon)theOther).getType() == getType()))
		{
			
			// Equality depends only on the handle id, not on the name or search path given to the
			// constructor; a null id makes the signon unequal to anything but itself.
			return getCryptoHandle() != null && getCryptoHandle().equals(((CamCryptoSignon)theOther).getCryptoHandle());
			
		}
		return false;
	}
    /* (non-Javadoc)
     * @see com.norbevia.xqe.bibushandler.datasource.DataSourceConnectionSignon#hashCode()
     */
    public int hashCode() {
		if ( getCryptoHandle() != null)
			return getCryptoHandle().hashCode();
		
		return 0;
	}
}
