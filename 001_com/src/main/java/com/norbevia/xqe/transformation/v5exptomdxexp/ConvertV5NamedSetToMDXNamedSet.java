package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This transformation handles the V5 NamedSet function.
 */
public final class ConvertV5NamedSetToMDXNamedSet extends AbstractV5ToCogMDXTransformation
{
    // Trace message
	private static final String VALID_EXPRESSION = "The V5 NamedSet function is a valid supported expression.";
    
    /**
     * Creates the transformation for the V5 NamedSet function.
     */
    public ConvertV5NamedSetToMDXNamedSet()
    {
        mName = "Convert V5 NamedSet function to a MDX NamedSet.";

        mPassNumbers = new int[] {3};

        mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_NAMEDSET_FCN};
    }

    /**
     * Execute the transformation on the AST.
     *
     * @param node AST node
     * @param planningEnv Planning environment
     */
    @Override
    public void apply(IXQEQueryNode node,
                      PlanningEnvironment planningEnv)
    {
        MDXQuery mdxQuery =
            (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        IXQENodeFactory nodeFactory = planningEnv.getNodeFactory();

        // The set definition is detached before building, so it moves into the new named set.
        // passesNodeCondition ensures that child 0 is a set.
        AbstractMDXSet def =
           (AbstractMDXSet)node.detachChild(0);

        // The named set is built under the "USER" name argument for the enclosing query.
        MDXNamedSetReference mdxNS = 
            MDXBuilder.buildMDXNamedSet(nodeFactory, 
                                        mdxQuery,                                        
                                        "USER", 
                                        def);

        // The false flag means no remaining children move over; the only child was already
        // detached above.
        node.exchange(mdxNS, false);
    }

    /**
     * Check it if we should execute the apply method defined in this derived
     * class.
     *
     * @param node AST node
     * @param env Planning environment
     *
     * @return true if the apply method should be executed, false otherwise.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        boolean status = false;
        int nbrChildren = node.getNumberChildren();

        // Any child count other than exactly one raises an error instead of rejecting the node.
        if (nbrChildren != 1) {
            throw new XQEOlapUnsupportedQueryException(
                    XQEMessageKeys.PLN_InvalidChildNode, node.getNodeTypeName());
        }

        // V5 namedSet functions appear with 1 child.
        // ChildPos0 is the set definition
        IXQEQueryNode valueExpr = node.getChild(0);
        // A child that is not a set only fails the condition, so the node stays unconverted.
        if (valueExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
        {
            status = true;
            traceNodeCondition(status, VALID_EXPRESSION, trace);
        }

        if (status == false)
        {
            traceNodeCondition(status, "The V5 NamedSet function is not a valid supported expression.", trace);
        }
        return status;
    }
}
