/*
 * Turns a non-measure hierarchy calculation decoration in the query tree into an
 * XOLAPHierarchyDecoration run-tree node that takes its place under the same parent.
 * passesNodeCondition rejects embedded decorations, decorations with no explicit MUNs and those on
 * the measures dimension. It then validates the children and leaves the final decision to a shared
 * utility. apply builds one calculation rule set per explicit MUN. Each set copies the same
 * rowset, tuple and query-calculation settings from the decoration and differs only in member
 * name. apply then hands the groupbody measure decorations over to the new node.
 */
package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyCalculationDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.OLAPQueryCalculationRules;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPHierarchyDecoration;
import com.norbevia.xqe.runtree.olap.decoration.rulesfactory.OLAPDecorationRulesFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * This transformation rule generates the XNode OLAPHierarchyCalculationDecoration.
 *
 */
public final class GenerateXOLAPHierCalcDecorationNode extends Transformation {
	
    /**
     * Constructor.
     */
    public GenerateXOLAPHierCalcDecorationNode() {
        super();
        mName        = "Generate XOLAPHierCalcDecoration node for non-measure.";
        mPassNumbers = new int[] { 7 };
        mTypes       = new int[] { LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
    	// The cast relies on mTypes limiting this rule to the cell-ordinal decoration type.
    	OLAPHierarchyCalculationDecoration decoNode = (OLAPHierarchyCalculationDecoration)node;
    	
    	// Explicit MUNs of the calculated members
    	List<String> muns = decoNode.getExplicitMUNs();
    	
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        
        // The base class in new runtree for the calculated dataitem is XOLAPHierarchyDecoration
        XOLAPHierarchyDecoration xNode = (XOLAPHierarchyDecoration)nodeFactory.createXNode(XNodeTypeEnum.XOLAPHIERARCHYDECORATE);
        
        // Create the OLAPQueryCalculationRules for each calculated member
        for (String calculationName : muns)
        {
            // A fresh rules object is created on each iteration, so no two members share one: for
            // MUNs [a, b] the node ends with two rule sets named a and b.
            OLAPDecorationRulesFactory ruleFactory = environment.getRuleFactory();
        	OLAPQueryCalculationRules rules = (OLAPQueryCalculationRules)ruleFactory.createRule(11);
        	rules.mapDecorationToRule(decoNode);
        	rules.setAssociatedDecorations(decoNode.getAssociatedDecorations());
        	rules.setRowset(decoNode.getRSAPIRowsetProperty(), decoNode.getDataItemProperty());
        	rules.setMemberName(calculationName);
            rules.setV5QueryCalculation(decoNode.isQueryCalculation());
            rules.setTuplePosition(decoNode.getTupleOrdinalProperty());
        	
        	// And associate to the Decoration Node
        	xNode.addDecorationRules(rules);
        	// The link runs both ways: the node holds the rules, and each rules object points back
        	// to its owning node.
        	rules.setOwner(xNode);
        }
        
        // Edge ordinal and tuple position are set once on the node, from the same properties
        // already copied into every rules object.
        xNode.setEdgeOrdinal(decoNode.getEdgeOrdinalProperty());
        xNode.setTuplePosition(decoNode.getTupleOrdinalProperty());
        ((OLAPHierarchyDecoration)node).passGroupBodyMeasureDecoration(xNode);
        
        // The new node replaces the decoration under its parent, so everything needed from the
        // decoration has to be read before this step.
        node.getParent().exchangeChildNode(node, xNode, true);
    }//apply
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        OLAPHierarchyCalculationDecoration decoNode = (OLAPHierarchyCalculationDecoration)node;
        
        // Do not handle embedded decorations
        if (decoNode.isEmbeddedDecoration())
        {
        	traceNodeCondition(false, "This transformation does not applies to an embedded decorations.", trace);
            return false;
        }
        
        // Do not handle calculations without muns
    	List<String> muns = decoNode.getExplicitMUNs();
    	// An empty list is rejected here rather than building a node with no rules.
    	if (muns.isEmpty())
    	{
        	traceNodeCondition(false, "The HierarchyCalculationDecoration node has no associated calculated members, it will be removed by another transformation.", trace);
            return false;
    	}
    	
    	// Do not handle measures decorations (including groupbody measures)
    	IHierarchy hierarchy = decoNode.getHierarchy();
    	// A missing hierarchy is raised as an internal error instead of a false condition, because
    	// the measures check below needs it.
    	if (hierarchy == null)
    	{
    		node.throwInternalError("Error initializing hierarchy information for decoration.");
    	}
    	if (hierarchy.getDimension().isMeasuresDimension())
    	{
    		traceNodeCondition(false, "This transformation handle non-measure dimension only.", trace);
    		return false;
    	}
    	
        //Validate children now.
        decoNode.validateChildren();
        // Children are validated only after all the earlier rejections pass, and the shared
        // utility then makes the final decision.
        return Utility.nodeConditionForGroupedDecoFirstChild(this, trace , decoNode);
    }//passesNodeCondition
}//GenerateXOLAPHierCalcDecorationNode
