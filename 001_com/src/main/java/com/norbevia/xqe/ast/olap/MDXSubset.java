package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

/**********************************************************************
 *  Subset function , implemented as a basic MDX set operator class
 **********************************************************************
 */

public class MDXSubset extends AbstractMDXSetOperator {
	
	/***************************************************************
	 * 						Constants
	 ***************************************************************/
	private static final int MIN_NUM_ARGS = 2;

	/**********************************************************************
	 * 				AST-node-related methods
	 *********************************************************************/
	@Override
	public int getType() {
		// This value and the category accepted in isOfCategory must stay the same.
		return OLAPNodeTypeEnum.MDX_SUBSET;
	}

	@Override
	public boolean isOfCategory(int category) {
		if (category == OLAPNodeTypeEnum.MDX_SUBSET)
			return true;
		return super.isOfCategory(category);
	}

	/**********************************************************************
	 * 				AbstractMDX-node-related methods
	 *********************************************************************/
	@Override
	public String getMDXTextName() {
		return "SUBSET";
	}


	@Override
	public void dumpFormattedXMLQuery(XQETrace tracer) {
		tracer.beginElement("apply",-1);
		// The subset element is closed at once and the children are written after it as siblings
		// inside apply.
		tracer.beginElement("subset",-1);
		tracer.endElement();
		
                Iterator<IXQEQueryNode> iterator = getChildrenIterator();
		while (iterator.hasNext()){
			iterator.next().dumpFormattedXMLQuery(tracer);
		}
		tracer.endElement();
	}

	
	
	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		int[] categories = null;
		
		if (index == 0){
			// the set argument
			categories = 
					new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
		}
		else if (index == 1 || index == 2) {
			// the numeric start and count arguments
			categories = 
					new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION};
		}
		else {
			// Indexes past 2 get an empty category array, so no child category is accepted there.
			categories = new int [0];
		}
		return categories ;
	}

	@Override
	public int getMinimumNumberChildren() {
		// Two children are required, the set and the start; the count at index 2 is optional, so
		// calls with two or three arguments both pass.
		return MDXSubset.MIN_NUM_ARGS;
	}
	
	/***********************************************************************
	 * *
	 * Other functions (mostly miscellaneous helper functions for analyzing
	 * tree properties) from abstract base class for subclasses to override 
	 * *
	 **********************************************************************/
	
	/* This function returns the hier info for the FIRST child */
	@Override
	public MDXHierInfo getHierarchyInfo() {
		MDXHierInfo info = null;
		
		// Validates child categories first, so the cast of child 0 below relies on index 0 having
		// been checked against the set category.
		throwOnInvalidChildCategories();

		AbstractMDXSet child = (AbstractMDXSet)this.getChild(0);
		info = child.getHierarchyInfo();
		
		return info;
	}
	
	/* This function returns the hier info for the FIRST child */
	@Override
	public MDXHierInfo getHierarchyInfoForProjectedSets() {
		MDXHierInfo info = null;
		
		throwOnInvalidChildCategories();

		AbstractMDXSet child = (AbstractMDXSet)this.getChild(0);
		info = child.getHierarchyInfoForProjectedSets();
		
		return info;
	}
	
	/* This function returns the level info for the FIRST child */
	@Override
	protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
		MDXLevelInfo info = null;
		
		throwOnInvalidChildCategories();

		AbstractMDXSet child = (AbstractMDXSet)this.getChild(0);
		info = child.getLevelInfo(hierarchy);
		
		return info;
	}

	/* subset is indeed a filtering operator in the sense that it can filter */
	@Override
	public boolean isFilteringOperator(boolean considerNonEmptyAsFilter) {
		
		// Always true, whatever the flag, because start and count select a range and can drop
		// tuples of the first argument.
		return true; 		
	}
	
	@Override
	public boolean isNotReplaceableWithHierarchize() {
		// Subset picks tuples by position, so reordering its input through hierarchize would
		// change which tuples fall in the range.
		return true;
	}

	/* Subset projects duplicates only when the first arg does */
	@Override
	public boolean projectsDuplicates() {
		boolean answer = false;
		throwOnInvalidChildCategories();

		AbstractMDXSet child = (AbstractMDXSet)this.getChild(0);
		// The result is a positional slice of the first child, so it can hold duplicates only if
		// that child does.
		answer = child.projectsDuplicates() ;
		return answer;
	}

	/* Subset is hierarchized only when the first arg is hierarchized */
	@Override
	public boolean isHierarchized() {
		boolean answer = false;
		throwOnInvalidChildCategories();

		AbstractMDXSet child = (AbstractMDXSet)this.getChild(0);
		answer = child.isHierarchized() ;
		return answer;
	}

	/* Subset projects at most one tuple only when the first arg does */
	@Override
	public boolean projectsAtMostOneTuple() {
		boolean answer = false;
		throwOnInvalidChildCategories();

		AbstractMDXSet child = (AbstractMDXSet)this.getChild(0);
		answer = child.projectsAtMostOneTuple() ;
		return answer;
	}

	/* Always returns true, since a subset may be empty */
	@Override
	public boolean couldResolveToEmptySet(boolean unused1, 
			boolean unused2, boolean unused3) {
		// Always true, because a start past the end of the set or a zero count yields no tuples,
		// whatever the child is.
		return true;
	}

	/* implemented through the projectsOnlyAscendantsOrDescendantsOfCurrentMember
	 * function of its child 
	 */
	@Override
	public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(
			boolean allowAscendancy) {
		
		boolean answer = false;
		
		throwOnInvalidChildCategories();

		AbstractMDXSet child = (AbstractMDXSet)this.getChild(0);
		answer = child.projectsOnlyAscendantsOrDescendantsOfCurrentMember(allowAscendancy);
		
		return answer;
	}
    @Override
    public boolean areIntersectingProjDescendants(AbstractMDXNode currNode,
												AbstractMDXNode desc) {

		// Only the set argument projects members; start and count are numeric, so this goes to the
		// first child.
		return areIntersectingProjDescendantsOfFirstChild (currNode, desc);
	}
}
