package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPDataCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPMemberCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPSecurityCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.ROLAPUserSecurityContext;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.IncrementManager;
import com.norbevia.xqe.trace.LogLevel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A simple wrapper around a member cache and data cache to force them to be used as a unit.
 *
 */
public class ROLAPCubeReservation
{
	/** cube for which we capture a reservation */
	private final ROLAPCube mCube;
	/** reserved member cache */
	private final ROLAPMemberCache mMemberCache;
	/** reserved data cache */
	private ROLAPDataCache mDataCache;
	/** security cache (metadata) */
	private ROLAPSecurityCache mSecurityCache;
	
	/** Global reservation ID sequence */
	private static final AtomicInteger NEXT_RESERVATION_ID = new AtomicInteger(0);

	/** Identifier of this reservation. */
	private final int mReservationID = NEXT_RESERVATION_ID.getAndIncrement();
	/** Creation timestamp of this reservation. */
	private final long mCreationTimestamp = System.currentTimeMillis();
	/** Increment identifier of the data source that this reservation is based upon. */
	private int mIncrementID;
	/** Flag that tells us if reservation is invalid (CUBE:DELETED). */
	private boolean mInvalid;
	/** Array of reservations that the cube for this reservation virtualizes. */
	private final ROLAPCubeReservation[] mSourceReservations;
	/** User security context, retained by the reservation object */
	private ROLAPUserSecurityContext mUserSecurityContext;
	
	/**
	 * Builds a reservation around the given caches. Several sub-objects can be 
	 * unspecified.
	 * @param pCube cube for which the reservation is captured
	 * @param pMemberCache member cache object, should not be null
	 * @param pDataCache data cache object. Not required, so it can be null. 
	 * @param pSecurityCache security cache (metadata). Not required, so it can be null.
	 * @param pSourceReservations array of reservations that the cube for this reservation virtualizes.
	 */
	public ROLAPCubeReservation(ROLAPCube pCube, ROLAPMemberCache pMemberCache, ROLAPDataCache pDataCache, ROLAPSecurityCache pSecurityCache, ROLAPCubeReservation[] pSourceReservations)
	{
		mCube = pCube;
		mMemberCache = pMemberCache;
		mDataCache = pDataCache;
		mSecurityCache = pSecurityCache;
		mInvalid = false;
		// Set source reservations
		mSourceReservations = pSourceReservations;
		if (pSecurityCache != null)
		{
			// The context is created once here; a security cache set later through
			// setSecurityCache does not replace it.
			mUserSecurityContext = pSecurityCache.getSecurityManager().createUserSecurityContext();
		}

		// Derived after the caches are assigned so the trace below reports the final value; a
		// system property override takes precedence over the data cache.
		mIncrementID = deriveIncrementId(pDataCache);
		
		if(ROLAPLog.isOn("ROLAPCubes.Management", LogLevel.TRACE))
		{
			// -1 marks an absent cache in the trace output, so null caches still log without
			// failing.
			int memCacheID = -1;
			if (pMemberCache != null)
			{
				memCacheID = pMemberCache.getID();
			}
			int dataCacheID = -1;
			if (pDataCache != null)
			{
				dataCacheID = pDataCache.getID();
			}
			int securityCacheID = -1;
			if (pSecurityCache != null)
			{
				securityCacheID = pSecurityCache.getID();
			}
			ROLAPLog.logTrace("ROLAPCubes.Management", 
				String.format("Reservation %d (memberCache=%d, dataCache=%d, securityCache=%d, incrementID=%d) was created.", 
					mReservationID, memCacheID, dataCacheID, securityCacheID, mIncrementID));
		}

		if(ROLAPLog.isOn("ROLAPCubes.IncrementalUpdates", LogLevel.TRACE))
		{
			ROLAPLog.logTrace("ROLAPCubes.IncrementalUpdates", 
				String.format("Reservation %d is using incrementID=%d.", 
					mReservationID, mIncrementID));
		}
	}
		
	/**
	 * Simplified constructor for use in cases where the reservation object is not virtual (and will have no source reservations)
	 */
	public ROLAPCubeReservation(ROLAPCube pCube, ROLAPMemberCache pMemberCache, ROLAPDataCache pDataCache, ROLAPSecurityCache pSecurityCache)
	{
		this(pCube, pMemberCache, pDataCache, pSecurityCache, null);
	}
	
	/**
	 * Ensure that the reservation is still valid. If not, throw OperationCanceledException.
	 */
	private void assertValid()
	{
		// Every getter except getID and isInvalid goes through this check, so an invalidated
		// reservation fails with OperationCanceledException instead of handing out stale caches.
		if (isInvalid())
		{
			throw new OperationCanceledException();
		}
	}
	
