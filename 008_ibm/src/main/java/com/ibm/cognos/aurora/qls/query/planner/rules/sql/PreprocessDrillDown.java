/*
 * Rewrites a DRILLDOWN set function in an SQL select into plain selection content. The selection
 * action just before the drill node is replaced by a category action for the first part node of
 * its category. A FILTER is then appended to the selection specification, which limits that
 * original category to the drill node's children, and the drill node is extracted.
 * determineCurrentSelection does the replacement and hands the original category back to apply,
 * which builds the filter. The drill-up rule removes the last FILTER of a selection, so it can
 * undo a filter appended here.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.query.queryspec.ISelectionSpecification;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ICategorySelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.INodesSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.EOperator;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ESetFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ISetFunction;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.model.NavigationHelper;
import com.ibm.cognos.aurora.qls.query.queryspec.CategoryMetricNode;
import com.ibm.cognos.aurora.qls.query.queryspec.OperatorNode;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionCategory;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionNode;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionSpecification;

import java.util.List;

public class PreprocessDrillDown extends SQLQueryRule
{

    public PreprocessDrillDown()
    {
        mName = "Preprocess DRILLDOWN set function.";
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
        // indexOf uses the drill node itself as the key, so index is its position among the
        // selection actions.
        int index = actions.indexOf(node);
        // The previous-action test comes last, so with short-circuit evaluation it is reached only
        // for DRILLDOWN nodes under an SQL select.
        boolean status = (node.getAncestorOfType(QueryNodeTypeEnum.SQLSELECT) != null && 
                         ((ISetFunction)node).getFunctionType() == ESetFunction.DRILLDOWN &&
                         (actions.get(index - 1) instanceof ICategorySelection || actions.get(index - 1) instanceof INodesSelection));
        if(status)
            traceNodeCondition(true, "Preprocessing required for DRILLDOWN operation.", trace);
        else
            traceNodeCondition(false, "Preprocessing not required for DRILLDOWN operation.", trace);
        return status;
    }
    
    /*
     * Determine the current selection and replace with the next lowest hierarchical position.
     */
    INode determineCurrentSelection(IXQEQueryNode node, ISelectionSpecification selection, XQENodeFactory nodeFactory)
    {
        List<ISelectionAction> actions =  selection.getSelectionActions();
        int index = actions.indexOf(node);        
        
        // Get the previous selection action that should be a category selection.
        SelectionActionNode aSelection = (SelectionActionNode) actions.get(index - 1);
        aSelection = (SelectionActionNode) aSelection.detach();
       
        INode category = null;
        if(aSelection instanceof SelectionActionCategory)
            category = ((SelectionActionCategory)aSelection).getCategory();
        else if(aSelection instanceof INodesSelection)
        {
            INode[] selectedNodes = ((INodesSelection)aSelection).getNodes();
            // Only the first node of a nodes selection is used, and any others are ignored.
            category = selectedNodes[0];
        }
        
        // If we have an attribute then get the parent category.
        if(category.isAttribute())
            category = NavigationHelper.getCategoryFromAttribute(category);
        
        // Now replace with an action for the next lowest position.
        List<INode> nodes = NavigationHelper.getPartNodes(category);
        // nodes.get(0) is the first part node of the category, one position lower, and the new
        // action carries the hierarchy of the original category.
        SelectionActionCategory action = (SelectionActionCategory)nodeFactory.createNode(QueryNodeTypeEnum.SELECTION_ACTION_CATEGORY);
        action.setCategory(nodes.get(0));
        List<INode> hierarchy = NavigationHelper.getHierarchy(category);
        action.setHierarchy(hierarchy);
        
        SelectionSpecification selectionAction = (SelectionSpecification) selection;
        // If the actions sit among the children in the same order, the drill node is at index - 1
        // once the old action is detached. Inserting the new action there pushes the drill node to
        // index, and detachChild removes it: children [C, D] become [C'].
        selectionAction.addChild(action, index - 1);
        selectionAction.detachChild(index);
        // Returns the category from before the lowering, the level the drill started from.
        return category;
    }
   
    
    
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        SelectionSpecification selection = (SelectionSpecification) node.getAncestorOfType(QueryNodeTypeEnum.SELECTIONSPEC);
        
        INode category = determineCurrentSelection(node, selection, nodeFactory);
        
        // Add the new filter.
        IXQEQueryNode[] attributes = node.getChildren();
        CategoryMetricNode cmNode = (CategoryMetricNode) nodeFactory.createNode(QueryNodeTypeEnum.CATEGORY_METRIC);
        // The filter tests that returned category against the values held as the drill node's
        // children.
        cmNode.setNode(category);
        OperatorNode predicate = (OperatorNode) nodeFactory.createNode(QueryNodeTypeEnum.OPERATOR);
        predicate.addChild(cmNode);
        // One child gives category = value. Two or more give category IN over a VALUELIST, which
        // the pass-1 rule turns into an SQLVALUELIST. With no children, the else branch builds IN
        // over an empty list.
        if(attributes.length == 1)
        {
            predicate.setOperatorType(EOperator.EQUALS);
            predicate.addChild(attributes[0].detach());
        }
        else
        {
            IXQEQueryNode vList = nodeFactory.createNode(QueryNodeTypeEnum.VALUELIST);
            for(IXQEQueryNode attribute : attributes)
                vList.addChild(attribute.detach());
            predicate.setOperatorType(EOperator.IN);
            predicate.addChild(vList);
        }
        IXQEQueryNode filter = nodeFactory.createNode(QueryNodeTypeEnum.FILTER);
        filter.addChild(predicate);
        // Appended as the selection's last child, which is the position the drill-up rule reads
        // when it removes the last filter.
        selection.addChild(filter);
        
        // Extract this node from the expression tree!
        node.extract();
    }
}
