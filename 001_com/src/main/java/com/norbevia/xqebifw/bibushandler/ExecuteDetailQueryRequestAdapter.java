package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.zipi.ZipiBridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import com.norbevia.xqe.bibushandler.XQENodeSerializer;

/**
 * Runs a detail query against a master dataset that was planned and cached by an earlier request,
 * and returns the serialized result as an attachment.
 */
public class ExecuteDetailQueryRequestAdapter extends RequestAdapter {

    private static final String MASTER_DATASET_ID = "masterDatasetId";
    private static final String MASTER_DATASET = "masterDataset";

    @Override
    public ResponseAdapter executeRequest(RequestEnvironment environment) throws XQEException {
        long startTime = System.currentTimeMillis();
        MetricsService.collectMetricInfo(environment, "requestType", "executeDetailQuery");

        // Extract the object from the body. Note that we treat it like a v5 request.
        BIBusEnvelope requestEnvelope = environment.getRequestEnvelope();
        Element v5RootElement = requestEnvelope.getBody().element("executeDetailQuery");
        // The request element is detached from the envelope before it is logged and read.
        v5RootElement.detach();
        logV5Request(v5RootElement, "queriesPlanned", environment.getReportName());

        Element detailDatasetElement = v5RootElement.element(MASTER_DATASET);
        // A missing masterDataset element and a missing masterDatasetId attribute raise the same
        // error.
        if (null == detailDatasetElement) {
            throw new XQERuntimeException(XQEMessageKeys.EXE_MissingMasterDatasetId);
        }
        String datasetId = detailDatasetElement.attributeValue("masterDatasetId");
        if (null == datasetId) {
            throw new XQERuntimeException(XQEMessageKeys.EXE_MissingMasterDatasetId);
        }
        Element detailQuery = v5RootElement.element("detailQuery");
        RSAPIDataset detailDataset = getDetailDataset(environment, detailQuery, datasetId);
            ZipiBridge.setZipiContextAndObjPath(detailDataset.getName());

        Element queryFeedback = v5RootElement.element("queryFeedback");
        InputStream resultStream = null;

        // A queryNameOrig attribute overrides the dataset's reference query name whenever the two
        // differ.
        String origRefQueryName = detailQuery.attributeValue("queryNameOrig");
    	if (origRefQueryName != null && !detailDataset.getRefQueryName().equals(origRefQueryName)) {
    		detailDataset.setRefQueryName(origRefQueryName);
    	}

        List<Object> rsvp4jAttachmentList = null;
        List<InputStream> attachmentList = null;
        IXQEQueryNode[] detailDataSets = new IXQEQueryNode[1];
        detailDataSets[0] = detailDataset;
        // Without RSVP4J the result goes out as one MIME-style part, with a Content-Type header
        // and a blank line ahead of the XML body.
        if (!environment.getRSVP4J())
        {  
				try
		        {
		            ByteArrayOutputStream baos = new ByteArrayOutputStream();
		            Writer aWriter = new OutputStreamWriter(baos, "UTF-8");
		            aWriter.write("Content-Type: text/xml; charset=utf-8\r\n");
		            aWriter.write("\r\n");
		
		            XQENodeSerializer.generateExecuteResponse(aWriter, detailDataSets, environment, XQENodeSerializer.AppendPlanIDs.DO_NOT_APPEND, queryFeedback, null);
		            // The writer is closed before reading the bytes so that its buffered output
		            // reaches baos.
		            aWriter.close();
		
		            byte[] attachmentBytes = baos.toByteArray();
		            resultStream = new ByteArrayInputStream(attachmentBytes);
		        }
		        catch (IOException ex)
		        {
		            // This shouldn't really happen..
		            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, ex);
		        }
		        
		        attachmentList = new ArrayList<InputStream>(1);
		
		        attachmentList.add(resultStream);
        }
        else
        {
				rsvp4jAttachmentList = RSVP4JHelper.generateExecuteResponse(detailDataSets);
        }

        long time = System.currentTimeMillis() - startTime;
        MetricsService.collectMetricInfo(environment, "isV5QueryExecuted", "true", time);

