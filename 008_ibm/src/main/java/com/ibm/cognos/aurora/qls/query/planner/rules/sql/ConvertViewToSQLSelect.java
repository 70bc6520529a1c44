/*
 * Turns a view specification node that belongs to a relational data source into an SQLSelect node
 * during pass 0. passesNodeCondition checks the data source first and the node type second, and
 * traces why it accepts or rejects. apply builds the select from the node, attaches the relational
 * model and swaps the select into the tree. The pass-0 preprocessing rules in this package act
 * only on set functions that have an SQLSELECT ancestor.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.api.model.physical.rel.IRelModel;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLSelect;

import java.util.ArrayList;

public class ConvertViewToSQLSelect extends SQLQueryRule
{
    public ConvertViewToSQLSelect()
    {
        mName = "Convert a QuerySpec View to an SQL Query.";
        mPassNumbers = new int[]{0};
        mTypes = new int[]{QueryNodeTypeEnum.VIEWSPEC};
    }
    
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        if (!hasRelationalDataSource(node))
        {
            traceNodeCondition(false, "Node is not associated with a relational data source.", trace);
            return false;
        }
        
        if(node.getType() == QueryNodeTypeEnum.VIEWSPEC)
        {
            traceNodeCondition(true, "ViewSpecification needs to be converted to a SQLSelect.", trace);
            return true;
        }
        traceNodeCondition(false, "Node is not of type ViewSpecification", trace);
        return false;
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The cast relies on the relational data source check in passesNodeCondition, which means
        // the physical model is an IRelModel.
        IRelModel relModel = (IRelModel) getPhysicalModel(node);
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        SQLSelect qNode = (SQLSelect) nodeFactory.createNode(QueryNodeTypeEnum.SQLSELECT, node);
        qNode.setRelModel(relModel);
        // Gives the new select an empty extra-node list; the LASTPERIODS rule later adds year,
        // quarter and month attributes to an enclosing select through addExtraNode.
        qNode.setExtraNodes(new ArrayList<>());
        node.exchange(qNode, true);
    }
}
