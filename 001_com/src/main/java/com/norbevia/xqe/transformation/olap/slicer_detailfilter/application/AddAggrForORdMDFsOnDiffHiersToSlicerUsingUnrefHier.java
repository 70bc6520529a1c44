/*
 * Turns an OR of member detail filters on different hierarchies into a calculated member on the
 * query's DimensionLine, built on the query's unreferenced hierarchy. passesNodeCondition checks
 * flags on the target node first: "AggregationRequired" must be set and not FALSE, and
 * "AggregationApplied" must not be TRUE. It then requires that no slicer nodes remain, that every
 * single-hierarchy MDF node has had aggregation applied, and that the DimensionLine offers no
 * single-hierarchy summary that could do the aggregation. apply builds an aggregate summary of the
 * OR condition and wraps it in a calculated member with the cube calc solve order. It appends that
 * member to the DimensionLine tuple and sets the node's "AggregationApplied" flag, so the
 * condition fails on later passes.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXOr;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AddAggrForORdMDFsOnDiffHiersToSlicerUsingUnrefHier
  extends Transformation
{

  public AddAggrForORdMDFsOnDiffHiersToSlicerUsingUnrefHier()
  {
    mName = "Add Aggregation For ORd Member Detail Filters On Different Hierarchies To " +
            "Slicer Using Unreferenced Hierarchy";
    // Registers the transformation for pass 18 only; the next line limits its targets to a single
    // node type.
    mPassNumbers = new int[]{ 18 };
    mTypes = new int[]{ OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS };
  }

  /**
   * Returns true only when every check below passes, tracing the reason for each false result. A
   * missing MDXQuery ancestor is reported as an internal error. A missing unreferenced hierarchy
   * throws XQEOlapUnsupportedQueryException instead of returning false.
   */
  @Override
  public boolean passesNodeCondition(
    IXQEQueryNode node, 
    PlanningEnvironment env)
  {
    XQETrace trace = env.getTrace();

    //Check the Node is required to be transformed.
    if (node.getPropertyValue("AggregationRequired") == null)
    {
      // A null flag is tested apart from FALSE so the trace can say the node is not yet flagged,
      // rather than that it needs no aggregation.
      traceNodeCondition(
        false, 
        "The target TNodeORdMDFsOnDiffHiers node " + 
        "has not yet been flagged as necessitating aggregation in the query.", 
        trace);
      return false;
    }
    
    if (node.getPropertyValue("AggregationRequired") == Boolean.FALSE)
    {
      traceNodeCondition(
        false, 
        "The query does not require aggregation for the target " + 
        "TNodeORdMDFsOnDiffHiers node.", 
        trace);
      return false;
    }
    
    // apply sets this flag to TRUE as its last tree change, so this check keeps a node from being
    // aggregated twice.
    if (node.getPropertyValue("AggregationApplied") == Boolean.TRUE)
    {
      traceNodeCondition(
        false,
        "Aggregation has already been applied for the target " +
        "TNodeORdMDFsOnDiffHiers node.",
        trace);
      return false;
    }
    
    //Child category validation for TNodeORdMDFsOnDiffHiers node.
    if (node.validateChildCategories() == false)
    {
      traceNodeCondition(
        false,
        "The child categories of the target " + 
        "TNodeORdMDFsOnDiffHiers node are invalid.",
        trace);
      return false;
    }
    
    // The MDXQuery ancestor is the scope of every descendant search and of the DimensionLine
    // lookup below.
    MDXQuery query = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    if (query == null)
    {
      node.throwInternalError("Internal Error.");
    }
    
    //Make sure all the slicer nodes have been processed.
    int[] nodeTypes = new int[]
    {
      OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY,
      OLAPNodeTypeEnum.TNODE_SLICER_ON_REFERENCED_HIERARCHY,
      OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY
    };

    // All TNodeSlicer nodes have to have been processed first.
    IXQEQueryNode[] sicerNodes = query.getDescendantsOfTypes(nodeTypes, false);
    // Any remaining slicer node of the three types blocks this transformation; in the companion
    // slicer transformation, apply detaches its node, so these disappear as they are processed.
    if (sicerNodes.length > 0)
    {
      traceNodeCondition(
        false,
        "There are TNodeSlicer nodes in the query " +
        "that must be processed before this transformation can be applied.",
        trace);
      return false;
    }
    
    nodeTypes    = new int[]
    {
      OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY, 
      OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY
    };
    //Make sure aggregation has been applied for all the MDF nodes.
    
    IXQEQueryNode[] mdfNodes = query.getDescendantsOfTypes(nodeTypes, false);
    // Every MDF node of types 1093 and 1094 whose aggregation flag is not explicitly FALSE keeps
    // this transformation waiting. The second operand reads flags from the MDF node being looped
    // over.
    for (int i = 0; i < mdfNodes.length; i++)
    {
      // For example, Required null with Applied null blocks; Required TRUE with Applied TRUE
      // passes; Required FALSE passes whatever Applied holds.
      if (
          (mdfNodes[i].getPropertyValue("AggregationRequired") != Boolean.FALSE)
          &&
          !(
            (mdfNodes[i].getPropertyValue("AggregationRequired") == Boolean.TRUE)
            &&
            (mdfNodes[i].getPropertyValue("AggregationApplied") == Boolean.TRUE)
           ) 
         )
      {
        traceNodeCondition(
          false,
          "There is a TNodeMDFOnSingle(Unref)Hierarchy node in this query " + 
          "for which aggregation has not yet been applied.",
          trace);
        return false;
      }
    }
    
    // The DimensionLine matters only when it holds something other than one empty tuple; with no
    // line, no children or an empty tuple, control goes straight to the unreferenced hierarchy
    // test.
    MDXDimensionLine dimLine = query.getDimensionLine();
    //Check whether the DimensionLine already projects one of the hierarchies 
    //  filtered by the target node.
    if (dimLine != null
        &&
        dimLine.getNumberChildren() > 0
        &&
        //If DimensionLine contains only an empty tuple then this transformation can be applied.
        !(
          dimLine.getNumberChildren() == 1
          &&
          dimLine.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE)
          &&
          dimLine.getChild(0).getNumberChildren() == 0
         ) 
        )
    {
      // Assumes child 0 of the DimensionLine is an MDXTuple; the cast fails for any other child
      // type.
      MDXHierInfo dimLineHierInfo = ((MDXTuple)dimLine.getChild(0)).getHierarchyInfo();
      // Child 0 of the target node is the OR condition, and its flattened operands each filter one
      // hierarchy.
      MDXOr dfORCondition = (MDXOr)node.getChild(0);
      //Check the form of the Or condition.
      //A list of hierarchies filtered by the Or members of the TNodeORdMDFsOnDiffHiers node.
      AbstractMDXBooleanExpression[] orConditionOperands = dfORCondition.getAssociativeOperands(false);
      List<IHierarchy> filteredHierarchies = new ArrayList<IHierarchy>();
      // Each operand must be an IN node whose child 1 is the filter set. The first projected
      // hierarchy of that set is collected, so an OR of three IN predicates yields three
      // hierarchies, duplicates included.
      for (int i = 0; i < orConditionOperands.length; i++)
      {
        //Check the type and the child categories of each operand.
        if (! (
                (orConditionOperands[i].getType() == OLAPNodeTypeEnum.COGMDX_IN) 
                &&
                (orConditionOperands[i].validateChildCategories() == true)
              )
           )
        {
          throw new XQERuntimeException();
        }
        AbstractMDXSet filterSet = 
          (AbstractMDXSet)orConditionOperands[i].getChild(1);
        MDXHierInfo hierInfo = filterSet.getHierarchyInfo();
        filteredHierarchies.add(hierInfo.getProjectedHierarchy(0));
      }
      
      // The loop stops at the first filtered hierarchy that the DimensionLine tuple also projects;
      // in that case the summary test below is skipped.
      boolean dimLineProjectsFilteredHierarchy = false;
      for (Iterator<IHierarchy> i = filteredHierarchies.iterator();
           dimLineProjectsFilteredHierarchy == false && i.hasNext();)
      {
        IHierarchy projectedHierarchy = i.next();
        if (dimLineHierInfo.projectsHierarchy(projectedHierarchy) == true)
        {
          dimLineProjectsFilteredHierarchy = true; 
        }
      }
      // When the DimensionLine projects none of the filtered hierarchies, the first member of its
      // tuple must hold exactly one summary function, whose set is inspected.
      if (dimLineProjectsFilteredHierarchy == false)
      {
        MDXTuple dimLineTuple = (MDXTuple)dimLine.getChild(0);
        dimLineTuple.throwOnInvalidChildCategories();
        AbstractMDXMember dimLineMember =(AbstractMDXMember)dimLineTuple.getChild(0);
        List<AbstractMDXNode> slicerSummaries = 
          dimLineMember.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION, true, true, true, false, false);
        if (slicerSummaries.size() != 1)
        {
          dimLineMember.throwInternalError("The DimensionLine contains more than one summary.");
        }
        MDXSummaryFunction slicerSummary =(MDXSummaryFunction)slicerSummaries.iterator().next();
        AbstractMDXSet slicerSummarySet = (AbstractMDXSet)slicerSummary.getChild(0);
        MDXHierInfo slicerSummaryHierInfo = slicerSummarySet.getHierarchyInfo();
        // A summary over a set projecting exactly one hierarchy lets the slicer-hierarchy variant
        // aggregate these members, so this transformation declines; with two or more hierarchies
        // it goes on.
        if (slicerSummaryHierInfo.getNumProjectedHierarchies() == 1)
        {
          traceNodeCondition(
            false,
            "The DimensionLine projects a single hierarchy that can be used to aggregate the "+
            "values for members that belong to the hierarchies that are filtered by the target TNodeORdMDFsOnDiffHiers "+
            "node. ApplyAggrForORdMDFsOnDiffHiersToSlicerUsingSlicerHier should be applied instead.",
            trace);
          return false;
        }
      }
    }
    // Reached on every path that has not returned false; apply hosts its calculated member on this
    // hierarchy.
    if (query.getUnreferencedHierarchy() == null)
    {
      //There is no unreferenced hierarchy on which to create a calculated member.
      //So this transformation cannot be applied.
      throw new XQEOlapUnsupportedQueryException(
        XQEMessageKeys.PLN_TransformationFailNoUnrefHier, 
        mName,
        XQEIntegerPool.getInteger(node.getId().intValue()).toString());   
    }
    else
    {
      traceNodeCondition(
        true, 
        "There is an unreferenced hierarchy available that can be used to " +
        "create a calculated member on the DimensionLine.", 
        trace);
      return true;
    }
  }

  /**
   * Relies on passesNodeCondition having found an MDXQuery ancestor and an unreferenced hierarchy,
   * since neither is checked again here.
   */
  @Override
  public void apply(
    IXQEQueryNode node, 
    PlanningEnvironment env)
  {
    IXQENodeFactory factory = env.getNodeFactory();

    MDXQuery query = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    IHierarchy unreferencedHierarchy = query.getUnreferencedHierarchy();
    
    //***Building DefaultMember Expression - DefaultMember(unreferencedHier)****
    MDXDefaultMember mdxDefaultMember = MDXBuilder.buildMDXDefaultMemberExpr(factory, unreferencedHierarchy);
    
    // The DefaultMember expression goes into the context-independent sets before it is also added
    // as context to the summary below.
    DFSLAggrUtil.addMemberToContextIndependentSets(factory, query, node, mdxDefaultMember);
      
    //**** Building a Summary expression for an ORd Expression****
    MDXOr dfORCondition = (MDXOr) node.getChild(0);
    
    // The summary aggregates over the OR condition in child 0, and the unreferenced hierarchy's
    // DefaultMember is added to its context.
    MDXSummaryFunction aggrExpr = DFSLAggrUtil.constructMDFAggregationCalc(factory, query, 
                                                                            dfORCondition);
  
    //Add the DefaultMember of the unreferenced hierarchy to the aggregation expression's context.
    aggrExpr.addMemberToContext(factory, mdxDefaultMember, false);
    
    //**** Building a Calculated Member that contains the aggregated calculation for the ORd expression****
    MDXCalculatedMemberReference cm = 
      MDXBuilder.buildMDXCalculatedMemberReference(factory, query, 
        unreferencedHierarchy, "_MDF", 
        aggrExpr, 
        SolveOrderUtil.getCubeCalcSolveOrder());
  
    // The calculated member, named with the suffix _MDF on the unreferenced hierarchy and given
    // the cube calc solve order, is added to the tuple this helper returns.
    MDXTuple dimLineTuple = DFSLAggrUtil.getCreateDimLineTuple(factory, query);     
    
    //Add the calculated member to the DimensionLine.
    dimLineTuple.addChild(cm);
  
    // The node itself stays in the tree, and only this flag stops passesNodeCondition from
    // accepting it again.
    node.setPropertyValue("AggregationApplied", Boolean.TRUE);
    
    //Cleanup
    mdxDefaultMember.detach();
  }
}
