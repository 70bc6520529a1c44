/*
 * Resolves an edge group's hierarchy property for a non-list MDX query: when the group holds
 * exactly one query calculation and that calculation refers to exactly one non-shell hierarchy of
 * a measures dimension, that hierarchy is stored on the edge group. passesNodeCondition runs the
 * structural checks and the hierarchy lookup. apply repeats the same lookups without checking, so
 * it depends on the condition having accepted the node; otherwise the casts or get(0) calls can
 * throw. A boolean node property set by apply makes the condition reject the node afterwards.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.querynormalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Resolve calculated measure hierarchy. Sets the hierarchy property of an edge group
 * to the measure hierarchy projected by its single query calculation.
 */
public final class ResolveCalculatedMeasureHierarchy extends AbstractV5ToCogMDXTransformation
{
  /**
   * Set to Boolean.TRUE by apply; passesNodeCondition compares with == against Boolean.TRUE, so
   * only that constant counts as applied.
   */
  public static final String PROP_RESOLVE_CALC_HIERARCHY = "resolveCalculatedMeasureHierarchyApplied";

 

  /**
   * Default constructor.
   */
  public ResolveCalculatedMeasureHierarchy()
  {
    mName = "Resolve calculated measure hierarchy.";
    // Registers for pass 8 and the edge-group node type; the casts to V5EdgeGroup below depend on
    // receiving nodes of that type.
    mPassNumbers = new int[]{8};
    mTypes = new int[]{V5NodeTypeEnum.EDGEGROUP};
  }

  @Override
  public void apply(IXQEQueryNode aNode, PlanningEnvironment aEnvironment)
  {

    // resolve the hierarchy from the query calculation of the edge group
    List<IXQEQueryNode> v5MemberFunctions = aNode.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN, false);
    // The condition guaranteed exactly one member function descendant; with none, get(0) would
    // throw.
    V5MemberFunction v5MemberFunction = (V5MemberFunction) v5MemberFunctions.get(0);
    // The condition checked that this list has exactly one entry, and that it is a measure
    // hierarchy, before get(0) is used.
    List<IHierarchy> hierarchies = getQueryCalcHierarchies(v5MemberFunction);
    ((V5EdgeGroup) aNode).setPropertyHierarchy(hierarchies.get(0));
    
