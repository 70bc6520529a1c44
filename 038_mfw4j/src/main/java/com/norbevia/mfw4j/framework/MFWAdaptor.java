package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.framework.implPersistence.MFWPersistentMetadataCluster;
import com.norbevia.mfw4j.framework.log.MFWLogEviction;
import com.norbevia.mfw4j.framework.log.MFWLogEvictionExamination;
import com.norbevia.mfw4j.framework.log.MFWLogEvictionExaminationPMC;
import com.norbevia.mfw4j.framework.log.MFWLogException;
import com.norbevia.mfw4j.framework.policies.MFWEvictionPolicy;
import com.norbevia.mfw4j.utilities.MFWConfiguration;
import com.norbevia.mfw4j.utilities.MFWException;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Abstract Adaptor class that all MFW adaptors must derive from.
 */
public abstract class MFWAdaptor
{
	// create a read/write lock to allow the read access by multiple
	// threads while locking a single thread doing the write access
	private ReadWriteLock					mReadWriteLock	= new ReentrantReadWriteLock();
	private MFWConfiguration.MFWConfigSource	mSrcConfig		= null;
	private ArrayList<MFWConnection>	  	mConnections	= new ArrayList<MFWConnection>(20);

	/**
	 * constructor
	 */
	protected MFWAdaptor()
	{

	}

	/**
	 * destroy called at the end of life cycle
	 */
	protected void destroy()
	{

		// Disconnect all connections; iterate over a copy since unregister removes from the list
		for (MFWConnection aConnection : new ArrayList<MFWConnection>(mConnections))
		{
			unregister( aConnection);
		}

		MFWException.ASSERT( mConnections.size()==0, "All connectios by now must have been disconnected");

		// After destroy the lock and list are null, so no other method may be called on this
		// adaptor.
		mReadWriteLock	= null;
		mSrcConfig		= null;
		mConnections	= null;
	}

	/**
	 * associate the supplied eviction policy with appropriate category of Eviction policies
	 * @param policy
	 */
	protected void associateEvictionPolicy( MFWEvictionPolicy policy)
	{
		MFWConnectionManager.getInstance().addEvictionPolicy( policy);
	}

	/**
	 * connect to connection described for by reuse info
	 * @param aReuseInfo
	 * @param aContext
	 * @return connection acording to resue info
	 */
	public abstract MFWConnection connect(MFWConnectionReuseInfo aReuseInfo, MFWRequestContextUser aContext);

	/**
	 * abstract method that a derived class should overwrite to create reuse info for this connection
	 * @param aContext
	 * @param aMetadataSrc
	 * @param aLinkParent
	 * @return
	 */
	protected abstract MFWConnectionReuseInfo createReuseInfo( MFWRequestContextUser aContext,
			MFWMetadataSource aMetadataSrc, MFWNodeObject aLinkParent);


	/**
	 * reconstructs information that will allow us to re-conections -- for persistency
	 * @param aPMC
	 * @return Reuse info
	 */
	public MFWConnectionReuseInfo reconstructReuseInfo(MFWPersistentMetadataCluster aPMC,
			int aPosition )
	{
		// Subclasses that support persistence must override this method; the base version only
		// asserts.
		MFWException.ASSERT( false, "ReconstructReuseInfo " +
				" is not suppoerted for connections of this type:",
				getSourceConfig().getSourceType());
		return null;
	}

	/**
	 * get source configuration
	 * @return source configuration
	 */
	public MFWConfiguration.MFWConfigSource getSourceConfig()
	{
		return mSrcConfig;
	}


	/**
	 * set source configuration for this adaptor
	 * @param aSrcConfig
	 */
	protected void setSourceConfig(MFWConfiguration.MFWConfigSource aSrcConfig)
	{
		mSrcConfig = aSrcConfig;
	}

