/*
 * Wraps a single child set and answers nearly every set question by casting getChild(0) to
 * AbstractMDXSet and forwarding the call, so those results always reflect the child. Most
 * overrides first call throwOnInvalidChildCategories. The overrides for context dependence, empty
 * sets, ragged-unbalanced compensation, intersecting descendants and appending calculated members
 * forward without that check. A few answers come from this class itself: its type and category,
 * the fixed true for isNotReplaceableWithHierarchize and isTransformationNode, and counting itself
 * as its own projected descendant.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.Collection;
import java.util.List;

/**
 * XQE Node used for virtual represention of a MDX node. 
 * This node represents all sets and must have exactly one child node.  
 * In this case it represents a node that could have type:
 * @see MDXSet
 * @see MDXCrossjoin
 * @see MDXExcept
 * @see MDXDistinct
 * @see MDXIntersect
 * @see MDXMembers
 * @see MDXTopBottomFunction
 * @see MDXAncestor
 * @see MDXCousin
 * @see MDXChildren
 * @see MDXParallelPeriod
 * @see MDXOpeningClosingPeriod
 * @see MDXSiblings
 * @see MDXDescendants
 * @see MDXFilter
 * @see MDXOrder
 * @see MDXNull
 * @see CogMDXDetailFilter
 * @see CogMDXAggregate
 * @see CogMDXNest
 * @see CogMDXEmptySet
 */
public abstract class TNodeAbstractMDXSet extends AbstractMDXSet {  

  @Override
  public int getType() {return OLAPNodeTypeEnum.TNODE_ABSTRACT_MDX_SET;}

  /**
   * Matches its own category before asking the superclass, so a subclass is reported as
   * TNODE_ABSTRACT_MDX_SET and also as every category the superclass accepts.
   */
  @Override
  public boolean isOfCategory(int category) {
    if (category == OLAPNodeTypeEnum.TNODE_ABSTRACT_MDX_SET) { return true; }
    return super.isOfCategory(category);
  }

  @Override
  public int isValidPlannedQuery() {
    int status = getId();
    return status;
  }
  /**
   * Hierarchy information is taken unchanged from the child; the wrapper adds no hierarchies of
   * its own.
   */
  @Override
  public MDXHierInfo getHierarchyInfo() {
    throwOnInvalidChildCategories();
    return ((AbstractMDXSet)getChild(0)).getHierarchyInfo();
  }

  @Override
  protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
    throwOnInvalidChildCategories();
    return ((AbstractMDXSet)getChild(0)).getLevelInfo(hierarchy);
  }
  
  @Override
  protected boolean isContextDependent(AbstractMDXNode contextBoundary) {
    return ((AbstractMDXSet)getChild(0)).isContextDependent(contextBoundary);
  }

  @Override
  protected boolean isContextDependent(IHierarchy hierarchy, AbstractMDXNode contextBoundary) {
    return ((AbstractMDXSet)getChild(0)).isContextDependent(hierarchy, contextBoundary);
  }
  
  @Override
  public boolean projectsCalculatedMember() {
    throwOnInvalidChildCategories();
    return ((AbstractMDXSet)getChild(0)).projectsCalculatedMember();
  }

  @Override
  public boolean projectsNonCalculatedMember() {
    throwOnInvalidChildCategories();
    return ((AbstractMDXSet)getChild(0)).projectsNonCalculatedMember();
  }

  @Override
  public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(
      boolean ignoreCalculatedMembers) {
    throwOnInvalidChildCategories();
    // The caller's flag is passed on to the child.
    return ((AbstractMDXSet)getChild(0)
        ).projectsOnlyAscendantsOrDescendantsOfCurrentMember(ignoreCalculatedMembers);
  }

  /**
   * Forwards without calling throwOnInvalidChildCategories, and passes all three flags to the
   * child unchanged.
   */
  @Override
  public boolean couldResolveToEmptySet(boolean ignoreTags, 
      boolean ignoreRaggedUnbalanced,
      boolean ignoreNonEmpty) {
    return ((AbstractMDXSet)getChild(0)).couldResolveToEmptySet(
        ignoreTags, ignoreRaggedUnbalanced, ignoreNonEmpty);
  }
  
  @Override
  public boolean isFilteringOperator(
      boolean includeMDXIntersectAndMDXExcept) {
    throwOnInvalidChildCategories();
    // The caller's flag is passed on to the child.
    return ((AbstractMDXSet)getChild(0)).isFilteringOperator(includeMDXIntersectAndMDXExcept);
  }
  
  /**
   * Constant answer that does not consult the child, unlike the delegating overrides around it.
   */
  @Override
  public boolean isNotReplaceableWithHierarchize() {return true;}
  
  @Override
  public boolean isTransformationNode() {return true;}

  /**
   * The identity check comes before validation, so asking about this node itself returns true even
   * when the child is invalid.
   */
  @Override
  public boolean isProjectedDescendant(AbstractMDXNode node) {
    if (node == this) { return true; }
    throwOnInvalidChildCategories();
    return ((AbstractMDXSet)getChild(0)).isProjectedDescendant(node);
  }

  @Override
  public void isProjectedDescendant(Collection<IXQEQueryNode> nodes,
      Collection<IXQEQueryNode> returnNodes) {
    // Both collections are changed in place: this node moves from nodes to returnNodes, and nodes
    // keeps only the entries still unresolved.
    if (nodes.contains(this)) {
      returnNodes.add(this);
      nodes.remove(this);
    }
    // The child is searched only while entries remain. When this node was the only one asked
    // about, the child is neither validated nor visited.
    if (nodes.size() > 0) {
      throwOnInvalidChildCategories();
      ((AbstractMDXNode)getChild(0)).isProjectedDescendant(nodes, returnNodes);
    }
  }

  @Override
  public boolean projectsDuplicates() {
    throwOnInvalidChildCategories();
    return ((AbstractMDXSet)getChild(0)).projectsDuplicates();
  }

  @Override
  public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy) {
    throwOnInvalidChildCategories();
    return ((AbstractMDXSet)getChild(0)).projectsOnlyExplicitMembers(hierarchy);
  }

  @Override
  public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy) {
    throwOnInvalidChildCategories();
    return ((AbstractMDXSet)getChild(0)).projectsOnlyCalculatedMembers(hierarchy);
  }

  @Override
  public boolean isRaggedUnbalancedCompensationApplicable() {
    return ((AbstractMDXSet)getChild(0)).isRaggedUnbalancedCompensationApplicable();
  }

  /**
   * Limits the intersection test to descendants of the first child, using the inherited helper.
   */
  @Override
  public boolean areIntersectingProjDescendants(AbstractMDXNode node1, AbstractMDXNode node2) {
    return areIntersectingProjDescendantsOfFirstChild(node1, node2);
  }

  @Override
  public boolean isHierarchized() {
    throwOnInvalidChildCategories();
    return ((AbstractMDXSet)getChild(0)).isHierarchized();
  }

  @Override
  public boolean projectsAtMostOneTuple() {
    throwOnInvalidChildCategories();
    // The branch returns exactly the child's answer, so it has the same effect as returning the
    // child's result directly.
    if (((AbstractMDXSet)getChild(0)).projectsAtMostOneTuple()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * The child appends its projected calculated-member references to the caller's list; this node
   * adds none of its own.
   */
  @Override
  protected void appendProjectedCalculatedMembers(
      List<MDXCalculatedMemberReference> calcMembers) {
    ((AbstractMDXSet)getChild(0)).appendProjectedCalculatedMembers(calcMembers);
  }
}
