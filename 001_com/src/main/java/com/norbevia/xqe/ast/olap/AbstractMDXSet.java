package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.transformation.olap.edgemapping.BuildXOLAPEdgeMappingUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class AbstractMDXSet extends AbstractMDXNode {

	public static final String PROP_DATA_ITEM_INDEXES_PROJECTING_SAME_SET = "dataItemIndexesProjectingSameSet";

	// Used for RUN-TIME INTERNAL ERROR
	protected static final String NODE1_NULL_OR_NODE2_NULL = "node1 == null || node2 == null";

	// OLAP specific start

	public static final String PROPERTY_ABSTRACT_OLAP_COLUMN_LIST = "abstractOLAPColumnList";

	public static final String PROPERTY_ABSTRACT_OLAP_ROW_LIST = "abstractOLAPRowList";

	public static final String PROPERTY_UNBALANCED_NESTED_LEVEL = "unbalancedNestedLevel";

	public static final String UNPROCESSED_UNBALANCED = "unprocessedUnbalancedNested";

	public static final String COMPENSATION_NA_FOR_UNBALANCED = "compensationNAForUnbalancedNested";

	public static final String PROCESSED_UNBALANCED = "processedUnbalancedNested";

	public static final String PROPERTY_RAGGED_NESTED_LEVEL = "raggedNestedLevel";

	public static final String UNPROCESSED_RAGGED = "unprocessedRaggedNested";

	public static final String COMPENSATION_NA_FOR_RAGGED = "compensationNAForRaggedNested";

	public static final String PROCESSED_RAGGED = "processedRaggedNested";

	public static final String PROPERTY_IS_SET_ALIAS_DEFINITION = "isSetAliasDefinition";

	public static final String PROPERTY_CACHING_ID = "cachingId";

	public static final String PROPERTY_SL_OR_MDF_ON_HIGHERLEVEL = "slicerOrMemberDetailFilterOnHigherLevel";

	// dimension and hierarchy normalization.
	public static final String PROPERTY_IS_HIERARCHY_NORMALIZATION = "isHierarchyNomalization";

	public static final String PROPERTY_IS_GENERATE_CONTEXT_REQUIRED = "isGenerateContextRequired";

	public static final String PROP_CONTEXT_DATAITEMS = "contextDataItems";

	public static final String PROP_CONTEXT_LEVELINFO = "contextLevelInfo";

	// OLAP specific end

	protected static final String PROPERTY_FLAGGED_CONTEXT_INDEPENDENT =
		"flaggedContextIndependent";

	/**  
	 * Specifies what node type this sub-tree contains.  
	 */
	@Override
	public int getType() {
		return OLAPNodeTypeEnum.ABSTRACT_MDX_SET;
	}

	/**
	 * Whether a node is of a particular category.  This
	 * method is overridden by derived classes so that they
	 * can specify what additional categories they belong to.<br>
	 * @param category the category that should be matched.
	 *         
	 * @return true if this instance is of this category; false otherwise.
	 */

	@Override
	public boolean isOfCategory(int category) {
		if (category == OLAPNodeTypeEnum.ABSTRACT_MDX_SET) {
			return true;
		}
		return super.isOfCategory(category);
	}

	public boolean
		projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean ignoreCalculatedMembers) {
		return false;
	}

	/**
	 * Return true on the given AbstractMDXSet if it projects at least one                                              
	 * calculated member.                                          
	 *  
	 * @return     true if this node projects at least one 
	 *             calculated member.          
	 */

	public boolean projectsCalculatedMember() {
		// Only set children are asked; this default returns false for a node with no set children,
		// and leaf sets are expected to override it.
		throwOnInvalidChildCategories();
		int childrenLength = getNumberChildren();
		for (int i = 0; i < childrenLength; i++) {
			IXQEQueryNode child = getChild(i);
			if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
				if (((AbstractMDXSet) child).projectsCalculatedMember()) {
					return true;
				}
			}
		}
		return false;
	}

	/**                                                                                        
	 * Return true on the given AbstractMDXSet if it projects at least one                                              
	 * non-calculated member.                                          
	 *  
	 * @return     true if this node projects at least one 
	 *             non-calculated member.          
	 */

	public boolean projectsNonCalculatedMember() {
		throwOnInvalidChildCategories();
		int childrenLength = getNumberChildren();
		for (int i = 0; i < childrenLength; i++) {
			IXQEQueryNode child = getChild(i);
			if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
				if (((AbstractMDXSet) child).projectsNonCalculatedMember()) {
					return true;
				}
			}
		}
		return false;
	}

	/**   
	 * Return true on the given AbstractMDXSet if it is a filtering operator.                                       
	 *     
	 * @param   includeMDXIntersectAndMDXExcept True if MDXIntersect and MDXExcept should be considered filtering operators. 
	 * @return     true if this node is a filtering operator.            
	 */
	public boolean isFilteringOperator(boolean includeMDXIntersectAndMDXExcept) {
		return false;
	}

	/**
	 * Return true on the given AbstractMDXSet if it cannot be replaced by
	 * Hierarchize(this) without changing the numbers of rows and columns.
	 */

	public boolean isNotReplaceableWithHierarchize() {
		return false;
	}

	/**
	 * Indicates whether the set projects the node. <p>
	 * 
	 * A node is the same node it self.
	 * 
	 * @param node node
	 * @return true if the set projects the node, otherwise false.
	 */
	@Override
	public boolean isProjectedDescendant(AbstractMDXNode node) {

		if (node == this) {
			return true;
		} else {
			throwOnInvalidChildCategories();
			int childrenLength = getNumberChildren();
			for (int i = 0; i < childrenLength; i++) {
				// Every child is cast to AbstractMDXNode; throwOnInvalidChildCategories above is
				// relied on to reject any other kind of child.
				if (((AbstractMDXNode) getChild(i)).isProjectedDescendant(node)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Extension to the version matching one node at a time,
	 * for matching multiple nodes.
	 */
	@Override
	public void isProjectedDescendant(Collection<IXQEQueryNode> nodes, Collection<IXQEQueryNode> returnNodes) {
		// The node is removed from the pending collection once matched, so each node is reported
		// once and the descent ends early when nothing is left to find.
		if (nodes.contains(this)) {
			returnNodes.add(this);
			nodes.remove(this);
		}
		// When the collection is empty the children are not visited at all, which keeps the walk
		// from covering the whole subtree for nothing.
		if (nodes.size() > 0) {
			throwOnInvalidChildCategories();
			int childrenLength = getNumberChildren();
			for (int j = 0; j < childrenLength; j++) {
				((AbstractMDXNode) getChild(j)).isProjectedDescendant(nodes, returnNodes);
			}
		}
	}

	/**
	 * Indicates whether the set projects the same tuple more than once under any circumstances. 
	 * 
	 * @return true if the set projects duplicates, false otherwise, possibly also false if unknown.
	 */

	public boolean projectsDuplicates() {
		// This is the cautious default; subclasses return false only when they can prove there are
		// no duplicates.
		return true;
	}

	/**
	 * Indicates whether a set is hierarchized or not.<p>
	 * 
	 * @return true if the set is hierarchized, false otherwise, possibly also false if unknown.
	 */
	public boolean isHierarchized() {
		// Zero or one tuple is hierarchized by definition; for anything larger this default
		// answers false, meaning unknown.
		if (projectsAtMostOneTuple()) {
			return true;
		}
		return false;
	}

	/**
	 * Indicates whether a set projects at most one tuple.
	 * 
	 * @return true if the set projects at most one tuple, false otherwise, possibly also false if unknown.
	 */
	public boolean projectsAtMostOneTuple() {
		return false;
	}

	/**
	 * Indicates whether the set projects the empty set in any context. <p>
	 * 
	 * @return true if the set projects the empty set in any context, false otherwise.
	 */
	public boolean isEmpty() {
		throwOnInvalidChildCategories();
		return getLevelInfo().isEmpty();
	}

	/**
	 * Indicates whether the set projects the empty set in SOME context in an uncontrollable
	 * manner. <p>
	 * 
	 * @param ignoreNonEmpty     If true don't consider NON EMPTY clauses.
	 * @param ignoreCalculatedMembers If true don't consider NON EMPTY clauses in calc members sets.
	 * @param ignoreSlicer      slicer filtering could be ignored for the calculation MemberDetailFilter on higher levels.
	 * @return true if the set projects the empty set in some context, false otherwise.
	 */

	public abstract boolean couldResolveToEmptySet(boolean ignoreNonEmpty,
		boolean ignoreCalculatedMembers, boolean ignoreSlicer);

	/**
	 * Indicates whether the set projects the empty set in SOME context in an uncontrollable
	 * manner caused by a parent non-empty node. <p>
	 */
	protected boolean couldResolveToEmptySetDoToNonEmpty() {
		// Only the nearest ancestor of type 1006 is checked; a set with no such edge above it is
		// never emptied by NON EMPTY.
		MDXEdge mdxEdge = ((MDXEdge) getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE));
		if (mdxEdge != null) {
			if (mdxEdge.getMDXNonEmptyProperty()) {
				// only sets projected by the edge are affected by its NON EMPTY
				return mdxEdge.isProjectedDescendant(this);
			}
		}
		return false;
	}

	/**
	 * Checks if a the set consists of only explicit members
	 * of a nominated hierarchy. If null is passed in to this
	 * check then the projecting level of the set is ignored.
	 * <p>
	 * 
	 * @param hierarchy Projected Ancestor or Descendant.
	 * @return True if only explicit members of the given hierarchy are projected.
	 */
	@Override
	public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy) {
		boolean explicitMembersOnly = true;
		throwOnInvalidChildCategories();
		// The projected hierarchy is compared at index 0 only, so for a set that projects several
		// hierarchies only the first one decides the match.
		if (hierarchy == null
			|| getHierarchyInfo().getProjectedHierarchy(0).equals(hierarchy)) {
			int childrenLength = getNumberChildren();
			for (int i = 0; i < childrenLength; i++) {
				IXQEQueryNode child = getChild(i);
				// Children that are not sets are skipped, so a set with no set children counts as
				// projecting only explicit members.
				if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
					if (!((AbstractMDXSet) child).projectsOnlyExplicitMembers(hierarchy)) {
						explicitMembersOnly = false;
						break;
					}
				}
			}
		} else {
			explicitMembersOnly = false;
		}
		return explicitMembersOnly;
	}

	/**
	 * Checks if a the set consists of only calculated members
	 * of a nominated hierarchy. If null is passed in to this
	 * check then the projecting level of the set is ignored.
	 * <p>
	 * 
	 * @param hierarchy Projected Ancestor or Descendant.
	 * @return True if only calculated members of the given hierarchy are projected.
	 */
	@Override
	public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy) {
		boolean calcMembersOnly = true;
		throwOnInvalidChildCategories();
		if (hierarchy == null
			|| getHierarchyInfo().getProjectedHierarchy(0).equals(hierarchy)) {
			int childrenLength = getNumberChildren();
			for (int i = 0; i < childrenLength; i++) {
				IXQEQueryNode child = getChild(i);
				// As with explicit members, children that are not sets are ignored, so a set with
				// no set children returns true.
				if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
					if (!((AbstractMDXSet) child).projectsOnlyCalculatedMembers(hierarchy)) {
						calcMembersOnly = false;
						break;
					}
				}
			}
		} else {
			calcMembersOnly = false;
		}
		return calcMembersOnly;
	}

	/*
	 * -------------------------------------------------
	 * cogMDXGroup processing start 
	 * -------------------------------------------------
	 */

	@Override
	public int collectCogMDXGroupProjNodesForRules(
		IHierarchy hierarchy,
		List<AbstractMDXNode> mdxNodeList,
		AbstractMDXNode boundaryForCollectOnly,
		AbstractOLAPColumn curabstractOLAPColumn) {
		throwOnInvalidChildCategories();
		// Sets on another hierarchy contribute nothing and return 0; a null hierarchy matches any
		// set.
		if (hierarchy == null
			|| getHierarchyInfo().getProjectedHierarchy(0).equals(hierarchy)) {
			int[] setCategoryTypes =
				new int[] {
					OLAPNodeTypeEnum.MDX_DISTINCT,
					OLAPNodeTypeEnum.MDX_SET,
					OLAPNodeTypeEnum.MDX_FILTER,
					OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION,
					OLAPNodeTypeEnum.MDX_HIERARCHIZE,
					OLAPNodeTypeEnum.TNODE_ABSTRACT_MDX_SET,
					OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION,
					OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION,
					OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE,
					OLAPNodeTypeEnum.MDX_INTERSECT,
					OLAPNodeTypeEnum.MDX_ORDER,
					OLAPNodeTypeEnum.MDX_SUBSET,
					OLAPNodeTypeEnum.MDX_EXCEPT };
			// Only the listed set categories can be collected; every other set returns label 0 and
			// adds nothing.
			if (!isOfCategories(setCategoryTypes)) {
				return 0;
			} else if (getType() == OLAPNodeTypeEnum.MDX_INTERSECT || getType() == OLAPNodeTypeEnum.MDX_EXCEPT) {
				List<AbstractMDXNode> memberList2 = new ArrayList<AbstractMDXNode>();
				// Single-child wrappers (1038, 1032) collect from child 0 into a fresh list and
				// then append it whole, so the caller's list is only extended after the child has
				// finished collecting.
				int resultLabel2 =
					((AbstractMDXSet) getChild(0)).collectCogMDXGroupProjNodesForRules(
						hierarchy,
						memberList2,
						boundaryForCollectOnly,
						curabstractOLAPColumn);
				mdxNodeList.addAll(memberList2);
				return resultLabel2;
			} else if (getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE) {
				MDXSetAliasDefinition aliasDef =
					((MDXSetAliasReference) this).getDefinition();
				return aliasDef.collectCogMDXGroupProjNodesForRules(
					hierarchy,
					mdxNodeList,
					boundaryForCollectOnly,
					curabstractOLAPColumn);
			} else if (getType() != OLAPNodeTypeEnum.MDX_SET) {
				// The list size taken before the child collects shows whether this subtree
				// contributed any members.
				int sizeBeforeCollect = mdxNodeList.size();
				int resultLabel =
					((AbstractMDXSet) getChild(0)).collectCogMDXGroupProjNodesForRules(
						hierarchy,
						mdxNodeList,
						boundaryForCollectOnly,
						curabstractOLAPColumn);

				// these types change the order of the collected members
				int[] ignoreMemberListIndexTypes =
					new int[] {
						OLAPNodeTypeEnum.MDX_HIERARCHIZE,
						OLAPNodeTypeEnum.MDX_ORDER,
						OLAPNodeTypeEnum.MDX_SUBSET,
						OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION };

				// The flag is set only when this node actually added members to the list; an
				// operator that contributes nothing leaves the column's member order alone.
				if (curabstractOLAPColumn != null
					&& sizeBeforeCollect != mdxNodeList.size()
					&& isOfTypes(ignoreMemberListIndexTypes)) {
					curabstractOLAPColumn.getRules().setIgnoreMemberListIndex(
						true);
				}
				return resultLabel;
			} else {
				int childrenLength = getNumberChildren();
				int resultLabel = 0;
				// The first node of type 1039 met on the way down becomes the boundary and stays
				// the boundary for all nested nodes, so only that outermost node may take in
				// children that do not resolve to label 1.
				if (boundaryForCollectOnly.getType() != OLAPNodeTypeEnum.MDX_SET
					&& this.getType() == OLAPNodeTypeEnum.MDX_SET) {
					boundaryForCollectOnly = this;
				}
				for (int i = 0; i < childrenLength; i++) {
					IXQEQueryNode child = getChild(i);
					List<AbstractMDXNode> memberList = new ArrayList<AbstractMDXNode>();
					int currentResultLabel =
						((AbstractMDXNode) child).collectCogMDXGroupProjNodesForRules(
							hierarchy,
							memberList,
							boundaryForCollectOnly,
							curabstractOLAPColumn);
					// A child that returns label 1 contributes the nodes it collected; any other
					// label makes the child itself the collected node, but only at the boundary
					// node, and a child of type 1145 is skipped.
					if (currentResultLabel == 1) {
						mdxNodeList.addAll(memberList);
					} else {
						// Below the boundary, one child that does not resolve to label 1 makes the
						// whole subtree unusable, so 0 is returned at once and the partly filled
						// list is not cleaned up.
						if (boundaryForCollectOnly != this) {
							return 0;
						} else if (child.getType() != OLAPNodeTypeEnum.COGMDX_EMPTYSET) {
							mdxNodeList.add((AbstractMDXNode) child);
						}
					}
					// The result label is only kept if every child agrees; for example, children
					// labelled 1, 1, 1 give 1, but 1, 0, 1 gives 0.
					if (i == 0) {
						resultLabel = currentResultLabel;
					} else if (resultLabel != currentResultLabel) {
						resultLabel = 0;
					}
				}
				return resultLabel;
			}
		}
		return 0;
	}

	/*
	 * -------------------------------------------------
	 * cogMDXGroup processing end 
	 * -------------------------------------------------
	 */

	@Override
	public boolean noAncestorDescendantRelationshipAmongProjectedMembers() {
		MDXHierInfo heirInfo = getHierarchyInfo();
		if (heirInfo.getProjectedHierarchies().size() == 1) {
			// Exactly one projected hierarchy with exactly one level means no projected member can
			// be an ancestor of another.
			return getLevelInfo().getProjectedLevels(heirInfo.getProjectedHierarchy(0)).size() == 1;
		} else {
			return false;
		}
	}

	/**
	 * Whether query could resolve to an empty set in any context when pushed to YUKON
	 * or TM1.
	 * 
	 * @param ignoreNonEmpty if true, the NON EMPTY keyword will be ignored.
	 * @return true query could resolve to an empty set in any context when pushed to YUKON or false otherwise
	 * Check if the datastore has a filter on top of the query.
	 */
	public boolean couldResolveToEmptySetForProvider(boolean ignoreNonEmpty) {
		// try to get the MDXQuery
		MDXQuery mdxQuery = (MDXQuery) getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		// A set outside any MDX query is never treated as possibly empty.
		if (mdxQuery == null) {
			return false;
		} else if (DataSourceTypeEnum.isYukon(mdxQuery.getDataSourceType())) {
			// Yukon sets are reported as possibly empty if a projected hierarchy shares its
			// dimension with a different hierarchy already in the context; the filter-before-MDX
			// setting is not checked for Yukon.
			MDXHierInfo contextHierInfo = getContextHierarchyInfo();
			MDXHierInfo curProjectedHierInfo = getHierarchyInfo();
			Collection<IHierarchy> hierarchies =
				curProjectedHierInfo.getProjectedHierarchies();
			for (IHierarchy hierarchy : hierarchies) {
				if (contextHierInfo.projectsSameDimensionDiffHierarchy(hierarchy)) {
					return true;
				}
			}
		} 
		else if (DataSourceTypeEnum.isTM1(mdxQuery.getDataSourceType())
			&& MultiRequestContext.RequestProcessing.DATABASEONLY == mdxQuery.getRequestProcessing()) {
				return false;
		} 
		else if ((mdxQuery.datasourceAppliesFilterBeforeMDX().equals
			("always"))) {
			return true;
		} else if  (!ignoreNonEmpty
			&& (mdxQuery.datasourceAppliesFilterBeforeMDX().equals
				("forNonEmpty"))) {
			return couldResolveToEmptySetDoToNonEmpty();
		}
		return false;
	}

	/**
	 * Flags that the set projects members/tuples independent of the context, 
	 * i.e. tuple expressions projected by the set
	 * are constant with respect to the context.
	 **/

	public void flagContextIndependent() {
		setPropertyValue(PROPERTY_FLAGGED_CONTEXT_INDEPENDENT, Boolean.TRUE);
	}

	public boolean isFlaggedContextIndependent() {
		// Compared by reference with Boolean.TRUE, so only the constant stored by
		// flagContextIndependent reads as true.
		return getBooleanPropertyValue(PROPERTY_FLAGGED_CONTEXT_INDEPENDENT) == Boolean.TRUE;
	}

	// OLAP specific start

	public boolean isRaggedUnbalancedCompensationApplicable() {
		return false;
	}

	/**
	 * Return the number of projected tuples 
	 * @return number of projected tuples 
	 */

	public int getNumberOfProjectedTuples() {
		// -1 means the count is unknown; callers must not treat it as a size.
		return -1; // default -1
	}

	public void setUnbalancedNLevelProperty(String propValue) {
		setPropertyValue(PROPERTY_UNBALANCED_NESTED_LEVEL, propValue);
	}

	public String getUnbalancedNLevelProperty() {
		String propValue =
			(String) getPropertyValue(PROPERTY_UNBALANCED_NESTED_LEVEL);
		// A missing property reads as the unprocessed state, so a node that has never been set is
		// neither processed nor compensated.
		if (propValue == null) {
			propValue = UNPROCESSED_UNBALANCED;
		}
		return propValue;
	}

	public boolean isUnbalancedCompensation() {
		// Any stored value other than the three known states counts as unbalanced compensation.
		boolean isUnbalancedCompensationSet =
			!getUnbalancedNLevelProperty().equals(PROCESSED_UNBALANCED)
				&& !getUnbalancedNLevelProperty().equals(UNPROCESSED_UNBALANCED)
				&& !getUnbalancedNLevelProperty().equals(COMPENSATION_NA_FOR_UNBALANCED);
		return isUnbalancedCompensationSet;
	}

	public void setRaggedNLevelProperty(String propValue) {
		setPropertyValue(PROPERTY_RAGGED_NESTED_LEVEL, propValue);
	}

	public String getRaggedNLevelProperty() {
		String propValue =
			(String) getPropertyValue(PROPERTY_RAGGED_NESTED_LEVEL);
		if (propValue == null) {
			propValue = UNPROCESSED_RAGGED;
		}
		return propValue;
	}

	public boolean areIntersectingProjDescendants(
		final AbstractMDXNode node1,
		final AbstractMDXNode node2) {
		throwOnInvalidChildCategories();
		return false;
	}

	protected boolean areIntersectingProjDescendantsOfFirstChild(
		final AbstractMDXNode node1,
		final AbstractMDXNode node2) {
		throwOnInvalidChildCategories();
		// throwInternalError is expected to stop execution here; if it returned, the null nodes
		// would reach the checks below.
		if (node1 == null || node2 == null) {
			throwInternalError(NODE1_NULL_OR_NODE2_NULL);
		}
		boolean result =
			((AbstractMDXSet) getChild(0)).isProjectedDescendant(node1)
				&& ((AbstractMDXSet) getChild(0)).isProjectedDescendant(node2);
		// The same node always intersects itself, so the recursion is skipped for it.
		if (result && node1 == node2) {
			return true;
		} else if (result) {
			return ((AbstractMDXSet) getChild(0)).areIntersectingProjDescendants(
				node1,
				node2);
		} else {
			return false;
		}
	}

	public boolean areIntersecProjDescForTwoIntersercChildren(
		final AbstractMDXNode node1,
		final AbstractMDXNode node2) {
		throwOnInvalidChildCategories();
		if (node1 == null || node2 == null) {
			throwInternalError(NODE1_NULL_OR_NODE2_NULL);
		}
		boolean result = isProjectedDescendant(node1) && isProjectedDescendant(node2);
		if (result && node1 == node2) {
			return true;
		} else if (result) {
			// Only a child that projects both nodes can make them intersect; child 0 is tried
			// first, and if neither child projects both, result stays true from the check above.
			if (((AbstractMDXSet) getChild(0)).isProjectedDescendant(node1)
				&& ((AbstractMDXSet) getChild(0)).isProjectedDescendant(node2)) {
				result =
					((AbstractMDXSet) getChild(0)).areIntersectingProjDescendants(
						node1,
						node2);
			} else if (((AbstractMDXSet) getChild(1)).isProjectedDescendant(node1)
				&& ((AbstractMDXSet) getChild(1)).isProjectedDescendant(node2)) {
				result =
					((AbstractMDXSet) getChild(1)).areIntersectingProjDescendants(
						node1,
						node2);
			}
		}
		return result;
	}

	protected boolean areIntersecProjDescForNonIntersercChildren(
		final AbstractMDXNode node1,
		final AbstractMDXNode node2) {
		throwOnInvalidChildCategories();
		if (node1 == null || node2 == null) {
			throwInternalError(NODE1_NULL_OR_NODE2_NULL);
		}
		boolean result = isProjectedDescendant(node1) && isProjectedDescendant(node2);
		if (result && node1 == node2) {
			return true;
		} else if (result) {
			result = false;
			int i = 0;
			// Stops at the first child that reports an intersection; children are cast to
			// AbstractMDXSet without a category check.
			while (i < getChildren().length && !result) {
				result =
					((AbstractMDXSet) getChild(i)).areIntersectingProjDescendants(
						node1,
						node2);
				i++;
			}
			return result;
		}
		return result;
	}

	public int getCachingId() {
		int cachingId = 0;
		// 0 is returned when no caching id has been stored.
		if (getPropertyValue(PROPERTY_CACHING_ID) != null) {
			cachingId = (Integer) getPropertyValue(PROPERTY_CACHING_ID);
		}
		return cachingId;
	}

	public boolean isCrossJoinToTupleApplicable() {
		return true;
	}

	public boolean isRaggedCompensation() {
		boolean isUnProcessed =
			getRaggedNLevelProperty().equals(UNPROCESSED_RAGGED);
		boolean isProcessed = getRaggedNLevelProperty().equals(PROCESSED_RAGGED);
		boolean isNA =
			getRaggedNLevelProperty().equals(COMPENSATION_NA_FOR_RAGGED);
		// As with unbalanced, any value other than the three known ragged states counts as ragged
		// compensation.
		return !isUnProcessed && !isProcessed && !isNA;
	}

	public void setRefDataItemProperty(String refDataItemName) {
		setPropertyValue("refDataItem", refDataItemName);
	}

	public String getRefDataItemProperty() {
		return (String) getPropertyValue("refDataItem");
	}

	public void setSLOrMDFOnHigherlevelProperty(Boolean value) {
		setPropertyValue(PROPERTY_SL_OR_MDF_ON_HIGHERLEVEL, value);
	}

	@Override
	public boolean slicerOrMDFOnHigherlevelOnly() {
		Boolean booleanProperty =
			getBooleanPropertyValue(PROPERTY_SL_OR_MDF_ON_HIGHERLEVEL);
		boolean slOrMDFOnHigherlevel =
			booleanProperty != null && booleanProperty.equals(Boolean.TRUE);
		// A true flag on this node decides at once; otherwise every child must report true, and a
		// node with no children keeps false.
		if (!slOrMDFOnHigherlevel) {
			throwOnInvalidChildCategories();
			AbstractMDXNode child;
			Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
			while (childIterator.hasNext()) {
				child = (AbstractMDXNode) childIterator.next();
				slOrMDFOnHigherlevel = child.slicerOrMDFOnHigherlevelOnly();
				if (!slOrMDFOnHigherlevel) {
					return false;
				}
			}
		}
		return slOrMDFOnHigherlevel;
	}

	public List<MDXCalculatedMemberReference> getProjectedCalculatedMembers() {
		List<MDXCalculatedMemberReference> calcMembers =
			new ArrayList<MDXCalculatedMemberReference>();
		appendProjectedCalculatedMembers(calcMembers);
		return calcMembers;
	}

	protected void appendProjectedCalculatedMembers(
		List<MDXCalculatedMemberReference> calcMembers) {
		// no calculated members by default, calcMembers is left unchanged
		return;
	}

	/**
	 * Indicate if the AbstractMDXSet is hierarchy normalization applicable or not
	 * 
	 * @return true if hierarchy normalization is applicable, false otherwise.
	 */
	public boolean isHierarchyNomalization() {
		Object value = getPropertyValue(PROPERTY_IS_HIERARCHY_NORMALIZATION);
		if (value != null && value.equals(Boolean.TRUE)) {
			return true;
		}
		return false;
	}

	/*
	 * Set the propery for the Hierarchy normalization.
	 */
	public void setHierarchyNomalization(boolean value) {
		// False removes the property instead of storing FALSE, and the getter treats a missing
		// property as false.
		if (value) {
			setPropertyValue(PROPERTY_IS_HIERARCHY_NORMALIZATION, Boolean.TRUE);
		} else {
			removeProperty(PROPERTY_IS_HIERARCHY_NORMALIZATION);
		}
	}

	/**
	 * Get the first AbstractOLAPColumn associated with CogMDXSet  
	 * in PROPERTY_ABSTRACT_OLAP_COLUMN_LIST. If isn't present, 
	 * return null.
	 * 
	 * @return the first AbstractOLAPColumn instance in PROPERTY_ABSTRACT_OLAP_COLUMN_LIST
	 * if PROPERTY_ABSTRACT_OLAP_COLUMN_LIST exists, otherwise return null.
	 */
	@SuppressWarnings("unchecked")
	public AbstractOLAPColumn getFirstAbstractOLAPColumn() {
		if (getPropertyValue(PROPERTY_ABSTRACT_OLAP_COLUMN_LIST) == null) {
			return null;
		}
		// Assumes that a stored list is never empty; an empty list would make get(0) throw.
		return ((List<AbstractOLAPColumn>) getPropertyValue(
			PROPERTY_ABSTRACT_OLAP_COLUMN_LIST)).get(0);
	}

	/**
	 * Get the instance of List<AbstractOLAPColumn> associated with this CogMDXSet
	 * in PROPERTY_ABSTRACT_OLAP_COLUMN_LIST
	 * 
	 * @return instance of List<AbstractOLAPColumn> stored in PROPERTY_ABSTRACT_OLAP_COLUMN_LIST
	 */
	@SuppressWarnings("unchecked")
	public List<AbstractOLAPColumn> getAbstractOLAPColumnList() {
		return (List<AbstractOLAPColumn>) getPropertyValue(
			PROPERTY_ABSTRACT_OLAP_COLUMN_LIST);
	}

	/**
	 * Set a List<AbstractOLAPColumn> instance into PROPERTY_ABSTRACT_OLAP_COLUMN_LIST
	 */
	public void setAbstractOLAPColumnList(List<AbstractOLAPColumn> abstractOLAPColumnList) {

		// The list may only be replaced on sets of category 1057 or 1037; anything else is an
		// internal error.
		int[] validTypes = { 1057, 1037 };
		if (!isOfCategories(validTypes)) {
			throw new OLAPEdgeMappingException(
				XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
				"!OLAPNodeTypeEnum.MDX_GENERATE");
		}
		// A null list removes the property, so the getters then return null rather than an empty
		// list.
		if (abstractOLAPColumnList == null) {
			removeProperty(PROPERTY_ABSTRACT_OLAP_COLUMN_LIST);
			return;
		}
		setPropertyValue(PROPERTY_ABSTRACT_OLAP_COLUMN_LIST, abstractOLAPColumnList);
	}

	/**
	 * Set a AbstractOLAPColumns instance into PROPERTY_ABSTRACT_OLAP_COLUMN_LIST
	 */
	public void setAbstractOLAPColumn(AbstractOLAPColumn abstractOLAPColumn) {
		int[] validTypes = { 1027, 1030 };
		// Default-member sets may hold columns even when they are not of category 1027 or 1030.
		if (!isOfCategories(validTypes)
			&& !BuildXOLAPEdgeMappingUtilities.isDefaultMemberSet(this)) {
			throw new OLAPEdgeMappingException(
				XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
				"!this.isOfTypes(validTypes)1");
		}
		// A null column is silently ignored and leaves the list unchanged.
		if (abstractOLAPColumn != null) {
			List<AbstractOLAPColumn> abstractOLAPColumnList =
				getAbstractOLAPColumnList();
			// The list is created on the first add and then grown in place, so every holder of the
			// returned list sees later additions.
			if (abstractOLAPColumnList == null) {
				abstractOLAPColumnList = new ArrayList<AbstractOLAPColumn>();
			}
			abstractOLAPColumnList.add(abstractOLAPColumn);
			setPropertyValue(
				PROPERTY_ABSTRACT_OLAP_COLUMN_LIST,
				abstractOLAPColumnList);
		}
	}

	/**
	 * Gete a instance of List<AbstractOLAPRows> associated with this CogMDXSet
	 * in PROPERTY_ABSTRACT_OLAP_ROW_LIST
	 * 
	 * @return instance of List<AbstractOLAPRow> stored in PROPERTY_ABSTRACT_OLAP_ROW_LIST
	 */
	@SuppressWarnings("unchecked")
	public List<AbstractOLAPRow> getAbstractOLAPRowList() {
		return (List<AbstractOLAPRow>) getPropertyValue(PROPERTY_ABSTRACT_OLAP_ROW_LIST);
	}

	/**
	 * Set a AbstractOLAPRows instance into PROPERTY_ABSTRACT_OLAP_ROW_LIST
	 */
	public void setAbstractOLAPRow(AbstractOLAPRow abstractOLAPRow) {

		int[] validTypes = { 1027, 1030 };
		if (!isOfCategories(validTypes)
			&& !BuildXOLAPEdgeMappingUtilities.isDefaultMemberSet(this)) {
			throw new OLAPEdgeMappingException(
				XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
				"!this.isOfTypes(validTypes)2");
		}
		// A null row is ignored, and the row list is created on the first add just like the column
		// list.
		if (abstractOLAPRow != null) {
			List<AbstractOLAPRow> abstractOLAPRowList = getAbstractOLAPRowList();
			if (abstractOLAPRowList == null) {
				abstractOLAPRowList = new ArrayList<AbstractOLAPRow>();
			}
			abstractOLAPRowList.add(abstractOLAPRow);
			setPropertyValue(PROPERTY_ABSTRACT_OLAP_ROW_LIST, abstractOLAPRowList);
		}
	}

	/**
	 * Return Boolean true if GenerateContex is needed for AbstractMDXSet. Return
	 * false if GenerateContext is not required for this AbstractMDXSet. 
	 * 
	 * @return Return Boolean true if GenerateContex is needed.
	 */
	public Boolean isGenerateContextRequired() {
		// The reference comparison with Boolean.TRUE works because the setter only ever stores
		// that constant; a false value is removed instead.
		return getPropertyValue(PROPERTY_IS_GENERATE_CONTEXT_REQUIRED) == Boolean.TRUE;
	}

	/**
	 * Set the propery for the GenerateContext added flag.
	 */
	public void setGenerateContextIsRequired(boolean value) {
		// False removes the flag, so the reference check in isGenerateContextRequired sees null.
		if (value) {
			setPropertyValue(PROPERTY_IS_GENERATE_CONTEXT_REQUIRED, Boolean.TRUE);
		} else {
			removeProperty(PROPERTY_IS_GENERATE_CONTEXT_REQUIRED);
		}
	}

	public boolean isProjectedByUnbCompSet() {
		// The second child of the nearest category-1113 ancestor is the set that decides
		// compensation; a node with no such ancestor is not covered.
		TNodeUnbCompensation tNode =
			(TNodeUnbCompensation) getAncestorOfCategory(OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION);
		if (tNode == null) {
			return false;
		}
		AbstractMDXSet tNodeSecondChild =
			(AbstractMDXSet) tNode.getChild(1);
		return tNodeSecondChild.isProjectedDescendant(this);
	}

	private static final int[] SET_OPERATORS_WITH_SINGLE_SET_ARGUMENT =
		{ OLAPNodeTypeEnum.MDX_ADDCALCULATEDMEMBERS,
			OLAPNodeTypeEnum.MDX_EXISTS,
			OLAPNodeTypeEnum.MDX_EXTRACT,
			OLAPNodeTypeEnum.MDX_FILTER,
			OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION,
			OLAPNodeTypeEnum.MDX_ORDER,
			OLAPNodeTypeEnum.MDX_SUBSET,
			OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION };

	private static boolean
		isSetOperatorWithSingleSetArgument(AbstractMDXSet abstractMDXSet) {
		return abstractMDXSet.isOfCategories(SET_OPERATORS_WITH_SINGLE_SET_ARGUMENT);
	}

	public static AbstractMDXSet getUnderlyingNonSetOperatorWithSingleSetArgument(
		AbstractMDXSet abstractMDXSet) {
		// Walks down through child 0 while the node is a single-argument set operator; for
		// example, two such wrappers around a set give back that inner set.
		while (isSetOperatorWithSingleSetArgument(abstractMDXSet)) {
			abstractMDXSet = (AbstractMDXSet) abstractMDXSet.getChild(0);
		}
		return abstractMDXSet;
	}

	public void updateSummaryDetailExpressions() {
		IXQEQueryNode[] curREportSummaryNodes =
			getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY, true);
		for (IXQEQueryNode curREportSummaryNode : curREportSummaryNodes) {
			CogMDXReportSummary reportSummary =
				(CogMDXReportSummary) curREportSummaryNode;
			AbstractMDXSet detailExpr =
				(AbstractMDXSet) reportSummary.getDetailExpr();
			if (detailExpr != null) {
				int[] groupTypes = new int[] { OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST };
				if (!detailExpr.isOfTypes(groupTypes)) {
					detailExpr.throwInternalError("detailExpr.getType()?");
				}
				// When the detail expression is not a sibling of the summary, the summary is bound
				// to the sibling group that has the same refDataItem name, and the first match
				// wins.
				if (detailExpr.getParent() != reportSummary.getParent()) {
					// Find the corresponding detail expr
					IXQEQueryNode[] curNodes =
						reportSummary.getParent().getChildren();
					for (IXQEQueryNode curNode2 : curNodes) {
						if (curNode2 != reportSummary
							&& curNode2.isOfTypes(groupTypes)) {
							AbstractMDXSet siblingGroup = (AbstractMDXSet) curNode2;
							// getRefDataItemProperty on the sibling group must not be null here,
							// or the equals call throws.
							if (siblingGroup.getRefDataItemProperty().equals(
								detailExpr.getRefDataItemProperty())) {
								reportSummary.bindSummaryToDetailExpr(siblingGroup);
								break;
							}
						}
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public SortedMap<Integer, List<Integer>> getDataItemIndexesProjectingSameSet() {
		return (SortedMap<Integer, List<Integer>>) getPropertyValue(PROP_DATA_ITEM_INDEXES_PROJECTING_SAME_SET);
	}

	public void setDataItemIndexesProjectingSameSet(SortedMap<Integer, List<Integer>> value) {
		// An empty map is removed instead of stored, so the getter returns null rather than an
		// empty map.
		if (value == null || value.isEmpty()) {
			removeProperty(PROP_DATA_ITEM_INDEXES_PROJECTING_SAME_SET);
		}
		else setPropertyValue(	PROP_DATA_ITEM_INDEXES_PROJECTING_SAME_SET, value);
	}

	public void appendDataItemIndexProjectingSameSet(int rowsetId, int aDataItemIndex) {
		// The map is created lazily, and a new rowset key gets an empty list before the index is
		// added to it.
		SortedMap<Integer, List<Integer>> dataitemIndixesProjectingSameSet = getDataItemIndexesProjectingSameSet();
		if (dataitemIndixesProjectingSameSet == null) {
			dataitemIndixesProjectingSameSet = new TreeMap<Integer, List<Integer>>();
		}
		List<Integer> values = dataitemIndixesProjectingSameSet.get(rowsetId);
		if (values == null) {
			values = new ArrayList<Integer>();
			dataitemIndixesProjectingSameSet.put(rowsetId, values);
		}
		// Duplicate indexes are dropped, so each rowset's list holds each data item index once, in
		// the order first added.
		if (values.contains(aDataItemIndex)) return;
		values.add(aDataItemIndex);
		setDataItemIndexesProjectingSameSet(dataitemIndixesProjectingSameSet);
	}

	public void
		appendDataItemIndexProjectingSameSet(Map<Integer, List<Integer>> aDataItemIndexes) {
		// Every pair is merged through the single-entry overload, so duplicates are filtered here
		// as well.
		if (aDataItemIndexes != null && !aDataItemIndexes.isEmpty()) {
			for (Map.Entry<Integer, List<Integer>> diEntry : aDataItemIndexes.entrySet()) {
				List<Integer> values = diEntry.getValue();
				for (Integer value : values)
					appendDataItemIndexProjectingSameSet(diEntry.getKey(), value);
			}
		}
	}

	public RSAPIEdgeRowset getRSAPIEdgeRowset() {
		RSAPIEdgeRowset projRowset = null;
		// Both categories are checked in turn, so if a node were both, the nest result would win;
		// a node that is neither returns null.
		if (isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)) {
			projRowset = ((CogMDXGroup) this).getRSAPIEdgeRowset();
		}
		if (isOfCategory(OLAPNodeTypeEnum.COGMDX_NEST)) {
			projRowset = ((CogMDXNest) this).getRSAPIEdgeRowset();
		}
		return projRowset;
	}

	public RSAPIDataItem getFirstRSAPIDataItem() {
		RSAPIDataItem projDataItem = null;
		// Same order as for the rowset: the nest result overrides the group result, and null is
		// returned otherwise.
		if (isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)) {
			projDataItem = ((CogMDXGroup) this).getFirstRSAPIDataItem();
		}
		if (isOfCategory(OLAPNodeTypeEnum.COGMDX_NEST)) {
			projDataItem = ((CogMDXNest) this).getFirstRSAPIDataItem();
		}
		return projDataItem;
	}

	public void setContextNames(String[] context) {
		// A null or empty array removes the property, so getContextNames returns null rather than
		// an empty array.
		if (context != null && context.length > 0)
			setPropertyValue(PROP_CONTEXT_DATAITEMS, context);
		else removeProperty(PROP_CONTEXT_DATAITEMS);
	}

	public String[] getContextNames() {
		return (String[]) getPropertyValue(PROP_CONTEXT_DATAITEMS);
	}

	/**
	 * The hierarchies of the sets this set projects: those of the set itself, unless a set that
	 * passes on the projection of its first child (such as MDXSubset) says otherwise.
	 */
	public MDXHierInfo getHierarchyInfoForProjectedSets() {
		return getHierarchyInfo();
	}
}
