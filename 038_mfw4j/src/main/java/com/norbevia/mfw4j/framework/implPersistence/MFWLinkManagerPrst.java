package com.norbevia.mfw4j.framework.implPersistence;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWLinkManager;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.persistence.MFWPElement;
import com.norbevia.mfw4j.persistence.MFWPList;
import com.norbevia.mfw4j.persistence.MFWPStore;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.Vector;

/**
 * See {@link MFWLinkManager} for detailed documentation on interface members. 
 *
 */
public final class MFWLinkManagerPrst extends MFWLinkManager
{
    /**
     * Persisted record for one link: a 4-byte parent position followed by the serialized metadata
     * source element, so sizeof is always 4 plus the element size.
     */
    private static final class PElementLinkSrc implements MFWPElement
    {
        int             mParentPos          = 0;
        MFWMetadataSource.PElement        mSourceElement      = null;
        MFWStringPoolPrst         mStringPool         = null;
        
        /**
         * Constructs a persistable link source element and associates a parent position.
         * @param aStringPool       the string pool to be used to manage string instances
         * @param posLinkContainer  the parent position for the given metadata source
         * @param aSource           the metadata source that is defined by this link source
         */
        PElementLinkSrc( MFWStringPoolPrst aStringPool, int posLinkContainer, MFWMetadataSource aSource )
        {
            mParentPos = posLinkContainer;
            mStringPool = aStringPool;
            mSourceElement = new MFWMetadataSource.PElement( mStringPool, aSource ); 
        }
        
        /**
         * Constructs PElementLink for the internal purpose of loading this instance. 
         * @param aStringPool   the string pool to be used to obtain string references (import only)
         */
        PElementLinkSrc( MFWStringPoolPrst aStringPool )
        {
            mParentPos = 0;
            mSourceElement = null;
            mStringPool = aStringPool;
        }
        
        @Override
        public boolean isEqual(MFWPStore aStore, MFWPElement that)
        {
            // The cast assumes the list only ever holds link source elements; any other element
            // type throws ClassCastException.
            PElementLinkSrc thatLink = (PElementLinkSrc) that;
            if ( mParentPos != thatLink.mParentPos )
                return false;
            
            // Covers both sides being null (an unloaded prototype) as well as the same element
            // instance.
            if ( mSourceElement == thatLink.mSourceElement )
                return true;
            
            if ( mSourceElement==null || thatLink.mSourceElement==null )
                return false;
            
            return mSourceElement.isEqual(aStore, thatLink.mSourceElement);
        }
        
        @Override
        public void load(MFWPStore aStore, int aPosition)
        {
            // The parent position occupies the first 4 bytes; the source element starts at
            // aPosition+4, matching persist and sizeof.
            mParentPos = aStore.getInt( aPosition );
            // create an empty source element to load into
            if ( mSourceElement == null )
                mSourceElement = new MFWMetadataSource.PElement( mStringPool );
            
            mSourceElement.load(aStore, aPosition+4 );
        }
        @Override
        public void persist(MFWPStore aStore, int aPosition)
        {
            aStore.updateInt( aPosition, mParentPos );
            // should never happen . . . but if it does - make sure we catch it here
            MFWException.ASSERT( mSourceElement != null, "Persist requires a valid Metadata Source element" );
            mSourceElement.persist(aStore, aPosition + 4 );
        }
        @Override
        public short sizeof()
        {
            // The size is derived from an empty source element when none is set, so a prototype
            // built with the import-only constructor can still report its record size.
            if ( mSourceElement == null )
                mSourceElement = new MFWMetadataSource.PElement( mStringPool );
            
            return (short) (4 + mSourceElement.sizeof());
        }
        @Override
        public int getHashCode()
        {
            // Falls back to identity hash when no source element exists, so two unloaded entries
            // hash differently even though isEqual reports them equal.
            if ( mSourceElement == null )
                return hashCode();
            
            // A parent position of 0 makes the hash 0 regardless of the source, e.g. 0 * 57 = 0.
            return mParentPos * mSourceElement.getHashCode();
        }
        
        /**
         * retrieves the persistent position of the parent container for this instance.
         * @return  the position of the parent container for this link source
         */
        int getLinkParentPosition()
        {
            return mParentPos;
        }
        
        /**
         * retrieves the non-persisted proxy of the persisted metadata source (so we can create a new link source)
         * @return  the metadata source instance managed by this link
         * @see MFWLinkManagerPrst#open(MFWPersistentMetadataCluster, MFWCluster, int)
         */
        MFWMetadataSource getLinkSource ()
        {
            MFWException.ASSERT( mSourceElement != null, "Expecting a valid persistent Metadata Source element" );
            return mSourceElement.getSource();
        }
    }
    
    /**
     * Creates an instance of MFWLinkManagerPrst. This is persisted using the {@link MFWPersistentMetadataCluster}.
     * @param myPMC             the persistent cluster that will manage this link manager instance
     * @param aCluster          the non-persisted cluster that is managed by the {@link MFWPersistentMetadataCluster} proxy.
     * @return  A persistent Link Manager
     */
    public static MFWLinkManagerPrst create( MFWPersistentMetadataCluster myPMC, MFWCluster aCluster)
    {
        // The prototype element only supplies the string pool and record size; it carries no link
        // data.
        MFWPList<PElementLinkSrc> myList = MFWPList.create( 
        		                              myPMC.getPMCStore(), 
        		                              (short)4, 
        		                              new PElementLinkSrc( myPMC.getStringPool() ));
        return new MFWLinkManagerPrst(aCluster, myList);
    }
    
