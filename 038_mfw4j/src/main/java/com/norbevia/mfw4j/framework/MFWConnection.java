package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.framework.implHeap.MFWIndexManagerHeap;
import com.norbevia.mfw4j.framework.implHeap.MFWLinkManagerHeap;
import com.norbevia.mfw4j.framework.implHeap.MFWNodeObjectRootHeap;
import com.norbevia.mfw4j.framework.implHeap.MFWStringPoolHeap;
import com.norbevia.mfw4j.framework.implPersistence.MFWPersistentMetadataCluster;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class MFWConnection 
{
	
	/**
	 * The setup state moves only forward, from NOT_STARETD to STARTED and then to COMPLETE or
	 * FAILED.
	 */
	private static final int SETUP_STATE_NOT_STARETD = 0;
	private static final int SETUP_STATE_STARTED = 1;
	private static final int SETUP_STATE_COMPLETE = 2;
	private static final int SETUP_STATE_FAILED = 3;
	
	
	private MFWConnectionReuseInfo mReuseInfo;
    private MFWAdaptor mAdaptor;
    private MFWCluster mCluster;
    private volatile boolean mReusable;
    private volatile RuntimeException mSetupException = null;
    private MFWPersistentMetadataCluster mPMC;
    private boolean mbCaseSensitive;
    private final AtomicInteger mSetupState = new AtomicInteger(SETUP_STATE_NOT_STARETD);
    private final ReentrantLock mSetupLock = new ReentrantLock();
    private final Condition mSetupCond = mSetupLock.newCondition();
    

	// Defines connection specific cluster setup types
	enum EClusterSetup {
		kEUnknown,
		kEInitialize,
		kEInitializeExpandAll,
		kEReconstruct
	};
	
	
    protected MFWConnection(MFWConnectionReuseInfo aReuseInfo, MFWAdaptor anAdaptor)
    {
        mReuseInfo = aReuseInfo;
        mAdaptor = anAdaptor;
        mCluster = null;
        mReusable = true;
        mbCaseSensitive = true;
    }
    
    /**
     * Returns true if a Persistent Metadata Cluster is associated with this connection.
     * 
     * @return True if a PMC is associated with this connection, false otherwise
     */
	final boolean isAssociatedWithPMC() 
	{
		return (mPMC != null);
	}
	
	/**
	 * The checks before the lock are a fast path once setup has ended. The loop re-tests the state
	 * after each wakeup, so a spurious wakeup or a signal seen early does not return too soon.
	 * Interruption is wrapped in an unchecked exception.
	 */
	final void waitForSetup() 
	{
		if( mSetupException != null ) 
			throw mSetupException;

		if( mSetupState.get() == SETUP_STATE_COMPLETE )
			return;

		mSetupLock.lock();
		try {

			while( (mSetupState.get() != SETUP_STATE_COMPLETE) &&
					(mSetupState.get() != SETUP_STATE_FAILED) ) {
				mSetupCond.await();
			}
		} catch( InterruptedException ie ) {
			throw new RuntimeException(ie);
		} finally {
			mSetupLock.unlock();
		}

		if( mSetupException != null ) 
			throw mSetupException;	
	}


	/**
	 * Only the caller that wins the compareAndSet runs the setup; later callers return at once and
	 * must use waitForSetup. The state is set before signalAll, under the same lock the waiters
	 * use, so no waiter misses the end. The winner rethrows a setup failure just as waiters would.
	 */
	final void setup(MFWCluster newCluster, MFWRequestContextUser aContext, MFWNodeObject aLinkParent, EClusterSetup eSetupType)
	{
		MFWException.ASSERT(eSetupType != EClusterSetup.kEUnknown, "The connection set up type cannot be unknown!");

		if( mSetupState.compareAndSet(SETUP_STATE_NOT_STARETD, SETUP_STATE_STARTED) ) {
			initializeCluster(newCluster, aContext, aLinkParent, eSetupType);

			mSetupLock.lock();
			try{
				mSetupCond.signalAll();
			}finally{
				mSetupLock.unlock();
			}

			if( mSetupException != null ) throw mSetupException;
		}
	}

	final boolean canBeCheckedForEviction()
	{
		return (mSetupState.get() == SETUP_STATE_COMPLETE) || (mSetupState.get() == SETUP_STATE_FAILED);
	}

	final boolean setupFailed()
	{
		return ( mSetupState.get() == SETUP_STATE_FAILED );
	}

	/**
	 * Catches every Throwable so the state always leaves STARTED; otherwise waitForSetup would
	 * block forever. On failure, owners are dropped and the connection is marked not reusable. The
	 * persistent cluster is deleted only when it was being fully expanded.
	 */
	private void initializeCluster(MFWCluster newCluster, MFWRequestContextUser aContext, MFWNodeObject aLinkParent, EClusterSetup eSetupType)
	{
		try {
			if( eSetupType == EClusterSetup.kEReconstruct ){
				// it is recreation of the connection (cluster)
				reconstructSetup(aContext, aLinkParent);

			}else{
				initialSetup(aContext, aLinkParent);
			}
			
            // A persistent cluster is saved only after the full expansion has succeeded.
            if( eSetupType == EClusterSetup.kEInitializeExpandAll ){
            	expandAll(aContext, aLinkParent);

            	// save the fully expanded persistent cluster
            	if (getPMC() != null)
            		getPMC().saveAndReopen();
            	
            }
            
			mSetupState.set(SETUP_STATE_COMPLETE);

		} catch( Throwable th ) {
			newCluster.unOwn();	
			
			if( th instanceof RuntimeException )
				mSetupException = (RuntimeException)th;
			else
				mSetupException = new RuntimeException(th);

			// discard the persistent cluster of a failed full expansion
			if( (eSetupType == EClusterSetup.kEInitializeExpandAll) && 
					(mPMC != null) ) {
				mPMC.deleteUnOwned();
				mPMC = null;
			}
			
			mSetupState.set(SETUP_STATE_FAILED);
			setReusable(false);
		}
	}    
    
    
    /**
     * Creates a suitable index manager for the current connection type.
     * 
     * @return A suitable index manager for the current connection type.
     */
    public MFWIndexManager createIndexManager() 
    {
        if( mPMC != null ) 
        	return mPMC.getIndexManager();
        
		return new MFWIndexManagerHeap();
    }
    
    /**
     * Creates a suitable link manager for the current connection type.
     * 
     * @return A suitable link manager for the current connection type.
     */
    public MFWLinkManager createLinkManager() 
    {
        if( mPMC != null ) 
        	return mPMC.getLinkManager();
        
        // The heap link manager is bound to mCluster, so setCluster must have run before this.
        return new MFWLinkManagerHeap(mCluster);
    }
    
    /**
     * Creates a suitable string pool for the current connection type.
     * 
     * @return A suitable string pool for the current connection type.
     */
    public MFWStringPool createStringPool() 
    {
        if( mPMC != null ) 
        	return mPMC.getStringPool();

        return new MFWStringPoolHeap();
    }

    /**
     * Determines if the MFWConnection may be reused by future clusters.
     * 
     * @return True if the MFWConnection can be reused in the future.
     */
    public final boolean isReusable()
    {
        return mReusable;
    }
    
    /**
     * Closes this MFWConnection and releases its resources, updating and closing the
     * Persistent Metadata Cluster if one is associated with this MFWConnection.
     */
    public void destroy()
    {
        mReuseInfo.destroy();
        mAdaptor = null;
        mCluster = null;
        if( mPMC != null )
        	mPMC.updateUsageInfoAndClose();
    }

    /**
     * Returns a persistent root object, or a heap root object, depending on whether or not a
     * Persistent Metadata Cluster is associated with this MFWConnection. 
     * 
     * @param ownerCluster the MFWCluster that owns the heap root node.
     * @return the root object of this MFWConnection.
     */
    protected MFWNodeObject setupRootNode(MFWCluster ownerCluster)
    {
        if( mPMC != null ) {
            return mPMC.getRootObject();
        }

        return new MFWNodeObjectRootHeap(ownerCluster);
    }
    
    /**
     * Expands a node object as described by the query spec.
     * 
     * @param aContext the MFWRequestContextUser for this expand.
     * @param aQuerySpec the MFWQuerySpec describing the intention of this expand.
     * @param parentNode the MFWNodeObject to expand.
     */
    protected abstract void expand(MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec, MFWNodeObject parentNode);

    /**
     * Searches the metadata source for and returns the first node object that meets the search criteria.
     * 
     * @param aContext the MFWRequestContextUser on behalf of which this lookup is performed.
     * @param aPropInfo the prop type we are looking for
     * @param sPropValue the prop value we are looking for
     * @param rootNode the root node of the cluster
     * @param ancestorsChain a list of ancestors 
     * @return first node object that meets search criteria. This could be null if no meta meets criteria.
     */
    protected abstract MFWNodeObject lookup(MFWRequestContextUser aContext, MFWInfoProperty aPropInfo, String sPropValue, MFWNodeObject rootNode, List<MFWNodeObject> ancestorsChain);	
    
    /**
     * Method called when linked source is closing 
     * 
     * @param pCluster the MFWCluster of the closing source
     * @param aContext the MFWRequestContextUser for which the source is closing
     */
    protected void notifyLinkSourceClosing(MFWCluster pCluster, MFWRequestContextUser aContext)
    {
    };
    
    /**
     * Method called when an owner unregisters from this connection's cluster
     * 
     * @param anOwner the MFWClusterOwner that is unregistering
     * @param aContext the MFWRequestContextUser that is unregistering
     * @param clusterRefCount -the total count of registered owners
     */
    protected void notifyUnregisterOwner( MFWClusterOwner anOwner,  MFWRequestContextUser aContext, int clusterRefCount )
    {
    };
   
    /**
     * Method called on cluster creation. 
     * 
     * @param aContext the MFWRequestContextUser
     * @param aLinkNodeParent the MFWNodeObject that is a parent of the cluster
     */
	protected void initialSetup(MFWRequestContextUser aContext , MFWNodeObject aLinkNodeParent)
    {
    };   
   
    /**
     * Method called on cluster reconstruction.
     * 
     * @param aContext the MFWRequestContextUser
     * @param aLinkNodeParent the MFWNodeObject that is a parent of the cluster
     */
	protected void reconstructSetup(MFWRequestContextUser aContext, MFWNodeObject aLinkNodeParent)
    {
    };   
   
    /**
     * Method called on cluster creation to expand the cluster completely.
     * 
     * @param aContext the MFWRequestContextUser
     * @param aLinkNodeParent the MFWNodeObject that is a parent of the cluster
     */
	protected void expandAll(MFWRequestContextUser aContext , MFWNodeObject aLinkNodeParent)
    {
        MFWException.ASSERT( false, "Expand all is not supported for connections of this type:", getSource().getType() );
    }
    

    /**
     * Evaluates a dynamic property; overridden by connections that support further dynamic properties.
     * 
     * @param aContext the MFWRequestContextUser
     * @param ridDynProp the RID of the dynamic property
     * @param parentNode the MFWNodeObject the property belongs to
     */
    protected String evaluateDynamicProperty( MFWRequestContextUser aContext,short ridDynProp, MFWNodeObject parentNode)
    {
        String outValue=null;
        // Reports "true" when this connection's cluster is not the gateway cluster of the context,
        // that is, when the node came through a link. Other properties yield null here.
        if (ridDynProp==MFWModelRes.getInstance().RID_isFromLinkedSource) { //we are processing this property for all adaptors
            outValue = (getCluster().equals(aContext.getGatewayCluster())? "false" :"true");
        }
        return outValue;
    }    
    
    /**
     * Returns the adaptor that was responsible for this MFWConnection.
     * 
     * @return the adaptor that was responsible for this MFWConnection.
     */
    public final MFWAdaptor getAdaptor()
    {
        return mAdaptor;	
    }
    
    /**
     * Returns a summary of the identity of this MFWConnection and its ability to be reused.
     * 
     * @return the Reuse Info for this MFWConnection.
     */
    public final MFWConnectionReuseInfo getReuseInfo()
    {
        return mReuseInfo;
    }
    
    /**
     * Returns the MFWMetadataSource of this MFWConnection.
     * 
     * @return the MFWMetadataSource of this MFWConnection.
     */
    public final MFWMetadataSource getSource()
    {
        return mReuseInfo.getMetadataSource();	
    }
    
    /**
     * Returns the cluster represented by this MFWConnection.
     * 
     * @return the cluster represented by this MFWConnection.
     */
    public final MFWCluster getCluster()
    {
        return mCluster;
    }
    
    /**
     * Returns true if this connections names (package, namespace, etc) are case sensitive.
     * 
     * @return true if this connections names (package, namespace, etc) are case sensitive.
     */
    public final boolean isCaseSensitive()
    {
        return mbCaseSensitive;
    }
    
    protected final void setReusable(boolean reusable)
    {
    	mReusable = reusable;
    }
    
    protected final void setCaseSensitiveResult(boolean bCaseSensitive)
    {
    	mbCaseSensitive = bCaseSensitive;
    }
    
    /**
     * The MFWConnection only holds a pointer to the cluster that is using this MFWConnection.
     * 
     * @param aCluster the MFWCluster that this MFWConnection represents
     */
    final void setCluster(MFWCluster aCluster)
    {
        mCluster = aCluster;
    }
    
    /**
     * Assigns this MFWConnection to utilize a Persistent Metadata Cluster.
     * 
     * @param aPMC The Persistent Metadata Cluster for the MFWConnection to use.
     */
    public final void setPMC(MFWPersistentMetadataCluster aPMC)
    {
        mPMC = aPMC;
    }
    
    /**
     * Returns the MFWPersistentMetadataCluster associated with this MFWConnection.
     * This value could be null if the MFWConnection was not assigned a
     * MFWPersistentMetadataCluster through a call to setPMC().
     * 
     * @return the MFWPersistentMetadataCluster associated with this MFWConnection
     */
    public final MFWPersistentMetadataCluster getPMC()
    {
        return mPMC;
    }

    /**
     * Provide a default expansion by simply setting the expansion status of the requested
     * instance property. <P>
     *
     * @param aContext the MFWRequestContextUser for this expand.
     * @param ridChildProp The RID of the multi-valued reference that needs expanded.
     * @param parentNode the MFWNodeObject whose status is set.
     */
    protected final void defaultExpand(MFWRequestContextUser aContext, short ridChildProp, MFWNodeObject parentNode)
    {
        parentNode.setExpandStatus(ridChildProp,(byte) 1);
    }

}
