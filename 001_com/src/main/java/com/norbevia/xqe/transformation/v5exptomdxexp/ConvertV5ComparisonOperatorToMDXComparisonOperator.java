package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This transformation converts a single V5 Comparison Expression operator into one of the MDX
 * Boolean Comparison Operators.
 */
public final class ConvertV5ComparisonOperatorToMDXComparisonOperator  extends AbstractV5ToCogMDXTransformation
{
    /**
     * Constructor for this transformation.  Sets the pass number, type, and trace string 
     * so that it should be invoked on the correct nodes and written correctly to the trace,
     * respectively.
     */
    public ConvertV5ComparisonOperatorToMDXComparisonOperator() {
        // The transformation runs in pass 3 on type 201013 comparison nodes.
        mName = "Convert a V5 boolean node to the corresponding AbstractBooleanExpression node.";
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP };
    }

    /**
     * Replaces the V5ComparisonExpression node in the V5 query tree with an MDXComparisonOperator node
     * of the matching operator type.
     * 
     * This is the method invoked during the transformation process if the rules about node types
     * defined in the head of this class are valid for the node and its environment
     */
    public void apply (IXQEQueryNode v5Node, PlanningEnvironment env) {
        IXQENodeFactory factory = env.getNodeFactory();
        IXQEQueryNode targetNode = null;
        
        // map the V5 comparison subtype to the MDX operator type
        switch (((V5ComparisonExpression) v5Node).getSubType()) {
            // Subtypes 0 to 5 map to MDX operator types 4, 5, 1, 2, 6 and 3 in that order;
            // nodeCondition accepts these same six subtypes.
            case V5ComparisonExpression.SUBTYPE_LESS:
                targetNode = factory.createNode (OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR);
                ((MDXComparisonOperator)targetNode).setOperatorType(MDXComparisonOperator.COMP_OP_LT);
                break;

            case V5ComparisonExpression.SUBTYPE_LESSEQUAL:
                targetNode = factory.createNode (OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR);
                ((MDXComparisonOperator)targetNode).setOperatorType(MDXComparisonOperator.COMP_OP_LEQ);
                break;

            case V5ComparisonExpression.SUBTYPE_EQUAL:
                targetNode = factory.createNode (OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR);
                ((MDXComparisonOperator)targetNode).setOperatorType(MDXComparisonOperator.COMP_OP_EQ);
                break;

            case V5ComparisonExpression.SUBTYPE_NOTEQUAL:
                targetNode = factory.createNode (OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR);
                ((MDXComparisonOperator)targetNode).setOperatorType(MDXComparisonOperator.COMP_OP_NEQ);
                break;

            case V5ComparisonExpression.SUBTYPE_GREATEREQUAL:
                targetNode = factory.createNode (OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR);
                ((MDXComparisonOperator)targetNode).setOperatorType(MDXComparisonOperator.COMP_OP_GEQ);
                break;

            case V5ComparisonExpression.SUBTYPE_GREATER:
                targetNode = factory.createNode (OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR);
                ((MDXComparisonOperator)targetNode).setOperatorType(MDXComparisonOperator.COMP_OP_GT);
                break;
		// For any other subtype a null node is exchanged in; nodeCondition, which lists the same
		// subtypes, is what keeps that from happening.
		default:
			targetNode = null;
			break;

        }       

        // Passing true to exchangeChildNode here, and false in the sibling transformations,
        // changes how the old node's children are handled; the operands below stay under the new
        // operator.
        v5Node.getParent().exchangeChildNode (v5Node, targetNode, true);
    }
    

    
    public boolean passesNodeCondition (IXQEQueryNode v5Node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace ();
        StringBuilder traceMsg = new StringBuilder();
        
        boolean status = nodeCondition (v5Node, traceMsg);

        traceNodeCondition(status, traceMsg.toString (), trace);
        
        return status;
    }
    
    /**
     * The method is static and public, so other code can apply the same check without a planning
     * environment.
     */
    public static boolean nodeCondition (IXQEQueryNode v5Node, StringBuilder traceMsg) 
    {
        boolean status = false;

        //--- Is there a right operand
        if (v5Node.getNumberChildren () == 2) {
            IXQEQueryNode leftExpression = v5Node.getChild (0);
            IXQEQueryNode rigthExpression = v5Node.getChild (1);
            int subtype = ((V5ComparisonExpression)v5Node).getSubType();

            // both operands must be of category 1061, 1022 or 1068 and the subtype a known comparison
            if ((leftExpression.isOfCategory (OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION) || leftExpression.isOfCategory (OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) || leftExpression.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE)) &&
                    (rigthExpression.isOfCategory (OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION) || rigthExpression.isOfCategory (OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) || rigthExpression.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE))) {

                // The switch only decides status when both operands fall in categories 1061, 1022
                // or 1068.
                switch (subtype) {
                    case V5ComparisonExpression.SUBTYPE_LESS:
                    case V5ComparisonExpression.SUBTYPE_LESSEQUAL:
                    case V5ComparisonExpression.SUBTYPE_EQUAL:
                    case V5ComparisonExpression.SUBTYPE_NOTEQUAL:
                    case V5ComparisonExpression.SUBTYPE_GREATEREQUAL:
                    case V5ComparisonExpression.SUBTYPE_GREATER:
                        status = true;
                        break;
                    default:
                        // do nothing
                        break;
           
                }
            }
            
            //--- subtypes 2 and 3 are not supported when either operand is of category 1089
            if ((subtype == V5ComparisonExpression.SUBTYPE_EQUAL || subtype == V5ComparisonExpression.SUBTYPE_NOTEQUAL) &&
                ((leftExpression.isOfCategory(OLAPNodeTypeEnum.MDX_NULL)) || (rigthExpression.isOfCategory (OLAPNodeTypeEnum.MDX_NULL))))
                status = false;

            //--- supported when both operands are of category 1089
            if (leftExpression.isOfCategory(OLAPNodeTypeEnum.MDX_NULL) &&
                    rigthExpression.isOfCategory(OLAPNodeTypeEnum.MDX_NULL) && subtype >= 0 && subtype <= 5)
                status = true;
        } // if two children

        // The order of the checks above matters: the 1089 veto on subtypes 2 and 3 overrides the
        // category test, and a pair of 1089 operands then overrides both, for any subtype
        // that the switch in apply maps.
        if (status) 
            traceMsg.append("It is a supported V5ComparisonExpression operator.");
        else    
            traceMsg.append("It is not a supported V5ComparisonExpression operator.");

        return status;
    }
}
