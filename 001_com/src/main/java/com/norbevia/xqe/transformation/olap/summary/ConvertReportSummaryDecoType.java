package com.norbevia.xqe.transformation.olap.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyCalculationDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.CogMDXReportSummaryExpr;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * This QTE transformation will convert report summary calculations to decoration node of type OLAPHierarchyCalculationDecoration
 */
public class ConvertReportSummaryDecoType extends Transformation
{
    /**
     * Constructor.
     */
    public ConvertReportSummaryDecoType()
    {
        // Runs only in planning pass 22 and only on report summary expressions (1028).
        mName = "Convert the decoration type associated to a report summary expression to OLAPHierarchyCalculationDecoration.";
        mPassNumbers = new int[] { 22 };
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR };
    }
    
    @Override
    public boolean passesNodeCondition ( IXQEQueryNode node, PlanningEnvironment environment )
    {
        XQETrace trace = environment.getTrace();
        boolean status = true;
        CogMDXReportSummaryExpr reportSummaryExpr = (CogMDXReportSummaryExpr)node;

        // This transformation must be delayed until the report summary expression has be converted to a calculated member reference.
        status = reportSummaryExpr.isACalculatedMemberReference();
        if (!status)
        {
            traceNodeCondition(status, "Report expression is not a Calculated Member yet.", trace);
            return status;
        }
        // Calculated Members should already be decorated
        reportSummaryExpr.throwOnInvalidDecoration();
        OLAPHierarchyDecoration decoNode = reportSummaryExpr.getOLAPHierarchyDecorationProperty();
        // Returns false once the decoration is already a calculation decoration, so each
        // expression is converted only once.
        status = (decoNode.getType() != LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL);
        if (!status)
        {
            traceNodeCondition(status, "No decoration is already a OLAPHierarchyCalculationDecoration.", trace);
            return status;
        }
        
        traceNodeCondition(status, "Report expression is a Calculated Member, tuple can be completed.", trace);
        return status;
    }

    @Override
    public void apply ( IXQEQueryNode node, PlanningEnvironment environment )
    {
        // Get the node factory
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        CogMDXReportSummaryExpr reportSummaryExpr = (CogMDXReportSummaryExpr)node;
        OLAPHierarchyDecoration hierDeco = reportSummaryExpr.getOLAPHierarchyDecorationProperty();

        // Create a new decoration of type OLAPHierarchyCalculationDecoration
        OLAPHierarchyCalculationDecoration newDecoNode = (OLAPHierarchyCalculationDecoration)nodeFactory.createNode(LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL); 
        // The copied properties keep the new decoration matching the old one for the rowset, the
        // data item, grouping and associations.
        newDecoNode.setRSAPIRowsetProperty(hierDeco.getRSAPIRowsetProperty());
        newDecoNode.setDataItemProperty(hierDeco.getDataItemProperty());
        newDecoNode.setIsGroupedDecoration(hierDeco.getIsGroupedDecoration());
        newDecoNode.setAssociatedDecorationsDiffHier(hierDeco.getAssociatedDecorationsDiffHier());
        newDecoNode.setAssociatedDecorationsSameHier(hierDeco.getAssociatedDecorationsSameHier());
        newDecoNode.updateAssociatedDecorations(hierDeco); 
        // Assumes the child/child/child layout that ConvertReportSummaryExprToCM builds when it
        // coerces the calculated member.
        MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)reportSummaryExpr.getChild(0).getChild(0).getChild(0);
        newDecoNode.setV5Caption(hierDeco.getDataItemProperty().getName(), calcRef);
        // Check if a link has a ref to the old decoration and fix it
        if (hierDeco.getOriginalDecorationProperty() != null)
        {
            OLAPHierarchyDecoration origDeco = hierDeco.getOriginalDecorationProperty();
            // The original/alternate links run both ways; both directions are rewired so that
            // neither points at the removed node.
            newDecoNode.setOriginalDecorationProperty(origDeco);
            // Replace the old decoration in the original decoration's alternates, unless the original
            // is itself a hierarchy calculation decoration.
            if (origDeco.getType() != LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL)
            {
                List <OLAPHierarchyDecoration> alternateDecos = origDeco.getAlternateDecorationsProperty();
                // A list that does not contain hierDeco is simply given the new node as an extra
                // entry.
                alternateDecos.remove(hierDeco);
                alternateDecos.add(newDecoNode);
            }
        }
        // Check alternate decorations and set the original deco properties on
        if (hierDeco.getAlternateDecorationsProperty() != null)
        {
            List <OLAPHierarchyDecoration> alternateDecorations = hierDeco.getAlternateDecorationsProperty();
            for (OLAPHierarchyDecoration currHierDeco: alternateDecorations)
            {    
                currHierDeco.setOriginalDecorationProperty(newDecoNode);
            }
            // Remove the alternateDecorations
            hierDeco.removeProperty("alternateDecorations");
        }
        // Replace the old decoration with the new one
        hierDeco.exchange(newDecoNode, true);
        
        // The OLAPHierarchyDecorationProperty on the reportSummaryExpr is not accurate until
        // its calculated member is added the the ancestor edge, so let's keep them in sync just in case
        reportSummaryExpr.setOLAPHierarchyDecorationProperty(newDecoNode);
        calcRef.addOlapDecorationRef(newDecoNode);      
        
        // Update the other report summary expressions of the edge that share the old decoration
        IXQEQueryNode mdxEdge = reportSummaryExpr.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        // Other expressions on the same edge that share the old decoration object would otherwise
        // keep a reference to the removed node.
        IXQEQueryNode [] reportSummaryExprs = mdxEdge.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR,false);
        for (IXQEQueryNode currReportSummaryExpr : reportSummaryExprs)
        {
            if (currReportSummaryExpr != reportSummaryExpr)
            {
                OLAPHierarchyDecoration currHierDeco = ((CogMDXReportSummaryExpr)currReportSummaryExpr).getOLAPHierarchyDecorationProperty();
                if ( currHierDeco == hierDeco )
                {
                    ((CogMDXReportSummaryExpr)currReportSummaryExpr).setOLAPHierarchyDecorationProperty(newDecoNode);
                    calcRef = (MDXCalculatedMemberReference)currReportSummaryExpr.getChild(0).getChild(0).getChild(0);
                    calcRef.addOlapDecorationRef(newDecoNode);      
                }
            }
        }
    }

}
