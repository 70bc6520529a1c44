/*
 * Builds and queries one edge node of a parsed result tree. capture reads the edge element's
 * attributes into the inherited property map. It turns the element's suppression and group
 * children into child nodes made by the environment's node factory, and each of those nodes then
 * captures its own element. The static helpers walk edge groups to collect nested non-detail
 * groups, and getProjectedReference searches the edge's descendants with the inner
 * IsReferenceOfDefinition condition. All other edge state, such as the edge ID, suppression flags,
 * query items, spacers and the mixed flag, lives as named values in the property map, not in
 * fields.
 */
package com.norbevia.xqe.ast.v5.result;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.NodeCondition;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.CrosstabSpacerDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * A V5Edge node represents edge element that appears within the V5Result element of a query result.
 */

public class V5Edge extends V5QueryNode {

	public static final String NODE_TYPE_NAME = "V5Edge";

	public static final String V5_NODE_NAME = "edge";

	public static final String PROP_STRING_NAME = "name";

	public static final String PROP_INTEGER_EDGE_ID = "edgeID";

	public static final String PROP_BOOLEAN_NULL_VISUAL_SUPPRESSION = "nullVisualSuppression";

	public static final String PROP_BOOLEAN_ZERO_VISUAL_SUPPRESSION = "zeroVisualSuppression";

	public static final String PROP_STRING_MEMBER_CACHE = "memberCache";

	public static final String PROP_MDXHIERINFO_PATTERN_HIERARCHY_INFO = "patternHierInfo";

	/**
	 * Child element names that capture accepts in the short form: edgeSuppression becomes a node
	 * directly, while edgeGroups is only a wrapper whose own children become nodes.
	 */
	private static final String EDGE_GROUPS = "edgeGroups";
	private static final String EDGE_SUPPRESSION = "edgeSuppression";

	public static final String PROP_IQUERY_ITEMS = "iQueryItems";
	public static final String PROP_HANDLE_CROSSTAB_SPACES = "handleCrossTabSpaces";

	/**
	 * Constructor.
	 */
	public V5Edge() {
		// The default query item list is stored at construction, so addDimensionPropertyList can
		// call contains and add on it without a null check.
		super();

		// set defaults
		this.setPropertyValue(V5Edge.PROP_IQUERY_ITEMS, new ArrayList<IQueryItem>());
	}

	/**
	 * This method always returns the V5Edge node type 101049.
	 * 
	 * @return node type
	 */
	public int getType() {
		return V5NodeTypeEnum.EDGE;
	}

	/**
	 * This method returns the node type name.
	 * 
	 * @return name of this node
	 */
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	/**
	 * capture V5 result XML and create AST tree
	 * 
	 * @param env
	 *            Objects/param for planning
	 * @param inputNode
	 *            XML document
	 * @throws V5InvalidAttributeException
	 */
	public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException {
		// In spec-reading mode any attribute other than name, memberCache or edgeID is rejected;
		// otherwise unknown attributes are skipped.
		boolean readV5SpecFormat = env.isReadV5SpecFormat();
		XQENodeFactory factory = env.getNodeFactory();

		// Traverse the element attributes and properties
		int numAttrs = inputNode.attributeCount();
		for (int i = 0; i < numAttrs; i++) {
			Attribute att = inputNode.attribute(i);
			String attname = att.getName();

			if (attname.equals(PROP_STRING_NAME) || attname.equals(PROP_STRING_MEMBER_CACHE)) {

				setStringPropertyValue(attname, att.getValue());

			} else if (attname.equals(PROP_INTEGER_EDGE_ID)) {

				// edgeID is passed as text to setIntegerPropertyValue, and getEdgeID later reads
				// the stored value as an Integer.
				setIntegerPropertyValue(attname, att.getValue());

			} else {
				if (readV5SpecFormat) {
					throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
				}
			}
		}

		// Traverse the children of an element node
		List<Element> children = inputNode.elements();
		// numAttrs is reused here as the number of child elements.
		numAttrs = children.size();

		// Unlike attributes, an unknown child element is rejected whatever the spec-format setting
		// is.
		for (int i = 0; i < numAttrs; i++) {
			Element child = children.get(i);
			String childname = child.getName();
			if (childname.equals(EDGE_SUPPRESSION) || childname.equals("V5EdgeSuppression")) {
				V5QueryNode node = factory.createV5Node(childname);
				// The factory may return null for a name it has no node for; such an element is
				// skipped without error.
				if (node != null) {
					this.addChild(node);
					node.capture(env, child);
				}
			} else if (childname.equals(EDGE_GROUPS)) {
				// add the EdgeGroup children
				List<Element> grandchildren = child.elements();
				int gsize = grandchildren.size();
				for (int j = 0; j < gsize; j++) {
					Element grandchild = grandchildren.get(j);
					String grandchildname = grandchild.getName();
					V5QueryNode node = factory.createV5Node(grandchildname);
					if (node != null) {
						this.addChild(node);
						node.capture(env, grandchild);
					}
				}
			} else if (childname.equals("V5EdgeGroup")) {
				V5QueryNode node = factory.createV5Node(childname);
				if (node != null) {
					this.addChild(node);
					node.capture(env, child);
				}
			} else {
				throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
			}
			
		}

	}

