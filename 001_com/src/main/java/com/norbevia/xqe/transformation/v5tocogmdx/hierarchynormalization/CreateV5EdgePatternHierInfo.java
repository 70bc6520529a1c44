package com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the pattern hierarchy info property of a V5Edge.
 *
 */
public final class CreateV5EdgePatternHierInfo extends AbstractV5ToCogMDXTransformation
{

  /**
   * Constructor.
   */
  public CreateV5EdgePatternHierInfo()
  {
    mName = "Create the V5Edge PatternHierInfo Property.";
    mPassNumbers = new int[] { 10 };
    // V5Edge nodes
    mTypes = new int[] { V5NodeTypeEnum.EDGE };
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    MDXHierInfo patternHierInfo = null;

    IXQEQueryNode[] v5EdgeGroups =
        node.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);

    // A lone detail group gets an empty pattern, with no hierarchies, and the resolver is skipped.
    if (v5EdgeGroups.length == 1 && ((V5EdgeGroup)v5EdgeGroups[0]).isDetailGroup())
    {
      patternHierInfo = new MDXHierInfo();
    }
    else
    {
      patternHierInfo = getPatternHierInfo( (V5Edge)node);
    }

    // Throw an exception back, this transformation must not fail.
    if (patternHierInfo == null)
    {
      // Failing here rather than leaving the property unset stops passesNodeCondition from
      // selecting this edge on every pass.
      Integer edgeId = ((V5Edge)node).getEdgeID();
      throw new XQERuntimeException(XQEMessageKeys.PLN_FailToCreateV5EdgePatternHierInfo,
                                    edgeId.toString());
    }

    ((V5Edge)node).setPropertyPatternHierInfo(patternHierInfo);
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();
    boolean status = false;
    String traceMsg = "";

    MDXHierInfo patternHierInfo = ( (V5Edge)node).getPropertyPatternHierInfo();

    // A non-null property marks the edge as done, so this transformation runs at most once per
    // edge.
    status = (patternHierInfo == null); // We only apply this transformation if patternHierInfo property is unset.

    if (status)
    {
      traceMsg = "The V5Edge patternHierInfo property has not been set yet for this node";
      IXQEQueryNode[] v5EdgeGroups =
          node.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
      status = v5EdgeGroups.length > 0;
      if (!status)
      {
        traceMsg += " The V5Edge contains none V5EdgeGroup.";
      }
      else
      {
        traceMsg += " The V5Edge contains at least one V5EdgeGroup.";
        // Only the first EdgeGroup is checked, on the premise that the hierarchy depth is set on
        // all groups of the edge at the same time.
        Integer hierarchyDepth = ( (V5EdgeGroup) v5EdgeGroups[0]).getPropertyHierarchyDepth();
        status = hierarchyDepth != null;
        if (status)
        {
          traceMsg += " The V5EdgeGroup hierarchyDepth property has been set already.";
        }
        else
        {
          traceMsg += " The V5EdgeGroup hierarchyDepth property has not been set yet.";
        }
      }
    }
    else
    {
      traceMsg = "The V5Edge patternHierInfo property has been set already for this node";
    }

    traceNodeCondition(status, traceMsg, trace);

    return status;
  }


  /**
   * Returns a MDXHierInfo for the given V5Edge.  This MDXHierInfo is expected
   * to be the 'Pattern' for all items in the Edge. It contains the hierarchies
   * found at each depth, in depth order and without duplicates.
   *
   * @param v5Edge The edge that is used to search for member hierarchy.
   * @return A MDXHierInfo containing the 'pattern' hierarchy information for the V5Edge.
   */
  public MDXHierInfo getPatternHierInfo(V5Edge v5Edge)
  {
    PatternHierResolver resolver = new PatternHierResolver(v5Edge);
    // The tree must be built and refined before hierarchies can be read by depth.
    resolver.buildTree(v5Edge, resolver.getPatternHierInfoRoot(), null);
    resolver.refineTree(v5Edge);

    List<PatternHierInfoNode> patternHierInfoNodesAboveDepth = new ArrayList<PatternHierInfoNode>();
    patternHierInfoNodesAboveDepth.add(resolver.getPatternHierInfoRoot());
    MDXHierInfo patternHierInfo = new MDXHierInfo();
    // Depths start at 1 because the root node stands above the first level; the loop stops at the
    // first depth with no hierarchies.
    for (int i = 1;; i++)
    {
       List<IHierarchy> currHiersAtDepth = resolver.getPatternHierarchiesAtDepths(i, patternHierInfoNodesAboveDepth);

       // Loop until there are no more hierarchies at the specific depth.
       if (currHiersAtDepth.isEmpty())
       {
         break;
       }

       // Add in all the hierachies that were at the current depth.
       for (IHierarchy currHierarchy : currHiersAtDepth)
       {
         // A hierarchy seen at several depths keeps only its first, shallowest place; for example
         // A at depths 1 and 3 with B at 2 yields [A, B].
         if (!patternHierInfo.getProjectedHierarchies().contains(currHierarchy))
         {
           patternHierInfo.appendProjectedHierarchy(currHierarchy);
         }
       }
    }

    return patternHierInfo;
  }
}
