/*
 * Builds the output column description, the query item list, for a query block whose child is a
 * SQLPROJECT. apply first binds the columns and user-defined functions of the block through
 * SQLBinderUtil. It then walks the projection's output list and makes one SQLQueryItem per output
 * expression. Each item is named from the block's derived column list, an alias, a field reference
 * or the bound item that a virtual column number points to. The list is stored on the parent
 * block, and also on the enclosing node when that node is a SQL query. passesNodeCondition lets
 * the step run only while the block has no item list yet, so each block is built once.
 */
package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLExpression;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLXid;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5SqlQuery;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

public class BindSQLProject
    extends RQETransformation
{
    public BindSQLProject() {
        this(3);
    }

    public BindSQLProject(int passNumber) {
        mName         = "Bind SQLProject query block." ;
        mMode         = QTEAbstractTransformation.Mode.BOTTOM_UP ;
        mPassNumbers  = new int[]{ passNumber } ;
        mTypes        = new int[] { SQLNodeTypeEnum.SQLPROJECT } ;

    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {

        // The project node's parent must be a SQLQueryBlock, and that block receives the result.
        SQLQueryBlock qBlock = (SQLQueryBlock) node.getParent();
        // first get the query item list from the child
        SQLQueryNode    pNode     = (SQLQueryNode) node;
        SQLValueList    fieldList = pNode.getOutputList() ;
        List<String> nameList = qBlock.getDerivedColumnList();

        // bindItems lists the items that the projection reads from; SQLFid nodes that are not
        // field references look up their source item in it by virtual column number.
        SQLQueryItemList bindItems = SQLBinderUtil.getQueryItemList(pNode);
        SQLBinderUtil.bindColumns(environment, qBlock, bindItems);
        SQLBinderUtil.bindUserDefinedFunctions(environment, qBlock);

        // construct the query items
        SQLQueryItemList queryItems = new SQLQueryItemList();

        // Builds one item per output expression, with a column number equal to its position in the
        // output list.
        for(int i=0; i<fieldList.getNumberChildren(); i++) {
            SQLQueryNode child = (SQLQueryNode) fieldList.getChild(i);
            SQLQueryItem qItem = new SQLQueryItem();
            String tableName = qBlock.getName() ;
            String name = null;
            // Names are chosen in this order: the derived column at the same position, then the
            // alias name, then the name of the fid or bound item. With a derived list [a] and two
            // outputs, column 0 is named a and column 1 falls back to its alias or source name.
            if(nameList!=null && i<nameList.size()) {
                name = nameList.get(i);
            }

            // If the projection list element is an alias, get the name and
            // repeat processing for alias child.
            //
            if (child.getType() == SQLNodeTypeEnum.SQLALIAS) {
                if (name==null) {
                    name = ((SQLAlias)child).getName();
                }
                // Only the alias's first child is inspected, so an aliased column still gets the
                // type and metadata of its source.
                child = (SQLQueryNode) child.getChild(0) ;
            }
            if(child.getType() == SQLNodeTypeEnum.SQLFID)
            {
                SQLFid fid = (SQLFid)child ;
                if (fid.isFieldRef())
                {
                    if (name==null) {
                        name = fid.getName();
                        // The fid's table name is used only when neither the derived list nor an
                        // alias gave a name and the block itself is unnamed.
                        if (tableName == null) {
                            tableName = fid.getTableName() ;
                        }
                    }
                    qItem.setDataType(fid.getDataType());
                    qItem.setNullable(fid.isNullable());
                }
                else
                {
                    // These SQLFid nodes copy schema, base table and column, type, model
                    // reference, nullability and attributes from the bound item at their virtual
                    // column number.
                    SQLQueryItem item = bindItems.get(((SQLFid)child).getVirtualColumnNo());
                    if (name==null) {
                        name = item.getName();
                        if (tableName == null) {
                            tableName = item.getTableName();
                        }
                    }

                    qItem.setSchemaName(item.getSchemaName());
                    qItem.setBaseTableName(item.getBaseTableName());
                    qItem.setBaseColumnName(item.getBaseColumnName());
                    qItem.setDataType(item.getDataType());
                    qItem.setModelReference(item.getModelReference());
                    qItem.setNullable(item.isNullable());
                    qItem.setAttributeList(item.getAttributeList());
                    // In a foreign block the item also inherits the source item's result-set type
                    // adjustment flag.
                    if (qBlock.isForeign()) {
                        qItem.setAdjustDataTypeFromResultSet(item.getAdjustDataTypeFromResultSet());
                    }
                }
                qItem.setVirtualColumnNo(fid.getVirtualColumnNo());
            }
            else {
                // Any other expression contributes only its own type and nullability, and stays
                // unnamed unless the derived list or an alias names it.
                qItem.setDataType(child.getDataType());
                qItem.setNullable(child.isNullable());
            }
            // Every item of a projected block gets source number 0.
            qItem.setSourceNo(0);
            qItem.setColumnNo(i);
            qItem.setTableName(tableName);
            qItem.setName(name);

            // This can only turn the adjustment flag on, on top of any value copied from a bound
            // item above.
            if (qBlock.isForeign()) {
                setAdjustDataTypeFromResultset(child, qItem);
            }

            queryItems.add(qItem);
        }
        qBlock.setQueryItemList(queryItems);

        // for a lateral derived table add its SQLXids to the ancestor query block
        if (qBlock.isLateralDerivedTable()) {
            // The nearest enclosing query block collects the SQLXid nodes found under this lateral
            // block, in tree order.
            SQLQueryBlock topQueryBlock = (SQLQueryBlock) qBlock.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
            List<SQLXid> xidList = CollectionCast.downcast(qBlock.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLXID, false), IXQEQueryNode.class, SQLXid.class);
            topQueryBlock.addXidList(xidList);
        }

        IXQEQueryNode parent = qBlock.getParent();
        if (parent.getType() == V5NodeTypeEnum.SQLQUERY) {
            ((V5SqlQuery)parent).setQueryItemList(queryItems);
        }
    }

    /**
     * Only an SQLExpression that reports needAdjustDataType changes the item; other nodes leave it
     * untouched.
     */
    void setAdjustDataTypeFromResultset(SQLQueryNode node, SQLQueryItem queryItem) {
        if(node instanceof SQLExpression) {
            if (((SQLExpression)node).needAdjustDataType()) {
                queryItem.setAdjustDataTypeFromResultSet(true);
                return;
            }
        }
    }

    // The parent query block has not already been bound.
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       IPlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        // A non-null list counts as bound, even an empty one.
        boolean status = ((SQLQueryBlock)node.getParent()).getQueryItemList() == null;

        if (status)
        {
            super.traceQueryCondition(status,"Query block has not been bound.",trace);
        }
        else
        {
            super.traceQueryCondition(status,"Query block has been bound.",trace);
        }
        return status;
    }


}
