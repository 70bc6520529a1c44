/*
 * Rewrites a members-by-depth selection action into an MDX Members node over a Levels node that
 * pairs the selection's hierarchy with the requested depth. apply takes the hierarchy from the
 * enclosing selection specification and rejects a depth outside that hierarchy's levels. It then
 * dispatches on the operation type the same way members selections are handled: ADD uses a Set
 * topped by Distinct, REMOVE an Except, KEEP an Intersect, and any other type clears earlier
 * siblings. Every helper builds its node with createLevelMembersNode. The rule runs top-down in
 * pass 2 on MEMBERS_BY_DEPTH nodes.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.query.queryspec.ISelectionSpecification;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ESelectionActionOperationType;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IMembersByDepth;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseHierarchy;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXExcept;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXIntersect;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXLevels;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXMembers;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXNumericConstant;

/**
 * Rule that converts a members-by-depth selection action to the MDX Members function
 * applied to the Levels function of the hierarchy at that depth.
 */
public class ConvertMembersByDepthToLevelsFunction extends OLAPQueryRule
{
  /**
   * Key of the internal property that is set to true on each generated base hierarchy node.
   */
  private static final String SUPPRESS_MEMBERS_PROJECTION="suppressMembersProjection";

  public ConvertMembersByDepthToLevelsFunction()
  {
    mName="Convert MembersByDepth to levels selection.";
    mPassNumbers = new int[]{2};
    mTypes=new int[]{QueryNodeTypeEnum.MEMBERS_BY_DEPTH};
    mMode=AbstractRule.Mode.TOP_DOWN;
  }

  /**
   * Apart from the OLAP data source check, every node passes; the depth is validated later in
   * apply.
   */
  public boolean passesNodeCondition(IXQEQueryNode anXQENode, PlanningEnvironment aPlanningEnvironment)
  {
    XQETrace trace = aPlanningEnvironment.getTrace();
    
    if (!hasOLAPDataSource(anXQENode))
    {
      traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
      return false;
    }

    traceNodeCondition(true, "Member selection needs to be converted to a BaseMeasure.", trace);
    return true;
  }

  /**
   * Builds Members(Levels(hierarchy, depth)), in which the Levels node gets the base hierarchy as
   * its first child and the depth constant as its second.
   */
  private IXQEQueryNode createLevelMembersNode(IXQEQueryNode aNode, XQENodeFactory aNodeFactory, IHierarchy aHierarchy)
  {
    IMembersByDepth memberByDepth=(IMembersByDepth)aNode;
    
    MDXMembers mdxMembersNode=(MDXMembers)aNodeFactory.createNode(QueryNodeTypeEnum.MDX_MEMBERS, aNode);
    MDXLevels mdxLevelsNode=(MDXLevels)aNodeFactory.createNode(QueryNodeTypeEnum.MDX_LEVELS, mdxMembersNode);
    mdxMembersNode.addChild(mdxLevelsNode);
    BaseHierarchy baseHierNode=(BaseHierarchy)aNodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_HIERARCHY, mdxLevelsNode);
    baseHierNode.setHierarchyUniqueName(aHierarchy.getUniqueName());
    baseHierNode.setPropertyValue(SUPPRESS_MEMBERS_PROJECTION, Boolean.TRUE); //Internal property to supress members in projection list
    MDXNumericConstant depthConstNode=(MDXNumericConstant)aNodeFactory.createNode(QueryNodeTypeEnum.MDX_NUMERIC_CONSTANT, mdxLevelsNode);
    // apply has already checked this depth against the hierarchy's level count before any helper
    // gets here.
    depthConstNode.setConstantValue(memberByDepth.getDepth());
    mdxLevelsNode.addChild(baseHierNode);
    mdxLevelsNode.addChild(depthConstNode);
    
