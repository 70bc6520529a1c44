/*
 * Registers the report pipeline as passes 1 to 5 and gives each a name. It supplies the
 * transformations that run in those passes. Through passesCondition, it limits every
 * transformation except report-node creation to the report node and the nodes beneath it.
 * Report-node creation therefore has to run first, so that the later passes find that node as the
 * node itself or as an ancestor. In order, those passes drop queries no query result definition
 * refers to, transfer and then remove dimension info, and finalize the report node.
 */
package com.norbevia.xqe.transformation.report;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.v5.DetectCircularReferencingQueries;
import com.norbevia.xqe.transformation.v5.RemoveUnreferencedQueriesByQrds;
import com.norbevia.xqe.transformation.v5.RemoveV5DimensionInfo;
import com.norbevia.xqe.transformation.v5.todeprecate.TransferV5DimensionInfo;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public final class ReportTransformationLibrary extends TransformationLibrary
{
    public final static int LOWEST_PASS_NUMBER = 0;
    public final static String LOWEST_PASS_NAME = "Report Transformation Lowest Pass";

    public final static int CREATE_REPORT_NODE_PASS_NUMBER = 1;
    public final static String CREATE_REPORT_NODE_PASS_NAME = "Create Report Node";

    public final static int REMOVE_UNREFERENCED_QUERIES_PASS_NUMBER = 2;
    public final static String REMOVE_UNREFERENCED_QUERIES_PASS_NAME = "Remove unreferenced Queries";
    
    public final static int TRANSFER_DIMENSIONINFO_PASS_NUMBER = 3;
    public final static String TRANSFER_DIMENSIONINFO_PASS_NAME = "Transfer dimensionInfo";

    public final static int REMOVE_DIMENSIONINFO_PASS_NUMBER = 4;
    public final static String REMOVE_DIMENSIONINFO_PASS_NAME = "Remove dimensionInfo from V5 tree";

    public final static int FINALIZE_REPORT_NODE_PASS_NUMBER = 5;
    public final static String FINALIZE_REPORT_NODE_PASS_NAME = "Finalize Report Node";

    // You must update HIGHEST_PASS_NUMBER if you add a pass higher
    // than FINALIZE_REPORT_NODE_PASS_NUMBER.
    public final static int HIGHEST_PASS_NUMBER = 5;
    
    /**
     * startingPassNumber and HIGHEST_PASS_NUMBER are handed to the base class as the pass range.
     * Names are assigned here only for passes 1 through 5, so LOWEST_PASS_NAME is not registered
     * by this constructor.
     */
    public ReportTransformationLibrary(int startingPassNumber)
    {
        super(startingPassNumber, HIGHEST_PASS_NUMBER);
        
        assignPassName(CREATE_REPORT_NODE_PASS_NUMBER, CREATE_REPORT_NODE_PASS_NAME);
        assignPassName(REMOVE_UNREFERENCED_QUERIES_PASS_NUMBER, REMOVE_UNREFERENCED_QUERIES_PASS_NAME);
        assignPassName(TRANSFER_DIMENSIONINFO_PASS_NUMBER, TRANSFER_DIMENSIONINFO_PASS_NAME);
        assignPassName(REMOVE_DIMENSIONINFO_PASS_NUMBER, REMOVE_DIMENSIONINFO_PASS_NAME);
        assignPassName(FINALIZE_REPORT_NODE_PASS_NUMBER, FINALIZE_REPORT_NODE_PASS_NAME);
    }

    /**
     * @see com.norbevia.xqe.query.engine.TransformationLibrary#buildTransformationLibrary()
     */
    @Override
    protected void buildTransformationLibrary()
    {
        Transformation transformation;

        // create the report node in the AST
        transformation = new CreateReportNode();
        // Unlike the other entries, CreateReportNode and FinalizeReportNode take no pass number
        // here, so their passes are not set by this class.
        transformations.add(transformation);

        // remove V5 queries that are not referenced by any qrd
        transformation = new RemoveUnreferencedQueriesByQrds(REMOVE_UNREFERENCED_QUERIES_PASS_NUMBER);
        transformations.add(transformation);

        // detect queries that reference each other in a circle
        transformation = new DetectCircularReferencingQueries(TRANSFER_DIMENSIONINFO_PASS_NUMBER);
        transformations.add(transformation);

        // transfer dimensionInfo
        transformation = new TransferV5DimensionInfo(TRANSFER_DIMENSIONINFO_PASS_NUMBER);
        transformations.add(transformation);

        // remove dimensionInfo from the v5 tree
        transformation = new RemoveV5DimensionInfo(REMOVE_DIMENSIONINFO_PASS_NUMBER);
        transformations.add(transformation);
        
        // finalize report node in AST
        transformation = new FinalizeReportNode();
        transformations.add(transformation);
        
    }
    
    
    @Override
    public boolean passesCondition(IXQEQueryNode node,
                                   IPlanningEnvironment environment,
                                   QTEAbstractTransformation<IXQEQueryNode, IPlanningEnvironment> transformation)
    {
        // The exemption relies on an exact string match against the transformation's name. If that
        // name changes, report-node creation is gated like every other transformation and must
        // then find a report node before one exists.
        if (transformation.getName().equals("ReportTransformationLibrary:CreateReportNode")) 
        {
            return true;
        }
        
        // otherwise the transformation is only applied if the node is, or lies below, a node of type 101111
        else if (node.getType() == V5NodeTypeEnum.TNODEREPORTNODE)
        {
            return true;
        }
        else
        {
            // A null ancestor means the node is outside any report node, so the transformation is
            // skipped for it.
            IXQEQueryNode tnode = node.getAncestorOfType(V5NodeTypeEnum.TNODEREPORTNODE);
            if (tnode != null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }
     
}
