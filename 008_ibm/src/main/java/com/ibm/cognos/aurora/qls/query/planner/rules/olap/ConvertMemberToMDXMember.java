/*
 * Rewrites a members selection action on an OLAP hierarchy into MDX member nodes, choosing the
 * shape by the action's operation type. apply sends ADD, REMOVE and KEEP to helpers that pass the
 * current selection and a new Set, Except or Intersect node to the inherited wrapCurrentSelection.
 * Any other type goes to a helper that clears earlier siblings and puts the members in their
 * place. Every helper turns plain members into base member nodes named by their unique name and
 * marked as measures when their hierarchy is the values hierarchy. Calculation members go through
 * convertCalculationRef, which binds references to matching calculated member definitions of the
 * enclosing MDX query.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.model.ICalculation;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ESelectionActionOperationType;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IMembersSelection;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseMember;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXCalculatedMemberDefinition;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXCalculatedMemberReference;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXExcept;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXIntersect;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionSpecification;

/**
 * Rule that converts a members selection action to MDX base members.
 */
public class ConvertMemberToMDXMember extends OLAPQueryRule
{
  public ConvertMemberToMDXMember()
  {
    mName="Convert a Members selection to a MDX Measure.";
    mPassNumbers = new int[]{2};
    mTypes=new int[]{QueryNodeTypeEnum.SELECTION_ACTION_MEMBERS};
    mMode=AbstractRule.Mode.TOP_DOWN;
  }

  public boolean passesNodeCondition(IXQEQueryNode anXQENode, PlanningEnvironment aPlanningEnvironment)
  {
    XQETrace trace = aPlanningEnvironment.getTrace();
    
    if (!hasOLAPDataSource(anXQENode))
    {
      traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
      return false;
    }

    IMembersSelection membersSelection=(IMembersSelection)anXQENode;
    IMember members[]=membersSelection.getMembers();
    // Null and empty member arrays are both rejected here, which is why the helpers loop over
    // getMembers without a null check.
    if(members==null || members.length==0)
    {
      traceNodeCondition(false, "No member to be converted.", trace);
      return false;
    }
    
    traceNodeCondition(true, "Member selection needs to be converted to a BaseMeasure.", trace);
    return true;
  }

