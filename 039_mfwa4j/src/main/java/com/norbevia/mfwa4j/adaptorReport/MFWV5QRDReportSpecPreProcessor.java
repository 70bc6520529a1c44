/*
 * Prepares a dom4j report spec in place before it is converted. It rejects any spec in which a
 * query result definition has more than one edge, deletes every propertyExpressions and
 * groupFooter element at any depth, and then adds a rads hint set to true on each query.
 */
package com.norbevia.mfwa4j.adaptorReport;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

import com.norbevia.mfwa4j.messages.MFWAMessageCodes;

class MFWV5QRDReportSpecPreProcessor 
{
	void preProcessReportSpec(Element rootElem) 
	{
		// check for multi-edge
		if(__isMultiEdge(rootElem)) 
		{
			// throw exception
			MFWRptAdaptor.ThrowException(MFWAMessageCodes.RPT_CON_MUTLIEDGE_NOTSUPPORTED);
		}

		// remove the following elements:
		// 1. propertyExpressions
		// 2. groupFooter
		__removeAllElements(rootElem, "propertyExpressions");
		__removeAllElements(rootElem, "groupFooter");

		__addQueryHintToQueries(rootElem, "rads", "true");
	}

	boolean __isMultiEdge(Element rootElem) 
	{
		// True as soon as any one queryResultDefinition has two or more edge descendants at any
		// depth.
		List<Node> qrdList = (List<Node>) rootElem.selectNodes("//queryResultDefinition");
		for (Node qrdElem : qrdList) {
			List<Node> edgeList = qrdElem.selectNodes("descendant::edge");
			if(edgeList.size() > 1) {
				return true;
			}
		}
		return false;
	}

	void __removeAllElements(Element rootElem, String elementName) 
	{
		String name = "//" + elementName;
		// The leading // makes the search cover the whole document, not just the subtree under
		// rootElem.
		List<Node> elements = (List<Node>) rootElem.selectNodes(name);
		for (Node elem : elements) {
			elem.detach();
		}
	}

	void __addQueryHintToQueries(Element rootElem, String queryHintName, String queryHintValue) 
	{
		// Only the first queries element in document order is handled; name() also matches a
		// prefixed name only if the prefix is written out.
		Node queries = rootElem.selectSingleNode("//*[name()='queries']");
		if (queries == null) return;

		Element queryHints, query;
		Object queryObj;
		List queryList = ((Element)queries).elements("query");
		for(Iterator it = queryList.iterator(); it.hasNext();) {
			queryObj = it.next();
			query = (Element) queryObj;
			queryHints = query.element("queryHints");
			if(queryHints == null) {
				queryHints = query.addElement("queryHints");
			}
			// The hint is always appended, so running this twice on the same spec leaves duplicate
			// hints.
			queryHints.addElement(queryHintName).addAttribute("value", queryHintValue);
		}
	}
}
