/*
 * Handles a getParameters request: it moves the request body into its own document, registers that
 * document with a multi-request context, and prepares it so that unresolved parameters come back
 * as an UnresolvedParameterException. An updateSet is passed to the update preparation instead.
 * When several QRDs are present and none has master-detail links, the request is split into copies
 * whose QRDs reference distinct queries. Each copy is prepared alone, and their
 * unresolved-parameter responses are merged by parameter name. Data source failures and other
 * throwables go to the failQuery helpers. The finally block restores saved master-detail
 * parameters, releases the context reference and leaves the execution environment context.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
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
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqemoser.MoserParameterUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GetParametersRequestAdapter extends RequestAdapter
{
	
	private static final String RESPONSE = "response";
	private static final String PARAMETERS = "parameters";
	private static final String QUERY_RESULT_DEFINITIONS = "queryResultDefinitions";
	private static final String MASTER_DETAIL_LINKS = "masterDetailLinks";
	private static final String REFERENCED_QUERY = "refQuery";
	
	private static final String PARAMETER_INFO = "parameterInfo";

	

    @Override
    public ResponseAdapter executeRequest(RequestEnvironment reqEnv)
    		throws XQEException {
    		// Start of the elapsed time later recorded under isV5QueryExecuted.
    		long startTime =System.currentTimeMillis();
    		MetricsService.collectMetricInfo(reqEnv, "requestType", "getParameters");
    		
            BIBusEnvelope requestEnvelope = reqEnv.getRequestEnvelope();
    		Element v5RootElement = requestEnvelope.getBody().element(GET_PARAMETER_ELEMENT_NAME);
    		// The element has to be detached first, because dom4j will not make an element that
    		// still has a parent the root of a new document.
    		v5RootElement.detach();
			Document requestDocument = DocumentHelper.createDocument(v5RootElement);

			BIBusEnvelope responseEnvelope = new BIBusEnvelope();
			ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();
			// The returned handle is closed by eec.exit() in the finally block.
			ExecutionEnvironmentContext eec = ExecutionEnvironmentContext.enter(executionEnvironment);
			
			MultiRequestContext multiRequestContext = QueryEngine.getInstance().configureMultiRequestContext(reqEnv, requestDocument);
			// Paired with decrementRefCount in the finally block.
			multiRequestContext.incrementRefCount();
			RequestParameters requestParameters = null;

			// Keep a copy of resolved master-detail parameters so they can be restored after the request
			RequestParameters oldRequestParameters = multiRequestContext.getRequestParameters();
			// A copy is taken only when parameters exist, all of them are resolved, and at least
			// one is a master-detail parameter. In every other case nothing is restored
			// afterwards.
			if (oldRequestParameters.hasParameters() && !oldRequestParameters.getParameters().hasUnresolvedParameters() && oldRequestParameters.getParameters().hasMasterDetailParameter())
				requestParameters = new RequestParameters(oldRequestParameters);
			
			boolean bReturnUsedParameterValues = false;
			// A queryFeedback property named usedParameterValue makes every response path append
			// the used parameter values. The scan stops at the first match.
			Element queryFeedback = v5RootElement.element("queryFeedback");
			if(queryFeedback!=null)
			{
				Iterator<Element> propertyElements = queryFeedback.elementIterator("property");
				while(propertyElements.hasNext())
				{
					Element propertyElement = propertyElements.next();
					String property = propertyElement.attributeValue("name");
					if("usedParameterValue".equals(property)) 
					{
						bReturnUsedParameterValues = true;
						break;
					}
				}
			}
            try{
            	Element updateSetElement = requestDocument.getRootElement(). element("updateSet");
				// An updateSet request only prepares the update and answers with an empty response
				// element; QRD splitting is not considered.
				if(updateSetElement != null)
				{
            		this.getEngine().prepareUpdateQueryRequest(requestDocument, reqEnv);
            		responseEnvelope.getBody().addElement("response");				
				
				}
				else
	    		{
	        		// Null when the root has no querySet with a queryResultDefinitions child,
	        		// which sends the request down the single-request path.
	        		List<Element> qrds = getQRDs(v5RootElement);
	        		
					// Split into separate requests so that no request holds two QRDs referencing the same query
					if(qrds != null && qrds.size() > 1 && !doesMasterDetailLinksExist(qrds) )
					{
								List<Map<String, Element>> groupsOfQRDs = getGroupsOfQRDsNotReferencingSameQuery(qrds);
								
								List<Document> requestDocList = generateMultipleGetParamsCommands(v5RootElement, groupsOfQRDs);
								
								List<Element> upResponses = new ArrayList<Element>();
								Iterator<Document> it = requestDocList.iterator();
								while (it.hasNext()) {
									// Each copy's exception is caught here so the remaining copies
									// are still prepared. A copy that resolves fully adds no
									// response to the list.
									try {
										getEngine().prepareRequest(it.next(), reqEnv, false);
									} catch (UnresolvedParameterException  upe) {
										Element upResponse = upe.getUnresolvedParametersResponse(true);
							  			upResponses.add(upResponse);
									}
								}
								processUPResponses(responseEnvelope, upResponses, bReturnUsedParameterValues, reqEnv);
					}
					else
					{
						// If preparation succeeds, the reply is an empty response element.
						// Unresolved parameters instead reach the catch below, whose response
						// element becomes the body.
						getEngine().prepareRequest(requestDocument, reqEnv, false);
						responseEnvelope.getBody().addElement("response");
					}
	    		}    
            }catch(UnresolvedParameterException  up){
          		Element responseElement = up.getUnresolvedParametersResponse(true);
                if(bReturnUsedParameterValues)
                	MoserParameterUtil.appendUsedParameterValueToResponse(responseElement, reqEnv);
          		
          		responseEnvelope.getBody().add(responseElement);
          	}catch(final DataSourceException dse){
        		// The data source failure is recorded against the request, then the same exception
        		// is rethrown unchanged.
        		failQuery(reqEnv, v5RootElement, "isV5QueryExecuted", dse);
				throw(dse);
          	}
	        catch(final Throwable t)
	        {
				 failQueryReThrowAsXQERTE(reqEnv, v5RootElement, t, "isV5QueryExecuted");
	        }finally{
	        	// Restoring here undoes whatever the prepare calls did to the context's
	        	// parameters, on both success and failure.
	        	if(requestParameters != null)
					multiRequestContext.setRequestParameters(requestParameters);
				multiRequestContext.decrementRefCount();
	        	eec.exit();
	    		// The context path is reset to the operation name whichever branch ran.
	    		ZipiBridge.setZipiContextAndObjPath(GET_PARAMETER_ELEMENT_NAME);
	        }
            
            long time =System.currentTimeMillis()-startTime;
            
            MetricsService.collectMetricInfo(reqEnv, "isV5QueryExecuted", "true", time);
            // Responses from this adapter never carry attachments.
            List<InputStream> attachmentList = Collections.emptyList();
    		return new SimpleResponseAdapter(responseEnvelope, attachmentList);
    	}
	
 
   
	@Override
    public String getOperationName() {
        return GET_PARAMETER_ELEMENT_NAME;
    }
    
	@Override
	public void setEngine(QueryEngine newEngine)
	{
    	super.setEngine(newEngine);
    	
    }

	/**
	 * Maps the text of each item's name child to that item, reading the request's parameters
	 * element. A missing element gives an empty map, and a repeated name keeps the last item.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Element> collectRequestParameterNodes(Element v5RootElement)
	{
		Element requestParametersElem = v5RootElement.element(PARAMETERS);
		Map<String, Element> requestParametersMap = new HashMap<String, Element>();
		if (null == requestParametersElem)
		{
			return requestParametersMap;
		}

		List<Element> requestParametersElements = requestParametersElem.elements();
		for (Element itemElem : requestParametersElements) 
		{
			Element nameElem = itemElem.element("name");
            String name = nameElem.getText();
			requestParametersMap.put(name, itemElem);
		}
		
		return requestParametersMap;
	}
	
	/**
	 * Moves the request items of resolved parameters into the response's parameters element,
	 * creating that element if needed. Parameter names are trimmed before they are matched against
	 * the request items. The array size then counts all children, including any already present.
	 */
	private void appendParameterValueItems(Map<String, Element> requestParameters, 
			RequestEnvironment environment,
			Element responseElem) 
	{
		if (0 == requestParameters.size())
			return;
		Parameters parametersMap = environment.getRequestParameters();
		Element parametersElem = responseElem.element(PARAMETERS);
		if (null == parametersElem)
		{
			parametersElem = Parameters.createParametersElement();
			responseElem.add(parametersElem);
		}
		
		for (Map.Entry<String, Parameter> parameterEntry : parametersMap.entrySet())
		{
			String parameterName = parameterEntry.getKey().trim();
			Parameter parameter = parameterEntry.getValue();
			if (parameter.isResolved())
			{
				Element itemElem = requestParameters.get(parameterName);
				if (null != itemElem)
				{
					itemElem.detach();
					parametersElem.add(itemElem);
				}
			}
		}
		
		Parameters.setParametersArraySize(parametersElem, parametersElem.elements().size());
	}
	
	/**
	 * Returns the children of the first queryResultDefinitions found under a querySet child of the
	 * root, or null if there is none.
	 */
	private List<Element> getQRDs(Element rootElem){
		
		List<Element> childrenUnderRoot = rootElem.elements();
    	for(int i = 0; i < childrenUnderRoot.size(); i++) {
    		Element childUnderRoot = childrenUnderRoot.get(i);
    		if(childUnderRoot.getName().equals("querySet")) {
    			List<Element> childrenUnderQuerySet = childUnderRoot.elements();
    			for(int j = 0; j < childrenUnderQuerySet.size(); j++) {
    				Element childUnderQuerySet = childrenUnderQuerySet.get(j);
    				if(childUnderQuerySet.getName().equals(QUERY_RESULT_DEFINITIONS)){
    					
        				List<Element> childrenUnderQRDS = childUnderQuerySet.elements();
    					return childrenUnderQRDS;
    				}
    			}
    		}
    	}
    	return null;
	}
	
	/**
	 * True as soon as any QRD has a masterDetailLinks child.
	 */
	private boolean doesMasterDetailLinksExist(List<Element> qrds)
	{
		boolean bMasterDetailLinksFound = false;
		for(Element qrd : qrds)
		{
			if(qrd.element(MASTER_DETAIL_LINKS) != null)
			{
				bMasterDetailLinksFound = true;
				break;
			}
		}
		return bMasterDetailLinksFound;
	}
	
	
	/**
	 * Builds one request document per group. Each document starts from a clone of the whole root;
	 * the plan key is removed, then every QRD whose name is not in the group is detached. Kept
	 * QRDs stay in their document order.
	 */
	private List<Document> generateMultipleGetParamsCommands(Element rootElem, List<Map<String, Element>> groupsOfQRDs)
	{
		List<Document> docList = new ArrayList<Document>(groupsOfQRDs.size());
		
		boolean bPlanKeyExists = false;
		
		for(Map<String, Element> aGroup : groupsOfQRDs)
		{
			Element clonedRootElem = (Element)rootElem.clone();
			Element planKeyElem = clonedRootElem.element("V5CommandPlanKey");
			if(planKeyElem != null)
			{
				planKeyElem.detach();
				bPlanKeyExists = true;
			}
		
			List<Element> childrenUnderRoot = clonedRootElem.elements();
	    	for(int i = 0; i < childrenUnderRoot.size(); i++) {
	    		Element childUnderRoot = childrenUnderRoot.get(i);
	    		if(childUnderRoot.getName().equals("querySet")) {
	    			List<Element> childrenUnderQuerySet = childUnderRoot.elements();
	    			for(int j = 0; j < childrenUnderQuerySet.size(); j++) {
	    				Element childUnderQuerySet = childrenUnderQuerySet.get(j);
	    				if(childUnderQuerySet.getName().equals(QUERY_RESULT_DEFINITIONS)){
    						
	        				List<Element> childrenUnderQRDS = childUnderQuerySet.elements();

	        				// Drop every QRD that does not belong to the current group
	        				for(int k = 0; k < childrenUnderQRDS.size(); k++)
	        				{
	        					Element childQRD = childrenUnderQRDS.get(k);
	        					String qrdName = childQRD.attributeValue("name");

	        					
	        					boolean qrdFoundInCurrentGroup = false;
	        					
	        					// Membership is tested by the QRD name attribute, because the
	        					// group holds elements from the original request, not from this
	        					// clone.
	        					for(Element qrdInGroup : aGroup.values())
	        					{
	        						if (qrdInGroup.attributeValue("name").equals(qrdName))
	        						{
	        							qrdFoundInCurrentGroup = true;
	        							break;
	        						}
	        					}
        							
	        					if(!qrdFoundInCurrentGroup)
	        					{
	        						childQRD.detach();
	        						
	        						
	        					}
	        				}
	        				    					
	    					// Only the first queryResultDefinitions under the first querySet is
	    					// pruned.
	    					break;
	    				}
	    			}
	    			
					// The plan key depends on the request content, so compute a fresh one for the reduced request
					if(bPlanKeyExists)
					{
						// The new key element is appended as the last child of the cloned root,
						// after the pruning it describes.
						String planKey = this.getEngine().getV5CommandPlanKey(clonedRootElem);
						Element keyElement = DocumentHelper.createElement("V5CommandPlanKey");
						keyElement.addAttribute("value", planKey);
						clonedRootElem.add(keyElement);
					}				
					
					break;
	    		}
	    	}			
	    	Document newRequestDoc = DocumentHelper.createDocument(clonedRootElem);
	    	docList.add(newRequestDoc);				
		}

		return docList;
	}
	
	
	private void processUPResponses(BIBusEnvelope responseEnvelope, List<Element> upResponses, boolean bReturnUsedValues, RequestEnvironment reqEnv)
	{
		// Zero responses give an empty response element. One response is used as it is. More than
		// one are merged into a single response.
		final int numOfRepsonses = upResponses.size();
		
		switch(numOfRepsonses)
		{
			case 0:
				responseEnvelope.getBody().addElement("response");
				break;
			case 1: 
				if (bReturnUsedValues)
					MoserParameterUtil.appendUsedParameterValueToResponse(upResponses.get(0), reqEnv);
				responseEnvelope.getBody().add(upResponses.get(0));
				break;
			default:
					
				Map<String, Element> nameToParamElem = new TreeMap<String, Element>();
				Map<String, Element> nameToParamInfo = new TreeMap<String, Element>();
				
				consolidateUnresolvedParameters(upResponses, nameToParamElem, nameToParamInfo);
				
				Element responseElem = DocumentHelper.createElement("response");
				Element parametersElem = Parameters.createParametersElement();
		        // The array type is written by hand from the merged count. Example: merging p1,p2
		        // with p2,p3 gives three names, so bus:baseParameter[3].
		        String sizeValue = "bus:baseParameter[" + nameToParamElem.size() + "]";
		        parametersElem.addAttribute("SOAP-ENC:arrayType", sizeValue);
		        
				for(Element item : nameToParamElem.values())
				{
					parametersElem.add(item);
				}
					
				responseElem.add(parametersElem);

				// A parameterInfo element is added only if at least one response carried info
				// items.
				if(nameToParamInfo.size() > 0)
				{
					Element paramInfoElem =  DocumentHelper.createElement("parameterInfo");
					for(Element infoIitem : nameToParamInfo.values())
					{
						paramInfoElem.add(infoIitem);
					}
					responseElem.add(paramInfoElem);
				}
				if(bReturnUsedValues)
					MoserParameterUtil.appendUsedParameterValueToResponse(responseElem, reqEnv);
					
				responseEnvelope.getBody().add(responseElem);
		
		
		}
	}	
	
	/**
	 * Fills both maps by parameter name, keeping the first occurrence and detaching it from its
	 * source response. Example: responses with p1,p2 and p2,p3 keep p2 from the first. Because the
	 * maps are TreeMaps, the merged items come out in name order.
	 */
	private void consolidateUnresolvedParameters(List<Element> upResponses, Map<String, Element> nameToParamItem, Map<String, Element> nameToParamInfo)
	{
		Iterator<Element> itUPResps = upResponses.iterator();
		while(itUPResps.hasNext())
		{
			Element resp = itUPResps.next();
			
			Element paramsElem = resp.element(PARAMETERS);
			if(paramsElem == null)
				continue;
			List<Element> paramItems = paramsElem.elements();
			Iterator<Element> itParmItems = paramItems.iterator();
			while(itParmItems.hasNext())
			{
				Element parmItem = itParmItems.next();
				Element nameElem = parmItem.element("name");
				String parmName = nameElem.getText();
				if(!nameToParamItem.containsKey(parmName))
				{
					parmItem.detach();
					nameToParamItem.put(parmName, parmItem);
				}
			}
		}
		
		itUPResps = upResponses.iterator();
		while(itUPResps.hasNext())
		{
			Element resp = itUPResps.next();
			
			Element paramInfoElem = resp.element(PARAMETER_INFO);					
			if(paramInfoElem == null)
				continue;
			
			List<Element> infoItems = paramInfoElem.elements();
			Iterator<Element> itInfoItems = infoItems.iterator();
			while(itInfoItems.hasNext())
			{
				Element infoItem = itInfoItems.next();
				
				// Info items are keyed by their name attribute, while parameter items are keyed by
				// the text of their name child.
				String parmName = infoItem.attributeValue("name");
				if(!nameToParamInfo.containsKey(parmName))
				{
					infoItem.detach();
					nameToParamInfo.put(parmName, infoItem);
				}				
			}
		}
	}	
	
	// Each group maps a referenced query name to one QRD, so no group holds two QRDs of the same query
	private List<Map<String, Element>> getGroupsOfQRDsNotReferencingSameQuery(List<Element> qrds)
	{
		// First-fit grouping: each QRD goes into the first group that lacks its refQuery value, or
		// into a new group. Example: Q1:a, Q2:a, Q3:b, Q4:a give {a:Q1,b:Q3}, {a:Q2}, {a:Q4}.
		List<Map<String, Element>> groupsOfQRDs = new ArrayList<Map<String, Element>>();
		
		Iterator<Element> it = qrds.iterator();
		
		while(it.hasNext())
		{
			Element qrd = it.next();
			
			String refQueryName = qrd.attributeValue(REFERENCED_QUERY);
			
			boolean qrdAddedToExistingGroup = false;
			
			for(Map<String, Element> aGroup : groupsOfQRDs)
			{
				if(!aGroup.containsKey(refQueryName))
				{
					aGroup.put(refQueryName, qrd);
					qrdAddedToExistingGroup = true;
					break;
				}
			}
			
			if(!qrdAddedToExistingGroup)
			{
				// A HashMap is enough here, since the pruning step matches by name and keeps the
				// request's own QRD order.
				Map<String, Element> newGroup = new HashMap<String, Element>();
				newGroup.put(refQueryName, qrd);
				groupsOfQRDs.add(newGroup);
			}
		}
		return groupsOfQRDs;
	}
	

	/**
	 * Serves as the request body element name, the operation name and the context path set at the
	 * end of every request.
	 */
	private static final String GET_PARAMETER_ELEMENT_NAME = "getParameters";

	
}
