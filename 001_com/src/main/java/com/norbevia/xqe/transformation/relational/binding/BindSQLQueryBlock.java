/*
 * Binds a query block whose first child is not a projection, group-by or sort. It takes over the
 * query item list that its first child has already built. Blocks of join type first have their
 * columns bound through SQLBinderUtil. The items are then given the block's name and derived
 * column names in place. The list is stored on the block, and also on the parent node when the
 * parent is a SQL query. Blocks whose child is a SQLPROJECT are excluded because BindSQLProject
 * builds their list.
 */
package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5SqlQuery;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

public class BindSQLQueryBlock
        extends RQETransformation
{

    public BindSQLQueryBlock() {
        this(3);
    }

    public BindSQLQueryBlock(int passNumber) {
        mName         = "Bind SQLQueryBlock node." ;
        mMode         = QTEAbstractTransformation.Mode.BOTTOM_UP ;
        mPassNumbers  = new int[]{ passNumber } ;
        mTypes        = new int[]{ SQLNodeTypeEnum.SQLQUERYBLOCK } ;

    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
        SQLQueryBlock qBlock = (SQLQueryBlock)node ;
        SQLQueryNode child = (SQLQueryNode) node.getChild(0) ;

        // The child must have built its item list by now, since the loop below reads its size.
        SQLQueryItemList bindItems = child.getQueryItemList();

        // Only join blocks bind columns here, before the items are renamed.
        if (qBlock.getBlockType() == SQLNodeTypeEnum.SQLJOIN) {
            SQLBinderUtil.bindColumns(environment, qBlock, bindItems);
        }

        String tableName = qBlock.getName() ;
        List<String> nameList = qBlock.getDerivedColumnList();
        for(int i=0; i<bindItems.size(); i++) {
            SQLQueryItem qItem = bindItems.get(i);
            // The table name is set only when the block has a name; otherwise items keep the table
            // name that came from the child.
            if(tableName!=null) {
                qItem.setTableName(qBlock.getName());
            }
            // Derived names replace item names by position. A derived list [x] over three items
            // renames only item 0, and the other two keep their names.
            if(nameList!=null && nameList.size()!=0 && i< nameList.size()) {
                qItem.setName(nameList.get(i));
            }
        }

        qBlock.setQueryItemList(bindItems);

        IXQEQueryNode parent = node.getParent();
        if (parent.getType() == V5NodeTypeEnum.SQLQUERY) {
            ((V5SqlQuery)parent).setQueryItemList(bindItems);
        }

    }

    // The query item list of this query block has not been constructed
    // and its child is not one of the excluded node types.
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       IPlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        // Child 0 is read without a check, so the block must have at least one child.
        int childType = node.getChild(0).getType();
        boolean status = ((SQLQueryBlock)node).getQueryItemList()  == null
                    && childType != SQLNodeTypeEnum.SQLPROJECT
                    && childType != SQLNodeTypeEnum.SQLGROUPBY
                    && childType != SQLNodeTypeEnum.SQLSORT;

        if (status)
            traceQueryCondition(status,"Query block has not been bound.",trace);
        else
            traceQueryCondition(status,"Query block has been bound.",trace);
        return status;
    }

}
