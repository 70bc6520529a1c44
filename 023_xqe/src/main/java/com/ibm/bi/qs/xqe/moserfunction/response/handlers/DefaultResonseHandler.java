/*
 * Turns a moser command reply body into a response string with MoserCommandUtil, using the
 * function name that the factory set. Any error text that extraction reports becomes a
 * QueryServiceException instead of a return value.
 */
package com.ibm.bi.qs.xqe.moserfunction.response.handlers;

import com.norbevia.xqe.transformation.moser.MoserCommandUtil;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.xqe.moserfunction.response.IMoserCommandResponseHandler;

import org.dom4j.Element;

/**
 * New moser engine should try to use this default handler as much as possible.
 * 
 */
public class DefaultResonseHandler implements IMoserCommandResponseHandler {
    /**
     * Set through setMoserFunctionName by the factory before generateResponse runs; passed on to
     * extraction.
     */
    protected String functionName;

    @Override
    public String generateResponse(Element result) {
        // A one-element array acts as an out parameter for the extraction error and stays null on
        // success.
        String[] err = new String[] { null };
        String response = MoserCommandUtil.extractResponse(result, functionName, err);
        // The thrown message includes the full reply XML and the extracted error text.
        if (err[0] != null) {
            throw new QueryServiceException(QueryServiceMessageKeys.INTERNAL_ERROR, String.format(
                    "Bad response %s - %s", result.asXML(), err[0]));
        }
        return response;
    }

    @Override
    public void setMoserFunctionName(String functionName) {
        this.functionName = functionName;
    }
}
