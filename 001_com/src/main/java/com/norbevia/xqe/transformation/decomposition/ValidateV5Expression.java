/*
 * Checks expression and filter-expression trees in non-tabular queries during pass 2, initial
 * iteration only. The query condition drops tabular queries, and the node condition drops empty
 * nodes and nodes already flagged Validated. Apply flags DMR filter expressions under a detail
 * filter pushed down for DMR without checking them. Otherwise it walks a non-data-item first child
 * bottom-up with validateExpression. A failure becomes an XQEOlapUnsupportedQueryException built
 * from the parameters the failing node adds to a shared list.
 */
package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;

/**
 * This transformation validates all expression trees and throws an XQEOlapUnsupportedQueryException when a
 * coercion or a function parameter is invalid.
 */
public class ValidateV5Expression extends Transformation
{
    public ValidateV5Expression()
    {
        mPassNumbers = new int[] { 2 };
        mName = "V5 Expression Coercion.";
        // Both node types are validated, but only FILTEREXPRESSION nodes get the DMR pushdown
        // shortcut in apply.
        mTypes = new int[] { V5NodeTypeEnum.EXPRESSION, V5NodeTypeEnum.FILTEREXPRESSION };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }

    /**
     * Returned by validateExpression; OK means every simple node in the subtree passed, and any
     * other value comes from the first node that failed.
     */
    public enum ErrorCode
    {
        OK,
        InvalidCoercion,
        InvalidFunctionParameter
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
     * com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        V5Query query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        // Skip expressions of detail filters pushed down for DMR
        if((query.isDMR() && V5NodeTypeEnum.FILTEREXPRESSION == node.getType())){
        	
        	// A filter expression is skipped only when its direct parent is a DETAILFILTER that
        	// DecomposeScalarFunction reports as pushed down for DMR.
        	IXQEQueryNode detailfilter = node.getParent();
        	if(detailfilter.getType()==V5NodeTypeEnum.DETAILFILTER){
        		//we're visiting node only if parent is resolving by DMR(mark flag)
        		if(DecomposeScalarFunction.isPushedDetailFilterForDMR((V5DetailFilter)detailfilter, true))
        		{
        			//if resolving by DMR, set Validated flag = TRUE
        			node.setPropertyValue(PROP_VALIDATED, Boolean.TRUE);
        			return;
        		}
        	}
        }
        // Filled by the failing node's own validateExpression and read by position in the cases
        // below.
        ArrayList<String> params= new ArrayList<String>();
        // A data item as first child has no expression tree to check, so the node is only flagged
        // Validated.
        if (node.getChild(0).getType() != V5NodeTypeEnum.DATAITEM)
        {
            // Requiring either expression (simple node) or V5Item
            if (node.getChild(0).isOfCategory( V5ExpNodeTypeEnum.V5_SIMPLE_NODE ) == false)
            {
                // Reported as an internal error before the cast to V5SimpleNode on the next line.
                node.getChild(0).throwInternalError( "!V5ExpNodeTypeEnum.V5_SIMPLE_NODE" );
            }
            switch (validateExpression( (V5SimpleNode)node.getChild(0), params))
            {
                case InvalidFunctionParameter:
                {
                	// Reads four entries, positions 0 to 3, and adds the root query name and the
                	// node, so the failing node must have supplied at least four strings.
                	Object[] pars = params.toArray();
                	XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_InvalidFunctionParameter, (String) pars[0], (String) pars[1], (String) pars[2], query.getRootQueryName(), (String) pars[3], node);
                	throw new XQEOlapUnsupportedQueryException(message);
                }
                case InvalidCoercion:
                {
                    // Reads five entries, positions 0 to 4, so a coercion failure must have
                    // supplied at least five values.
                    Object[] pars = params.toArray();
                    query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);
                    throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidCoercion,
                        pars[0], pars[1], pars[2], pars[3], pars[4]);
                }
                case OK:
                {
                    break;
                }
                default:
                {
                    node.getChild(0).throwInternalError( "validateExpression() !InvalidCoercion && !OK" );
                }
            }
        }
        // Without this flag, passesNodeCondition would let the node be validated again on later
        // visits.
        node.setPropertyValue( PROP_VALIDATED, Boolean.TRUE );
    }

    protected final static String PROP_VALIDATED = "Validated";
    private static final int THREE = 3;

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
     * com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        XQETrace trace = environment.getTrace();
        if (node.getNumberChildren() == 0)
        {
            traceNodeCondition( false, "Empty expression.", trace );
            return false;
        }
        // Any non-null value counts as already validated.
        if (node.getPropertyValue( PROP_VALIDATED ) != null)
        {
            traceNodeCondition( false, "Node has been validated.", trace );
            return false;
        }
        return true;
    }

    @Override
    public boolean passesQueryCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        V5Query query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        // Expressions in tabular mode queries are not validated.
        if (query.isTabular())
        {
            XQETrace trace = environment.getTrace();
            traceNodeCondition( false, "Expression in the tabular query.", trace );
            return false;
        }
        return true;
    }

    /**
     * Validate the given node.
     * Travel through all descendants and validate them first and then the node itself.
     * @param node
     * @param pars
     * @return
     */
    protected ErrorCode validateExpression( V5SimpleNode node, ArrayList<String> pars )
    {
        // Validate all children (args) of the node first.
        IXQEQueryNode[] children = node.getChildren();
        // Children are checked before their parent, and the first failing child ends the walk, so
        // later siblings stay unchecked. The same pars list is passed through the whole walk.
        for (IXQEQueryNode current : children)
        {
            // Children outside the simple-node category, such as data items, are not walked.
            if (current.isOfCategory( V5ExpNodeTypeEnum.V5_SIMPLE_NODE ))
            {
                V5SimpleNode exp = (V5SimpleNode)current;
                ErrorCode errCode = validateExpression( exp, pars );
                if (errCode != ErrorCode.OK)
                {
                    return errCode;
                }
            }
        }
        // The node's own check runs only after every simple-node child has returned OK.
        return node.validateExpression(pars);
    }
}
