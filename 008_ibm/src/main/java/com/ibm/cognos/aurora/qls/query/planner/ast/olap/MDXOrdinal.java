/*
 * Represents the ORDINAL function of a member expression; its XML form is an apply element holding
 * an empty ordinal marker followed by every child in order, and its text form starts with child 0
 * and ".ORDINAL".
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

/**
 * MDXNode for the ORDINAL function.  Format is:<br>
 * <code>
 * &lt;member expr&gt;.ORDINAL
 * </code>
 */
public class MDXOrdinal extends OLAPQueryNode {
	public int getType() {
		return QueryNodeTypeEnum.MDX_ORDINAL;
	}
	
	@Override
	public void dumpFormattedXMLQuery( XQETrace trace){
		trace.beginElement("apply", -1);
		trace.beginElement("ordinal", -1);
		trace.endElement();

		    Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
			while (childIterator.hasNext()){
				childIterator.next().dumpFormattedXMLQuery(trace);
			}
		
		trace.endElement();
	}
	
	public void writeFormattedText(StringBuilder buffer)
	{
		// Text output reads children 0 and 1, so the node needs at least two children to render as
		// text.
		getChild( 0 ).writeFormattedText(buffer);
		buffer.append(".");
		buffer.append("ORDINAL");
 		getChild(1).writeFormattedText(buffer);
 	}
	
}
