/*
 * Represents an INTERSECT of two set children with a boolean ALL flag, renders it as MDX text or
 * trace XML, and answers the cross-join optimizer's questions about the resulting set. Hierarchy
 * and level info combine both operands, while duplicates, calculated-member flags,
 * calculated-member collection and the OOM estimate follow the first child. The ALL property is
 * stored by the constructor and read by getAll, which reports an internal error when it is absent,
 * so text rendering, tracing and several checks depend on that initialization. Most child-reading
 * methods call throwOnInvalidChildCategories before casting children to AbstractMDXSet.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Represents the intersect function.
 * <p>
 * The function has 2 parameters of type Set Expression and the third one being a property.
 * Abstraction of the 2 parameters - according to the above conditions -
 * the nodes apart of having the usual properties of a set expression it also has the
 * following properties:
 * - the all boolean property [Boolean definition]
 * </p>
 *
 */
public final class MDXIntersect extends AbstractMDXSetOperator {

	/** Property defining wether the return set of this node should include all intersections or not. */
	public static final String PROP_BOOLEAN_ALL = "all";

	/**
	 * Create a new MDXIntersect object with a DEFAULT all property of value false.
	 */
	public MDXIntersect() {
		// Storing FALSE up front keeps getAll from reaching its missing-flag error on a fresh
		// node; setAll only ever replaces it with a non-null Boolean.
		setPropertyValue(PROP_BOOLEAN_ALL, Boolean.FALSE);
	}

	//---------------------------------------------------
	// All boolean property
	//---------------------------------------------------

	/** Sets the All property.
	 *  Sets the <code>all</code> property.
	 *  The <code>false</code> value is not treated as an non-existent All property.
	 */
	public void setAll(boolean all) {
		setPropertyValue(PROP_BOOLEAN_ALL, Boolean.valueOf(all));
	}

	/** Returns whether an All property exist having a value equal to <code>true</code>.
	 * @return Returns <code>false</code> if <code>this</code>
	 * does not exist an All property, or if it does exist but it is equal to <code>false</code>.
	 * Returns <code>true</code> only if <code>this</code> has an All property with value equal to <code>true</code>.
	 */
	public boolean getAll() {
		Boolean includeAllValue = (Boolean)getPropertyValue(PROP_BOOLEAN_ALL);

		// A null value means the property was never set or was removed; it is reported through
		// throwInternalError instead of being treated as false.
		if (includeAllValue == null) {
			throwInternalError("Include all flag is missing.");
		}

		return includeAllValue.booleanValue();
	}

	@Override
	public int getType() {
		return OLAPNodeTypeEnum.MDX_INTERSECT;
	}

	@Override
	public boolean isOfCategory(int category) {
		if (category == OLAPNodeTypeEnum.MDX_INTERSECT) {
			return true;
		}
		return super.isOfCategory(category);
	}

	//
	//
	// Resolution
	//
	//

	public void writeFormattedText(StringBuilder buffer) {

		buffer.append("INTERSECT");
		buffer.append("(");
		// Children are joined with ", " and ALL, when set, is appended after the last one, e.g.
		// INTERSECT(a, b, ALL).
		boolean bFirst = true;
		Iterator<IXQEQueryNode> it = getChildrenIterator();
		while (it.hasNext()) {
			if (bFirst) {
				bFirst = false;
			} else {
				buffer.append(", ");
			}
			it.next().writeFormattedText(buffer);
		}

		if (getAll()) {
			buffer.append(", ALL");
		}
		buffer.append(")");
	}