  /**
   * Replaces the selection: the inherited removeAllChildNodesBefore is called with this action's
   * position in its parent, plain members are inserted from position 0 in their given order, and
   * then the action is detached. With plain members A and B, they land at positions 0 and 1 of the
   * parent.
   */
  private void selectionSetMembers(IXQEQueryNode aNode, XQENodeFactory aNodeFactory)
  {
    IMembersSelection membersSelection=(IMembersSelection)aNode;
    IXQEQueryNode parent=aNode.getParent();
    removeAllChildNodesBefore(parent,parent.getPositionOfChild(aNode));
    
    IMember[] members=membersSelection.getMembers();
    // insertPos counts only plain members; calculation references are placed by
    // convertCalculationRef, whose own counter starts at 0 on each call, so they also go to the
    // front of the parent.
    int insertPos=0;
    for(IMember member:members)
    {        
      if ((member instanceof ICalculation))
        convertCalculationRef((ICalculation)member, aNodeFactory, parent, parent);
      else
      {
        String mun=member.getUniqueName();
        BaseMember baseMember=(BaseMember)aNodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_MEMBER,aNode);
        baseMember.setMemberUniqueName(mun);
        baseMember.setMeasure(member.getHierarchy().isValues());
        parent.addChild(baseMember,insertPos++);
      }
    }
    // The action is detached last, after its members have been read and its position used.
    aNode.detach();
  }

  private void selectionAddMembers(IXQEQueryNode aNode, XQENodeFactory aNodeFactory)
  {
    IMembersSelection membersSelection=(IMembersSelection)aNode;

    IXQEQueryNode setNode=aNodeFactory.createNode(QueryNodeTypeEnum.MDX_SET);
    // The parent is captured before wrapCurrentSelection runs, because convertCalculationRef needs
    // the selection specification.
    IXQEQueryNode selectionSpec=aNode.getParent();
    wrapCurrentSelection(aNode,setNode,aNodeFactory);

    IMember[] members=membersSelection.getMembers();
    for(IMember member:members)
    {        
      if ((member instanceof ICalculation))
        convertCalculationRef((ICalculation)member, aNodeFactory, selectionSpec, setNode);
      else
      {
        String mun=member.getUniqueName();
        BaseMember baseMember=(BaseMember)aNodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_MEMBER,aNode);
        baseMember.setMemberUniqueName(mun);
        baseMember.setMeasure(member.getHierarchy().isValues());
        setNode.addChild(baseMember);
      }
    }
    // Once the set is filled, a Distinct node is inserted above it, so a member that appears more
    // than once in the set is reduced to one.
    IXQEQueryNode distinctFunctionNode=aNodeFactory.createNode(QueryNodeTypeEnum.MDX_DISTINCT);
    setNode.insertParent(distinctFunctionNode);
  }

  /**
   * The Except is marked with setAll(true) and passed to wrapCurrentSelection; the set of members
   * to remove is then appended after whatever that call attaches.
   */
  private void selectionRemoveMembers(IXQEQueryNode aNode, XQENodeFactory aNodeFactory)
  {
    IMembersSelection membersSelection=(IMembersSelection)aNode;

    MDXExcept except=(MDXExcept)aNodeFactory.createNode(QueryNodeTypeEnum.MDX_EXCEPT);
    except.setAll(true);
    IXQEQueryNode selectionSpec=aNode.getParent();
    wrapCurrentSelection(aNode,except,aNodeFactory);
    IXQEQueryNode bSet=aNodeFactory.createNode(QueryNodeTypeEnum.MDX_SET);
    except.addChild(bSet);

    IMember[] members=membersSelection.getMembers();
    for(IMember member:members)
    {        
      if ((member instanceof ICalculation))
        convertCalculationRef((ICalculation)member, aNodeFactory, selectionSpec, bSet);
      else
      {
        String mun=member.getUniqueName();
        BaseMember baseMember=(BaseMember)aNodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_MEMBER,aNode);
        baseMember.setMemberUniqueName(mun);
        baseMember.setMeasure(member.getHierarchy().isValues());
        bSet.addChild(baseMember);
      }
    }
  }

  /**
   * Mirrors selectionRemoveMembers with an Intersect instead of an Except, so the appended member
   * set is what to keep rather than what to drop.
   */
  private void selectionKeepMembers(IXQEQueryNode aNode, XQENodeFactory aNodeFactory)
  {
    IMembersSelection membersSelection=(IMembersSelection)aNode;

    MDXIntersect inode=(MDXIntersect)aNodeFactory.createNode(QueryNodeTypeEnum.MDX_INTERSECT);
    inode.setAll(true);
    IXQEQueryNode selectionSpec=aNode.getParent();
    wrapCurrentSelection(aNode,inode,aNodeFactory);
    IXQEQueryNode bSet=aNodeFactory.createNode(QueryNodeTypeEnum.MDX_SET);
    inode.addChild(bSet);

    IMember[] members=membersSelection.getMembers();
    for(IMember member:members)
    {        
      if ((member instanceof ICalculation))
        convertCalculationRef((ICalculation)member, aNodeFactory, selectionSpec, bSet);
      else
      {
        String mun=member.getUniqueName();
        BaseMember baseMember=(BaseMember)aNodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_MEMBER,aNode);
        baseMember.setMemberUniqueName(mun);
        baseMember.setMeasure(member.getHierarchy().isValues());
        bSet.addChild(baseMember);
      }
    }
  }

  public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
  {
    IMembersSelection membersSelection=(IMembersSelection)aNode;

     XQENodeFactory nodeFactory=aPlanningEnvironment.getNodeFactory();
    ESelectionActionOperationType opType=membersSelection.getOperationType();
    switch(opType)
    {
      case ADD:
        selectionAddMembers(aNode, nodeFactory);
        break;
      case REMOVE:
        selectionRemoveMembers(aNode, nodeFactory);
        break;
      case KEEP:
        selectionKeepMembers(aNode, nodeFactory);
        break;
      // Any operation type other than ADD, REMOVE and KEEP is handled as a selection that replaces
      // what came before it.
      default:
        selectionSetMembers(aNode,nodeFactory);
    }
  }

  /**
   * Every calculated member definition in the enclosing MDX query whose name matches adds a
   * reference at the front of the target node; if none matches an internal error is raised. The
   * selection specification is passed in, since a wrapped selection is no longer in the tree.
   */
  private void convertCalculationRef(ICalculation aCalculationRef, XQENodeFactory aNodeFactory, IXQEQueryNode aSelectionSpec, IXQEQueryNode aTarget)
  {
    // look for MDXCalculatedMemberDefinition among the children of the enclosing MDX query
    boolean foundCalcDef=false;
    
    // The search starts at the selection specification rather than at the action node, so it still
    // works after the action has been wrapped.
    IXQEQueryNode mdxQuery=aSelectionSpec.getAncestorOfType(QueryNodeTypeEnum.MDX_QUERY);
    // Each matching definition is inserted at the next position counting from 0, so several
    // matches keep their relative order at the front of the target.
    int insertPos=0;
    for(IXQEQueryNode child:mdxQuery.getChildrenOfType(QueryNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION))
    {
      MDXCalculatedMemberDefinition cmDef=(MDXCalculatedMemberDefinition)child; 
      if(cmDef.getName().equals(aCalculationRef.getName()))
      {
        // The hierarchy check runs only after a name matches, so a calculation with no matching
        // definition fails with the not-found error instead.
        validateCalculationSpec(aCalculationRef, aSelectionSpec);
        MDXCalculatedMemberReference calcMemberRef=(MDXCalculatedMemberReference)aNodeFactory.createNode(QueryNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);
        calcMemberRef.bind(cmDef);
        aTarget.addChild(calcMemberRef,insertPos++);
        foundCalcDef=true;
      }
    }
    if(!foundCalcDef)
      throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam,"No children of type MDX_CALC_MEMBER_DEFINITION were found");

  }

  private void validateCalculationSpec(ICalculation aCalculation, IXQEQueryNode aSelectionSpec)
  {
    // The hierarchies are compared with !=, so the check passes only when both sides are the same
    // object.
    if(aCalculation.getHierarchy()!=((SelectionSpecification)aSelectionSpec).getHierarchy())
      throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam,"Calculation hierarchy is not consistent with selection hierarchy");
  }
}
