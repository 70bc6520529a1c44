package com.norbevia.xqe.transformation.olap.provider.msas.msas2000;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

/**
 * OptimizeAggregateOnCrossjoinSets
 * <P>
 * Description:
 * </P>
 * When a Sum, Minimum or Maximum summary function is applied to a crossjoin, the summary is split into
 * nested summaries: the outer summary is applied to the first operand of the crossjoin and its value is
 * a new summary over the second operand.
 *
 * <PRE>
 *    summary(crossjoin(a, b), value)
 *  to
 *    summary(a, summary(b, value))
 * </PRE>
 */

public class OptimizeAggregateOnCrossjoinSets extends ProviderTransformation
{
  public OptimizeAggregateOnCrossjoinSets()
  {
    super(new String[]{"XO"});
    mName = "OptimizeAggregateOnCrossjoinSets.";
    mPassNumbers = new int[]{41};
    mTypes = new int[]{OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION};
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment env)
  {
    IXQENodeFactory factory = env.getNodeFactory();

    // The new summary takes the second child of the crossjoin
    MDXCrossjoin crossjoin = (MDXCrossjoin)node.getChild(0);
    MDXSummaryFunction newSummary = (MDXSummaryFunction)factory.createNode(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
    // The crossjoin's second operand becomes the first child of the new summary, and its summary
    // type matches the outer one.
    crossjoin.getChild(1).move(newSummary);
    newSummary.setSummaryType(((MDXSummaryFunction)node).getSummaryType());
    // The value expression is optional; when present it moves into the inner summary, giving
    // summary(a, summary(b, value)).
    if(node.getNumberChildren() > 1) {
      node.getChild(1).move(newSummary);
    }
    // Now promote just the lhs of the crossjoin
    node.exchangeChildNode(crossjoin, crossjoin.detachChild(0));
    node.addChild(newSummary);
  }

  /**
   * Returns true when the set may be split across nested summaries; firstCrossjoin is true only
   * along the left spine of nested crossjoins.
   */
  protected boolean isValidSetForCrossjoinReplacement(AbstractMDXSet set, boolean firstCrossjoin) {
    switch(set.getType()) {
    case OLAPNodeTypeEnum.MDX_CROSSJOIN:
      // The left operand keeps the caller's flag and the right operand is always checked as not
      // first, so restricted set types are accepted only at the far left.
      if ((isValidSetForCrossjoinReplacement((AbstractMDXSet)set.getChild(0), firstCrossjoin)) && (isValidSetForCrossjoinReplacement((AbstractMDXSet)set.getChild(1), false)))
        return true;
      return false;

    case OLAPNodeTypeEnum.MDX_SET:
      // A single-child set directly under a crossjoin is rejected; sets with zero or several
      // children, or with another parent, are accepted.
      return ((set.getNumberChildren() != 1) || (!set.getParent().isOfCategory(OLAPNodeTypeEnum.MDX_CROSSJOIN)));

      // These set types are only accepted on the first crossjoin.
    case OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION:
    case OLAPNodeTypeEnum.MDX_FILTER:
    case OLAPNodeTypeEnum.MDX_ORDER:
    case OLAPNodeTypeEnum.MDX_TUPLE:
      return firstCrossjoin;

    default:
      break;
    }

    // Otherwise check the set children recursively
    boolean bResult = true;
    // Only children of category 1021 are checked, and the loop stops at the first failure.
    for(int i = 0; (i < set.getNumberChildren()) && bResult; i ++)
    {
      if(set.getChild(i).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
        bResult &= isValidSetForCrossjoinReplacement((AbstractMDXSet)set.getChild(i), firstCrossjoin);
    }
    return bResult;
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
  {
    XQETrace trace = env.getTrace();

    if(!super.passesNodeCondition(node, env))
      return false;

    // Currently, if the summary function is Sum, Minimum, or Maximum, the aggregations can "cascade" up through nestings
    // like a crossjoin. Thus, the root node of the crossjoin can be the argument.
    MDXSummaryFunctionTypeEnum type = ((MDXSummaryFunction)node).getSummaryType();
    // Sum, minimum and maximum give the same result when taken in stages over a crossjoin; a count
    // or an average would not.
    if ((type != MDXSummaryFunctionTypeEnum.SUM) &&
        (type != MDXSummaryFunctionTypeEnum.MINIMUM) &&
        (type != MDXSummaryFunctionTypeEnum.MAXIMUM))
    {
      traceNodeCondition(false, "The current aggregation type does not support cascading", trace);
      return false;
    }

    // If the first operand is not a crossjoin, then there is nothing to be done.
    if(!node.getChild(0).isOfCategory(OLAPNodeTypeEnum.MDX_CROSSJOIN))
    {
      traceNodeCondition(false, "The first operand of the aggregate is not a crossjoin", trace);
      return false;
    }

    // Check for children recursively of the crossjoin. We insist upon a reasonable strong condition.
    if(!isValidSetForCrossjoinReplacement((AbstractMDXSet)node.getChild(0), true))
    {
      traceNodeCondition(false, "One of crossjoin children is not applicable to this transformation", trace);
      return false;
    }
    return true;
  }
}
