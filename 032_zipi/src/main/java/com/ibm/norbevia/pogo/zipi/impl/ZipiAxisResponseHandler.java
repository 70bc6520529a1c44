/*
 * Axis response handler that ends the connection timer started by ZipiAxisRequestHandler. It reads
 * the first "zipi.step" MIME header of the response message and passes it to stopConnectionTimer
 * on the current timer.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

public class ZipiAxisResponseHandler extends BasicHandler {

    private static final long serialVersionUID = 1L;

    public void invoke(MessageContext mc) throws AxisFault {
        
        ZipiTimer currentTimer = ZipiFactory.getCurrentTimer();
        currentTimer.stopConnectionTimer(getZipiStep(mc));
        
    }

    private String getZipiStep(MessageContext mc) {
        String[] headersPerName = getZipiStepHeaders(mc);
        // The result is null when there is no response message or no "zipi.step" header. When the
        // header repeats, only its first value is used.
        return isEmpty(headersPerName) ? null : headersPerName[0];
    }

    private String[] getZipiStepHeaders(MessageContext mc) {
        Message message = mc.getResponseMessage();
        if (message != null) {
            return message.getMimeHeaders().getHeader( "zipi.step" );
        }
        return null;
    }

    private boolean isEmpty(String[] headersPerName) {
        return headersPerName==null || headersPerName.length==0;
    }

}
