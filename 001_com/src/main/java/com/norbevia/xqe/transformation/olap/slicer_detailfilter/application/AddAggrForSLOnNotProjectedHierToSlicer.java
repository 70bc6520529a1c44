package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXNull;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractMDXNode;
import com.norbevia.xqe.ast.olap.TNodeApplyMDFOnSingleHierarchyToSet;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

import java.util.List;

/**
 * Moves a slicer, or a single-reference-hierarchy member detail filter, that is set to be
 * reaggregated on the DimensionLine into an aggregating calculated member on the DimensionLine,
 * then removes the original node.
 */
public final class AddAggrForSLOnNotProjectedHierToSlicer extends Transformation
{   
    public AddAggrForSLOnNotProjectedHierToSlicer()
    {
        mName = "Add Aggregation for V5 Slicer On Not Projected Hierarchy To MDX Slicer.";
  
        mPassNumbers = new int[]{ 18 };
  
        mTypes = new int[]
        {
          OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY,
          OLAPNodeTypeEnum.TNODE_SLICER_ON_REFERENCED_HIERARCHY,
          OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY
        };
    }
    
  @Override
  public void apply(
    IXQEQueryNode node, 
    PlanningEnvironment env)
  {
    IXQENodeFactory factory = env.getNodeFactory();
    
    MDXQuery query = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    
    AbstractMDXNode expression = null;
    if (node.getType() == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY)
    {
      // For type 1193 the filter set is the second child of the first child; for the slicer types
      // the set is the first child directly.
      expression = (AbstractMDXNode) node.getChild(0).getChild(1);
    }
    else
    {
      expression = (AbstractMDXNode) node.getChild(0);
      //If the child is of this category, wrap it in a new parent node.
      if (expression.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
      {
        // A first child of category 1022 is wrapped in a new node of type 1039 so the code below
        // always works with a set.
        expression.insertParent(factory.createNode(OLAPNodeTypeEnum.MDX_SET));
        expression = (AbstractMDXNode)expression.getParent();
      }
    }
    
    AbstractMDXSet slicerSet = (AbstractMDXSet)expression;
    
    //**********************Create a Summary Function***********************
    AbstractMDXNode aggrExpr = null;
    
    // Type 1145 is handled by the else branch as an empty set, which aggregates to an MDX null
    // instead of a summary.
    if (slicerSet.getType() != OLAPNodeTypeEnum.COGMDX_EMPTYSET)
    {
      //Get the projected hierarchy.
      MDXHierInfo slicerSetHierInfo = slicerSet.getHierarchyInfo();
  
      IHierarchy slicerHierarchy = slicerSetHierInfo.getProjectedHierarchy(0);
       
      ILevel lowestReferencedLevel =  query.getLowestReferencedLevel(slicerHierarchy);
      
      MDXLevelInfo slicerLevels = slicerSet.getLevelInfo();
      // The set is reused as-is when it is a single child of category 1013, or a single
      // category-1022 child with exactly one projected level equal to the query's lowest
      // referenced level. Otherwise it is expanded to leaf members down to that level.
      if ( 
            (
              (slicerSet.getNumberChildren() == 1)
              &&
              slicerSet.getChild(0).isOfCategory(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
            )
            || 
            (
                (slicerSet.getNumberChildren() == 1)
                &&
                slicerSet.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)
                &&
                (slicerLevels.getNumProjectedLevels(slicerHierarchy) == 1)
                &&
                slicerLevels.getLowestProjectedLevel(slicerHierarchy).equals(lowestReferencedLevel)
            )
          )
      {
        //The slicer set can be used as it is.
        if (node.getType() == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY)
        {
          // Detaching moves the existing set under the new summary, so it is not left in two
          // places in the tree.
          slicerSet = (AbstractMDXSet)node.getChild(0).detachChild(1);
        }
        else
        {
          slicerSet = (AbstractMDXSet)node.detachChild(0);
        }
      }
      else
      {
        slicerSet = MDXBuilder.generateLeafMembersToLevel(factory, 
                        query, 
                        slicerSet, 
                        lowestReferencedLevel);
      }
      
      //Flag the set as an aggregation set.
      slicerSet.setPropertyValue("DFSLAggrSet", Boolean.TRUE);
      
      aggrExpr = (MDXSummaryFunction)factory.createNode(
                                OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
      
      ((MDXSummaryFunction)aggrExpr).setSummaryType(
        MDXSummaryFunctionTypeEnum.AGGREGATE);
      
      aggrExpr.addChild(slicerSet);
    }
    else //An empty set.
    {
      aggrExpr = (MDXNull)factory.createNode(
        OLAPNodeTypeEnum.MDX_NULL);
    }

    // The hierarchy is read from slicerSet, which is the set detached or generated above, even
    // when the summary was replaced with a null.
    MDXHierInfo hierInfo = slicerSet.getHierarchyInfo();
    IHierarchy hierarchy = hierInfo.getProjectedHierarchy(0);

    //Create a calculated member and add it to the DimensionLine.
    //**********************Create a Calculated Member***********************
    //Create a calculated member for the slicer.
    IXQEQueryNode cm =
      MDXBuilder.buildMDXCalculatedMemberReference(factory, query,
                hierarchy, "_SL", aggrExpr, SolveOrderUtil.getCubeCalcSolveOrder());
    
    //Get the dimensionLine Tuple. If no dimension line exists create one
    //with an empty tuple.
    MDXTuple dimLineTuple = getDimensionLineTuple(factory, query);
    
    //Add the calculated member to the DimensionLine.
    dimLineTuple.addChild(cm);
  
    //*******deleting the current node from slicer/tuple*******   
    node.detach();
  }    
    
    private MDXTuple getDimensionLineTuple(
    IXQENodeFactory factory,
    MDXQuery query)
    {
      IXQEQueryNode dimLine = query.getDimensionLine();
        // When the query has no DimensionLine, one holding an empty tuple of type 1069 is created.
        // Callers assume the DimensionLine's first child is an MDXTuple.
        if (dimLine == null)
        {
          //No DimensionLine so build one with a Tuple.
          dimLine = factory.createNode(OLAPNodeTypeEnum.MDX_DIMENSIONLINE);
          dimLine.addChild(
                  factory.createNode(OLAPNodeTypeEnum.MDX_TUPLE));
          query.addChild(dimLine);
        }
        return (MDXTuple)dimLine.getChild(0);
    }
    
    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode node,
        PlanningEnvironment env)
    {      
      XQETrace trace = env.getTrace();

        //Check whether this node should be transformed.
        //Applies only when a slicer on the reference hierarchy or an un referred hierarchy
        //is set to be applied to DimensionLine.
        
        String reaggregationHostName = 
          DFSLAggrUtil.getReaggregationHostName((TNodeAbstractMDXNode)node);
        
        // Only nodes whose reaggregation host is the DimensionLine are handled; a missing host
        // name fails the condition.
        if (reaggregationHostName == null || 
             (reaggregationHostName.compareTo("reaggregationHostDimensionLine") != 0))
        {
          traceNodeCondition(
            false,
            "Target node is not set to be applied to dimension line.",
            trace);
          return false;
        }
        
        //child category validation.
        if (node.validateChildCategories() == false)
        {
          traceNodeCondition(
            false, 
            "Target node has invalid child nodes.", 
            trace);
          return false;
        }
        
        //Make sure this node cannot be transformed before any other transformation is applied.
        //So check if any other nodes from the following list can be transformed.
        MDXQuery query = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (query == null)
        {
          node.throwInternalError("Internal Error.");
        }
        
        //Get the slicer and MDF child nodes of the query, in order.
        IXQEQueryNode[] aTNodeSlicerOnUnreferencedHier = query.getChildrenOfTypeOrdered(
                                                           OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY);
        IXQEQueryNode[] aTNodeSlicerOnReferencedHier = query.getChildrenOfTypeOrdered(
                                                          OLAPNodeTypeEnum.TNODE_SLICER_ON_REFERENCED_HIERARCHY);
        IXQEQueryNode[] aTNodeMDFOnSingleRefHier =  query.getChildrenOfTypeOrdered(
                                                          OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY);

        //Pass when the current node is on slcnOnUnRefHier and it is the 
        //first node. 
        if (node.getType() == OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY)
        {
          // Indexing [0] assumes the node itself appears among the query's direct children of its
          // own type; otherwise the array would be empty.
          if (aTNodeSlicerOnUnreferencedHier[0] != node)
          {
            traceNodeCondition(false, 
              "The TNodeSlicerOnUnreferencedHierarchy is not the first one.", 
              trace);
            return false;
          }
        }
        else if (node.getType() == OLAPNodeTypeEnum.TNODE_SLICER_ON_REFERENCED_HIERARCHY)
        {
          if (aTNodeSlicerOnUnreferencedHier.length != 0)
          {
            traceNodeCondition(false,
              "There are pending TNodeSlicerOnUnreferencedHierarchy nodes.",
              trace);
            return false;
          }
          if (aTNodeSlicerOnReferencedHier[0] != node)
          {
            traceNodeCondition(false,
              "The TNodeSlicerOnReferencedHierarchy is not the first one.",
              trace);
            return false;
          } 
        }
        else if (node.getType() == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY)
        {
          if (
              (aTNodeSlicerOnUnreferencedHier.length != 0)
              ||
              (aTNodeSlicerOnReferencedHier.length != 0)
             )
          {
            traceNodeCondition(false,
              "There are pending TNode slicer nodes.",
              trace);
            return false;
          }
          if (aTNodeMDFOnSingleRefHier[0] != node)
          {
            traceNodeCondition(false,
              "The TNodeMDFOnSingleRefHierarchy is not the first one.",
              trace);
            return false;
          } 
        }
        if (node.getType() == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY)
        {
          //Check all TNodeApplyMDFOnSingleHierarchyToSet that reference this node.
          //If one of them refers to the current node, then that node must be
          //transformed before the current node.
          IXQENodeFactory factory = env.getNodeFactory();
          // A type-1193 node waits while any type-1018 node names it as its first detail filter,
          // because that node must be transformed first.
          IXQEQueryNode[] tNodes = query.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET, 
                                                   false);
          if (tNodes.length > 0)
          {
            List<Integer> detailFilterIds; 
            for (IXQEQueryNode tNode : tNodes)
            {
              detailFilterIds = ((TNodeApplyMDFOnSingleHierarchyToSet)tNode).getDetailFilterIds();
              //One or no related detail filters
              if (detailFilterIds.isEmpty() == false) 
              {
                //get the detail filter node and check.
                IXQEQueryNode tNodeMemberDetailFilter = factory.getNodeIndex().getNodeByID(detailFilterIds.get(0));
                
                if (
                    (tNodeMemberDetailFilter.getType() == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY)
                    //The detail filter is the current node, so another filter needs to be applied first.
                    && (tNodeMemberDetailFilter == node)
                 )
                {
                  traceNodeCondition(false,
                    "At least one TNodeApplyMDFOnSingleHierarchyToSet requires "  +
                    "to be applied first.",
                    trace);
                  return false;
                }
              }
            }
          }
        }
        
        //Check that the target node has already been distributed.
        if ( (node.getType() == OLAPNodeTypeEnum.TNODE_SLICER_ON_REFERENCED_HIERARCHY) &&
           (
            node.getPropertyValue("DistributeSlicerToUnprojectedReferences") != Boolean.TRUE
           )
           )
        {
          traceNodeCondition(false,
            "The TNodeSlicerOnReferencedHierarchy has not been distributed yet.",
            trace);
          return false;
        }
        else if ( (node.getType() == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY) &&
           (
            node.getPropertyValue("DistributeMDFToUnprojectedReferences") != Boolean.TRUE
           )
           )
        {
          traceNodeCondition(false,
            "The TNodeMDFOnSingleRefHierarchy has not been distributed yet.",
            trace);
          return false;
        }
                  
        //Check the structure of the DimensionLine, if any.
        MDXDimensionLine dimLine = query.getDimensionLine();
        MDXTuple dimLineTuple = null;
        if (dimLine != null)
        {
          // Any existing DimensionLine must hold exactly one tuple, since the calculated member is
          // appended to child 0.
          if (!
              (
                (dimLine.getNumberChildren() == 1)
                &&
                (dimLine.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE))
              )
             )
          {
            traceNodeCondition(false,
            "The DimensionLine node does not contain a single MDXTuple child node.",
            trace);
            return false;
          }
          dimLineTuple = (MDXTuple)dimLine.getChild(0);          
        }
        
        AbstractMDXNode expression = null;
        if (node.getType() == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY)
        {
          expression = (AbstractMDXNode) node.getChild(0).getChild(1);
        }
        else
        {
          expression = (AbstractMDXNode) node.getChild(0);
        }
        
        //If DimensionLine exists, make sure the hierarchies projected by the 
        //slicer do not overlap with the hierarchies projected by the dimension line.
        if (dimLineTuple != null)
        {
          MDXHierInfo slicerHierInfo = dimLineTuple.getHierarchyInfo();

          MDXHierInfo targetHierInfo = expression.getHierarchyInfo();
          // A hierarchy already projected on the DimensionLine cannot receive a second calculated
          // member in the same tuple, so overlapping projections fail the condition.
          if (targetHierInfo.projectedHierarchiesOverlap(slicerHierInfo)) 
          {
            traceNodeCondition(false,
              "The first child of the target node projects a hierarchy "  +
              "that is already projected on the dimension line.",
              trace);
            return false;      
          }  
        }
       
        traceNodeCondition(
            true,
              "The first child of the target node projects" +
              "a hierarchy that is not already projected on the dimension line.",
            trace);
        return true;
      }
}
