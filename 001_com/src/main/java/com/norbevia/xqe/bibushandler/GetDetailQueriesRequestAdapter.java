/*
 * Answers a getDetailQueries request by taking the master dataset id from the request body,
 * finding that dataset through the query engine, and asking its planned query set for the
 * master-detail links that start from it. With no links the response envelope stays empty.
 * Otherwise generateDetailQueriesResponse groups the links by detail query name and emits one
 * detailQuery element per group. Each element carries the detail dataset id, the attributes of the
 * group's first link, a links list and a parameters array with one item per link.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.IXQEQueryNode;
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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GetDetailQueriesRequestAdapter extends RequestAdapter {

    private final static String GET_DETAIL_QUERIES_ELEMENT_NAME = "getDetailQueries";
    private static final String MASTER_DATASET = "masterDataset";
    private static final String MASTER_DATASET_ID = "masterDatasetId";

    @Override
    public ResponseAdapter executeRequest(RequestEnvironment environment) throws XQEException {

        MetricsService.collectMetricInfo(environment, "requestType", "getDetailQueries");
        BIBusEnvelope requestEnvelope = environment.getRequestEnvelope();
        
        // Detach the getDetailQueries element from the request body
        Element v5RootElement = requestEnvelope.getBody().element( GET_DETAIL_QUERIES_ELEMENT_NAME );
        // The getDetailQueries element is taken out of the request body before its children are
        // read, so later reads work on the detached element.
        v5RootElement.detach();
        
        // We get the masterDataset
        Element masterDatasetElement = v5RootElement.element( MASTER_DATASET );

        // A missing masterDataset element and a missing masterDatasetId attribute both fail with
        // the same message key, but the first throws the checked XQEException and the second the
        // runtime variant.
        if ((null == masterDatasetElement)) {
           throw new XQEException(XQEMessageKeys.EXE_MissingMasterDatasetId);
        }

        // We get the master dataset id
        String datasetId = masterDatasetElement.attributeValue( MASTER_DATASET_ID );
        
        if ((null == datasetId)) {
            throw new XQERuntimeException(XQEMessageKeys.EXE_MissingMasterDatasetId);
        }

        // Get master dataset
        RSAPIDataset masterDataset = QueryEngine.getInstance().getDatasetByID(datasetId);
        if (null == masterDataset) {
            throw new XQEException(XQEMessageKeys.EXE_MissingMasterDataset);
        }
        
        // Get QuerySet and then grab the master detail provider and lookup the links
        PlannedV5QuerySet querySet = (PlannedV5QuerySet)masterDataset.getParent();

        MasterDetailProvider mdProvider = querySet.getMasterDetailProvider();
        // Links are looked up by the master dataset's name, not by the id that came in the
        // request.
        List<MasterDetailLink> mdLinks = mdProvider.getMasterDetailLinks(masterDataset.getName());

        BIBusEnvelope responseEnvelope = new BIBusEnvelope();
        
        if (mdLinks.isEmpty()) {
            // can return empty document
            return new SimpleResponseAdapter(responseEnvelope, Collections.<InputStream>emptyList() );
        }
        else {
            Element bodyElement = responseEnvelope.getBody();
            bodyElement.add(generateDetailQueriesResponse(querySet,mdLinks));
            return new SimpleResponseAdapter(responseEnvelope, new ArrayList<InputStream>());
        }
    }
    
    static public Element generateDetailQueriesResponse(PlannedV5QuerySet querySet,List<MasterDetailLink> mdLinks) {
        // Keys are detail QRD names, and the map is a HashMap, so the detailQuery elements come
        // out in hash order rather than in the order of mdLinks.
        Map<String, List<MasterDetailLink>> detailQRDs =
                                            arrangeMDLinksByDetailQueries(mdLinks);
        Parameters parameters = querySet.getRequestParameters();
        Element detailQueriesEle = DocumentHelper.createElement("detailQueries");
        Iterator<Entry<String, List<MasterDetailLink>>> detailQRDsiter = detailQRDs.entrySet().iterator();
        while(detailQRDsiter.hasNext()) {
            Entry<String, List<MasterDetailLink>> entry = detailQRDsiter.next();
            List<MasterDetailLink> links = entry.getValue();
            if (0 == links.size())
                continue;
            Element detailQueryEle =detailQueriesEle.addElement("detailQuery");
            String queryName = entry.getKey();
            // Throws XQERuntimeException if no child of the query set carries this detail QRD
            // name.
            RSAPIDataset detailRSAPIDataset = findDatasetByName(querySet,queryName);
            Element detailMasterDatasetElement = detailQueryEle.addElement("masterDataset");
            detailMasterDatasetElement.addAttribute("masterDatasetId",detailRSAPIDataset.getUniqueID());
            Element  parametersElem = Parameters.createParametersElement();
            detailQueryEle.add(parametersElem);
            // Query-level attributes come from the first link alone; every link in the group
            // shares the same detail QRD name.
            addMDLinkAttributes(detailQueryEle,links.get(0));
            Element linksElem = detailQueryEle.addElement("links");
            for (int i = 0; i < links.size(); i++) {
                MasterDetailLink mdLink = links.get(i);
                Element linkElem = linksElem.addElement("link");
                linkElem.addAttribute("linkName",mdLink.getName());
                String parameterName = mdLink.getParameterName();
                // A link that is not a parameter link is keyed by its own name. The name is
                // trimmed afterwards so the parameter lookup and the emitted attribute use the
                // same string.
                if(!mdLink.isParameterLink()) {
                    parameterName = mdLink.getName();
                }
                parameterName = parameterName.trim();
                linkElem.addAttribute("parameterName",parameterName);
                String refDataItem = mdLink.getMasterRefDataItem();
                // The referenced parameter name joins the master QRD name and the master data
                // item, so the item names which master column feeds this detail parameter.
                String refParameterName = UniqueNameGenerator.createUniqueName(mdLink.getMasterQrdName(),refDataItem);
                linkElem.addAttribute("refParameterName",refParameterName);
                Parameter parameter = null;
                if (parameters != null) {
                    parameter = parameters.getParameter(parameterName);
                }
                // If the request has no parameter of this name, a new one is made for this detail
                // query and marked as a master-detail link parameter before its element is built.
                if(parameter == null) {
                    parameter = new Parameter(parameterName,queryName);
                    parameter.setMasterDetailLinkParameter(true);
                }
                Element paramItem = parameter.createParameterElement(refParameterName);
                parametersElem.add(paramItem);
            }
            // The declared array size is the link count of the group, so 3 links give size 3 with
            // 3 parameter items.
            Parameters.setParametersArraySize(parametersElem, links.size());
        }
        return detailQueriesEle;
    }
    
    @Override
    public String getOperationName() {
        // The operation name is the same string as the request element read in executeRequest.
        return GET_DETAIL_QUERIES_ELEMENT_NAME;
    }

    /**
     * Builds lists of links keyed by detail QRD name, keeping input order inside each list. For
     * example, links A (Q1), B (Q2) and C (Q1) give {Q1: [A, C], Q2: [B]}. A list is created only
     * when its first link is added, so no list is empty.
     */
    private static Map<String, List<MasterDetailLink>> arrangeMDLinksByDetailQueries(List<MasterDetailLink> mdLinks) {
        Map<String, List<MasterDetailLink>> detailQRD2MDLink = new HashMap<String, List<MasterDetailLink>>();

        for (int i = 0; i < mdLinks.size(); i++) {

            MasterDetailLink mdLink = mdLinks.get(i);
            String detailQRDName = mdLink.getDetailQrdName();
            List<MasterDetailLink> links = detailQRD2MDLink.get(detailQRDName);

            if (null == links) {
                links = new ArrayList<MasterDetailLink>();
                detailQRD2MDLink.put(detailQRDName, links);
            }

            links.add(mdLink);
        }

        return detailQRD2MDLink;
    }
    
    /**
     * queryNameOrig is written only when the link has one; the other four attributes are always
     * set, even if a getter returns null.
     */
    private static void addMDLinkAttributes(Element detailQueryEle,MasterDetailLink mdLink) {
        detailQueryEle.addAttribute("queryName",mdLink.getDetailQueryName());
        if(mdLink.getDetailQueryNameOrig()!= null)
            detailQueryEle.addAttribute("queryNameOrig",mdLink.getDetailQueryNameOrig());
        detailQueryEle.addAttribute("qrdName",mdLink.getDetailQrdName());
        detailQueryEle.addAttribute("masterQueryName",mdLink.getMasterQueryName());
        detailQueryEle.addAttribute("masterQrdName",mdLink.getMasterQrdName());
    }
    /**
     * Scans the query set's children in order and returns the first whose name matches; every
     * child is cast to RSAPIDataset, and no match throws EXE_DetailMasterDatasetNameMismatch.
     */
    private static RSAPIDataset findDatasetByName(PlannedV5QuerySet querySet,String qrdName) {
        RSAPIDataset dataset = null;
        IXQEQueryNode[] datasets = querySet.getChildren();
        for(int i=0;i<datasets.length;i++) {
            RSAPIDataset localDataSet = (RSAPIDataset)datasets[i];
            if(localDataSet.getName().equals(qrdName)) {
                dataset = localDataSet;
                break;
            }
        }
        if(null == dataset) {
            throw new XQERuntimeException(XQEMessageKeys.EXE_DetailMasterDatasetNameMismatch);
        }
        return dataset;
    }

}
