package com.ibm.cognos.aurora.core.logging.ipf;

import com.norbevia.indications.ILogTraceIndication;
import com.norbevia.indications.LogIndicationRenderer;

/**
 * Renders a trace indication as the base rendering followed by four tab-separated fields: object,
 * message, action string and requester.
 */
public class AthenaLogTraceIPFRenderer extends LogIndicationRenderer {
    /**
     * Do render the trace indication. Use the common renderer and add the athena specific parts
     */
    @Override
    public String doRender(Object obj) {
        if (obj instanceof ILogTraceIndication) {
            ILogTraceIndication ind = (ILogTraceIndication) obj;
            String tmpIndStr = super.doRender(ind);
            // Capacity is only a size hint: four tab separators plus the field lengths, with a null
            // message, object or requester sized as it will be appended.
            StringBuffer msg = new StringBuffer(4 * 10 + tmpIndStr.length() + String.valueOf(ind.getMessage()).length() + String.valueOf(ind.getObject()).length() + String.valueOf(ind.getRequester()).length());
            msg.append(tmpIndStr);
            msg.append('\t').append(ind.getObject());
            msg.append('\t').append(ind.getMessage());
            msg.append('\t').append(ind.getActionString());
            msg.append('\t').append(ind.getRequester());
            return msg.toString();
        } else {
            // Anything that is not a trace indication renders as an empty string rather than
            // failing.
            return "";
        }

    }

}
