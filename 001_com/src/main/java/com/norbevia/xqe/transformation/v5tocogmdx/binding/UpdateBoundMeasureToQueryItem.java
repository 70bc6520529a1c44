/*
 * Turns a bound measure reference inside an MDX detail filter into the value expression tree of
 * that measure. passesNodeCondition accepts a bound model identifier only when it sits under a
 * detail filter that is pushed to the relational provider and its metadata is a MeasureWrapper.
 * apply then adds the measure's hierarchy to the filter's referenced DMR hierarchies and marks the
 * filter as usingDimensionalObjs. It then calls updateBoundMeasureToQueryItem, which extracts an
 * enclosing tuple or value function and exchanges the identifier for a tree parsed from the
 * measure's expression or unique ID.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.Set;

/**
* Transformation: Update bound Measure with query item
* Type: V5BoundModelIdentifier -> v5 identifier
* Pass: 2
* Class: UpdateBoundMeasureToQueryItem
* Target node:  bound reference to Measure
*/
public final class UpdateBoundMeasureToQueryItem extends Transformation
{
  public UpdateBoundMeasureToQueryItem()
  {
    mName = "Update bound level with query item.";
    // The level transformation targets the same node type in the same pass, so passesNodeCondition
    // tells the two apart by requiring MeasureWrapper metadata.
    mPassNumbers = new int[]{2};
    mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER};
  }
  
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    V5BoundModelIdentifier v5BoundId = (V5BoundModelIdentifier)node;
    
    // apply runs only after passesNodeCondition found this ancestor, so the cast and later calls
    // assume it is not null; unlike the level transformation there is no model-filter check here.
    CogMDXDetailFilter mdxDetailFilter = (CogMDXDetailFilter) node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
    
    IHierarchy hierarchy = v5BoundId.getHierarchy();
    // The set is read, extended and written back, so the filter keeps every hierarchy already
    // recorded plus this one.
    Set<IHierarchy> hierarchies = mdxDetailFilter.getReferencedDMRHierarchies();
    hierarchies.add(hierarchy);
    mdxDetailFilter.setReferencedDMRHierarchies(hierarchies);
    mdxDetailFilter.setPropertyValue("usingDimensionalObjs", "true");


    updateBoundMeasureToQueryItem(node, environment);
  }
  
  public static void updateBoundMeasureToQueryItem(IXQEQueryNode node, PlanningEnvironment environment)
  {
    environment.getNodeFactory();
    V5BoundModelIdentifier v5BoundId = (V5BoundModelIdentifier)node;
    // The cast holds because passesNodeCondition only lets through MeasureWrapper metadata.
    IMeasure measure = (IMeasure)v5BoundId.getMetadata();
    
    
    //Finds just preceding "agg [Measure]"
    IXQEQueryNode parentNode = node.getParent();
    // A DATAITEM between the identifier and the function is skipped so that the check sees the
    // function itself.
    if(parentNode.getType() == V5NodeTypeEnum.DATAITEM)
    {
      parentNode = parentNode.getParent();
    }
    if(parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN)
    { 
      parentNode.extract();
    } 
    
    
    //Finds just preceding "EVALUATE [Measure]"
    parentNode = node.getParent();
    // The parent is read again from the node because the tuple extraction above may have changed
    // what sits above it.
    if(parentNode.getType() == V5NodeTypeEnum.DATAITEM)
    {
      parentNode = parentNode.getParent();
    }
    if(parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN)
    {
        parentNode.extract();
    }
    
    // get the measure expression and replace the bound identifier with its expression tree
    String expr = (String)measure.getProperty("expression");
    
    // With no "expression" property, the measure's unique ID is parsed as the expression instead.
    if (expr == null)
      expr = measure.getUniqueID();
    
    // No context node is passed here, unlike the level transformation, which passes the bound
    // node.
    IXQEQueryNode tree = RQPUtilities.createV5ValueExpression(expr, environment, null);
    
    v5BoundId.exchange(tree);
  }
  
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();
    CogMDXDetailFilter mdxDetailFilter = (CogMDXDetailFilter) node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
    if (mdxDetailFilter == null)
    {
      traceNodeCondition(false, "The bound identifier is not within a detail filter.", trace);
      return false;
    }
    
    if (mdxDetailFilter.pushDetailFilterToRelationalProvider())
    {
      IMetadata metaData = ((V5BoundModelIdentifier)node).getMetadata();
      if((metaData != null) && (metaData instanceof MeasureWrapper))
      {
        traceNodeCondition(true, "The bound identifier is for a measure to be converted.", trace);
        return true;
      }
    }
    // Reached for filters not pushed to the relational provider and for metadata that is not a
    // measure.
    traceNodeCondition(false, "The bound identifier do not need any conversion.", trace);
    return false;
  }
}
