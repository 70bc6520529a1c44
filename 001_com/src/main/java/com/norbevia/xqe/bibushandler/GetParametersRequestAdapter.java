package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.parameters.RequestParameters;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GetParametersRequestAdapter extends RequestAdapter {

	private static final String RESPONSE = "response";
	private static final String PARAMETERS = "parameters";
    public static final String GET_PARAMETERS_ELEMENT_NAME = "getParameters";

	@Override
	public ResponseAdapter executeRequest( RequestEnvironment reqEnv 
										 ) throws XQEException {

		// collect operation specific metric info
		MetricsService.collectMetricInfo(reqEnv, "requestType", "getParameters");

		BIBusEnvelope requestEnvelope = reqEnv.getRequestEnvelope();
        // The getParameters element is detached from the request body before it
		// becomes the root of a new document
        Element v5RootElement = requestEnvelope.getBody().element(GetParametersRequestAdapter.GET_PARAMETERS_ELEMENT_NAME);
        v5RootElement.detach();

        //
        // only root element
        //
        Document requestDocument = DocumentHelper.createDocument(v5RootElement);

        // Data to be returned
        BIBusEnvelope responseEnvelope = new BIBusEnvelope();

		// setup for invocation
		ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();
		// Entering the context here must be matched by exit() in the finally block, on every path.
		ExecutionEnvironmentContext executionEnvironmentContext 
			= ExecutionEnvironmentContext.enter(executionEnvironment);
		// resources protected by MultiRequestContext
		MultiRequestContext multiRequestContext  
			= QueryEngine.getInstance().configureMultiRequestContext(reqEnv, requestDocument);
		// The reference count is raised before try and lowered in finally, so every increment gets
		// its decrement.
		multiRequestContext.incrementRefCount();

        RequestParameters requestParameters = null;

        RequestParameters oldRequestParameters = multiRequestContext.getRequestParameters();
        // A snapshot is taken only when all parameters are resolved and one of them is a
        // master-detail parameter. When requestParameters stays null, nothing is restored
        // afterwards.
        if ( 
            oldRequestParameters.hasParameters() &&
            !oldRequestParameters.getParameters().hasUnresolvedParameters()
        ) {
            if ( oldRequestParameters.getParameters().hasMasterDetailParameter() ) {
            // Save request parameters before updating them (they are restored in the finally block)
            // No need to do this if there aren't any master detail parameters.
            // No need to do this if unresolved parameters exist. We'd just be wasting our time.
            requestParameters = oldRequestParameters.clone();
        }
        }

		try {

			// Now re-validate all parameters in this request
			Element updateSet = requestDocument.getRootElement().element("updateSet");
			// Requests carrying an updateSet take the update-query preparation path; all others
			// take the plain prepare path.
			if(updateSet != null)
			{
				getEngine().prepareUpdateQueryRequest(requestDocument, reqEnv);
			}
			else
			{
				getEngine().prepareRequest(requestDocument, reqEnv, false);
			}

			// Unresolved parameters exception was not thrown; 
			// So:
			// 1) add a <response/> node to the response
			responseEnvelope.getBody().addElement(RESPONSE);
			// 2) look up the <response> element
			Element responseElement = responseEnvelope.getBody().element(RESPONSE);
			// 3) copy the request items of resolved parameters into the <response> element
			Map<String,Element> requestParameterNodes = collectRequestParameterNodes(v5RootElement);
			appendParameterValueItems(requestParameterNodes, reqEnv, responseElement);
		}
		catch(UnresolvedParameterException up)
		{
			// An UnresolvedParameterException was thrown, then add the	Unresolved Parameters
			// portions returned by the UnresolvedParamterException to the response
			Element responseElement = up.getUnresolvedParametersResponse();
			// Now add the response to the envelope
			responseEnvelope.getBody().add(responseElement);							
		}
        catch ( DataSourceException dse ) {
            // failQuery already records the failure metrics, so the exception is rethrown as is
            // without reporting it again.
            failQuery(reqEnv, v5RootElement, "isV5QueryExecuted", dse); // collect metrics, don't call again
            throw dse;
        }
        catch ( Throwable t ) {
            // Any other failure is recorded and rethrown wrapped as an XQE runtime exception, so
            // the code below runs only after success or unresolved parameters.
            failQueryReThrowAsXQERTE(reqEnv, v5RootElement,t, "isV5QueryExecuted");
        }
        finally {
            if ( requestParameters != null ) {
                // Restore previous request parameters (including dependencies)
                multiRequestContext.setRequestParameters(requestParameters);
            }

            multiRequestContext.decrementRefCount();
            executionEnvironmentContext.exit();
        }

		// collect operation specific metric info
		MetricsService.collectMetricInfo(reqEnv, "isV5QueryExecuted", "true");
		List<InputStream> attachmentList =  Collections.<InputStream>emptyList();
		SimpleResponseAdapter result = new SimpleResponseAdapter(responseEnvelope,
																 attachmentList);
		return result;
	}

	/**
	 * Returns the name of this operation.
	 */
	@Override
	public String getOperationName() {
		return GetParametersRequestAdapter.GET_PARAMETERS_ELEMENT_NAME;
	}

	@Override
	public void setEngine(QueryEngine newEngine) {
		super.setEngine(newEngine);
	}

	/*
	 * Pluck the <item> elements from the <parameters> node.  Use the contents of the 
	 * name element as the map key in the map.
	 */
	private Map<String,Element> collectRequestParameterNodes(Element v5RootElement)
	{
	    Element requestParametersElem = v5RootElement.element(PARAMETERS);
	    Map<String,Element> requestParametersMap = new HashMap<String,Element>();
	    if (null == requestParametersElem) {
	        return requestParametersMap;
	    }
	    List<Element> requestParametersElements = requestParametersElem.elements();

	    // Add all items to a map
	    for(Element itemElem : requestParametersElements)
	    {
	    	Element nameElem = itemElem.element("name");
	    	String name = nameElem.getText();
	    	requestParametersMap.put(name,itemElem);
	    }
	    return requestParametersMap;
	}

	/*
	 * Pull original <item> elements of resolved parameters out of the request document
	 * and feed them into the response document.  
	 * If the parameter is missing from the request document, don't add anything.  
	 */
	private void appendParameterValueItems(Map<String,Element> requestParameters , RequestEnvironment environment , Element responseElem)
	{
		// With no request items to copy, the response is left untouched, and no parameters element
		// is created.
		if (0 == requestParameters.size()) {
			return;
		}

		Parameters parametersMap = environment.getRequestParameters();
	    Element parametersElem = responseElem.element(PARAMETERS);
	    if (null == parametersElem) {
	    	// Touch up the response element
	        parametersElem = Parameters.createParametersElement();
	        responseElem.add(parametersElem);
	    }
		for(Entry<String, Parameter> parameterEntry: parametersMap.entrySet())
		{
			// Trimmed so the name matches the map key, which comes from the untrimmed text of the
			// request's name element.
			String parameterName = parameterEntry.getKey().trim();
			Parameter parameter =  parameterEntry.getValue();
			if(parameter.isResolved())
			{
				Element itemElem = requestParameters.get(parameterName);
				if(null != itemElem )
				{
					// Detached first, because a dom4j node cannot be added to a second parent
					// while it still has one.
					itemElem.detach();
					parametersElem.add(itemElem);
				}
			}
		}
		// The size is recounted from the element, so it includes any items already present before
		// this call.
		Parameters.setParametersArraySize(parametersElem, parametersElem.elements().size());
	}
}
