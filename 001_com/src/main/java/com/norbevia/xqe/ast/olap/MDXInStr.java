/*
 * Models an INSTR numeric function node. It identifies itself by type and category, writes its
 * children comma-separated inside INSTR( ) as MDX text, dumps them under an apply/InStr trace
 * element, and declares a required category for each child position, with at least two children.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

public class MDXInStr extends AbstractMDXNumericValueFunction {

	@Override
	public int getType() {
		return OLAPNodeTypeEnum.MDX_INSTR;
	}

	@Override
	public boolean isOfCategory(int category) {
		if (category == OLAPNodeTypeEnum.MDX_INSTR) {
			return true;
		}
		return super.isOfCategory(category);
	}

	@Override
	public void writeFormattedText(StringBuilder buffer) {
		buffer.append("INSTR");
		buffer.append("(");
		// The flag puts a separator before every child except the first, so children a, b, c yield
		// INSTR(a, b, c) with no leading or trailing comma.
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

	@Override
	public void dumpFormattedXMLQuery(XQETrace trace) {
		trace.beginElement("apply", -1);
		trace.beginElement("InStr", -1);
		trace.endElement();

		Iterator<IXQEQueryNode> it = getChildrenIterator();
		while (it.hasNext()) {
			it.next().dumpFormattedXMLQuery(trace);
		}
		trace.endElement();
	}

	//
	//
	// Contraints
	//
	//

	public int getMinimumNumberChildren() {
		return 2;
	}

	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		// Positions 0 to 3 each require one category and any later index gets an empty array;
		// since only two children are required, positions 2 and 3 are optional.
		int[] categories = null;
		switch (index) {
		case 0:
			categories = new int[] {OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT};
			break;
		case 1:
			categories = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION};
			break;
		case 2:
			categories = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_STRING_VALUE_EXPRESSION};
			break;
		case 3:
			categories = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION};
			break;
		default:
			categories = new int[0];
			break;
		}
		return categories;
	}
}
