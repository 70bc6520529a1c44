/*
 * Represents a named set node in the expression tree, and treats every child as projected and
 * every parameter child as a member. Hierarchy info comes straight from the first child. Level
 * info comes from walking down the chain of first children until a V5SimpleNode is reached; that
 * node is then asked for the level info.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;

import java.util.List;

public class V5NamedSet extends AbstractV5Set
{	
	public final static String NODE_TYPE_NAME = "V5NamedSet";

	@Override
	public boolean isOfCategory(int category) 
	{
		if(category == V5ExpNodeTypeEnum.V5_EXP_NAMEDSET_FCN)
			return true;
		else
			return super.isOfCategory(category);
	}

	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_NAMEDSET_FCN;
	}

	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}
	
	@Override
	public MDXHierInfo getHierarchyInfo()
	{
		return this.getFirstChildHierarchyInfo();
	}
	
	@Override
	public boolean isChildAtIndexProjected(int i) 
	{
		return true;
	}

	@Override public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List <V5SimpleNode> fncs)
    {
        // An empty MDXLevelInfo is returned when there are no children, or when the walk ends on a
        // null node or on a childless node that is not a V5SimpleNode.
        MDXLevelInfo levelInfo= new MDXLevelInfo();
        if (this.getNumberChildren() > 0) {
            // descend along first children until a V5SimpleNode is reached
            IXQEQueryNode childNode = this.getChild(0);
            // Only the first branch at each depth is followed. If the first child is already a
            // V5SimpleNode, the loop body never runs.
            while (!(childNode instanceof V5SimpleNode) && (childNode != null) && (childNode.getNumberChildren() > 0)) {
                childNode = childNode.getChild(0);
            }
            if ((childNode != null) && (childNode instanceof V5SimpleNode)) {
                levelInfo = ((V5SimpleNode)childNode).getHierarchyLevelInfo(forHierarchy, fncs);
            }
        }
            
        return levelInfo;
    }

	@Override
	public IDataType getDataTypeOfV5ParameterChildAtIndex(int nodeIndex)
	{
		return MemberType.MEMBERTYPE;
	}
}
