/*
 * Adapts a message to the BaseRequestAdapter API by casting it once to XMLAMessage and passing
 * each getter through to the matching getter on that message. No value is copied into this
 * adapter, so each call reads the message's current state.
 */
package com.norbevia.xqebifw.zipi;

import com.norbevia.xqe.cubingservices.messaging.Message;
import com.norbevia.xqebifw.cubingservices.messaging.XMLAMessage;
import com.ibm.norbevia.pogo.zipi.BaseRequestAdapter;
import com.ibm.norbevia.pogo.zipi.ZipiID;
import com.ibm.norbevia.pogo.zipi.impl.ZipiMBeanID;

/**
 * Exposes the Zipi tracing attributes of an XMLA message as a request adapter.
 */
public class ZipiXMLAMessageAdapter extends BaseRequestAdapter {

    XMLAMessage xmlaMsg;


    // constructor
    public ZipiXMLAMessageAdapter(Message msg) {
        // The cast throws ClassCastException if msg is not an XMLAMessage, while a null msg passes
        // the cast and fails only at the first getter call.
        xmlaMsg = (XMLAMessage) msg;
    }

    public String getId() {
        return xmlaMsg.getZipiId();
    }

    public String getSoapAction() {
        return xmlaMsg.getSOAPaction();
    }

    public String getSource() {
        return xmlaMsg.getZipiSrc();
    }

    public String getSourceService() {
        return xmlaMsg.getZipiSrcSvc();
    }

    public String getStep() {
        return xmlaMsg.getZipiStep();
    }

    /**
     * Wraps the same id that getId returns, building a new ZipiMBeanID on each call.
     */
    public ZipiID getZipiID() {
        return new ZipiMBeanID(xmlaMsg.getZipiId());
    }

}
