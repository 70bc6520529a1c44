package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BetweenExpression;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5InRangeExpression;
import com.norbevia.xqe.ast.v5Exp.V5LiteralNull;
import com.norbevia.xqe.ast.v5Exp.V5LiteralRange;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5StringFunction;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.ArrayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This transformation converts a V5InRangeExpression into the equivalent conditional
 * expression built from in, comparison, between and logical expressions.
 */
public final class ConvertV5InRangeToCondition extends Transformation
{

    /**
     * Constructor
     * @param passNum The pass number.
     */
    public ConvertV5InRangeToCondition(int passNum[])
    {
        super();
        mName = "Convert V5InRangeExpression To Conditional Expression.";
        mPassNumbers = passNum;
        mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP};
    }

    /**
     * Given the portion of the Syntax tree that's passed in it converts the In range epxression into an
     * OR condition
     *
     * @param qNode The portion of the query syntax tree that is passed in
     * @param planningEnv The planning environment that contains the configuration.
     */
    public void apply(IXQEQueryNode qNode, PlanningEnvironment planningEnv)
    {
        IXQENodeFactory nodeFactory = planningEnv.getNodeFactory();
        V5Query v5Query = (V5Query) qNode.getAncestorOfType(V5NodeTypeEnum.QUERY);

        // in_range_truncated is only supported for tabular queries.
        boolean inRangeTruncated = "in_range_truncated".equals(((V5InRangeExpression) qNode).getNativeName().toLowerCase());
        // The check runs before any tree change, so the query is left as it was when the plan
        // fails.
        if (inRangeTruncated && !v5Query.isTabular()) {
            //error.
            throw new XQERuntimeException(XQEMessageKeys.PLN_V5PlanFailed, qNode.getNodeTypeName());
        }

        IXQEQueryNode result = null;
        IXQEQueryNode condition = null;

        // first move the literal values (non literalrange) to a in expression.
        IXQEQueryNode value = qNode.getChild(0);
        IXQEQueryNode inExp = null;
        IXQEQueryNode notInExp = null;


        // Collect the literal value and literal null children
        int types[] = new int[] { V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE };
        // Always true, so null literals (201023) are always collected next to literal values
        // (201026).
        boolean enableNulls = true;
        if (enableNulls)
        {
            types = new int[] { V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE, V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL };
        }

        List<IXQEQueryNode> v5LiteralValues = new ArrayList<IXQEQueryNode>();
        // Child 0 is the value being tested; the literals to match start at index 1.
        for (int i = 1; i < qNode.getNumberChildren(); i++)
        {
            if (ArrayUtil.contains(types, qNode.getChild(i).getNodeType()))
            {
                v5LiteralValues.add(qNode.getChild(i));
            }
        }

        // split the inclusive literal values into one list and the exclusive values into another
        List<IXQEQueryNode> inclusiveLiterals = new ArrayList<IXQEQueryNode>();
        List<IXQEQueryNode> exclusiveLiterals = new ArrayList<IXQEQueryNode>();
        for(int i = 0; i < v5LiteralValues.size(); i++)
        {
            IXQEQueryNode lit = v5LiteralValues.get(i);
            boolean inc = true;
            if (lit instanceof V5LiteralValue)
            {
                // The casts assume only the two collected node types appear in the list.
                inc = ((V5LiteralValue)lit).getInclusive();
            }
            else
            {
                inc = ((V5LiteralNull)lit).getInclusive();
            }
            if(inc)
            {
                inclusiveLiterals.add(lit);
            }
            else
            {
                exclusiveLiterals.add(lit);
            }
        }

        boolean newWayForInvert = ReplaceV5BoundParameterWithParameterValue.useNewWayForInvert();

        // In the new mode, exclusive literals are dropped whenever any inclusive literal exists;
        // only when every literal is exclusive are they turned into an in filter, which then keeps
        // each literal's own operator only in the single-value case.
        if(newWayForInvert)
        {
            // if there are inclusive literals, then all of them can be handled by an
            // '... in (..)' filter
            if(inclusiveLiterals.size() > 0)
            {
                result = createInExp(nodeFactory, value, inclusiveLiterals);
            }
            else
            {
                // all the items are exclusive: put them into an '... in (..)' filter
                result = createInExp(nodeFactory, value, exclusiveLiterals);
            }
        }
        else
        {
            // either a in(..) or not in(..) (or both) depending on if there was an inclusive/exclusive filter
            inExp = createInExp(nodeFactory, value, inclusiveLiterals);
            // In the old mode, both lists are turned into conditions and combined with OR; an
            // empty list gives null, and combineConditions skips it.
            notInExp = createNotInExp(nodeFactory, value, exclusiveLiterals);

            // combine them into one large OR expression
            result = combineConditions(nodeFactory, inExp, notInExp);
        }

        // move the simple and non simple range and expression values.
		IXQEQueryNode[] v5LiteralRangeNodes = qNode.getChildrenOfTypesOrdered(new int[] { V5ExpNodeTypeEnum.V5_EXP_LITERAL_RANGE });
		
        List<IXQEQueryNode> simpleLiterals = new ArrayList<IXQEQueryNode>();
        List<IXQEQueryNode> nonSimpleLiterals = new ArrayList<IXQEQueryNode>();

        // sort out the simple and non simple literal ranges.
        for(IXQEQueryNode lit : v5LiteralRangeNodes)
        {
            V5LiteralRange litRange = (V5LiteralRange)lit;
            // Subtype 3 marks a single-value range; its literal joins the in list, and all other
            // subtypes are expanded below.
            if (litRange.getSubType() == V5LiteralRange.SUBTYPE_SIMPLEVALUE)
            {
                // Detach the simple range node and keep its literal value.
                IXQEQueryNode detachedLitRange = litRange.detach();
                // The child is taken after detaching the range, so the literal moves with the
                // detached node rather than staying in qNode.
                simpleLiterals.add(detachedLitRange.getChild(0));
            }
            else
            {
                nonSimpleLiterals.add(litRange);
            }
        }

        // create an expression for the simple values
        inExp = createInExp(nodeFactory, value, simpleLiterals);

        // if the result is null, then set it to the inExp just created,
        // otherwise combine both with an or
        if (result == null)
        {
            result = inExp;
        }
        else
        {
            result = combineConditions(nodeFactory, result, inExp);
        }

        // process the non simple range values
        for(int i = 0; i < nonSimpleLiterals.size(); i++)
        {
            // new range node
            V5LiteralRange rangeValue = (V5LiteralRange)nonSimpleLiterals.get(i).detach();

            switch(rangeValue.getSubType())
            {
                // Subtype 0: unbounded start; subtype 1: unbounded end; subtype 2: both bounds.
                case V5LiteralRange.SUBTYPE_UNBOUNDSTART:
                {
                    // unbounded start: x <= end bound
                    condition = createUnboundedStartRangeExpression(rangeValue, value, nodeFactory, inRangeTruncated);
                }
                break;
                case V5LiteralRange.SUBTYPE_UNBOUNDEND:
                {
                    // unbounded end: x >= start bound
                    condition = createUnboundedEndRangeExpression(rangeValue, value, nodeFactory);
                }
                break;
                case V5LiteralRange.SUBTYPE_CLOSED:
                {
                    condition = createBoundRangeExpression(rangeValue, value, nodeFactory, inRangeTruncated);
                }
                break;
                default:
                {
                    // This should never happen
                    qNode.throwInternalError("Invalid SubType for node.");
                }
            }

            // if the range value is not inclusive, then negate the expression.
            if(!newWayForInvert && (!rangeValue.getInclusive()))
            {
                // Logical subtype 2 is NOT; in the old mode it wraps an exclusive range. The new
                // mode applies no negation here.
                V5LogicalExpression notExpression = (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
                notExpression.setSubType(V5LogicalExpression.SUBTYPE_NOT);
                notExpression.addChild(condition);
                condition = notExpression;
            }

            if (result == null)
            {
                result = condition;
            }
            else
            {
                result = combineConditions(nodeFactory, result, condition);
            }
        }

        // get the parent node and exchange the result with it.
        IXQEQueryNode parent = qNode.getParent();
        // If every list was empty, result is still null when it is swapped in; passesNodeCondition
        // is meant to stop that case from reaching here.
        parent.exchangeChildNode(qNode, result);
    }

    /**
     * Creates an 'IN' expression for comparison expression copies... b or c or d or...
     *
     * @param nodeFactory the node factory to help with node creation
     * @param left the main value that we're trying to find in the in exp
     * @param values the values to be added to the in expression.
     */
    private IXQEQueryNode createInExp(IXQENodeFactory nodeFactory, IXQEQueryNode left, List<IXQEQueryNode> values)
    {
        // if there's no values: create nothing...
        if(0 == values.size())
        {
            return null;
        }
        // if there's one value: create something like (a = 5)
        else if(1 == values.size() && values.get(0) instanceof V5LiteralValue)
        {
            // A single value becomes a plain comparison, with = or its exclusive counterpart
            // according to the literal's inclusive flag; a single null literal uses the in
            // expression below instead.
            return createSimpleExpression((V5LiteralValue)values.get(0), left, nodeFactory);
        }
        // if there's more than one value, just use the 'x in (...)' expression
        else
        {
            IXQEQueryNode inExp = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_IN_EXP);
            // The tested value is deep-copied for each generated expression, because the same
            // subtree cannot have two parents.
            inExp.addChild(nodeFactory.deepCopyNode(left));
            for(IXQEQueryNode value : values)
            {
                // Moving takes the literals out of their old parent; a list can be passed here
                // only once.
                value.move(inExp);
            }
            return inExp;
        }
    }

    /**
     * Creates a 'NOT IN' expression for comparison expression copies... not(b or c or d or...)
     *
     * @param nodeFactory the node factory to help with node creation
     * @param left the main value that we're trying to find in the in exp
     * @param values the values to be added to the in expression.
     */
    private IXQEQueryNode createNotInExp(IXQENodeFactory nodeFactory, IXQEQueryNode left, List<IXQEQueryNode> values)
    {
        // if there's no values: create nothing.
        if(0 == values.size())
        {
            return null;
        }
        // if there's one value: create a single comparison
        else if(1 == values.size() && values.get(0) instanceof V5LiteralValue)
        {
            // The single-value case does not negate; the exclusive operator set by
            // createSimpleExpression does that instead.
            return createSimpleExpression((V5LiteralValue)values.get(0), left, nodeFactory);
        }
        // if there's more than one value: create something like not (a in (...))
        else
        {
            // create an 'in' subexpression that's the entire set of values
            IXQEQueryNode inExp = createInExp(nodeFactory, left, values);
            // negate the expression
            V5LogicalExpression notExp = (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
            notExp.setSubType(V5LogicalExpression.SUBTYPE_NOT);
            notExp.addChild(inExp);
            return notExp;
        }
    }

    /**
     * Combines two expressions into an or expression. May return null if given null conditions.
     *
     * @param nodeFactory the node factory to create the OR expression
     * @param condition1 the first condition
     * @param condition2 the second condition
     * @return the combined expression. May return null if the function was passed only null conditions.
     */
    private IXQEQueryNode combineConditions(IXQENodeFactory nodeFactory, IXQEQueryNode condition1, IXQEQueryNode condition2)
    {
        if (condition1 == null && condition2 == null)
        {
            return null;
        }
        else if (condition1 == null)
        {
            return condition2;
        }
        else if (condition2 == null)
        {
            return condition1;
        }
        V5LogicalExpression orExpression = (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
        // Logical subtype 1 is OR; the two conditions keep their given order.
        orExpression.setSubType(V5LogicalExpression.SUBTYPE_OR);
        orExpression.addChild(condition1);
        orExpression.addChild(condition2);
        return orExpression;
    }



    /**
     * Creates a comparison of the value with a single literal: an equality comparison
     * when the literal is inclusive, otherwise its exclusive counterpart.
	 *
     * @param simpleValue The literal value to compare with.
     * @param qNode The value to be compared.
     * @param nodeFactory the node factory.
	 * @return IXQEQueryNode The V5ComparisonExpression.
	 */
    IXQEQueryNode createSimpleExpression(V5LiteralValue simpleValue,
                                         IXQEQueryNode  qNode,
                                         IXQENodeFactory nodeFactory)
	{
        int operator = 2;
        if (!simpleValue.getInclusive())
        {
            // Operator 2 is equals and 3 its exclusive counterpart.
            operator = 3;
        }
		V5ComparisonExpression equalsComparison = (V5ComparisonExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
		equalsComparison.setSubType(operator);
		equalsComparison.addChild(nodeFactory.deepCopyNode(qNode));
		equalsComparison.addChild(simpleValue);

		return equalsComparison;
	}

    /**
     * Create the condition for a bound range: a between expression when both bounds are
     * inclusive, otherwise (x > start) AND (x < end) with the inclusive operators where needed.
     *
     * @param range  bound range for a the selection parameter
     * @param qNode the selection parameter
     * @param nodeFactory the node factory
     * @param inRangeTruncated true for in_range_truncated
     * @return the condition
     */
    IXQEQueryNode createBoundRangeExpression(V5LiteralRange range,
                                                   IXQEQueryNode  qNode,
                                                   IXQENodeFactory nodeFactory,
                                                   boolean inRangeTruncated)
    {
        IXQEQueryNode condition = null;

        V5LiteralValue startBound = (V5LiteralValue)range.getChild(0);
        V5LiteralValue endBound = (V5LiteralValue)range.getChild(1);

        // Subtype 4 is the inclusive start operator, 5 the exclusive one; 1 is the inclusive end
        // operator, 0 the exclusive one.
        int startBoundExpression = 4;
        int endBoundExpression = 1;

        if (!startBound.getInclusive())
        {
            startBoundExpression = 5;
        }
        if (!endBound.getInclusive())
        {
            endBoundExpression = 0;
        }

        if (startBoundExpression == 4 &&
                endBoundExpression == 1)
        {
            // For truncated text ranges, between cannot be used, because the end must be compared
            // against a prefix of the value.
            if (mustAdjustInRangeTruncated(inRangeTruncated, endBound.getDataType()))
            {
                // split the between into x >= start AND substring(x, 1, length(end)) <= end
                // so that values starting with the end bound are included as well.
                IXQEQueryNode endRange = createUnboundedEndRangeExpression(range, qNode, nodeFactory);

                IXQEQueryNode startRange = createUnboundedStartRangeExpression(range, qNode, nodeFactory, inRangeTruncated);

                condition = createAndExpression(nodeFactory, endRange, startRange);

                // The two helpers each detach child 0 in turn (start, then end); this clears
                // anything left over.
                range.detachChildren();
            }

            else
            {

                V5BetweenExpression betweenComparison = (V5BetweenExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BETWEEN_EXP);
                betweenComparison.addChild(nodeFactory.deepCopyNode(qNode));
                betweenComparison.addChild(range.detachChild(0));
                // Detaching child 0 twice takes the start bound, then the end bound, since the
                // first detach shifts the end to index 0.
                betweenComparison.addChild(range.detachChild(0));
                condition = betweenComparison;
            }
        }
        else
        {
            V5ComparisonExpression startBoundComparison = (V5ComparisonExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
            startBoundComparison.setSubType(startBoundExpression);
            startBoundComparison.addChild(nodeFactory.deepCopyNode(qNode));
            startBoundComparison.addChild(range.detachChild(0));

            IXQEQueryNode clonedValue = nodeFactory.deepCopyNode(qNode);

            if (mustAdjustInRangeTruncated(inRangeTruncated, endBound.getDataType()))
            {
               // The prefix length is the end bound's text length; for example, end "Smi" compares
               // substring(x, 1, 3) so that "Smith" <= "Smi" holds.
               int substringSize = endBound.getValue().toString().length();
               clonedValue = createSubstringExpression(nodeFactory, clonedValue, 1, substringSize);
            }

            V5ComparisonExpression endBoundComparison = (V5ComparisonExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
            endBoundComparison.setSubType(endBoundExpression);
            endBoundComparison.addChild(clonedValue);
            endBoundComparison.addChild(range.detachChild(0));

            V5LogicalExpression andExpression = createAndExpression(nodeFactory,
                    startBoundComparison,
                    endBoundComparison);
            condition = andExpression;
        }
        return condition;
    }

    /**
     * Create the condition for a range with an unbounded start: x <= end bound,
     * or x < end bound when the bound is exclusive.
     *
     * @param range the range.
     * @param qNode the main value.
     * @param nodeFactory the node factory.
     * @param inRangeTruncated true for in_range_truncated
     * @return the comparison expression
     */
    IXQEQueryNode createUnboundedStartRangeExpression(V5LiteralRange range,
                                                       IXQEQueryNode qNode,
                                                       IXQENodeFactory nodeFactory,
                                                       boolean inRangeTruncated)
    {
        IXQEQueryNode condition = null;

        // For an unbounded start, child 0 is the end bound; in the bound-range use it is the end
        // only because the start has already been detached.
        V5LiteralValue endBound = (V5LiteralValue)range.getChild(0);
        int endBoundExpression = 1;
        IXQEQueryNode clonedValue = nodeFactory.deepCopyNode(qNode);


        if (!endBound.getInclusive())
        {
            endBoundExpression = 0;
        }

        if (mustAdjustInRangeTruncated(inRangeTruncated, endBound.getDataType()))
        {
          int substringSize = endBound.getValue().toString().length();
          clonedValue = createSubstringExpression(nodeFactory, clonedValue, 1, substringSize);
        }

        V5ComparisonExpression endComparison = (V5ComparisonExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
        endComparison.setSubType(endBoundExpression);
        endComparison.addChild(clonedValue);
        endComparison.addChild(range.detachChild(0));

        condition = endComparison;

        return condition;
    }

    /**
     * Create the condition for a range with an unbounded end: x >= start bound,
     * or x > start bound when the bound is exclusive.
     *
     * @param range the range.
     * @param qNode the main value.
     * @param nodeFactory helps create boolean exp.
     * @return the comparison expression
     */
    IXQEQueryNode createUnboundedEndRangeExpression(V5LiteralRange range,
                                                       IXQEQueryNode qNode,
                                                       IXQENodeFactory nodeFactory)
    {
        IXQEQueryNode condition = null;

        V5LiteralValue startBound = (V5LiteralValue)range.getChild(0);
        int startBoundExpression = 4;

        if (!startBound.getInclusive())
        {
            startBoundExpression = 5;
        }

        V5ComparisonExpression startComparison = (V5ComparisonExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
        startComparison.setSubType(startBoundExpression);
        startComparison.addChild(nodeFactory.deepCopyNode(qNode));
        startComparison.addChild(range.detachChild(0));

        condition = startComparison;

        return condition;
    }

    /**
     * The value is wrapped in place through insertParent, so it must be a fresh copy that is not
     * yet attached elsewhere.
     */
    private V5StringFunction createSubstringExpression(IXQENodeFactory nodeFactory,
                                                       IXQEQueryNode value,
                                                       int fromPos,
                                                       int forSize
                                                 )
    {
          // x => substring(x,fromPos,forSize)
          final int SUBSTRING = 2;
          V5StringFunction substringNode = (V5StringFunction) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_STRING_FCN);
          substringNode.setSubType(SUBSTRING);
          // per default add the comparedText to first substring parameter
          value.insertParent(substringNode);

          // create Int Literal children for substring parameter 2 (fromPos) and 3 (forSize)
          V5LiteralValue fromPosNode =(V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
          fromPosNode.setDataType(IntegerType.INTEGERTYPE);
          // Positions are 1-based, as in SQL substring.
          fromPosNode.setValue(Integer.toString(fromPos));
          V5LiteralValue forSizeNode =(V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
          forSizeNode.setDataType(IntegerType.INTEGERTYPE);
          forSizeNode.setValue(Integer.toString(forSize));

          // add children to substring function
          substringNode.addChild(fromPosNode);
          substringNode.addChild(forSizeNode);

          return substringNode;
    }

    /**
     * Create And boolean expression node with less than and more than boolean expressions
     *
     * AND_OR_OPERATOR : 0 equals AND
     * AND_OR_OPERATOR : 1 equals OR
     *
     *
     * @param nodeFactory
     * @param startRange
     * @param endRange
     * @return V5LogicalExpression
     */
    private V5LogicalExpression createAndExpression(IXQENodeFactory nodeFactory,
    												IXQEQueryNode startRange,
    												IXQEQueryNode endRange)
    {
        V5LogicalExpression andNode = (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
        // Logical subtype 0 is AND.
        andNode.setSubType(V5LogicalExpression.SUBTYPE_AND);
        andNode.addChild(startRange);
        andNode.addChild(endRange);
        return andNode;
    }


    private boolean mustAdjustInRangeTruncated(boolean inRangeTruncated, IDataType dataType)
    {
      if (inRangeTruncated)
      {
         if (dataType.isTextType())
         {
            return true;
         }
         else
         {
            // A truncated range on a non-text bound is rejected rather than compared in full.
            throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidDataTypeForInRangeTruncated);
         }
      }
      return false;
    }


    /**
     * This method verifies that the V5InRangeExpression node has at least one literal value
     * or literal range child.
     * @param qNode The portion of the query syntax tree that is passed in
     * @param planningEnv contains the planning environment.
     * @return boolean True if the condition passes, false if not.
     */
    public boolean passesNodeCondition(IXQEQueryNode qNode, PlanningEnvironment planningEnv)
    {
    	XQETrace oTrace = planningEnv.getTrace();

        // A node with only a value child and no literal or range children is left alone, so apply
        // never builds an empty condition for it.
        if (qNode.getNumberChildrenOfTypes(new int[] {
                V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE, V5ExpNodeTypeEnum.V5_EXP_LITERAL_RANGE
        }) == 0)
        {
        	traceNodeCondition(false, "There are no V5LiteralRange children for the node.", oTrace);
            return false;
        }
        traceNodeCondition(true, "The node is ready to process.", oTrace);
        return true;
    }
}
