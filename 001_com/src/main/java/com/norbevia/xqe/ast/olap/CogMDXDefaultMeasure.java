/*
 * Models a DEFAULTMEASURE node that wraps one member child. The child must pass the base category
 * check and must also lie on the cube's measures dimension. Hierarchy and level information are
 * taken from that member.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;

public final class CogMDXDefaultMeasure extends AbstractMDXNode 
{
	public int getType()
	{
		return OLAPNodeTypeEnum.COGMDX_DEFAULT_MEASURE;
	}
	
	public boolean isOfCategory(int category)
	{
		if (category == OLAPNodeTypeEnum.COGMDX_DEFAULT_MEASURE)
			return true;
		return super.isOfCategory(category);		
	}
	
	public String getMDXTextName()
	{
		return "DEFAULTMEASURE";
	}	
	
	public int isValidPlannedQuery()
	{
		// The node's own id is returned as the result.
		int ret = getId();
		return ret;
	}

	public int[] getRequiredCategoriesForChildAtIndex(int index) 
	{
		// The same member category is required at every index.
		return new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER};
	}

	public MDXHierInfo getHierarchyInfo()
	{
		throwOnInvalidChildCategories();
		// The cast depends on the category check that runs just before it.
		return ((AbstractMDXMember)getChild(0)).getHierarchyInfo();
	}

	protected MDXLevelInfo getLevelInfo(IHierarchy hier)
	{
		throwOnInvalidChildCategories();
		return ((AbstractMDXMember)getChild(0)).getLevelInfo(hier);
	}
	
	@Override
	public int getMinimumNumberChildren() {
		return 1;
	}
	
	/**
	 * The CogMDXDefaultMeasure cannot contain a member unless it is on the
	 * measure dimension of the cube.
	 */
	public boolean validateChildCategories()
	{
		boolean valid = super.validateChildCategories();
		
		if (valid)
		{
			AbstractMDXMember child = (AbstractMDXMember)getChild(0);
			// This runs only when the base check passed, so the cast to a member has already been
			// validated.
			valid = child.getHierarchy().getDimension().isMeasuresDimension();
		}
		return valid;
	}
}
