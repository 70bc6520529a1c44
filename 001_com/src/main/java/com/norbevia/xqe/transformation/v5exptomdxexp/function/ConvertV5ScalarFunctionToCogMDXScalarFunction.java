package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression;
import com.norbevia.xqe.ast.olap.CogMDXScalarFunction;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ScalarFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

/**
 * Rewrites a V5 scalar function node (type 201040) into a CogMDX scalar function node during pass
 * 3, mapping each V5 subtype to a CogMDX operator type.
 */
public class ConvertV5ScalarFunctionToCogMDXScalarFunction extends AbstractV5ToCogMDXTransformation {

    public ConvertV5ScalarFunctionToCogMDXScalarFunction() {
        mName = "Convert V5 Scalar functions to CogMDX Scalar functions.";
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        IXQEQueryNode newMDXExpNode = null;
        int MDXScalarFunctionType = -1;

        // The cast holds because mTypes restricts this transformation to V5ScalarFunction nodes,
        // and passesNodeCondition has already accepted the subtype.
        int scalarFunctionType = ((V5ScalarFunction)node).getSubType();

        switch (scalarFunctionType)
        {
            case V5ScalarFunction.SUBTYPE_ABS :
                MDXScalarFunctionType = 1;
                break;
            case V5ScalarFunction.SUBTYPE_CEIL :
            case V5ScalarFunction.SUBTYPE_CEILING :
            // Subtypes 1 and 2 share one local operator type (20) and subtype 4 gets another (19);
            // the IIF branch uses the same split.
            case V5ScalarFunction.SUBTYPE_FLOOR :
                // ceiling / floor: native when processed locally, otherwise emulated by an IIF expression
                if (isUsingLocalMDXEngine(node)) {
                    if (scalarFunctionType == V5ScalarFunction.SUBTYPE_FLOOR) {
                        MDXScalarFunctionType = 19;
                    } else {
                        MDXScalarFunctionType = 20;
                    }
                } else {
                    // On a remote OLAP source the result is an IIF node, so MDXScalarFunctionType
                    // stays -1 and the generic node below is not built.
                    newMDXExpNode = createIIF4CeilFloorOnNegativeValues(
                            scalarFunctionType, node, environment);
                }
                break;
            case V5ScalarFunction.SUBTYPE_EXP :
                MDXScalarFunctionType = 7;
                break;
            case V5ScalarFunction.SUBTYPE_LN :
                MDXScalarFunctionType = 8;
                break;
            case V5ScalarFunction.SUBTYPE_POWER :
                MDXScalarFunctionType = 5;
                break;
            case V5ScalarFunction.SUBTYPE_ROUND :
                MDXScalarFunctionType = 2;
                break;
            case V5ScalarFunction.SUBTYPE_SQRT :
                MDXScalarFunctionType = 4;
                break;
            case V5ScalarFunction.SUBTYPE_ARCTAN :
                MDXScalarFunctionType = 9;
                break;
            case V5ScalarFunction.SUBTYPE_ARCCOS :
                MDXScalarFunctionType = 10;
                break;
            case V5ScalarFunction.SUBTYPE_ARCSIN :
                MDXScalarFunctionType = 11;
                break;
            case V5ScalarFunction.SUBTYPE_TANHYP :
                MDXScalarFunctionType = 12;
                break;
            case V5ScalarFunction.SUBTYPE_COSHYP :
                MDXScalarFunctionType = 13;
                break;
            case V5ScalarFunction.SUBTYPE_SINHYP :
                MDXScalarFunctionType = 14;
                break;
            case V5ScalarFunction.SUBTYPE_TAN :
                MDXScalarFunctionType = 15;
                break;
            case V5ScalarFunction.SUBTYPE_COS :
                MDXScalarFunctionType = 16;
                break;
            case V5ScalarFunction.SUBTYPE_SIN :
                MDXScalarFunctionType = 17;
                break;
            case V5ScalarFunction.SUBTYPE_LOG10 :
                MDXScalarFunctionType = 18;
                break;
            // Subtype 6 and unknown subtypes land here; passesNodeCondition rejects them, so a -1
            // here would leave newMDXExpNode null and fail at the cast below.
            default :
                MDXScalarFunctionType = -1;
                break;
        }

        // Create the value expression node from the argument if no specific MDX value expression or predicate is created for it.
        if (MDXScalarFunctionType != -1 && newMDXExpNode == null) {
            CogMDXScalarFunction newMDXScalarExpNode =
                (CogMDXScalarFunction)nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_SCALAR_FUNCTION);
            newMDXScalarExpNode.setOperatorType(MDXScalarFunctionType);
            newMDXExpNode = newMDXScalarExpNode;
        }

