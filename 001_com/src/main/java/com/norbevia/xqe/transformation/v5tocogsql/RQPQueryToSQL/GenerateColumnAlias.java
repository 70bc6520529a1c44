/*
 * Wraps every item of a projection list in an SQLAlias node whose name is unique within that list.
 * Each item gets its alias from one of two sources. A data-item reference reuses the alias already
 * over its referenced item, or else that item's name. Any other item turns its own name into a
 * valid SQL identifier. The chosen name then goes through the unique-name generator. For a
 * top-level query, rowset and column names kept by position on the query's projection list are
 * copied onto each alias. A marker property set on the list at the end makes passesNodeCondition
 * reject that list afterwards.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPNameGenerator;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GenerateColumnAlias extends RQPTransformation
{
    /**
     * Property key used as a done-marker on the projection list; only its presence matters, not
     * its value.
     */
    private static final String TRANSFORMATION_HAS_BEEN_DONE = "GenerateColumnAlias";

    public GenerateColumnAlias(final int[] passNumbers)
    {
        mName = "Generate Column Alias";
        mPassNumbers = passNumbers;
        mTypes = new int[]
                { RQPNodeTypeEnum.RQPPROJECTIONLIST };
        // Bottom-up with unlimited iterations lets the same list be offered again, so the
        // done-marker is what prevents wrapping items a second time.
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        generateAliases(node, environment);
    }

    public static void generateAliases(final IXQEQueryNode node, final PlanningEnvironment environment)
    {
        // For calls through apply the node is an RQPProjectionList, the only type listed in
        // mTypes.
        final RQPNode projList = (RQPNode) node;
        // Collects the aliases already chosen in this list only, so uniqueness is enforced per
        // projection list, not across queries.
        final Set<String> aliases = new HashSet<String>(projList.getNumberChildren());
        final int maxColumnNameLength = RQPUtilities.getMaxColumnNameLength(environment);
        final RQPQuery parentQuery = RQPNode.getRQPQuery(node);
        // rootQuery is the query enclosing the parent query; null means the parent query is
        // outermost, which gates the rowset and column copy below.
        final RQPQuery rootQuery = RQPNode.getRQPQuery(parentQuery);

        for (final IXQEQueryNode projNode : projList.getChildren())
        {
            final RQPNode rqpNode = (RQPNode) projNode;

            final SQLAlias sqlAlias = (SQLAlias) environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLALIAS);

            String origColumnName;
            String aliasName;

            if (rqpNode.getType() == RQPNodeTypeEnum.RQPDATAITEMREF)
            {
                // The original name comes from the referenced item, while the alias prefers that
                // item's existing SQLAlias name so the outer column keeps the inner alias.
                origColumnName = ((RQPDataItemRef) rqpNode).getReferencedItem().getName();
                aliasName = getAliasNameFromReferencedDataItem((RQPDataItemRef) rqpNode);
            } else
            {
                origColumnName = rqpNode.getName();
                aliasName = RQPNameGenerator.makeValidSqlIdentifier(origColumnName);
            }
            final String preferredAlias = (String) rqpNode.getPropertyValue("preferredAlias");
            aliasName = RQPNameGenerator.generateUniqueAliasName(aliases, aliasName, maxColumnNameLength, preferredAlias);
            sqlAlias.setName(aliasName);
            // Stored upper-cased, so later items are checked against the names already taken
            // without regard to case.
            aliases.add(aliasName.toUpperCase());

            // The original name is recorded only when the alias differs from it, e.g. when the
            // generator renamed or suffixed it; matching names record nothing.
            if (!aliasName.equals(origColumnName))
                sqlAlias.setOrigColumnName(origColumnName);

            // Exchanging first puts the alias into the item's slot, so the list keeps its order,
            // and the item then becomes the alias's only child.
            rqpNode.exchange(sqlAlias);
            sqlAlias.addChild(rqpNode);

            if (parentQuery.getType() == RQPNodeTypeEnum.RQPQUERY && rootQuery == null)
            {
                RQPProjectionList rootQueryProjectionList = (RQPProjectionList) parentQuery.getOrCreateList(environment, RQPNodeTypeEnum.RQPPROJECTIONLIST);
                setRowsetNameAndColumnName(rootQueryProjectionList, sqlAlias);
            }
        }
        node.setPropertyValue(TRANSFORMATION_HAS_BEEN_DONE, "");
    }

    private static void setRowsetNameAndColumnName(RQPProjectionList rootQueryProjectionList, final SQLAlias sqlAlias)
    {
        Map<Integer, String> rowsetNames = rootQueryProjectionList.getRowsetNames();
        Map<Integer, String> columnNames = rootQueryProjectionList.getColumnNames();
        if (null == rowsetNames || null == columnNames)
            return;

        // Looked up after the exchange, so this is the alias's index in the list. Both maps are
        // keyed by that index, and the alias is left unchanged if either map or either entry is
        // missing.
        int positionOfAlias = rootQueryProjectionList.getPositionOfChild(sqlAlias);
        String rowsetName = rowsetNames.get(positionOfAlias);
        String columnName = columnNames.get(positionOfAlias);

        if (null != rowsetName && null != columnName)
        {
            sqlAlias.setRowsetName(rowsetName);
            sqlAlias.setColumnName(columnName);
        }
    }

    /**
     * @return the name of the SQLAlias over the referenced data item if there is one, otherwise the data item's name
     */
    private static String getAliasNameFromReferencedDataItem(final RQPDataItemRef node)
    {
        final RQPDataItem targetItem = node.getReferencedItem();
        final IXQEQueryNode parent = targetItem.getParent();
        if (parent.getType() == SQLNodeTypeEnum.SQLALIAS)
            return ((SQLAlias) parent).getName();
        return targetItem.getName();
    }

    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment)
    {
        final Object done = node.getPropertyValue(TRANSFORMATION_HAS_BEEN_DONE);
        // Lists already processed are rejected before the inherited condition is even evaluated.
        if (done != null)
            return false;

        if (!super.passesNodeCondition(node, environment))
            return false;

        final XQETrace xqeTrace = environment.getTrace();

        final IXQEQueryNode parent = node.getParent();

        // not applicable when the parent query has an SQS owner
        if (parent != null && parent.getType() == RQPNodeTypeEnum.RQPQUERY)
        {
            RQPQuery query = (RQPQuery) parent;
            if (query.getSQSOwner() != null)
                return false;
        }

        traceNodeCondition(true, "Generate SQLAlias for query items in RQPProjectionList", xqeTrace);
        return true;

    }

}
