/*
 * Extends the asynchronous BIBus XML helper with bracket strings and with qualified names for the
 * asynchReply, details and asynchDetail elements in the bus namespace, plus a result name that has
 * no namespace.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.async.service.AsyncBIBusXMLHelper;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import org.dom4j.DocumentHelper;
import org.dom4j.QName;

// specializes the async xml helper on behalf of ROLAP
public class ROLAPBIBusXMLHelper extends AsyncBIBusXMLHelper{

	public static final String LEFT_BRACKET = "[";
    public static final String RIGHT_BRACKET = "]";

    public static final QName QN_BUS_ASYNCH_REPLY=DocumentHelper.createQName("asynchReply",BIBusEnvelope.NS_BUS);

    // does not have a bus prefix
    public static final QName QN_RESULT=DocumentHelper.createQName("result");

    public static final QName QN_BUS_DETAILS=DocumentHelper.createQName("details",BIBusEnvelope.NS_BUS);

    public static final QName QN_BUS_ASYNCH_DETAIL=DocumentHelper.createQName("asynchDetail",BIBusEnvelope.NS_BUS);
}
