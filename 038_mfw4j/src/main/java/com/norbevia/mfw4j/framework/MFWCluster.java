/*
 * Holds one connection's metadata as a cluster, creating its link manager, index manager, string
 * pool and root node through that connection the first time each is asked for. Owners are counted
 * in mRefCount, whose updates are made under mConnLock. For each link ID a LinkClusters entry maps
 * each request context to the cluster reached through that link; these entries are added on demand
 * by getLinkedCluster and connected through MFW.getInstance().findOrCreateCluster. Lookups try the
 * index manager, then the connection, then the linked clusters, first one level deep and then
 * recursively. Unregistering an owner releases that context's linked clusters and may mark the
 * connection as not reusable; destroy expects a zero count and then tears everything down.
 */
package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.framework.log.MFWLogClusterCreation;
import com.norbevia.mfw4j.framework.log.MFWLogClusterDeletion;
import com.norbevia.mfw4j.framework.log.MFWLogClusterOwner;
import com.norbevia.mfw4j.utilities.MFWConfiguration;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWModelNotFoundException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

public final class MFWCluster
{
    /**
     * Tracks the clusters reached through one link of the enclosing cluster, one per request
     * context, and passes itself as the owner to findOrCreateCluster and unregisterOwner.
     */
    private static final class LinkClusters implements MFWClusterOwner
    {
        /**
         * Compared directly by getLinkedCluster and isStale to pick the entry for a link; the
         * constructor always overwrites the -1.
         */
        private short mLinkID=-1;   
        private MFWLinkManager mLinkMngr=null;
        /**
         * Keyed by context, so the same linked cluster can appear under several contexts;
         * getClusters removes such duplicates.
         */
        private  ConcurrentHashMap<MFWRequestContextUser, MFWCluster> mContext2Clusters=null;


        LinkClusters(MFWLinkManager linkMngr, short linkID)
        {
            mLinkID=linkID;
            mLinkMngr=linkMngr;
            mContext2Clusters=new ConcurrentHashMap<MFWRequestContextUser, MFWCluster>();
        }

        /**
         * With doConnect false this is a pure lookup that may return null. With true, a context
         * without an entry is resolved from the link manager's source and container for mLinkID
         * and the result is stored for that context.
         */
        MFWCluster getClusterFor(MFWRequestContextUser aContext, boolean doConnect)
        { 
            MFWCluster outCluster = null;
            outCluster=mContext2Clusters.get(aContext);
            if( !doConnect )
                return outCluster;

            if (outCluster==null)
            {
                MFWMetadataSource aLinkSrc = mLinkMngr.getLinkSource(mLinkID);
                MFWNodeObject aLinkCont = mLinkMngr.getLinkContainer(mLinkID);
                outCluster=MFW.getInstance().findOrCreateCluster(this, aContext, aLinkSrc, aLinkCont);
            }
            // Also runs when an entry already existed, storing the same cluster again.
            mContext2Clusters.put(aContext, outCluster);               
            return outCluster;
        }

        /**
         * Appends into the caller's list and uses contains to skip clusters already there, so
         * several entries merge without duplicates.
         */
        void getClusters(ArrayList<MFWCluster> outClusters)
        {
            Iterator<MFWCluster> itr = mContext2Clusters.values().iterator();
            while (itr.hasNext())
            {
                MFWCluster aCluster = itr.next();
                if (!outClusters.contains(aCluster))
                    outClusters.add(aCluster);
            }
        }

        /**
         * Removing the entry first makes a second call for the same context do nothing. A removed
         * cluster's connection is told its source is closing, then this entry drops its owner
         * reference on that cluster.
         */
        void notifyLinkSourceUnregister(MFWRequestContextUser aContext, MFWCluster sourceCluster)
        {
            MFWCluster linkCluster = mContext2Clusters.remove(aContext);
            if( linkCluster != null )
            {
                linkCluster.getConnection().notifyLinkSourceClosing(sourceCluster, aContext);
                linkCluster.unregisterOwner(this, aContext);
                linkCluster = null;
            }
        }

        public String getStringRepresentation()
        {
            StringBuffer outStr = new StringBuffer("LinkClusters: link ID:");
            outStr.append(Integer.toString(mLinkID));

            outStr.append(" from cluster ");
            MFWCluster ownerCluster = mLinkMngr.getLinkContainer(mLinkID).getCluster();

            // The hash code is printed through Double.toString, so a hash of 42 appears as "42.0".
            outStr.append(Double.toString(ownerCluster.hashCode()));
            return outStr.toString();
        }


