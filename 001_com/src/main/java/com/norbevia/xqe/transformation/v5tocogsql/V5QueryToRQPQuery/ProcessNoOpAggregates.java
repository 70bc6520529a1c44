/*
 * Rewrites aggregate nodes that carry a "noop" property into simpler expressions, running
 * bottom-up in planning pass 54 on summary and analytic functions. passesNodeCondition admits a
 * node only if the parent check passes and the mark is present. apply first enforces the
 * AggregateOverHigherLevelAggregate governor, which may fail the query or add a warning. For an
 * analytic function it only trims the for clause and clears the mark. For a summary function it
 * builds a replacement chosen by subtype, then either substitutes it for a whole non-grouping RQP
 * data item in a summarized query or exchanges it for the aggregate node alone.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5CastFunction;
import com.norbevia.xqe.ast.v5Exp.V5CastTarget;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5IfExpression;
import com.norbevia.xqe.ast.v5Exp.V5IsNullExpression;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * Process the aggregates carrying the "noop" property after they have survived safety checks,
 * replacing them with simplified expressions.
 */
public class ProcessNoOpAggregates extends RQPTransformation
{
    /**
     * Text of the integer literal zero, shared by the count rewrite and the cast(0 as double)
     * rewrite.
     */
    public final static String ZERO_STRING = "0";

