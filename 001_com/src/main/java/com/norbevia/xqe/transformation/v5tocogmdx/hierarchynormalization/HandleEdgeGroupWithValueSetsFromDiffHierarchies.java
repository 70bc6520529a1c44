package com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * In the case of an EdgeGroup which references valuesets from different hierarchies,
 * this class will split it into multiple EdgeGroups with one valueset per EdgeGroup.
 *
 */
public class HandleEdgeGroupWithValueSetsFromDiffHierarchies extends AbstractV5ToCogMDXTransformation
{
  /**
  * Constructor.
  */
  public HandleEdgeGroupWithValueSetsFromDiffHierarchies()
  {
    mName = "Handle V5EdgeGroup With V5ValueSets From Different Hierarchies.";
    // V5EdgeGroup nodes
    mTypes = new int [] {V5NodeTypeEnum.EDGEGROUP};
    mPassNumbers = new int [] {7};
  }


  /**
   * Walk through the valueSets and direct parent these valuesets to
   * new deep-copied EdgeGroups
   * @see com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
   */
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    //get the vsets
    IXQEQueryNode [] valueSets=node.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);
    //keep the position of the first vset
    int firstValueSetPos=node.getPositionOfChild(valueSets[0]);
    //detach all valuesets
    for(int i=0; i<valueSets.length; i++)
    {
      node.detachChild(valueSets[i]);
    }
    //prepare for the deep copy
    IXQENodeFactory nodeFactory=environment.getNodeFactory();
    //keep the EdgeGroup position
    int edgeGroupPos=node.getParent().getPositionOfChild(node);
    //deep-copy the edgegroup and add one vset
    for(int i=1; i<valueSets.length; i++)
    {
      IXQEQueryNode newEdgeGroup=nodeFactory.deepCopyNode(node);
      //add one vset to the new edgegroup
      newEdgeGroup.addChild(valueSets[i], firstValueSetPos);
      //add the new edgegroup to the edge, right after the original EdgeGroup and the previous copies
      node.getParent().addChild(newEdgeGroup, edgeGroupPos+i);
    }
    // The first value set goes back into the original group only after all copies are made, so no
    // copy inherits it.
    node.addChild(valueSets[0], firstValueSetPos);
  }

  /**
   *check the vsets, return true if they reference more than one hierarchy
   * @see com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();
    boolean status = false;
    StringBuilder traceMsg=new StringBuilder();
    V5EdgeGroup v5EdgeGroup=(V5EdgeGroup)node;
    IXQEQueryNode [] vsets=v5EdgeGroup.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);
    // A group with a single value set never needs splitting, so apply can count on at least two
    // value sets.
    if(vsets.length>1)
    {
      MDXHierInfo hierInfo=((V5ValueSet)vsets[0]).getHierarchyInfo();
      for(int i=1; i<vsets.length;i++)
      {
        MDXHierInfo aHierInfo=((V5ValueSet)vsets[i]).getHierarchyInfo();
        //keep all the hier info in the aggregated hierInfo
        hierInfo.unionHierInfo(aHierInfo);
        //stop as soon as we found it references multiple hierarchies
        if(hierInfo.getNumProjectedHierarchies()>1)
        {
          // Two value sets on different hierarchies are enough; for example A then B gives a count
          // of 2 and the loop stops.
          status = true;
          break;
        }
      }

    }
    if(status)
    {
      traceMsg.append("The target node references at least two different hierarchies.");
    }
    else
    {
      traceMsg.append("The target node either references a single hierarchy or contains a V5ValueSet with no refDataItem.");
    }
    traceNodeCondition(status, traceMsg.toString(), trace);
    return status;
  }

}
