/*
 * Rewrites a base level node into an MDXLevels node when its level belongs to a parent-child
 * hierarchy. passesNodeCondition admits the node, and apply rebuilds it. Both read the hierarchy
 * from getProjectedHierarchy(0). apply binds a new base hierarchy to that hierarchy, pairs it with
 * the level's numeric index, and swaps the result in where the original node was.
 */
package com.norbevia.xqe.transformation.olap.finalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXLevel;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.MDXLevels;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * This transformation replaces a AbstractMDXLevel with a MDXLevels when the level is
 * a parent-child level.
 * 
 *
 */
public class ReplaceAbstractMDXLevelForParentChild extends Transformation
{
  /**
   * Construct the transformation
   */
  public ReplaceAbstractMDXLevelForParentChild()
  {
    mName = "Replace BaseLevel for parent-child.";
    mPassNumbers = new int[]{46};
    mTypes = new int[]{OLAPNodeTypeEnum.MDX_BASE_LEVEL};
    
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    final IXQENodeFactory nodeFactory = environment.getNodeFactory();
    
    AbstractMDXLevel abstractMDXLevel = (AbstractMDXLevel) node;
    // Index 0 of the projected hierarchies is used here and in passesNodeCondition, so changing
    // one without the other would bind a different hierarchy from the one that was tested.
    IHierarchy hierarchy = abstractMDXLevel.getHierarchyInfo().
      getProjectedHierarchy(0);
    
    MDXLevels mdxLevels = (MDXLevels) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_LEVELS);
    
    BaseHierarchy baseHierarchy = (BaseHierarchy) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_HIERARCHY);
    
    baseHierarchy.bind(hierarchy);
    
    // The bound hierarchy is added as the first child and the level index as the second, so the
    // order of these two addChild calls matters.
    mdxLevels.addChild(baseHierarchy);
    
    // The level is identified by its index in the hierarchy
    MDXNumericConstant atLevel = MDXBuilder.buildMDXNumericConstant(nodeFactory, abstractMDXLevel.getLevel().getIndex());
    
    mdxLevels.addChild(atLevel);
    
    // The new MDXLevels node takes the position the original level held among its parent's
    // children.
    abstractMDXLevel.getParent().exchangeChildNode(abstractMDXLevel, mdxLevels);
  }
  
  /**
   * The node condition passes if the node belongs to a parent-child hierarchy and if
   * it is not already a MDXLevels node.
   * {@inheritDoc}
   */
  @Override 
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    final XQETrace trace = environment.getTrace();
    
    AbstractMDXLevel abstractMDXLevel = (AbstractMDXLevel) node;
    IHierarchy hierarchy = abstractMDXLevel.getHierarchyInfo().
      getProjectedHierarchy(0);
    
    // Both tests must hold. For example, a parent-child level already typed MDX_LEVELS fails the
    // second test and is left unchanged, so the rewrite is not repeated on its own output.
    if(hierarchy.isParentChild() &&
       abstractMDXLevel.getType() != OLAPNodeTypeEnum.MDX_LEVELS)
    {
      traceNodeCondition(true, "The AbstractMDXLevel parent-child node is not a MDXLevels node.",  trace);
      return true;
    }
    else
    {
      traceNodeCondition(false, "The AbstractMDXLevel node either does not belong to a parent-child hierarchy or is already a MDXLevels node.",  trace);
      return false;
    }
  }
}
