/*
 * Prepares a LASTPERIODS set function with a single argument inside an SQL select. apply takes the
 * category of the first selection action in the enclosing selection specification and appends it
 * to the function as a CategoryMetricNode. For quarter or month concepts it also adds year,
 * quarter and month attributes to the enclosing select's extra nodes. Appending the argument
 * raises the child count to two, so the condition, which requires exactly one child, no longer
 * matches that node.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.query.queryspec.ISelectionSpecification;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ICategorySelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.INodesSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ESetFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ISetFunction;
import com.ibm.cognos.aurora.api.smd.kb.IConcept;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.model.DateHierarchyHelper;
import com.ibm.cognos.aurora.core.model.NavigationHelper;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLSelect;
import com.ibm.cognos.aurora.qls.query.queryspec.CategoryMetricNode;

import java.util.List;

public class PreprocessLastPeriods extends SQLQueryRule
{

    public PreprocessLastPeriods()
    {
        mName = "Preprocess LASTPERIODS set function.";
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
        boolean status = (node.getAncestorOfType(QueryNodeTypeEnum.SQLSELECT) != null && 
                         ((ISetFunction)node).getFunctionType() == ESetFunction.LASTPERIODS && 
                         node.getNumberChildren() == 1);
        if(status)
            traceNodeCondition(true, "Preprocessing required for LASTPERIODS set function.", trace);
        else
            traceNodeCondition(false, "Preprocessing not required for LASTPERIODS set function.", trace);
        return status;
    }
    
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {        
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        ISelectionSpecification selection = (ISelectionSpecification) node.getAncestorOfType(QueryNodeTypeEnum.SELECTIONSPEC);
        // Unlike the drill rules, this one reads the first action of the list, not the action just
        // before the function.
        List<ISelectionAction> actions = selection.getSelectionActions();
        
        // Get the first selection action and concept that should be a category selection.
        ISelectionAction selectionAction = actions.get(0);
        INode category = null;
        // Any action that is not a category selection is cast to a nodes selection, and only its
        // first node is used.
        if(selectionAction instanceof ICategorySelection)
            category = ((ICategorySelection)actions.get(0)).getCategory();
        else
            category = ((INodesSelection)actions.get(0)).getNodes()[0];
        IConcept concept = category.getConcept();
        
        // Append the category as the argument to the function.
        DateHierarchyHelper dateHelper = DateHierarchyHelper.forTemporalCategory(category);
        CategoryMetricNode cmNode = (CategoryMetricNode)nodeFactory.createNode(QueryNodeTypeEnum.CATEGORY_METRIC);
        cmNode.setNode(category);
        node.addChild(cmNode);
        
        String conceptName = concept.getName();
        // Other concepts get only the appended argument and no extra select nodes.
        if(conceptName.equals("cQuarter") || conceptName.equals("cMonth"))
        {
            SQLSelect select = (SQLSelect) node.getAncestorOfType(QueryNodeTypeEnum.SQLSELECT);
            
            // Add the extra attributes for year, quarter and month.
            List<INode> attributeList = NavigationHelper.getAttributeNodes(category);

            INode quarterAttr = null;
            INode monthAttr = null;
            // For a quarter, the category's first attribute serves as the quarter. For a month, it
            // serves as the month.
            if(conceptName.equals("cQuarter"))
                quarterAttr = attributeList.get(0);
            else
            {
                // The date helper, built from the category, supplies the quarter identifier for a
                // month; it always supplies the year.
                quarterAttr = dateHelper.getQuarterIdentifier();
                monthAttr = attributeList.get(0);
            }
            
            // Added in the order year, quarter, month: a quarter concept adds two nodes and a
            // month concept adds three.
            select.addExtraNode(dateHelper.getYearIdentifier());
            select.addExtraNode(quarterAttr);
            if(monthAttr != null)
                select.addExtraNode(monthAttr);
        }
    }
}