    /**
     * Constructor
     */
    public ProcessNoOpAggregates()
    {
        mName = "ProcessNoOpAggregates"; //NON-NLS English only
        mPassNumbers = new int[] {54};
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,  
            V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN}; 
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }
    
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        Governors.AggregateOverHigherLevelAggregate aggregateOverHigherLevelAggregate = 
                node.getGovernors().getAggregateOverHigherLevelAggregate();
        
        // The governor runs before any rewrite, so a DENY throws while every surviving noop is
        // still marked and can be named. Because it runs on each apply call, WARN adds one nag per
        // processed aggregate.
        handleNoopGovernor(node, environment, aggregateOverHigherLevelAggregate);

        // Analytic functions are kept; only their for clause is narrowed and the noop mark
        // removed.
        if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN)
        {
            // Remove the for clause items that are not within the scope of the inner aggregate.
                                    
            // Get to the correct scope
            IXQEQueryNode forChildren[] = DetectNoOpAggregates.getScope((V5AggregateFunction)node, null);
            
            V5AggregateBreakClause forClause = ((V5AggregateFunction)node).getForClause();
            
            // Trimming needs both a scope and a non-empty for clause; otherwise the clause is left
            // as is and only the mark is cleared below.
            if(null != forChildren &&  null != forClause && 0 < forClause.getNumberChildren())
            {
                // Get the scope of the inner aggregate.
                IXQEQueryNode innerAggr = DetectNoOpAggregates.getInnerStandardAggregate(node, environment);
                IXQEQueryNode innerGroupingItems[] = DetectNoOpAggregates.getScope((V5AggregateFunction)innerAggr, environment);
                
                // A one-element array is reused so groupingItemsAreSubsetOf can test one for item
                // at a time. Example: for items [Year, Region] with inner grouping [Year] keeps
                // Year and removes Region.
                IXQEQueryNode forItem[] = new IXQEQueryNode[1];
                for(IXQEQueryNode forChild : forChildren)
                {
                    forItem[0] = forChild;
                     
                    // When the inner aggregate has no scope, every for item is removed.
                    if(null == innerGroupingItems || 
                            !RQPSummaryQuery.groupingItemsAreSubsetOf(forItem,innerGroupingItems) )
                    {
                        forClause.removeForClauseItem(forChild);
                    }
                }
            }
            
            // Clearing the mark makes passesNodeCondition reject this node from now on.
            node.removeProperty("noop");
            return;
        }
        
        // The for clause is a child of the aggregate, so it is dropped first; otherwise
        // buildIfExpressionForCount would move it into the null test with the real operands.
        IXQEQueryNode forClause = ((V5AggregateFunction) node).getForClause();
        if (null != forClause)
            {
            forClause.detach();
        }
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        
        IXQEQueryNode simplifiedExpr = null;
        
        V5ValueSummaryFunction outerAggr = (V5ValueSummaryFunction)node;
        
        int outerAggrSubType = outerAggr.getSubType();
        
        switch(outerAggrSubType)
        {
            // These subtypes become their single operand, e.g. total(A) is replaced by A itself.
            case V5AggregateFunctionSubtype.SUBTYPE_AVERAGE:
            case V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM:
            case V5AggregateFunctionSubtype.SUBTYPE_MEDIAN:
            case V5AggregateFunctionSubtype.SUBTYPE_MINIMUM:
            case V5AggregateFunctionSubtype.SUBTYPE_TOTAL:
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_AVGY:
            case V5AggregateFunctionSubtype.SUBTYPE_UDF:
                // n(A) -> A
                simplifiedExpr = node.getChild(0);
                break;
                
            // Count becomes if (A is null) then 0 else 1, built from the aggregate's remaining
            // operands.
            case V5AggregateFunctionSubtype.SUBTYPE_COUNT:
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_COUNT:
                // count(a) becomes if(a is null) then 0 else 1    
                simplifiedExpr = buildIfExpressionForCount(outerAggr, nodeFactory);
                break;
                
            // These sample-based statistics are replaced by a null typed as double, matching
            // sample statistics, which have no value for a single observation.
            case V5AggregateFunctionSubtype.SUBTYPE_STDDEV:
            case V5AggregateFunctionSubtype.SUBTYPE_VARIANCE:
            case V5AggregateFunctionSubtype.SUBTYPE_COVARIANCE_SAMP:
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_INTERCEPT:
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_R2:
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_SLOPE:
            case V5AggregateFunctionSubtype.SUBTYPE_STDDEVSAMP:
            case V5AggregateFunctionSubtype.SUBTYPE_VARIANCESAMP:
            {
                // becomes cast(null as double)
                V5CastTarget castTarget = (V5CastTarget)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CASTTARGET);
                castTarget.setDataType(DataTypeFactory.getDoubleType());
                V5CastFunction castFunction = (V5CastFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CAST_FCN);

                castFunction.addChild(nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL));
                castFunction.addChild(castTarget);
                simplifiedExpr = castFunction;
                break;
            }

            // These population-based statistics are replaced by zero typed as double, built from
            // the integer literal "0" inside a cast.
            case V5AggregateFunctionSubtype.SUBTYPE_STDDEVPOP:
            case V5AggregateFunctionSubtype.SUBTYPE_VARIANCEPOP:
            case V5AggregateFunctionSubtype.SUBTYPE_CORR:
            case V5AggregateFunctionSubtype.SUBTYPE_COVARIANCE_POP:
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_SXX:
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_SXY:
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_SYY:
            {
                // becomes cast(0 as double)
                V5CastTarget castTarget = (V5CastTarget)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CASTTARGET);
                castTarget.setDataType(DataTypeFactory.getDoubleType());
                V5CastFunction castFunction = (V5CastFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CAST_FCN);
                V5LiteralValue literalZero = (V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
                literalZero.setDataType(IntegerType.INTEGERTYPE);
                literalZero.setValue(ZERO_STRING);
                castFunction.addChild(literalZero);
                castFunction.addChild(castTarget);
                simplifiedExpr = castFunction;
                break;
            }

            // Only this subtype keeps its second operand rather than its first.
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_AVGX:
                // n(A, B) -> B
                simplifiedExpr = node.getChild(1);
                break;
                
            // Any other subtype is left unchanged and keeps its noop mark, so it stays eligible
            // for this transformation.
            default:
                return;
        }
            
        // if the query that contains the noop is summarized and the noop is in a non-grouping rqp data item,
        // then the simplified expression replaces all references to the rqp data item, which is removed.
        if (RQPNode.getRQPQuery(node).isSummarizedQuery())
        {
            // Nearest enclosing RQP data item, or null when the aggregate is not inside one.
            RQPDataItem rqpDataItem = (RQPDataItem)node.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);

            // The whole data item is replaced only when it does not group and every aggregate left
            // in the replacement is scoped strictly below the query's grouping.
            if (rqpDataItem != null 
                && !rqpDataItem.isGroupingItem() 
                && allNestedAggregatesHaveHigherScope(node, simplifiedExpr)
                )
            {
                // Every reference to the data item now receives the simplified expression, so the
                // item itself can go.
                rqpDataItem.updateReferencesWithExpression(environment, simplifiedExpr);
                // The noop aggregate is inside this data item, so detaching it removes the
                // aggregate as well.
                rqpDataItem.detach(); // remove just this rqpdataitem
            }
            else
            {
                // Otherwise only the aggregate node is swapped, keeping the data item and its
                // references.
                node.exchange(simplifiedExpr);
            }
        }
        else
        {                
            node.exchange(simplifiedExpr);
        }
            
        
        
    }
    
    /**                                                                                                                      
     * Returns false if a nested aggregate of the given expression has no for clause, or its for clause
     * is not a strict subset of the grouping items of the outer query; otherwise true.
     */
    private boolean allNestedAggregatesHaveHigherScope(IXQEQueryNode outerAggr, IXQEQueryNode innerExpr)
    {
        // A null replacement passes; a replacement with no aggregates also passes because the loop
        // below has nothing to check.
        if (innerExpr != null)
        {                                
            IXQEQueryNode groupByList = RQPNode.getRQPQuery(outerAggr).getGroupByList();
            // Without a group-by list no for clause can be a strict subset, so the data item is
            // kept.
            if (groupByList == null)
            {
                //the outer query doesn't define any grouping items
                return false;
            }
            IXQEQueryNode[] groupByItems = groupByList.getChildren();
                                            
            // Aggregates found in the replacement expression, which for count include those moved
            // into the null test.
            final IXQEQueryNode[] aggrs = ExpressionAnalyzer.getAggregateNodes(innerExpr);
                                                            
            for (IXQEQueryNode aggr : aggrs)
            {
                IXQEQueryNode forClause = aggr.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
                if(null == forClause)
                {
                    return false;
                }
                // The length check plus the subset check enforce a strict subset. Example: with
                // group by [Year, Region], a for clause [Year] passes, while [Year, Region] fails
                // here on length.
                if (forClause.getNumberChildren() >= groupByItems.length)
                {                                                    
                    return false;
                }
                if (!RQPSummaryQuery.groupingItemsAreSubsetOf(forClause.getChildren(), groupByItems))
                {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Handles the AggregateOverHigherLevelAggregate governor setting.
     * @param node
     * @param noopGovernorSetting governor settings value
     * @param environment
     */
    private void handleNoopGovernor(IXQEQueryNode node, 
            PlanningEnvironment environment,
            Governors.AggregateOverHigherLevelAggregate noopGovernorSetting)
    {
        // Collected only for DENY and WARN; for any other setting the method does nothing.
        String allNoOpAggregates = "";

        if (Governors.AggregateOverHigherLevelAggregate.DENY == noopGovernorSetting || 
                Governors.AggregateOverHigherLevelAggregate.WARN == noopGovernorSetting )
        {
            // Searching from the root query gathers marked aggregates from the whole query tree,
            // not only this node's query.
            RQPQuery rootQuery = RQPNode.getRQPQuery(node).getRootRQPQuery();
            
            List<IXQEQueryNode> aggregates =
                rootQuery.getDescendantsOfTypesOrdered(new int[]{
                        V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,
                        V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN},
                    false);
            
            for( IXQEQueryNode aggregate : aggregates )
            {   
                if(null == aggregate.getPropertyValue("noop"))
                {
                   // looking for noops that survived
                    continue;
                }
                
                // Each name is followed by a comma, so the list ends with a trailing comma.
                allNoOpAggregates+=  ((V5AggregateFunction)aggregate).getNativeName() + ",";
            }
            
            // DENY stops planning before any rewrite happens.
            if(Governors.AggregateOverHigherLevelAggregate.DENY == noopGovernorSetting )
            {
                // Deny:     fail the query.
                throw new XQERuntimeException( 
                        XQEMessageKeys.PLN_AggregateOverHigherLevelAggregate, allNoOpAggregates);
            }
        }
        
        // WARN reuses the collected names in a localized message and lets planning go on.
        if( Governors.AggregateOverHigherLevelAggregate.WARN == noopGovernorSetting )
        {
            // Warn:     Place an expanded nag on the nag collection.
            ExecutionEnvironment ee = environment.getExecutionEnvironment();
            String nagMsg = XQEMessages.getMessage(
                    XQEMessageKeys.PLN_AggregateOverHigherLevelAggregate,
                    XQEMessages.getCurrProductLocale(),
                    allNoOpAggregates);
            ee.addNag(nagMsg);
        }
    }
    
    /**
     * Builds "if (operands are null) then 0 else 1" from the operands of an outer count,
     * which are detached from it.
     */
    public static V5IfExpression buildIfExpressionForCount(IXQEQueryNode outerCount, XQENodeFactory nodeFactory)
    {
        // The operands are captured before detaching so they can be re-parented unchanged.
        IXQEQueryNode[] children = outerCount.getChildren();

        outerCount.detachChildren();
        
        V5IsNullExpression nullExpr = (V5IsNullExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP);
        // All operands go into one null test, so a two-operand count such as REGR_COUNT keeps
        // both.
        nullExpr.addChildren(children, 0); // move children as is into if condition                 
        
        V5LiteralValue literalZero = (V5LiteralValue) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        literalZero.setDataType(IntegerType.INTEGERTYPE);
        literalZero.setValue(ZERO_STRING);
        
        V5LiteralValue literalOne = (V5LiteralValue) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        literalOne.setDataType(IntegerType.INTEGERTYPE);
        literalOne.setValue("1");
        
        // Children are added in condition, then, else order: the null test, then 0, then 1.
        V5IfExpression ifExpr = (V5IfExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_IF_EXP);
        ifExpr.addChild(nullExpr);
        ifExpr.addChild(literalZero);
        ifExpr.addChild(literalOne);
        return ifExpr;
    }     
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The inherited check runs first; only nodes that pass it are then tested for the noop
        // mark.
        if (!super.passesNodeCondition(node, environment))
        {
            return false;
        }
        if (null == node.getPropertyValue("noop"))
        {
            return false;
        }
        return true;
    }
}
