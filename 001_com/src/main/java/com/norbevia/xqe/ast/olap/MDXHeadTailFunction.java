/*
 * Models an MDX HEAD or TAIL set function: child 0 is the source set and an optional child 1 is a
 * numeric count. The operator type is a pooled Integer property, set either from a constant or
 * from the MDX function name. It is written in lower case in the XML trace and in upper case as
 * MDX text. Most set properties pass through to the source set and are refined when the count is
 * an Integer constant: a count of zero or less clears the levels, a count of at most one yields at
 * most one tuple, and the count sizes the estimate in computeOOM. For a query where
 * isYukonProvider is true and there are no V5 children, context dependence also considers other
 * hierarchies of the same dimension, and adding a member to the context goes through MultiHierUtil
 * before the superclass.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier.AddMemberToSummarySet;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier.MultiHierUtil;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MDXHeadTailFunction extends AbstractMDXSetOperator {

	protected static final String PROPERTY_FUNCTION_TYPE = "functionType"; //$NON-NLS-1$

	protected static final String PROPERTY_FUNCTION_NAME = "functionName"; //$NON-NLS-1$

	protected static final String PROPERTY_HEAD_SUPPRESSION = "isHeadSuppression"; //$NON-NLS-1$

	protected static final String PROPERTY_UNBALANCED_HEAD_SUPPRESSION = "isUnbalancedHeadSuppression"; //$NON-NLS-1$

	public static final int HEAD = 1;

	public static final int TAIL = 2;

	@Override
	public int getType() {
		return OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION;
	}

	public int getOperatorType() {
		// Unboxes the stored Integer, so the operator type must be set before this is called.
		return (Integer) getPropertyValue(MDXHeadTailFunction.PROPERTY_FUNCTION_TYPE);
	}

	public void setOperatorType(final int type) {
		setPropertyValue(MDXHeadTailFunction.PROPERTY_FUNCTION_TYPE, XQEIntegerPool.getInteger(type));
	}

	public void setOperatorType(String mdxFunctionName) {
		int operatorType = -1;
		// Only the exact upper-case names match; for example "Head" reaches throwInternalError.
		if (mdxFunctionName.equals("HEAD")) {
			operatorType = MDXHeadTailFunction.HEAD;
		} else if (mdxFunctionName.equals("TAIL")) {
			operatorType = MDXHeadTailFunction.TAIL;
		} else {
			throwInternalError("Invalid operator type.");
		}

		setPropertyValue(MDXHeadTailFunction.PROPERTY_FUNCTION_TYPE, XQEIntegerPool.getInteger(operatorType));
	}

	@Override
	public boolean isOfCategory(int category) {
		if (category == OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION) {
			return true;
		}
		return super.isOfCategory(category);
	}

	private String getOperatorTypeString() {
		String operatorTypeString = null;
		int operatorType = getOperatorType();

		// Any value other than HEAD or TAIL leaves the result null.
		switch (operatorType) {
			case HEAD:
				operatorTypeString = "head"; //$NON-NLS-1$
				break;
			case TAIL:
				operatorTypeString = "tail"; //$NON-NLS-1$
				break;
		}

		return operatorTypeString;
	}

	@Override
	public void dumpFormattedXMLQuery(XQETrace trace) {
		// Writes an apply element, with an id only when the caching id is nonzero, then an empty
		// head or tail element, then each child's XML.
		trace.beginElement("apply", -1); //$NON-NLS-1$
		if (getCachingId() != 0) {
			trace.attribute("id", getCachingId()); //$NON-NLS-1$
		}

		trace.beginElement(getOperatorTypeString(), -1);
		trace.endElement();
		Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
		while (childIterator.hasNext()) {
			IXQEQueryNode node = childIterator.next();
			node.dumpFormattedXMLQuery(trace);
		}
		trace.endElement();
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute(MDXHeadTailFunction.PROPERTY_FUNCTION_NAME, getOperatorTypeString());
	}

	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		int[] categories = null;
		// Index 0 takes a set and index 1 a numeric expression; higher indexes get an empty array
		// of categories.
		if (index == 0) {
			categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
		} else if (index == 1) {
			categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION };
		} else {
			categories = new int[0];
		}
		return categories;
	}

	private String getMDXString() {
		String operatorTypeString = null;
		int operatorType = getOperatorType();

		// The upper-case name is the function keyword used as MDX text through getMDXTextName.
		switch (operatorType) {
			case HEAD:
				operatorTypeString = "HEAD"; //$NON-NLS-1$
				break;
			case TAIL:
				operatorTypeString = "TAIL"; //$NON-NLS-1$
				break;
		}

		return operatorTypeString;
	}

	@Override
	public String getMDXTextName() {
		return getMDXString();
	}

	@Override
	public int getMinimumNumberChildren() {
		return 1;
	}

	@Override
	public MDXHierInfo getHierarchyInfo() {
		throwOnInvalidChildCategories();
		MDXHierInfo hierInfo = ((AbstractMDXSet) getChild(0)).getHierarchyInfo();
		return hierInfo;
	}

	@Override
	protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
		throwOnInvalidChildCategories();
		// Levels come from the source set and are changed only by the constant-count check below.
		MDXLevelInfo levelInfo = ((AbstractMDXSet) getChild(0)).getLevelInfo(hierarchy);

		// optimization: zero top count returns an empty set
		// note: you should clear the levels, not the hierarchies
		if ((getNumberChildren() == 2) && (getChild(1).getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT) &&
				(((MDXNumericConstant) getChild(1)).getConstantValue() instanceof Integer) &&
				(((Integer) ((MDXNumericConstant) getChild(1)).getConstantValue()).intValue() <= 0)) {
			// For example, HEAD(set, 0) or a negative constant keeps the source's hierarchies but
			// projects no levels.
			levelInfo.clearProjectedLevels();
		}

		return levelInfo;
	}

	@Override
	public boolean isFilteringOperator(boolean includeMDXIntersectAndMDXExcept) {
		return true;
	}

	@Override
	public boolean isNotReplaceableWithHierarchize() {
		return true;
	}

	@Override
	public boolean projectsDuplicates() {
		throwOnInvalidChildCategories();
		return ((AbstractMDXSet) getChild(0)).projectsDuplicates();
	}

	@Override
	public boolean isHierarchized() {
		throwOnInvalidChildCategories();
		// A source that yields at most one tuple also counts as hierarchized, since one tuple has
		// no order to break.
		return (((AbstractMDXSet) getChild(0)).isHierarchized() || ((AbstractMDXSet) getChild(0)).projectsAtMostOneTuple());
	}

	@Override
	public boolean projectsAtMostOneTuple() {
		throwOnInvalidChildCategories();

		// With no count child the function is treated as yielding at most one tuple, in line with
		// MDX's default count of one.
		if (getNumberChildren() == 1) {
			return true;
		}

		if (((AbstractMDXSet) getChild(0)).projectsAtMostOneTuple()) {
			return true;
		}

		// a constant count of at most one projects at most one tuple
		if ((getNumberChildren() == 2) && (getChild(1).getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT) &&
				(((MDXNumericConstant) getChild(1)).getConstantValue() instanceof Integer) &&
				(((Integer) ((MDXNumericConstant) getChild(1)).getConstantValue()).intValue() <= 1)) {
			return true;
		}

		return false;
	}

	@Override
	public String[] getSyntaxProperties() {
		return new String[] { MDXHeadTailFunction.PROPERTY_FUNCTION_TYPE };
	}

	@Override
	public boolean couldResolveToEmptySet(boolean ignoreTags, boolean ignoreRaggedUnbalanced, boolean ignoreNonEmpty) {
		throwOnInvalidChildCategories();

		// An empty source makes the result possibly empty, whatever the count.
		if (((AbstractMDXSet) getChild(0)).couldResolveToEmptySet(ignoreTags, ignoreRaggedUnbalanced, ignoreNonEmpty)) {
			return true;
		}

		// Only a count that cannot be zero passes the decision to the provider check; with no
		// count child, or a count that could be zero, the result is true.
		if ((getNumberChildren() == 2) && (!((AbstractMDXNumericValueExpression) getChild(1)).couldResolveToZero())) {
			return couldResolveToEmptySetForProvider(ignoreNonEmpty);
		}

		return true;

	}

	@Override
	public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean ignoreCalculatedMembers) {
		throwOnInvalidChildCategories();
		return ((AbstractMDXSet) getChild(0)).projectsOnlyAscendantsOrDescendantsOfCurrentMember(ignoreCalculatedMembers);
	}

	@Override
	protected boolean isContextDependent(IHierarchy hierarchy, AbstractMDXNode contextBoundary) {
		throwOnInvalidChildCategories();

		// The extra check applies only when there is an enclosing MDX query, it is a Yukon
		// provider, and it has no V5 child nodes; otherwise the superclass decides.
		MDXQuery mdxQuery = (MDXQuery) getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		if ((mdxQuery != null) && mdxQuery.isYukonProvider() &&
				(mdxQuery.getChildrenOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE).length <= 0)) {
			MDXHierInfo context = contextBoundary.getContextHierarchyInfo();
			// Dependent when the boundary's context projects the hierarchy and the source set
			// projects a different hierarchy of the same dimension, not this one, that
			// AddMemberToSummarySet.containsNestedHierarchy reports as nested.
			if (context.projectsHierarchy(hierarchy)) {
				MDXHierInfo projected = ((AbstractMDXSet) getChild(0)).getHierarchyInfo();
				if (projected.projectsSameDimensionDiffHierarchy(hierarchy) && !projected.projectsHierarchy(hierarchy) &&
						AddMemberToSummarySet.containsNestedHierarchy(mdxQuery, projected, hierarchy)) {
					return true;
				}
			}

			return super.isContextDependent(hierarchy, contextBoundary);
		}

		return super.isContextDependent(hierarchy, contextBoundary);
	}

	@Override
	protected boolean isContextDependent(AbstractMDXNode contextBoundary) {
		throwOnInvalidChildCategories();

		MDXQuery mdxQuery = (MDXQuery) getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		if ((mdxQuery != null) && mdxQuery.isYukonProvider() &&
				(mdxQuery.getChildrenOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE).length <= 0)) {
			MDXHierInfo context = getContextHierarchyInfo();
			MDXHierInfo projected = getHierarchyInfo();

			// Applies the same nested-hierarchy test to each hierarchy in this node's own context,
			// stopping at the first match.
			for (IHierarchy hierarchy : context.getProjectedHierarchies()) {
				if (projected.projectsSameDimensionDiffHierarchy(hierarchy) && !projected.projectsHierarchy(hierarchy) &&
						AddMemberToSummarySet.containsNestedHierarchy(mdxQuery, projected, hierarchy)) {
					return true;
				}
			}

			return super.isContextDependent(contextBoundary);
		}

		return super.isContextDependent(contextBoundary);
	}

	@Override
	public boolean areIntersectingProjDescendants(AbstractMDXNode node1, AbstractMDXNode node2) {
		return areIntersectingProjDescendantsOfFirstChild(node1, node2);
	}

	public boolean getUnbalancedHeadSuppression() {
		// A missing property reads as false; the setter stores a boxed Boolean.
		Boolean headSuppression = getBooleanPropertyValue(MDXHeadTailFunction.PROPERTY_UNBALANCED_HEAD_SUPPRESSION);
		if (headSuppression != null) {
			return headSuppression.booleanValue();
		}

		return false;
	}

	public void setUnbalancedHeadSuppression(boolean bool) {
		setPropertyValue(MDXHeadTailFunction.PROPERTY_UNBALANCED_HEAD_SUPPRESSION, new Boolean(bool));
	}

	public boolean getHeadSuppression() {
		Boolean headSuppression = getBooleanPropertyValue(MDXHeadTailFunction.PROPERTY_HEAD_SUPPRESSION);
		if (headSuppression != null) {
			return headSuppression.booleanValue();
		}

		return false;
	}

	public void setHeadSuppression(boolean bool) {
		setPropertyValue(MDXHeadTailFunction.PROPERTY_HEAD_SUPPRESSION, new Boolean(bool));
	}

	@Override
	protected void addMemberToContext(IXQENodeFactory factory, IHierarchy hierarchy, AbstractMDXMember member,
			boolean replaceUnresolvedCurrentMemberRefs, AbstractMDXNode contextBoundary) {
		throwOnInvalidChildCategories();
		// MultiHierUtil handles the member first, then the superclass adds it as usual.
		MultiHierUtil.addMemberToContext(this, factory, hierarchy, member, replaceUnresolvedCurrentMemberRefs, contextBoundary);
		super.addMemberToContext(factory, hierarchy, member, replaceUnresolvedCurrentMemberRefs, contextBoundary);
	}

	@Override
	public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy) {
		return setChildProjectsOnlyExplicitMembers(0, hierarchy);
	}

	@Override
	public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy) {
		return setChildProjectsOnlyCalculatedMembers(0, hierarchy);
	}

	@Override
	protected void appendProjectedCalculatedMembers(List<MDXCalculatedMemberReference> calcMembers) {
		((AbstractMDXSet) getChild(0)).appendProjectedCalculatedMembers(calcMembers);
	}

	@Override
	public boolean isEmpty() {
		boolean isEmpty = super.isEmpty();

		if (!isEmpty) {
			// Also empty when the count child is an MDX_COUNT node whose first child is an
			// empty-set node.
			if (getNumberChildren() > 1) {
				IXQEQueryNode mdxCount = getChild(1);
				if (mdxCount.getType() == OLAPNodeTypeEnum.MDX_COUNT) {
					if (mdxCount.getChild(0).getType() == OLAPNodeTypeEnum.COGMDX_EMPTYSET) {
						isEmpty = true;
					}
				}
			}
		}
		return isEmpty;
	}

	@Override
	public MDXOOMInfo computeOOM(MDXOOMContext context) {
		MDXOOMInfo ret = MDXOOMInfo.unkownOOM();
		IXQEQueryNode[] children = getChildrenOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE);
		// If the first child is not an AbstractMDXNode, the estimate stays unknown.
		if (children[0] instanceof AbstractMDXNode) {
			// The constant count is used only for providers other than "dmr" (compared
			// case-insensitively) and only when it is an Integer.
			if (!context.getProviderType().equalsIgnoreCase("dmr") && (children.length > 1) &&
					(children[1] instanceof MDXNumericConstant) &&
					(((MDXNumericConstant) children[1]).getConstantValue() instanceof Integer)) {
				Integer n = ((Integer) ((MDXNumericConstant) children[1]).getConstantValue());
				MDXLevelInfo lvls = ((AbstractMDXNode) children[0]).getLevelInfo();
				HashMap<ILevel, Double> mp = null;
				// A per-level breakdown is built only for exactly one projected hierarchy;
				// otherwise the map stays null.
				if (lvls.getHierarchyInfo().getNumProjectedHierarchies() == 1) {
					IHierarchy h = lvls.getHierarchyInfo().getProjectedHierarchy(0);
					List<ILevel> ls = lvls.getProjectedLevels(h);
					mp = new HashMap<ILevel, Double>();
					for (ILevel l : ls) {
						// The division is on integers before conversion; for example, a count of
						// 10 over 3 levels gives 10 / 3 = 3, stored as 3.0 for each level.
						mp.put(l, n.intValue() / ls.size() * 1d);
					}
				}
				ret = MDXOOMInfo.createOOMInfo(n.intValue(), mp);
			} else {
				// Without a usable constant count, the source set's own estimate is returned.
				ret = ((AbstractMDXNode) children[0]).computeOOM(context);
			}
		}
		return ret;
	}

}
