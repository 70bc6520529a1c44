/*
 * Renames the ROUNDUP and ROUNDDOWN scalar functions to CEIL and FLOOR in MDX sent to SAP BW;
 * passesNodeCondition selects only these two names and apply rewrites the operator text.
 */
package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXScalarFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation class is to convert the MDX Sclar Function "roundup/rounddown"
 * to "ceil/floor" for MDX target.
 * For Example:
 *           roundup(1.234)
 *           rounddown(1.234)
 * will be converted into
 *           ceil(1.234)
 *           floor(1.234)
 */
public class ConvertRoundupRounddownToCeilFloor extends SAPBWTransformation {

    public ConvertRoundupRounddownToCeilFloor() {
        mName = "Convert roundup/rounddown function to ceil/floor function.";
        // Runs only in pass 46 and only on scalar function nodes.
        mPassNumbers = new int[] {46};
        mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_SCALAR_FUNCTION};
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        if (!super.passesNodeCondition(node, environment)) {
            return false;
        }

        XQETrace trace = environment.getTrace();

        // SAP uses Ceil/Floor instead of Roundup/Rounddown
        String functionName = ((CogMDXScalarFunction) node).getMDXTextName();
        // The comparison is exact and case-sensitive, so only the upper-case names trigger the
        // rewrite.
        if (!( functionName.equals("ROUNDUP") || functionName.equals("ROUNDDOWN") )) {
            traceNodeCondition(false, "No conversion needed for MDX Scalar Function. ", trace);
            return false;
        }

        traceNodeCondition(true, "The MDX Scalar function needs to be converted.", trace);
        return true;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        String functionName = ((CogMDXScalarFunction) node).getMDXTextName();
        // Any name other than ROUNDUP is treated as ROUNDDOWN, which holds only because
        // passesNodeCondition admitted just these two names.
        if(functionName.equals("ROUNDUP")) {
            ((CogMDXScalarFunction)node).setOperatorMDX("CEIL");
        }
        else { // Rounddown
            ((CogMDXScalarFunction)node).setOperatorMDX("FLOOR");
        }
    }

}
