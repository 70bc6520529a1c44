/*
 * Represents the PARENT function applied to a member expression held as child 0.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * MDXNode for the PARENT function.  Format is:<br>
 * <code>
 * &lt;member expr&gt;.PARENT
 * </code>
 */
public class MDXParent extends OLAPQueryNode {
	public int getType() {
		return QueryNodeTypeEnum.MDX_PARENT;
	}	
	
	public void writeFormattedText(StringBuilder buffer)
	{
		getChild( 0 ).writeFormattedText(buffer);
		buffer.append(".");
		buffer.append("PARENT");	
	}
	
	public void dumpFormattedXMLQuery( XQETrace trace)
	{
		trace.beginElement("apply", -1);
		trace.beginElement("parent", -1);
		trace.endElement();
		
		// Only child 0 is dumped, and text output likewise writes child 0 followed by ".PARENT",
		// so any extra children are ignored.
		getChild( 0 ).dumpFormattedXMLQuery(trace);
		
		trace.endElement();
	}	
}
