/*
 * Models a CELLPROPERTIES(property name, value) node in an MDX expression tree, with its children
 * placed at the ordinals of CellProperties.Parameter. It reports the reaggregation-to-measure node
 * type. Hierarchy and level information come from the value child, always after child categories
 * are validated. The node also renders itself as MDX text and as a trace XML element.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.functions.other.CellProperties;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.Set;

public final class CogMDXCellProperties extends AbstractMDXValueExpression
{
	public Set<MDXHierInfo> getContextDependentValueExpressionHierarchyInfo(AbstractMDXNode contextBoundary)
	{
		// Validation comes first so that the cast of the value child below relies on checked
		// categories.
		throwOnInvalidChildCategories();
		Set<MDXHierInfo> ret = super.getContextDependentValueExpressionHierarchyInfo(contextBoundary);
		MDXHierInfo chInfo = ((AbstractMDXNode)getChild(CellProperties.Parameter.VALUE.ordinal())).getHierarchyInfo();
		// The value child's hierarchy is added to whatever context hierarchies the base class
		// already collected.
		ret.add(chInfo);
		return ret;
	}
	
	public int getType()
	{
		return OLAPNodeTypeEnum.TNODE_APPLY_REAGGREGATION_TO_MEASURE;
	}
	
	public boolean isOfCategory(int category)
	{
		if (category == OLAPNodeTypeEnum.TNODE_APPLY_REAGGREGATION_TO_MEASURE)
			return true;
		return super.isOfCategory(category);		
	}
	
	public boolean isLiteral()
	{
		return false;
	}
	
	public int getMinimumNumberChildren()
	{
		// One child is required per Parameter constant, so no parameter can be omitted.
		return CellProperties.Parameter.values().length;
	}

	public void writeFormattedText(StringBuilder buffer)
	{
		buffer.append("CELLPROPERTIES");
		buffer.append("(");
		// Only the property-name and value children are written, in that order, for example
		// CELLPROPERTIES('x', v).
		getChild(CellProperties.Parameter.PROPERTY_NAME.ordinal()).writeFormattedText(buffer);
		buffer.append(", ");
		getChild(CellProperties.Parameter.VALUE.ordinal()).writeFormattedText(buffer);
		buffer.append(")");
	}
	
	
	public int[] getRequiredCategoriesForChildAtIndex(int index)
	{
		int[] cats = null;

		switch (index)
		{
		// Index 0 must be a string constant and index 1 a value or calculated member reference.
		// Any other index gets an empty array.
		case 0:
			cats = new int[]{OLAPNodeTypeEnum.MDX_STRING_CONSTANT};
			break;
		case 1:
			cats = new int[]{OLAPNodeTypeEnum.MDX_VALUE, OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
			break;
		default:
			cats = new int[]{};
			break;
		}
		return cats;
	}		
	
	public void dumpFormattedXMLQuery(XQETrace trace)
	{
		// The trace nests an empty cellproperties marker and then every child, in order, inside
		// one apply element.
		trace.beginElement("apply", -1);
		trace.beginElement("cellproperties", -1);
		trace.endElement();	
	    for (Iterator<IXQEQueryNode> i = getChildrenIterator(); i.hasNext(); )
	    {
			IXQEQueryNode thisChild = i.next();
			thisChild.dumpFormattedXMLQuery(trace);
	    }
		trace.endElement();		
	}	
	
	/**
	 * Returns the hierarchy info of the value child.
	 */
	public MDXHierInfo getHierarchyInfo()
	{
		throwOnInvalidChildCategories();
		return ((AbstractMDXNode)getChild(CellProperties.Parameter.VALUE.ordinal())).getHierarchyInfo();
	}
	
	/**
	 * Returns the level info of the value child.
	 */
	protected MDXLevelInfo getLevelInfo(IHierarchy hier)
	{
		throwOnInvalidChildCategories();
		return ((AbstractMDXNode)getChild(CellProperties.Parameter.VALUE.ordinal())).getLevelInfo(hier);
	}
}
