package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.mdx.parser.ASTNumericValueExpression;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSetProcessor;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 *         Numeric Value Expression.
 */

public class XMdxNumericValueExpression extends XMdxNode {
    
	private static final long serialVersionUID = 1L;
	
	String sign;

    private static final String ATTRIBUTE_SIGN = "sign";

    /**
     * Default constructor
     */
    public XMdxNumericValueExpression() {
        super();
    }
    
    /**
     * Returns type value.
     * 
     * @return type value
     */
    public int getType() {
        return XNodeTypeEnum.XMDXNUMERICVALUEEXPRESSION;
    }

    /**
     * Set the MDX Parser node
     * 
     * @param node
     */
    public void setParserNode(MDXQueryNode node) {
        super.setParserNode(node);
        final ASTNumericValueExpression numValueExpr = (ASTNumericValueExpression) node;
        sign = numValueExpr.getParameter( ATTRIBUTE_SIGN );
        // Copies the sign into the node's properties so that dumpExtraInfo and later capture see
        // the same value; fails with a NullPointerException if the parser node has no sign
        // parameter.
        setPropertyValue(ATTRIBUTE_SIGN, new String(sign));
    }

    /**
     * Captures information
     * 
     * @param env
     *            the planning environment
     * @param inputNode
     *            The XML node to reconstruct itself from.
     */
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        // Restores both the sign field and its property, so executeImpl on a node rebuilt
        // by capture alone sees the saved sign.
        sign = inputNode.attributeValue( ATTRIBUTE_SIGN );
        setPropertyValue( ATTRIBUTE_SIGN, sign );
    }
    
    /**
     * Dumps extra information
     * 
     * @param trace
     *            The trace to dump information on.
     * @param includeRuntimeSpecifics
     *            toggles the dump of transient state
     */
    public void dumpExtraInfo(final XQETrace trace,
            final boolean includeRuntimeSpecifics) {
        dumpProperty(trace, ATTRIBUTE_SIGN);
    }

	protected IValue executeImpl(final XDataContext context) {
        final InterpreterContext interpreterContext = context
                .getInterpreterContext();

        // Both children are evaluated before the sign is checked, so an exception from either
        // child is raised first.
        final Object term1 = executeXMdxChildNode( 0, context );
        final Object term2 = executeXMdxChildNode( 1, context );
        final Object result;
        try {
            int oper;
            // operation codes: 22 = minus, 20 = plus
            if (sign.equals( "-" )) {
                oper = ResultSetProcessor.MINUS_OPERATOR;
            } else {
                oper = ResultSetProcessor.PLUS_OPERATOR;
            }

            // In the priming phase no arithmetic is done: both operands are asked for their values
            // so their context gets fetched, and the left block stands in as the result.
            if ( interpreterContext.inPrimingPhase() ) {
                //Fetch context for next argument in the binary tuple operation.
                Block b1 = (Block)term1;
                b1.getValues(interpreterContext);

                //Fetch context for next argument in the binary tuple operation.
                Block b2 = (Block)term2;
                b2.getValues(interpreterContext);
                
                result = b1;
            } else {
            	 ResultSetProcessor rsProcessor = new ResultSetProcessor(interpreterContext.getCube());
                 result = rsProcessor.performSimpleOp(interpreterContext, term1, term2, oper );
            }
        } catch (InterpreterException e) {
          // Interpreter failures are rethrown unchecked so callers of executeImpl need not declare
          // them.
          throw new MDXEngineException(e);
        }


        return new CubicsValue(result);

        
	}
}
