/*
 * Creates a response handler for a moser function name by matching the name to a
 * ResponseHanlderEntry constant and loading that entry's class by reflection. The factory instance
 * itself is shared and created lazily, but every create call builds a new handler and gives it the
 * requested function name.
 */
package com.ibm.bi.qs.xqe.moserfunction.response;

import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;

public class ResponseHandlerFactory {

    /**
     * Created on the first get() call and reused after that.
     */
    private static ResponseHandlerFactory factory;

    public static ResponseHandlerFactory get() {
        if (factory == null) {
            factory = new ResponseHandlerFactory();
        }
        return factory;
    }

    public IMoserCommandResponseHandler create(String moserFunctionName) {
        ResponseHanlderEntry entry = null;
        try {
            // The match is exact and case-sensitive against constant names. For example,
            // "validateAll" maps to validateAll, while "foo" falls back to Default.
            entry = ResponseHanlderEntry.valueOf(moserFunctionName);
        } catch (IllegalArgumentException e) {
            entry = ResponseHanlderEntry.Default;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<IMoserCommandResponseHandler> implClass = (Class<IMoserCommandResponseHandler>) Class
                    .forName(entry.getResponseHandlerClass());
            // The handler class needs an accessible no-argument constructor.
            IMoserCommandResponseHandler handler = implClass.newInstance();
            // The handler gets the name that was requested, not "Default", even when the fallback
            // entry was used.
            handler.setMoserFunctionName(moserFunctionName);
            return handler;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // Reflection failures become an INTERNAL_ERROR that names the requested function.
            throw new QueryServiceException(e, QueryServiceMessageKeys.INTERNAL_ERROR,
                    String.format("can not create handler for moser command %s ", moserFunctionName));
        }

    }
}
