/*
 * Handles a describeDataSourceQuery request by detaching that element from the request envelope
 * body, wrapping it in its own document and having the query engine plan it. The resulting plan
 * node supplies a list of query items, and createDescribeDataSourceResponse turns that list into
 * the response element. The response element sits in the envelope body and there are no
 * attachments. The elapsed time is recorded as a metric whose outcome depends on whether planning
 * returned.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5QuerySubject;
import com.norbevia.xqe.ast.v5.query.V5SqlQuery;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.util.CollectionCast;

import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DescribeDataSourceQueryRequestAdapter extends RequestAdapter {

    /**
     * Serves as the name of the body element read from the request and as the operation name.
     */
    private static final String DESCRIBEDATASOURCEQUERY_ELEMENT_NAME = "describeDataSourceQuery";
    
    @Override
	public ResponseAdapter executeRequest(RequestEnvironment environment) throws XQEException {
		long startTime = System.currentTimeMillis();

		// Extract the object from the body.
		// Note that we treat it like a v5 request.

		BIBusEnvelope requestEnvelope = environment.getRequestEnvelope();
		// Only the first body child with this name is read.
		Element v5RootElement = requestEnvelope.getBody().element(DESCRIBEDATASOURCEQUERY_ELEMENT_NAME);

        v5RootElement.detach(); //We are changing the request, so we need to remove it from the envelope.
        // The detached element becomes the root of a standalone document, which is what the engine
        // plans and what the response builder later reads queryFeedback from.
        Document requestDocument = DocumentHelper.createDocument(v5RootElement);

        MetricsService.collectMetricInfo(environment, "requestType", DESCRIBEDATASOURCEQUERY_ELEMENT_NAME);
        boolean success = false;
        IXQEQueryNode planTree = null;
        BIBusEnvelope responseEnvelope = new BIBusEnvelope();

		try {
		    planTree = getEngine().describeDataSourceQueryRequest(requestDocument, environment);
    		// Set only once planning returns, so exceptions thrown while the response is built
    		// still follow the success path for the metric below.
    		success = true;

            // Record the request.
            logV5Request(v5RootElement, "queriesPlanned", environment.getReportName());

			// Create describeDataSourceQueryResponse
			Document responseDocument = DocumentHelper.createDocument();
            Element responseElement = responseDocument.addElement("response");
            // The response element is attached to the envelope body before it is filled, so
            // everything added later by createDescribeDataSourceResponse ends up in the response.
            responseEnvelope.getBody().add(responseElement);

            SQLQueryItemList queryItems = null;
            // Only SQL query and query subject nodes supply a query item list here.
            int type = planTree.getType();
            // SQL query node
            if (type == V5NodeTypeEnum.SQLQUERY)
            {
                queryItems = ((V5SqlQuery) planTree).getQueryItemList();
            }
            // query subject node
            if (type == V5NodeTypeEnum.QUERYSUBJECT)
            {
                queryItems = ((V5QuerySubject) planTree).getQueryItemList();
            }
            createDescribeDataSourceResponse(requestDocument, queryItems, environment, responseElement);

		} catch (UnresolvedParameterException up) {
		    // Rethrown unchanged so that this exception type bypasses the generic Throwable
		    // handler below.
		    throw up;
		} catch (Throwable t) {
			failQueryReThrowAsXQERTE(environment, v5RootElement, t, "isV5QueryPlanned");
        }

        long time = System.currentTimeMillis() - startTime;
        if (success) {
            MetricsService.collectMetricInfo(environment, "isV5QueryPlanned", "true", time);
        } else {
            MetricsService.collectMetricInfo(environment, "isV5QueryPlanned", "failed", time);
        }
        // All results travel in the envelope body, so the attachment list is empty.
        List<InputStream> attachmentList = Collections.emptyList();
        return new SimpleResponseAdapter(responseEnvelope, attachmentList);
    }


	@Override
    public String getOperationName() {
        return DESCRIBEDATASOURCEQUERY_ELEMENT_NAME;
    }


    /**
     * Set the query engine.
     */
    @Override
	public void setEngine(QueryEngine newEngine)
    {
        super.setEngine(newEngine);
    }


    /**
     * Builds the response from the item list: for items A and B it adds connectionID, then
     * describeDataSourceQueryResult/mdProjectedItems holding two mdProjectedItem elements, and if
     * the request asks for columnList feedback, queryFeedbackResult/property/columnList holding
     * two item elements.
     */
    public static void createDescribeDataSourceResponse(Document requestDocument, SQLQueryItemList queryItems,
			RequestEnvironment environment, Element responseElem) {
        // With no items, the response element is left empty, and queryFeedback is not consulted at
        // all.
        if (queryItems.size() == 0) return;

        // The connection id is masked in the response
        String connectionID = "***";
		Element connectionIDElem = responseElem.addElement("connectionID");
        connectionIDElem.addAttribute("value", connectionID);

		Element describeDataSourceQueryResult = responseElem.addElement("describeDataSourceQueryResult");
        Element mdProjectedItems = describeDataSourceQueryResult.addElement("mdProjectedItems");
		for (SQLQueryItem queryItem : queryItems) {
		    // An unnamed item aborts the build, and any mdProjectedItem elements added before it
		    // stay in the response element.
		    if (queryItem.getName() == null) {
		        // Every projected item needs an alias.
		        throw new XQERuntimeException(XQEMessageKeys.PLN_AliasNotFound);
		    }
		    Element mdProjectedItem = mdProjectedItems.addElement("mdProjectedItem");
		    mdProjectedItem.addAttribute("name", queryItem.getName());
		}

        // Do the right thing with queryFeedback properties
        boolean enableQfb = false;

        // Any property child named columnList turns feedback on, and repeating it has no further
        // effect.
        Element queryFeedback = requestDocument.getRootElement().element("queryFeedback");
        if (queryFeedback != null) {
            // Namespaces are ignored in this comparison.
            Iterator<Element> it = CollectionCast.uncheckedCast(queryFeedback.elementIterator("property"));
            while (it.hasNext()) {
               Element propertyElement = it.next();
               String property = propertyElement.attributeValue("name");
               if ("columnList".equals(property)) {
                   enableQfb = true;
               }
           }
        }
        if (enableQfb) {
            // Create queryFeedback
            Element queryFeedbackResultElem = responseElem.addElement("queryFeedbackResult");
            Element propertyElem = queryFeedbackResultElem.addElement("property");
            Element columnListElem = propertyElem.addElement("columnList");
            for (SQLQueryItem queryItem : queryItems) {
                Element itemElem = columnListElem.addElement("item");
                // The same item name is written both as name and as sqlName.
                itemElem.addAttribute("name", queryItem.getName());
                IDataType dt = queryItem.getDataType();
                // fdt holds the data type's string form, while type holds its type name.
                itemElem.addAttribute("fdt", dt.toString());
                itemElem.addAttribute("sqlName", queryItem.getName());
                itemElem.addAttribute("type", dt.getTypeName());
                itemElem.addAttribute("length", String.valueOf(dt.getLength()));
                itemElem.addAttribute("precision", String.valueOf(dt.getPrecision()));
                itemElem.addAttribute("scale", String.valueOf(dt.getScale()));
                itemElem.addAttribute("nullsAllowed", String.valueOf(queryItem.isNullable()));
            }
        }
	}
}
