/*
 * Turns an OLAPHierarchyCalculationDecoration on the measures dimension into an
 * XOLAPSetsDecoration runtree node with one nesting that holds one calculation rule per explicit
 * member name. passesNodeCondition rejects the node if it is an embedded decoration, has no member
 * names, is a filler tag (index other than -1) or is on a non-measure hierarchy. It then validates
 * the children and lets the grouped-decoration check in Utility decide. apply builds the sets node
 * and fills its nesting with the calculation rules, then with the rules from each normalization
 * child. Finally it swaps the sets node into the parent in place of the decoration.
 */
package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyCalculationDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyNormalizationDecoration;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.Nesting;
import com.norbevia.xqe.runtree.olap.decoration.OLAPQueryCalculationRules;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPSetsDecoration;
import com.norbevia.xqe.runtree.olap.decoration.rulesfactory.OLAPDecorationRulesFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

public final class GenerateXOLAPHierCalcDecorationNodeForMeasure
    extends Transformation
{
    // generate a call to the method to introduce as rule a group of calculated members
    
    public GenerateXOLAPHierCalcDecorationNodeForMeasure ()
    {
        mName = "Generate XOLAPHierCalcDecoration node for measure."; 
        
        // Both methods cast the node to OLAPHierarchyCalculationDecoration, so any node handled
        // under this type must be of that class, or the cast throws ClassCastException.
        mPassNumbers = new int[] { 
            7
        };
            
        mTypes = new int[] { 
            LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL
        };
    }

    @Override
    public void apply (IXQEQueryNode node, 
               PlanningEnvironment environment)
    {
        final IXQENodeFactory factory = environment.getNodeFactory();

        // create a XOLAPSetsDecoration to evaluate the calculated members
        final XOLAPSetsDecoration xSetsDecoration =
            (XOLAPSetsDecoration)factory.createXNode(XNodeTypeEnum.XOLAPSETSDECORATION);

        // create a single nesting
        final Nesting nest = xSetsDecoration.addNesting();

        final OLAPHierarchyCalculationDecoration decoNode = (OLAPHierarchyCalculationDecoration)node;
        // The sets node is initialized from the decoration before any rule is added. The nesting
        // is created just above, so every rule from this call lands in that one nesting.
        xSetsDecoration.inititialize(decoNode);        

        List<String> muns = decoNode.getExplicitMUNs();

        // passesNodeCondition already refuses an empty list, so reaching this point with no names
        // is treated as an internal error rather than producing a sets node with no rules.
        if ( muns.isEmpty() ) {
            node.throwInternalError("No measure names defined for the decoration");
        }

        // Rules are made one per name, in list order. For example, the names A and B give two
        // rules in the nesting, both bound to the same rowset, data item and tuple position and
        // differing only in member name. Duplicate names are not filtered, so they give duplicate
        // rules.
        for ( String calculationName : muns ) {

            OLAPDecorationRulesFactory ruleFactory = environment.getRuleFactory();
            
            OLAPQueryCalculationRules r = 
                (OLAPQueryCalculationRules)ruleFactory.createRule(11);

            // connect the rule back to the node
            r.mapDecorationToRule(decoNode);

            // copy over the decoration properties to the ruleset
            r.setAssociatedDecorations(decoNode.getAssociatedDecorations());

            // set the rowset index and the data item for the measure
            r.setRowset(decoNode.getRSAPIRowsetProperty(), decoNode.getDataItemProperty());

            // set the name for the calculation
            r.setMemberName(calculationName);

            r.setV5QueryCalculation(decoNode.isQueryCalculation());
            r.setTuplePosition(decoNode.getTupleOrdinalProperty());

            nest.addRule(r);

            // The owner is read from the nesting only after addRule, once the rule belongs to that
            // nesting.
            r.setOwner(nest.getOwnerDecoration());
        }

        // introduce the normalizer rules
        IXQEQueryNode[] hierNormDecos = node.getChildrenOfType(LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY_RULE);
        // Normalization rules are appended after all the calculation rules, in the same nesting. A
        // decoration with no children of this type adds nothing here.
        for (int i=0; i<hierNormDecos.length; ++i) {
            ((OLAPHierarchyNormalizationDecoration)hierNormDecos[i]).buildRules(nest);            
        }

        // The swap comes last, so every property and child of the decoration has been read before
        // it is exchanged for the sets node.
        node.getParent().exchangeChildNode(node, xSetsDecoration, true); 
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, 
                                       PlanningEnvironment environment)
    {
        final XQETrace trace = environment.getTrace();
        
        final OLAPHierarchyCalculationDecoration decoNode = (OLAPHierarchyCalculationDecoration)node;

        // this transformation does not address embedded decorations
        if ( decoNode.isEmbeddedDecoration() ) {
            traceNodeCondition(false, "This transformation does not applies to an embedded decorations.", trace);
            return false;
        }

        List<String> muns = decoNode.getExplicitMUNs();

        if ( muns.isEmpty() ) {
            traceNodeCondition(false, "The HierarchyCalculationDecoration node has no associated calculated members, it will be removed by another transformation.", trace);
            return false;
        }

        // this transformation handle only a OLAPHierarchyCalculationDecoration that is not a filler tag.
        if (decoNode.getFillerTagIndex() != -1) {
            traceNodeCondition(false, "This transformation handles non-filler tags only.", trace);
            return false;
        }

        // this transformation handle measures dimenstion.
        if (!decoNode.getHierarchy().getDimension().isMeasuresDimension()) {
            traceNodeCondition(false, "This transformation handles measure dimension only.", trace);            
            return false;
        }

        // validateChildren runs only for nodes that passed every check above. The return value
        // then comes wholly from the grouped-decoration first-child condition in Utility.
        decoNode.validateChildren();
        return Utility.nodeConditionForGroupedDecoFirstChild(this, trace, decoNode);
    }    
}
