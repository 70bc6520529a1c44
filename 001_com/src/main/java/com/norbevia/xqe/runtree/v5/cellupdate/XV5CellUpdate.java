package com.norbevia.xqe.runtree.v5.cellupdate;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.v5.V5HybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.V5ResultSet;

/**
 * Update the cell in the source result set with the data from the target cell spec.
 */
public class XV5CellUpdate extends AbstractXV5CellUpdate
{
    private static final long serialVersionUID = 0;
    /**
     * This is the XML tag for the node
     */
    public static final String NODE_TYPE_NAME = "XCellUpdate";

    /**
     * Return the specific node type.
     * 
     * @return the node type
     */
    @Override
    public int getType()
    {
        return XNodeTypeEnum.XV5CELLUPDATE;
    }

    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    /**
     * executes the node returning a result set (IV5ResultSet) 
     * 
     * @param context
     * @return the executed result set
     */
    @Override
    protected IValue executeImpl(XDataContext context)
    {
        // Child 0 must execute to an IV5ResultSet. The cell update wraps it.
        IV5ResultSet sourceV5Result = (IV5ResultSet) ((IExecutable) getChild(0)).execute(context);
            
        V5ResultSet v5Result = new XV5CellUpdateResultSet(context, this, sourceV5Result);
       
        // The hybrid wrapper exposes the updated V5 result set as this node's value.
        return new V5HybridResultSet(context, v5Result, getId());

    }
}
