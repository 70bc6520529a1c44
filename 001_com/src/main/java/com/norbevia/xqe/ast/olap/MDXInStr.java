package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

public class MDXInStr extends AbstractMDXNumericValueFunction {

	@Override
	public int getType() {
		return 1176;
	}

	@Override
	public boolean isOfCategory(int category) {
		if (category == 1176) {
			return true;
		}
		return super.isOfCategory(category);
	}

	@Override
	public void writeFormattedText(StringBuilder buffer) {
		buffer.append("INSTR");
		buffer.append("(");
		// Arguments are comma separated with none before the first, for example INSTR(a, b, c).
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
		// At least two arguments are required; indexes 2 and 3 are optional but typed when
		// present.
		return 2;
	}

	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		int[] categories = null;
		switch (index) {
		case 0:
			// Each position has its own required category; positions past 3 accept any node.
			categories = new int[] {1064};
			break;
		case 1:
			categories = new int[] {1061};
			break;
		case 2:
			categories = new int[] {1063};
			break;
		case 3:
			categories = new int[] {1062};
			break;
		default:
			categories = new int[0];
			break;
		}
		return categories;
	}
}