		BIBusEnvelope responseEnvelope = new BIBusEnvelope();
		// Only one of the two attachment lists is filled, and the environment flag picks the
		// matching response adapter.
		if(environment.getRSVP4J()){
			return new RSVP4JResponseAdapter(responseEnvelope, rsvp4jAttachmentList, null);
		}
        return new SimpleResponseAdapter(responseEnvelope, attachmentList);
	    }

    /**
	 * Retrieves the detail dataset from the query cache or re-plans if the query
	 * needs to be refreshed.
	 * 
	 * @param environment the request environment
	 * @param detailQuery the detailQuery element
	 * @param datasetId the id of the cached dataset
	 * @return the detail dataset
	 */
    public static RSAPIDataset getDetailDataset(RequestEnvironment environment, Element detailQuery, 
			String datasetId) {
		
        // The dataset has to be in the engine cache, and its name has to match the request's
        // qrdName, or the request is rejected.
        RSAPIDataset detailDataset = QueryEngine.getInstance().getDatasetByID(datasetId);
        if (null == detailDataset) {
            throw new XQERuntimeException(XQEMessageKeys.EXE_MissingMasterDataset);
        }

        String detailQRDName = detailQuery.attributeValue("qrdName");
        if (!detailDataset.getName().equals(detailQRDName)) {
            throw new XQERuntimeException(XQEMessageKeys.EXE_DetailMasterDatasetNameMismatch);
        }

		// set the metadata connection on the planning environment
        PlannedV5QuerySet querySet = (PlannedV5QuerySet)detailDataset.getParent();
        PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(environment);
        planEnv.setMetdataConnection(querySet.getMetadataConnection());
        ExecutionEnvironment executionEnvironment = environment.getExecutionEnvironment();
        MultiRequestContext multiRequestContext = executionEnvironment.getMultiRequestContextNoThrow();
        // When no multi-request context exists, one is cached for this request, which needs a
        // request id. The cached context is then read back for queryRequiresReplan below.
        if (null == multiRequestContext) {
            String requestID = environment.getRequestID();
            if (null == requestID) {
                throw new XQERuntimeException(XQEMessageKeys.GEN_RequestIdMissing);
            }
            QueryEngine.getInstance().setCachedMultiRequestContext(environment);
            multiRequestContext = executionEnvironment.getMultiRequestContext();
        }
		
		// Update the parameters node to reflect the link parameter names.
		
        Element parametersElem = updateParametersNode(detailQuery);
        Parameters parameters = environment.getRequestParameters();
        parameters.prepare(parametersElem, planEnv);
        environment.setRequestParameters(parameters);

		// Map the data item types from the planned dataset object to
		// the incoming data items.
        detailDataset.adjustDataItemTypes(executionEnvironment);

        String queryName = detailQuery.attributeValue("queryName");
        // For a replan, the stored request is planned again and the new datasets replace the
        // cached ones under the same names, then the dataset is looked up again by id.
        if (multiRequestContext.queryRequiresReplan(queryName)) {
            environment.setReplanQuery(detailQRDName);
            environment.getMasterDetailProvider().reset();

            Map<String, RSAPIDataset> name2Dataset = getName2DatasetMap(querySet);

            //get the request text
            Document requestDocument= getRequestDocument(queryName, environment);
            PlannedV5QuerySet planTree = QueryEngine.getInstance().prepareRequest(requestDocument, environment, false);

            replaceDatasetsInCache(name2Dataset, planTree);

            detailDataset = QueryEngine.getInstance().getDatasetByID(datasetId);            
        }
		
		return detailDataset;
	}

    @Override
    public String getOperationName() {
        return "executeDetailQuery";
    }

    /**
     * @param detailQuery
     *            The detailQuery Element
     * @param parameterNamesList
     *            a List of linkParameterElement names
     * @param refParameterNamesList
     *            a List of linkParameterElement refParameterNames
     */
    public static void collectParameterNames(Element detailQuery,
            List<String> parameterNamesList, List<String> refParameterNamesList) {
        // The detailQuery must have a links element. Both lists grow together, so index i in one
        // matches index i in the other, and null is added for any missing attribute.
        Element linksElem = detailQuery.element("links");
        List<Element> links = linksElem.elements();
        for (int i = 0; i < links.size(); i++) {
            Element link = links.get(i);
            parameterNamesList.add(link.attributeValue("parameterName"));
            refParameterNamesList.add(link.attributeValue("refParameterName"));
        }
    }

    /**
     * Rebuild the <parameters> tag which will be passed to
     * Parameters.prepare()
     * 
     * @param detailQuery
     *            The detailQuery Element
     * @return the rebuilt parameters element
     */
    private static Element updateParametersNode(Element detailQuery) {
        List<String> parameterNamesList = new ArrayList<String>();
        List<String> refParameterNamesList = new ArrayList<String>();

        // Build up the parameter name lists from the
        // link elements in the detail query.
        collectParameterNames(detailQuery, parameterNamesList,
                refParameterNamesList);
        return updateParametersNode(parameterNamesList, refParameterNamesList, detailQuery);
    }
    

    /**
     * Rebuild the <parameters> tag which will be passed to
     * Parameters.prepare(). The parameterNamesList and
     * refParameterNamesList are assumed to match by index.
     * 
     * @param parameterNamesList
     *            a List of String containing the names of the parameters
     * @param refParameterNamesList
     *            a List of String the parameter reference names
     * @param detailQuery
     *            the detailQuery element
     * @return the modified parameters element
     */
    public static Element updateParametersNode(List<String> parameterNamesList,
            List<String> refParameterNamesList, Element detailQuery) {
        // Build up the <parameters> element for the
        // parameters context. This requires replacing the parameter names
        Element parametersElem = detailQuery.element("parameters");
        // Each parameter whose name text equals a refParameterName is renamed to that link's
        // parameterName, but only the first match is applied. Links with a null parameterName are
        // skipped.
        List<Element> parametersList = parametersElem.elements();
        for (int i = 0; i < parametersList.size(); i++) {
            Element parameterElem = parametersList.get(i);
            Element nameElem = parameterElem.element("name");
            for (int iName = 0; iName < parameterNamesList.size(); iName++) {
                String paramName = parameterNamesList.get(iName);
                String refParamName = refParameterNamesList.get(iName);
                if (paramName != null) {
                    if (nameElem.getText().equals(refParamName)) {
                        nameElem.setText(paramName);
                        // The ref entry is overwritten with the new name so that a later parameter
                        // still carrying the old name no longer matches this link.
                        refParameterNamesList.set(iName, paramName);
                        break;
                    }
                }
            }
        }
        return parametersElem;
    }

    /**
     * Retrieve the cached request document of the detail query.
     */
    private static Document getRequestDocument(String queryName,
            RequestEnvironment reqEnv) {
        MultiRequestContext multiRequestContext = reqEnv
                .getExecutionEnvironment().getMultiRequestContext();
        return multiRequestContext.getDetailQueryRequestDocument(queryName);
    }

    /**
     * Retrieve a map of dataset name to dataset of all datasets within a plan.
     * 
     * @param querySet the planned query set
     * @return the map of dataset name to dataset
     */
    private static Map<String, RSAPIDataset> getName2DatasetMap(PlannedV5QuerySet querySet) {
        RSAPIDataset rsapiDataset = null;
    	Map<String, RSAPIDataset> name2Dataset = new HashMap<String, RSAPIDataset>();
        // RSAPI dataset node type
        IXQEQueryNode[] rsapiDatasets = querySet.getChildrenOfType(RSAPINodeTypeEnum.DATASET);
        for (int i = 0; i < rsapiDatasets.length; ++i) {
            rsapiDataset = (RSAPIDataset)rsapiDatasets[i];                
            name2Dataset.put(rsapiDataset.getName(),  rsapiDataset);
        }
		return name2Dataset;
	}

    /**
     * Replace RSAPIDatasets in a cached plan tree 
     * @param name2Dataset the map of dataset name to cached dataset
     * @param planTree the newly planned query set
     */
    private static void replaceDatasetsInCache(Map<String, RSAPIDataset> name2Dataset, 
    		PlannedV5QuerySet planTree) {
    	// Only new datasets whose names match a cached one are swapped in, and the rest are
    	// ignored.
    	RSAPIDataset rsapiDataset = null;
    	
        // RSAPI dataset node type
        IXQEQueryNode[] rsapiDatasets = planTree.getChildrenOfType(RSAPINodeTypeEnum.DATASET);
        IPlanningEnvironment planTreeEnv = planTree.getPlanningEnvironment();
        for (int i = 0; i < rsapiDatasets.length; ++i) {
            rsapiDataset = (RSAPIDataset)rsapiDatasets[i];

            RSAPIDataset oldRsapiDataset = name2Dataset.get(rsapiDataset.getName());
            if (null != oldRsapiDataset) {

            	// Activate planning on all environments associated with
                // these datasets while they are exchanged.
                IPlanningEnvironment newDatasetEnv = rsapiDataset.getPlanningEnvironment();
                IPlanningEnvironment newDatasetPlanTreeEnv = 
                	((PlannedV5QuerySet)rsapiDataset.getParent()).getPlanningEnvironment();
                IPlanningEnvironment oldDatasetEnv = oldRsapiDataset.getPlanningEnvironment();
                IPlanningEnvironment oldDatasetPlanTreeEnv = 
                	((PlannedV5QuerySet)oldRsapiDataset.getParent()).getPlanningEnvironment();
                // All five environments are made active before the exchange and made inactive
                // after it. An exception in between leaves them active.
                planTreeEnv.setPlanningActive(null);
                newDatasetEnv.setPlanningActive(null);
                newDatasetPlanTreeEnv.setPlanningActive(null);
                oldDatasetEnv.setPlanningActive(null);
                oldDatasetPlanTreeEnv.setPlanningActive(null);
                
                // Copy the data item types of the old dataset to the new one
                RSAPIDataset.transferDataItemTypes(oldRsapiDataset, rsapiDataset);

                oldRsapiDataset.exchange(rsapiDataset);
                QueryEngine.getInstance().replaceDataset(oldRsapiDataset, rsapiDataset);

                planTreeEnv.setPlanningInactive();
                newDatasetEnv.setPlanningInactive();
                newDatasetPlanTreeEnv.setPlanningInactive();
                oldDatasetEnv.setPlanningInactive();
                oldDatasetPlanTreeEnv.setPlanningInactive();
            }
        }
	}
}