        ((AbstractMDXNumericValueExpression)newMDXExpNode).setRollupAggregate(
                ((V5SimpleNode)node).getRollupAggregate());
        // replace the V5Exp node by the new node
        node.getParent().exchangeChildNode(node, newMDXExpNode, true);
    }

    /**
     * Checks if the OLAP processing for the query is handled by the local MDX engine.
     * @param node the OLAP node (for which one is interested to know if the query requires local olap processing).
     * @return <code>true</code> if the query processing is handled by the local MDX engine. <code>false</code> otherwise.
     */
    private boolean isUsingLocalMDXEngine(IXQEQueryNode node) {
        MDXQuery mdxQueryNode = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Local processing applies when it is forced on the query or when the data source is not a
        // remote OLAP source.
        return mdxQueryNode.getUseLocalQueryProcessing() || !mdxQueryNode.isRemoteDatasourceOLAP();
    }
    
    /**
     * Builds and returns an IIF expression that emulates the <code>Ceiling</code> and <code>Floor</code>
     * functions on an OLAP source, choosing the MDX function depending on the sign of the value.
     * <br>
     * @param functionSubType the scalar function subType (a ceiling or floor subtype).
     * @param node the V5 scalar function node on which the <code>Ceiling</code> or <code>Floor</code>
     *  function is called.
     * @param environment the planning environment that keeps context information required to build the MDX expression.
     * @return an IIF expression that is required to emulate the <code>Ceiling</code> or <code>Floor</code> functions
     *  functionalities on a OLAP source. 
     */
    private AbstractMDXNumericValueExpression createIIF4CeilFloorOnNegativeValues(int functionSubType, IXQEQueryNode node,
    		PlanningEnvironment environment) {
    	IXQENodeFactory factory = environment.getNodeFactory();
        // Detaching removes the argument from the V5 node, so the exchange in apply moves no
        // children onto the IIF node.
        AbstractMDXNumericValueExpression value = (AbstractMDXNumericValueExpression) node.detachFirstChild();
        // Comparison operator 6 is applied against constant 0 to pick a branch by the sign of the
        // value; the original value is used here and each branch gets its own copy.
        MDXComparisonOperator geqExpression = MDXBuilder.buildMDXComparisonExpr(
                factory, 6, value,
                MDXBuilder.buildMDXNumericConstant(factory, 0));
        AbstractMDXNumericValueExpression  ifValue = null, elseValue = null;
        switch (functionSubType) {
	        case V5ScalarFunction.SUBTYPE_CEIL:
	        case V5ScalarFunction.SUBTYPE_CEILING:
                // Subtypes 1 and 2 use function 6 when the test holds and function 3 otherwise;
                // subtype 4 swaps them, which mirrors rounding away from or toward zero by sign.
                ifValue = createCogMDXScalarFunction(factory, 6, value);
                elseValue = createCogMDXScalarFunction(factory, 3, value);
	        	break;
	        case V5ScalarFunction.SUBTYPE_FLOOR:
	        	ifValue = createCogMDXScalarFunction(factory, 3, value);
	        	elseValue = createCogMDXScalarFunction(factory, 6, value);
	        	break;
	        default :
	            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Invalid Scalar Function Type");
        }
   
        return MDXBuilder.buildMDXNumericIIFExpr(factory, geqExpression, ifValue, elseValue);
    }
    
    /**
     * Builds a CogMDX scalarfunction node for the specified function type,
     * using a deep copy of the specified node as the function target value. 
     * A copy is needed because the same target value is used in both the 'if' branch
     * and the 'else' branch of the resulting IIF expression.
     * 
     * @param factory the node factory to be used for building new nodes in the MDX tree.
     * @param scalarFunctionType the scalar function type of the MDX tree node to be created.
     * @param valueExpr the MDX numeric value expression representing the target value on which the
     *  scalar function operates.
     * @return the created MDX scalar function value expression node.
     */
    private AbstractMDXNumericValueExpression createCogMDXScalarFunction(
            IXQENodeFactory factory, int scalarFunctionType, AbstractMDXNumericValueExpression valueExpr) {
        // Each call makes a fresh copy, so the comparison and both branches never share one node
        // instance.
        return MDXBuilder.buildMDXScalarFunction(factory, scalarFunctionType, (AbstractMDXNumericValueExpression)
                factory.deepCopyNode(valueExpr));
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        int nbrArguments = node.getNumberChildren();
        String scalarFunctionName = ((V5ScalarFunction) node).getNodeSubTypeName();
        String invalidNumberOfArguments = " function has invalid number of arguments.";

        // The switch must list the same subtypes as apply; subtype 6 is absent from both and
        // always fails here.
        switch (((V5ScalarFunction)node).getSubType()) {
            // V5 ScalarFunction that accept a single value expression argument.
            case V5ScalarFunction.SUBTYPE_ABS :
            case V5ScalarFunction.SUBTYPE_CEIL :
            case V5ScalarFunction.SUBTYPE_CEILING :
            case V5ScalarFunction.SUBTYPE_EXP :
            case V5ScalarFunction.SUBTYPE_FLOOR :
            case V5ScalarFunction.SUBTYPE_LN :
            case V5ScalarFunction.SUBTYPE_SQRT :
            case V5ScalarFunction.SUBTYPE_ARCTAN :
            case V5ScalarFunction.SUBTYPE_ARCCOS :
            case V5ScalarFunction.SUBTYPE_ARCSIN :
            case V5ScalarFunction.SUBTYPE_TANHYP :
            case V5ScalarFunction.SUBTYPE_COSHYP :
            case V5ScalarFunction.SUBTYPE_SINHYP :
            case V5ScalarFunction.SUBTYPE_TAN :
            case V5ScalarFunction.SUBTYPE_COS :
            case V5ScalarFunction.SUBTYPE_SIN :
            case V5ScalarFunction.SUBTYPE_LOG10 :

                // Exactly one argument, and it must be coercible to numeric; any other count is
                // traced as invalid.
                if (nbrArguments == 1) {
                    if (V5ToCogMDXUtilities.isCoercableToNumericValueExpression(node.getChild(0))) {
                        status = true;
                        traceNodeCondition(status, scalarFunctionName + " function has single valid argument.", trace);
                    } else {
                        traceNodeCondition(status, scalarFunctionName + " function has an argument that is not a numeric value expression.", trace);
                    }
                } else {
                    traceNodeCondition(status, scalarFunctionName + invalidNumberOfArguments, trace);
                }

                break;

            // V5 ScalarFunction that accept two value expression arguments.
            case V5ScalarFunction.SUBTYPE_POWER :
            case V5ScalarFunction.SUBTYPE_ROUND :

                // Subtypes 7 and 8 need exactly two arguments, both coercible to numeric.
                if (nbrArguments == 2) {
                    if (V5ToCogMDXUtilities.isCoercableToNumericValueExpression(node.getChild(0))
                       && V5ToCogMDXUtilities.isCoercableToNumericValueExpression(node.getChild(1))) {
                        status = true;
                        traceNodeCondition(status, scalarFunctionName + " function has two valid arguments.", trace);
                    } else {
                        traceNodeCondition(status, "One of the arguments of " + scalarFunctionName +
                            " function is not a numeric value expression.", trace);
                    }
                } else {
                    traceNodeCondition(status, scalarFunctionName + invalidNumberOfArguments, trace);
                }

                break;
            default : status = false;
        }
        return status;
    }
}