	/**
	 * unregister the connection that is being disconnect
	 * @param aConnection
	 */
	private void unregister( MFWConnection aConnection)
	{
		// get the write lock and ensure that all other read/write operations
		// to this struct are frozen
		mReadWriteLock.writeLock().lock();

		try
		{
			// remove the connection from the list
			int index = mConnections.indexOf( aConnection);
			// A connection missing from the list is treated as a broken invariant, not a no-op.
			MFWException.ASSERT( index >=0, "Unable to find the connection that is being unregistered");
			mConnections.remove( index);
		}
		finally
		{
			// release write lock on success or exception
			mReadWriteLock.writeLock().unlock();
		}

		// next release all resources related to this connection
		aConnection.getCluster().destroy();
		aConnection.destroy();
	}

	/**
	 * utility method to know if persistent caching is enabled or not for the metadata source
	 * @param aMetadataSrc
	 * @return true/false : Says if persistent caching is enabled
	 */
	private boolean persistentCachingEnabled( MFWMetadataSource aMetadataSrc)
	{
		String sCacheMode = (String)aMetadataSrc.getConnectionItem( "cachingMode");
		// A per-source cachingMode takes precedence. Only when it is absent does the adaptor
		// capability decide. For example, a source value of "memory" disables persistence even if
		// the capability says "persistent".
		boolean isEnabled = "persistent".equals( sCacheMode) ||
			(sCacheMode == null && "persistent".equals(mSrcConfig.getCapability( "cachingMode")));

		// persistent caching is always disabled for the DMDDS adaptor
		if (isEnabled && "com.norbevia.mfwa4j.adaptorDimMDDS.MFWDimAdaptor".equals(getClass().getName()))
		{
			isEnabled = false;
		}
		return isEnabled;
	}

	/**
	 * MFW4J API
	 * retrieve a pointer to MFWConnection to this inbound data source
	 * If the item already existed, use the meta data object that is already loaded
	 * for this item via some other link
	 *
	 * @param anOwner -- owner to register with the cluster
	 * @param aContext -- request context
	 * @param aMetadataSrc -- meta data source to initialize the connection with
	 * @param aLinkParent -- link parent that contains the descendants
	 * @return MFWConnection
	 */
	MFWConnection findOrCreateConnection( MFWClusterOwner anOwner, MFWRequestContextUser aContext,
			MFWMetadataSource aMetadataSrc, MFWNodeObject aLinkParent)
	{
		MFWConnectionReuseInfo inReuseInfo = createReuseInfo( aContext, aMetadataSrc, aLinkParent);
		MFWConnection	outConn			= null;

		// first try to find a connection that fits this reuse request with a read lock
		mReadWriteLock.readLock().lock();

		/**
		 * attempt to find an existing connection that can be reused using a read lock
		 */
		try
		{
			outConn = findOpenConnection( anOwner, aContext, inReuseInfo);
		}
		finally
		{
			// release read lock on success or exception
			mReadWriteLock.readLock().unlock();
		}

		if ( outConn != null)
		{
			// found a reusable connection and it is still valid -- use it
			return outConn;
		}

		MFWCluster newCluster = null;
		MFWConnection.EClusterSetup eSetupType = MFWConnection.EClusterSetup.kEUnknown;

		// did not find a reusable connection -- following code will set up a new connection
		// get the write lock and ensure that all other threads are frozen
		mReadWriteLock.writeLock().lock();

		// The second search is needed because another thread may have added a matching connection
		// between the read-lock release and the write-lock acquisition; skipping it would create a
		// duplicate connection and cluster for the same reuse info.
		try {

			/**
			 * it is possible that by the time we get the write lock or come out
			 * some other thread added a connection of our liking into the list
			 * test that out again just in case
			 */
			outConn = findOpenConnection( anOwner, aContext, inReuseInfo);

			if ( outConn != null)
			{
				// found a reusable connection -- use it without creating a new connection
				return outConn;
			}

			/***
			 * can not use an existing connection -- create a new connection based on
			 * parameters that are passed to us
			 */
			if ( persistentCachingEnabled(aMetadataSrc))
			{
				// The connection and cluster are created before the persistent lookup because
				// findOrCreate needs the cluster. A true result means a new persistent store was
				// created and must be fully expanded; false means an existing one is
				// reconstructed.
				outConn = connect( inReuseInfo, aContext);
				newCluster = new MFWCluster( outConn);
				boolean bCreated = MFWPersistentMetadataCluster.findOrCreate( aContext, newCluster,
						inReuseInfo);
				if ( bCreated)
					eSetupType = MFWConnection.EClusterSetup.kEInitializeExpandAll;
				else
					eSetupType = MFWConnection.EClusterSetup.kEReconstruct;

				mConnections.add( outConn);
			}
			else
			{
				// Without persistent caching, the cluster always starts with a plain initialize.
				outConn = connect( inReuseInfo, aContext);
				newCluster = new MFWCluster( outConn);
				eSetupType = MFWConnection.EClusterSetup.kEInitialize;
				mConnections.add( outConn);
			}

			// The cluster is attached while still under the write lock, so findOpenConnection and
			// evictClusterIfRequired, which call getCluster() on every listed connection, see it
			// together with the list entry.
			outConn.setCluster( newCluster);

			// By default register as the one of the owners of this cluster.
			newCluster.registerOwner( anOwner, aContext);

		} // end try
		finally
		{
			// release write lock on success or exception
			mReadWriteLock.writeLock().unlock();
		}

		// outside the write lock, let the connection initialize and return the connection obj
		outConn.setup( newCluster, aContext, aLinkParent, eSetupType);

		return outConn;
	} // end of findOrCreateConnection

