package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * 
 * <br>Transformation name: ConvertV5ValueCountFunctionToMDXCount
 *
 * <br>Purpose: Convert V5ValueSummaryFunction node with its subtype COUNT and with a FOR clause to MDXCount node
 * 
 * Transformation categories:
 *   <ul>
 *   <li>V5 Expression Tree
 *   </ul>
 * <br>
 * <br>This transformation transforms
 * <br>           v5ValueSummaryFunctionNode
 * <br>             /                   \
 * <br>   v5ExpressionNode        For (TNodeForClausen)
 * <br>into
 * <br>            MdxCount
 * <br>               |
 * <br>   Crossjoin(For set, MdxSet(v5ExpressionNode))
 * 
 * <br>where the crossjoin is left out when the value expression is a calculated member defined by a
 *    literal; in that case empty cells are included in the count.
 */
public class ConvertV5ValueCountFunctionToMDXCount extends Transformation
{
    public ConvertV5ValueCountFunctionToMDXCount()
    {
        mName = "Convert V5ValueSummaryFunction with subtype COUNT and with FOR clause to MDXCount.";
        mPassNumbers = new int[]{3};
        mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN};
    }
    
    /**
     * Do the transformation.
     * 
     * @param   node
     *          Node on which to operate.
     * @param   env
     *          PlanningEnvironment to use.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) 
    {
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        // setIncludeEmpty(false) means empty cells are not counted by default. The variable name
        // excludeEmpty reads the opposite way, and true means include.
        MDXCount mdxCount =    (MDXCount)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_COUNT);
        
        boolean excludeEmpty = false;
        mdxCount.setIncludeEmpty(excludeEmpty);
        
        IXQEQueryNode forOriginalSetNode = node.getChild(1);
        // The FOR clause set is moved under the count first, so child 0 below is the only child
        // left on the node.
        forOriginalSetNode.move(mdxCount);
        IXQEQueryNode v5ValueExpressionOfValueSummaryNode = node;
        // Points to the expression after moving the MDX set.
        IXQEQueryNode v5ValueExpression = null;
        
        // Type 1059 wraps the value expression one level deeper, so the expression is taken from
        // the wrapper's child and the wrapper is dropped.
        if (v5ValueExpressionOfValueSummaryNode.getChild(0).getType() == OLAPNodeTypeEnum.MDX_VALUE)
        {
            // Jump over the wrapping node in order to get the expression.
            v5ValueExpressionOfValueSummaryNode = v5ValueExpressionOfValueSummaryNode.getChild(0).getChild(0);
            // Drop the wrapping node.
            node.detachFirstChild();
        }
        
        // get the v5 value expression node.
        v5ValueExpression = v5ValueExpressionOfValueSummaryNode.detachChild(0);

        // a calculated member defined by a literal counts empty cells as well
        if (v5ValueExpression.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
        {
            MDXCalculatedMemberDefinition definition =
                ((MDXCalculatedMemberReference)v5ValueExpression).getDefinition();
            // A literal-defined calculated member has no emptiness of its own, so all cells in the
            // FOR set are counted and no crossjoin is built.
            if ((((AbstractMDXValueExpression)definition.getChild(0)).isLiteral()))
            {
                excludeEmpty = true;
                mdxCount.setIncludeEmpty(excludeEmpty);
            }
        }
        // For type 1076 no crossjoin is built either, so only the FOR set is counted.
        if (!excludeEmpty && v5ValueExpression.getType() != OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
        {
            //create the crossjoin for count expression.
            MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
            // The crossjoin takes the place of the FOR set under the count, and the set becomes
            // its first argument.
            forOriginalSetNode.insertParent(mdxCrossjoin);
            
            //create mdxSet for second argument of the crossjoin.
            IXQEQueryNode mdxSet = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
            mdxSet.addChild(v5ValueExpression);
            mdxCrossjoin.addChild(mdxSet);
        }
        // Take over the rollup aggregate of the summary function
        mdxCount.setRollupAggregate(((V5SimpleNode)node).getRollupAggregate());
        
        //replace the node with the mdxcount node.
        node.getParent().exchangeChildNode(node, mdxCount, false);
    }

    /**
     * Validate the v5ValueSummaryFunction node before the transformation
     * 
     * @param   node
     *          Node on which to operate.
     * @param   env
     *          PlanningEnvironment to use.
     * @return  true if this node is suitable for transformation.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) 
    {
        XQETrace trace = env.getTrace();
        if (node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) == null)
        {
            traceQueryCondition(false,
                "The target V5ValueSummaryFunction node is not a descendant of an MDXQuery node.", trace);
            return false;
        }
        
        if (node.getNumberChildren() != 2)
        {
            traceNodeCondition(false,
                "The target V5ValueSummaryFunction node does not have two child nodes.", trace);
            return false;
        }
        // The second child has to be the FOR clause (type 1138), because apply moves it under the
        // count without checking.
        if (node.getChild(1).getType() != OLAPNodeTypeEnum.TNODE_FOR_CLAUSE)
        {
            traceNodeCondition(false,
                "The second child of the target V5ValueSummaryFunction node is not a TNodeForClausen node.", trace);
            return false;
        }
        if (!node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)||
            !((AbstractMDXNode)node.getChild(0)).validateChildCategories())
        {
            traceNodeCondition(false,
                "The first child of the target V5ValueSummaryFunction node is not valid.", trace);
            return false;
        }
        else if (((V5ValueSummaryFunction)node).getSubType() != V5AggregateFunctionSubtype.SUBTYPE_COUNT)
        {
            traceNodeCondition(false,
                "The type of the V5ValueSummaryFunction is not COUNT.", trace);
            return false;
        }
        traceNodeCondition(true,
            "The target V5ValueSummaryFunction node can be converted to an MDXCount node.", trace);

        return true;
    }
}