    // Set the property, such that a repeated application of this transformation does not take effect.
    aNode.setPropertyValue(PROP_RESOLVE_CALC_HIERARCHY, Boolean.TRUE);
  }

  /**
   * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(IXQEQueryNode,
   *      PlanningEnvironment )
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aEnvironment)
  {
	XQETrace xt = aEnvironment.getTrace();

    // make sure that the transformation is only applied once to a node.
    if (aNode.getPropertyValue(ResolveCalculatedMeasureHierarchy.PROP_RESOLVE_CALC_HIERARCHY) == Boolean.TRUE)
    {
      traceNodeCondition(false, "The transformation is already applied.", aEnvironment.getTrace());
      return false;
    }

    // only applied for none list report.

    MDXQuery mdxQuery = (MDXQuery) aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    // A node with no enclosing MDX query is rejected the same way as one in a list report.
    if (mdxQuery == null || mdxQuery.isListReport())
    {
      traceNodeCondition(false, "The transformation is not applied for the list report.", aEnvironment.getTrace());
      return false;
    }

    // Nested edge groups are excluded: the node may have neither an edge-group ancestor nor
    // edge-group children.
    if (aNode.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP) != null || aNode.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP).length > 0)
    {
    	traceQueryCondition(false, "The node is a child or a parent of a V5EdgeGroup node.",xt);	
        return false;
     }
    

    // check if there is single valueset
    IXQEQueryNode[] v5Valuesets = aNode.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);
    if (v5Valuesets.length != 1)
    {
      traceQueryCondition(false, "The node does not contain a single V5ValueSet node.",xt);
      return false;
    }

    // make sure have no group body, header or footer.
    int[] types = {V5NodeTypeEnum.GROUPHEADER, V5NodeTypeEnum.GROUPFOOTER, V5NodeTypeEnum.GROUPBODY};
    if (v5Valuesets[0].getNumberChildrenOfTypes(types) != 0)
    {
    	traceQueryCondition(false, "The V5ValueSet has children of type V5GroupBody, V5Header, or V5Footer.",xt);
        return false;
     } 
    // do not do the transformation if the hierarchy property is measure dimension.

    IHierarchy hier = ((V5EdgeGroup) aNode).getPropertyHierarchy();
    // A null property, or one on a non-measure dimension, passes; only an existing measure
    // hierarchy leaves nothing to resolve.
    if (hier != null && hier.getDimension().isMeasuresDimension())
    {
    	traceQueryCondition(false, "The node property already contains a measure hierarchy.",xt);
        return false;
     } 

    List<IXQEQueryNode> v5MemberFunctions = aNode.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN, false);
    // Zero member functions, or two or more, make the source hierarchy ambiguous, so both are
    // rejected.
    if (v5MemberFunctions.isEmpty() || v5MemberFunctions.size() > 1)
    {
    	traceQueryCondition(false, "The node does not contain a single V5MemberFunctions node.",xt);
        return false;
      }

    V5MemberFunction v5MemberFunction = (V5MemberFunction) v5MemberFunctions.get(0);

    // Aggregate-category functions or within-clauses anywhere under the calculation disqualify it.
    if (v5MemberFunction.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, false).size() > 0 ||
        v5MemberFunction.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE,false).length > 0)
    {
    	traceQueryCondition(false, "The V5MemberFunctions node contains a summary function.",xt);
        return false;
      }

    // the member function must be a query calculation
    if (!isQueryCalc(v5MemberFunction))
    {
    	traceQueryCondition(false, "The V5MemberFunctions node is not a query calculation.",xt);
        return false;
      }

    // no other edge group of the edge may have query calculations

    IXQEQueryNode edge = aNode.getParent();

    // The list includes aNode itself, so a size above one means sibling groups exist; the equals
    // check skips aNode.
    List<IXQEQueryNode> v5Groups = edge.getDescendantsOfTypeOrdered(V5NodeTypeEnum.EDGEGROUP, false);
    if (v5Groups.size() > 1)
    {
      for (Iterator<IXQEQueryNode> nodeIter = v5Groups.iterator(); nodeIter.hasNext();)
      {
        V5EdgeGroup edgeGroup = (V5EdgeGroup) nodeIter.next();
        if (edgeGroup.equals(aNode))
        {
          continue;
        }

        List<IXQEQueryNode> edgeCalcs = edgeGroup.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN, false);
        for (int i = 0; i < edgeCalcs.size(); i++)
        {
          // Any qualifying query calculation in another group rejects this one, whatever hierarchy
          // it projects.
          if (isQueryCalc((V5MemberFunction) edgeCalcs.get(i)))
          {
        	  traceQueryCondition(false, "The edge contains multiple edge groups with query calculations.",xt);
        	  return false;
          }
        }
      }
    }

    // there is only one project hierarchy for measure hierarchy
    List<IHierarchy> hierarchies = getQueryCalcHierarchies(v5MemberFunction);
    // For example, a calculation over two measures of one measure hierarchy yields a single
    // deduplicated entry and passes. A calculation over a measure and a non-measure hierarchy
    // yields two entries and fails.
    if (hierarchies.size() == 1 && hierarchies.get(0).getDimension().isMeasuresDimension())
    {
    	traceQueryCondition(true, "The node have a calculated member with a measure hierarchy.",xt);		
    	return true;
     }

    traceQueryCondition(false, "The calculated member node does not contain a single measure hierarchy.",xt);	
    return false;

  }

  /**
   * @see com.norbevia.xqe.query.engine.Transformation#passesQueryCondition(IXQEQueryNode,
   *      PlanningEnvironment)
   */
  @Override
  public boolean passesQueryCondition(IXQEQueryNode aNode, PlanningEnvironment aEnvironment)
  {
    return super.passesQueryCondition(aNode, aEnvironment);
  }

   

  private boolean isQueryCalc(V5MemberFunction v5MemberFunction)
  {
    // A qualifying calculation is a coercion whose single projected hierarchy is a shell.
    // getQueryCalcHierarchies looks for the opposite: the non-shell hierarchies under it.
    boolean status = v5MemberFunction.isQueryCalculation() &&
                     v5MemberFunction.isCoercion() &&
                     v5MemberFunction.getHierarchyInfo().getNumProjectedHierarchies() == 1 &&
                     v5MemberFunction.getHierarchyInfo().getProjectedHierarchy(0).isShell();
    return status;
  }

  private List<IHierarchy> getQueryCalcHierarchies(V5MemberFunction v5MemberFunction)
  {
    List<IHierarchy> hierarchies = new ArrayList<IHierarchy>();
    // Descendants come in tree order, so the returned list keeps the order in which hierarchies
    // are first met.
    List<IXQEQueryNode> nodes = v5MemberFunction.getDescendantsOfCategoryOrdered(
                                                                                 V5ExpNodeTypeEnum.V5_SIMPLE_NODE, false);
    IHierarchy hier = null;
    for (Iterator<IXQEQueryNode> nodeIter = nodes.iterator(); nodeIter.hasNext();)
    {
      V5SimpleNode simpleNode = (V5SimpleNode) nodeIter.next();
      MDXHierInfo hierInfo = simpleNode.getHierarchyInfo();
      // Simple nodes projecting several hierarchies, or a shell, contribute nothing. The contains
      // check drops repeats using IHierarchy's equals.
      if (hierInfo.getNumProjectedHierarchies() == 1 && !hierInfo.getProjectedHierarchy(0).isShell())

      {
        hier = hierInfo.getProjectedHierarchy(0);
        if (!hierarchies.contains(hier))
        {
          hierarchies.add(hier);
        }
      }
    }
    return hierarchies;
  }
}
