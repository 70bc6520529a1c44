/*
 * Answers a describeDataSourceQuery request. It detaches the request element into its own
 * document, has the query engine plan it, and lists the names of the planned SQL query items in
 * the response. Planning failures go to the shared failure handler together with the planned-query
 * metric key. Metrics record the request type and a successful plan, and the response carries no
 * attachments.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.query.V5SqlQuery;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DescribeDataSourceQueryRequestAdapter extends RequestAdapter
{
    private static final String DESCRIBEDATASOURCEQUERY_ELEMENT_NAME = "describeDataSourceQuery";

    @Override
    public ResponseAdapter executeRequest(RequestEnvironment environment) throws XQEException
    {
        BIBusEnvelope requestEnvelope = environment.getRequestEnvelope();

        Element v5RootElement = requestEnvelope.getBody().element(DESCRIBEDATASOURCEQUERY_ELEMENT_NAME);
        // Detaching first lets the element become the root of a new document, since dom4j refuses
        // to add an element that still has a parent.
        v5RootElement.detach();
        Document requestDocument = DocumentHelper.createDocument(v5RootElement);

        MetricsService.collectMetricInfo(environment, "requestType", DESCRIBEDATASOURCEQUERY_ELEMENT_NAME);
        
        IXQEQueryNode planTree = null;
        try
        {
            planTree = getEngine().describeDataSourceQueryRequest(requestDocument, environment);
            //and now log the Request
            logV5Request(v5RootElement, "queriesPlanned", environment.getReportName());
        }
        catch (Throwable t)
        {
            // Every throwable from planning or from request logging, errors included, is passed
            // here with the request element and the planned-query metric key.
            failQueryReThrowAsXQERTE(environment, v5RootElement, t, "isV5QueryPlanned");
        }

        Document responseDocument = DocumentHelper.createDocument();
        Element responseElement = responseDocument.addElement("response");

        BIBusEnvelope responseEnvelope = new BIBusEnvelope();
        responseEnvelope.getBody().add(responseElement);

        // The plan is cast to V5SqlQuery, so any other plan type returned by the engine raises a
        // ClassCastException here.
        List<SQLQueryItem> queryItems = ((V5SqlQuery) planTree).getQueryItemList();
        createDescribeDataSourceResponse(queryItems, environment, responseElement);  
  
        MetricsService.collectMetricInfo(environment, "isV5QueryPlanned", "true");

        // Build the response
        List<InputStream> attachmentList = Collections.emptyList();

        return new SimpleResponseAdapter(responseEnvelope, attachmentList);
    }

    @Override
    public String getOperationName()
    {
        return DESCRIBEDATASOURCEQUERY_ELEMENT_NAME;
    }

    @Override
    public void setEngine(QueryEngine newEngine)
    {
        super.setEngine(newEngine);
    }

    private void createDescribeDataSourceResponse(List<SQLQueryItem> queryItems, RequestEnvironment environment,
            Element responseElem)
    {
        // With no query items the response element stays empty, with neither a connection ID nor a
        // result section.
        if (queryItems.size() == 0)
        {
            return;
        }

        Element connectionID = responseElem.addElement("connectionID");
        // The connection ID attribute is written as a fixed literal, not taken from the
        // environment.
        connectionID.addAttribute("value", "***");

        Element describeDataSourceQueryResult = responseElem.addElement("describeDataSourceQueryResult");
        Element mdProjectedItems = describeDataSourceQueryResult.addElement("mdProjectedItems");

        for (SQLQueryItem queryItem : queryItems)
        {
            // Each query item adds one mdProjectedItem carrying only its name, in list order. For
            // example, items a and b produce two children named a, then b.
            Element mdProjectedItem = mdProjectedItems.addElement("mdProjectedItem");
            mdProjectedItem.addAttribute("name", queryItem.getName());
        }
    }
}