	/**
	 * adaptor implementation to find an open connection for the supplied information
	 * @param anOwner
	 * @param aContext
	 * @param inReuseInfo
	 * @return connection for the stated rquest
	 */
	private MFWConnection findOpenConnection( MFWClusterOwner anOwner, MFWRequestContextUser aContext,
			MFWConnectionReuseInfo inReuseInfo)
	{
		// loop through all the connections and try to find a reusable connection
		// that fits the particular reuse info criteria stated above
		MFWConnection aConn;

		for (int i=0; i < mConnections.size(); i++)
		{
			aConn = mConnections.get( i);
			// A connection is returned only if it is marked reusable, matches the requested reuse
			// info, and reports its cache as up to date. The first match in list order wins.
			if (( aConn.isReusable()) &&
				( aConn.getReuseInfo().isReusableFor( inReuseInfo)))
			{
				// reuse only if the cached metadata of the connection is still up to date;
				// the found connection's cluster is registered for this owner and context
				if (aConn.getReuseInfo().isCacheUpToDate( aContext, inReuseInfo))
				{
					// Registering the owner happens under whatever lock the caller holds: the read
					// lock on the first search, the write lock on the second. Its reference count
					// then keeps the connection from being evicted.
					aConn.getCluster().registerOwner( anOwner, aContext);
					return aConn;
				}
			}
		}

		// Null tells the caller to fall through to creating a new connection.
		return null;
	}

	/**
	 * run through the list of connections and remove ones that have been evicted
	 */
	void evictConnections()
	{
		// The count logged is the list size taken before the write lock is acquired.
		MFWLogEvictionExamination log	= new MFWLogEvictionExamination(
				"MFWAdaptor::evictConnections for adaptpr:" +
				getSourceConfig().getSourceType(), mConnections.size());

		// get the write lock to ensure that the other threads that are accessing/modifying
		// the cluster are temporarily frozen
		mReadWriteLock.writeLock().lock();

		try
		{
			// Connections whose eviction check threw are collected here and removed after the loop
			// rather than during it, so removal does not interfere with the indexing loop. They
			// are dropped from the list without being destroyed.
			List<MFWConnection> failedConns = new ArrayList<MFWConnection>();

			// remove all connections in list that have been evicted
			for ( int i = mConnections.size()-1; i >= 0 ; i--)
			{
				MFWConnection conn = mConnections.get( i);

				// close and evict clusters if required
				evictClusterIfRequired( conn, failedConns);
			}

			// loop through the failed connections and remove them from the list
			for (MFWConnection aConn : failedConns)
			{
				mConnections.remove( aConn);
			}

		}
		finally
		{
			// free the writer lock
			mReadWriteLock.writeLock().unlock();
		}

		// close the log to indicate that we have logged the examination
		log.logEnd();
	}

