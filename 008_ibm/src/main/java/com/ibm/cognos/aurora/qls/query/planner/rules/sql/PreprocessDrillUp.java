/*
 * Rewrites a DRILLUP set function inside an SQL select, when its first child is a literal, into a
 * category selection one level higher. apply finds the category of the preceding selection action
 * and locates it in its hierarchy. It inserts a category action for the parent level before that
 * action and removes the selection's last FILTER, such as one added by the drill-down rule.
 * Whether the drill node and the old action survive depends on how many levels remain above and on
 * whether another drill action follows.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.query.queryspec.ISelectionSpecification;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ICategorySelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.INodesSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ESetFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ISetFunction;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.model.NavigationHelper;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionCategory;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionNode;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionSpecification;

import java.util.List;

public class PreprocessDrillUp extends SQLQueryRule
{

    public PreprocessDrillUp()
    {
        mName = "Preprocess DRILLUP set function.";
        mPassNumbers = new int[]{0};
        mTypes = new int[]{QueryNodeTypeEnum.SET_FUNCTION};
    }
    
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        if(!hasRelationalDataSource(node))
        {
            traceNodeCondition(false, "Node is not associated with a relational data source.", trace);
            return false;
        }
        ISelectionSpecification selection = (ISelectionSpecification) node.getAncestorOfType(QueryNodeTypeEnum.SELECTIONSPEC);
        List<ISelectionAction> actions = selection.getSelectionActions();
        int index = actions.indexOf(node);
        // Uses the same tests as the drill-down rule plus a LITERAL first child, which apply
        // extracts together with the node whenever it drops the node.
        boolean status = (node.getAncestorOfType(QueryNodeTypeEnum.SQLSELECT) != null && 
                         ((ISetFunction)node).getFunctionType() == ESetFunction.DRILLUP &&
                         (actions.get(index - 1) instanceof ICategorySelection || actions.get(index - 1) instanceof INodesSelection) && 
                         node.getChild(0).getType() == QueryNodeTypeEnum.LITERAL);
        if(status)
            traceNodeCondition(true, "Preprocessing required for DRILLUP operation.", trace);
        else
            traceNodeCondition(false, "Preprocessing not required for DRILLUP operation.", trace);
        return status;
    }


    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        SelectionSpecification selection = (SelectionSpecification) node.getAncestorOfType(QueryNodeTypeEnum.SELECTIONSPEC);
        List<ISelectionAction> actions =  selection.getSelectionActions();
        int index = actions.indexOf(node);
        
        // Get the previous selection action that should be a category selection.
        SelectionActionNode aSelection = (SelectionActionNode) actions.get(index - 1);
        INode category = null;
        List<INode> hierarchy = null;
        // A category selection carries its own hierarchy, such as the one the drill-down rule
        // sets. A nodes selection uses its first node, raised to its category if that node is an
        // attribute, and its hierarchy is computed below.
        if(aSelection instanceof SelectionActionCategory)
        {
            SelectionActionCategory categorySelection = (SelectionActionCategory)aSelection;
            category = categorySelection.getCategory();
            hierarchy = categorySelection.getHierarchy();
        }
        else if(aSelection instanceof INodesSelection)
        {
            INode[] selectedNodes = ((INodesSelection)aSelection).getNodes();
            category = selectedNodes[0];
            if(category.isAttribute())
                category = NavigationHelper.getCategoryFromAttribute(category);
        }
        
        // Now go up one category.
        if(hierarchy == null)
            hierarchy = NavigationHelper.getHierarchy(category);
        int hierarchyIdx = hierarchy.indexOf(category);
        // Needs a level above the category; at the top level the drill node is dropped and the
        // selection is left as it is.
        if(hierarchyIdx < 1)
        {
            node.getChild(0).extract();
            node.extract();
            return;
        }
        // Example: with hierarchy [Year, Quarter, Month] and category Month, hierarchyIdx is 2 and
        // the parent is Quarter; hierarchyIdx - 1 = 1 > 0, so the node moves to position 0 of the
        // previous action unless another drill follows. From Quarter the parent is Year and 0
        // takes the else branch.
        INode parent = hierarchy.get(hierarchyIdx - 1);
        SelectionActionCategory action = (SelectionActionCategory)nodeFactory.createNode(QueryNodeTypeEnum.SELECTION_ACTION_CATEGORY);
        action.setCategory(parent);
        action.setHierarchy(hierarchy);
        // Inserted at index - 1, ahead of the previous action, which is not detached here.
        selection.addChild(action, index - 1);
        
        // Remove the last Filter to drill up to another parent value.
        IXQEQueryNode[] filters = selection.getChildrenOfTypeOrdered(QueryNodeTypeEnum.FILTER);
        // With no filters nothing is removed.
        if(filters.length > 0)
            selection.detachChild(filters[filters.length - 1]);
        
        // Check whether the next action is another drill set function.
        boolean removeNode = false;
        // Guards the index + 1 lookup when the drill node is the last action.
        if(index < (actions.size() - 1))
        {
            SelectionActionNode nextAction = (SelectionActionNode) actions.get(index + 1);
            // Because == associates left, the second clause reads (type == DRILLUP) == false &&
            // type == DRILLDOWN, so the whole test holds when the next action is either a DRILLUP
            // or a DRILLDOWN.
            if(nextAction.getType() == QueryNodeTypeEnum.SET_FUNCTION && 
               (((ISetFunction)nextAction).getFunctionType() == ESetFunction.DRILLUP ||
               ((ISetFunction)nextAction).getFunctionType() == ESetFunction.DRILLUP == false && ((ISetFunction)nextAction).getFunctionType() == ESetFunction.DRILLDOWN))
                removeNode = true;  
        }
        // Keep this node under the previous selection while higher levels remain; otherwise remove both.
        if((hierarchyIdx -1 > 0) && !removeNode)
            aSelection.move(node, 0);
        else
        {
            // The previous action, the literal child and the drill node are all extracted, leaving
            // only the new parent-level action.
            aSelection.extract();
            node.getChild(0).extract();
            node.extract();
        }
    }
}
