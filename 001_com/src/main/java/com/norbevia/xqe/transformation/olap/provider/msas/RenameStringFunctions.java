/*
 * Renames UPPER and LOWER string function calls for the listed providers to VBA!UCASE and
 * VBA!LCASE in pass 46. passesNodeCondition gates on the base provider check and then on the exact
 * text names LOWER or UPPER, tracing each decision. apply then chooses the new MDX operator text
 * from the numeric operator type.
 */
package com.norbevia.xqe.transformation.olap.provider.msas;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXStringFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

/**
 * This transformation renames the LOWER and UPPER string functions to the VBA! UCASE and LCASE forms.
 */
public final class RenameStringFunctions extends ProviderTransformation
{   
    /**
     * Package-visible provider codes passed to the base constructor; these are the same codes the
     * scalar renaming uses.
     */
    static final String[] PROVIDER_TYPES =
    {
        "YK", "M8", "M12", "M14", "M16",
        "M17", "M19", "MAZ", "X5", "XO",
        "X8"
    };
    
    public RenameStringFunctions()
    {
        super(PROVIDER_TYPES);
        mName = "Rename string functions for MSAS 2000 and MSAS 2005";
        mPassNumbers = new int[] {46};
        mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_STRING_FUNCTION};
    }

    public void apply(final IXQEQueryNode targetNode, PlanningEnvironment environment)
    {
        CogMDXStringFunction fn = (CogMDXStringFunction) targetNode;
        int type = fn.getOperatorType();

        // Any other operator type reaches default and leaves the node unchanged.
        switch (type)
        {
            case CogMDXStringFunction.UPPER:
                fn.setOperatorMDX("VBA!UCASE");
                break;
            case CogMDXStringFunction.LOWER:
                fn.setOperatorMDX("VBA!LCASE");
                break;
            default:
                break;
        }

    }

    public boolean passesNodeCondition(final IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        if(!super.passesNodeCondition(node, environment))
        {
            return false;
        }

        CogMDXStringFunction fn = (CogMDXStringFunction)node;
        String fnMDX = fn.getMDXTextName();

        // Comparison is case-sensitive on the text name; for example "Upper" fails and is traced
        // as not needing a rename.
        if(!fnMDX.equals("LOWER") && !fnMDX.equals("UPPER"))
        {
            traceNodeCondition(false, "This string function does not need to be renamed.", trace);
            return false;
        }
        else
        {
            traceNodeCondition(true, "This string function must be renamed.", trace);
            return true;
        }
    }
}
