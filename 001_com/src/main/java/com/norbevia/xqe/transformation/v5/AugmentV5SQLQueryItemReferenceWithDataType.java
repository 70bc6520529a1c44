/*
 * Copies a data type onto each bound SQL query item reference from the SQL query item it points
 * to. passesNodeCondition selects only references that have no data type yet, and reports an
 * internal error when the referenced item cannot be found or has no data type of its own. apply
 * then repeats the lookup through findSQLQueryItem and copies the item's type. The lookup starts
 * at the enclosing query, takes the first SQLQUERY under that query's source, checks the query
 * name, and scans the query block's items by column name.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5BoundSQLQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.List;

public final class AugmentV5SQLQueryItemReferenceWithDataType extends Transformation
{
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The cast relies on mTypes limiting this transformation to
        // V5_EXP_BOUND_SQLQUERYITEM_REFERENCE nodes.
        V5BoundSQLQueryItemReference sqlQueryItemRef = (V5BoundSQLQueryItemReference) node;
        // The lookup is repeated rather than cached from passesNodeCondition, so apply expects the
        // tree not to have changed between the two calls.
        SQLQueryItem referencedItem = findSQLQueryItem(sqlQueryItemRef);

        sqlQueryItemRef.setDataType(referencedItem.getDataType());
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        V5BoundSQLQueryItemReference  sqlQueryItemRef = (V5BoundSQLQueryItemReference) node;

        // A reference that already carries a data type is skipped, so each reference is augmented
        // at most once.
        if(sqlQueryItemRef.getDataType() != null)
        {
            traceQueryCondition(false, "Identifiers already has a data type, doesn't need to be augmented with datatype information.", trace);
            return false;
        }
        else
        {
            SQLQueryItem referencedItem = findSQLQueryItem(sqlQueryItemRef);

            if(referencedItem == null)
            {
                node.throwInternalError("Unable to find SQL query item for V5SQLQueryItemReference in " +
                                        "AugmentV5SQLQueryItemReferenceWithDataType for node: " + node.getId());
            }

            if(referencedItem.getDataType() == null)
            {
                node.throwInternalError("The referenced SQL query item has no data type for V5SQLQueryItemReference in " +
                                        "AugmentV5SQLQueryItemReferenceWithDataType for node: " + node.getId());
            }
        }

        traceQueryCondition(true, "The V5SQLQueryItemReference doesn't have data type information.", trace);
        return true;
    }

    public AugmentV5SQLQueryItemReferenceWithDataType()
    {
        mName = "Augment bound V5 SQLQueryItem reference with data type information.";

        // Runs only in pass 22.
        mPassNumbers = new int[]
                        {
                            22
                        };

        mTypes = new int[]
                        {
                            V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE
                        };
    }

    public static SQLQueryItem findSQLQueryItem(V5BoundSQLQueryItemReference sqlQueryItemRef)
    {
        IXQEQueryNode query = sqlQueryItemRef.getAncestorOfType(V5NodeTypeEnum.QUERY);
        // The grandparent decides the search scope, and the code assumes a reference always has a
        // parent and a grandparent.
        IXQEQueryNode pp = sqlQueryItemRef.getParent().getParent();

        if (pp.getType() == V5NodeTypeEnum.DATAITEM)
        {
            if(((V5DataItem) pp).getOriginalV5DataItem() != null)
            {
                // When the data item was derived from an original data item, the search moves to
                // the query that owns the original item instead of the nearest enclosing query.
                query = ((V5DataItem) pp).getOriginalV5DataItem().getAncestorOfType(V5NodeTypeEnum.QUERY);
            }
        }

        V5Source source = (V5Source) query.getFirstChildByType(V5NodeTypeEnum.SOURCE);

        // An empty source, a source with no SQLQUERY descendant, or a name mismatch all end in the
        // null return at the bottom.
        if(source.getNumberChildren() > 0)
        {
            query = source.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.SQLQUERY, false);

            if(query != null)
            {
                // The "name" property is cast to String and compared case-sensitively with the
                // reference's SQL query name.
                if(((String)query.getPropertyValue("name")).equals(sqlQueryItemRef.getSQLQueryName()))
                {
                    SQLQueryBlock qBlock = (SQLQueryBlock) query.getChild(0);
                    List<String> nameList = qBlock.getDerivedColumnList();
                    SQLQueryItemList itemList = qBlock.getQueryItemList();

                    for(int i = 0; i < itemList.size(); i++)
                    {
                        SQLQueryItem queryItem = itemList.get(i);
                        String name;

                        // A derived column list, when present, is indexed in step with the item
                        // list and overrides the items' own names. For example, derived names
                        // ["A","B"] over items [x,y] make a reference to column "B" return y,
                        // whatever y.getName() returns.
                        if(nameList != null)
                        {
                            name = nameList.get(i);
                        }
                        else
                        {
                            name = queryItem.getName();
                        }

                        // Items with a null name are skipped, and the first item whose name
                        // matches is returned.
                        if(name != null && name.equals(sqlQueryItemRef.getColumnName()))
                        {
                            return queryItem;
                        }
                    }
                }
            }
        }

        return null;
    }
}