        /**
         * Asserts the context map is empty, so every context must already have been released
         * through notifyLinkSourceUnregister.
         */
        void destroy()
        {
            MFWException.ASSERT(mContext2Clusters.isEmpty(),"All link clusters must be released by now");
            mContext2Clusters=null;
            mLinkMngr=null;
        }
    }


    /**
     * Guards the changes to mRefCount, the find-or-add of LinkClusters entries and the connect-all
     * pass, so concurrent callers neither add duplicate link entries nor see a half-updated count.
     */
    private ReentrantLock		mConnLock =new ReentrantLock();

    private MFWConnection 		mConnection;
    private MFWNodeObject 		mRootNode;
    private MFWLinkManager 		mLinkMgr = null;
    private MFWIndexManager 	mIndexMgr = null;
    private MFWStringPool 		mStringPool;
    /**
     * Holds at most one entry per link ID, because entries are only added by getLinkedCluster
     * under mConnLock.
     */
    private ConcurrentLinkedQueue<LinkClusters> 	mLinkedClusters;       
    /**
     * Changed under mConnLock but read without it through getReferenceCount and in the log calls.
     */
    private volatile int 		mRefCount;		    

    
    /**
     * Starts with no owners; registerOwner raises the count later.
     */
    MFWCluster(MFWConnection aConnection)
    {
    	mConnection = aConnection;
        mRefCount = 0;
        mLinkedClusters=new ConcurrentLinkedQueue<LinkClusters>();

        String meth = "MFWCluster::MFWCluster";
        MFWLogClusterCreation log = new MFWLogClusterCreation(meth, this);
        log.logEnd();
    }


    /**
     * Asserts that no owner is left, drops the connection, destroys the managers and root node,
     * then destroys each link entry. A RuntimeException is logged and rethrown, leaving the
     * remaining steps undone.
     */
    void destroy()
    {
        String meth = "MFWCluster::destroy()";
        MFWLogClusterDeletion log = new MFWLogClusterDeletion(meth, this);

        try {


	        int refCount = getReferenceCount();
	        if( refCount != 0 ) 
	        {
	            StringBuffer msg = new StringBuffer("At least one gateway is still hanging to this cluster, referenceCount: ");
	            msg.append(Integer.toString(refCount));

	            MFWException.ASSERT(false, msg.toString());
	        }

	        mConnection = null;
	
	        if( mLinkMgr !=null )
	            mLinkMgr.destroy();
	        mLinkMgr = null;
	
	        if( mIndexMgr != null) 
	            mIndexMgr.destroy();
	        mIndexMgr = null;
	
	        if( mStringPool != null ) 
	            mStringPool.destroy();
	        mStringPool = null;
	
	        if( mRootNode != null )
	            mRootNode.destroy();
	        mRootNode = null;

            // Each LinkClusters.destroy asserts its context map is empty, so all contexts must
            // have unregistered before this runs.
            Iterator<LinkClusters> itrLinked = mLinkedClusters.iterator();
            while( itrLinked.hasNext() ) {
                LinkClusters aLink = itrLinked.next();
                aLink.destroy();
            }
            mLinkedClusters.clear();


        } catch(RuntimeException t) { log.logEnd(t); throw t; }


        log.logEnd();
    }


  
    /**
     * The getters for the managers, string pool and root node all create their object on first
     * call through the connection and return the same one afterwards.
     */
    public MFWLinkManager getLinkManager()
    {
        if( mLinkMgr==null )
        {
            mLinkMgr = mConnection.createLinkManager();
        }
        return mLinkMgr;
    }

    public MFWIndexManager getIndexManager()
    {
        if( mIndexMgr==null)
        {
            mIndexMgr = mConnection.createIndexManager();
        }
        return mIndexMgr;
    }

    public MFWStringPool getStringPool()
    {
        if( mStringPool==null )
        {
            mStringPool = mConnection.createStringPool();
        }
        return mStringPool;
    }


    /**
     * The connection receives this cluster so a heap root node knows its owner.
     */
    public MFWNodeObject getRootNode()
    {
        if( mRootNode == null )
        {
        	mRootNode = mConnection.setupRootNode(this);
        }
        return mRootNode;
    }

