/*
 * Rewrites a V5 member forecast function node into an MDX forecast expression wrapped in a
 * calculated member. passesNodeCondition checks the argument shapes and the V5 member function
 * ancestor before apply runs. apply detaches the measure, the modeled set and the context tuple.
 * generateForecastTuple then moves the context members that match the set's hierarchies into the
 * forecast tuple, and generateForecastOrderValue moves the rest into the value tuple, so the two
 * must run in that order on the same context tuple. The forecast expression becomes a calculated
 * member that replaces the V5 node, and any solve order ties with future period members in the
 * historical set are then broken.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXStringValueExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.CogMDXForecast;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXStringConstant;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5AggregateTupleClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberForecastFunction;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5OrderedValueExpression;
import com.norbevia.xqe.ast.v5Exp.parser.ASTMemberForecastFunction;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Forecast;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 *Converts the V5 FORECAST function to the MDX MDXForecast Function.
 */
public class ConvertV5MemberForecastToMDXForecast extends AbstractV5ToCogMDXTransformation
{
   static public final String STRING_NAME = "Forecast"; // $NON-NLS-1$

	/**
	 * Construct.
	 */
	public ConvertV5MemberForecastToMDXForecast() {
		mName = "Converts a V5 Member Forecast Function to a MDX expression."; // $NON-NLS-1$
		// The transformation runs only in pass 2.
		mPassNumbers = new int[]{ 2 };
		mTypes = new int[]{ V5ExpNodeTypeEnum.V5_EXP_LINKMEMBER_FCN };
	}
	
