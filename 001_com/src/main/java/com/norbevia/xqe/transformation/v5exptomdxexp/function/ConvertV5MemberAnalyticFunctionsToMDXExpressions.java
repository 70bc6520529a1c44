package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPNullCellDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.MDXAncestor;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXNumericIIF;
import com.norbevia.xqe.ast.olap.MDXNumericOperator;
import com.norbevia.xqe.ast.olap.MDXOrder;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXRank;
import com.norbevia.xqe.ast.olap.MDXStringConstant;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5AggregateTupleClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberAnalyticFunction;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5OrderedValueExpression;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/**
 * Converts a V5MemberAnalyticFunction node with a WITHIN set aggregate into an
 * MDX expression: a rank-based expression built on MDXRank or the olympic rank,
 * or, for the percent-of-total subtype, a division of the value by the sum over the set.
 */
public class ConvertV5MemberAnalyticFunctionsToMDXExpressions extends AbstractV5ToCogMDXTransformation
{
    /**
     * Bucket count used as the nTile operand for the quartile subtype; percentile uses no nTile,
     * and quantile takes its count from the node's second ordered value.
     */
    public static final int QUARTILE_BUCKETS = 4;
    /**
     * Child index on the wrapping member function that is cast to BaseHierarchy when the tuple
     * clause supplies no hierarchy for the calculated members.
     */
    public static final int CHILD_HIERARCHY = 3;
    /**
     * Property key used to read the enclosing edge's name, which is then matched against the
     * dataset's edge names.
     */
    public static final String STRING_NAME = "name";

