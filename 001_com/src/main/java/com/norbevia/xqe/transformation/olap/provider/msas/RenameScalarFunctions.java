/*
 * Rewrites scalar function calls into the prefixed names the listed providers accept, during pass
 * 46. passesNodeCondition runs the base provider check first, then admits only functions whose MDX
 * text name is one of eight exact names, tracing each decision. apply then picks the new operator
 * text from the numeric operator type, adding a VBA! or Excel! prefix. For ROUNDDOWN and ROUNDUP
 * it also builds a zero constant through the node factory when the call has fewer than two
 * children, so a one-argument call gains a second argument.
 */
package com.norbevia.xqe.transformation.olap.provider.msas;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXScalarFunction;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/**
 * MSAS requires the following scalar functions to have "VBA!" prepended.
 * 
 * ABS
 * ROUND
 * SQRT
 * EXP
 * 
 * It requires the following to have "Excel!" prepended:
 *  ROUNDDOWN
 *  ROUNDUP
 *  POWER
 *  LN
 * 
 */
public final class RenameScalarFunctions extends ProviderTransformation
{
    /**
     * Provider codes handed to the ProviderTransformation constructor; the string renaming
     * transformation uses the same eleven codes.
     */
    private final static String[] PROVIDER_TYPES =
    {
        "YK", "M8", "M12", "M14", "M16",
        "M17", "M19", "MAZ", "X5", "XO",
        "X8"
    };

    public RenameScalarFunctions()
    {
        super(PROVIDER_TYPES);
        mName = "Rename scalar functions for MSAS 2000, 2005 & 2008";
        // Restricts the transformation to pass 46 and to scalar function nodes.
        mPassNumbers = new int[] {46};
        mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_SCALAR_FUNCTION};
    }

    public void apply(final IXQEQueryNode targetNode, PlanningEnvironment environment)
    {
        CogMDXScalarFunction fn = (CogMDXScalarFunction) targetNode;
        // The switch keys on the numeric operator type, while passesNodeCondition matched on the
        // text name; an operator type without a case falls to default and the node is left
        // unchanged.
        int type = fn.getOperatorType();

        switch (type)
        {
            case CogMDXScalarFunction.ABS:
                fn.setOperatorMDX("VBA!ABS");
                break;
            case CogMDXScalarFunction.ROUND:
                fn.setOperatorMDX("VBA!ROUND");
                break;
            case CogMDXScalarFunction.ROUNDDOWN:
                fn.setOperatorMDX("Excel!ROUNDDOWN");
                
                // Add a roundfactor of zero if none assigned
                if(fn.getNumberChildren() < 2)
                {
                    // A call such as ROUNDDOWN(x) has one child, so a numeric constant 0 is
                    // created and inserted at child index 1, giving ROUNDDOWN(x, 0); a call that
                    // already has a second argument is not touched.
                    IXQENodeFactory factory = environment.getNodeFactory();
                    MDXNumericConstant roundfactor = (MDXNumericConstant)factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT);
                    // The value comes from the shared integer pool rather than a newly allocated
                    // Integer.
                    roundfactor.setConstantValue(XQEIntegerPool.getInteger(0));
                    fn.addChild(roundfactor, 1);
                }
                break;
            case CogMDXScalarFunction.SQRT:
                // SQRT is written with the VBA name SQR, not SQRT.
                fn.setOperatorMDX("VBA!SQR");
                break;
            case CogMDXScalarFunction.POWER:
                fn.setOperatorMDX("Excel!POWER");
                break;
            case CogMDXScalarFunction.ROUNDUP:
                fn.setOperatorMDX("Excel!ROUNDUP");
                
                // Add a roundfactor of zero if none assigned
                if(fn.getNumberChildren() < 2)
                {
                    // Same insertion as for ROUNDDOWN: ROUNDUP(x) becomes ROUNDUP(x, 0).
                    IXQENodeFactory factory = environment.getNodeFactory();
                    MDXNumericConstant roundfactor = (MDXNumericConstant)factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT);
                    roundfactor.setConstantValue(XQEIntegerPool.getInteger(0));
                    fn.addChild(roundfactor, 1);
                }
                break;
            case CogMDXScalarFunction.EXP:
                fn.setOperatorMDX("VBA!EXP");
                break;
            case CogMDXScalarFunction.LN:
                fn.setOperatorMDX("Excel!LN");
                break;
            default:
                break;
        }

    }

    public boolean passesNodeCondition(final IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // Rejecting here on the base provider check happens before the cast below is attempted.
        if(!super.passesNodeCondition(node, environment))
        {
            return false;
        }

        CogMDXScalarFunction fn = (CogMDXScalarFunction)node;
        String fnMDX = fn.getMDXTextName();

        // Matching is exact and case-sensitive on the text name, so for example "abs" is rejected;
        // a match is traced and lets apply run on this node.
        if(!fnMDX.equals("ABS")
        && !fnMDX.equals("ROUND")
        && !fnMDX.equals("ROUNDDOWN")
        && !fnMDX.equals("SQRT")
        && !fnMDX.equals("POWER")
        && !fnMDX.equals("ROUNDUP")
        && !fnMDX.equals("EXP")
        && !fnMDX.equals("LN"))
        {
            traceNodeCondition(false, "This scalar function does not need to be renamed.", trace);
            return false;
        }
        else
        {
            traceNodeCondition(true, "This scalar function must be renamed.", trace);
            return true;
        }
    }
}
