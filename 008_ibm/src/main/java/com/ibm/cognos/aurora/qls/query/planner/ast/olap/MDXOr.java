/*
 * Represents a logical OR whose operands are its children, dumped as an apply element with an
 * empty or marker followed by all children, or written as MDX infix text.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

public class MDXOr extends AbstractMDXValueExpression {

	
	public int getType() {
		return QueryNodeTypeEnum.MDX_OR;
	}

	
	@Override
	public void dumpFormattedXMLQuery( XQETrace trace){
		trace.beginElement("apply", -1);
			trace.beginElement("or", -1);
			trace.endElement();

		    Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
			while (childIterator.hasNext()){
				childIterator.next().dumpFormattedXMLQuery(trace);
			}
		
		trace.endElement();	
	}
	/**
	 * Only children 0 and 1 are written, joined by " OR " without parentheses, e.g. "a OR b".
	 */
	public void writeFormattedText(StringBuilder buffer) {
		getChild( 0 ).writeFormattedText(buffer);
		buffer.append(" ");
		buffer.append("OR");
		buffer.append(" ");
		getChild( 1 ).writeFormattedText(buffer);
	}
}