	@Override
	public void dumpFormattedXMLQuery(XQETrace trace) {
		trace.beginElement("apply", -1);
		// The id attribute is written only for a nonzero caching id, so zero means no id in the
		// trace.
		if (this.getCachingId() != 0) {
			trace.attribute("id", this.getCachingId());
		}
		trace.beginElement("intersectSet", -1);
		trace.endElement();

		Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
		while (childIterator.hasNext()) {
			childIterator.next().dumpFormattedXMLQuery(trace);
		}

		// The flag becomes a trailing boolean cn element after the children, matching the ", ALL"
		// suffix of the text form; false emits nothing.
		if (getAll()) {
			trace.beginElement("cn", -1);
			trace.attribute("type", "xsd:boolean");
			trace.data("true");
			trace.endElement();
		}

		trace.endElement();
	}
	//
	//
	// Contraints
	//
	//

	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		int[] categories = null;
		// Both operands must be sets; indexes past 1 get an empty category array.
		switch (index) {
		case 0:
			categories = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
			break;
		case 1:
			categories = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
			break;
		default:
			categories = new int[0];
			break;
		}
		return categories;
	}

	//
	//
	// Cross Join Optimization
	//
	//

	public MDXHierInfo getHierarchyInfo() {
		throwOnInvalidChildCategories();

		MDXHierInfo op1Info = ((AbstractMDXSet)getChild(0)).getHierarchyInfo();
		MDXHierInfo op2Info = ((AbstractMDXSet)getChild(1)).getHierarchyInfo();

		// If either operand projects no hierarchies, an empty info is returned and the
		// compatibility check below is skipped.
		if (op1Info.getNumProjectedHierarchies() == 0
			|| op2Info.getNumProjectedHierarchies() == 0) {
			return new MDXHierInfo();
		}

		// Both operands must project the same hierarchies according to
		// compareProjectedHierarchies, otherwise the expression is rejected with
		// MDX_InvalidMDXIntersectExpr; once they match, the first operand's info stands for the
		// result.
		if (!op1Info.compareProjectedHierarchies(op2Info)) {
			throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidMDXIntersectExpr);
		}

		return op1Info;
	}

	protected MDXLevelInfo getLevelInfo(IHierarchy provajinHierarchy) {

		throwOnInvalidChildCategories();

		// A null hierarchy asks about all hierarchies; otherwise levels are computed only for a
		// hierarchy the intersection projects, and any other hierarchy gets an empty level info.
		if (provajinHierarchy == null || getHierarchyInfo().projectsHierarchy(provajinHierarchy)) {

			MDXLevelInfo op1Info = ((AbstractMDXSet)getChild(0)).getLevelInfo(provajinHierarchy);
			MDXLevelInfo op2Info = ((AbstractMDXSet)getChild(1)).getLevelInfo(provajinHierarchy);

			// The first operand's level info is narrowed with the second's through
			// intersectProjectedLevels and then returned as the result.
			op1Info.intersectProjectedLevels(op2Info);

			return op1Info;
		}
		return new MDXLevelInfo();
	}

	public int getMinimumNumberChildren() {
		return 2;
	}

	public boolean projectsCalculatedMember() {
		throwOnInvalidChildCategories();
		return ((AbstractMDXSet)getChild(0)).projectsCalculatedMember();
	}

	public boolean projectsNonCalculatedMember() {
		throwOnInvalidChildCategories();
		return ((AbstractMDXSet)getChild(0)).projectsNonCalculatedMember();
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSetOperator
	 *      #projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean)
	 */
	@Override
	public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean ignoreCalculatedMembers) {
		throwOnInvalidChildCategories();
		// Either operand being limited to ascendants or descendants of the current member is
		// enough, because the result only holds tuples present in both; each child is asked with
		// true whatever the argument is.
		if (((AbstractMDXSet)getChild(0)).projectsOnlyAscendantsOrDescendantsOfCurrentMember(true) ||
				((AbstractMDXSet)getChild(1)).projectsOnlyAscendantsOrDescendantsOfCurrentMember(true)) {
			return true;
		}
		return false;
	}

	public boolean couldResolveToEmptySet(boolean ignoreTags, boolean ignoreRaggedUnbalanced, boolean ignoreNonEmpty) {
		throwOnInvalidChildCategories();
		// An operand that may be empty makes the intersection possibly empty.
		if (((AbstractMDXSet)getChild(0)).couldResolveToEmptySet(ignoreTags, ignoreRaggedUnbalanced, ignoreNonEmpty) ||
				((AbstractMDXSet)getChild(1)).couldResolveToEmptySet(ignoreTags, ignoreRaggedUnbalanced, ignoreNonEmpty)) {
			return true;
		}
		// An expression intersected with itself gives back that set, so emptiness is left to the
		// provider check.
		if (getChild(0).isSameExpression(getChild(1), false)) {
			return couldResolveToEmptySetForProvider(ignoreNonEmpty);
		}

		// When a hierarchy is projected and either operand is a MEMBERS node, emptiness is
		// likewise left to the provider check.
		if (getHierarchyInfo().getNumProjectedHierarchies() > 0
				&& (getChild(0).getType() == OLAPNodeTypeEnum.MDX_MEMBERS
				|| getChild(1).getType() == OLAPNodeTypeEnum.MDX_MEMBERS)) {
			return couldResolveToEmptySetForProvider(ignoreNonEmpty);
		}
		// Any other pair of sets may share no tuples, so the answer falls back to true.
		return true;
	}

	@Override
	public boolean isFilteringOperator(boolean mDXIntersectAndMDXExcept) {
		// Reports filtering exactly when the caller asks for intersect and except to count as
		// filters.
		return mDXIntersectAndMDXExcept;
	}

	@Override
	public boolean isNotReplaceableWithHierarchize() {
		return true;
	}

	public boolean projectsDuplicates() {
		throwOnInvalidChildCategories();
		// Duplicates are reported only when ALL is set and the first operand itself projects
		// duplicates.
		if (((AbstractMDXSet)getChild(0)).projectsDuplicates() &&
				getAll()) {
			return true;
		}
		return false;
	}

	public boolean isHierarchized() {
		throwOnInvalidChildCategories();
		// True when the first operand is hierarchized or the result holds at most one tuple, which
		// has only one order.
		if (((AbstractMDXSet)getChild(0)).isHierarchized() ||
				projectsAtMostOneTuple()) {
			return true;
		}
		return false;
	}

	public boolean projectsAtMostOneTuple() {
		throwOnInvalidChildCategories();
		if (((AbstractMDXSet)getChild(0)).projectsAtMostOneTuple()) {
			return true;
		}
		// A single-tuple second operand also bounds the result unless ALL keeps duplicates from
		// the first; e.g. first projects duplicates, ALL true, second one tuple gives false.
		if (((AbstractMDXSet)getChild(1)).projectsAtMostOneTuple() &&
				(!((AbstractMDXSet)getChild(0)).projectsDuplicates() ||
						!getAll())) {
			return true;
		}
		return false;
	}
	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSetOperator
	 *      #getSyntaxProperties()
	 */
	public String[] getSyntaxProperties() {
		return new String[]{PROP_BOOLEAN_ALL};
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#
	 *      isProjectedDescendant(com.norbevia.xqe.ast.olap.AbstractMDXNode)
	 */
	@Override
	public boolean isProjectedDescendant(AbstractMDXNode to) {
		// A node is its own projected descendant; otherwise either operand may contain the target.
		if (to == this) {
			return true;
		}
		throwOnInvalidChildCategories();
		return ((AbstractMDXSet)getChild(0)).isProjectedDescendant(to) ||
				((AbstractMDXSet)getChild(1)).isProjectedDescendant(to);
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#
	 *      isProjectedDescendant(java.util.Collection,java.util.Collection)
	 */
	@Override
	public void isProjectedDescendant(Collection<IXQEQueryNode> nodes, Collection<IXQEQueryNode> returnNodes) {
		// A match is moved from nodes to returnNodes, so the shared collection shrinks as matches
		// are found and the descent into both operands is skipped once it is empty.
		if (nodes.contains(this)) {
			returnNodes.add(this);
			nodes.remove(this);
		}
		if (nodes.size() > 0) {
			throwOnInvalidChildCategories();
			((AbstractMDXNode)getChild(0)).isProjectedDescendant(nodes, returnNodes);
			((AbstractMDXNode)getChild(1)).isProjectedDescendant(nodes, returnNodes);
		}
	}

	public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy) {
		throwOnInvalidChildCategories();
		boolean result = true;

		// Child 0 seeds the result and each later child is OR-ed in, so with two children the
		// answer is true if either operand projects only explicit members, and the second is not
		// asked once the first says true.
		final int numberChildren = getNumberChildren();
		for (int idx = 0; idx < numberChildren; idx++) {
			IXQEQueryNode child = getChild(idx);
			if (idx == 0) {
				result = ((AbstractMDXNode)child).projectsOnlyExplicitMembers(hierarchy);
			} else {
				result = result || ((AbstractMDXNode)child).projectsOnlyExplicitMembers(hierarchy);
			}
		}
		return result;
	}

	public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy) {
		throwOnInvalidChildCategories();
		boolean result = true;

		// Same combination as projectsOnlyExplicitMembers: child 0 seeds the result and later
		// children are OR-ed in with short-circuit evaluation.
		final int numberChildren = getNumberChildren();
		for (int idx = 0; idx < numberChildren; idx++) {
			IXQEQueryNode child = getChild(idx);
			if (idx == 0) {
				result = ((AbstractMDXNode)child).projectsOnlyCalculatedMembers(hierarchy);
			} else {
				result = result || ((AbstractMDXNode)child).projectsOnlyCalculatedMembers(hierarchy);
			}
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSetOperator
	 *      #areIntersectingProjDescendants(AbstractMDXNode,AbstractMDXNode)
	 */
	@Override
	public boolean areIntersectingProjDescendants(AbstractMDXNode lefIn, AbstractMDXNode rightIn) {
		return areIntersecProjDescForNonIntersercChildren(lefIn, rightIn);
	}

	@Override
	public boolean isCrossJoinToTupleApplicable() {
		// Always false, so the cross-join-to-tuple rewrite never applies to an intersect.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#
	 *      appendProjectedCalculatedMembers(java.util.List)
	 */
	@Override
	protected void appendProjectedCalculatedMembers(List<MDXCalculatedMemberReference> calcMembers) {
		((AbstractMDXSet)getChild(0)).appendProjectedCalculatedMembers(calcMembers);
	}

	@Override
	public MDXOOMInfo computeOOM(MDXOOMContext context) {
		// The estimate comes from the first operand alone, just as
		// appendProjectedCalculatedMembers above collects only from it.
		return ((AbstractMDXNode)getChild(0)).computeOOM(context);
	}
}