	/** Invalidate the reservation. */
	public void invalidate()
	{
		// Mark invalid first, so no more access are allowed
		mInvalid = true;
		// Then, invalidate subobjects.
		if(mMemberCache != null)
		{
			// Sub-caches are invalidated only after mInvalid is set, so a reader that checks
			// validity first sees the reservation as gone before any cache is torn down.
			mMemberCache.invalidate();
		}
		if(mDataCache != null)
		{
			mDataCache.invalidate();
		}
		if (mSecurityCache != null)
		{
			mSecurityCache.invalidate();
		}
	}
	
	/** 
	 * Is this reservation invalid? 
	 * @return true if reservation invalid, false otherwise.
	 */
	public boolean isInvalid()
	{
		return mInvalid;
	}
	
	/**
	 * Getter for the cube instance.
	 * @return the cube that was used to create the reservation
	 */
	public ROLAPCube getCube()
	{
		assertValid();
		return mCube;
	}
	
	/**
	 * Getter for the member cache instance.
	 * @return the member cache instance used in this reservation
	 */
	public ROLAPMemberCache getMemberCache()
	{
		assertValid();
		return mMemberCache;
	}
	
	/**
	 * Getter for the data cache instance.
	 * @return the data cache instance used in this reservation
	 */
	public ROLAPDataCache getDataCache()
	{
		assertValid();
		return mDataCache;
	}
	
	/**
	 * Setter for the data cache instance. Also re-derives the increment identifier.
	 */
	public void setDataCache(ROLAPDataCache pDataCache)
	{
		// Replacing the data cache also recomputes the increment ID, discarding any value set
		// earlier through setIncrementID. Unlike the getters, this setter does not check validity.
		mDataCache = pDataCache;
		mIncrementID = deriveIncrementId(pDataCache);
	}
	
	/**
	 * Setter for the security cache instance.
	 */
	public void setSecurityCache(ROLAPSecurityCache pSecurityCache)
	{
		// Does not refresh mUserSecurityContext, which still comes from the cache given to the
		// constructor.
		mSecurityCache = pSecurityCache;
	}
	
	/**
	 * Getter for the security cache instance.
	 * @return the security cache instance used in this reservation
	 */
	public ROLAPSecurityCache getSecurityCache()
	{
		assertValid();
		return mSecurityCache;
	}
	
	/** 
	 * Returns the identifier of the cube reservation created around this instance.
	 * @return the reservation ID.
	 */
	public int getID()
	{
		return mReservationID;
	}
	
	/**
	 * Getter for the incremental processing identifier that the data source must be using.
	 */
	public int getIncrementID()
	{
		assertValid();
		return mIncrementID;
	}
	
	/**
	 * Setter for the incremental increment identifier, if the default prior to data cache creation must prevail. 
	 */
	public void setIncrementID(int pIncrementID)
	{
		assertValid();
		mIncrementID = pIncrementID;
	}
	
	/**
	 * Returns the "incrementIdCurrentValue" system property when it is set; a non-numeric value
	 * throws NumberFormatException. Otherwise it uses the data cache's current increment, or 0
	 * when there is no data cache or increment manager.
	 */
	private int deriveIncrementId(ROLAPDataCache pDataCache)
	{
		// Check for property override
		String overrideIncrementID = System.getProperty("incrementIdCurrentValue");
		if (overrideIncrementID != null)
		{
			// Convert to integer and return
			return Integer.parseInt(overrideIncrementID);
		}
		
		// Derive default increment ID from data cache.
		int incrementID = 0;
		if(pDataCache != null)
		{
			IncrementManager im = pDataCache.getIncrementManager();
			if (im != null)
			{
				incrementID = im.getCurrentIncrementID();
			}
		}
		return incrementID;
	}
	
	/**
	 * Getter for the object creation timestamp.
	 */
	public long getTimestamp()
	{
		assertValid();
		return mCreationTimestamp;
	}
	
	/** Getter for the source reservations array */
	public ROLAPCubeReservation[] getSourceReservations()
	{
		assertValid();
		// Null for reservations built with the four-argument constructor. The array is returned as
		// stored, so callers share it with this reservation.
		return mSourceReservations;
	}
	
	/**
	 * Returns the user security context associated with the current cube reservation, if any.
	 */
	public ROLAPUserSecurityContext getUserSecurityContext()
	{
		assertValid();
		return mUserSecurityContext;
	}
}
