/*
 * Connects the FM model source to the framework's adaptor mechanism. connect builds an
 * MFWFmConnection bound to this adaptor. createReuseInfo captures the model's identity from the
 * request context and metadata source, and reconstructReuseInfo rebuilds that identity from a
 * persisted cluster at a given position.
 */
package com.norbevia.mfwa4j.adaptorFM;

import com.norbevia.mfw4j.framework.MFWAdaptor;
import com.norbevia.mfw4j.framework.MFWConnection;
import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.framework.implPersistence.MFWPersistentMetadataCluster;

public final class  MFWFmAdaptor extends MFWAdaptor
{

    public MFWFmAdaptor()
    {
     super();
    }

    public MFWConnection connect(MFWConnectionReuseInfo aReuseInfo, MFWRequestContextUser aContext)
    {
     return new MFWFmConnection(aReuseInfo, this);
    }

    protected MFWConnectionReuseInfo createReuseInfo(MFWRequestContextUser aContext,
                                                         MFWMetadataSource aMetadataSrc,
                                                         MFWNodeObject     aLinkParent)
    {
        // The link parent is ignored, so the reuse info depends only on the context and the
        // metadata source.
        return new MFWFmConnectionReuseInfo(aContext, aMetadataSrc);
    }

    public MFWConnectionReuseInfo reconstructReuseInfo(MFWPersistentMetadataCluster aPMC, int aPosition)
    {
        return MFWFmConnectionReuseInfo.reconstruct(aPMC, aPosition);
    }

    /**
     * The adaptor holds no resources of its own, so there is nothing to release here.
     */
    protected void destroy()
    {
    }

}

// End of MFWFmAdaptor.java
