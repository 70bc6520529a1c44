package com.norbevia.xqe.data.providers.olap.cache;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract base class for OLAP metadata caches.
 * 
 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache
 */
public abstract class AbstractOLAPMetadataCache implements IOLAPMetadataCache
{
	// -------------------------------------------------------------------------
	// Start of public APIs.
	// -------------------------------------------------------------------------
	
	/**
	 * Constructor.
	 * 
	 * @param theFactory			the factory that built this object
	 * @param theParameters			cache parameters
	 */
	public AbstractOLAPMetadataCache(IOLAPMetadataCacheFactory theFactory, CacheParameters theParameters)
	{
		factory = theFactory;
		parameters = theParameters;
	}
	
	/**
	 * Get the standard logging device.
	 * 
	 * @return cache logger
	 */
	protected XQELogger getLogger()
	{
		// Created lazily without a lock. Two unsynchronized callers may each fetch a logger, and
		// that is harmless only if XQELog returns an equivalent instance.
		if (null == logger)
			logger = XQELog.getLogger(
						ServiceEnumeration.XQE,
						"XQE",
						"OlapMetadataCache",
						LogLevel.INFO);
		
		return logger;
	}
	
	// -------------------------------------------------------------------------
	// Start of implementation of IOLAPMetadataCache APIs.
	// -------------------------------------------------------------------------

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache#getLastFlushTime()
	 */
	@Override
	public final long getLastFlushTime()
	{
		return lastFlushTime;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache#getLastAccessTime()
	 */
	@Override
	public final long getLastAccessTime()
	{
		return lastAccessTime;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache#getLastModTime()
	 */
	@Override
	public final long getLastModTime()
	{
		return lastModTime;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache#getVersionId()
	 */
	@Override
	public String getVersionId()
	{
		return versionId;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache#setVersionId(java.lang.String)
	 */
	@Override
	public void setVersionId(String theVersionId)
	{
		versionId = theVersionId;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache#getFactory()
	 */
	@Override
	public final IOLAPMetadataCacheFactory getFactory()
	{
		return factory;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache#getParameters()
	 */
	@Override
	public final CacheParameters getParameters()
	{
		return parameters;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache#getMetadata(com.norbevia.xqe.data.providers.olap.MetadataOperation, com.norbevia.xqe.data.providers.olap.IRestrictions)
	 */
	@Override
	public final synchronized <T extends MetadataRecord> List<T> getMetadata(
			MetadataOperation operation, IRestrictions restrictions)
	{
		assertNotClosed();
		
		// Log the call?
		if (getLogger().isOn(LogLevel.INFO))
		{
			// Runs only when INFO is on, so the string building costs nothing when logging is off.
			// Both operation and restrictions must be non-null here, because appendMDOperation
			// calls toString on each.
			StringBuilder buffer = new StringBuilder();
			appendClassName(buffer);
			buffer.append("Retrieving metadata ");
			appendMDOperation(operation, restrictions, buffer);
			buffer.append(" from cache ");
			appendCacheParameters(buffer);
			getLogger().log(LogLevel.INFO, buffer.toString());
		}

		// Update the latest access time.
		lastAccessTime = System.currentTimeMillis();
		
		// Make the call to the implementation class.
		List<T> answer = getMetadataImpl(operation, restrictions);
		
		// Log the result.
		if (getLogger().isOn(LogLevel.INFO))
		{
			StringBuilder buffer = new StringBuilder();
			appendClassName(buffer);
			// A null answer means a miss, not an empty result. An empty list is a hit with zero
			// records and is logged as "Found 0 records".
			if (null == answer)
				buffer.append("No records found in cache ");
			else
				buffer.append("Found ").append(answer.size()).append(" records in cache");
			appendCacheParameters(buffer);
			getLogger().log(LogLevel.INFO, buffer.toString());
		}
		// Dumping the records is skipped for a null or empty answer, which would add nothing at
		// TRACE level.
		if (null != answer && !answer.isEmpty() && getLogger().isOn(LogLevel.TRACE))
		{
			getLogger().log(LogLevel.TRACE, answer.toString());
		}
		
		// Return the list to the caller.  The caller should never modify the list,
		// or the objects in the list.
		return answer;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache#putMetadata(com.norbevia.xqe.data.providers.olap.MetadataOperation, com.norbevia.xqe.data.providers.olap.IRestrictions, java.util.List)
	 */
	@Override
	public final synchronized <T extends MetadataRecord> void putMetadata(
			MetadataOperation operation, IRestrictions restrictions, List<T> records)
	{
		assertNotClosed();
		
		// Log the call?
		if (getLogger().isOn(LogLevel.INFO))
		{
			StringBuilder buffer = new StringBuilder();
			appendClassName(buffer);
			buffer.append("Putting metadata ");
			appendMDOperation(operation, restrictions, buffer);
			buffer.append(" into cache ");
			appendCacheParameters(buffer);
			getLogger().log(LogLevel.INFO, buffer.toString());
		}

		// Log the arguments?
		if (null != records && getLogger().isOn(LogLevel.TRACE))
		{
			getLogger().log(LogLevel.TRACE, records.toString());
		}
		
		// Mark the cache as dirty, update lastAccessTime and lastModTime
		dirty.set(true);
		lastAccessTime = System.currentTimeMillis();
		lastModTime = System.currentTimeMillis();

		// Make the call to the implementation class.
		putMetadataImpl(operation, restrictions, records);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache#stampLastAccessTime()
	 */
	@Override
	public synchronized void stampLastAccessTime()
	{
		assertNotClosed();
		lastAccessTime = System.currentTimeMillis();
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache#markCacheAsDirty()
	 */
	@Override
	public synchronized void markCacheAsDirty()
	{
		assertNotClosed();
		dirty.set(true);
		lastAccessTime = System.currentTimeMillis();
		lastModTime = System.currentTimeMillis();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache#needsFlushing()
	 */
	@Override
	public final synchronized boolean needsFlushing()
	{
		return dirty.get();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache#flush()
	 */
	@Override
	public final synchronized void flush()
	{
		assertNotClosed();

		// Log the call?
		if (getLogger().isOn(LogLevel.INFO))
		{
			StringBuilder buffer = new StringBuilder();
			appendClassName(buffer);
			buffer.append("Flushing cache ");
			appendCacheParameters(buffer);
			getLogger().log(LogLevel.INFO, buffer.toString());
		}

		// Update the cache states.
		dirty.set(false);
		lastFlushTime = System.currentTimeMillis();
		lastAccessTime = System.currentTimeMillis();
		
		// Flush the member storage.
		if (null != memberStorage)
		{
			try
			{
				memberStorage.flush();
			}
			catch (CacheException ex)
			{
				// The checked CacheException is wrapped in an XQERuntimeException, so flushImpl is
				// skipped when the member storage fails.
				throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, ex);
			}
		}
		
		// Make the call to the implementation class.
		flushImpl();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache#invalidate(com.norbevia.xqe.data.providers.olap.MetadataOperation, com.norbevia.xqe.data.providers.olap.IRestrictions)
	 */
	@Override
	public final synchronized boolean invalidate(MetadataOperation operation, IRestrictions restrictions)
	{
		assertNotClosed();
		
		// Log the call?
		if (getLogger().isOn(LogLevel.INFO))
		{
			StringBuilder buffer = new StringBuilder();
			appendClassName(buffer);
			buffer.append("Invalidating metadata ");
			appendMDOperation(operation, restrictions, buffer);
			buffer.append(" in cache ");
			appendCacheParameters(buffer);
			getLogger().log(LogLevel.INFO, buffer.toString());
		}

		// Update the latest access time.
		lastAccessTime = System.currentTimeMillis();
		
		// Make the call to the implementation class, and then update metadata according to the return code
		if (invalidateImpl(operation, restrictions))
		{
			dirty.set(true);
			lastModTime = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache#clear()
	 */
	@Override
	public final synchronized void clear()
	{
		// clear marks the cache dirty even when it was already empty, so a later flush always
		// runs.
		assertNotClosed();
		
		// Log the call?
		if (getLogger().isOn(LogLevel.INFO))
		{
			StringBuilder buffer = new StringBuilder();
			appendClassName(buffer);
			buffer.append("Clearing cache ");
			appendCacheParameters(buffer);
			getLogger().log(LogLevel.INFO, buffer.toString());
		}
		
		// Update the cache states.
		dirty.set(true);
		lastAccessTime = System.currentTimeMillis();
		lastModTime = System.currentTimeMillis();
		
		// Make the call to the implementation class.
		clearImpl();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache#isClosed()
	 */
	@Override
	public final synchronized boolean isClosed()
	{
		return closed;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache#close()
	 */
	@Override
	public final synchronized void close()
	{
		// Return immediately if the cache is already closed.
		if (closed)
			return;
		
		// Log the call?
		if (getLogger().isOn(LogLevel.INFO))
		{
			StringBuilder buffer = new StringBuilder();
			appendClassName(buffer);
			buffer.append("Closing cache ");
			appendCacheParameters(buffer);
			getLogger().log(LogLevel.INFO, buffer.toString());
		}

		// Mark as closed, perform the base close, and then make the impl call.
		closed = true;
		if (null != memberStorage)
		{
			try
			{
				memberStorage.close();
			}
			catch (CacheException ex)
			{
				throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, ex);
			}
			memberStorage = null;
		}
		closeImpl();
	}

	// -------------------------------------------------------------------------
	// Start of protected methods.
	// -------------------------------------------------------------------------
	
	/**
	 * Clear the contents of the cache.
	 */
	protected abstract void clearImpl();
	
	/**
	 * Close the contents of the cache.
	 */
	protected abstract void closeImpl();
	
	/**
	 * Flush unsaved changes from the cache.
	 * <p>
	 * The {@link #needsFlushing() } method can be used to determine if unsaved changes
	 * are pending.
	 */
	protected abstract void flushImpl();
	
	/**
	 * Get metadata out of the cache.  If no matching records are found matching the
	 * specified metadata operation and restrictions, the cache should return null.
	 * If matching records are found, the cache should clone the records and return
	 * the clones.
	 * <p>
	 * Warning: This method is <b>not</b> thread-safe and must be wrapped to provide
	 * thread safety!
	 * 
	 * @param operation		metadata operation to get
	 * @param restrictions	metadata restrictions
	 * @return list of cloned MetadataRecord objects with restrictions applied, or null
	 */
	protected abstract <T extends MetadataRecord> List<T> getMetadataImpl(MetadataOperation operation, IRestrictions restrictions);
	
	/**
	 * Put metadata into the cache.  If the list of records is empty or null, the cache
	 * should add an empty list to its cache for given operation and restrictions.
	 * This will allow pure message-based implementations to distinguish between "no
	 * records" and "nothing ever looked".
	 * <p>
	 * Message-based implementations should also examine the metadata operation and metadata
	 * restrictions to see if they contain restrictions which fulfill all user-required
	 * restrictions.  If they can, drop the user-required restrictions from the restrictions
	 * object when building the cache entry so that this records can be used to fulfill
	 * several similar requests.
	 * <p>
	 * There is no need to check that the metadata list does not contain the requested records
	 * in the cache - that has already happened at a higher level.
	 * <p>
	 * Warning: This method is <b>not</b> thread-safe and must be wrapped to provide
	 * thread safety!
	 * 
	 * @param operation		metadata operation to put into cache, can be invalid for message-based caches
	 * @param restrictions	metadata restrictions, can be invalid for message-based caches
	 * @param records		list of records, can be empty or null
	 */
	protected abstract <T extends MetadataRecord> void putMetadataImpl(MetadataOperation operation, IRestrictions restrictions, List<T> records);
	
	/**
	 * Invalidate the cached metadata matching the operation and restrictions.
	 * 
	 * @param operation		metadata operation to invalidate
	 * @param restrictions	metadata restrictions to invalidate
	 * @return	true if something was invalidated, false otherwise
	 */
	protected abstract boolean invalidateImpl(MetadataOperation operation, IRestrictions restrictions);
	
	/**
	 * Assert that the cache has not been closed.
	 */
	protected void assertNotClosed()
	{
		// Every public mutator and getMetadata calls this first, so any use after close fails with
		// IllegalStateException. close and isClosed do not call it.
		if (closed)
			throw new IllegalStateException("Cache was closed");
	}

	// -------------------------------------------------------------------------
	// Start of private methods.
	// -------------------------------------------------------------------------

	private void appendClassName(StringBuilder buffer)
	{
		buffer.append(getClass().getName())
			  .append(": ");
	}
	
	private void appendCacheParameters(StringBuilder buffer)
	{
		buffer.append('{')
			  .append(parameters.toString())
			  .append('}');
	}
	
	private void appendMDOperation(MetadataOperation operation, IRestrictions restrictions, StringBuilder buffer)
	{
		buffer.append('[')
			.append(operation.toString())
			.append(restrictions.toString())
			.append(']');
	}
	
	// -------------------------------------------------------------------------
	// Start of instance variables.
	// -------------------------------------------------------------------------

	private final IOLAPMetadataCacheFactory factory;
	private final CacheParameters parameters;
	/**
	 * Volatile so that isClosed and assertNotClosed see the latest value across threads.
	 */
	private volatile boolean closed = false;

	/**
	 * All three times start at construction time, so a fresh cache reports equal flush, access and
	 * modification times.
	 */
	private volatile long lastFlushTime = System.currentTimeMillis();
	private volatile long lastAccessTime = System.currentTimeMillis();
	private volatile long lastModTime = System.currentTimeMillis();
	
	/**
	 * Protected so subclasses can read or set the dirty flag directly. The public methods change
	 * it only while holding the instance lock.
	 */
	protected final AtomicBoolean dirty = new AtomicBoolean(false);
	
	private XQELogger logger = null;
	
	/**
	 * Never assigned in this class, so it stays null unless a subclass sets it.
	 */
	private MemberStorage memberStorage = null;
	
	private String versionId = null;
}
