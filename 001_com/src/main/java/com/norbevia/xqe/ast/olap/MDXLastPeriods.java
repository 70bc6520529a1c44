/*
 * Models a LASTPERIODS set function whose children are a numeric count and an anchor member. It
 * renders itself to trace XML, declares child categories, and answers optimizer questions by
 * delegating to the member at index 1, whose hierarchy and level info, calculated-member status
 * and emptiness define the set. computeOOM adds a size estimate when the count is an integer
 * constant and one level is projected.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Collection;
import java.util.HashMap;

//
// Last periods
//
public final class MDXLastPeriods extends AbstractMDXSetOperator {

	@Override
	public int getType() {
		return OLAPNodeTypeEnum.MDX_LASTPERIODS;
	}

	@Override
	public boolean isOfCategory(int category) {
		if (category == OLAPNodeTypeEnum.MDX_LASTPERIODS) {
			return true;
		}
		return super.isOfCategory(category);
	}

	/**
	 * Returns the name used in the Final - Text MDX.
	 * @return the name used in the Final - Text MDX.
	 */
	@Override
	public String getMDXTextName() {
		return "LASTPERIODS";
	}

	public void dumpFormattedXMLQuery(XQETrace trace) {
		trace.beginElement("apply", -1);
		trace.beginElement("lastPeriods", -1);
		trace.endElement();

		// Every child is dumped in order, count first and member second, with no extra property
		// elements.
		int childrenNum = getNumberChildren();
		for (int i = 0; i < childrenNum; ++i) {
			getChild(i).dumpFormattedXMLQuery(trace);
		}

		trace.endElement();
	}

	//
	//
	// Contraints
	//
	//

	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		int[] categories = null;
		// Index 0 is the numeric count and index 1 the anchor member; later indexes accept
		// nothing.
		switch (index) {
		case 0:
			categories = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION};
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

	public MDXHierInfo getHierarchyInfo() {

		throwOnInvalidChildCategories();
		// The set projects only the hierarchy of the member at index 1; the count child adds none.
		return ((AbstractMDXMember)getChild(1)).getHierarchyInfo();
	}

	protected MDXLevelInfo getLevelInfo(IHierarchy provajinHierarchy) {

		throwOnInvalidChildCategories();
		return ((AbstractMDXMember)getChild(1)).getLevelInfo(provajinHierarchy);
	}

	public int getMinimumNumberChildren() {
		return 2;
	}

	//
	//
	// Cross Join Optimization
	//
	//

	public boolean projectsCalculatedMember() {
		throwOnInvalidChildCategories();
		// The set counts as calculated exactly when the anchor member is, and
		// projectsNonCalculatedMember is its negation, so exactly one of the two is true.
		if (((AbstractMDXMember)getChild(1)).isCalculatedMember()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean projectsNonCalculatedMember() {
		return !projectsCalculatedMember();
	}

	public boolean projectsDuplicates() {
		// Returns false without consulting either child.
		return false;
	}

	public boolean couldResolveToEmptySet(boolean ignoreTags, boolean ignoreRaggedUnbalanced, boolean ignoreNonEmpty) {
		throwOnInvalidChildCategories();
		// The provider check runs only when the member cannot resolve to empty and a hierarchy is
		// projected; in every other case the set may be empty.
		if (!((AbstractMDXMember)getChild(1)).couldResolveToEmptyMember() &&
			getHierarchyInfo().getNumProjectedHierarchies() != 0) {
			return couldResolveToEmptySetForProvider(ignoreNonEmpty);
		} else {
			return true;
		}
	}

	public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy) {
		throwOnInvalidChildCategories();
		return ((AbstractMDXMember)getChild(1)).projectsOnlyExplicitMembers(hierarchy);
	}

	public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy) {
		throwOnInvalidChildCategories();
		return ((AbstractMDXMember)getChild(1)).projectsOnlyCalculatedMembers(hierarchy);
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#
	 *      isProjectedDescendant(com.norbevia.xqe.ast.olap.AbstractMDXNode)
	 */
	@Override
	public boolean isProjectedDescendant(AbstractMDXNode to) {
		// Only the node itself counts; the children are not searched, unlike the set operators
		// that recurse.
		return to == this;
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#
	 *      isProjectedDescendant(java.util.Collection,java.util.Collection)
	 */
	@Override
	public void isProjectedDescendant(Collection<IXQEQueryNode> nodes, Collection<IXQEQueryNode> returnNodes) {
		// A match is moved from nodes to returnNodes, and there is no descent into the children.
		if (nodes.contains(this)) {
			returnNodes.add(this);
			nodes.remove(this);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#computeOOM(com.norbevia.xqe.ast.olap.util.MDXOOMContext)
	 */
	@Override
	public MDXOOMInfo computeOOM(MDXOOMContext context) {
		// The estimate applies only when the node's level info shows one non-measure hierarchy
		// with exactly one projected level.
		MDXLevelInfo lvlInfo = getLevelInfo();

		//for Q: SELECT LASTPERIODS(5, [Quarter].[1]) on 0,.... OOM is 5.
		if (getChild(0) instanceof MDXNumericConstant &&
			((MDXNumericConstant)getChild(0)).getConstantValue() instanceof Integer &&
			lvlInfo.getHierarchyInfo().getNumberOfNonMeasureHierarchiesProjected() == 1 &&
			lvlInfo.getNumProjectedLevels(lvlInfo.getHierarchyInfo().getProjectedHierarchy(0)) == 1) {

			// The sign of the count is dropped, so LASTPERIODS(-5, m) and LASTPERIODS(5, m) both
			// give 5.0, mapped to that single projected level.
			double n = Math.abs(((Integer)((MDXNumericConstant)getChild(0)).getConstantValue()).intValue());
			HashMap<ILevel, Double> mp = new HashMap<ILevel, Double>();
			mp.put(lvlInfo.getProjectedLevels(lvlInfo.
					getHierarchyInfo().getProjectedHierarchy(0)).get(0), Double.valueOf(n));

			return MDXOOMInfo.createOOMInfo(n, mp);
		}
		// A count that is not an Integer constant, or a result spanning several hierarchies or
		// levels, yields the unknown OOM.
		return MDXOOMInfo.unkownOOM();
	}
}