	/**
	 * @param v5EdgeGroups
	 * @return nested edge groups
	 */
	public static List<V5EdgeGroup> getNextedEdgeGroups(IXQEQueryNode[] v5EdgeGroups) {
		// For each given group, collects its direct edge-group children in order up to the first
		// detail group, which ends the scan for that parent only. Example: children A, B, detail
		// D, C give A and B. Every array element and every child must be a V5EdgeGroup, or the
		// casts fail.
		List<V5EdgeGroup> v5EdgeGroupList = new ArrayList<V5EdgeGroup>();
		for (int i = 0; i < v5EdgeGroups.length; i++) {
			V5EdgeGroup currV5EdgeGroup = (V5EdgeGroup) v5EdgeGroups[i];

			IXQEQueryNode[] tmp1V5EdgeGroups = currV5EdgeGroup.getChildrenOfTypeOrdered(V5NodeTypeEnum.EDGEGROUP);
			for (int k = 0; k < tmp1V5EdgeGroups.length; k++) {
				if (((V5EdgeGroup) tmp1V5EdgeGroups[k]).isDetailGroup()) {
					break;
				} else {
					v5EdgeGroupList.add(((V5EdgeGroup) tmp1V5EdgeGroups[k]));
				}
			}
		}
		return v5EdgeGroupList;

	}

	/**
	 * @param v5EdgeGroups
	 * @return all edge groups on different hiearchy but does not include detail groups
	 */
	public static List<V5EdgeGroup> getDiffHierarchyNestedEdgeGroups(IXQEQueryNode[] v5EdgeGroups) {
		// Scans each group's non-detail children in order, like getNextedEdgeGroups, but keeps a
		// child only when its hierarchy differs from its parent's. A child on the same hierarchy
		// is replaced by the result of recursing into it. Example: a parent on H1 has children X
		// on H1 and Y on H2, and X has a child Z on H3; the result is Z, then Y.
		List<V5EdgeGroup> v5EdgeGroupList = new ArrayList<V5EdgeGroup>();
		for (int i = 0; i < v5EdgeGroups.length; i++) {
			V5EdgeGroup currV5EdgeGroup = (V5EdgeGroup) v5EdgeGroups[i];

			IXQEQueryNode[] tmp1V5EdgeGroups = currV5EdgeGroup.getChildrenOfTypeOrdered(V5NodeTypeEnum.EDGEGROUP);
			int k = 0;
			for (; k < tmp1V5EdgeGroups.length; k++) {
				if (((V5EdgeGroup) tmp1V5EdgeGroups[k]).isDetailGroup()) {
					// we only look for non-detail group edge groups, if we reach detail edge group, break
					break;
				}

				IHierarchy currHierarchy = currV5EdgeGroup.getPropertyHierarchy();
				IHierarchy tmp1Hierarchy = ((V5EdgeGroup) tmp1V5EdgeGroups[k]).getPropertyHierarchy();
				// equals is called on the parent's hierarchy, so every parent group reached must
				// have one set.
				if (!currHierarchy.equals(tmp1Hierarchy)) {
					// current edge group is on different hierarchy from its parent, we keep it in the list
					v5EdgeGroupList.add(((V5EdgeGroup) tmp1V5EdgeGroups[k]));
				} else {
					// current edge group is on same hierarchy as its parent. we have to
					// recursively find suitable edge group from tmp1V5EdgeGroups[k]
					IXQEQueryNode[] tmp2V5EdgeGroups = new IXQEQueryNode[] { tmp1V5EdgeGroups[k] };
					v5EdgeGroupList.addAll(getDiffHierarchyNestedEdgeGroups(tmp2V5EdgeGroups));
				}

			}

		}
		return v5EdgeGroupList;
	}

	/**
	 * set pattern hierarchy info for this edge
	 */
	public void setPropertyPatternHierInfo(MDXHierInfo patternHierInfo) {
		this.setPropertyValue(PROP_MDXHIERINFO_PATTERN_HIERARCHY_INFO, patternHierInfo);
	}