    return mdxMembersNode;
  }

  /**
   * Clears the siblings before this action, appends the single Members node to the parent, and
   * then detaches the action.
   */
  private void selectionSetMembers(IXQEQueryNode aNode, XQENodeFactory aNodeFactory, IHierarchy aHierarchy)
  {
    IXQEQueryNode parent=aNode.getParent();
    removeAllChildNodesBefore(parent,parent.getPositionOfChild(aNode));
    
    parent.addChild(createLevelMembersNode(aNode, aNodeFactory, aHierarchy));
    aNode.detach();
  }

  private void selectionAddMembers(IXQEQueryNode aNode, XQENodeFactory aNodeFactory, IHierarchy aHierarchy)
  {
    IXQEQueryNode setNode=aNodeFactory.createNode(QueryNodeTypeEnum.MDX_SET);
    wrapCurrentSelection(aNode,setNode,aNodeFactory);
    setNode.addChild(createLevelMembersNode(aNode, aNodeFactory, aHierarchy));

    // Distinct is inserted above the set only after the Members node has been added to it.
    IXQEQueryNode distinctFunctionNode=aNodeFactory.createNode(QueryNodeTypeEnum.MDX_DISTINCT);
    setNode.insertParent(distinctFunctionNode);
  }

  /**
   * The Except is passed to wrapCurrentSelection first, and the level members to remove are then
   * appended after whatever that call attaches.
   */
  private void selectionRemoveMembers(IXQEQueryNode aNode, XQENodeFactory aNodeFactory, IHierarchy aHierarchy)
  {
    MDXExcept except=(MDXExcept)aNodeFactory.createNode(QueryNodeTypeEnum.MDX_EXCEPT);
    except.setAll(true);
    wrapCurrentSelection(aNode,except,aNodeFactory);
    except.addChild(createLevelMembersNode(aNode, aNodeFactory, aHierarchy));
  }

  /**
   * Same shape as selectionRemoveMembers, but with an Intersect, so the level members are the ones
   * kept.
   */
  private void selectionKeepMembers(IXQEQueryNode aNode, XQENodeFactory aNodeFactory, IHierarchy aHierarchy)
  {
    MDXIntersect inode=(MDXIntersect)aNodeFactory.createNode(QueryNodeTypeEnum.MDX_INTERSECT);
    inode.setAll(true);
    wrapCurrentSelection(aNode,inode,aNodeFactory);
    inode.addChild(createLevelMembersNode(aNode, aNodeFactory, aHierarchy));

  }

  public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
  {
    IMembersByDepth memberByDepth=(IMembersByDepth)aNode;
    // The hierarchy comes from the nearest SELECTIONSPEC ancestor, not from the action itself.
    ISelectionSpecification selection=(ISelectionSpecification)aNode.getAncestorOfType(QueryNodeTypeEnum.SELECTIONSPEC);
    IHierarchy targetHier=selection.getHierarchy();
    
    int depth=memberByDepth.getDepth();
    // Valid depths run from 0 to the level count minus 1: a hierarchy with 3 levels accepts 0, 1
    // and 2, while 3 or -1 raises an invalid-depth error carrying the depth and the hierarchy
    // caption.
    if(depth<0 || depth>=targetHier.getLevels().size() )
      throw new QLSRuntimeException(QLSMessageKeys.QSP_InvalidHierarchyDepth,
                                    Integer.valueOf(depth).toString(),targetHier.getCaption());
    
    XQENodeFactory nodeFactory=aPlanningEnvironment.getNodeFactory();
    ESelectionActionOperationType opType=memberByDepth.getOperationType();
    switch(opType)
    {
      case ADD:
        selectionAddMembers(aNode, nodeFactory, targetHier);
        break;
      case REMOVE:
        selectionRemoveMembers(aNode, nodeFactory, targetHier);
        break;
      case KEEP:
        selectionKeepMembers(aNode, nodeFactory, targetHier);
        break;
      // Any operation type other than ADD, REMOVE and KEEP is handled as a selection that replaces
      // what came before it.
      default:
        selectionSetMembers(aNode,nodeFactory, targetHier);
    }
  }
}
