package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

/**
 * Implements the mdx function hierarchize.
 * <p>This is a set retrieving operator node.
 *
 */
public final class MDXHierarchize extends AbstractMDXSetOperator {

	/** Name of the boolean Post syntax property. */
	public static final String PROP_BOOLEAN_POST = "post";

	@Override
	public int getType() {
		return OLAPNodeTypeEnum.MDX_HIERARCHIZE;
	}

	@Override
	public boolean isOfCategory(int category) {
		if (category == OLAPNodeTypeEnum.MDX_HIERARCHIZE) {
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
		return "HIERARCHIZE";
	}

	/** Sets the Post property.
	 * @param post if <code>true</code> the Post property is added to
	 * the mdx function text.
	 * The <code>false</code> value is not treated as an non-existent Post property.
	 */
	public void setPost(boolean post) {
		setPropertyValue(PROP_BOOLEAN_POST, Boolean.valueOf(post));
	}

	/** Returns whether an Post property exist
	 * which is not equal to <code>false</code>.
	 * @return Returns <code>false</code> if this node does not have a
	 * Post property,
	 * or if it does so but equal to <code>false</code>.
	 * Returns <code>true</code>
	 * only if this node has a Post property and it is equal to
	 * <code>true</code>.
	 */
	public boolean getPost() {
		// An absent Post property reads as false, so a node that never had setPost called writes
		// no POST argument.
		return getBooleanPropertyValue(PROP_BOOLEAN_POST, Boolean.FALSE).booleanValue();
	}

	@Override
	public void dumpFormattedXMLQuery(XQETrace trace) {
		trace.beginElement("apply", -1);
		trace.beginElement("hierarchizeSet", -1);
		trace.endElement();

		Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
		while (childIterator.hasNext()) {
			childIterator.next().dumpFormattedXMLQuery(trace);
		}

		// The Post flag is traced as a trailing boolean constant after the children, matching its
		// place in the text form.
		if (getPost()) {
			trace.beginElement("cn", -1);
			trace.attribute("type", "xsd:boolean");
			trace.data("true");
			trace.endElement();
		}

		trace.endElement();
	}

	//
	//
	// Resolution
	//
	//

	public void writeFormattedText(StringBuilder buffer) {

		buffer.append(getMDXTextName());
		buffer.append("(");
		// Only child 0 is written; any further children are not part of the MDX text.
		getChild(0).writeFormattedText(buffer);
		if (getPost()) { // if Post boolean property was set
			buffer.append(", ");
			buffer.append("POST");
		}
		buffer.append(")");
	}

	public MDXHierInfo getHierarchyInfo() {

		throwOnInvalidChildCategories();
		// Hierarchize only reorders its input, so the projected hierarchies are those of the
		// single set child.
		return ((AbstractMDXSet) getChild(0)).getHierarchyInfo();
	}

	protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {

		throwOnInvalidChildCategories();
		return ((AbstractMDXSet) getChild(0)).getLevelInfo(hierarchy);
	}

	//
	//
	// Contraints
	//
	//

	/**
	 * Get the minimum number of children allowed.
	 *
	 * @return The minimum number of allowed children.
	 */
	public int getMinimumNumberChildren() {
		return 1;
	}

	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		int[] categories = null;
		switch (index) {
		case 0:
			// Child 0 must be a set expression (category 1021); other indexes carry no category
			// requirement.
			categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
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

	public boolean projectsDuplicates() {

		throwOnInvalidChildCategories();
		return ((AbstractMDXSet) getChild(0)).projectsDuplicates();
	}

	/**
	 * The result is hierarchized by definition, whatever order the child set is in.
	 */
	public boolean isHierarchized() {
		return true;
	}

	public boolean projectsAtMostOneTuple() {
		throwOnInvalidChildCategories();
		return ((AbstractMDXSet) getChild(0)).projectsAtMostOneTuple();
	}

	public boolean couldResolveToEmptySet(boolean ignoreTags, boolean ignoreRaggedUnbalanced, boolean ignoreNonEmpty) {
		throwOnInvalidChildCategories();
		return ((AbstractMDXSet) getChild(0)).couldResolveToEmptySet(ignoreTags, ignoreRaggedUnbalanced, ignoreNonEmpty);
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSetOperator
	 *      #projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean)
	 */
	@Override
	public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean ignoreCalculatedMembers) {
		throwOnInvalidChildCategories();
		// The child is always asked with true, so calculated members are ignored whatever the
		// caller passes.
		return ((AbstractMDXSet) getChild(0)).projectsOnlyAscendantsOrDescendantsOfCurrentMember(true);
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSetOperator
	 *      #isRaggedUnbalancedCompensationApplicable()
	 */
	@Override
	public boolean isRaggedUnbalancedCompensationApplicable() {
		// No child category check is done here, so a child that is not an AbstractMDXSet fails
		// with a ClassCastException.
		return ((AbstractMDXSet) getChild(0)).isRaggedUnbalancedCompensationApplicable();
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSetOperator
	 *      #areIntersectingProjDescendants (AbstractMDXNode, AbstractMDXNode)
	 */
	@Override
	public boolean areIntersectingProjDescendants(AbstractMDXNode lefIn, AbstractMDXNode rightIn) {
		return areIntersectingProjDescendantsOfFirstChild(lefIn, rightIn);
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#
	 *      appendProjectedCalculatedMembers(java.util.List)
	 */
	@Override
	protected void appendProjectedCalculatedMembers(List<MDXCalculatedMemberReference> calcMembers) {
		((AbstractMDXSet) getChild(0)).appendProjectedCalculatedMembers(calcMembers);
	}

	@Override
	public MDXOOMInfo computeOOM(MDXOOMContext context) {
		// Reordering does not change the tuple count, so the child's order of magnitude is reused.
		return ((AbstractMDXNode) getChild(0)).computeOOM(context);
	}

	public String[] getSyntaxProperties() {
		return new String[]{PROP_BOOLEAN_POST};
	}
}
