/*
 * Answers a getDetailQueries request by finding the master dataset named in the request, reading
 * the master-detail links of its query set, and describing each linked detail query.
 * executeRequest checks the request and looks up the dataset through the query engine, then hands
 * the query set and its links to generateDetailQueriesResponse. That method groups the links by
 * detail QRD with arrangeMDLinksByDetailQueries and finds each detail dataset with
 * findDatasetByName. It then writes one detailQuery element per group, holding link descriptions
 * and one parameter item per link. If the master has no links, the response body is left empty.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.masterdetail.MasterDetailLink;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.zipi.ZipiBridge;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GetDetailQueriesRequestAdapter extends RequestAdapter
{

	@Override
	public ResponseAdapter executeRequest(RequestEnvironment environment) throws XQEException 
	{
		MetricsService.collectMetricInfo(environment, "requestType", "getDetailQueries");
		
		BIBusEnvelope requestEnvelope = environment.getRequestEnvelope();
        
		Element v5RootElement = requestEnvelope.getBody().element(GET_DETAIL_QUERIES_ELEMENT_NAME);
		v5RootElement.detach();
		
		Element masterDatasetElement = v5RootElement.element(MASTER_DATASET);
		// A missing masterDataset element raises the checked XQEException. A missing
		// masterDatasetId attribute raises the runtime variant with the same message key.
		if (null == masterDatasetElement) {
			XQEException e = new XQEException(
					XQEMessageKeys.EXE_MissingMasterDatasetId);
			throw e;
		}
		String datasetId = masterDatasetElement.attributeValue(MASTER_DATASET_ID);
		if (null == datasetId) {
			XQERuntimeException e = new XQERuntimeException(
					XQEMessageKeys.EXE_MissingMasterDatasetId);
			throw e;
		}
		RSAPIDataset masterDataset = QueryEngine.getInstance().getDatasetByID(datasetId);
		
		if (null == masterDataset) {
			XQEException e = new XQEException(
					XQEMessageKeys.EXE_MissingMasterDataset);
			throw e;
		}
		ZipiBridge.setZipiContextAndObjPath(masterDataset.getName());
		// The cast requires the dataset's parent to be a PlannedV5QuerySet; any other parent fails
		// with ClassCastException.
		PlannedV5QuerySet querySet = (PlannedV5QuerySet)masterDataset.getParent();
		
		
		MasterDetailProvider mdProvider  = querySet.getMasterDetailProvider();
		List<MasterDetailLink> mdLinks = mdProvider.getMasterDetailLinks(masterDataset.getName());
		BIBusEnvelope responseEnvelope = new BIBusEnvelope();
		
		// With no links, the reply is a bare envelope with no body content and no attachments.
		if(mdLinks.isEmpty())
			return new SimpleResponseAdapter(responseEnvelope, Collections.EMPTY_LIST);
		
		Element bodyElement = responseEnvelope.getBody();
		
		bodyElement.add(generateDetailQueriesResponse(querySet, mdLinks));
		
		return new SimpleResponseAdapter(responseEnvelope, new ArrayList<InputStream>());
	}
	
	public static Element generateDetailQueriesResponse(PlannedV5QuerySet querySet, List<MasterDetailLink> mdLinks)
	{
		
		// The grouping is a TreeMap, so detailQuery elements come out sorted by detail QRD name,
		// whatever the link order.
		Map<String, List<MasterDetailLink>> detailQRDs = GetDetailQueriesRequestAdapter.arrangeMDLinksByDetailQueries(mdLinks);
		
		Parameters parameters = querySet.getRequestParameters();
		
		Element detailQueriesEle = DocumentHelper.createElement("detailQueries");
		for (Map.Entry<String, List<MasterDetailLink>> entry : detailQRDs.entrySet())
		{
			List<MasterDetailLink> links = entry.getValue();
			if(links.size() == 0)
				continue;
			Element detailQueryEle = detailQueriesEle.addElement("detailQuery");

			String datasetName = entry.getKey();
			// Throws a runtime exception when no child dataset of the query set has this QRD name.
			RSAPIDataset detailRSAPIDataset = GetDetailQueriesRequestAdapter.findDatasetByName(querySet, datasetName);
			Element detailMasterDatasetElement = detailQueryEle.addElement("masterDataset");
			detailMasterDatasetElement.addAttribute("masterDatasetId", detailRSAPIDataset.getUniqueID());
			
			Element parametersElem = Parameters.createParametersElement();
			detailQueryEle.add(parametersElem);

			// Query and QRD attributes for the whole group are taken from its first link only.
			addMDLinkAttributes(detailQueryEle, links.get(0));
			
			Element linksElem = detailQueryEle.addElement("links");
			for(MasterDetailLink mdLink : links)
			{
				Element linkElem = linksElem.addElement("link");
				linkElem.addAttribute("linkName", mdLink.getName());
				String parameterName = mdLink.getParameterName();
	    		// For links that are not parameter links, the link name is used as the parameter
	    		// name. Either way it is trimmed before use and lookup.
	    		if (!mdLink.isParameterLink())
	    			parameterName = mdLink.getName();
				parameterName = parameterName.trim();
				linkElem.addAttribute("parameterName", parameterName);
				String refDataItem = mdLink.getMasterRefDataItem();
				// The referenced parameter name is built from the master QRD name and the master
				// data item, so it ties the detail parameter to a master column.
				String refParameterName = UniqueNameGenerator.createUniqueName(mdLink.getMasterQrdName(), refDataItem);
				linkElem.addAttribute("refParameterName", refParameterName);
				
				// Prefer a query-scoped parameter, then a global one; otherwise create a master-detail link parameter
				Parameter parameter = null;
				String queryName = detailRSAPIDataset.getRefQueryName();
				if (parameters != null)
					parameter = parameters.getParameter(parameterName, queryName);
				if (parameter == null && parameters != null)
					parameter = parameters.getParameter(parameterName);
				// A found parameter is reused only if it is already flagged as a master-detail
				// link parameter. Otherwise a fresh one is scoped to the detail dataset's
				// referenced query and given that flag.
				if (parameter == null || !parameter.isMasterDetailLinkParameter())
				{
					parameter = new Parameter(parameterName, queryName);
					parameter.setMasterDetailLinkParameter(true);
				}
				Element paramItem = parameter.createParameterElement(refParameterName);
				parametersElem.add(paramItem);
			}
			// The parameters array size equals the number of links, one item having been added per
			// link.
			Parameters.setParametersArraySize(parametersElem, links.size());
		}
		
		return detailQueriesEle;
	
	}
	
	
	@Override
	public String getOperationName()
	{
		return GET_DETAIL_QUERIES_ELEMENT_NAME;
	}
	

	
	/**
	 * Groups links by detail QRD name and keeps input order within each group. Example: links
	 * A(d1), B(d2), C(d1) give {d1:[A,C], d2:[B]}. The map holds only groups with at least one
	 * link.
	 */
	public static Map<String, List<MasterDetailLink>> arrangeMDLinksByDetailQueries(List<MasterDetailLink> mdLinks)
	{
		Map<String, List<MasterDetailLink>> detailQRD2MDLink = new TreeMap();
		for(int i = 0; i < mdLinks.size(); i++){
			MasterDetailLink mdLink = mdLinks.get(i);
			String detailQRDName = mdLink.getDetailQrdName();
			List<MasterDetailLink> links = detailQRD2MDLink.get(detailQRDName);
			if(null == links){
				links = new ArrayList<MasterDetailLink>();
				detailQRD2MDLink.put(detailQRDName, links);
			}
			links.add(mdLink);
		}
		return detailQRD2MDLink;
	}
	
	private static void addMDLinkAttributes(Element detailQueryEle, MasterDetailLink mdLink)
	{
		detailQueryEle.addAttribute("queryName", mdLink.getDetailQueryName());
        if ( mdLink.getDetailQueryNameOrig() != null )
        	detailQueryEle.addAttribute("queryNameOrig", mdLink.getDetailQueryNameOrig());
        detailQueryEle.addAttribute("qrdName", mdLink.getDetailQrdName());
		
		detailQueryEle.addAttribute("masterQueryName", mdLink.getMasterQueryName());
		detailQueryEle.addAttribute("masterQrdName", mdLink.getMasterQrdName());
	}
	
	
	/**
	 * Does a linear scan of the query set's children, casting each to RSAPIDataset, and returns
	 * the first whose name equals qrdName. If none matches, it throws a runtime exception instead
	 * of returning null.
	 */
	public static RSAPIDataset findDatasetByName(PlannedV5QuerySet querySet, String qrdName){
		RSAPIDataset dataset = null;
		IXQEQueryNode []datasets = querySet.getChildren();
		for (int i = 0;i < datasets.length; i++) {
        	RSAPIDataset localDataSet = (RSAPIDataset) datasets[i];
        	if( localDataSet.getName().equals(qrdName)) {
        		dataset = localDataSet;
        		break;
        	}
        }
		if( null == dataset) {
			XQERuntimeException e = new XQERuntimeException(
					XQEMessageKeys.EXE_DetailMasterDatasetNameMismatch);
			throw e;
		}
		return dataset;
	}
	
	private static final String GET_DETAIL_QUERIES_ELEMENT_NAME = "getDetailQueries";
	private static final String MASTER_DATASET = "masterDataset";
    private static final String MASTER_DATASET_ID = "masterDatasetId";


}
