/*
 * Adaptor that creates this adaptor's connections: createReuseInfo packs the source configuration,
 * request context, metadata source and link parent into reuse info, and connect builds a
 * connection from that reuse info and this adaptor.
 */
package com.norbevia.mfwa4j.adaptorBW;

import com.norbevia.mfw4j.framework.MFWAdaptor;
import com.norbevia.mfw4j.framework.MFWConnection;
import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.framework.log.MFWLogDimAdaptorTraceEvent;

public final class MFWSapBWAdaptor extends MFWAdaptor
    {
    /**
     * Logs the message together with the object's hash code as decimal text, or an empty string
     * when the object is null, so trace lines for one object can be matched.
     */
    static void debugTrace(String msg, Object dimObj){
    	MFWLogDimAdaptorTraceEvent logEvent = new MFWLogDimAdaptorTraceEvent();
    	logEvent.log(new String[] { msg, (dimObj != null) ? Integer.toString(dimObj.hashCode()) : ""});

    }

    /**
     * The body is empty, so destroying the adaptor releases nothing here.
     */
    @Override
    protected void destroy()
        {}

    /**
     * The cast requires reuse info from createReuseInfo; any other subclass throws
     * ClassCastException.
     */
    public MFWConnection connect (MFWConnectionReuseInfo aReuseInfo , MFWRequestContextUser aContext)
        {return new MFWSapBWConnection((MFWSapBWConnectionReuseInfo)aReuseInfo , this);
        }

    protected MFWConnectionReuseInfo createReuseInfo(MFWRequestContextUser aContext, MFWMetadataSource aMetadataSrc, MFWNodeObject aLinkParent)
        {return
         new MFWSapBWConnectionReuseInfo (getSourceConfig(), aContext, aMetadataSrc, aLinkParent);
        }
    }