    /**
     * Time values are held in the connection's reuse info, not in the cluster.
     */
    public long getTimeOfInception()
    {
        return mConnection.getReuseInfo().getInceptionTime();
    }

    public long getLastAccessedTime()
    {
        return mConnection.getReuseInfo().getLastAccessedTime();
    }

    void setLastAccessedTime(long lastAccessedTime)
    {
        mConnection.getReuseInfo().setLastAccessedTime(lastAccessedTime);
    }

    public MFWConnection getConnection()
    {
        return mConnection;
    }


    /**
     * The scan keeps the last entry whose ID matches, and a new entry is added when none matches.
     * Connecting happens after the lock is released. For example, the first call for link 3 adds
     * an entry for 3, then getClusterFor finds or creates the linked cluster for this context.
     */
    MFWCluster getLinkedCluster(MFWRequestContextUser aContext, short idLinkSrc)
    {
        LinkClusters aLinkClstrs=null;

        mConnLock.lock();
        try {
            Iterator<LinkClusters> itrLinked = mLinkedClusters.iterator();
            while( itrLinked.hasNext() ) {
                LinkClusters anElement = itrLinked.next();
                if( anElement.mLinkID ==  idLinkSrc ) {
                    aLinkClstrs = anElement;
                }
            }
            if( aLinkClstrs==null ) {
                //add an entry in the list
                aLinkClstrs=new LinkClusters(getLinkManager(), idLinkSrc);
                mLinkedClusters.add(aLinkClstrs);
            }
        } finally{
            mConnLock.unlock();
        }

        return aLinkClstrs.getClusterFor(aContext, true);
    }


    /**
     * Returns only the clusters already connected for this context and creates none, without
     * taking the lock.
     */
    public List<MFWCluster> getAllLinkedClustersFor(MFWRequestContextUser aContext)
    {
        ArrayList<MFWCluster> outClusters = new ArrayList<MFWCluster>();
        Iterator<LinkClusters> itrLinked = mLinkedClusters.iterator();
        while( itrLinked.hasNext() ) {
            LinkClusters aLnkClstrs=itrLinked.next();
            MFWCluster aLinkedCluster = aLnkClstrs.getClusterFor(aContext, false);
            if( aLinkedCluster!=null )
                outClusters.add(aLinkedCluster);
        }
        return outClusters;
    }

    /**
     * Unlike getAllLinkedClustersFor, this connects every link for the context while holding
     * mConnLock.
     */
    public List<MFWCluster> connectAllLinkedClustersFor(MFWRequestContextUser aContext)
    {
        mConnLock.lock();
        try {
            ArrayList<MFWCluster> outClusters = new ArrayList<MFWCluster>();
            Iterator<LinkClusters> itrLinked = mLinkedClusters.iterator();
            while( itrLinked.hasNext() ) {
                LinkClusters aLnkClstrs=itrLinked.next();
                MFWCluster aLinkedCluster = aLnkClstrs.getClusterFor(aContext, true);
                if( aLinkedCluster!=null )
                    outClusters.add(aLinkedCluster);
            }
            return outClusters;
        } finally{
            mConnLock.unlock();
        }
    }

    /**
     * Collects the linked clusters of every context, with duplicates removed.
     */
    public List<MFWCluster> getAllLinkedClusters()
    {
        ArrayList<MFWCluster> outClusters = new ArrayList<MFWCluster>();
        Iterator<LinkClusters> itrLinked = mLinkedClusters.iterator();
        while( itrLinked.hasNext() ) {
            LinkClusters aLnkClstrs=itrLinked.next();
            aLnkClstrs.getClusters(outClusters);
        }
        return outClusters;
    }


    /**
     * Passes the arguments to the connection in its own order: context, query spec, parent.
     */
    public void expand(MFWNodeObject parentObj, MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec)
    {
    	mConnection.expand(aContext, aQuerySpec, parentObj);
    }


