package com.norbevia.xqe.transformation.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Update the RSAPIDataset to match the V5 QRDCube node contents and layout.
 * This transformation determines if the dataset represents a listReport or
 * a crosstab report.
 * 
 */
public class ValidateQueryLayout extends Transformation
{
    /**
     * Constructor
     * 
     */
    public ValidateQueryLayout( )
    {
        mName = "Determine the type of query (detail/group list or cross tab).";
        mPassNumbers = new int[] { 1 };
        mTypes = new int[] { RSAPINodeTypeEnum.DATASET };
        // Runs in indexed mode, unlike the other rules in this package, which leave the mode
        // unset.
        mMode = QTEAbstractTransformation.Mode.INDEXED;
    }

    /**
     * 1. The report layout of the dataset has not been validated yet.
     * 
     * @param node RSAPIDataset node to be transformed.
     * @param environmentP Planning environment with information about the state
     *        of the planning thus far, plus an area to hold intermediate data
     *        during planning.
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesNodeCondition( final IXQEQueryNode node, final PlanningEnvironment environmentP )
    {
        XQETrace trace = environmentP.getTrace();
        RSAPIDataset dataset = (RSAPIDataset) node;

        // The invalid flag doubles as "not yet validated"; validateReportLayout in apply is
        // expected to clear it, and otherwise this rule would match again.
        boolean status = dataset.isInvalidReport();
        if ( status )
        {
        	traceNodeCondition( true, "The report layout has yet to be validated.", trace );
        }
        else
        {
        	traceNodeCondition( false, "The report layout has already been validated.", trace );
        }

        return status;
    }

    /**
     * Validate the report layout of the dataset.
     * 
     * @param nodeP Node in the Abstract Syntax tree.
     * @param environmentP Planning environment with information about the state
     *        of the planning thus far, plus an area to hold intermediate data
     *        during planning.
     * 
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public void apply( final IXQEQueryNode nodeP, final PlanningEnvironment environmentP )
    {
        RSAPIDataset dataset = (RSAPIDataset) nodeP;
        // Decides whether the dataset is a list or a cross tab, which isListReport and
        // isCrossTabReport later depend on.
        dataset.validateReportLayout();

        environmentP.setTreeHasBeenModified();
    }
}