	/**
	 * Fills forecastTuple with one member per hierarchy of the forecast set. For a plain set it
	 * takes the first context-tuple member on the same projected hierarchy and detaches it, so it
	 * is not reused later. If none matches, it builds a current member expression on the set's
	 * first projected hierarchy. A crossjoin is walked left operand first, then right, so the
	 * tuple's member order follows the crossjoin order. Example: a crossjoin of a time set and a
	 * product set, with a context tuple holding only a product member, yields (current time
	 * member, that product member) and leaves the context tuple empty.
	 */
	public static void generateForecastTuple(IXQEQueryNode node, AbstractMDXSet forecastSet, MDXTuple forecastTuple, V5AggregateTupleClause childTuple, IXQENodeFactory nodeFactory)
	{
		// Crossjoins are split and each operand is handled separately.
		if ( forecastSet.getType() != OLAPNodeTypeEnum.MDX_CROSSJOIN )
		{
			AbstractMDXNode childForecastTuple = null;

			MDXHierInfo childHierInfo = forecastSet.getHierarchyInfo();
			for ( int j = 0 ; j < childTuple.getNumberChildren() ; ++j )
			{
				AbstractMDXNode member = (AbstractMDXNode )childTuple.getChild(j);
				if ( childHierInfo.compareProjectedHierarchies(member.getHierarchyInfo()) )
				{
					// Only the first matching member is taken; any later member on the same
					// hierarchy stays in the context tuple and ends up in the value tuple.
					childForecastTuple = (AbstractMDXNode )childTuple.detachChild( member );
					break;
				}
			}
			if ( childForecastTuple == null )
			{
				childForecastTuple = MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, childHierInfo.getProjectedHierarchy(0));
			}
			forecastTuple.addChild(childForecastTuple);
		}
		else
		{
			generateForecastTuple(node, (AbstractMDXSet )forecastSet.getChild(0), forecastTuple, childTuple, nodeFactory);
			generateForecastTuple(node, (AbstractMDXSet )forecastSet.getChild(1), forecastTuple, childTuple, nodeFactory);
		}
	}
	
	/**
	 * Builds the numeric value the forecast models: a tuple of the measure followed by every
	 * context member still left after generateForecastTuple, coerced to a numeric value
	 * expression. It empties childTuple, because each remaining member is detached and appended.
	 * Example: measure Sales with leftover context members A and B gives the tuple (Sales, A, B).
	 */
	public static AbstractMDXNumericValueExpression generateForecastOrderValue(IXQEQueryNode node, AbstractMDXSet forecastSet, AbstractMDXValueExpression childMeasure, V5AggregateTupleClause childTuple, IHierarchy dfHierarchy, int solveOrder, IXQENodeFactory nodeFactory )
	{
		MDXTuple forecastOrder = (MDXTuple )nodeFactory.createNode( OLAPNodeTypeEnum.MDX_TUPLE );
		AbstractMDXNode childNode = (AbstractMDXNode )childMeasure;
		// When the measure is a value wrapping a tuple, only that tuple's first child is detached
		// and used, so the wrapper is not nested inside the new tuple.
		if ( (childNode.getType() == OLAPNodeTypeEnum.MDX_VALUE) && (childNode.getChild(0).getType() == OLAPNodeTypeEnum.MDX_TUPLE) )
			childNode = (AbstractMDXNode )childMeasure.getChild(0).detachChild( 0 );
		forecastOrder.addChild( childNode );
		// Always detaching index 0 drains the context tuple while keeping the original member
		// order.
		while ( childTuple.getNumberChildren() > 0 )
			forecastOrder.addChild( childTuple.detachChild(0) );
		return MDXBuilder.coerceToNumericValueExpression( forecastOrder, nodeFactory );
	}

	
	/**
	 * The ancestor lookup below relies on passesNodeCondition having found a V5 member function
	 * ancestor; without one, getSolveOrder would be called on null.
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment env) 
	{
		IXQENodeFactory nodeFactory = env.getNodeFactory();

		V5MemberForecastFunction v5Forecast = (V5MemberForecastFunction )node;

		AbstractMDXNode forecastNode = null;
		MDXTuple forecastTuple = (MDXTuple )nodeFactory.createNode( OLAPNodeTypeEnum.MDX_TUPLE );
		AbstractMDXSet forecastSet = null;

		V5OrderedValueExpression childOrderValue = (V5OrderedValueExpression )v5Forecast.getParameterRootNode(ASTMemberForecastFunction.Parameter.ValueY);
		// The measure is detached from its ValueY wrapper so it can be moved into the value tuple.
		AbstractMDXValueExpression childMeasure = (AbstractMDXValueExpression )childOrderValue.detachChild( 0 );
		V5AggregateWithinClause childWithinSet = (V5AggregateWithinClause )v5Forecast.getParameterRootNode(ASTMemberForecastFunction.Parameter.ModeledSet);
		V5AggregateTupleClause childTuple = (V5AggregateTupleClause )v5Forecast.getParameterRootNode(ASTMemberForecastFunction.Parameter.ContextTuple);
		if  ( childTuple == null )
		{
			// Use an empty context tuple when none is given.
			childTuple = (V5AggregateTupleClause )nodeFactory.createNode( V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_TUPLE_CLAUSE );
		}
		
		int solveOrder = 0 ;
		// The inherited solve order is used both for the calculated member and for the tie
		// breaking in resolveSolveOrderTieWithFurutePeriods.
		V5MemberFunction ancestorMemberFunction = (V5MemberFunction )node.getAncestorOfType( V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN );
		solveOrder = ancestorMemberFunction.getSolveOrder();

		IHierarchy dfHierarchy = null;
		// The calculated member's hierarchy is read before generateForecastTuple detaches context
		// members; reading it afterward could find a different first member or none. With no
		// context members it falls back to the measure's first projected hierarchy.
		if ( childTuple.getNumberChildren() > 0)
			dfHierarchy = ((AbstractMDXNode )childTuple.getChild(0)).getHierarchyInfo().getProjectedHierarchy(0);
		else
			dfHierarchy = childMeasure.getHierarchyInfo().getProjectedHierarchy(0);
		// Only the first child of the within clause is used; passesNodeCondition requires it to
		// have exactly one.
		forecastSet = (AbstractMDXSet)childWithinSet.detachChild( 0 );

		generateForecastTuple(node, forecastSet, forecastTuple, childTuple, nodeFactory );

		AbstractMDXNumericValueExpression forecastValue = generateForecastOrderValue(node, forecastSet, childMeasure, childTuple, dfHierarchy, solveOrder, nodeFactory );

		AbstractMDXStringValueExpression forecastType = (AbstractMDXStringValueExpression )v5Forecast.getParameterRootNode(ASTMemberForecastFunction.Parameter.Type);
		
		{
			AbstractMDXNode startsAt = (AbstractMDXNode )v5Forecast.getParameterRootNode(ASTMemberForecastFunction.Parameter.StartsAt); 
			// StartsAt is optional; when present it is detached from the V5 node before the
			// builder places it in the forecast expression.
			if ( startsAt != null )
				v5Forecast.detachChild( startsAt );
			
			AbstractMDXStringValueExpression history = (AbstractMDXStringValueExpression )v5Forecast.getParameterRootNode( ASTMemberForecastFunction.Parameter.History );

			forecastNode = MDXBuilder.buildMDXForecastExpr(nodeFactory, forecastTuple, forecastSet, forecastValue, forecastType, startsAt, history );
		}

		// Create calculated member and get its reference.

		MDXQuery mdxQuery = (MDXQuery )node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
		// The forecast expression becomes the body of a calculated member on dfHierarchy, built
		// against the enclosing MDX query with the "_AG" name argument and the inherited solve
		// order.
		MDXCalculatedMemberReference forecastCalcMember = MDXBuilder.buildMDXCalculatedMemberReference(nodeFactory, mdxQuery, dfHierarchy, "_AG", forecastNode, solveOrder);

		AbstractMDXValueExpression forecastMemberValue = MDXBuilder.coerceToValueExpression(
					forecastCalcMember, nodeFactory );
				
		// The V5 node is replaced in its parent by a value expression that references the
		// calculated member.
		node.getParent().exchangeChildNode(node, forecastMemberValue, false);
		
		resolveSolveOrderTieWithFurutePeriods(forecastNode, solveOrder);
	}
	
    /**
     * Looks through the forecast's historical set for calculated member references whose
     * definition is a future period member with the same solve order as the forecast. It lowers
     * that solve order by one, so the two no longer tie. Example: with forecast solve order 5, a
     * future period member at 5 becomes 4, while members at 3 or 6 are left alone.
     */
    private void resolveSolveOrderTieWithFurutePeriods(AbstractMDXNode forecastNode, int forecastSolveOrder)
    {
        IXQEQueryNode withinSetChild = forecastNode.getChild(Forecast.Parameter.HISTORICAL_SET.ordinal());
        IXQEQueryNode calcRefs[] = withinSetChild.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
        for (IXQEQueryNode calcRef : calcRefs)
        {
            MDXCalculatedMemberDefinition compareDef = ((MDXCalculatedMemberReference)calcRef).getDefinition();
            if (CogMDXForecast.isFuturePeriodCalcMember(compareDef) && compareDef.getSolveOrder() == forecastSolveOrder)
                compareDef.setSolveOrder(forecastSolveOrder - 1);
        }
    }

	/**
	 * Checks the node shape apply needs, one condition at a time; the first failing check traces
	 * its reason and the method returns false. A node passes only with subtype 28 and at least two
	 * children, and only if ValueY and ValueX are each absent or an ordered value over an MDX
	 * value expression. It also needs a WITHIN SET clause holding one set, context and starts-at
	 * arguments that are absent or a tuple or member, an optional string TYPE, an optional
	 * string-constant HISTORY, and a V5 member function ancestor.
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
		XQETrace trace = env.getTrace();
		int functionType = 0;
		boolean status = false;

		V5MemberForecastFunction forecast = (V5MemberForecastFunction )node;
		functionType = forecast.getSubType();

		if ( functionType != 28 )
		{
			traceNodeCondition(status, "The type of the V5MemberForecast is unsupported or invalid.", trace);
		}
		else if ( node.getNumberChildren() < 2 )
		{
			traceNodeCondition(status, "Incorrect number of children for V5MemberForecastFunction", trace);
		}
		else
		{
			// Check valueY
			IXQEQueryNode childMeasureY = forecast.getParameterRootNode(ASTMemberForecastFunction.Parameter.ValueY);
			if ( (childMeasureY == null) || ( childMeasureY.isOfCategory( V5ExpNodeTypeEnum.V5_EXP_ORDERED_VALUE_EXP ) && childMeasureY.getChild(0).isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION )))
			{
				// Check valueX
				IXQEQueryNode childMeasureX = forecast.getParameterRootNode(ASTMemberForecastFunction.Parameter.ValueX);
				if ( (childMeasureX == null) || ( childMeasureX.isOfCategory( V5ExpNodeTypeEnum.V5_EXP_ORDERED_VALUE_EXP ) && childMeasureX.getChild(0).isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION )))
				{
					// Check Modeling clause
					IXQEQueryNode childSet = forecast.getParameterRootNode(ASTMemberForecastFunction.Parameter.ModeledSet);
					if ( (childSet instanceof V5AggregateWithinClause ) && ((V5AggregateWithinClause)childSet).getWithinClauseType() == V5AggregateWithinClause.SUBTYPE_WITHIN_SET )
					{
						// Check the number of set expressions 
						if ( childSet.getNumberChildren() == 1)
						{
							// Check if single set expression
							if ( childSet.getChild(0).isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_SET ) )
							{
								// Check the context tuple
								IXQEQueryNode childTuple = forecast.getParameterRootNode(ASTMemberForecastFunction.Parameter.ContextTuple);
								if ( (childTuple == null) || ( childTuple.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE ) ) || ( childTuple.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER ) ) )
								{
									IXQEQueryNode childStartAtTuple = forecast.getParameterRootNode(ASTMemberForecastFunction.Parameter.StartsAt); 
									if ( (childStartAtTuple == null) || (childStartAtTuple.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE )) || ( childStartAtTuple.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER ) ) )
									{
										// Check TYPE: could be null or a string expression
										IXQEQueryNode forecastType = forecast.getParameterRootNode(ASTMemberForecastFunction.Parameter.Type);
										if ( (forecastType == null) || (forecastType instanceof AbstractMDXStringValueExpression) )
										{
											IXQEQueryNode historyType = forecast.getParameterRootNode(ASTMemberForecastFunction.Parameter.History);
											// HISTORY must be a string constant, while TYPE
											// accepts any string expression.
											if ( (historyType == null) || (historyType instanceof MDXStringConstant) )
											{
												// Check the node has a V5MemberFunction ancestor from which we can get the solve order.
												IXQEQueryNode ancestorMemberFunction = node.getAncestorOfType( V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN );
												// apply reads its solve order from this ancestor, so
												// a missing one rejects the node.
												if ( ancestorMemberFunction == null )
												{
													traceNodeCondition(status, "V5MemberFunction ancestor is not found. It drives the solve order.", trace);
												}
												else
												{
													status = true;
													traceNodeCondition(status, "The target V5MemberForecast node can be converted to an MDX expression node.", trace);
												}
											}
											else
											{
												traceNodeCondition(status, "The argument HISTORY is not an mdx string contant.", trace);
											}
										}
										else
										{
											traceNodeCondition(status, "The argument TYPE is not an mdx string expression.", trace);
										}
									}
									else
									{
										traceNodeCondition(status, "The argument STARTS AT is not an aggregate tuple.", trace);
									}
								}
								else
								{
									traceNodeCondition(status, "The argument CONTEXT TUPLE is not an aggregate tuple.", trace);
								}
							}
							else
							{
								traceNodeCondition(status, "The argument WITHIN SET is not a set expression.", trace);
							}
						}
						else
						{
							traceNodeCondition(status, "The within set summary function has more than one specified set, which must be handled by another transformation first.", trace);
						}
					}
					else
					{
						traceNodeCondition(status, "The last argument of the analytic function is not WITHIN set.", trace);
					}
				}
				else
				{
					traceNodeCondition(status, "The ValueX argument of the analytic function is not a value expression.", trace);
				}
			}
			else
			{
				traceNodeCondition(status, "The ValueY argument of the analytic function is not a value expression.", trace);
			}
		}

		return status;
	}	
}
