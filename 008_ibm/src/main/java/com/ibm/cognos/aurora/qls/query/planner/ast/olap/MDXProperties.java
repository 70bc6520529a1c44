/*
 * Represents a PROPERTIES lookup, where child 0 is the property and child 1 is the member
 * expression.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

/**
 * MDXNode for the Properties function.  Format is:<br>
 * <code>
 * &lt;member expression&gt;.PROPERTIES("&lt;property name&gt;")
 * </code>
 */
public class MDXProperties extends OLAPQueryNode {
	public int getType() {
		return QueryNodeTypeEnum.MDX_PROPERTIES;
	}
	

	@Override
	public void writeFormattedText(StringBuilder buffer) {
		// Text is written member first, e.g. member m and property p give m.PROPERTIES("p"); child
		// 0 must be a BaseProperty or the cast throws ClassCastException.
		getChild( 1 ).writeFormattedText(buffer);
		buffer.append(".");
		buffer.append("PROPERTIES");
		buffer.append("(");
		buffer.append("\"");
		buffer.append(((BaseProperty)getChild( 0 )).getMDXName());
		buffer.append("\"");
		buffer.append(")");
	}
	
	@Override
	public void dumpFormattedXMLQuery( XQETrace trace){
		trace.beginElement("apply", -1);
		trace.beginElement("propertyValue", -1);
		trace.endElement();	
		
			// XML keeps the stored child order, so the property is dumped before the member, the
			// reverse of the text form.
			Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
			while (childIterator.hasNext()){
				childIterator.next().dumpFormattedXMLQuery(trace);
			}
		
		trace.endElement();		
	}
	
}
