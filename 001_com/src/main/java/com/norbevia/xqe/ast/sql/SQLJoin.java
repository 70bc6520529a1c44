/*
 * Represents a binary join in the SQL query tree and decides whether a given data source can run
 * it. Children 0 and 1 are the left and right data-flow inputs. Child 2 is the ON predicate, which
 * every join type except CROSS must have. Join type and hint are kept in the node's property map.
 * isSupportedImpl reduces a function predicate to a BitMask through analyzeJoinCondition and tests
 * its bits against capability flags, while getQueryItemList, getNumberColumns and the leaf-node
 * methods combine what the two inputs report.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;
import com.norbevia.xqe.transformation.relational.preoptimization.SQLPreoptimizerUtil;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Abstracts joins into a common node.
 */
@SuppressWarnings("nls")
public class SQLJoin extends SQLDataFlowNode
{
    public static final String PROP_OBJECT_QUERYITEMS = "queryItems"; //$NON-NLS-1$
    // The join type
    public static final String PROP_ENUM_SUBTYPE = "subType"; //$NON-NLS-1$
    public static final String PROP_ENUM_HINT = "hint"; //$NON-NLS-1$
    /**
     * Children below this index are data-flow inputs and the predicate sits at this index, so a
     * non-CROSS join must have exactly three children.
     */
    public static final int NUMBER_OF_DATAFLOW_ARGUMENTS = 2;
    public static final String PROP_BOOL_INVOLVES_MDX_QUERY = "involvesMdxQuery"; //$NON-NLS-1$

    public static final String PROP_BOOL_CREATED_FOR_JOIN_OP = "createdForJoinOperation"; //$NON-NLS-1$

    // Left cardinality
    public static final String PROP_LEFT_CARDINALITY = "leftCardinality"; //$NON-NLS-1$

    // Right cardinality
    public static final String PROP_RIGHT_CARDINALITY = "rightCardinality"; //$NON-NLS-1$

    /**
     * Bit indexes that a predicate's analyzeJoinCondition sets in a BitMask (SQLLike sets
     * SQL_JOIN_LIKE_PREDICATE) and isSupportedImpl reads back one by one; the onlyEquiWithAnd rule
     * also depends on how many are set.
     */
    public static final int SQL_JOIN_AND_PREDICATE = 1;
    public static final int SQL_JOIN_OR_PREDICATE = 2;
    public static final int SQL_JOIN_NOT_PREDICATE = 3;
    public static final int SQL_JOIN_NON_EQUIJOINS = 4;
    public static final int SQL_JOIN_EQUIJOINS = 5;
    public static final int SQL_JOIN_BETWEEN_PREDICATE = 11;
    public static final int SQL_JOIN_DISTINCTFROM_PREDICATE = 12;
    public static final int SQL_JOIN_IN_PREDICATE = 13;
    public static final int SQL_JOIN_ISNULL_PREDICATE = 14;
    public static final int SQL_JOIN_LIKE_PREDICATE = 15;
    public static final int SQL_JOIN_NON_JOIN_EXPR = 21;
    public static final int SQL_JOIN_NON_JOIN_NON_EQUI_EXPR = 22;
    public static final int SQL_JOIN_FUNCTION = 23;

    /**
     * key() builds the capability key "joins.<key>" used by getKey and isFeatureSupported;
     * joinName() is the SQL text returned by getJoinTypeName.
     */
    public enum SubType
    {
        // @formatter:off
        CROSS ("Cross", "CROSS JOIN" ), //$NON-NLS-1$ $NON-NLS-2$
        INNER ("Inner", "INNER JOIN" ), //$NON-NLS-1$ $NON-NLS-2$
        LEFT_OUTER ("LeftOuter", "LEFT OUTER JOIN" ), //$NON-NLS-1$ $NON-NLS-2$
        RIGHT_OUTER ("RightOuter", "RIGHT OUTER JOIN" ), //$NON-NLS-1$ $NON-NLS-2$
        FULL_OUTER ("FullOuter",  "FULL OUTER JOIN" ), //$NON-NLS-1$ $NON-NLS-2$
        SEMI ("Semi",  "SEMI-JOIN" ), //$NON-NLS-1$
        ANTI ("Anti",  "ANTI-JOIN" ), //$NON-NLS-1$
        STITCH ("Stitch",  "STITCH JOIN" ); //$NON-NLS-1$
        // @formatter:on

