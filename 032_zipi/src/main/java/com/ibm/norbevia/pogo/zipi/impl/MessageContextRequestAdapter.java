package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.ibm.norbevia.pogo.zipi.BaseRequestAdapter;
import com.ibm.norbevia.pogo.zipi.ZipiID;

import java.util.List;

/**
 * Request adapter that takes its request data from a MessageContext. The
 * request data is passed into the constructor to initialize member data in the
 * particular format used by Zipi.
 */
public class MessageContextRequestAdapter extends BaseRequestAdapter {

    private MessageContext mc;
    private String currentHandler;
    private String callingHandler;

    /**
     * Extracts the request information from the passed in MessageContext
     * parameter
     * 
     * @param context the message context of the request
     */
    public MessageContextRequestAdapter(MessageContext context) {
        this.mc = context;
        List<Handler> stack = mc.getHandlerTraceBackSnapShot();

        int index = stack.size() - 1;
        if (index >= 0) {
            Handler handler = stack.get(index);
            this.currentHandler = handler.getClass().getName() + ':'
                    + handler.getName();

            // If there are two or more handlers, store the name of the one below the top.
            if (index > 0) {
                this.callingHandler = stack.get(--index).getName();
            }
        }
    }

    @Override
    public String getSoapAction() {
        return currentHandler;
    }

    @Override
    public String getSourceService() {
        return callingHandler;
    }

    @Override
    public String getStep() {
        // The step and the id are read from message context properties, so they are null if those
        // properties were never set.
        return (String) mc.getProperty("zipi.step");
    }

    @Override
    public ZipiID getZipiID() {
        return (ZipiID) mc.getProperty("zipi.id");
    }
}
