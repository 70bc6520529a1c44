package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.List;

/**
 * Represents AST node the children mdx function.
 *
 */
public class V5ChildrenFunction extends AbstractV5Set {

    public static final String NODE_TYPE_NAME   = "V5ChildrenFunction";
    
    @Override
	public boolean isOfCategory(int category) {
    	if(category == V5ExpNodeTypeEnum.V5_EXP_CHILDREN_FCN) {
    		return true;
    	}
    	return super.isOfCategory(category);
	}
    
	@Override
	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_CHILDREN_FCN;
	}

	@Override
    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }
	
	public MDXHierInfo getHierarchyInfo() {
		return getFirstChildHierarchyInfo();
	}
	
	/**
	 * Children can be a problem here as children does not produce a
	 * a tuple with all child data.  Basically just a set of members.
	 * @see com.norbevia.xqe.ast.v5Exp.AbstractV5Set#isChildAtIndexProjected(int)
	 */
	@Override
	public boolean isChildAtIndexProjected( final int index ) {
		// Children yields only members, not full tuples, so no child is reported as projected.
		return false;
	}
	
	/**
	 * Returns the level information of the child at index 0, with the projected levels
	 * of its first projected hierarchy adjusted by an offset of 1.
	 * @param forHierarchy MDXLevelInfo 
	 */
	@Override
	public MDXLevelInfo getHierarchyLevelInfo(final MDXLevelInfo forHierarchy, final List<V5SimpleNode> fncs) {
		final MDXLevelInfo memberInfo = getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
		if(memberInfo.isEmpty()) {
			return memberInfo;
		}
		// This uses only the first projected hierarchy of the member's level info.
		final IHierarchy memberHierarchy = memberInfo.getHierarchyInfo().getProjectedHierarchy(0);
		//assume that child at index 0 has had level info adjusted by -1 so revert adjustment.
		memberInfo.adjustProjectedLevelsByOffset(memberHierarchy, 1);
		return memberInfo;
	}
}