    /**
     * When nothing is found anywhere, the ancestors chain is cleared so the caller never gets a
     * partial path.
     */
    public MFWNodeObject lookup(MFWInfoProperty aPropInfo, String sPropValue, MFWRequestContextUser aContext, List<MFWNodeObject> ancestorsChain)
    {

        MFWNodeObject outObj = lookupInCluster(aPropInfo, sPropValue, aContext, ancestorsChain);
        if ( outObj ==null ) {
            //check linked metadata 
            outObj = lookupInLinkedClusters(aPropInfo, sPropValue, aContext, ancestorsChain);
        }
        if ( (ancestorsChain!=null) && (outObj ==null) ) {
            ancestorsChain.clear();
        }
        return outObj;
    }

    /**
     * An index hit adds the object to the chain itself; a miss falls back to the connection, which
     * searches from the root node and fills the chain.
     */
    private MFWNodeObject lookupInCluster(MFWInfoProperty aPropInfo, String sPropValue, MFWRequestContextUser aContext, List<MFWNodeObject> ancestorsChain)
    {
        MFWNodeObject outObj = getIndexManager().lookup(aPropInfo, sPropValue);
        if ( outObj !=null ) {
            //add to ancestor chain
            if (ancestorsChain!=null)
                MFWCrnIDAdvancedLookup.addToAncestorsChain(outObj, null, ancestorsChain);
        }
        else {
            outObj = mConnection.lookup(aContext, aPropInfo, sPropValue, getRootNode(), ancestorsChain);
        }

        return outObj;
    }


    /**
     * Searches level by level. With links [4, 7] it checks the content of the cluster behind 4,
     * then behind 7, and only then recurses into 4's links and 7's links. Before each attempt the
     * chain is reset to hold only that link's container. Each step connects the linked cluster for
     * the context if it is not connected yet.
     */
    public MFWNodeObject lookupInLinkedClusters(MFWInfoProperty aPropInfo, String sPropValue, MFWRequestContextUser aContext, List<MFWNodeObject> ancestorsChain)
    {
        MFWNodeObject outObj=null;    

        short[] vLinkIDs=getLinkManager().getLinkIDs();

        //looking for the prop in the link containers first
        int idx=0;
        while ( (outObj == null) && (idx < vLinkIDs.length) ) {
            short aLinkID = vLinkIDs[idx];
            if (ancestorsChain!=null) {
                ancestorsChain.clear();
                MFWNodeObject alinkCont=getLinkManager().getLinkContainer(aLinkID);
                MFWCrnIDAdvancedLookup.addToAncestorsChain(alinkCont, null, ancestorsChain);
            }
            MFWCluster aLinkedCluster = getLinkedCluster(aContext, aLinkID);  
            outObj = aLinkedCluster.lookupInCluster(aPropInfo, sPropValue, aContext, ancestorsChain);
            ++idx;
        }

        //keep looking using recursion for the prop in the linked metadata
        idx=0;
        while ( (outObj == null) && (idx < vLinkIDs.length) ) {
            short aLinkID = vLinkIDs[idx];
            if (ancestorsChain!=null) {
                ancestorsChain.clear();
                MFWNodeObject alinkCont=getLinkManager().getLinkContainer(aLinkID);
                MFWCrnIDAdvancedLookup.addToAncestorsChain(alinkCont, null, ancestorsChain);
            }
            MFWCluster aLinkedCluster = getLinkedCluster(aContext, aLinkID);
            outObj = aLinkedCluster.lookupInLinkedClusters(aPropInfo, sPropValue, aContext, ancestorsChain);
            ++idx;
        }
        return outObj;
    }


    /**
     * Reads the volatile count without the lock, so the value can already be stale.
     */
    public int getReferenceCount()
    {
        return mRefCount;
    }

    /**
     * The log reads mRefCount after the lock is released, so it can show a later value.
     */
    void registerOwner(MFWClusterOwner owner, MFWRequestContextUser aContext)
    {
        mConnLock.lock();
        try {
            ++mRefCount;
        } finally{
            mConnLock.unlock();
        }
        String meth = "MFWCluster::registerOwner";
        MFWLogClusterOwner log = new MFWLogClusterOwner(meth, 0, owner, aContext, this, mRefCount);
        log.logEnd();
    }

    /**
     * Resets the count to zero without taking the lock; the connection calls this when cluster
     * setup fails.
     */
    void unOwn()
    {
        mRefCount = 0;
    }

