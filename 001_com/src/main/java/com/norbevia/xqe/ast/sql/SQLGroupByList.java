/*
 * Models the grouping list of a GROUP BY, whose children are the grouping expressions. It renders
 * them comma-separated after the capability pattern, and isSupportedImpl checks in turn the data
 * source's column limit, superclass support, a configured pattern, validate, blob columns and
 * duplicate column references. validate reads the output list of its parent, so the parent must
 * implement IOutputList, and it compares virtual column numbers of projected columns against
 * grouping columns. Strict grouping, from governors or configuration, decides whether a failed
 * validation may throw.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.INodeCondition;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.Governors;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class SQLGroupByList extends SQLExpression
{
    private static final String SPACE = " ";

    public static Node jjtCreate(final SQLParser p, final int jjtid)
    {
        return create(p, jjtid, SQLNodeTypeEnum.SQLGROUPBYLIST);
    }

    @Override
    public void accept(final SQLQueryNodeVisitor visitor, final IDataSourceCapabilities capabilities)
    {
        visitor.visit(this, capabilities);
    }

    @Override
    public int getType()
    {
        return SQLNodeTypeEnum.SQLGROUPBYLIST;
    }

    public int indexOf(final Object o)
    {
        // Anything that is not a query node cannot be in the list.
        if (!(o instanceof IXQEQueryNode)) {
            return -1;
        }

        final IXQEQueryNode node = (IXQEQueryNode)o;
        for (int i = 0; i < getNumberChildren(); ++i) {
            // Matches by expression equality rather than identity and returns the first matching
            // position.
            if (node.isSameExpression(getChild(i), false)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void getNorbeviaSQL(final IDataSourceCapabilities capabilities, final QueryFormatter formatter)
    {
        // With children a and b this emits the pattern and a space, then each child on its own
        // indented line, with ", " written after a before the line break that precedes b.
        formatter.addNewLineAndIndentation();
        formatter.addText(getPattern(capabilities));
        formatter.addText(SPACE);

        formatter.increaseCurrentNodeIndentationLevel();
        for (int i = 0; i < getNumberChildren(); i++) {
            if (i > 0) {
                formatter.addText(", ");
            }
            formatter.addNewLineAndIndentation();

            ((SQLQueryNode)getChild(i)).accept(formatter, capabilities);
        }
        formatter.decreaseCurrentNodeIndentationLevel();
    }

    @Override
    protected boolean isSupportedImpl(final IDataSource dataSource, final List<String> ul)
    {
        final IDataSourceCapabilities capabilities = dataSource.getCapabilities();
        int maxColumnsInGroupby = capabilities.getIntegerValue("limits" + '.' + "maxColumnsInGroupBy");
        // A limit of zero or less means no limit; with a limit of 3, four grouping children fail
        // here.
        boolean result = (maxColumnsInGroupby <= 0) || (getNumberChildren() <= maxColumnsInGroupby);
        if (result) {
            result = super.isSupportedImpl(dataSource, ul);
        }

        if (result) {
            result = (getPattern(capabilities) != null);
        }

        if (result) {
            // Validation runs without throwing, so an ungrouped projected column only makes the
            // list unsupported here.
            result = validate(false);
        }
        boolean blobIsAllowed = false;
        if (result) {
            blobIsAllowed = capabilities.getBooleanValue("supports" + '.' + "blobsInGroupBy");
        }

        // The blob check is skipped once result is false, and a blob column throws instead of
        // returning false.
        for (int i = 0; i < getNumberChildren() && result; ++i) {
            final SQLQueryNode node = (SQLQueryNode)getChild(i);
            final IDataType dType = node.getDataType();
            if (dType != null && dType.isBlob() && !blobIsAllowed) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_GroupByNotAllowed);
            }
        }

        // If duplicate project columns are not supported, we will need to check
        // group by columns against projected columns for duplicates
        if (result && !capabilities.getBooleanValue("supports" + '.' + "duplicateColumnsInSelectList")) {
            IXQEQueryNode[] children = getChildrenOfType(SQLNodeTypeEnum.SQLFID);
            for (int i = 0; i < children.length && result; ++i) {
                final SQLFid fid1 = (SQLFid) children[i];
                for (int j = i + 1; j < children.length && result; j++) {
                    final SQLFid fid2 = (SQLFid) children[j];
                    if (fid1.getName().equalsIgnoreCase(fid2.getName())){
                        if (fid1.getTableName() != null) {
                            if (fid1.getTableName().equalsIgnoreCase(fid2.getTableName())) {
                                result = false;
                            }
                        }
                        else if (fid2.getTableName() == null){
                            // If table names are not included, we will match the simple names only
                            result = false;
                        }
                    }
                }
            }
        }

        if (!result) {
            // One generic reason covers every failure above, whichever check caused it.
            addUnsupportedReason(ul, "Unsupported Group By, or grouping list ", this);
        }
        return result;
    }

    @Override
    protected String getKey()
    {
        return "clauses.GroupBy";
    }

    /**
     * This methods checks if the group by list is valid against the value list
     * @param throwException - true if an exception should be thrown when validation fails,
     *                                     false if only the result should be returned.
     * @return true if no issue false if any.
     */
    public boolean validate(final boolean throwException)
    {
        // Example: grouping by virtual column 1 while projecting columns 1 and 2 returns false at
        // column 2; it throws only when throwException is true and strict grouping is enabled, and
        // returns false otherwise.
        boolean result = true;
        final SQLValueList projectList = ((IOutputList)getParent()).getOutputList();
        final HashSet<Integer> groupingColumns = new HashSet<>();

        List<SQLFid> fids = getFieldIdentifiers();
        for (final SQLFid fid: getFieldIdentifiers() ) {
            groupingColumns.add(Integer.valueOf(fid.getVirtualColumnNo()));
        }

        // Get any "grouping" columns in the projection list which
        // can include columns referenced in aggregate functions
        // and "regular" grouping columns
        fids = projectList.getFieldIdentifiers(new FidAnchor());

        for (final SQLFid fid: fids) {
            if (!groupingColumns.contains(Integer.valueOf(fid.getVirtualColumnNo()))) {
                result = false;
                if (isStrictGroupingEnabled()) {
                    if (throwException) {
                        // The projection list contains a column that is not in the group by list.
                        throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidGroupByClause, fid.getName());
                    }
                }
                break;
            }
        }

        return result;
    }

    /**
     * This method checks strict grouping is enabled or not
     * @return true if it is enabled
     */
    private boolean isStrictGroupingEnabled()
    {
        // A governor that asks for strict grouping wins; otherwise the configuration flag decides,
        // defaulting to false.
        final Governors governors = getGovernors();
        if (governors != null) {
            if (governors.getStrictGroupBy()) {
                return true;
            }
        }
        final XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        return configuration.getBooleanProperty("queryPlanning.strictGroupingListRules[@enabled]", false);
    }

    /**
     * Only applies(IXQEQueryNode) has logic; the other methods return null or false or do nothing.
     */
    private class FidAnchor implements INodeCondition
    {
        @Override
        public int[] getNodeTypes()
        {
            return null;
        }

        @Override
        public void setNodeTypes(final int[] nodeTypes)
        {
        }

        @Override
        public boolean applies(final IXQEQueryNode node)
        {
            // Holds for aggregate nodes that have no window child, so windowed aggregates do not
            // match.
            if (node.getType() == SQLNodeTypeEnum.SQLAGGREGATE) {
                if (!node.hasChildOfType(SQLNodeTypeEnum.SQLWINDOW)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void applies(final Collection<IXQEQueryNode> nodes, final Collection<IXQEQueryNode> appliedNodes)
        {
        }

        @Override
        public boolean isAncestorNode(final AbstractMDXNode node)
        {
            return false;
        }
    }

    @Override
    public boolean isVectorizable(final List<String> ul) {
        boolean vectorizable = true;
        int i=0;
        while (i<getNumberChildren() && vectorizable) {
            // Only plain column references qualify; the first other child ends the loop and leads
            // to one reason.
            vectorizable = getChild(i).getType() == SQLNodeTypeEnum.SQLFID;
            i++;
        }
        if (!vectorizable) {
            addUnsupportedReasonForVQE(ul, "Only column reference supported in GroupBy list");
        }
        return vectorizable;
    }
}
