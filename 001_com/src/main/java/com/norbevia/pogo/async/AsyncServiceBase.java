package com.norbevia.pogo.async;

import java.util.Locale;

import org.dom4j.Element;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

/**
 * Helpers of the asynchronous services.
 */
public abstract class AsyncServiceBase implements AsyncService {

    /**
     * A reply for the request with the request's bus header and an empty body, stored in the
     * message context as its response envelope.
     *
     * @param responseName the name of the body's first element, or null for an empty body
     */
    public static BIBusEnvelope prepareSkeletalResponse(BIBusEnvelope requestEnvelope, MessageContext mc,
            String responseName) {
        BIBusEnvelope response = new BIBusEnvelope();
        if (requestEnvelope != null) {
            // The copied header keeps the reply in the request's conversation; a non-null request
            // must carry a header.
            response.setBIBusHeader(requestEnvelope.getBIBusHeader().createCopy());
        }
        if (responseName != null) {
            Element body = response.getBody();
            // Names without a prefix get the bus prefix, e.g. "queryResponse" becomes
            // "bus-prefix:queryResponse".
            body.addElement(responseName.indexOf(':') < 0
                    ? BIBusEnvelope.NS_BUS.getPrefix() + ":" + responseName : responseName, BIBusEnvelope.URI_BUS);
        }
        if (mc != null) {
            mc.setProperty("response.envelope", response);
            // A locale already set is kept.
            if (mc.getProperty("locale") == null) {
                mc.setProperty("locale", Locale.getDefault());
            }
        }
        return response;
    }
}
