package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

/**
 * An MDX Query Node for the Edges within an MDX Query.
 * 
 */
public class MDXEdge extends OLAPQueryNode {

	// ----------------------------------------------------------------------
	// ? Member Fields
	// ----------------------------------------------------------------------

	/**
	 * Nonempty property for an edge.
	 */
	public static final String PROP_NON_EMPTY = "nonEmpty";

	// ----------------------------------------------------------------------
	// ? Constructor
	// ----------------------------------------------------------------------

	/**
	 * Ctor of MDXEdge - fields initialization.
	 */
	public MDXEdge() {
		// Each edge owns its own dimension-properties holder, stored as a node property.
		setPropertyValue(MDXDimensionProperties.MDX_EDGE_DIMENSION_PROPERTIES, new MDXDimensionProperties());
	}

	// ----------------------------------------------------------------------
	// ?? Public Methods
	// ----------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getType() {
		return QueryNodeTypeEnum.MDX_EDGE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOfCategory(int category) {
		// An edge counts as category 2002 in addition to whatever the base class reports.
		return category == QueryNodeTypeEnum.MDX_EDGE ? true : super.isOfCategory(category);
	}

	/**
	 * Sets setting the MDX non empty clause modifier.
	 * 
	 * @param value
	 *            The new value for the non empty modifier.
	 */
	public void setMDXNonEmptyProperty(boolean value) {
		// False removes the property instead of storing FALSE, so an unset and a false edge look
		// the same.
		if (value)
			setPropertyValue(PROP_NON_EMPTY, Boolean.TRUE);
		else
			removeProperty(PROP_NON_EMPTY);
	}

	/**
	 * Gets the MDX non empty clause modifier.
	 * 
	 * @return The non empty clause modifier, defaulting to false.
	 */
	public boolean getMDXNonEmptyProperty() {
		// Identity against Boolean.TRUE works because the setter only ever stores that constant.
		return getPropertyValue(PROP_NON_EMPTY) == Boolean.TRUE;
	}

	/**
	 * Gets the dimension properties.
	 * 
	 * @return The dimension properties.
	 */
	public MDXDimensionProperties getDimensionProperties() {
		return (MDXDimensionProperties) getPropertyValue(MDXDimensionProperties.MDX_EDGE_DIMENSION_PROPERTIES);
	}

	/**
	 * Adds a member property to the edge.
	 * 
	 * @param memberProperty
	 *            The name of the property.
	 */
	public void addMemberProperty(String memberProperty) {
		// Marks the tree changed before the edit, so planning sees the change.
		getPlanningEnvironment().setTreeHasBeenModified();
		getDimensionProperties().addMemberProperty(memberProperty);
	}

	/**
	 * Checks if the edge contains the specified mmeber property.
	 * 
	 * @param memberProperty
	 *            The name of the property.
	 * @return true if the member properties contains the specified property.
	 */
	public boolean hasMemberProperty(String memberProperty) {
		return getDimensionProperties().containsMemberProperty(memberProperty);
	}

	/**
	 * Replaces a member property for the edge.
	 * 
	 * @param oldMemberProperty
	 *            The name of the property to be replaced.
	 * @param newMemberProperty
	 *            The name of the property to replace with.
	 */
	public void replaceMemberProperty(String oldMemberProperty, String newMemberProperty) {
		// Removes before adding, so replacing a property with itself leaves it present.
		removeMemberProperty(oldMemberProperty);
		addMemberProperty(newMemberProperty);
	}

	/**
	 * Removes a member property from the edge.
	 * 
	 * @param memberProperty
	 *            The name of the property.
	 */
	public void removeMemberProperty(String memberProperty) {
		getPlanningEnvironment().setTreeHasBeenModified();
		getDimensionProperties().removeMemberProperty(memberProperty);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dumpFormattedXMLQuery(XQETrace trace) {
		trace.beginElement("edge", -1);

		Iterator<IXQEQueryNode> childIterator = this.getChildrenIterator();
		while (childIterator.hasNext()) {
			IXQEQueryNode queryTreeNode = childIterator.next();
			queryTreeNode.dumpFormattedXMLQuery(trace);
		}
		// Dimension properties come after the set children, and dumping adds the fixed member
		// properties to the set.
		getDimensionProperties().dumpFormattedXMLQuery(trace);

		// Dump nonempty.
		if (getMDXNonEmptyProperty()) {
			trace.beginElement("suppress", -1);
			trace.beginElement("suppressNulls", -1);
			trace.endElement(); // "suppressNulls"
			trace.endElement(); // "suppress"
		}
		trace.endElement(); // "edge"
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeFormattedText(StringBuilder buffer) {
		if (getMDXNonEmptyProperty()) {
			buffer.append("NON EMPTY");
			buffer.append(" ");
		}

		// Dimension set.
		IXQEQueryNode node = getChild(0);
		// Child 0 is the axis set and must exist, though getMinimumNumberChildren allows zero.
		node.writeFormattedText(buffer);
		getDimensionProperties().writeFormattedText(buffer);

		// Axis number.
		buffer.append(" ");
		buffer.append("ON AXIS");
		buffer.append("(");
		// The axis number is this edge's index among same-type siblings, e.g. the second edge
		// gives ON AXIS(1).
		buffer.append(getMDXAxisNumber());
		buffer.append(")");
	}

	/**
	 * Gets the axis number of the query node, taken from the position of this edge among the parent's edges.
	 * 
	 * Returns 0 when the edge has no parent or is not found among the parent's edges.
	 * 
	 * @return The axis number, i.e. 0,1, 2, etc.
	 */
	private int getMDXAxisNumber() {

		// Init number.
		int axisNumber = -1;

		// Loop in the parents.
		IXQEQueryNode parent = getParent();
		if (parent != null) {

			// Get the siblings.
			IXQEQueryNode[] children = parent.getChildrenOfTypeOrdered(this.getType());

			// Loop in each child.
			for (int idx = 0; idx < children.length && axisNumber == -1; idx++) {
				// Identity compare, so an equal but distinct node is not matched.
				if (children[idx] == this) {
					axisNumber = idx;
				}
			}
		}

		// If not found, force to 0 - useful for model nodes.
		if (axisNumber == -1) {
			// No parent or not found both give axis 0, so two such edges can share that number.
			axisNumber = 0;
		}

		return axisNumber;
	}

	/**
	 * Returns the minimum number of children for an MDX Edge.
	 */
	public int getMinimumNumberChildren() {
		return 0;
	}

	/**
	 * Gets the array of required categories for a child at a specific location.
	 * 
	 * @param index
	 *            The child index.
	 * @return An array of required categories.
	 */
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		int[] categories;
		switch (index) {
		case 0:
			// Child 0 must be of category 2003; other positions have no required category.
			categories = new int[] { QueryNodeTypeEnum.ABSTRACT_MDX_SET };
			break;
		default:
			categories = new int[0];
			break;
		}
		return categories;
	}

	/**
	 * Gets the array of supported properties for the operator.
	 * 
	 * @return The array of properties supported by the operator.
	 */
	public String[] getSyntaxProperties() {
		return new String[] { MDXDimensionProperties.MDX_EDGE_DIMENSION_PROPERTIES, PROP_NON_EMPTY };
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public boolean validateChildCategories() {
		if (super.validateChildCategories()) {
			IXQEQueryNode parent = getParent();
			// Valid only when the children pass and the edge is unattached or its parent is of
			// type 2000.
			if (parent == null || parent.getType() == QueryNodeTypeEnum.MDX_QUERY) {
				return true;
			}
		}
		return false;
	}
}
