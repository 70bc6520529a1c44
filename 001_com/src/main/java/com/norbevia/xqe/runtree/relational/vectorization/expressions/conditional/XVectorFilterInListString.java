/*
 * Holds an IN list of strings and matches string column rows against it under the column's
 * collator. It can also rebuild itself from a plan element in the shape that dumpValues produces.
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

public class XVectorFilterInListString extends XVectorFilterInList {
	private static final long serialVersionUID = 1L;

	private String[] valueList;

	public XVectorFilterInListString(int inColumnNo, Object[] inValueList) {
		super(inColumnNo);
		// Copying into a String array throws ArrayStoreException if any entry is not a String.
		valueList = Arrays.copyOf(inValueList, inValueList.length,
				String[].class);
	}

	/**
	 * Leaves columnNo at -1 and the list null until capture fills them.
	 */
	public XVectorFilterInListString() {
		super(-1);
	}

	@Override
	protected boolean contains(ColumnVector inputColumnVector, int index) {
		StringColumnVector columnVector = (StringColumnVector) inputColumnVector;
		// The collator comes from the column, so list matching follows that column's collation.
		Collator collator = columnVector.getCollator();
		for (String value : valueList) {
			if (StringUtil.compare(collator, value, columnVector.vector[index]) == 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void dumpValues(XQETrace trace) {
		trace.beginElement(ELEMENT_VALUELIST);
		for (int i = 0; i < valueList.length; i++) {
			trace.beginElement(ELEMENT_VALUE);
			trace.data(valueList[i]);
			trace.endElement();
		}
		trace.endElement();
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// Reads the columnNo attribute that dumpExtraInfo writes; the first child element must
		// hold the list, with one string per child.
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));

		List<Element> children = inputNode.elements();
		Element child = children.get(0);
		List<Element> values = child.elements();
		valueList = new String[values.size()];
		int i = 0;
		for (Element value : values) {
			valueList[i++] = (String) value.getData();
		}
	}
}