        private String key;
        private String joinName;

        SubType(String theKey, String theJoinName)
        {
            key = theKey;
            joinName = theJoinName;
        }

        public String key()
        {
            return key;
        }

        public String joinName()
        {
            return joinName;
        }

        /**
         * Only LEFT, RIGHT and FULL outer count here, so SEMI, ANTI and STITCH joins skip the
         * outer theta-join check in isSupportedImpl.
         */
        public boolean isOuterJoin()
        {
            return (this == LEFT_OUTER) || (this == RIGHT_OUTER) || (this == FULL_OUTER);
        }
    }

    /**
     * Physical join hint; an unset hint reads as DEFAULT, and STITCH is accepted only when the
     * data source reports supports.stitchJoins.
     */
    public enum Hint
    {
        // @formatter:off
        DEFAULT,
        LOOP,
        HASH,
        MERGE,
        STITCH
        // @formatter:on
    }

    public static Node jjtCreate(SQLParser p, int jjtid)
    {
        return create(p, jjtid, SQLNodeTypeEnum.SQLJOIN);
    }

    @Override
    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities)
    {
        visitor.visit(this, capabilities);
    }

    @Override
    public int getType()
    {
        return SQLNodeTypeEnum.SQLJOIN;
    }

    /**
     * @param joinType type of join
     */
    public void setJoinType(SubType joinType)
    {
        setPropertyValue(PROP_ENUM_SUBTYPE, joinType);
    }

    public SubType getJoinType()
    {
    	SubType joinSubType = (SubType) getPropertyValue(PROP_ENUM_SUBTYPE);
        return joinSubType;
    }

	public String getJoinTypeName()
    {
    	SubType joinSubType = (SubType) getPropertyValue(PROP_ENUM_SUBTYPE);
        return joinSubType.joinName;
    }
    
    public void setHint(Hint joinHint)
    {
        setPropertyValue(PROP_ENUM_HINT, joinHint);
    }

    /**
     * Falls back to DEFAULT when no hint property was stored, so this getter does not return null.
     */
    public Hint getHint()
    {
        Hint hint = (Hint) getPropertyValue(PROP_ENUM_HINT);
        if (hint == null)
        {
            hint = Hint.DEFAULT;
        }
        return hint;
    }

    /**
     * Returns the predicate being used for this join. Null if the join is a CROSS JOIN
     * 
     * @return the IXQEQueryNode predicate for this join
     */
    public IXQEQueryNode getPredicate()
    {
        // A CROSS join has no ON clause, so it returns before the child-count check and may carry
        // only its two inputs.
        if (getJoinType() == SubType.CROSS)
        {
            return null;
        }
        // Any other join type must have two inputs plus the predicate; a missing predicate is an
        // internal error, not a null result.
        if (getNumberChildren() != (NUMBER_OF_DATAFLOW_ARGUMENTS + 1))
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "getNumberChildren() != (NUMBER_OF_DATAFLOW_ARGUMENTS + 1)"); //$NON-NLS-1$
        }
        return getChild(NUMBER_OF_DATAFLOW_ARGUMENTS);
    }

    /**
     * Concatenates the left input's items, then the right's, tagging each with its source number
     * and marking as nullable the items on any side an outer join may pad with nulls. For
     * LEFT_OUTER only the right input's items (i == 1) become nullable, for RIGHT_OUTER only the
     * left's, and for FULL_OUTER both.
     */
    @Override
    public SQLQueryItemList getQueryItemList()
    {
        SQLQueryItemList result = new SQLQueryItemList();

        // Follow the tree to the query
        for (int i = 0; i < NUMBER_OF_DATAFLOW_ARGUMENTS; ++i)
        {
            SQLQueryNode sqlChild = (SQLQueryNode) getChild(i);
            SQLQueryItemList queryItems = sqlChild.getQueryItemList();
            if (queryItems == null)
            {
                // The loop stops at the first input with no item list, so a null from the left
                // input yields an empty result and a null from the right keeps only the left
                // items.
                break;
            }

            SubType jType = getJoinType();
            for (int j = 0; j < queryItems.size(); j++)
            {
                SQLQueryItem queryItem = queryItems.get(j);
                // Source number 0 marks the left input and 1 the right.
                queryItem.setSourceNo(i);

                if (jType == SubType.FULL_OUTER | (jType == SubType.LEFT_OUTER && i == 1)
                        | (jType == SubType.RIGHT_OUTER && i == 0))
                {
                    // Set the nullible flag on the query item since they may be
                    // projected as null values
                    queryItem.setNullable(true);
                }
            }

            result.addAll(queryItems);
        }

        return result;
    }

    /**
     * Runs the base checks, then in order rejects a join nested as the right input of another join
     * unless joins.RightNested is a non-empty string, a STITCH hint without supports.stitchJoins,
     * and ON-clause features the source lacks. The stitch test adds no reason, while the ON-clause
     * tests add one and return false at once.
     */
    @Override
    protected boolean isSupportedImpl(IDataSource dataSource, List<String> reasons)
    {
        boolean result = super.isSupportedImpl(dataSource, reasons);

        if (result)
        {
            // Applies only when this join is child 1 of a parent join; a join used as the left
            // input passes this step.
            if (getParent().getType() == SQLNodeTypeEnum.SQLJOIN && getParent().getChild(1) == this)
            {
                String rightNestedPattern = dataSource.getCapabilities().getStringValue(
                        "joins.RightNested", null); //$NON-NLS-1$
                if (rightNestedPattern == null || rightNestedPattern.length() == 0)
                {
                    result = false;
                    addUnsupportedReason(reasons, "right nested join not supported", this); //$NON-NLS-1$
                }
            }
        }

        if (result)
        {
            result = getHint() != Hint.STITCH || dataSource.getCapabilities().getBooleanValue("supports.stitchJoins"); //$NON-NLS-1$
        }

        if (result)
        {
            IXQEQueryNode predicate = getPredicate();

            // ON-clause checks run only for predicates that are SQLAbstractFunction nodes; any
            // other predicate node, and a CROSS join's null predicate, pass straight through.
            if (predicate != null && predicate instanceof SQLAbstractFunction )
            {
            	// check for subqueries
                if ( !dataSource.getCapabilities().getBooleanValue("supports.join.subqueriesInOnClause") &&  //$NON-NLS-1$
                		predicate.getDescendantsOfType(SQLNodeTypeEnum.SQLSUBQUERY, false ).length > 0 )
                {
           			addUnsupportedReason(reasons, "subquery in ON clause", this); //$NON-NLS-1$
           			return false;
                }
                
                // The mask gathers every feature found anywhere in the predicate, so each test
                // below is a single bit lookup.
                BitMask mask = new BitMask();

                ((SQLAbstractFunction) predicate).analyzeJoinCondition(mask);

                // Test for full outer join
                if (getJoinType() == SubType.FULL_OUTER)
                {
                    // FULL OUTER joins have their own flags for DISTINCT FROM and non-equi
                    // conditions; because of the else-if, the general outer theta-join flag is not
                    // consulted for them.
                    if ((!dataSource.getCapabilities()
                            .getBooleanValue("supports.join.full.distinctJoins")) && mask.get(SQL_JOIN_DISTINCTFROM_PREDICATE)) { //$NON-NLS-1$
                       	addUnsupportedReason(reasons, "Unsupported Distinct From in ON clause", this); //$NON-NLS-1$
                		return false;
                    }
                    
                    if (!dataSource.getCapabilities().getBooleanValue("supports.join.full.thetaJoins") & mask.get(SQL_JOIN_NON_EQUIJOINS)) { //$NON-NLS-1$
                       	addUnsupportedReason(reasons, "Unsupported full outer non equi join", this); //$NON-NLS-1$
                		return false;
                    }
                }
                else if (getJoinType().isOuterJoin() && 
                        (!dataSource.getCapabilities().getBooleanValue("supports.join.outer.thetaJoins") & mask.get(SQL_JOIN_NON_EQUIJOINS))) {  //$NON-NLS-1$
                  	addUnsupportedReason(reasons, "Unsupported outer non equi join", this); //$NON-NLS-1$
            		return false;
                }
                
                // The remaining checks apply to every join type with a function predicate, each
                // pairing one capability flag with one mask bit.
                if ( !dataSource.getCapabilities().getBooleanValue("supports.join.orInOnClause") &&  mask.get(SQL_JOIN_OR_PREDICATE)) {  //$NON-NLS-1$
               		addUnsupportedReason(reasons, "Unsupported OR clause in ON clause", this); //$NON-NLS-1$
        			return false;
                }

                if ( !dataSource.getCapabilities().getBooleanValue("supports.join.notInOnClause")  &&  mask.get(SQL_JOIN_NOT_PREDICATE)) { //$NON-NLS-1$
                	addUnsupportedReason(reasons, "Unsupported NOT predicate in ON clause", this); //$NON-NLS-1$
             		return false;
                }

                if ( !dataSource.getCapabilities().getBooleanValue("supports.join.betweenInOnClause")  &&   mask.get(SQL_JOIN_BETWEEN_PREDICATE) ) {  //$NON-NLS-1$
                	addUnsupportedReason(reasons, "Unsupported BETWEEN predicate in ON clause", this); //$NON-NLS-1$
             		return false;
               }

                if ( !dataSource.getCapabilities().getBooleanValue("supports.join.likeInOnClause")  &&   mask.get(SQL_JOIN_LIKE_PREDICATE )) { //$NON-NLS-1$
                	addUnsupportedReason(reasons, "Unsupported LIKE predicate in ON clause", this); //$NON-NLS-1$
            		return false;
              }

                if ( !dataSource.getCapabilities().getBooleanValue("supports.join.inPredicateInOnClause")  &&   mask.get(SQL_JOIN_IN_PREDICATE )) { //$NON-NLS-1$
                	addUnsupportedReason(reasons, "Unsupported IN predicate in ON clause", this); //$NON-NLS-1$
             		return false;
                }

                if ( !dataSource.getCapabilities().getBooleanValue("supports.join.isNullInOnClause")  &&   mask.get(SQL_JOIN_ISNULL_PREDICATE )) { //$NON-NLS-1$
                	addUnsupportedReason(reasons, "Unsupported ISNULL predicate in ON clause", this); //$NON-NLS-1$
             		return false;
                }

                // When the source allows only equi-joins combined by AND, an AND is accepted only
                // with the mask {AND, EQUIJOINS} (cardinality 2) or those two plus NON_JOIN_EXPR
                // (cardinality 3). For example {AND, EQUIJOINS, LIKE} also has cardinality 3 but
                // lacks NON_JOIN_EXPR, so it is rejected; a mask without the AND bit skips this
                // test.
                if ( dataSource.getCapabilities().getBooleanValue("supports.join.onlyEquiWithAnd")  &&   mask.get(SQL_JOIN_AND_PREDICATE )) { //$NON-NLS-1$
        			if (mask.cardinality() == 2 && mask.get(SQL_JOIN_EQUIJOINS)) {
        				// ok: only equi-joins combined with AND
        			} else if (mask.cardinality() == 3 && mask.get(SQL_JOIN_EQUIJOINS) && mask.get(SQL_JOIN_NON_JOIN_EXPR)) {
        			   // ok: equi-joins plus a non-join expression
        			} else {
                       	addUnsupportedReason(reasons, "Only support Equal Comparison with AND operator.", this); //$NON-NLS-1$
                        return false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Treats the join type as supported when the capability named by getKey, e.g. joins.LeftOuter,
     * holds a non-empty string; null or empty means unsupported.
     */
    public static boolean isFeatureSupported(SQLJoin node, IDataSourceCapabilities capabilities)
    {
        String prop = capabilities.getStringValue(node.getKey(), null);
        boolean isSupported = (prop != null && prop.length() != 0);
        return isSupported;
    }

    /**
     * @return the number of joins nested along the left input
     */
    public int getJoinLevel()
    {
        // Walks down child 0 only, counting joins met. For J3 whose left input is J2, whose left
        // input is J1 over table A, the walk counts J2 and J1, then stops at A and returns 2; a
        // join with a non-join left input returns 0.
        SQLQueryNode aChild = (SQLQueryNode)getChild(0);
        int nestedLevel = 0;
        do 
        {
            if (null == aChild || aChild.getType() != SQLNodeTypeEnum.SQLJOIN) 
            {
                break;
            }
            else 
            {
                nestedLevel++;
                aChild = (SQLQueryNode)aChild.getChild(0);
            }
        } while (true);
        return nestedLevel;
    }

    @Override
    protected String getKey()
    {
        return "joins." + getJoinType().key();  //$NON-NLS-1$
    }

    @Override
    public String[] getSyntaxProperties()
    {
        return new String[] { PROP_ENUM_SUBTYPE };
    }

    /**
     * Width is the sum of both inputs' column counts; the predicate child adds none.
     */
    @Override
    public int getNumberColumns()
    {
        return ((SQLQueryNode) getChild(0)).getNumberColumns() + ((SQLQueryNode) getChild(1)).getNumberColumns();
    }

    /**
     * Recurses into nested joins on either side and counts every non-join input; for (A join B)
     * join C this gives 2 + 1 = 3.
     */
    @Override
    public int getNumberOfLeafNodes()
    {
        int nLeafNodes = 0;
        for (int i = 0; i < NUMBER_OF_DATAFLOW_ARGUMENTS; i++)
        {
            if (getChild(i).getType() == SQLNodeTypeEnum.SQLJOIN)
            {
                nLeafNodes += ((SQLJoin) getChild(i)).getNumberOfLeafNodes();
            }
            else
            {
                nLeafNodes++;
            }
        }

        return nLeafNodes;
    }

    /**
     * Picks the leaf that owns the predicate's first column reference by summing leaf column
     * counts in order until the running total exceeds that column's virtual number. With leaves of
     * 3 and 4 columns, virtual column 5 fails 5 < 3, then passes 5 < 7, so the second leaf is
     * chosen.
     */
    @Override
    public IXQEQueryNode getLeafNodeForPredicatePushdown(IXQEQueryNode predicate)
    {
        List<IXQEQueryNode> leafNodes = SQLPreoptimizerUtil.getLeafNodes(this);
        IXQEQueryNode leafNode = null;
        SQLFid fid = (SQLFid) predicate.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLFID, false);
        int nColumns = 0;
        for (int i = 0; i < leafNodes.size(); i++)
        {
            SQLQueryNode child = (SQLQueryNode) leafNodes.get(i);
            nColumns += child.getNumberColumns();
            if (fid.getVirtualColumnNo() < nColumns)
            {
                // This is the input where the predicate should be pushed down.
                leafNode = child;
                break;
            }
        }

        // The chosen leaf is dropped when an outer join between it and this node's parent would
        // null-pad it.
        if (!canPushPredicateThroughJoin(getParent(), leafNode))
        {
            leafNode = null;
        }
        return leafNode;
    }

    /**
     * Climbs from the leaf up to, but not including, root, treating every node on the way as a
     * SQLJoin. Pushdown is refused on entering a FULL OUTER join, the right input of a LEFT OUTER
     * join or the left input of a RIGHT OUTER join, because filtering that input early would
     * change which rows are padded with nulls.
     */
    public static boolean canPushPredicateThroughJoin(IXQEQueryNode root, IXQEQueryNode leafNode)
    {
        // start from the leaf node to find paths of outer joins
        IXQEQueryNode parent = leafNode.getParent();
        IXQEQueryNode child = leafNode;

        while (parent != root)
        {
            SQLJoin jNode = (SQLJoin) parent;
            if (jNode.getJoinType() == SubType.FULL_OUTER
                    || (jNode.getJoinType() == SubType.LEFT_OUTER && jNode.getChild(1) == child)
                    || (jNode.getJoinType() == SubType.RIGHT_OUTER && jNode.getChild(0) == child))
            {
                return false;
            }

            child = parent;
            parent = parent.getParent();
        }

        return true;
    }

    /**
     * True only when this join and every join nested in either input are INNER; non-join inputs do
     * not affect the result.
     */
    public boolean isInnerJoin()
    {
        boolean status = getJoinType() == SubType.INNER
                && (getChild(0).getType() != SQLNodeTypeEnum.SQLJOIN || ((SQLJoin) getChild(0)).isInnerJoin())
                && (getChild(1).getType() != SQLNodeTypeEnum.SQLJOIN || ((SQLJoin) getChild(1)).isInnerJoin());
        return status;
    }

    /**
     * Cardinalities are stored on the input nodes rather than on the join: the left one on child 0
     * and the right one on child 1, each under its own key.
     */
    public void setLeftCardinality(Enum<IRelationship.Cardinality> leftCardinality)
    {
        getChild(0).setPropertyValue(PROP_LEFT_CARDINALITY, leftCardinality);
    }

    public void setRightCardinality(Enum<IRelationship.Cardinality> rightCardinality)
    {
        getChild(1).setPropertyValue(PROP_RIGHT_CARDINALITY, rightCardinality);
    }

    public IRelationship.Cardinality getLeftCardinality()
    {
        return (IRelationship.Cardinality) getChild(0).getPropertyValue(PROP_LEFT_CARDINALITY);
    }

    public IRelationship.Cardinality getRightCardinality()
    {
        return (IRelationship.Cardinality) getChild(1).getPropertyValue(PROP_RIGHT_CARDINALITY);
    }

    @Override
    protected boolean isSimpleType( XQEPersistContext ctx, Object value )
    {
        return super.isSimpleType( ctx, value ) || value instanceof SQLJoin.SubType;
    }

    /**
     * SubType values are written as their enum name with the "sub:" prefix;
     * restoreAttributeProperty reads attributes in the SubType namespace back by that name.
     */
    @Override
    protected void persistAttributeProperty( XQEPersistContext ctx, String key, Object value )
    {
        if( value instanceof SQLJoin.SubType ){
            ctx.property( key, ( (SubType)value ).name(), "sub:" );
        }
        else {
            super.persistAttributeProperty( ctx, key, value );
        }
    }
    
    /**
     * The attribute value is matched against SubType constant names and stored under the
     * attribute's name; if none matches, no property is set.
     */
    @Override
    protected void restoreAttributeProperty( XQERestoreContext ctx, Attribute att, Element inputNode )
    {
        Namespace ns = att.getNamespace();
        if( ns.getURI().equals( "http://developer.norbevia.com/Types/SubType" ) ){
            for( SQLJoin.SubType val : SQLJoin.SubType.values() ){
                if( val.name().equals( att.getValue() ) ){
                    setPropertyValue( att.getName(), val );
                    break;
                }
            }
        }
        else {
            super.restoreAttributeProperty( ctx, att, inputNode );
        }
    }
}
