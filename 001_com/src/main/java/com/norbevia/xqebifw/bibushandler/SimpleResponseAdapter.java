/*
 * Holds a ready-made response envelope and a list of attachment streams, and hands out the
 * envelope and an iterator over that list as given. clean walks the same list and closes each
 * stream.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

public class SimpleResponseAdapter extends ResponseAdapter {
    private BIBusEnvelope responseEnvelope;
    private List<? extends InputStream> attachmentList;

    private static XQELogger mErrorLogger = XQELog.getLogger(
        ServiceEnumeration.XQE,
        "XQE",
        "Exception",
        LogLevel.ERROR );


    public SimpleResponseAdapter(BIBusEnvelope envelope, List<? extends InputStream> aList) {
        responseEnvelope = envelope;
        // The list is kept by reference, not copied. The shared NULL_RESPONSE_ADAPTER passes a
        // null envelope with an empty list, so its clean has nothing to close.
        attachmentList = aList;
    }


    public Iterator<? extends InputStream> getAttachmentIterator() {
        return attachmentList.iterator();
    }

    public SOAPEnvelope getSOAPResponse() {
        return  responseEnvelope;
    }

    public void clean(MessageContext mc) {
        Iterator<? extends InputStream> it = attachmentList.iterator();
        while (it.hasNext()) {
            InputStream inStream = (InputStream)it.next();

            // Each IOException is logged rather than rethrown, so one stream that fails to close
            // does not keep the remaining streams open.
            try {
                inStream.close();
            }
            catch (IOException ioe) {
                mErrorLogger.log(ioe);
            }
        }
    }

}
