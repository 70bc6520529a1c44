package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.trace.XQETrace;

/**
 * A MDX logical node in an immutable tree of query nodes representing the tree of a simpleMDX boolean predicate
 * of type: - object comparison. <p>
 * According to the MDX specification the language literal of the type is "IS".
 *
 */
public class MDXIs extends AbstractMDXBooleanExpression {

	@Override
	public int getType() {
		return OLAPNodeTypeEnum.MDX_IS;
	}

	@Override
	public boolean isOfCategory(int category) {
		if (category == OLAPNodeTypeEnum.MDX_IS) {
			return true;
		}
		return super.isOfCategory(category);
	}

	//
	//
	// Resolution
	//
	//

	public void dumpFormattedXMLQuery(XQETrace trace) {
		trace.beginElement("apply", -1);
		trace.beginElement("is", -1);
		trace.endElement();

		getChild(0).dumpFormattedXMLQuery(trace);
		getChild(1).dumpFormattedXMLQuery(trace);
		trace.endElement();
	}

	public void writeFormattedText(StringBuilder buffer) {

		// Written infix, as in a IS b, with no parentheses added.
		getChild(0).writeFormattedText(buffer);
		buffer.append(" ");
		buffer.append("IS");
		buffer.append(" ");
		getChild(1).writeFormattedText(buffer);
	}

	//
	//
	// Contraints
	//
	//

	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		int[] categories = null;
		switch (index) {
		case 0:
			// Both operands must be of category 1022.
			categories = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER};
			break;
		case 1:
			categories = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER};
			break;
		default:
			categories = new int[0];
			break;
		}
		return categories;
	}

	public int getMinimumNumberChildren() {
		return 2;
	}
}