    /**
     * Under the lock, the connection is told about the unregistration with the count before the
     * decrement, the context's linked clusters are released, and the last owner may trigger
     * eviction. The count then drops, for example from 1 to 0.
     */
    void unregisterOwner(MFWClusterOwner owner, MFWRequestContextUser aContext)
    {
        String meth = "MFWCluster::unregisterOwner";
        MFWLogClusterOwner log = new MFWLogClusterOwner(meth, 1, owner, aContext, this, mRefCount);

        /*
         * Lock so that owners unregistering at the same time see a consistent
         * reference count when deciding on eviction and decrementing it
         */
        mConnLock.lock();
        try {

            getConnection().notifyUnregisterOwner(owner, aContext, mRefCount);
            notifyConsumers(aContext);
            // Checks for 1 because the decrement comes after; eviction only marks the connection
            // as not reusable.
            if( (mRefCount == 1) && (getConnection().getAdaptor().shouldEvictCluster(getConnection())) ) {
                getConnection().setReusable(false);
            }
            --mRefCount;
        } catch(RuntimeException t) { log.logEnd(t); throw t; }
        finally{
            mConnLock.unlock();
        }
        log.logEnd();
        // Runs after the lock is released and only when no exception was thrown.
        MFWConnectionManager.getInstance().doWakeup();
    }

    /**
     * Releases the linked clusters held for the given context.
     *  
     *  @param aContext request context 
     */
    void notifyConsumers(MFWRequestContextUser aContext)
    {		   	    	
    	// Contexts that have no entry in a link are skipped by notifyLinkSourceUnregister.
    	Iterator<LinkClusters> itrLinked = mLinkedClusters.iterator();
    	while( itrLinked.hasNext() ) {
    		LinkClusters linkClstrs=itrLinked.next();
            linkClstrs.notifyLinkSourceUnregister(aContext, this);
    	}        
    }


    /**
     * For each link, a missing container or a stale linked cluster makes the result true. A
     * RuntimeException whose message is a configured known error code only skips that link; any
     * other is rethrown. If no link is stale, this cluster is checked against metadataSrc with no
     * link parent.
     */
    public boolean isStale(MFWRequestContextUser aContext,MFWMetadataSource metadataSrc)
    {
        Iterator<LinkClusters> itrLinked = mLinkedClusters.iterator();
        while ( itrLinked.hasNext() ) {

            LinkClusters aLnkClstrs=itrLinked.next();
            try{ 

                // doConnect is true, so checking staleness can create linked clusters for the
                // context.
                MFWCluster aLinkedCluster = aLnkClstrs.getClusterFor(aContext, true);
                if( aLinkedCluster == null ) {
                    continue;
                }

                MFWNodeObject aLinkParent=getLinkManager().getLinkContainer(aLnkClstrs.mLinkID);
                if (aLinkParent==null) {
                    // the link container is missing, so the link is considered stale
                    return true;
                }

                MFWMetadataSource aLinkSrc =getLinkManager().getLinkSource(aLnkClstrs.mLinkID);                     
                if (aLinkedCluster.isStale(aContext, aLinkParent, aLinkSrc)) {
                    return true;
                }
            } catch(RuntimeException ex){
                String errorCode = ex.getMessage();
                boolean knownErrorCode = MFWConfiguration.getInstance().isKnownErrorCode(errorCode);
                if( !knownErrorCode ){
                    throw ex;
                } 
            }
        }
        return isStale(aContext, null, metadataSrc);
    }

    /**
     * Returns true when the reuse info newly created by the adaptor shows that the connection's
     * cache is not up to date.
     */
    private boolean isStale(MFWRequestContextUser aContext, MFWNodeObject linkParent, MFWMetadataSource metadataSrc)
    {
    	MFWConnection conn = getConnection();
    	// mConnection is null after destroy, so a destroyed cluster counts as stale.
    	if ( conn ==null ) return true;
    	
        if( metadataSrc==null ){
            return true;
        } 
        else
        {                   
            // Compare a freshly created reuse info with the connection's one; a missing model
            // is rethrown, any other failure counts as not stale.
            try { 
            	MFWAdaptor adaptor = conn.getAdaptor();
                MFWConnectionReuseInfo reuseInfo = adaptor.createReuseInfo(aContext, metadataSrc, linkParent);
                return !conn.getReuseInfo().isCacheUpToDate(aContext, reuseInfo);
            }
            catch (MFWModelNotFoundException ex) {
                throw ex;
            }
            catch (Throwable t) {
                return false;
            }
        }
    }       
}
