/*
 * An expression node for TODATEEX, which yields a date-time value from two arguments: a string
 * constant first, then a date-time constant or a date-time parameter. Its children are written
 * comma-separated inside TODATEEX( ) for MDX text, and nested under an apply element for the XML
 * trace.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

public class MDXToDateEx extends AbstractMDXDateTimeValueExpression {
	public int getType() {
		return OLAPNodeTypeEnum.MDX_TODATEEX;
	}

	public boolean isOfCategory(int category) {
		if (category == OLAPNodeTypeEnum.MDX_TODATEEX) {
			return true;
		}
		return super.isOfCategory(category);
	}

	public void writeFormattedText(StringBuilder buffer) {
		buffer.append("TODATEEX");
		buffer.append("(");
		// The flag suppresses the separator before the first argument. Two children render as
		// "TODATEEX(a, b)"; no children render as "TODATEEX()".
		boolean isFirst = true;
		Iterator<IXQEQueryNode> it = getChildrenIterator();
		while (it.hasNext()) {
			if (isFirst) {
				isFirst = false;
			} else {
				buffer.append(", ");
			}
			it.next().writeFormattedText(buffer);
		}
		buffer.append(")");
	}

	public void dumpFormattedXMLQuery(XQETrace trace) {
		trace.beginElement("apply", -1);
		trace.beginElement("todateex", -1);
		trace.endElement();
		Iterator<IXQEQueryNode> it = getChildrenIterator();
		while (it.hasNext()) {
			it.next().dumpFormattedXMLQuery(trace);
		}
		trace.endElement();
	}

	/**
	 * A minimum only. Any child past index 1 gets an empty category list from the method below.
	 */
	private static final int VALID_NUM_ARGS = 2;

	public int getMinimumNumberChildren() {
		return VALID_NUM_ARGS;
	}

	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		int[] categories = null;

		switch (index) {
		case 0:
			categories = new int[] { OLAPNodeTypeEnum.MDX_STRING_CONSTANT };
			break;
		case 1:
			categories = new int[] { OLAPNodeTypeEnum.MDX_DATETIME_CONSTANT, OLAPNodeTypeEnum.MDX_PARAMETER_DATE_TIME_VALUE };
			break;
		default:
			categories = new int[0];
		}

		return categories;
	}
}
