package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Use this class to process the executeDetailQuery request. The detail query is
 * executed on the cached detail dataset of a previously planned master query.
 */
public class ExecuteDetailQueryRequestAdapter extends RequestAdapter
{
    public static final String EXECUTE_DETAIL_QUERY_ELEMENT_NAME = "executeDetailQuery";
    private static final String MASTER_DATASET_ID = "masterDatasetId";
    private static final String MASTER_DATASET = "masterDataset";


    @Override
    public ResponseAdapter executeRequest(RequestEnvironment environment) throws XQEException
    {
        MetricsService.collectMetricInfo(environment, "requestType", "executeDetailQuery");

        BIBusEnvelope requestEnvelope = environment.getRequestEnvelope();

        // we're handling executeDetailQuery. We want the executeDetailQuery node
        // so that we can find the master dataset and the detail query it contains.
        Element v5RootElement = requestEnvelope.getBody().element(EXECUTE_DETAIL_QUERY_ELEMENT_NAME);
        // Detaching removes the element from the request body so it can be logged and read as a
        // standalone tree.
        v5RootElement.detach();
        
        logV5Request(v5RootElement, "queriesPlanned", environment.getReportName());

        // The element is named for the master dataset but carries the id of the cached detail
        // dataset; a missing element and a missing id raise the same error.
        Element detailDatasetElement = v5RootElement.element(MASTER_DATASET);
        if (null == detailDatasetElement) {
            throw new XQERuntimeException(XQEMessageKeys.EXE_MissingMasterDatasetId);
        }

        String datasetId = detailDatasetElement.attributeValue(MASTER_DATASET_ID);
        if (null == datasetId) {
            throw new XQERuntimeException(XQEMessageKeys.EXE_MissingMasterDatasetId);
        }

        //
        // Get the detail dataset from the query engine
        //
        Element detailQuery = v5RootElement.element("detailQuery");
        // This can replan the whole query and replace cached datasets, so the dataset returned may
        // differ from the one first cached under this id.
        RSAPIDataset detailDataset = getDetailDataset(environment, detailQuery, datasetId);

        Element queryFeedback = v5RootElement.element("queryFeedback");
        
        // Execute the detail query based on the detail dataset and return the result.  
        InputStream resultStream = null;
        try
        {
            //create a Writer to write result to the output stream
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            Writer aWriter = new OutputStreamWriter(baos, "UTF-8");

            // add the http content type header for downstream filtering
            aWriter.write("Content-Type: text/xml; charset=utf-8\r\n\r\n");

            // When the request gives an original query name that differs from the cached one, the
            // dataset is renamed so the response reports the name the client asked for.
            String origRefQueryName = detailQuery.attributeValue("queryNameOrig");
            if(origRefQueryName != null && !detailDataset.getRefQueryName().equals(origRefQueryName)){
                detailDataset.setRefQueryName(origRefQueryName);
            }
            
            IXQEQueryNode[] detailDataSets = {detailDataset};
            // Plan IDs are not appended here, unlike a plain execute, because the dataset comes
            // from an earlier plan.
            XQENodeSerializer.generateExecuteResponse(aWriter, detailDataSets,
                                                      environment,
                                                      XQENodeSerializer.AppendPlanIDs.DO_NOT_APPEND,
                                                      queryFeedback);
            
 
            // Closing the writer flushes the encoder; without it the tail of the response could be
            // missing from the bytes read next.
            aWriter.close();
                        
            byte[] attachmentBytes = baos.toByteArray();
            resultStream = new ByteArrayInputStream(attachmentBytes);
       
        }
        catch (IOException ex)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, ex);
        }

        // the ResponseAdapter interface expects the result as a List of streams. 
        List<InputStream> attachmentList;
        // The stream is always set once the try block completes, so the empty-list branch only
        // guards against an unexpected null.
        if (resultStream == null)
        {
            attachmentList = Collections.emptyList();
        }
        else
        {
            attachmentList = new ArrayList<InputStream>(1);
            attachmentList.add(resultStream);
        }

        MetricsService.collectMetricInfo(environment, "isV5QueryExecuted", "true");
        BIBusEnvelope responseEnvelope = new BIBusEnvelope();
        return new SimpleResponseAdapter(responseEnvelope, attachmentList);
    }

    /**
     * Find the detail dataset in the query engine using the datasetId
     * 
     * @param environment
     * @param detailQuery
     * @param datasetId
     * @returns a RSAPIDataset
     */
    public static RSAPIDataset getDetailDataset(RequestEnvironment environment, Element detailQuery, String datasetId)
    {
        // Lookup is by id and then checked by name, so a wrong id fails before any planning work
        // is done.
        String detailQRDName, detailQueryName;
        
        // find the detail dataset corresponding to the executeDetailBody that we have.
        RSAPIDataset detailDataset = QueryEngine.getInstance().getDatasetByID(datasetId);
        if (null == detailDataset)
        {
            throw new XQERuntimeException(XQEMessageKeys.EXE_MissingMasterDataset);
        }
        
        // if the detail qrd name does not match the name of the resolved detail dataset, throw an error
        detailQRDName = detailQuery.attributeValue("qrdName");
        
        // The dataset name must equal the qrdName attribute exactly; an absent qrdName always
        // fails here.
        if (!detailDataset.getName().equals(detailQRDName)) {
            throw new XQERuntimeException(XQEMessageKeys.EXE_DetailMasterDatasetNameMismatch);
        }
        
        /**
         * The cached detailDataset belongs to the request in which the master dataset got prepared.
         * Set up the planning environment for the current request, using the root node of the
         * cached dataset - a PlannedV5QuerySet.
         */
        PlannedV5QuerySet querySet = (PlannedV5QuerySet) (detailDataset.getParent());
        // The cached dataset was planned under another request, so a planning environment is built
        // for this request and given the cached query set's metadata connection.
        PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(environment);
        planEnv.setMetdataConnection(querySet.getMetadataConnection());
        // Adjust the detail dataset for a new environment (e.g. for metadata updates)
        ExecutionEnvironment executionEnvironment = environment.getExecutionEnvironment();
        MultiRequestContext multiRequestContext = executionEnvironment.getMultiRequestContextNoThrow();
        // Without a multi-request context, one is cached for this request; that needs a request
        // id, so a missing id is an error.
        if (null == multiRequestContext) {
            String requestID = environment.getRequestID();
            if (null == requestID) {
                throw new XQERuntimeException(XQEMessageKeys.GEN_RequestIdMissing);
            }
            QueryEngine.getInstance().setCachedMultiRequestContext(environment);
        }
        
        // Update the request parameters with the globalized parameters of the detail query
        Element parametersElem = updateParametersNode(detailQuery);
        Parameters parameters = environment.getRequestParameters();
        parameters.prepare(parametersElem, planEnv);
        environment.setRequestParameters(parameters);
        
        // Item types are adjusted after parameters are prepared so that they match the current
        // environment.
        detailDataset.adjustDataItemTypes(executionEnvironment);
        
        /**
         * If a parameter value is required before planning, the complete query is replanned
         * and the cached datasets are replaced by the new ones.
         */
        
        detailQueryName = detailQuery.attributeValue("queryName");
        // If a parameter must be known before planning, the full cached request is planned again
        // and the old datasets in the cache are swapped for the new ones by name.
        if (parameters.hasParameterValueRequiredBeforePlanning(detailQueryName))  {
            environment.setReplanQuery(detailQRDName);
            // The old datasets are captured before prepareRequest because replanning produces a
            // new tree.
            Map<String, RSAPIDataset> name2Dataset = getName2DatasetMap(querySet);
            Document requestDocument = getRequestDocument(environment);
            PlannedV5QuerySet planTree = QueryEngine.getInstance().prepareRequest(requestDocument, environment, false);
            replaceDatasetsInCache(name2Dataset, planTree);
            // Fetching again by id picks up the replacement dataset the cache now holds under the
            // same id.
            detailDataset = QueryEngine.getInstance().getDatasetByID(datasetId);
        } 
        
        return detailDataset;
    }

    @Override
    public String getOperationName()
    {
        return EXECUTE_DETAIL_QUERY_ELEMENT_NAME;
    }

    /**
     * traverse the links node, and collect the parameterNames and refparameterNames
     * in separate lists
     * 
     * @param detailQuery (in)
     * @param parameterNamesList (out)
     * @param refParameterNamesList (out)
     */
    public static void collectParameterNames( Element detailQuery
                                            , List<String> parameterNamesList
                                            , List<String> refParameterNamesList )  
    {
        // A links element is required; without one this throws. The two lists stay index-aligned,
        // and either entry may be null when the attribute is absent.
        Element linksElem = detailQuery.element("links");
        List<Element> links = linksElem.elements();
        for (int i = 0; i < links.size(); i++) 
        {                    
            Element link = links.get(i);
            parameterNamesList.add(link.attributeValue("parameterName"));
            refParameterNamesList.add(link.attributeValue("refParameterName"));
        }
    }
    
    /**
     * Traverse the links element and replace all parameter names in masterQuery with the global names
     * 
     * @param detailQuery (xml from the current prepareRequest)
     * @return parametersElem (Element with globalized parameters) 
     */
    private static Element updateParametersNode(Element detailQuery) {
        List<String> parameterNamesList = new ArrayList<String>();
        List<String> refParameterNamesList = new ArrayList<String>();
        
        collectParameterNames(detailQuery, parameterNamesList, refParameterNamesList);
        return updateParametersNode(parameterNamesList, refParameterNamesList, detailQuery);   
    }   
       
    /**    
     * This method globalizes the parameters applied to the detail query: each parameter whose
     * name matches a refParameterName of the links is renamed to the corresponding parameterName.
     * @param parameterNamesList (in)
     * @param refParameterNamesList (in)
     * @param detailQuery (in)
     * @return parametersElem (Element with globalized parameters) 
     */
    public static Element updateParametersNode( List<String> parameterNamesList 
                                              , List<String> refParameterNamesList
                                              , Element detailQuery )  
    {
        // A parameters element is required. The parameter name elements are changed in place, so
        // the returned element belongs to the request document.
        Element parametersElem = detailQuery.element("parameters");
        List<Element> parametersList = parametersElem.elements();
        for (int i = 0; i < parametersList.size(); i++) 
        {                    
            Element parameterElem = parametersList.get(i);
            Element nameElem = parameterElem.element("name");
            // The first matching link wins. Its ref entry is then set to the global name, so a
            // later parameter that carries the global name matches the same link again and keeps
            // that name.
            for (int iName = 0; iName < parameterNamesList.size(); iName++) {
                String paramName = parameterNamesList.get(iName);
                String refParamName = refParameterNamesList.get(iName);
                
                // links without a parameterName are skipped
                if (paramName != null && nameElem.getText().equals(refParamName)) {
                    nameElem.setText(paramName);
                    refParameterNamesList.set(iName, paramName);
                    break;
                }

            }          
        }
        return parametersElem;
    }   
    
    /**
     * get the cached request document from multiRequestContext.
     * @param reqEnv
     * @return the cached request document
     */
    private static Document getRequestDocument(RequestEnvironment reqEnv) {
        ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
        ExecutionEnvironment ee = (ExecutionEnvironment) execEnv;
        MultiRequestContext multiRequestContext = ee.getMultiRequestContext();
        return multiRequestContext.getRequestDocument();
    }
    
    /**
     * map the names of the rsapiDatasets of the query set to the datasets.
     * @param querySet
     * @return map from dataset name to dataset
     */
    private static Map<String, RSAPIDataset> getName2DatasetMap(PlannedV5QuerySet querySet) {
        RSAPIDataset rsapiDataset = null;
        Map<String, RSAPIDataset> name2Dataset = new HashMap<String, RSAPIDataset>();
        
        // Only children of this type are mapped; with duplicate names, the last one found wins.
        IXQEQueryNode[] rsapiDatasets = querySet.getChildrenOfType(401005);
        for (int i=0; i<rsapiDatasets.length; i++) {
            rsapiDataset = (RSAPIDataset)rsapiDatasets[i];
            name2Dataset.put(rsapiDataset.getName(), rsapiDataset);
        }
        return name2Dataset;
    }
    
    
    /**
     * Replace all Datasets in the old planTree with the corresponding datasets of the newPlan tree
     * @param name2Dataset map with rsapiDatasets of the old planTree
     * @param planTree the newPlanTree with datasets to be cached
     */
    private static void replaceDatasetsInCache(Map<String, RSAPIDataset> name2Dataset, PlannedV5QuerySet planTree) {
        RSAPIDataset rsapiDataset = null;
        // New datasets with no old dataset of the same name are not put in the cache here.
        IXQEQueryNode[] rsapiDatasets = planTree.getChildrenOfType(401005);
        PlanningEnvironment planTreeEnv = planTree.getPlanningEnvironment();
        for (int i=0; i<rsapiDatasets.length; i++) {
            rsapiDataset = (RSAPIDataset)rsapiDatasets[i];
            RSAPIDataset oldRsapiDataset = name2Dataset.get(rsapiDataset.getName());
            if (null != oldRsapiDataset) {
                PlanningEnvironment newDatasetEnv = rsapiDataset.getPlanningEnvironment();
                PlanningEnvironment newDatasetPlanTreeEnv = 
                    ((PlannedV5QuerySet)rsapiDataset.getParent()).getPlanningEnvironment();
                PlanningEnvironment oldDatasetEnv = oldRsapiDataset.getPlanningEnvironment();
                PlanningEnvironment oldDatasetPlanTreeEnv = 
                    ((PlannedV5QuerySet)oldRsapiDataset.getParent()).getPlanningEnvironment();
                // mark all involved environments as planning while the datasets are exchanged
                planTreeEnv.setPlanningActive( null );
                newDatasetEnv.setPlanningActive( null );
                newDatasetPlanTreeEnv.setPlanningActive( null );
                oldDatasetEnv.setPlanningActive( null );
                oldDatasetPlanTreeEnv.setPlanningActive( null );
                // Relocate all cache indices of datasets in the newPlanTreeEnv
                oldRsapiDataset.exchange(rsapiDataset);
                // Let's update the Cache
                QueryEngine.getInstance().replaceDataset(oldRsapiDataset, rsapiDataset);
                // now we pass all involved PlanningEnvironments back into the inactive state.
                planTreeEnv.setPlanningInactive();
                newDatasetEnv.setPlanningInactive();
                newDatasetPlanTreeEnv.setPlanningInactive();
                oldDatasetEnv.setPlanningInactive();
                oldDatasetPlanTreeEnv.setPlanningInactive();
            }
        }
    }
    
}
