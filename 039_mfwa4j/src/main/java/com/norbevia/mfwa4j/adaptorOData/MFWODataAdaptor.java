/*
 * Plugs the OData adaptor into the framework. connect always creates an MFWODataConnection. Reuse
 * info is either built new or rebuilt from a persisted cluster by MFWODataConnectionReuseInfo,
 * which decides when a cached connection can serve a later request.
 */
package com.norbevia.mfwa4j.adaptorOData;

import com.norbevia.mfw4j.framework.MFWAdaptor;
import com.norbevia.mfw4j.framework.MFWConnection;
import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.framework.implPersistence.MFWPersistentMetadataCluster;

public final class MFWODataAdaptor extends MFWAdaptor
{
    public MFWConnection connect(MFWConnectionReuseInfo aReuseInfo, MFWRequestContextUser aContext)
    {
        return new MFWODataConnection(aReuseInfo, this);
    }

    protected MFWConnectionReuseInfo createReuseInfo(MFWRequestContextUser aContext, MFWMetadataSource aMetadataSrc, MFWNodeObject aLinkParent)
    {
        // returning non-null mean we will use caching of connection.
        return new MFWODataConnectionReuseInfo(aContext, aMetadataSrc);
    }

    /**
     * The cluster and position are handed unchanged to reconstruct, which restores the reuse info
     * stored there.
     */
    public MFWConnectionReuseInfo reconstructReuseInfo(MFWPersistentMetadataCluster aPMC, int aPosition)
    {
        return MFWODataConnectionReuseInfo.reconstruct(aPMC, aPosition);
    }

    protected void destroy()
    {        
    }
}
