/*
 * Turns an SQL field identifier into an XColumn run-tree node holding its virtual column number,
 * base data type and name as alias. passesQueryCondition keeps the step out of vectorized plans.
 * passesNodeCondition rejects field references. It also rejects fields that only sort, group,
 * partition, order or break a result, unless they sit inside an aggregate with no window function
 * between them and the enclosing subquery.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XColumn;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

public final class GenerateXColumn extends RQETransformation {
    
    public GenerateXColumn() {
        mName = "Generate XColumn node.";
        mPassNumbers = new int[] { 4 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLFID };
        
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        SQLFid fid = (SQLFid) node;
        
        XColumn xNode = (XColumn) nodeFactory.createXNode(XNodeTypeEnum.XCOLUMN);
        // The column number comes from getVirtualColumnNo, not getColumnNo, so XColumn addresses
        // the virtual column position.
        xNode.setColumnNo(fid.getVirtualColumnNo());
        xNode.setDataType(fid.getBaseDataType());
        xNode.setAlias(fid.getName());
        
        node.exchange(xNode, false);
    }
    
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment env) {
        XQETrace trace = env.getTrace();
        XValueDecoration valueDecorationNode = (XValueDecoration) 
        node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);
        // Passes when there is no XValueDecoration above the node, or the nearest one is not
        // vectorized. Only a vectorized decoration blocks the step.
        boolean status = (valueDecorationNode == null) || 
        !valueDecorationNode.isVectorized();
        if ( status )
            traceQueryCondition(status, "Vectorized query execution is not applicable.", trace);
        else
            traceQueryCondition(status, "Vectorized query execution is applicable.", trace);
        return status;
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env) {
        XQETrace trace = env.getTrace();
        IXQEQueryNode parent = node.getParent();
        // For example, a non-reference fid under an SQLSORTKEY fails on its own. It passes once an
        // SQLAGGREGATE lies above it within the SQLSUBQUERY anchor and no SQLWINDOW does. A fid
        // whose parent is an ordinary expression passes without the aggregate test.
        boolean status = !((SQLFid) node).isFieldRef() &&
        ((node.getAncestorOfTypeWithAnchor(SQLNodeTypeEnum.SQLAGGREGATE,
                SQLNodeTypeEnum.SQLSUBQUERY) != null && node.getAncestorOfTypeWithAnchor(
                SQLNodeTypeEnum.SQLWINDOW, SQLNodeTypeEnum.SQLSUBQUERY) == null) || ((parent
                .getType() != SQLNodeTypeEnum.SQLSORTKEY)
                && (parent.getType() != SQLNodeTypeEnum.SQLGROUPBYLIST)
                && (parent.getType() != SQLNodeTypeEnum.SQLPARTITION) 
                && (parent.getType() != SQLNodeTypeEnum.SQLCOMPUTEBREAK) 
                && (parent.getType() != QEPNodeTypeEnum.QEPORDERITEM)));
        if ( status )             
            traceQueryCondition(status, "Field identifier node is not contained in a foreign query block.", trace);
        else
            traceQueryCondition(status, "Field identifier node is contained in a foreign query block.", trace);
                

        return status;
    }

}
