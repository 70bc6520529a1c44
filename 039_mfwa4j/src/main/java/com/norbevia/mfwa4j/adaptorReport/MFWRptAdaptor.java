/*
 * Supplies report connections and their reuse keys, plus static helpers that raise framework
 * exceptions. createReuseInfo builds a MFWRptConnectionReuseInfo from the metadata source, and
 * connect wraps a reuse info in a new MFWRptConnection bound to this adaptor.
 */
package com.norbevia.mfwa4j.adaptorReport;

import com.norbevia.mfw4j.framework.MFWAdaptor;
import com.norbevia.mfw4j.framework.MFWConnection;
import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWMessage;

public class MFWRptAdaptor extends MFWAdaptor
{
    protected void destroy()
    {
        //nothing to do
    }
    public MFWConnection connect ( MFWConnectionReuseInfo aReuseInfo, MFWRequestContextUser aContext )
    {
        // A new connection is made on every call; aContext is not passed on.
        return new MFWRptConnection( aReuseInfo, this );
    }
    protected MFWConnectionReuseInfo createReuseInfo
    (
        MFWRequestContextUser aContext,
        MFWMetadataSource     aMetadataSrc,
        MFWNodeObject         aLinkParent
    )
    {
        return new MFWRptConnectionReuseInfo( aContext, aMetadataSrc );
    }
    static void ThrowInternal()
    {
        ThrowException( "RPT_HLP_INTERNAL_EXCEPTION" );
    }
    static void ThrowException( String code )
    {
        // The message uses the "mfwa4j" component with no parameters, so callers supply only the
        // code.
        MFWMessage msg  = new MFWMessage( "mfwa4j", code, null );
        MFWException exc = new MFWException( );
        exc.addMessage( msg );
        // ThrowException never returns normally, so a call to it can end a branch.
        throw exc;
    }
}
