/*
 * IN-list test for string columns, where a row matches when the column's collator judges it equal
 * to one of the listed strings. Besides the usual constructor, capture can rebuild the input
 * column, output column and value list from an XML element whose layout matches the trace output:
 * columnNo and outputColumnNo attributes and a first child holding one element per value.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringUtil;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.icu.text.Collator;

import java.util.Arrays;
import java.util.List;

import org.dom4j.Element;

public class XVectorInListString extends XVectorInList {
	private static final long serialVersionUID = 1L;
	private String[] valueList;

	/**
	 * Leaves valueList null until capture fills it.
	 */
	public XVectorInListString() { super(); }
	public XVectorInListString(int inColumnNo, Object[] inValueList,
			int inOutputColumn) {
		super(inColumnNo, inOutputColumn);
		// Copying into String[] requires every element to be a String; any other type makes
		// Arrays.copyOf throw ArrayStoreException.
		valueList = Arrays.copyOf(inValueList, inValueList.length, 
				String[].class);
	}

	@Override
	protected boolean contains(ColumnVector inputColumnVector, int index) {
		StringColumnVector columnVector = (StringColumnVector) inputColumnVector;
		// The collator is read from the input column on each call, so whether two strings count as
		// equal depends on that collator rather than on String.equals.
		Collator collator = columnVector.getCollator();
		for (String value : valueList){
			if (StringUtil.compare(collator, value, columnVector.vector[index]) == 0)
				return true;
		}
		return false;
	}

	@Override
	public void dumpValues(XQETrace trace){
		trace.beginElement(ELEMENT_VALUELIST);
		for (int i=0; i < valueList.length; i++) {
			trace.beginElement(ELEMENT_VALUE);
			trace.data(valueList[i]);
			trace.endElement();
		}
		trace.endElement();
	}
	
	@Override
	public void capture(PlanningEnvironment env, Element inputNode){
		  // Integer.valueOf throws NumberFormatException if either attribute is missing or not a
		  // number.
		  columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		  outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		  List<Element> children = inputNode.elements();
		  // The first child is taken as the value list; an element with no children throws
		  // IndexOutOfBoundsException.
		  Element child = children.get(0);
		  List<Element> values = child.elements();
		  valueList = new String[values.size()];
		  int i=0;
		  for (Element value : values){
			  // Each Value element's data is cast to String, and the order of the value elements
			  // is kept.
			  valueList[i++] = (String)value.getData();
		  }
	  }
}
