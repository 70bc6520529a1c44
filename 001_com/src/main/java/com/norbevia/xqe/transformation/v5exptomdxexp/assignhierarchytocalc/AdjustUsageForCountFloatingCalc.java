/*
 * Sets FACT usage on the data item of the group that holds a measure calculation whose expression
 * is an MDX_COUNT node with at most one child. The planner runs it in pass 3 on calculated member
 * references. passesNodeCondition walks from the reference to its MDX set parent, then to its
 * grandparent group, and then into the definition's expression. apply assumes that chain and
 * changes the first data item of the grandparent group. apply also tags the node with a property
 * that the condition rejects, so each reference is handled at most once.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.trace.XQETrace;

public class AdjustUsageForCountFloatingCalc extends Transformation
{
	/**
	 * Key of the node property that apply sets to mark a reference as handled. Both methods spell
	 * this text as a literal rather than using the constant, so renaming the key means changing
	 * all three places.
	 */
	public static final String ADJUST_USAGE_FOR_NUMERIC_MEMBER_FUNCTIONS = "AdjustUsageForNumericMemberFunctions";

  public AdjustUsageForCountFloatingCalc()
  {
    this.mName = "Set usage to FACT for numeric member functions which cal defintion has been assigned to the measures.";
    this.mPassNumbers = new int[] { 3 };
    this.mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    MDXCalculatedMemberReference calcMemberReference = (MDXCalculatedMemberReference)node;
    // These casts need no checks because passesNodeCondition has already required an MDX_SET
    // parent and a COGMDX_GROUP grandparent with a non-null first data item.
    CogMDXGroup group = (CogMDXGroup)calcMemberReference.getParent().getParent();
    RSAPIDataItem dataItem = group.getFirstRSAPIDataItem();
    dataItem.setUsage(RSAPIUsage.FACT);

    node.setPropertyValue("AdjustUsageForNumericMemberFunctions", Boolean.TRUE);
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();

    // Rejects references that apply has already tagged. Comparing with == matches because apply
    // stores the Boolean.TRUE constant itself.
    if (node.getPropertyValue("AdjustUsageForNumericMemberFunctions") == Boolean.TRUE) {
      traceNodeCondition(false, "The transformation is not required.", trace);
      return false;
    }

    MDXCalculatedMemberReference calcMemberReference = (MDXCalculatedMemberReference)node;

    MDXCalculatedMemberDefinition definition = calcMemberReference.getDefinition();
    if (definition == null) {
      traceNodeCondition(false, "Target node has no definition.", trace);
      return false;
    }

    IHierarchy hier = definition.getHierarchy();

    if ((hier == null) || (hier.getDimension() == null)) {
      traceNodeCondition(false, "Target node has hierarchy or dimesnion.", trace);
      return false;
    }

    if (!hier.getDimension().isMeasuresDimension()) {
      traceNodeCondition(false, "Target node is not a measure.", trace);
      return false;
    }

    if ((calcMemberReference.getParent() == null) || (calcMemberReference.getParent().getType() != OLAPNodeTypeEnum.MDX_SET))
    {
      traceNodeCondition(false, "Target node's parent is not an mdx set.", trace);
      return false;
    }

    if ((calcMemberReference.getParent().getParent() == null) || (!calcMemberReference.getParent().getParent().isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)))
    {
      traceNodeCondition(false, "Target node's grandparent is not an mdx group.", trace);
      return false;
    }

    RSAPIDataItem dataItem = ((CogMDXGroup)calcMemberReference.getParent().getParent()).getFirstRSAPIDataItem();

    // Skipping items already at FACT means apply only turns a non-FACT usage into FACT.
    if ((dataItem == null) || (dataItem.getUsage() == RSAPIUsage.FACT)) {
      traceNodeCondition(false, "Target node's RSAPIDataItem is flagged as RSAPIUsage .FACT.", trace);
      return false;
    }

    if ((definition.getChild(0) == null) || (!definition.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION)))
    {
      traceNodeCondition(false, "Target node's definiton is not a numeric expression.", trace);
      return false;
    }

    AbstractMDXNode calcExpression = (AbstractMDXNode)definition.getChild(0);

    // Only a count passes. COUNT with one argument or with none is accepted, while COUNT with two
    // arguments, or any other expression type, is rejected.
    if ((calcExpression.getType() != OLAPNodeTypeEnum.MDX_COUNT) || (calcExpression.getNumberChildren() > 1))
    {
      traceNodeCondition(false, "Target node's definiton is not a summary with a single child.", trace);
      return false;
    }

    traceNodeCondition(true, "The transformation is required.", trace);
    return true;
  }
}