	/**
	 * unregisters owner for the cluster -- when owner has finished using
	 * the cluster
	 * @param owner
	 * @param aCluster
	 * @param aContext
	 */
	void unregisterOwner( MFWClusterOwner owner, MFWCluster aCluster,
			MFWRequestContextUser aContext)
	{
		// get the write lock to ensure that the other threads that are accessing the cluster
		// are temporarily frozen
		mReadWriteLock.writeLock().lock();

		try
		{
			aCluster.unregisterOwner( owner, aContext);
		}
		finally
		{
			mReadWriteLock.writeLock().unlock();
		}
	}


	/***
	 * checks the registered eviction policies against the reuse info of the connection
	 * @param aConn
	 * @return true if any policy asks for the cluster to be evicted
	 */
	boolean shouldEvictCluster( MFWConnection aConn)
	{
		boolean bEvict = false;

		// get the policies on this eviction item from the global policies
		// registered with the Connection manager that control all eviction
		// policies for connections
		ArrayList<MFWEvictionPolicy> vDefaultPolicies =
			MFWConnectionManager.getInstance().getEvictionPolicies();

		// Every policy is consulted even after one asks for eviction, so each requesting policy
		// gets its own log entry.
		for( int i=0; i < vDefaultPolicies.size(); i++)
		{
			MFWEvictionPolicy aPolicy = vDefaultPolicies.get( i);
			short evictAction = aPolicy.getEvictionAction( aConn.getReuseInfo());

			// action 1 requests eviction of the cluster
			if ( evictAction == 1)
			{
				// log the policy that requested the eviction
				MFWLogEviction log = new MFWLogEviction( "MFWAdaptor::shouldEvictCluster",
					aConn.getReuseInfo(), aPolicy.toString());
				log.logEnd();

				bEvict = true;
			}
		}

		return bEvict;
	}


	/**
	 * evict the cluster pointing to the supplied connection if appropriate
	 *
	 * @param aConn
	 * @param failedConns
	 */
	private boolean evictClusterIfRequired( MFWConnection aConn, List<MFWConnection> failedConns)
	{
		boolean bEvicted = false;

		// Get the cluster to which the connection belongs
		MFWCluster aCluster = aConn.getCluster();

		MFWLogEvictionExamination log = new MFWLogEvictionExamination(
				"MFWAdaptor:evictClusterIfRequired", aCluster);
		try
		{
			// If there are no more references then close/evict any clusters if required
			if (aCluster.getReferenceCount()==0)
			{
				// close/evict cluster only if can be checked for eviction and
				// (connection is not reusable or should be evicted)
				bEvicted = aConn.canBeCheckedForEviction() && (!aConn.isReusable() ||
								shouldEvictCluster( aConn));
				if ( bEvicted)
					unregister( aConn);
			}
		}
		catch (Throwable t)
		{
			// Set connection to not reusable so that new other connections that run
			// will try to avoid using this connection
			aConn.setReusable( false);

			log.logEnd( t);

			// add to the list of failed connections to be removed
			failedConns.add( aConn);
		}

		log.logEnd();

		return bEvicted;
	}

	/**
	 * collects in use PMCs that must not be evicted
	 * @param inUsePMCs
	 */
	void collectInUsePMCs( List<String> inUsePMCs)
	{
		// get the read lock to ensure during collecting this information that
		// no other thread is attemptint to modifiy this connections vector
		mReadWriteLock.readLock().lock();

		try {

			for (MFWConnection aConn : mConnections)
			{
				if ( aConn.isAssociatedWithPMC())
				{
					inUsePMCs.add(aConn.getPMC().getPMCStore().getCanonicalFilePath());
				}
			}
		}
		finally
		{
			mReadWriteLock.readLock().unlock();
		}
	}


