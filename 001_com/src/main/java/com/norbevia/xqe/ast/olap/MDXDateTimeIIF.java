package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

/**
 * AST representation for conditional DateTime valued expressions
 *
 */
public final class MDXDateTimeIIF extends AbstractMDXDateTimeValueExpression {
	private static final int VALID_NUM_ARGS = 3;
	public int getType() {
		return OLAPNodeTypeEnum.MDX_DATETIME_IIF;
	}

	/**
	 * Returns whether this Node belongs to the category of nodes represented by
	 * <code>category</code>.
	 * 
	 * @param category
	 *            required category to check for
	 * @return true if this AST Node is the category represented by
	 *         <code>category</code>
	 */
	public boolean isOfCategory(int category) {
		if (category == OLAPNodeTypeEnum.MDX_DATETIME_IIF) {
			return true;
		} else {
			return super.isOfCategory(category);
		}
	}


	/**
	 * Writes the MDX syntax for this AST node into the given
	 * <code>StringBuilder</code>.
	 * 
	 * @param buffer
	 *            <code>StringBuilder</code> to write into
	 */
	public void writeFormattedText(StringBuilder buffer) {
		buffer.append("IIF");  //$NON-NLS-1$
		buffer.append("("); //$NON-NLS-1$
		boolean isFirst = true;
		for (Iterator<IXQEQueryNode> it = getChildrenIterator(); it.hasNext();) {
			if (isFirst)
				isFirst = false;
			else
				buffer.append(", "); //$NON-NLS-1$
			it.next().writeFormattedText(buffer);
		}
		buffer.append(")"); //$NON-NLS-1$
	}

	/**
	 * Returns the XML representation for this AST node into the given
	 * <code>StringBuilder</code>.
	 * 
	 * @param trace 
	 *            trace gets XML for this AST node into trace
	 */
	public void dumpFormattedXMLQuery(XQETrace trace) {
		// <piecewise type="qs:ifThenElse">
		//   <piece> then-value condition </piece>
		//   <otherwise> else-value </otherwise>
		// </piecewise>
		trace.beginElement("piecewise", -1); //$NON-NLS-1$
		// The XML order differs from the MDX order: the piece holds the then-value (child 1)
		// before the condition (child 0), and child 2 is the otherwise branch.
		trace.attribute("type", "qs:ifThenElse"); //$NON-NLS-1$ //$NON-NLS-2$
		trace.beginElement("piece", -1); //$NON-NLS-1$
		getChild(1).dumpFormattedXMLQuery(trace);
		getChild(0).dumpFormattedXMLQuery(trace);
		trace.endElement();
		trace.beginElement("otherwise", -1); //$NON-NLS-1$
		getChild(2).dumpFormattedXMLQuery(trace);
		trace.endElement();
		trace.endElement();
	}


	public int getMinimumNumberChildren() {
		return VALID_NUM_ARGS;
	}


	/**
	 * @see com.norbevia.xqe.ast.IXQENode#getRequiredCategoriesForChildAtIndex(int)
	 */
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		int[] categories = null;
		switch(index)
		{
		case 0:
			// Child 0 is the condition of category 1071; children 1 and 2 are the two branch
			// values, and any further index allows no category.
			categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION };
			break;
		case 1:
		case 2:
			categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_DATETIME_VALUE_EXPRESSION, OLAPNodeTypeEnum.MDX_NULL};
			break;
		default:
			categories = new int[0];
			break;
		}
		return categories;
	}


}
