/*
 * Builds the object lists of RSVP4J responses. For execution, generateExecuteResponse walks the
 * planned datasets in order and appends a copy of each with rebuilt edges. When the owning query
 * set reports master-detail links for a dataset, serializeDetailQueries appends three entries for
 * each linked detail query: the detail dataset's unique ID, its links and a parameters element.
 * For validation, generateValidateResponse serializes the plan tree to bytes and returns them
 * ahead of the master datasets gathered during serialization.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.masterdetail.MasterDetailLink;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.rsapi.RSAPICachedEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import com.norbevia.xqe.bibushandler.XQENodeSerializer;

public class RSVP4JHelper
{
    /**
     * Every element must be an RSAPIDataset whose parent is a PlannedV5QuerySet, or the casts
     * fail. A master linked to one detail query adds four entries (copy, ID, links, parameters
     * element); a dataset without links adds only its copy.
     */
    public static List<Object> generateExecuteResponse(IXQEQueryNode[] datasets)
    {
        List<Object> response = new ArrayList<Object>();
        RSAPIDataset dataset = null;
        for(int i=0; i<datasets.length; i++){
            dataset = copyDatasetForRSVP4J((RSAPIDataset)datasets[i]);
            response.add(dataset);
            PlannedV5QuerySet querySet = (PlannedV5QuerySet)datasets[i].getParent();
            MasterDetailProvider mdProvider = querySet.getMasterDetailProvider();
            // Links are looked up by the copy's name, which copyDatasetForRSVP4J sets from the
            // source dataset.
            List<MasterDetailLink> mdLinks = mdProvider.getMasterDetailLinks(dataset.getName());
            if(!mdLinks.isEmpty())
                RSVP4JHelper.serializeDetailQueries(response, querySet, mdLinks);
        } 
        return response;
    }
    
    /**
     * Name, reference query name, unique ID, cell rowset and query plan are set from the source's
     * getters. Edges are rebuilt so that each edge rowset is wrapped in an RSAPICachedEdgeRowset,
     * and edge and rowset order are kept.
     */
    private static RSAPIDataset copyDatasetForRSVP4J(RSAPIDataset rsapiDataset)
    {
        RSAPIDataset dataset = new RSAPIDataset();
        dataset.setName(rsapiDataset.getName());
        dataset.setRefQueryName(rsapiDataset.getRefQueryName());
        dataset.setUniqueID(rsapiDataset.getUniqueID());
        dataset.setCellRowset(rsapiDataset.getCellRowset());
        
        RSAPIEdge e, edge;
        RSAPIEdgeRowset r, rowset;
        for(Iterator iter = Arrays.asList(rsapiDataset.getEdges()).iterator(); iter.hasNext();){
            e = (RSAPIEdge)iter.next();
            edge = new RSAPIEdge();
            edge.setName(e.getName());
            for(Iterator iter2 = Arrays.asList(e.getRowsets()).iterator(); iter2.hasNext();){
                r = (RSAPIEdgeRowset)iter2.next();
                rowset = new RSAPICachedEdgeRowset(r);
                edge.addRowset(rowset);
            }
            dataset.addEdge(edge);
        }
        dataset.setQueryPlan(rsapiDataset.getQueryPlan());
        return dataset;
    }
    
    /**
     * Appends to response in place, so each detail-query triple sits directly after the master
     * dataset that produced it.
     */
    private static void serializeDetailQueries(List<Object> response, PlannedV5QuerySet querySet, List<MasterDetailLink> mdLinks)
    {
        // Links are grouped by detail dataset name, and that key is resolved back to the dataset
        // within the same query set.
        Map<String, List<MasterDetailLink>> detailQRDs = GetDetailQueriesRequestAdapter.arrangeMDLinksByDetailQueries(mdLinks);
        Parameters parameters = querySet.getRequestParameters();
        for(Iterator<Map.Entry<String,List<MasterDetailLink>>> qrdIter = detailQRDs.entrySet().iterator(); qrdIter.hasNext();){
            Map.Entry<String, List<MasterDetailLink>> entry = qrdIter.next();
            List<MasterDetailLink> links = entry.getValue();
            if(links.size()==0)
                continue;
                                
            String datasetName = entry.getKey();
            RSAPIDataset qrd = GetDetailQueriesRequestAdapter.findDatasetByName(querySet, datasetName);
            response.add(qrd.getUniqueID());
                        

            Element parametersElem = Parameters.createParametersElement();

            response.add(links);
            String parameterName, refDataItem, refParameterName;
            for (Iterator mdLinkIter = links.iterator(); mdLinkIter.hasNext();)
            {
                MasterDetailLink mdLink = (MasterDetailLink)mdLinkIter.next();
                
                //it could be a variable link, or a parameter link.
                parameterName=mdLink.getParameterName(); 
                // A variable link has no parameter name of its own, so the link's name is used
                // instead; either name is trimmed before lookup.
                if (!mdLink.isParameterLink()) 
                {
                    //a variable link
                    String linkName = mdLink.getName();
                    parameterName = linkName;
                }
			    parameterName = parameterName.trim();
			    
                //  The RefParameterName is the name of the master parameter
                refDataItem = mdLink.getMasterRefDataItem();
                // The master parameter name joins the master dataset name and its referenced data
                // item through UniqueNameGenerator, and it is written into each parameter element.
                refParameterName = UniqueNameGenerator.createUniqueName(mdLink.getMasterQrdName(), refDataItem);
                Parameter parameter = null;

                String queryName = qrd.getRefQueryName();
                // The lookup is first scoped to the detail dataset's query and then falls back to
                // an unscoped lookup; both are skipped when the query set has no request
                // parameters.
                if(null!=parameters)
                    parameter=parameters.getParameter(parameterName,queryName);     
                if (null == parameter && null != parameters) {
                    parameter = parameters.getParameter(parameterName);
                }
                
                // A found parameter is reused only if it is already flagged as a master-detail
                // link parameter. Otherwise a new one is created for the detail query and flagged,
                // so a same-named ordinary parameter is left untouched.
                if(null!=parameter && parameter.isMasterDetailLinkParameter())
                {
                    //we reuse this parameter since it is MD link parameter
                }
                else
                {
                    // we can not find the required parameter, we create one 
                    parameter = new Parameter(parameterName, queryName);
		
                    //TODO set where the parameter is used
                    parameter.setMasterDetailLinkParameter(true);
                }

                Element paramItem = parameter.createParameterElement(refParameterName);
                parametersElem.add(paramItem);
                
            }
            //set the parameter count
            Parameters.setParametersArraySize(parametersElem, links.size());
            response.add(parametersElem);          
        }   
        
    }
    
     /**
     * Generates the validate response for the query set passed through.
     * The result holds the serialized response bytes, followed by the
     * master datasets collected while serializing.
     * @throws IOException
     */
    static List<Object> generateValidateResponse(
        String charsetName,
        IXQEQueryNode planTree,
        List<String> datasetNames,
        RequestEnvironment environment,
        Element missingMembersElement,
        Element queryFeedback,
		String operationName)
        throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Writer writer = new OutputStreamWriter(baos, charsetName);
        //master datasets in this list will hold references
        List<Object> masterdatasetList = new ArrayList<Object>();

        XQENodeSerializer.generateValidateResponse(
                        writer,
                        planTree,
                        datasetNames,
                        environment,
                        missingMembersElement,
                        queryFeedback,
						operationName,
                        masterdatasetList);

        // Flushing before toByteArray pushes the writer's buffered characters into the byte
        // stream; without it the returned bytes could be cut short.
        writer.flush();
        writer.close();
        byte[] attachmentBytes = baos.toByteArray();
        ArrayList<Object> result = new ArrayList<Object>();
        result.add(attachmentBytes);
        result.addAll(masterdatasetList);
        return result;
    }
}
