/*
 * Select node that keeps three things in its property store: a list of extra nodes, a map from
 * data items to column positions, and a list of table names. addExtraNode appends to the stored
 * list in place. setExtraNodes must therefore have supplied a modifiable list before the first
 * add.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

import java.util.List;
import java.util.Map;

/**
 * Select
 * 
 * 
 */

public class SQLSelect extends SQLQueryNode
{
    private static final String PROPERTY_EXTRA_NODES = "extraNodes";

    private static final String PROPERTY_TABLES = "tables";

    public int getType()
    {
        return QueryNodeTypeEnum.SQLSELECT;
    }

    public void accept(SQLEmitter sqlEmitter)
    {
        sqlEmitter.visit(this);
    }

    public void setExtraNodes(List<INode> list)
    {
        setPropertyValue(PROPERTY_EXTRA_NODES, list);
    }

    public List<INode> getExtraNodes()
    {
        return (List<INode>)getPropertyValue(PROPERTY_EXTRA_NODES);
    }

    /**
     * Duplicates are found through List.contains, which compares by equals with a linear scan, so
     * each node is kept at most once.
     */
    public void addExtraNode(INode node)
    {
        List<INode> nodeList = getExtraNodes();
        if(!nodeList.contains(node))
            nodeList.add(node);
    }

    /**
     * The mapping is stored under the literal key mapping rather than a named constant, and both
     * accessors must use the same text.
     */
    public Map<IDataItem, Integer> getColumnMapping()
    {
        return (Map<IDataItem, Integer>)getPropertyValue("mapping");
    }

    public void setColumnMapping(Map<IDataItem, Integer> mapping)
    {
        setPropertyValue("mapping", mapping);
    }

    public List<String> getTables()
    {
        return (List<String>)getPropertyValue(PROPERTY_TABLES);
    }

    public void setTables(List<String> tables)
    {
        setPropertyValue(PROPERTY_TABLES, tables);
    }

}
