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
            case 0 :
                MDXScalarFunctionType = 1;
                break;
            case 1 :
            case 2 :
            // Subtypes 1 and 2 share one local operator type (20) and subtype 4 gets another (19);
            // the IIF branch uses the same split.
            case 4 :
                // ceiling / floor: native when processed locally, otherwise emulated by an IIF expression
                if (isUsingLocalMDXEngine(node)) {
                    if (scalarFunctionType == 4) {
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
            case 3 :
                MDXScalarFunctionType = 7;
                break;
            case 5 :
                MDXScalarFunctionType = 8;
                break;
            case 7 :
                MDXScalarFunctionType = 5;
                break;
            case 8 :
                MDXScalarFunctionType = 2;
                break;
            case 9 :
                MDXScalarFunctionType = 4;
                break;
            case 10 :
                MDXScalarFunctionType = 9;
                break;
            case 11 :
                MDXScalarFunctionType = 10;
                break;
            case 12 :
                MDXScalarFunctionType = 11;
                break;
            case 13 :
                MDXScalarFunctionType = 12;
                break;
            case 14 :
                MDXScalarFunctionType = 13;
                break;
            case 15 :
                MDXScalarFunctionType = 14;
                break;
            case 16 :
                MDXScalarFunctionType = 15;
                break;
            case 17 :
                MDXScalarFunctionType = 16;
                break;
            case 18 :
                MDXScalarFunctionType = 17;
                break;
            case 19 :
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
	        case 1:
	        case 2:
                // Subtypes 1 and 2 use function 6 when the test holds and function 3 otherwise;
                // subtype 4 swaps them, which mirrors rounding away from or toward zero by sign.
                ifValue = createCogMDXScalarFunction(factory, 6, value);
                elseValue = createCogMDXScalarFunction(factory, 3, value);
	        	break;
	        case 4:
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
            case 0 :
            case 1 :
            case 2 :
            case 3 :
            case 4 :
            case 5 :
            case 9 :
            case 10 :
            case 11 :
            case 12 :
            case 13 :
            case 14 :
            case 15 :
            case 16 :
            case 17 :
            case 18 :
            case 19 :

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
            case 7 :
            case 8 :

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