    public ConvertV5MemberAnalyticFunctionsToMDXExpressions()
    {
        mName = "Converts a V5 Member Analytic Function (rank, quantile, etc.)  to a MDX expression.";
        // Registers the planning pass number and the single node type this transformation is
        // offered.
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_MEMBER_ANALYTIC_FCN };
    }
    
    /**
     * Creates a null cell decoration for the rank node from the hierarchy decoration
     * of the enclosing value set and inserts it above the MDX query.
     * 
     * @param node               - the V5MemberAnalyticFunction node
     * @param nodeFactory		 - the node factory
     * @param rankNode			 - the rank node
     */
    public static void generateDecorationNullCell(IXQEQueryNode node, IXQENodeFactory nodeFactory, MDXRank rankNode)
    {
        // The three ancestor lookups give the query to decorate, the dataset whose edges are
        // searched, and the value set that carries the hierarchy decoration.
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        RSAPIDataset rsapiDataset = (RSAPIDataset) node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        V5ValueSet valueSet = (V5ValueSet) node.getAncestorOfType(V5NodeTypeEnum.VALUESET);
        OLAPHierarchyDecoration hierDeco = null;

        if (valueSet != null) // scan upward looking for v5ValueSet
        {
            hierDeco = valueSet.getOLAPHierarchyDecorationProperty();
        }
        // When there is no value set, or it has no hierarchy decoration, nothing is created and
        // the rank node is left without a null-cell decoration.
        if (hierDeco != null)
        {
            RSAPIDataItem rsapiRefDataItem = hierDeco.getDataItemProperty();
            RSAPIEdgeRowset rsapiRowset = hierDeco.getRSAPIRowsetProperty();

            OLAPNullCellDecoration cellDeco = (OLAPNullCellDecoration) nodeFactory
                    .createNode(LocalProcessingNodeTypeEnum.V5_SUPPRESS);

            V5Edge v5Edge = (V5Edge) node.getAncestorOfType(V5NodeTypeEnum.EDGE);
            String sEdge = v5Edge.getPropertyValue(STRING_NAME).toString(); 
                        
            // Get edge rank properties.  Need edge ordinal to identify hierarchy
            int edgeNum;
            // Leaves edgeNum at the first edge whose name equals sEdge; for edges named "rows" and
            // "cols" with sEdge "cols" it stops at 1, and with no match it ends equal to
            // getNumEdges().
            for (edgeNum = 0; edgeNum < rsapiDataset.getNumEdges(); edgeNum++)
            {
                if (sEdge.equals(rsapiDataset.getEdge(edgeNum).getName()))
                    break;
            }
                        
            // Get rank decorations
            String v5Name = null;
            String v5NameRef = null;

            // Child 1 of the wrapping member function supplies the name and child 2 the name
            // reference; passesNodeCondition has already required both to be string constants, so
            // these casts hold.
            V5MemberFunction v5MemberFunction = (V5MemberFunction) node.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN);

            if (v5MemberFunction != null)
            {
                if (v5MemberFunction.getNumberChildren() > 1
                    && v5MemberFunction.getChild(1) != null)
                {
                  v5Name = ((MDXStringConstant) v5MemberFunction.getChild(1)).getConstantValue();
                }
                if (v5MemberFunction.getNumberChildren() > 2
                    && v5MemberFunction.getChild(2) != null)
                {
                  v5NameRef = ((MDXStringConstant) v5MemberFunction.getChild(2)).getConstantValue();
                }

                // Both names are required once a member function wraps the node; without any
                // member function both stay null and the decoration is filled with nulls.
                if (v5Name == null || v5NameRef == null)
                    node.throwInternalError("Unexpected parameters for V5MemberFunction");
                if (v5MemberFunction.isQueryCalculation() == true)
                {
                   cellDeco.setIsQueryCalculation();
                }
            }
            // The decoration copies the rowset and data item from the hierarchy decoration and
            // adds the edge ordinal found above.
            cellDeco.setEdgeOrdinal(edgeNum);
            cellDeco.setRSAPIRowsetProperty(rsapiRowset);
            cellDeco.setDataItemProperty(rsapiRefDataItem);
            cellDeco.setV5NameProperty(v5Name);
            cellDeco.setV5NameRefProperty(v5NameRef);
            // The rank node keeps a reference to the decoration, and the decoration is inserted as
            // the parent of the whole MDX query, so the query becomes its child.
            rankNode.setNullCellDecoration(cellDeco);
            mdxQuery.insertParent(cellDeco);
        }
    }

    /**
     * Wraps the rank in a calculated member and builds the IIF expression that yields
     * the rank-based value, or NULL depending on the comparison of the rank with 0.
     * 
     * @param node			    - the V5MemberAnalyticFunction node
     * @param rankNode          - the rank node
     * @param rankSet           - the rank set
     * @param dfHierarchy       - the default hierarchy
     * @param solveOrder        - solve order
     * @param nodeFactory       - the node factory
     * @return the IIF expression
     */
    public static MDXNumericIIF generateRankIFexpr(IXQEQueryNode node,
                                            MDXRank rankNode,
                                            AbstractMDXSet rankSet,
                                            IHierarchy dfHierarchy,
                                            int solveOrder,
                                            IXQENodeFactory nodeFactory)                          
    {
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        int functionType = ((V5MemberAnalyticFunction) node).getSubType();
        
        // The rank is held in an "_AG" calculated member on the chosen hierarchy at the caller's
        // solve order, and every later expression refers to that member.
        MDXCalculatedMemberReference rankCalcMember = MDXBuilder.buildMDXCalculatedMemberReference(
                                            nodeFactory, mdxQuery, dfHierarchy, "_AG", rankNode, solveOrder);

        rankCalcMember.setCopyDefinition(false);

        AbstractMDXNumericValueExpression rankCalc = MDXBuilder.coerceToNumericValueExpression(rankCalcMember,
                                        nodeFactory);

        // The decoration is created here, before the nTile arithmetic, so every subtype that
        // reaches this method gets it.
        generateDecorationNullCell(node, nodeFactory, rankNode);
        
        AbstractMDXValueExpression rank0 = MDXBuilder.buildMDXNumericConstant(nodeFactory, XQEIntegerPool.getInteger(0));
        // The condition uses a deep copy of the rank reference because rankCalc itself is reused
        // as an operand below and ends up in the IIF's value branch.
        AbstractMDXBooleanExpression rankCond = MDXBuilder.buildMDXComparisonExpr(nodeFactory,
                                        3, (AbstractMDXNumericValueExpression) nodeFactory
                                                        .deepCopyNode(rankCalc), rank0);
        // Plain rank skips this block, so its value is just the calculated member reference; the
        // three bucketing subtypes rescale the rank by the size of the set.
        if (functionType == V5AggregateFunctionSubtype.SUBTYPE_PERCENTILE
              || functionType == V5AggregateFunctionSubtype.SUBTYPE_QUANTILE
              || functionType == V5AggregateFunctionSubtype.SUBTYPE_QUARTILE)
        {
          // Get nTile value
          AbstractMDXValueExpression nTile = null;
          // nTile stays null for percentile, which is safe because the only use of nTile is
          // skipped for percentile.
          if (functionType == V5AggregateFunctionSubtype.SUBTYPE_QUARTILE)
              nTile = MDXBuilder.buildMDXNumericConstant(nodeFactory, XQEIntegerPool.getInteger(QUARTILE_BUCKETS));
          if (functionType == V5AggregateFunctionSubtype.SUBTYPE_QUANTILE)
          {
            // For quantile, child 1 is the second ordered value expression, and its first child,
            // already checked as a value expression, is detached to serve as the bucket count.
            V5OrderedValueExpression childOrderValue = (V5OrderedValueExpression) node.getChild(1);
            nTile = (AbstractMDXValueExpression) childOrderValue.detachChild(0);
          }
          // The count uses a deep copy of rankSet because the rank node built in apply already
          // holds rankSet.
          MDXCount countRankSet = MDXBuilder.buildMDXCountExpr(nodeFactory, (AbstractMDXSet) nodeFactory
                  .deepCopyNode(rankSet), true);

          // Construct the calculated member for the count set
          MDXCalculatedMemberReference rankCountMember = MDXBuilder
                  .buildMDXCalculatedMemberReference(nodeFactory, mdxQuery, dfHierarchy,
                          "_AG", countRankSet, solveOrder);

          AbstractMDXNumericValueExpression rankCount = MDXBuilder.coerceToNumericValueExpression(rankCountMember,
                  nodeFactory);

          // The resulting tree for quartile is scalarFn3(1 op1 (((rank op0 1) op3 4) op2 count));
          // for percentile it is 1 op0 ((rank op0 1) op2 count), with no nTile step and no scalar
          // function.
          rankCalc = MDXBuilder.buildMDXNumericOperator(nodeFactory, 0, rankCalc,
                  MDXBuilder.buildMDXNumericConstant(nodeFactory, XQEIntegerPool.getInteger(1)));

          if (functionType != V5AggregateFunctionSubtype.SUBTYPE_PERCENTILE)
          {
            rankCalc = MDXBuilder.buildMDXNumericOperator(nodeFactory, 3, rankCalc,
                    nTile);
          }
          rankCalc = MDXBuilder.buildMDXNumericOperator(nodeFactory, 2, rankCalc,
                  rankCount);

          // The outer operator takes the constant 1 as its left operand and rankCalc as its right;
          // its code is 1 by default and 0 for percentile.
          int operator = 1;
                                                                                           
          if (functionType == V5AggregateFunctionSubtype.SUBTYPE_PERCENTILE)
          {
            operator = 0;
          }
          rankCalc = MDXBuilder.buildMDXNumericOperator(nodeFactory, operator, MDXBuilder
                  .buildMDXNumericConstant(nodeFactory, XQEIntegerPool.getInteger(1)), rankCalc);

          if (functionType != V5AggregateFunctionSubtype.SUBTYPE_PERCENTILE)
          {
            rankCalc = MDXBuilder.buildMDXScalarFunction(nodeFactory, 3, rankCalc);
          }
        }
        // The returned IIF is not yet in the tree; apply puts it in place of the analytic node.
        MDXNumericIIF iffExp = MDXBuilder.buildMDXNumericIIFExprWithNull(nodeFactory, rankCond, rankCalc);
        return iffExp;
    }

    /**
     * 
     * @param node - the V5MemberAnalyticFunction node
     * @param rankSet - the rank set
     * @param rankTuple - the rank tuple
     * @param childTuple - the within tuple
     * @param nodeFactory - the node factory
     */
    public static void generateRankTuple(IXQEQueryNode node,
                                  AbstractMDXSet rankSet, MDXTuple rankTuple,
                                  V5AggregateTupleClause childTuple,
                                  IXQENodeFactory nodeFactory)
    {

        // Only the second child of this set contributes to the tuple
        if (rankSet.getType() == OLAPNodeTypeEnum.MDX_GENERATE)
        {
            generateRankTuple(node, (AbstractMDXSet) rankSet.getChild(1), rankTuple, childTuple, nodeFactory);
            return;
        }
        // Each component of this set contributes to the tuple
        if (rankSet.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
        {
            generateRankTuple(node, (AbstractMDXSet) rankSet.getChild(0), rankTuple, childTuple, nodeFactory);
            generateRankTuple(node, (AbstractMDXSet) rankSet.getChild(1), rankTuple, childTuple, nodeFactory);
            return;
        }
                                           
        AbstractMDXNode childRankTuple = null;
        // For a leaf set, the first tuple member whose projected hierarchies match the set's is
        // detached from childTuple. With a set over Product and childTuple (Product.X, Time.Y),
        // Product.X moves into rankTuple and Time.Y is left for the order value.
        MDXHierInfo childHierInfo = rankSet.getHierarchyInfo();
        // A tuple on this axis has exactly one member from each hierarchy on axis.
        for (int j = 0; j < childTuple.getNumberChildren(); j++)
        {
            AbstractMDXNode member = (AbstractMDXNode) childTuple.getChild(j);
            if ( childHierInfo.compareProjectedHierarchies(member.getHierarchyInfo()) )
            {
                childRankTuple = (AbstractMDXNode) childTuple.detachChild(member);
                break;
            }
        }
        // If the tuple is empty, and the hierarchy is specified, then use the current member of the hier 
        if ((childRankTuple == null) && 
            (((V5MemberAnalyticFunction) node).getSubType() != V5AggregateFunctionSubtype.SUBTYPE_PERCENTAGE))
            // percent-of-total adds the order value members to the tuple instead.
        {
            // Generate current expression for missing hierarchy in rank tuple
            childRankTuple = MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, childHierInfo.getProjectedHierarchy(0));
        }

        if (childRankTuple != null)
            rankTuple.addChild(childRankTuple);
    }

    /**
     * Builds the value the set is ordered by: a tuple of the measure followed by every member
     * still left in childTuple, coerced to a numeric expression. With measure Sales and Time.Y
     * left over, the result is (Sales, Time.Y), and childTuple is empty afterwards.
     */
    public static AbstractMDXNumericValueExpression generateRankOrderValue(IXQEQueryNode node,
                                                                    AbstractMDXSet rankSet,
                                                                    AbstractMDXValueExpression childMeasure,
                                                                    V5AggregateTupleClause childTuple,
                                                                    IHierarchy dfHierarchy,
                                                                    int solveOrder,
                                                                    IXQENodeFactory nodeFactory)
    {
        MDXTuple rankOrder = null;
        AbstractMDXNumericValueExpression expr = null;

        // migrate the first child of childMember to rankOrder instead of childmeasure.
        // child measure will typically be a complex expression.
        if ( childMeasure.getType() == OLAPNodeTypeEnum.MDX_VALUE && 
             childMeasure.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE) )
            // The measure is already wrapped in a tuple, so reuse it
        {
            // A measure that is already an MDX_VALUE wrapping a tuple gives up that tuple, so its
            // members stay flat rather than nesting one tuple inside another.
            rankOrder = (MDXTuple)childMeasure.detachChild(0);
        }
        else  // No extra tuple, so create the one for the aggregate. 
        {
             rankOrder = (MDXTuple) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
             rankOrder.addChild(childMeasure);
        }

        // Every remaining tuple member moves into rankOrder; the first child is detached each
        // time, since detaching shifts the later children down.
        while (childTuple.getNumberChildren() > 0)
            rankOrder.addChild(childTuple.detachChild(0));
        // The other tuple members now belong to rankOrder, so childTuple has no children once this
        // returns.
        expr = MDXBuilder.coerceToNumericValueExpression(rankOrder, nodeFactory);

        return expr;
    }
    
    /**
     * Changes only a DESCENDANTS set whose first child is a current member and whose second child
     * is numeric; any other set is returned untouched.
     */
    public static void adjustCurrentMemberInRankSet(AbstractMDXSet rankSet, IXQENodeFactory nodeFactory)
    {
       if ( rankSet.getType() != OLAPNodeTypeEnum.MDX_DESCENDANTS )
                    return;
        
        AbstractMDXNode cmChild = (AbstractMDXNode) rankSet.getChild( 0 );
        AbstractMDXNode cmParentDepth = (AbstractMDXNode) rankSet.getChild( 1 );

        if ( cmChild.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER && cmParentDepth.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION) )
        {
            // replace the first child with an Ancestor node
            MDXAncestor mdxAncestor = (MDXAncestor)
                                        nodeFactory.createNode(OLAPNodeTypeEnum.MDX_ANCESTOR);
            // Copies are taken before the exchange because the original current member node is the
            // one being replaced in rankSet.
            mdxAncestor.addChild(nodeFactory.deepCopyNode( cmChild) );
            mdxAncestor.addChild(nodeFactory.deepCopyNode( cmParentDepth) );
            rankSet.exchangeChildNode(cmChild, mdxAncestor, false);
        }
    }

    /**
     * Detaches the pieces of the analytic node, builds the replacement expression, and exchanges
     * it for the node in the parent.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // State stuff coming into node    
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        MDXRank rankNode = null; // IF cnd then mdxrank() end if 
        // rankTuple starts empty; generateRankTuple fills it with one member per hierarchy of the
        // WITHIN set, and it is the tuple whose rank is taken.
        MDXTuple rankTuple = (MDXTuple) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TUPLE); //Used as a tuple 
        AbstractMDXSet rankSet = null;     // The set of members ranked 
                                           // It is destroyed actually, 
                                           // The parts are put in rankTuple

        // Begin by extracting the context of the RANK expression 
        int childCount = node.getNumberChildren();
        V5OrderedValueExpression childOrderValue = (V5OrderedValueExpression) node.getChild(0);
        // The sort direction is read before the measure is detached, and it is passed to whichever
        // rank or order expression is built later.
        boolean bASCsort = childOrderValue.isASCsort();
        AbstractMDXValueExpression childMeasure = (AbstractMDXValueExpression)childOrderValue.detachChild(0);
        // The WITHIN clause is always taken as the last child, so a quantile's extra ordered value
        // at index 1 does not shift it.
        V5AggregateWithinClause childWithinSet =
            (V5AggregateWithinClause) node.getChild(childCount - 1);
        V5AggregateTupleClause childTuple = null;
        // only the first tuple clause is used
        childTuple = (V5AggregateTupleClause) node.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_TUPLE_CLAUSE);
        // An absent tuple clause is replaced by an empty one, so the later loops and detaches run
        // over zero members instead of a null.
        if (childTuple == null)
            childTuple = (V5AggregateTupleClause) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_TUPLE_CLAUSE);
       
        V5MemberFunction ancestorMemberFunction = (V5MemberFunction)
              node.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN);
        
        // The default solve order from SolveOrderUtil is used unless the wrapping member function
        // supplies a non-null one.
        int solveOrder = SolveOrderUtil.getUndefinedV5DataItemRefSolveOrder();
        if (ancestorMemberFunction != null)
        {
          Integer so = ancestorMemberFunction.getSolveOrder();
          if (so != null)
            solveOrder = so.intValue();
        }

        // Remove the first member of the measures dimension from the tuple
        for (int j = 0; j < childTuple.getNumberChildren(); j++)
        {
            // Only the first measures-dimension member is removed, since the measure already comes
            // from childMeasure and must not appear in rankTuple or the order tuple.
            AbstractMDXNode member = (AbstractMDXNode) childTuple.getChild(j);
            if (member.getHierarchyInfo().getProjectedHierarchy(0).getDimension().isMeasuresDimension())
            {
                childTuple.detachChild(member);
                break;
            }
        }
        // Pick the hierarchy for the calculated members: from the tuple,
        // the wrapping member function, the measure, or the measures hierarchy
        IHierarchy dfHierarchy = null;
        // The hierarchy is taken, in order, from the first remaining tuple member, then from the
        // member function's child at CHILD_HIERARCHY, then from the measure's first projected
        // hierarchy, and last from the query's measures hierarchy.
        if (childTuple.getNumberChildren() > 0)
        {
            dfHierarchy = ((AbstractMDXNode) childTuple.getChild(0)).getHierarchyInfo().getProjectedHierarchy(0);
        }
        else
        {
            if (ancestorMemberFunction != null &&
                ancestorMemberFunction.getNumberChildren() > CHILD_HIERARCHY &&
                ancestorMemberFunction.getChild(CHILD_HIERARCHY) != null)
            {
                dfHierarchy =
                    ((BaseHierarchy) ancestorMemberFunction.getChild(CHILD_HIERARCHY)).getHierarchy();
            }
            else
            {
                MDXHierInfo hierInfo = childMeasure.getHierarchyInfo();
                if (hierInfo.getProjectedHierarchies() != null &&
                    hierInfo.getProjectedHierarchies().size() > 0)
                {
                    dfHierarchy = hierInfo.getProjectedHierarchy(0);
                }
                else
                {
                    // A measure with no projected hierarchy is wrapped in a "_CM" calculated
                    // member on the measures hierarchy, so the order tuple refers to a member
                    // rather than a bare expression.
                    dfHierarchy = mdxQuery.getMeasuresHierarchy();
                    childMeasure = MDXBuilder.coerceToNumericValueExpression(MDXBuilder
                        .buildMDXCalculatedMemberReference(nodeFactory, mdxQuery,
                                                           dfHierarchy,
                                                           "_CM",
                                                           childMeasure, solveOrder), nodeFactory);
                }
            }
        }

        // The set is detached here and consumed by generateRankTuple before
        // generateRankOrderValue, because both draw from childTuple and the first call must claim
        // the set's hierarchies.
        rankSet = (AbstractMDXSet) childWithinSet.detachChild(0);
        generateRankTuple(node, rankSet, rankTuple, childTuple, nodeFactory);
        AbstractMDXNumericValueExpression rankOrderValue = generateRankOrderValue(node, rankSet,
                                         childMeasure, childTuple, dfHierarchy, solveOrder, nodeFactory);
        
        // Special case percenttotal. 
        if (((V5MemberAnalyticFunction) node).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_PERCENTAGE)
        {                                      
            // Generate the MDXDivide 
            // MDXDivide <- {MDXTuple <- {MDXExpr for within set}
            //               MDXExpr for measure  },
            //              {MDXTuple <- {MDXSummaryFunction <- {Sum, withinset, measureExpr}}  
            //               }
            // ) 

            // get the lhs tuple and add the (child) measureExpr, and copy 
            // incoming nodes to the within set
            AbstractMDXNode childNode = rankOrderValue;
            // The members to copy come from the tuple inside an MDX_VALUE wrapper when there is
            // one, and otherwise from the order value node itself.
            if (childNode.getType() == OLAPNodeTypeEnum.MDX_VALUE
                && childNode.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE))
            {
              // Use the tuple wrapped inside the expression
              childNode = (AbstractMDXNode) childNode.getChild(0);

            }
            // Deep copies keep rankOrderValue intact for the SUM. With set Product, measure Sales
            // and tuple (Product.X, Time.Y), rankTuple becomes (Product.X, Sales, Time.Y) and the
            // total is SUM(set, (Sales, Time.Y)).
            for (int j = 0; j < childNode.getNumberChildren(); j++)
              rankTuple.addChild(nodeFactory.deepCopyNode(childNode.getChild(j)), -1);
            AbstractMDXNumericValueExpression rankTupleValue = MDXBuilder.coerceToNumericValueExpression(
                                                                   rankTuple, nodeFactory);

            // Using rankOrderValue, create the childMeasure that is the SUM(withinSet, measure)
            // and replace the last child.
            MDXSummaryFunction totalExpr = MDXBuilder.buildMDXSummaryFunctionExpr(nodeFactory,
                    MDXSummaryFunctionTypeEnum.SUM, rankSet, rankOrderValue);
            MDXTuple rankOrder = (MDXTuple) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
            // The total is placed in its own "_AG" calculated member, so the right operand is a
            // tuple holding that reference instead of the summary expression itself.
            MDXCalculatedMemberReference totalExprMember =
                MDXBuilder.buildMDXCalculatedMemberReference(nodeFactory, mdxQuery, dfHierarchy,
                                                       "_AG",
                                                       totalExpr, solveOrder);
            rankOrder.addChild(totalExprMember);
            rankOrderValue = MDXBuilder.coerceToNumericValueExpression(
                                                                 rankOrder, nodeFactory);
            
            MDXNumericOperator numOp = MDXBuilder.buildMDXNumericOperator(nodeFactory, 2, 
                                                                          rankTupleValue, 
                                                                          rankOrderValue);
            // replace the memfunc with the new expression  
            node.getParent().exchangeChildNode(node, numOp, false);
            String s = "Percent";
            numOp.setPropertyValue("FORMAT_STRING", s);
            return;
        }
              
        // Runs after the percent-of-total return, so the DESCENDANTS rewrite applies only to the
        // rank-based subtypes.
        adjustCurrentMemberInRankSet(rankSet, nodeFactory);
        // If the query supports the olympic rank, it is used directly on the set; otherwise the
        // set is first ordered by the order value and a serial rank is taken over the ordered set.
        if (mdxQuery.olympicRankSupported())
        {
            rankNode = MDXBuilder.buildMDXOlympicRankExpr(nodeFactory, rankTuple, rankSet, rankOrderValue,
                    bASCsort, mdxQuery.olympicRankSortSupported());
        }
        else
        {
            MDXOrder orderSet = MDXBuilder.buildMDXOrderExpr(nodeFactory, rankSet, rankOrderValue, bASCsort, false);
            rankNode = MDXBuilder.buildMDXSerialRankExpr(nodeFactory, rankTuple, orderSet);
        }
        MDXNumericIIF iffExp = generateRankIFexpr(node, rankNode, rankSet, dfHierarchy, solveOrder, nodeFactory);
        int functionType = ((V5MemberAnalyticFunction) node).getSubType();
        // Rank, quantile and quartile give bucket or position numbers and are formatted "#", while
        // percentile gets "Percent"; every subtype that reaches this point is one of these four.
        if (functionType == V5AggregateFunctionSubtype.SUBTYPE_RANK
            || functionType == V5AggregateFunctionSubtype.SUBTYPE_QUANTILE
            || functionType == V5AggregateFunctionSubtype.SUBTYPE_QUARTILE)
        {
            String s = "#";
            iffExp.setPropertyValue("FORMAT_STRING", s);
        }
        else if (functionType == V5AggregateFunctionSubtype.SUBTYPE_PERCENTILE)
        {
            String s = "Percent";
            iffExp.setPropertyValue("FORMAT_STRING", s);
        }
        node.getParent().exchangeChildNode(node, iffExp, false);
    }

    /**
     * Returns true only when every check passes. Two checks throw XQEOlapUnsupportedQueryException
     * instead of returning false: too many ordered values, and a WITHIN AGGREGATE clause.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        boolean datasetAvailable = false;

        XQETrace trace = environment.getTrace();
        int functionType = ((V5MemberAnalyticFunction) node).getSubType();
        
        // Any subtype other than these five is declined with a trace message, and apply's casts
        // and branches assume one of them.
        if (functionType != V5AggregateFunctionSubtype.SUBTYPE_RANK &&
            functionType != V5AggregateFunctionSubtype.SUBTYPE_PERCENTAGE &&
            functionType != V5AggregateFunctionSubtype.SUBTYPE_PERCENTILE &&
            functionType != V5AggregateFunctionSubtype.SUBTYPE_QUANTILE &&
            functionType != V5AggregateFunctionSubtype.SUBTYPE_QUARTILE)
        {
            traceNodeCondition(datasetAvailable,
                               "The type of the V5MemberAnalyticFunction is unsupported or invalid.",
                               trace);           
            return datasetAvailable;
        }

        int childCount = node.getNumberChildren();
        // Requires at least two children, and more than two only for quantile, which carries its
        // bucket count as an extra ordered value; a rank with three children fails here.
        if ((childCount < 2) || ((childCount > 2) && (functionType != V5AggregateFunctionSubtype.SUBTYPE_QUANTILE )))
        {
          traceNodeCondition(datasetAvailable, "Incorrect number of children for V5MemberAnalyticFunction", trace);
          return datasetAvailable;
        }

        V5OrderedValueExpression childMeasure = (V5OrderedValueExpression) node.getChild(0);
        // apply detaches this value expression as the measure, so anything else is declined before
        // apply runs.
        if (!childMeasure.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION))
        {
            traceNodeCondition(datasetAvailable, "The first argument of the analytic function is not a value expression.", trace);
            return datasetAvailable;
        }
        
        int countMeasures = (node.getChildrenOfType(V5ExpNodeTypeEnum.V5_EXP_ORDERED_VALUE_EXP)).length;
        // One ordered value is allowed, or two for quantile; a third, or a second one on another
        // subtype, throws rather than returning false.
        if (countMeasures > 2 || countMeasures > 1 && functionType != V5AggregateFunctionSubtype.SUBTYPE_QUANTILE )
        {
            traceNodeCondition(datasetAvailable, "The first argument of the analytic function has to be a single measure.", trace);
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_AnalyticFunctionsSupportOneMeasureOnly);
        }
        if (functionType == V5AggregateFunctionSubtype.SUBTYPE_QUANTILE)
        {
          // The quantile's second ordered value is the one whose first child generateRankIFexpr
          // detaches as nTile.
          childMeasure = (V5OrderedValueExpression) node.getChild(1);
          if (!childMeasure.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION))
          {
              traceNodeCondition(datasetAvailable, "The second argument for QUANTILE function is not a value expression.", trace);
              return datasetAvailable;
          }
        }
                          
        V5AggregateWithinClause childSet = (V5AggregateWithinClause) node.getChild(childCount - 1);
        // A WITHIN AGGREGATE clause throws; only the set form of WITHIN can reach apply.
        if (childSet.getWithinClauseType() == V5AggregateWithinClause.SUBTYPE_WITHIN_AGGREGATE)
        {
            traceNodeCondition(datasetAvailable, "The last argument of the analytic function is not WITHIN set.", trace);
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsuppWithinAggregate, node.getNodeTypeName());           
        }

        // apply detaches child 0 as the whole set, so clauses with several sets are left for
        // another transformation to reduce first.
        if (childSet.getNumberChildren() != 1)
        {
            traceNodeCondition(datasetAvailable, "The within set summary function has more than one specified set, which must be handled by another transformation first.", trace);
            return datasetAvailable;
        }
        
        if (!childSet.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
        {
            traceNodeCondition(datasetAvailable, "The argument WITHIN SET is not a set expression.", trace);
            return datasetAvailable;
        }

        IXQEQueryNode childTuple = null;
        childTuple = node.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_TUPLE_CLAUSE);
        if (childTuple != null)
        {
            // Checks the tuple clause's first child for a member expression before any member is
            // moved into a tuple.
            if (!childTuple.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
            {
                traceNodeCondition(datasetAvailable, "The argument TUPLE is not a member expression.", trace);               
                return datasetAvailable;
            }
        }
        
        V5MemberFunction v5MemberFunction = (V5MemberFunction) 
                         node.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN);

        if (v5MemberFunction != null)
        {   
            // Both string-constant checks protect the casts in generateDecorationNullCell, which
            // reads children 1 and 2 of this member function.
            if (v5MemberFunction.getNumberChildren() > 1 
                && v5MemberFunction.getChild(1).getType() != OLAPNodeTypeEnum.MDX_STRING_CONSTANT)
            {
                traceNodeCondition(datasetAvailable, "The member function wrapping the rank has a second child which is not a MDX string constant.", trace);
                return datasetAvailable;
            }
            
            // A bad third child fails the condition, since
            // generateDecorationNullCell casts it as a string constant.
            if ( v5MemberFunction.getNumberChildren() > 2 
               && v5MemberFunction.getChild(2).getType() != OLAPNodeTypeEnum.MDX_STRING_CONSTANT)
            {
                traceNodeCondition(datasetAvailable, "The member function wrapping the rank has a third child which is not a MDX string constant.", trace);
                return datasetAvailable;
            }
        }
        
        datasetAvailable = true;

        traceNodeCondition(datasetAvailable, "The target V5MemberAnalyticFunction node can be converted to an MDX expression node.", trace);
        return datasetAvailable;
    }       

}
