package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * Replace a QuerySpec SetSpecification node with MDX nodes. When the set
 * specification contains more than one selection specification, the
 * selection specifications are moved under a newly created node which takes
 * the place of the first one. The SetSpecification node is then removed
 * from the tree.
 */
@SuppressWarnings({"boxing" })
public class ReplaceSetSpecWithMDXNodes extends OLAPQueryRule {
		
    public ReplaceSetSpecWithMDXNodes() {
        mName = "Replace SetSpecification with a Crossjoin if needed.";
        mPassNumbers = new int[] {OLAPRuleLibrary.CONVERT_SET_ACTIONS};
        // set specification nodes
        mTypes = new int[] {QueryNodeTypeEnum.SETSPEC};
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        
    	if (!hasOLAPDataSource(node)) {
 			traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
 			return false;
 		} 
        
    	traceNodeCondition(true, "SetSpec needs to be converted to a MDX nodes.", trace);
        return true;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // The list is ordered, so the first element fixes where the holder node is inserted. The
        // false argument is passed through to getDescendantsOfTypeOrdered unchanged.
        List<IXQEQueryNode> selectionSpecs = node.getDescendantsOfTypeOrdered(QueryNodeTypeEnum.SELECTIONSPEC, false);
        // With zero or one selection specification, no holder is created and only the extract
        // below runs.
        if (selectionSpecs.size() > 1) 
        {
        	XQENodeFactory nodeFactory = environment.getNodeFactory();
        	IXQEQueryNode firstSelection = selectionSpecs.get(0);
        	IXQEQueryNode selectionsParent = firstSelection.getParent();
        	// The position is taken before any move, so the holder takes the first selection's
        	// original place.
        	int setInsertPosition = selectionsParent.getPositionOfChild(firstSelection);

        	IXQEQueryNode setHolder = nodeFactory.createNode(QueryNodeTypeEnum.MDX_CROSSJOIN, node);
        	selectionsParent.addChild(setHolder, setInsertPosition);
        	for(IXQEQueryNode selection : selectionSpecs)
        	{
        		// Moving the selections in list order keeps their sequence under the holder.
        		selection.move(setHolder);
        	}
        }
        // Remove the set spec node from the tree, promoting its children
        // in its place.
        node.extract();
    }
}
