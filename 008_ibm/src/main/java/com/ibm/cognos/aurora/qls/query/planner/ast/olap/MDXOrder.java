/*
 * Represents an MDX ORDER over its children, with the sort mode stored as one integer ordering
 * property. The four codes combine direction with whether the hierarchy is kept. Text output
 * writes the code's own keyword, while XML output splits it into an ascending or descending string
 * and a hierarchical boolean. The static determineSortType helpers turn sort-key flags into a code
 * for setOrderingProperty.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISortKey;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.pool.XQEIntegerPool;

import java.util.Iterator;

public class MDXOrder extends AbstractMDXSetOperator {

	protected final static String PROPERTY_ORDERING = "ordering";

	/**
	 * ASC and DESC keep the hierarchy and the B-prefixed codes break it, as
	 * getMDOrderingHierarchical maps them.
	 */
	public final static int ORDERING_ASC = 0;
	public final static int ORDERING_BASC = 1;
	public final static int ORDERING_DESC = 2;
	public final static int ORDERING_BDESC = 3;

	public int getType() {
		return QueryNodeTypeEnum.MDX_ORDER;
	}
	
	public int getOrderingProperty() {
			// Unboxes the stored Integer, so the property must be set before any rendering reads
			// it.
			return (Integer) getPropertyValue(PROPERTY_ORDERING);
	}

	public void setOrderingProperty( int type ) {
		    setPropertyValue(PROPERTY_ORDERING, XQEIntegerPool.getInteger(type));
	}

	public void writeFormattedText(StringBuilder buffer)
	{
		// Children are written comma-separated and the ordering keyword is appended last, e.g. a
		// set s and a value v with DESC give "ORDER(s, v, DESC)".
		buffer.append("ORDER");
		buffer.append("(");
		boolean isFirst = true;
	    Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
		    while(childIterator.hasNext()){
		        if(isFirst) { 
		        	isFirst = false;
		        } else {
		        	buffer.append(", ");
		        }
				childIterator.next().writeFormattedText(buffer);
			}
		    
		buffer.append(", ");
		buffer.append(getMDXOrderingName());
		buffer.append(")");
		
	}

	public void dumpFormattedXMLQuery(XQETrace trace) {
		trace.beginElement("apply", -1);
		trace.beginElement("orderSet", -1);
		trace.endElement();
		
	    Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
		while (childIterator.hasNext()){
			childIterator.next().dumpFormattedXMLQuery(trace);
		}
		
		// Two constant elements follow the children: direction as a string and hierarchy retention
		// as a boolean, e.g. BDESC gives "descending" and "false".
		trace.beginElement("cn", -1);
		trace.attribute("type", "xsd:string");
		trace.data(getMDOrderingName());
		trace.endElement();
		trace.beginElement("cn", -1);
		trace.attribute("type", "xsd:boolean");
		if (getMDOrderingHierarchical() == true)
			trace.data("true");
		else
			trace.data("false");
		trace.endElement();
		trace.endElement();
	}

	private String getMDXOrderingName() {
		String mdxFunctionName = null;
		int operatorType;

		operatorType = getOrderingProperty();
		switch (operatorType){
		case ORDERING_ASC:
			mdxFunctionName = "ASC";
			break;
		case ORDERING_BASC:
			mdxFunctionName = "BASC";
			break;
		case ORDERING_DESC:
			mdxFunctionName = "DESC";
			break;
		case ORDERING_BDESC:
			mdxFunctionName = "BDESC";
			break;
		default:
			throw new IllegalStateException();
		}
		return mdxFunctionName;
	}

	private String getMDOrderingName() {
		String mdFunctionName = null;
		int operatorType;

		operatorType = getOrderingProperty();
		switch (operatorType){
		case ORDERING_ASC:
		case ORDERING_BASC:
			mdFunctionName = "ascending";
			break;
		case ORDERING_DESC:
		case ORDERING_BDESC:
			mdFunctionName = "descending";
			break;
		default:
			throw new IllegalStateException();
		}
		return mdFunctionName;
	}

	private boolean getMDOrderingHierarchical() {
		boolean isHierarchized = false;
		int operatorType;

		operatorType = getOrderingProperty();
		switch (operatorType){
		case ORDERING_ASC:
		case ORDERING_DESC:
			isHierarchized = true;
			break;
		case ORDERING_BASC:
		case ORDERING_BDESC:
			isHierarchized = false;
			break;
		default:
			throw new IllegalStateException();
		}
		return isHierarchized;
	}
	
	public static int determineSortType(ISortKey key) {
		// A null key falls back to BASC, ascending without keeping the hierarchy.
		int sortType = ORDERING_BASC;
		
		if (key != null){
			sortType = determineSortType(key.isAscending(), key.isHierarchical());
		}
		
		return sortType;
	}
	
	/**
	 * Maps the two flags onto the four codes, e.g. ascending false with keepHierarchy true gives
	 * DESC (2), and both false give BDESC (3).
	 */
	public static int determineSortType(boolean ascending, boolean keepHierarchy){
		int sortType = ORDERING_BASC;
		
		if (ascending){
			if (keepHierarchy){
				sortType = ORDERING_ASC;
			} else {
				sortType = ORDERING_BASC;
			}
		} else {
			if (keepHierarchy){
				sortType = ORDERING_DESC;
			} else {
				sortType = ORDERING_BDESC;
			}
		}
		
		return sortType;
	}
	
}
