package com.norbevia.xqe.transformation.olap.provider.msas.msas2000;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXLevel;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.BaseLevel;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXFilter;
import com.norbevia.xqe.ast.olap.MDXLevel;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.MDXOrdinal;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSetItem;
import com.norbevia.xqe.ast.olap.MDXTupleItem;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/** Algebraic Form
 *  Rule: Filter an ancestors function on a ragged hierarchy so that only members of the specified level are kept.
 *  Transformation refactoring rule:
 *  <ol>
 *    <li>MDXAncestor or MDXAncestors with a specified level</li>
 *    <li>The specified hierarchy must be a ragged hierarchy.</li>
 *    <li>The expression is wrapped in a filter whose condition compares the ordinal of the level of the
 *    current member of the hierarchy with the ordinal of the level specified in the original ancestors function.</li>
 *  </ol>
 */
public class AddOrdinalFilterToAncestorExprs extends ProviderTransformation {
  public static final String PROP_BOOLEAN_FILTER_ADDED_TO_ANCESTOR = "filterAddedToAncestorApplied";

  // Constructor
  public AddOrdinalFilterToAncestorExprs() {
    super(new String[]{"XO"});
    mName = "AddOrdinaltoAncestorFilters for MSAS";
    mPassNumbers = new int[]{46};
    mTypes = new int[]{OLAPNodeTypeEnum.MDX_ANCESTOR, OLAPNodeTypeEnum.MDX_ANCESTORS};
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment env)
  {
    // Get the factory
    IXQENodeFactory factory = env.getNodeFactory();
    // Get level expression
    AbstractMDXLevel level = (AbstractMDXLevel)node.getChild(1);

    // Need a set, that way filter cardinality can be boolean or tuple
    MDXSet set = (MDXSet)factory.createNode(OLAPNodeTypeEnum.MDX_SET);
    // Wrapping the ancestor node first means every later insertParent on the wrapper stacks above
    // it, so the tree grows from the inside out.
    node.insertParent(set);

    // Create the filter
    MDXFilter filter = (MDXFilter)factory.createNode(OLAPNodeTypeEnum.MDX_FILTER);
    // The filter becomes the parent of the set, so the set stays the filter's first child and the
    // comparison added below becomes its second.
    set.insertParent(filter);

    // The tuple item wraps the filter with a zero constant as second child, which takes item 0 of
    // the filtered result.
    MDXTupleItem lhs = (MDXTupleItem)factory.createNode(OLAPNodeTypeEnum.MDX_TUPLEITEM);
    filter.insertParent(lhs);
    MDXNumericConstant zeroL = (MDXNumericConstant)factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT);
    zeroL.setConstantValue(XQEIntegerPool.getInteger(0));
    lhs.addChild(zeroL);

    // The set item is inserted above the tuple item, giving item(item(filter, 0), 0); this order
    // must hold for the wrappers to nest the right way.
    MDXSetItem rhs = (MDXSetItem)factory.createNode(OLAPNodeTypeEnum.MDX_SETITEM);
    filter.insertParent(rhs);
    MDXNumericConstant zeroR = (MDXNumericConstant)factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT);
    zeroR.setConstantValue(XQEIntegerPool.getInteger(0));
    rhs.addChild(zeroR);

    // Only type 1044 gets an extra set around the item expression, so its result keeps set
    // cardinality.
    if (node.getType() == OLAPNodeTypeEnum.MDX_ANCESTORS)
    {
      MDXSet mdxSet = (MDXSet)factory.createNode(OLAPNodeTypeEnum.MDX_SET);
      lhs.insertParent(mdxSet);
    }

    // Filters need a comparison operator
    MDXComparisonOperator cond = (MDXComparisonOperator)factory.createNode(OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR);
    // Operator type 1 is the comparison applied between the two ordinals built below.
    cond.setOperatorType(MDXComparisonOperator.COMP_OP_EQ);
    filter.addChild(cond);

    // Make ordinal of the level of the current member of the hierarchy
    MDXOrdinal leftarg = (MDXOrdinal)factory.createNode(OLAPNodeTypeEnum.MDX_ORDINAL);
    // The hierarchy comes from the level child, so both ordinals refer to the same hierarchy.
    BaseHierarchy baseHierarchy = MDXBuilder.buildMDXBaseHierarchyExpr(factory, level.getLevel().getHierarchy());
    leftarg.addChild(baseHierarchy);

    MDXLevel levelfunc = (MDXLevel)factory.createNode(OLAPNodeTypeEnum.MDX_LEVEL);
    // Inserting the level function and then the current member above the hierarchy gives
    // level(currentmember(hierarchy)), with the ordinal as outermost node.
    baseHierarchy.insertParent(levelfunc);

    MDXCurrentMember currmemfunc = (MDXCurrentMember)factory.createNode(OLAPNodeTypeEnum.MDX_CURRENTMEMBER);
    baseHierarchy.insertParent(currmemfunc);

    cond.addChild(leftarg);

    // Make ordinal of the given level
    MDXOrdinal rightarg = (MDXOrdinal)factory.createNode(OLAPNodeTypeEnum.MDX_ORDINAL);
    // A copy is used because the original level stays as the second child of the ancestor node;
    // one node can't have two parents.
    AbstractMDXLevel levelcopy2 = (AbstractMDXLevel)factory.copyNode(level);
    rightarg.addChild(levelcopy2);

    cond.addChild(rightarg);

    // set the property so that this transformation is not run again on the new filtered expression
    node.setPropertyValue(PROP_BOOLEAN_FILTER_ADDED_TO_ANCESTOR, Boolean.TRUE);
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
  {
    // Get the trace
    XQETrace trace = env.getTrace();

    // Ensure the super class condition passes
    if (!super.passesNodeCondition(node, env))
      return false;

    // Throws rather than returning false when the child categories do not fit the node.
    node.throwOnInvalidChildCategories();

    // check if already performed
    if (node.getPropertyValue(PROP_BOOLEAN_FILTER_ADDED_TO_ANCESTOR) != null)
    {
      traceNodeCondition(false, "The transformation has already been applied.", trace);
      return false;
    }

    // Check that the second child is a level
    if (node.getChild(1).getType() != OLAPNodeTypeEnum.MDX_BASE_LEVEL)
    {
      traceNodeCondition(false, "The second child of the MDXAncestor(s) node is not a level.", trace);
      return false;
    }
    // The cast is valid because type 1065 was checked just above.
    BaseLevel level = (BaseLevel)node.getChild(1);
    
    // Only ragged hierarchies need the filter; elsewhere the ancestors already lie on the
    // requested level.
    if (!level.getLevel().getHierarchy().isRagged())
    {
      traceNodeCondition(false, "The MDXAncestor(s) function does not project a ragged hierarchy.", trace);
      return false;
    }

    traceNodeCondition(true, "Ordinal check must be added.", trace);
    return true;
  }
}
