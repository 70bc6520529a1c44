/*
 * Stores a link node as a fixed-layout record in the persistent cluster's store and reads its
 * fields back from the store on each call. create appends the record field by field and returns
 * where it starts; the constructor takes that start as mPosition, and every getter adds a layout
 * offset to it.
 */
package com.norbevia.mfw4j.framework.implPersistence;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWModel;
import com.norbevia.mfw4j.framework.MFWNodeLink;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.persistence.MFWPStore;

final class MFWNodeLinkPrst extends MFWNodeLink
{

    /**
     * The record starts with the 2-byte type GUID at offset 0, then the parent position as an int
     * at 2, the child RID short at 6, the source ID short at 8 and the query path string from 10.
     * These offsets must match the write order in create.
     */
    private static final int    LAYOUT_OFFSET_PARENT                    = 2;
    private static final int    LAYOUT_OFFSET_LinkChildRID              = LAYOUT_OFFSET_PARENT+4;
    private static final int    LAYOUT_OFFSET_LinkSourceID              = LAYOUT_OFFSET_LinkChildRID+2;
    private static final int    LAYOUT_OFFSET_QueryPath                 = LAYOUT_OFFSET_LinkSourceID+2;

    static int create( MFWNodeObjectPrst objParent, short ridLinkChild, short idLinkSrc, String queryPath )
    {
        MFWPStore aStore = objParent.getPMC().getPMCStore();
        // Only the position returned by this first put is kept as the record start, so the
        // following puts must append right after it and stay in this order.
        int linkPos = aStore.putShort( MFWModel.getInstance().getLinkNodeInfo().getGUID() );
        aStore.putInt( objParent.getPosition() );
        aStore.putShort( ridLinkChild );
        aStore.putShort( idLinkSrc );
        aStore.putString( queryPath );
        return linkPos;
    }

    private int                  mPosition = -1;
    private MFWPersistentMetadataCluster    mPMC      = null;
    
    MFWNodeLinkPrst( MFWPersistentMetadataCluster myPMC, int position )
    {
        super();
        mPosition = position;
        mPMC = myPMC;
    }
    
    @Override
    public void destroy()
    {
        mPMC = null;
        super.destroy();
    }
    
    @Override
    public MFWNodeObject getParentObject()
    {
        // The parent is stored as a store position and is turned back into its in-memory node
        // through the persistent cluster.
        int parentPos = mPMC.getPMCStore().getInt( mPosition+LAYOUT_OFFSET_PARENT );
        return (MFWNodeObject) mPMC.getProxyFor(parentPos);
    }
    
    @Override
    public MFWCluster getCluster()
    {
        return mPMC.getCluster();
    }
    
    @Override
    public short getLinkChildRID()
    {
        return mPMC.getPMCStore().getShort(mPosition+LAYOUT_OFFSET_LinkChildRID);
    }
    
    @Override
    public short getLinkSourceID()
    {
        return mPMC.getPMCStore().getShort(mPosition+LAYOUT_OFFSET_LinkSourceID);
    }
    
    @Override
    public MFWQuerySpec getQuerySpec()
    {
        String queryPath = mPMC.getPMCStore().getString( mPosition+LAYOUT_OFFSET_QueryPath );
        // A new query spec is built from the stored path on every call.
        return MFWQuerySpec.create(queryPath);
    }
    
    int getPosition()
    {
        return mPosition;
    }
}
