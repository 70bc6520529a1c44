/*
 * Turns a field reference into an XVectorColumn that reads the field's virtual column number,
 * keeps the field's base data type and uses its name as the alias. passesNodeCondition accepts
 * three placements: a field projected in a value list under a projection, a field directly under a
 * SQLAggregate that has windowed aggregates, and a field in a sort key whose grandparent is a
 * SQLAggregate.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorColumn;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

/**
 * Transform SQLFid to XVectorColumn<br>
 * Description: XVectorColumn node corresponds to the SQLFid node
 * and refers to the virtual column number of the field.
 */
public final class GenerateXVectorColumn extends RQEVectorTransformation
{
    
    public GenerateXVectorColumn()
    {
        mName = "Generate XVectorColumn node.";
        mTypes = new int[] {
            SQLNodeTypeEnum.SQLFID
        };
    }
    
    /**
     * @see
     * com.norbevia.xqe.transformation.relational.RQEVectorTransformation#apply
     * (com.norbevia.xqe.ast.IXQEQueryNode,
     * com.norbevia.xqe.query.engine.IPlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
     
        IXQENodeFactory nodeFactory = env.getNodeFactory();

        SQLFid fid = (SQLFid) node;
        XVectorColumn xNode = (XVectorColumn) nodeFactory.createXNode(XNodeTypeEnum.XVECTORCOLUMN);
        // The virtual column number is copied unchanged; the aggregate rewrite above can later
        // renumber such columns into its key-first layout.
        xNode.setColumnNo(fid.getVirtualColumnNo());
        xNode.setDataType(fid.getBaseDataType());
        xNode.setAlias(fid.getName());
        node.exchange(xNode, false);
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        // The field must have a parent. When the parent is a value list, it must itself have a
        // parent, and a sort key parent must have a grandparent, or these calls fail.
        IXQEQueryNode parent = node.getParent();
        // the field is projected, is an argument of a windowed aggregate, or sits in an expression below an aggregate
        boolean status = (parent.getType() == SQLNodeTypeEnum.SQLVALUELIST && parent.getParent().isOfCategory(SQLNodeTypeEnum.SQLPROJECT)) || 
                         (parent.getType() == SQLNodeTypeEnum.SQLAGGREGATE && ((SQLAggregate)parent).hasWindowedAggregates()) ||
                         (parent.getType() == SQLNodeTypeEnum.SQLSORTKEY && parent.getGrandParent().getType() == SQLNodeTypeEnum.SQLAGGREGATE);
        if (status) {
            traceQueryCondition(status, "Field identifier node is a projected column.", trace);
        }
        else {
            traceQueryCondition(status, "Field identifier node is not a projected column.", trace);
        }
        return status;
    }
}