	/**
	 * get pattern hierarchy info for this edge
	 * 
	 * @return pattern hierarchy info
	 */
	public MDXHierInfo getPropertyPatternHierInfo() {
		// Callers receive a new MDXHierInfo filled through appendProjectedHierarchies rather than
		// the stored instance; null when none was set.
		MDXHierInfo cpyPatternHierInfo = null;
		MDXHierInfo patternHierInfo = (MDXHierInfo) this.getPropertyValue(PROP_MDXHIERINFO_PATTERN_HIERARCHY_INFO);
		if (patternHierInfo != null) {
			cpyPatternHierInfo = new MDXHierInfo();
			cpyPatternHierInfo.appendProjectedHierarchies(patternHierInfo);
		}

		return cpyPatternHierInfo;

	}

	/**
	 * get projected reference for referenced calculated member definition
	 * 
	 * @param mdxCalculatedMemberDefinition
	 * @return set of projected references
	 */
	public Set<IXQEQueryNode> getProjectedReference(MDXCalculatedMemberDefinition mdxCalculatedMemberDefinition) {
		// Gathers into a new set the descendant calculated member references that
		// IsReferenceOfDefinition accepts for the given definition. The node-type filter makes the
		// condition look at calculated member references.
		Set<IXQEQueryNode> projectedReferences = new HashSet<IXQEQueryNode>();
		IsReferenceOfDefinition isRefOfDefinition = new IsReferenceOfDefinition(mdxCalculatedMemberDefinition);
		int[] nodeTypes = { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
		isRefOfDefinition.setNodeTypes(nodeTypes);

		this.getDescendantsForCondition(projectedReferences, isRefOfDefinition, false);

		return projectedReferences;

	}

	/**
	 * utility class for looking for calculated member references projected into Edge.
	 */
	public class IsReferenceOfDefinition extends NodeCondition {
		/**
		 * A reference matches when it points to this exact definition object (identity, not
		 * equals) and is projected. A null definition matches nothing.
		 */
		MDXCalculatedMemberDefinition mdxCalculatedMemberDefinition;

		public IsReferenceOfDefinition(MDXCalculatedMemberDefinition aCalcDefinition) {
			super();
			mdxCalculatedMemberDefinition = aCalcDefinition;
		}

		public boolean applies(IXQEQueryNode node) {
			if (!super.applies(node)) {
				return false;
			}

			if (mdxCalculatedMemberDefinition == null) {
				return false;
			}

			MDXCalculatedMemberReference mdxCalculatedMemberReference = (MDXCalculatedMemberReference) node;

			if (mdxCalculatedMemberReference.getDefinition() == mdxCalculatedMemberDefinition) {
				// A reference directly under a value set counts as projected. Otherwise its
				// nearest ancestor of the abstract MDX set category decides, and with no such
				// ancestor the reference is not projected.
				boolean isProjected = mdxCalculatedMemberReference.getParent().getType() == V5NodeTypeEnum.VALUESET;
				if (!isProjected) {
					AbstractMDXSet abstractMDXSet = ((AbstractMDXSet) mdxCalculatedMemberReference.getAncestorOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET));
					isProjected = abstractMDXSet != null && abstractMDXSet.isProjectedDescendant(mdxCalculatedMemberReference);
				}
				return isProjected;
			}
			return false;
		}

		/**
		 * Batch form of the same test: after the base class runs, matching references are moved
		 * from nodes to returnNodes. They are gathered in nodeList first and removed afterwards,
		 * because removing from nodes while iterating over it would typically throw
		 * ConcurrentModificationException.
		 */
		public void applies(Collection<IXQEQueryNode> nodes, Collection<IXQEQueryNode> returnNodes) {

			// An empty input returns before the base class is consulted.
			if (nodes.size() == 0) {
				return;
			}

			super.applies(nodes, returnNodes);

			if (mdxCalculatedMemberDefinition == null) {
				return;
			}

			if (nodes.size() > 0) {
				MDXCalculatedMemberReference calc = null;
				AbstractMDXSet abstractMDXSet = null;

				List<IXQEQueryNode> nodeList = new ArrayList<IXQEQueryNode>();
				for (IXQEQueryNode node : nodes) {
					calc = (MDXCalculatedMemberReference) node;

					if (calc.getDefinition() == mdxCalculatedMemberDefinition) {
						if (calc.getParent().getType() == V5NodeTypeEnum.VALUESET) {
							nodeList.add(node);
							continue;
						} else {
							abstractMDXSet = ((AbstractMDXSet) calc.getAncestorOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET));
							if (abstractMDXSet != null && abstractMDXSet.isProjectedDescendant(calc)) {
								nodeList.add(node);
								continue;
							}
						}
					}
				}

				for (IXQEQueryNode node : nodeList) {
					nodes.remove(node);
					returnNodes.add(node);
				}
			}
		}

	}

	/**
	 * The suppression flags can only be turned on here; an absent property reads as false in the
	 * getters.
	 */
	public void setNullVisualSuppression() {
		setPropertyValue(PROP_BOOLEAN_NULL_VISUAL_SUPPRESSION, Boolean.TRUE);
	}

	public boolean isNullVisualSuppression() {
		return (getPropertyValue(PROP_BOOLEAN_NULL_VISUAL_SUPPRESSION) == Boolean.TRUE);
	}

	public void setZeroVisualSuppression() {
		setPropertyValue(PROP_BOOLEAN_ZERO_VISUAL_SUPPRESSION, Boolean.TRUE);
	}

	public boolean isZeroVisualSuppression() {
		return (getPropertyValue(PROP_BOOLEAN_ZERO_VISUAL_SUPPRESSION) == Boolean.TRUE);
	}

	/**
	 * Returns 0 when no edge ID was captured or set.
	 */
	public int getEdgeID() {
		Integer edgeID = (Integer) getPropertyValue(PROP_INTEGER_EDGE_ID);
		if (edgeID == null) {
			return 0;
		}

		return edgeID.intValue();
	}

	public void setEdgeID(int edgeID) {
		Integer edgeId = edgeID;
		setPropertyValue(PROP_INTEGER_EDGE_ID, edgeId);
	}

	/**
	 * Returns the query item list stored under PROP_IQUERY_ITEMS, created in the constructor.
	 */
	public List<IQueryItem> getPropertiesForDimension() {
		@SuppressWarnings("unchecked")
		List<IQueryItem> properties = (List<IQueryItem>) getPropertyValue(PROP_IQUERY_ITEMS);
		return properties;
	}

	/**
	 * Adds the item only if the list does not already contain it by equals. The tree is marked
	 * modified only when something was actually added, so adding a duplicate changes nothing.
	 */
	public void addDimensionPropertyList(IQueryItem property) {
		@SuppressWarnings("unchecked")
		List<IQueryItem> properties = (List<IQueryItem>) getPropertyValue(PROP_IQUERY_ITEMS);
		if (!properties.contains(property)) {
			properties.add(property);
			this.getPlanningEnvironment().setTreeHasBeenModified();
		}

	}

	/*
	 * Crosstab spacer properties
	 */

	@SuppressWarnings("unchecked")
	public List<CrosstabSpacerDescriptor> getSpacerList() {
		// Null until the first setSpacer call.
		return (List<CrosstabSpacerDescriptor>) getPropertyValue("spacerList");
	}

	/**
	 * Null spacers are ignored. The first spacer creates the list, which is then stored under
	 * spacerList, and later calls append to the list they read back.
	 */
	public void setSpacer(CrosstabSpacerDescriptor spacer) {
		if (spacer == null) {
			return;
		}
		List<CrosstabSpacerDescriptor> spacerList = getSpacerList();
		if (spacerList == null) {
			spacerList = new ArrayList<CrosstabSpacerDescriptor>();
		}
		spacerList.add(spacer);
		this.setPropertyValue("spacerList", spacerList);

	}

	/**
	 * Returns the raw flag, which is null if it was never set; handleCrossTabSpaces maps that null
	 * to false.
	 */
	public Boolean getHandleCrossTabSpaces() {
		Boolean handleCrossTabSpaces = (Boolean) this.getPropertyValue(PROP_HANDLE_CROSSTAB_SPACES);
		return handleCrossTabSpaces;
	}

	public boolean handleCrossTabSpaces() {
		Boolean handleCrossTabSpaces = this.getHandleCrossTabSpaces();
		if (handleCrossTabSpaces == null) {
			return false;
		}
		return handleCrossTabSpaces;
	}

	public void setHandleCrossTabSpaces(boolean handleCrossTabSpaces) {
		this.setPropertyValue(PROP_HANDLE_CROSSTAB_SPACES, handleCrossTabSpaces);
	}

	/**
	 * Null when the flag is unset or cleared, otherwise the stored value.
	 */
	public Boolean isMixedDMRRelational() {
		return (Boolean) getPropertyValue("mixedDMRRelational");
	}
	
	/**
	 * Null removes the property rather than storing a null value, so this getter returns null
	 * again.
	 */
	public void setMixedDMRRelational(Boolean mixedDMRRelational) {
		if (mixedDMRRelational == null) {
			removeProperty("mixedDMRRelational");
			return;
		}
		
		setPropertyValue("mixedDMRRelational", mixedDMRRelational);
	}
	
}
