package com.norbevia.xqe.transformation.v5tocogmdx.todeprecate;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.utils.V5Version;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.DeltaUtil;

/**
 * -------------------------------------------------------------------------- *
 * ChangeListProjectedCalcMemberToCalcMeasure  * 
 * -------------------------------------------------------------------------- *
 * Purpose :
 * This transformation handles projected calculated members in list reports
 * when the query runs in compatibility mode.
 * 
 * Detailed Operation :
 * This visitor is applied to a projected calculated member whose parent (optionally
 * through a single-child wrapper) is the list of output items (101015). If its
 * hierarchy is a bound identifier outside the measures dimension, the hierarchy
 * is replaced by the measures hierarchy, making it a calculated measure.
 * 
 * The function will also append a delta warning.
 * 
 */
public final class ChangeListProjectedCalcMemberToCalcMeasure extends Transformation
{
  /**
   * Number passed with the delta warning that records this change.
   */
  private static final int DELTA_NUMBER = 46;  
  /**
   * This is the Position of the Hierarchy specification in a Projected Calculated Member.
   */
  private static final int HIERARCHYPOS = 3;
   
  public ChangeListProjectedCalcMemberToCalcMeasure()
  {
    mName = "Change a Projected List Report Calculated Member to a Calculated Measure"; //$NON-NLS-1$
    mPassNumbers = new int[] {6};
    mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN };
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
  {
    // Change to a calc measure node and send a delta warning
    IXQENodeFactory nf = planningEnvironment.getNodeFactory(); 
    MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY); 
    BaseHierarchy measures = (BaseHierarchy)nf.createNode(OLAPNodeTypeEnum.MDX_BASE_HIERARCHY); 
    measures.bind(mdxQuery.getMeasuresHierarchy()); 
    // Replaces only the hierarchy child at position 3; the other three children of the calculated
    // member are unchanged.
    node.getChild(HIERARCHYPOS).exchange(measures); 
    // The warning is added after the exchange, naming the data item of the changed node.
    DeltaUtil.appendWarningWithDataItemName(planningEnvironment, XQEMessageKeys.DLT_ProjectedCalcMemberInList, DELTA_NUMBER, node);
  }

  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
  {    
    XQETrace trace = planningEnvironment.getTrace();
    MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY); 
    // A missing MDXQuery ancestor is reported the same way as a non-list query.
    if (mdxQuery != null && mdxQuery.isListReport())
    {
      // Transform only in compatibility mode
      if (mdxQuery.isCompatibilityMode() == false)
      {
        // Compatibility mode is reported in the trace as the V5 version number not being
        // V5Version.ONE.
        traceQueryCondition(false, "The V5 version number is not: " + V5Version.ONE, trace);
        return false;
      } 

      // Make sure we are within the Output Items wrapper
      IXQEQueryNode wrapperNode = node;
      // A single-child 201101 wrapper is skipped so the output items list can be found one level
      // higher.
      if (wrapperNode.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN &&
          wrapperNode.getParent().getNumberChildren() == 1) 
      {
        wrapperNode = node.getParent();
      }
      IXQEQueryNode outputItems = wrapperNode.getParent(); 
      // Returns without a trace message when the node is not projected directly in the output
      // items.
      if (outputItems.getType() != V5NodeTypeEnum.DATAITEMREF) 
        return false; 
      
      IHierarchy hier = null;      
      // Exactly four children are required so that the child at HIERARCHYPOS exists.
      if (node.getNumberChildren() != 4)
        return false;     
      
      // The hierarchy specification must be a bound id
      if (node.getChild(HIERARCHYPOS).getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
        return false; 
 
      // Make sure the bound id is not part of the measures dimension
      V5BoundModelIdentifier bid = (V5BoundModelIdentifier) node.getChild(HIERARCHYPOS);
      hier = bid.getHierarchy();
      // A null hierarchy is rejected and gives the same trace message as a measures hierarchy.
      if (hier != null && !hier.getDimension().isMeasuresDimension())
      {
        traceQueryCondition(true, "The target node can be changed to a calculated measure.", trace);
        return true;
      }  
      else 
      {
        traceQueryCondition(false, "The target node is defined in the measures dimension.", trace);
        return false;
      }

    }
    else
    {
      traceQueryCondition(false, "The query is not a list report. ", trace);
      return false;
    }
  }
}
