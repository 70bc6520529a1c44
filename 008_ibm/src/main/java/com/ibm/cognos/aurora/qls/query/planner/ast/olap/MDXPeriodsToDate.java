/*
 * Represents the PERIODSTODATE function as a set-operator node whose XML form wraps its children
 * in an apply element after an empty periodsToDate marker.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * MDXNode for the PERIODSTODATE function.
 */
public class MDXPeriodsToDate extends AbstractMDXSetOperator {
	public int getType() {
		return QueryNodeTypeEnum.MDX_PERIODSTODATE;
	}
	@Override
	public void dumpFormattedXMLQuery( XQETrace trace){
		trace.beginElement("apply", -1);
			trace.beginElement("periodsToDate", -1);
			trace.endElement();
		
		// children are dumped in reverse order
		for (int idx = (getNumberChildren()-1); idx >= 0; idx--){
			// For children [a, b] the output holds b and then a.
			getChild(idx).dumpFormattedXMLQuery(trace);
		}
		trace.endElement();	
	}

	public String getMDXTextName(){
		return "PERIODSTODATE";
	}
}
