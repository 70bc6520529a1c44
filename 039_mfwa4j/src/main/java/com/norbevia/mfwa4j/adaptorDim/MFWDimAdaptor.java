/*
 * Creates connections and reuse records for dimensional sources. createReuseInfo builds an
 * MFWDimConnectionReuseInfo from this adaptor's source config, and connect wraps that record in an
 * MFWDimConnection bound to this adaptor.
 */
package com.norbevia.mfwa4j.adaptorDim;

import com.norbevia.mfw4j.framework.MFWAdaptor;
import com.norbevia.mfw4j.framework.MFWConnection;
import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.framework.log.MFWLogDimAdaptorTraceEvent;

/**
 * Adaptor for dimensional sources; creates MFWDimConnection instances
 * and their reuse info.
 */
public final class MFWDimAdaptor extends MFWAdaptor
{
    /**
     * Logs the message with the object's hash code so trace lines about the same object can be
     * matched; dimObj must not be null.
     */
    static void debugTrace(String msg, Object dimObj)
    {
        MFWLogDimAdaptorTraceEvent logEvent = new MFWLogDimAdaptorTraceEvent();
        logEvent.log(new String[]{msg, Integer.toString(dimObj.hashCode())});
    }

    
    public MFWConnection connect(MFWConnectionReuseInfo aReuseInfo, MFWRequestContextUser aContext)
    {
        // The cast needs a record made by createReuseInfo; any other MFWConnectionReuseInfo
        // subtype throws ClassCastException.
        MFWConnection cConnection = new MFWDimConnection((MFWDimConnectionReuseInfo)aReuseInfo, this);
        
        return cConnection;
    }

    @Override
    protected void destroy() {}

    protected MFWConnectionReuseInfo createReuseInfo(
            MFWRequestContextUser aContext, MFWMetadataSource aMetadataSrc,
            MFWNodeObject aLinkParent)
    {
        return new MFWDimConnectionReuseInfo(getSourceConfig(), aContext, aMetadataSrc, aLinkParent);
    }
}