    /**
     * Reconstructs (from persistence) an existing MFWLinkManagerPrst instance.
     * @param myPMC     the persistent cluster metadata that will manage access to this instance
     * @param aCluster  the non-persisted cluster that is managed by the {@link MFWPersistentMetadataCluster} proxy
     * @param aPos      the position in the persisted store of the persisted version of this instance
     * @return  A reconstructed Link Manager
     */
    public static MFWLinkManagerPrst  open( MFWPersistentMetadataCluster myPMC,
                                            MFWCluster aCluster,
                                            int aPos )
    {
        MFWPList<PElementLinkSrc> myList = MFWPList.open( myPMC.getPMCStore(), aPos );
        MFWLinkManagerPrst newLnkMngr = new MFWLinkManagerPrst(aCluster, myList);
        // Loading after construction rebuilds mLinks in list order, so a link ID is its row in the
        // persisted list.
        newLnkMngr.load(myPMC);
        return newLnkMngr;
    }
    
    /**
     * indexed collection of Link entries where the index is unique relative to the owning {@link MFWCluster}
     * and the array row position is the actual ID of the link.
     * @see MFWLinkManager
     */
    Vector <MFWLinkManager.Link>       mLinks  = null;
    /**
     * persisted list of {@link PElementLinkSrc} entries that match the {@link MFWLinkManagerPrst#mLinks} array. 
     */
    MFWPList<PElementLinkSrc>   mPLinks     = null;
    
    /**
     * Construction is performed internally through the static create and open methods.
     * @param aCluster  the non-persisted cluster that owns this link manager
     * @param aList     the persisted list of link source entries
     */
    MFWLinkManagerPrst( MFWCluster aCluster, MFWPList<PElementLinkSrc> aList )
    {
        super( aCluster );
        mLinks          = new Vector <MFWLinkManager.Link>();
        mPLinks         = aList;
    }
    
    @Override
    public void destroy()
    {
        super.destroy();
        mLinks.clear();
    }
    
    /**
     * retrieves the persistent indentifier for this persistent link manager.
     * @return The unique persistent ID of this instance
     */
    int getPosition()
    {
        return mPLinks.getPosition();
    }
    //==========================================================================================================
    // MFWLinkManager methods (overrides)                                                             BEGIN
    //==========================================================================================================
    
    @Override
    protected MFWMetadataSource getLinkSource(short idLink)
    {
        // Link IDs are shorts indexing mLinks, so valid IDs are 0 to size-1.
        MFWException.ASSERT(idLink >= 0 && idLink < mLinks.size(), 
                            "Invalid link id:"+Integer.toString(idLink));
        MFWLinkManager.Link aLink = mLinks.get(idLink);
        return aLink.mMetadataSrc;
    }

    @Override
    protected MFWNodeObject getLinkContainer(short idLink)
    {
        MFWException.ASSERT(idLink >= 0 && idLink < mLinks.size(), 
                            "Invalid link id"+Integer.toString(idLink));
        MFWLinkManager.Link aLink = mLinks.get(idLink);
        return aLink.mLinkParent;
    }

    @Override
    public short findOrAddLink(MFWMetadataSource aSource, MFWNodeObject aParent)
    {
        // Matching is by source only; an existing link is returned even if aParent differs from
        // the parent it was first added with.
        for ( int idx=0; idx < mLinks.size(); idx++ )
        {
            MFWLinkManager.Link aLink = mLinks.get( idx );
            MFWMetadataSource aSrc = aLink.mMetadataSrc;
            if ( aSrc.equals( aSource ))
                return (short)idx;
        }
        // The in-memory link and the persisted entry are appended together so their indices keep
        // matching.
        mLinks.add( new MFWLinkManager.Link( aSource, aParent ) );			// still need to get the ID
        // The cast to short assumes fewer than 32768 links; beyond that IDs wrap negative.
        short idNewLink = (short)(mLinks.size()-1);
        // The parent must be a persistent node object, since its store position is what gets
        // recorded.
        mPLinks.add( new PElementLinkSrc( (MFWStringPoolPrst) mOwnerCluster.getStringPool(),
        								  ((MFWNodeObjectPrst) aParent).getPosition(),
        								  aSource ));
        setupGlobalLinks(aSource, idNewLink);
        return idNewLink;
    }

    @Override
    protected short[] getLinkIDs()
    {
        short[] outIDs = new short[mLinks.size()];
        for ( int idx=0; idx < outIDs.length; idx++ )
            outIDs[idx] = (short) idx;
        return outIDs;
    }
    
    //==========================================================================================================
    // MFWLinkManager methods (overrides)                                                                 END
    //==========================================================================================================
    private void load( MFWPersistentMetadataCluster myPMC )
    {
        PElementLinkSrc anEntry = new PElementLinkSrc( myPMC.getStringPool() );
        MFWPList<PElementLinkSrc>.Iterator keyItr = mPLinks.getIterator();
        while   ( keyItr.hasNext() )
        {
            keyItr.next(anEntry);
            // The parent is resolved from its stored position through the cluster proxy, so the
            // parent node must be reachable from this cluster.
            MFWNode parent = myPMC.getProxyFor(anEntry.getLinkParentPosition());
            mLinks.add( new MFWLinkManager.Link( anEntry.getLinkSource(), (MFWNodeObject) parent ));
        }
    }
}