	/**
	 * collects the PMCs that have expired PMCs -- expired file paths will be
	 * in the form of canonical file path strings
	 *
	 * @param inUsePMCFilePaths
	 * @param mapExpiredPMCs
	 */
	static void collectExpiredPMCs( List<String> inUsePMCFilePaths,
			Map<String, ArrayList<String>> mapExpiredPMCs)
	{
		File pmcDir = new File( MFWConfiguration.getInstance().getPMCDirectoryPath());

		ArrayList<File> pmcFiles = new ArrayList<File>(100);

		// 1. Collect all PMC files
		collectReuseInfo( pmcDir, pmcFiles, MFWConnectionReuseInfo.PMCFileFilter);

		MFWLogEvictionExaminationPMC logAll = new MFWLogEvictionExaminationPMC(
				"MFWAdaptor::removePMCsIfRequired", "All", pmcFiles.size());

		List<MFWEvictionPolicy> vPMCPolicies =
			MFWConnectionManager.getInstance().getPMCEvictionPolicies();

		// 2. Now collect all PMC files that meet the removal criteria
		for ( ListIterator<File> itr = pmcFiles.listIterator(); itr.hasNext();)
		{
			try
			{
				File aPMCFile = itr.next();

				// If the PMC is active (i.e. in use by a connection) then don't consider it
				if (!inUsePMCFilePaths.contains( aPMCFile.getCanonicalPath()))
				{
					MFWPersistentMetadataCluster.collectIfExpired( vPMCPolicies, aPMCFile,
							mapExpiredPMCs);
				}
			}
			// Pass through runtime exceptions and wrap checked exceptions, such as
			// those thrown by aPMCFile.getCanonicalPath()
			catch (RuntimeException t)
			{
				throw t;
			}
			catch (Throwable t)
			{
				throw new RuntimeException( t);
			}
		}

		logAll.logEnd();
	}

	/**
	 * deletes the expired PMCs from disk -> given these have expired
	 * @param expiredPMCs
	 */
	void deleteExpiredPMCs( ArrayList<String> expiredPMCs)
	{
		// we need to ensure that we do not delete PMCs that we believe have expired, but are
		// in use. So during the attempt to delete the expired PMCs, we are freezing the
		// list of the connections

		// get the write lock to ensure that we do an atomic check to ensure that
		// none of the PMCs that we are currently considering as expired are not in use. This
		// is ensures that no other thread adds a connection (with a reference to a PMC that we
		// think is expired) due to the access to the connection list (which is held by adaptor)

		mReadWriteLock.writeLock().lock();

		try
		{
			ArrayList<String> inUsePMCs = new ArrayList<String>(mConnections.size());

			for (MFWConnection aConn : mConnections)
			{
				if ( aConn.isAssociatedWithPMC())
				{
					inUsePMCs.add(aConn.getPMC().getPMCStore().getCanonicalFilePath());
				}
			}

			// now delete one by one all PMC files that has expired
			for ( String expPMCFilePath : expiredPMCs)
			{
				try {

					if ( !inUsePMCs.contains( expPMCFilePath))
					{
						MFWPersistentMetadataCluster.deletePMCFile( expPMCFilePath);
					}
				}
				catch ( Throwable t)
				{
					MFWLogException le = new MFWLogException( t, "");
					le.logEnd();
				}
			}
		}
		finally
		{
			mReadWriteLock.writeLock().unlock();
		}
	}

	/**
	 * static utility method that recursively collects the PMC files below the supplied entry
	 *
	 * @param entry
	 * @param pmcFiles
	 * @param nameFilter
	 */
	private static void collectReuseInfo( File entry, ArrayList<File> pmcFiles, FileFilter nameFilter)
	{
		// Directories are recursed into; anything else reaching here is treated as a PMC file. The
		// filter is applied only to directory children, so a top-level plain file is added
		// unfiltered.
		if ( entry.isDirectory()) {

			File[] children = entry.listFiles( nameFilter);

			for (int i=0; i < children.length; i++)
			{
				collectReuseInfo( children[i], pmcFiles, nameFilter);
			}
		}
		else
		{
			pmcFiles.add( entry);
		}
	}
}
