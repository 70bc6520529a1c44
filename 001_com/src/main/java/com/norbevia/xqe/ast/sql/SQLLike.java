/*
 * Models a LIKE or LIKE_REGEX predicate with at most three children: the pattern is child 1, and
 * the optional third child is an escape for LIKE or a flag for LIKE_REGEX. The sub type sets the
 * capability key used for support checks, and when the node appears in a join's ON clause it sets
 * the LIKE bit. It also chooses the vectorized expression class, together with whether a NOT sits
 * directly above and a filter above the logical nodes. The sub type is persisted to XML by enum
 * name, as SQLJoin does.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.BooleanType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorFilterLikeColumnScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorFilterNotLikeColumnScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorLikeColumnScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorNotLikeColumnScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.regex.XVectorFilterLikeRegexColumnScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.regex.XVectorFilterNotLikeRegexColumnScalar;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class SQLLike extends SQLAbstractBooleanFunction
{
    /**
     * A third child switches getKey to the escape or flag variant of the capability key.
     */
    private static final int MAX_ARGS = 3;

    public static final String PROP_ENUM_SUBTYPE = "subType"; //$NON-NLS-1$

    public enum SubType
    {
        // @formatter:off
        LIKE("Like"), //$NON-NLS-1$
        LIKE_REGEX("LikeRegex"); //$NON-NLS-1$
        // @formatter:on

        private String key;

        SubType(String theKey)
        {
            key = theKey;
        }

        String key()
        {
            return key;
        }
    }

    public static Node jjtCreate(SQLParser p, int jjtid)
    {
        return create(p, jjtid, SQLNodeTypeEnum.SQLLIKE);
    }

    @Override
    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities)
    {
        visitor.visit(this, capabilities);
    }

    @Override
    public int getType()
    {
        return SQLNodeTypeEnum.SQLLIKE;
    }

    public SubType getSubType()
    {
        return (SubType) getPropertyValue(PROP_ENUM_SUBTYPE);
    }

    public void setSubType(SubType subType)
    {
        setPropertyValue(PROP_ENUM_SUBTYPE, subType);
    }

    @Override
    public String getFunctionName()
    {
        return getSubType().key();
    }

    /**
     * For LIKE with three children the key is predicates.Like.escape, for LIKE_REGEX with three it
     * is predicates.LikeRegex.flag, and with two children it is just predicates.Like or
     * predicates.LikeRegex.
     */
    @Override
    protected String getKey()
    {
        String key = "predicates." + getFunctionName(); //$NON-NLS-1$
        if (getNumberChildren()>2) {
          if (getSubType() == SubType.LIKE) {
              key += ".escape"; //$NON-NLS-1$
          } else {
              key += ".flag"; //$NON-NLS-1$
          }
        }
        return key;
    }

    /**
     * @return the maximum number of children the function has
     */
    @Override
    public int getMaximumChildren()
    {
        return MAX_ARGS;
    }

    /**
     * A non-literal pattern needs supports.expressionsInLikePattern. The reason "Unsupported
     * function." is added on any failure, including one the base check already reported.
     */
    @Override
    protected boolean isSupportedImpl(IDataSource dataSource, List<String> reasons)
    {
        boolean result = super.isSupportedImpl(dataSource, reasons);
        if (result)
        {
            result = getChild(1).getType() == SQLNodeTypeEnum.SQLLITERAL
                    || dataSource.getCapabilities().isSupported("supports.expressionsInLikePattern"); //$NON-NLS-1$
        }
        if (!result)
        {
            addUnsupportedReason(reasons, "Unsupported function.", this); //$NON-NLS-1$
        }
        return result;
    }

    @Override
    public IDataType getDataType()
    {
        return BooleanType.BOOLEANTYPE;
    }

   /**
    * Lets SQLJoin reject this predicate in an ON clause on sources without
    * supports.join.likeInOnClause.
    */
   @Override
    protected void analyzeJoinCondition(BitMask bitMask)
    {
        bitMask.set(SQLJoin.SQL_JOIN_LIKE_PREDICATE);
    }

    /**
     * Rejects a LIKE inside a value list or one with a non-literal pattern. Otherwise it checks
     * the children in order and stops at the first one that is not vectorizable, so child checks
     * are skipped once any rejection is found.
     */
    @Override
    public boolean isVectorizable(List<String> reasons)
    {
        boolean vectorizable = true;

        if (getParent().getType() == SQLNodeTypeEnum.SQLVALUELIST)
        {
            addUnsupportedReasonForVQE(reasons,
                    "Unsupported LIKE predicate inside a value list"); //$NON-NLS-1$
            vectorizable = false;
        }
        else if (getChild(1).getType() != SQLNodeTypeEnum.SQLLITERAL)
        {
            addUnsupportedReasonForVQE(reasons,
                    "Second argument of LIKE predicate must be literal"); //$NON-NLS-1$
            vectorizable = false;
        }

        for (int i = 0; i < getNumberChildren() && vectorizable; i++)
        {
            vectorizable = ((ISQLQueryNode) getChild(i)).isVectorizable(reasons);
        }

        return vectorizable;
    }

    /**
     * Only a NOT that is the direct parent negates; after that, all enclosing logical nodes are
     * climbed to test whether the first non-logical ancestor is a filter. For (1=1) AND (NOT
     * like(...)) under a filter, NOT sets negated, AND is climbed, the filter is found and
     * XVectorFilterNotLikeColumnScalar is returned. LIKE_REGEX picks between the two filter regex
     * classes on negation alone.
     */
    @Override
    public Class<?> getVectorClass()
    {
        // Accounts for conditional expressions like (1=1) AND (NOT like(c.name, '%b%'))
        boolean negated = false;
        IXQEQueryNode parent = getParent();

        if (parent.getType() == SQLNodeTypeEnum.SQLLOGICAL)
        {
            negated = ((SQLLogical) parent).getSubType() == SQLLogical.SubType.NOT;
            parent = parent.getParent();
        }

        while (parent.getType() == SQLNodeTypeEnum.SQLLOGICAL)
        {
            parent = parent.getParent();
        }

        boolean isFilter = (parent.getType() == SQLNodeTypeEnum.SQLFILTER);

        if (getSubType() == SubType.LIKE)
        {
            if (isFilter)
            {
                if (negated)
                {
                    return XVectorFilterNotLikeColumnScalar.class;
                }

                return XVectorFilterLikeColumnScalar.class;
            }

            if (negated)
            {
                return XVectorNotLikeColumnScalar.class;
            }

            return XVectorLikeColumnScalar.class;
        }

        // This must be regex
        if (negated)
        {
            return XVectorFilterNotLikeRegexColumnScalar.class;
        }

        return XVectorFilterLikeRegexColumnScalar.class;
    }
    
    @Override
    protected boolean isSimpleType( XQEPersistContext ctx, Object value )
    {
        return super.isSimpleType( ctx, value ) || value instanceof SQLLike.SubType;
    }

    /**
     * Mirrors SQLJoin: the SQLLike sub type is written by enum name with the "sub:" prefix.
     */
    @Override
    protected void persistAttributeProperty( XQEPersistContext ctx, String key, Object value )
    {
        if( value instanceof SQLLike.SubType ){
            ctx.property( key, ( (SubType)value ).name(), "sub:" );
        }
        else {
            super.persistAttributeProperty( ctx, key, value );
        }
    }
    
    /**
     * An attribute in the SubType namespace is matched against SQLLike.SubType names, and an
     * unmatched name sets nothing; attributes in other namespaces go to the base class.
     */
    @Override
    protected void restoreAttributeProperty( XQERestoreContext ctx, Attribute att, Element inputNode )
    {
        Namespace ns = att.getNamespace();
        if( ns.getURI().equals( "http://developer.norbevia.com/Types/SubType" ) ){
            for( SQLLike.SubType val : SQLLike.SubType.values() ){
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
