/*
 * A set-operator node for MDX TOPCOUNT, TOPSUM, TOPPERCENT, BOTTOMCOUNT, BOTTOMSUM and
 * BOTTOMPERCENT, with the variant stored as an integer node property. Child 0 is the set being
 * ranked, child 1 a numeric expression, and an optional child 2 a numeric expression or a
 * properties node. Hierarchy and level info, duplicates, calculated members and emptiness come
 * mainly from the set child. The later arguments are evaluated in a context extended with the
 * set's projected hierarchies and levels. computeOOM estimates the result size from a constant
 * integer count for the COUNT variants and otherwise takes the set's estimate.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier.MultiHierUtil;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MDXTopBottomFunction extends AbstractMDXSetOperator {
	/**
	 * Key of the integer operator code. PROPERTY_FUNCTION_NAME serves only as the trace attribute
	 * name in dumpExtraInfo.
	 */
	protected static final String PROPERTY_FUNCTION_TYPE = "functionType";

	protected static final String PROPERTY_FUNCTION_NAME = "functionName";

	/**
	 * Operator codes run from 1 to 6. Both string mappings below return null for any other value,
	 * because their switches have no default.
	 */
	public static final int TOPCOUNT = 1;

	public static final int TOPSUM = 2;

	public static final int TOPPERCENT = 3;

	public static final int BOTTOMCOUNT = 4;

	public static final int BOTTOMSUM = 5;

	public static final int BOTTOMPERCENT = 6;

	public int getType() {
		return OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION;
	}

	public int getOperatorType() {
		// Casts and unboxes the stored Integer, so the property must have been set through one of
		// the setters.
		return ((Integer) getPropertyValue(PROPERTY_FUNCTION_TYPE)).intValue();
	}

	public void setOperatorType(int type) {
		setPropertyValue(PROPERTY_FUNCTION_TYPE, XQEIntegerPool
				.getInteger(type));
	}

	public void setOperatorType(String mdxFunctionName) {
		int operatorType = -1;

		// Matching is exact and case-sensitive: "topcount" is not accepted and reaches
		// throwInternalError. A null name throws NullPointerException at the first equals.
		if (mdxFunctionName.equals("TOPCOUNT")) {
			operatorType = TOPCOUNT;
		} else if (mdxFunctionName.equals("TOPSUM")) {
			operatorType = TOPSUM;
		} else if (mdxFunctionName.equals("TOPPERCENT")) {
			operatorType = TOPPERCENT;
		} else if (mdxFunctionName.equals("BOTTOMCOUNT")) {
			operatorType = BOTTOMCOUNT;
		} else if (mdxFunctionName.equals("BOTTOMSUM")) {
			operatorType = BOTTOMSUM;
		} else if (mdxFunctionName.equals("BOTTOMPERCENT")) {
			operatorType = BOTTOMPERCENT;
		} else {
			throwInternalError("Invalid operator type.");
		}

		setPropertyValue(PROPERTY_FUNCTION_TYPE, XQEIntegerPool
				.getInteger(operatorType));
	}

	public boolean isOfCategory(int category) {
		if (category == OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION) {
			return true;
		}
		return super.isOfCategory(category);
	}

	private String getOperatorTypeString() {
		String operatorTypeString = null;
		int operatorType = getOperatorType();
		switch (operatorType) {
		case TOPCOUNT:
			operatorTypeString = "topCountSet";
			break;
		case TOPSUM:
			operatorTypeString = "topSumSet";
			break;
		case TOPPERCENT:
			operatorTypeString = "topPercentSet";
			break;
		case BOTTOMCOUNT:
			operatorTypeString = "bottomCountSet";
			break;
		case BOTTOMSUM:
			operatorTypeString = "bottomSumSet";
			break;
		case BOTTOMPERCENT:
			operatorTypeString = "bottomPercentSet";
			break;
		}
		return operatorTypeString;
	}

	public void dumpFormattedXMLQuery(XQETrace trace) {
		trace.beginElement("apply", -1);

		// The id attribute is written only when a non-zero caching id is present.
		if (getCachingId() != 0) {
			trace.attribute("id", getCachingId());
		}

		// Writes an empty element named after the operator (for example "topCountSet"), followed
		// by every child's dump.
		trace.beginElement(this.getOperatorTypeString(), -1);
		trace.endElement();
		Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
		while (childIterator.hasNext()) {
			childIterator.next().dumpFormattedXMLQuery(trace);
		}
		trace.endElement(); // apply
	}

	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute(PROPERTY_FUNCTION_NAME, this.getOperatorTypeString());
	}

	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		int[] categories = null;
		// Child 0 must be a set and child 1 a numeric expression. Child 2 may be numeric or a
		// properties node, and later indices accept nothing.
		if (index == 0) {
			categories = new int[1];
			categories[0] = OLAPNodeTypeEnum.ABSTRACT_MDX_SET;
		} else if (index == 1) {
			categories = new int[1];
			categories[0] = OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION;
		} else if (index == 2) {
			categories = new int[2];
			categories[0] = OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION;
			categories[1] = OLAPNodeTypeEnum.COGMDX_PROPERTIES;
		} else {
			categories = new int[0];
		}
		return categories;
	}

	private String getMDXString() {
		String operatorTypeString = null;
		int operatorType = getOperatorType();
		switch (operatorType) {
		case TOPCOUNT:
			operatorTypeString = "TOPCOUNT";
			break;
		case TOPSUM:
			operatorTypeString = "TOPSUM";
			break;
		case TOPPERCENT:
			operatorTypeString = "TOPPERCENT";
			break;
		case BOTTOMCOUNT:
			operatorTypeString = "BOTTOMCOUNT";
			break;
		case BOTTOMSUM:
			operatorTypeString = "BOTTOMSUM";
			break;
		case BOTTOMPERCENT:
			operatorTypeString = "BOTTOMPERCENT";
			break;
		}
		return operatorTypeString;
	}

	public String getMDXTextName() {
		return getMDXString();
	}

	/**
	 * The third argument is optional, so only two children are required.
	 */
	private static final int MIN_NUM_ARGS = 2;

	public int getMinimumNumberChildren() {
		return MIN_NUM_ARGS;
	}

	public MDXHierInfo getHierarchyInfo() {
		throwOnInvalidChildCategories();
		return ((AbstractMDXSet) getChild(0)).getHierarchyInfo();
	}

	protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
		throwOnInvalidChildCategories();
		return ((AbstractMDXSet) getChild(0)).getLevelInfo(hierarchy);
	}

	protected void appendContextHierarchyInfoForChild(AbstractMDXNode child,
			MDXHierInfo parentContextInfo) {
		// The set argument's own context is left untouched. For a later argument, each hierarchy
		// the set projects is appended if missing: if the set projects Time and Product and the
		// context holds only Time, Product is appended.
		if (getPositionOfChild(child) != 0) {
			/*
			 * If the context of a later parameter does not have the hierarchy
			 * information of the 1st parameter, append the projected
			 * hierarchies from the first argument.
			 */
			MDXHierInfo op1HierInfo = ((AbstractMDXSet) getChild(0))
					.getHierarchyInfo();

			for (int i = 0; i < op1HierInfo.getNumProjectedHierarchies(); i++) {
				IHierarchy hierarchy = op1HierInfo.getProjectedHierarchy(i);

				if (!parentContextInfo.projectsHierarchy(hierarchy)) {
					parentContextInfo.appendProjectedHierarchy(hierarchy);
				}
			}
		}
	}

	protected MDXLevelInfo getContextLevelInfoForChild(AbstractMDXNode child,
			AbstractMDXNode contextBoundary, IHierarchy hierarchy) {
		// The child must belong to this node and the categories must validate. Otherwise control
		// falls to the PLN_PlanFailed throw at the end.
		if ((validateChildCategories()) && (isParentOf(child))) {
			if ((getParent() != null)
					&& (!getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))) {
				throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
			}
			// Without a parent, this node must itself be the boundary whenever a boundary is
			// given.
			if ((getParent() == null) && (contextBoundary != null)
					&& (this != contextBoundary)) {
				throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
			}
			MDXLevelInfo parentContextInfo = null;
			// The set argument takes its context wholly from the parent, or an empty context at
			// the boundary or the root.
			if (getPositionOfChild(child) == 0) {
				if ((getParent() != null) && (this != contextBoundary)) {
					parentContextInfo = ((AbstractMDXNode) getParent())
							.getContextLevelInfoForChild(this, contextBoundary,
									hierarchy);
				} else {
					parentContextInfo = new MDXLevelInfo();
				}
			} else {
				MDXLevelInfo op1ExprInfo = ((AbstractMDXSet) getChild(0))
						.getLevelInfo(hierarchy);
				// When the requested hierarchy is projected by the set, the set's own level info
				// answers for the later arguments directly.
				if ((hierarchy != null)
						&& (op1ExprInfo.getHierarchyInfo().projectsHierarchy(
								hierarchy))) {
					return op1ExprInfo;
				}
				if ((getParent() != null) && (this != contextBoundary)) {
					parentContextInfo = ((AbstractMDXNode) getParent())
							.getContextLevelInfoForChild(this, contextBoundary,
									hierarchy);
				} else {
					parentContextInfo = new MDXLevelInfo();
				}
				// Override the parent context with the levels projected by the first argument
				if (hierarchy == null) {
					// With no specific hierarchy requested, the hierarchies projected by the set
					// replace the parent's entries in the context.
					parentContextInfo.replaceProjectedHierarchies(op1ExprInfo);
				} else if (op1ExprInfo.getHierarchyInfo().projectsHierarchy(
						hierarchy)) {
					parentContextInfo.replaceProjectedHierarchy(op1ExprInfo,
							hierarchy);
				}
			}
			return parentContextInfo;
		}
		throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
	}

	public boolean isFilteringOperator(
			boolean includeMDXIntersectAndMDXExcept) {
		return true;
	}

	public boolean isNotReplaceableWithHierarchize() {
		return true;
	}

	public boolean projectsDuplicates() {
		throwOnInvalidChildCategories();
		return ((AbstractMDXSet) getChild(0)).projectsDuplicates();
	}

	public boolean isHierarchized() {
		// Hierarchized order is claimed only when at most one tuple can come out.
		if (projectsAtMostOneTuple()) {
			return true;
		}

		return false;
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#projectsAtMostOneTuple()
	 */
	public boolean projectsAtMostOneTuple() {
		throwOnInvalidChildCategories();

		// A set of at most one tuple stays at most one tuple after ranking.
		if (((AbstractMDXSet) getChild(0)).projectsAtMostOneTuple()) {
			return true;
		}

		// Only a literal Integer count counts here: a count of 1 or 0 gives true, while a count of
		// 2 or a non-Integer constant such as 1.0 falls through to false.
		if ((getChild(1).getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT)
				&& (((MDXNumericConstant) getChild(1)).getConstantValue() instanceof Integer)) {
			if (((Integer) ((MDXNumericConstant) getChild(1))
					.getConstantValue()).intValue() <= 1)
				return true;
		}

		return false;
	}

	public String[] getSyntaxProperties() {
		return new String[] { PROPERTY_FUNCTION_TYPE };
	}

	/**
	 * Returns true if this node could resolve to an empty set: the set
	 * argument could be empty or the numeric argument could be zero.
	 */
	public boolean couldResolveToEmptySet(boolean ignoreTags,
			boolean ignoreRaggedUnbalanced, boolean ignoreNonEmpty) {
		throwOnInvalidChildCategories();
		// True when the set may be empty or the count may be zero. Otherwise the provider-specific
		// check decides.
		if (((AbstractMDXSet) getChild(0)).couldResolveToEmptySet(ignoreTags,
				ignoreRaggedUnbalanced, ignoreNonEmpty)) {
			return true;
		}

		if (!((AbstractMDXNumericValueExpression) getChild(1))
				.couldResolveToZero()) {
			return this.couldResolveToEmptySetForProvider(ignoreNonEmpty);
		}

		return true;
	}

	/**
	 * Return TRUE if the subtree of this node projects only members a
	 * descendant or ancestor of the current member.
	 * 
	 * The answer is YES if: a. the subtree of the first children is YES
	 */
	public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(
			boolean ignoreCalculatedMembers) {
		throwOnInvalidChildCategories();

		// The set child is queried with ignoreCalculatedMembers set to true, independent of this
		// method's argument.
		return ((AbstractMDXSet) getChild(0))
				.projectsOnlyAscendantsOrDescendantsOfCurrentMember(true);
	}

	/**
	 * Return true if the two nodes (n1 and n2) contained by this node have
	 * intersecting projected hierarchy descendants
	 */
	public boolean areIntersectingProjDescendants(AbstractMDXNode n1,
			AbstractMDXNode n2) {
		return areIntersectingProjDescendantsOfFirstChild(n1, n2);
	}

	@Override
	protected void addMemberToContext(IXQENodeFactory nodeFactory,
			IHierarchy hierarchy, AbstractMDXMember member,
			boolean replaceUnresolvedCurrentMemberRefs,
			AbstractMDXNode contextBoundary) {
		throwOnInvalidChildCategories();
		// The multi-hierarchy helper runs before the superclass step.
		MultiHierUtil.addMemberToContext(this, nodeFactory, hierarchy, member,
				replaceUnresolvedCurrentMemberRefs, contextBoundary);
		super.addMemberToContext(nodeFactory, hierarchy, member,
				replaceUnresolvedCurrentMemberRefs, contextBoundary);
	}

	@Override
	protected void appendProjectedCalculatedMembers(List<MDXCalculatedMemberReference> calcMembers) {
		((AbstractMDXSet) getChild(0)).appendProjectedCalculatedMembers(calcMembers);
	}

	@Override
	public MDXOOMInfo computeOOM(MDXOOMContext context) {
		// Only MDX node children are kept: index 0 is the set and index 1 the count.
		IXQEQueryNode[] children = this
				.getChildrenOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE);
		// Stays unknown if the first kept child is not an AbstractMDXNode.
		MDXOOMInfo ret = MDXOOMInfo.unkownOOM();
		if (children[0] instanceof AbstractMDXNode) {
			// not attempted when the provider is dmr
			if (!context.getProviderType().equalsIgnoreCase("dmr") ) {
				int t = this.getOperatorType();
				// Only the COUNT variants with a literal Integer count get a direct estimate. Sum
				// and percent variants, and non-constant counts, take the set's estimate below.
				if ((t == MDXTopBottomFunction.TOPCOUNT || t == MDXTopBottomFunction.BOTTOMCOUNT)
						&& (children[1] instanceof MDXNumericConstant)
						&& (((MDXNumericConstant) children[1])
								.getConstantValue() instanceof Integer)) {
					Integer n = (Integer) ((MDXNumericConstant) children[1])
							.getConstantValue();
					MDXLevelInfo lvls = ((AbstractMDXNode) children[0])
							.getLevelInfo();
					HashMap<ILevel, Double> mp = null;
					// A per-level map is built only for a set projecting exactly one hierarchy.
					// Otherwise a null map is passed with the count.
					if (lvls.getHierarchyInfo().getNumProjectedHierarchies() == 1) {
						IHierarchy h = lvls.getHierarchyInfo()
								.getProjectedHierarchy(0);
						List<ILevel> ls = lvls.getProjectedLevels(h);
	
						mp = new HashMap<ILevel, Double>();
						for (ILevel l : ls) {
							// Integer division runs before widening: a count of 10 over 3 levels
							// gives 3.0 per level. An empty level list leaves the map empty, and
							// no division happens.
							mp.put(l, (double) (n / ls.size()));
						}
					}
					ret = MDXOOMInfo.createOOMInfo(n, mp);
					return ret;
				}
			}
			// Reached for the dmr provider and for the cases not estimated above, so the set's own
			// estimate is used.
			ret = ((AbstractMDXNode) children[0]).computeOOM(context);
		}
		return ret;
	}

}
