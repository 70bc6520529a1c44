package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLIdentifier;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.List;

/**
 * Normalizes the value list below an XML function (XMLTABLE, XMLEXISTS, XMLQUERY,
 * XMLFOREST, XMLATTRIBUTES or XMLNAMESPACES).
 *
 * Normalization:
 *   - a key node is inserted after each item of the value list
 *   - the key is a QName holding the alias of the item or, outside of XMLTABLE,
 *     the name of a field identifier item
 *   - without such a name an empty value specification node is inserted instead
 *   - the value list node itself is then removed, leaving its children in the function
 *
 */

public class NormalizeXMLFunction extends RQETransformation
{
    public NormalizeXMLFunction() {
        mName = "Normalize an XML scalar function node.";
        int passNumbers[] = { 1 };
        mPassNumbers = passNumbers;
        int types[] = { SQLNodeTypeEnum.SQLVALUELIST };
        mTypes = types;
    }

    /**
     * Inserts a key node after each item of the value list and replaces the list by its items.
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment planEnvironment) {
        IXQENodeFactory fact = planEnvironment.getNodeFactory();

        SQLValueList vList = (SQLValueList) node;
        List<SQLAlias> aliasList = vList.getAliasList();

        IXQEQueryNode children[] = vList.getChildren();
        IXQEQueryNode parent = node.getParent();

        // Key nodes are inserted as the loop runs, so each original item shifts; item i ends up at
        // 2*i and its key at 2*i+1. For example, with three items the keys land at 1, 3 and 5.
        int position = 1;
        for(int i = 0; i < children.length; i++) {
            IXQEQueryNode eNode = children[i];

            SQLAlias alias = null;
            if (aliasList != null) {
                // The alias list is indexed in step with the children array taken before any
                // insertion, so it must hold one entry per original item.
                alias = aliasList.get(i);
            }

            String name = null;
            // Work out the value of the key child node.
            if (alias != null) {
                name = alias.getName();
            }
            else {
                // Special case.  SQLFids in XMLTABLE are not normalized.
                if (parent.getType() != SQLNodeTypeEnum.SQLTABLEFUNCTION
                        && eNode.getType() == SQLNodeTypeEnum.SQLFID) {
                    name = ((SQLFid) eNode).getName();
                }
            }

            // Add the key child node.
            if (name != null) {
                SQLIdentifier qNode = (SQLIdentifier) fact.createNode(SQLNodeTypeEnum.SQLIDENTIFIER);
                qNode.setName(name);
                vList.addChild(qNode, position);
            }
            else {
                vList.addChild(fact.createNode(SQLNodeTypeEnum.SQLNULLARGUMENT), position);
            }

            // Skips past the item just handled and the key just inserted, landing on the slot
            // after the next original item.
            position = position + 2;
        }

        // Removing the list leaves the alternating item/key children directly under the XML
        // function.
        vList.extract();
    }

    /**
     * Checks to ensure a valueList has an XML Parent
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment planEnvironment) {
        XQETrace trace = planEnvironment.getTrace();

        // Assumes every value list handled here sits inside a query block; a null ancestor would
        // fail on the next line.
        SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        boolean status = true;
        // Blocks marked foreign are left untouched.
        if (pQueryBlock.isForeign()) {
            status = false;
        }
        IXQEQueryNode parent = node.getParent();
        if (status) {
            // A table function parent qualifies only when it is an XMLTABLE.
            if (parent.getType() == SQLNodeTypeEnum.SQLTABLEFUNCTION) {
                // This is an XMLTABLE query we'll need to normalize.
                status = (((SQLTableFunction)parent).getSubType() == SQLTableFunction.SubType.XMLTABLE);
            }
            else if (parent.getType() == SQLNodeTypeEnum.SQLFUNCTION) {
                SQLFunction.SubType subType = ((SQLFunction)parent).getSubType();
                // This is an XML scalar function we'll need to normalize.
                status = (subType == SQLFunction.SubType.XMLEXISTS) || (subType == SQLFunction.SubType.XMLQUERY) || (subType == SQLFunction.SubType.XMLFOREST) ||
                         (subType == SQLFunction.SubType.XMLATTRIBUTES) || (subType == SQLFunction.SubType.XMLNAMESPACES);
            }
            else {
                // Value lists under any other parent type are not normalized.
                status = false;
            }
        }

        if (status == true) {
            traceQueryCondition(status, "XML function needs to be normalized.", trace);
        } else {
            traceQueryCondition(status, "XML function doesn't need to be normalized.", trace);
        }

        return status;
    }
}
