/*
 * Wraps CLOB-typed expressions inside the root RQP query in a cast to varchar so they can be
 * grouped, sorted, aggregated or passed to text-only functions. passesNodeCondition first requires
 * resolved parameters and at least one CLOB-typed identifier or function, then asks needCast;
 * apply runs needCast again on every bound model identifier, generic function and data item
 * reference and hands each hit to castNode. castNode rewrites the tree in place, sizing the
 * varchar from a substring length when one is given and otherwise using a default length plus a
 * marker property. A static configuration flag, read when an instance is built, lets CLOB
 * arguments of any generic function be cast.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSortItem;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLDataType;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5GenericFunction;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5StringFunction;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.types.ClobType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.List;

public class CastBlobToVarchar extends RQPTransformation
{
    /**
     * Shared by all instances: each constructor call overwrites it from configuration, and when no
     * configuration is found it keeps its last value, starting from false. When true, check #1 in
     * needCast is skipped, so a CLOB argument of a generic function is not held back from casting.
     */
    private static boolean alwaysCastWhenUseAsFunctionArgument = false;

    public CastBlobToVarchar()
    {
        mName = "CastBlobToVarchar ";
        mPassNumbers = new int[] { 36 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY };
        
        // read variable for alwaysCastWhenUseAsFunctionArgument
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        if (configuration != null) {
        	alwaysCastWhenUseAsFunctionArgument = configuration.getBooleanProperty("queryPlanning.alwaysCastWhenUseAsFunctionArgument[@enabled]", false);	            
        }
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
    	// The node list is collected once before any rewrite; castNode moves nodes under new cast
    	// parents but the array still holds them, so checks on later entries see the casts made
    	// for earlier ones.
    	IXQEQueryNode[] childNodes = node.getDescendantsOfTypes(new int[] {V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,
                V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, RQPNodeTypeEnum.RQPDATAITEMREF}, false);
    	
        for (IXQEQueryNode childNode : childNodes)
        {
            if (needCast(childNode, environment))
            {
                castNode(childNode, environment);
            }
        }
    }

    /**
     * Replaces the node, or the substring call around it, with cast(child as varchar(size)) at the
     * same position in the parent. For a plain CLOB column size stays VARCHAR_LENGTH, so col
     * becomes cast(col as varchar(1024)) and the cast carries PROP_NEED_TO_ADJUST_VARCHARSIZE; for
     * substring(clob, 1, 200) the whole call becomes cast(substring(clob, 1, 200) as varchar(200))
     * with no marker.
     */
    private void castNode(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        IXQEQueryNode child = node;
        IXQEQueryNode parent = node.getParent();
        int size = VARCHAR_LENGTH; // initial varchar size
        boolean needToAdjustVarcharSize = true;
        
        // substring(clob, i, n) ==> cast(substring(clob, i, n), varchar(n))
        if (parent.getType() == V5ExpNodeTypeEnum.V5_EXP_STRING_FCN)
        {
            V5StringFunction function = (V5StringFunction) node.getParent();
            if (function.getSubType() == V5StringFunction.SUBTYPE_SUBSTRING)
            {
                //substring(clob,i) requires the length argument
                if (function.getNumberChildren() == 2)
                {
                    // A two-argument substring gives no length to size the varchar from, so the
                    // request fails instead of using the default.
                    throw new XQERuntimeException(XQEMessageKeys.PLN_SubstringForClob3rdArgMissing, function.getName());
                }
                //substring(clob,i,n)
                V5LiteralValue to = (V5LiteralValue)function.getChild(2);
                Value toValue = to.getValue();                
                // The third argument is read as a literal and its integer value becomes the
                // varchar length; above 65535 the request fails.
                size = toValue.getInteger();
                needToAdjustVarcharSize = false;
                if (size > 65535)
                {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_SubstringForClob3rdArgLimit, function.getName());
                }
                // The substring call, not its CLOB argument, is what gets cast, so child and
                // parent both move up one level.
                child = function;
                parent = function.getParent();
            }     
        }
        
        //add the cast(x::varchar(N))
        SQLCast castExpr = (SQLCast) nodeFactory.createNode(SQLNodeTypeEnum.SQLCAST);
        if (needToAdjustVarcharSize)
        {
            // Marks that the size is the default rather than a length stated in the query.
            castExpr.setPropertyValue(PROP_NEED_TO_ADJUST_VARCHARSIZE, "true");
        }
        // The cast is inserted at the child's position before the child is detached, so the
        // position lookup still finds it; the child is then re-added under the cast, followed by
        // the type node, giving the order expression then type.
        parent.addChild(castExpr, parent.getPositionOfChild(child));
        child.detach();       
        
        SQLDataType dType = (SQLDataType) nodeFactory.createNode(SQLNodeTypeEnum.SQLDATATYPE);
        dType.setDataType(DataTypeFactory.getVarcharType(size));

        castExpr.addChild(child); // add expresion child
        castExpr.addChild(dType); // add datatype child
        
    }

    /**
     * Decides whether one node should be cast. A generic function qualifies only when it returns
     * CLOB. A data item reference is resolved to its referenced item's expression, which must be a
     * bound model identifier; if that identifier will itself be cast the reference is left alone,
     * otherwise the code falls through and applies the identifier rules at the reference's place
     * in the tree. Those rules reject non-CLOB types, nodes already under a cast or substring, and
     * nodes outside a projected data item, then cast only for text-only function arguments, group
     * by, sort or aggregate use.
     */
    private boolean needCast(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace xqeTrace = environment.getTrace();
        IXQEQueryNode expr = node; // which might be a dataITem or DataItemRef
        V5BoundModelIdentifier bmi = null;

        switch (node.getType())
        {
        case V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN:
            
            if (((V5GenericFunction) node).getDataType() == ClobType.CLOBTYPE)
            {
                traceNodeCondition(true, "CastBlobToVarchar: function returning clob", xqeTrace);
                return true;
            }
            else
            {
                traceNodeCondition(false, "CastBlobToVarchar, function does not return clob", xqeTrace);
                return false;
            }
        case RQPNodeTypeEnum.RQPDATAITEMREF:

            // locate the node being pointed to
            RQPDataItem dataItem = ((RQPDataItemRef) node).getReferencedItem();
            if (dataItem == null)
            {
                traceNodeCondition(false, "RQP Data Item reference has no matching RQPDataItem.", xqeTrace);
                return false;
            }
            // From here expr is the referenced identifier while node stays the reference, so the
            // CLOB type test below reads the identifier and the parent tests read the reference's
            // parent.
            expr = dataItem.getExpression();
            if (expr.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
            {
                traceNodeCondition(false, "The expression isn't a bound model identifier.", xqeTrace);
                return false;
            }
            // When the referenced identifier gets its own cast, casting the reference as well
            // would wrap the same value twice.
            if (needCast(expr, environment))
            {
                traceNodeCondition(false, "The referenced item will be cast'ed.", xqeTrace);
                return false;
            }
            // falls through to check the referenced bound model identifier
        case V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER:

            bmi = (V5BoundModelIdentifier) expr;
            if (bmi.getDataType() != ClobType.CLOBTYPE)
            {
                return false; // no cast needed for non-blob data types
            }

            // A CLOB already inside a cast needs no second one.
            if (node.getParent().getType() == SQLNodeTypeEnum.SQLCAST || 
                    node.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_CAST_FCN)
            {
                traceNodeCondition(false, "CastBlobToVarchar: already cast'ed", xqeTrace);
                return false;
            }

            // A SQL substring already bounds the length of the CLOB value.
            if (node.getParent().getType() == SQLNodeTypeEnum.SQLFUNCTION)
            {
                SQLFunction function = (SQLFunction) node.getParent();
                if (function.getSubType() == SQLFunction.SubType.SUBSTRING)
                {
                    traceNodeCondition(false, "CastBlobToVarchar: already wrapped with substring 1", xqeTrace);
                    return false;
                }
            }

            if (node.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_STRING_FCN)
            {
                V5StringFunction function = (V5StringFunction) node.getParent();
                // This is the shape castNode produces for substring, so a node already rewritten
                // in an earlier run stops here.
                if (function.getSubType() == V5StringFunction.SUBTYPE_SUBSTRING &&                    
                    (function.getParent().getType() == SQLNodeTypeEnum.SQLCAST ||
                    function.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_CAST_FCN))
                {
                    traceNodeCondition(false, "CastBlobToVarchar: already wrapped with cast(substring)", xqeTrace);
                    return false;
                }
            }

            // Only items projected by an RQP data item are candidates for the cast.
            RQPDataItem rdi = (RQPDataItem) node.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
            if (rdi == null)
            {
                traceNodeCondition(false, "CastBlobToVarchar, not a projection", xqeTrace);
                return false;
            }


            // stop at the nearest enclosing rqp query
            mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY, RQPNodeTypeEnum.RQPTABULARQUERY, 
            		RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY };

            // The nearest enclosing query of any of these four kinds is the one whose group-by and
            // sort lists are searched.
            RQPQuery parentRQPQuery = (RQPQuery) node.getAncestorOfTypes(mTypes);
            if (parentRQPQuery == null)
            {
                traceNodeCondition(false, "CastBlobToVarchar: not under an RQPQuery", xqeTrace);
                return false;
            }

            // #1 as a generic function argument, only cast when the argument
            // can only be text/string
            if (!alwaysCastWhenUseAsFunctionArgument &&
                    (node.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN))
            {
                // Casts only when the function allows exactly one data type for this argument and
                // it is text or string; a list such as [string] casts, while a two-entry list or a
                // single non-text type leaves the CLOB as is.
                List<IDataType> funcDTs = V5GenericFunction.getPossibleDataTypesForArgument(
                        (V5GenericFunction) node.getParent(), node);

                boolean completeLogic = false;
                if (funcDTs.size() == 1)
                {
                    if (funcDTs.get(0).getSubType() == DataSubType.TEXTTYPE ||
                            funcDTs.get(0).getSubType() == DataSubType.STRINGTYPE)
                    {
                        completeLogic = true;
                    }
                }
                if (!completeLogic)
                {
                    traceNodeCondition(false, "CastBlobToVarchar: no cast when used within a generic function", xqeTrace);
                    return false;
                }
            }

            // #2 Check to see if the projected blob item is used in group by
            // statement
            String projectionName = rdi.getName();
            // The enclosing data item's name is the projection name; each group-by child is read
            // as a self reference and matched on that name.
            IXQEQueryNode groupByList = parentRQPQuery.getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST);
            if (groupByList != null)
            {
                for (int j = 0; j < groupByList.getNumberChildren(); j++)
                {
                    RQPDataItemSelfRef groupingItem = (RQPDataItemSelfRef) groupByList.getChild(j);

                    if (groupingItem.getName().equals(projectionName))
                    {
                        traceNodeCondition(true, "CastBlobToVarchar: groupBy on item", xqeTrace);
                        return true;
                    }
                }
            }

            // #3 Check to see if the projected blob column is used in order by
            // statement
            IXQEQueryNode sortList = parentRQPQuery.getFirstChildByType(RQPNodeTypeEnum.RQPSORTLIST);
            if (sortList != null)
            {
                for (int j = 0; j < sortList.getNumberChildren(); j++)
                {
                    RQPSortItem sortItem = (RQPSortItem) sortList.getChild(j);
                    // The first child of each sort item is read as a column and matched on the
                    // projection name.
                    SQLColumn column = (SQLColumn) sortItem.getChild(0);

                    if (column.getName().equals(projectionName))
                    {
                        traceNodeCondition(true, "CastBlobToVarchar: sort on item", xqeTrace);
                        return true;
                    }
                }
            }

            // #4 Check to see if the node is descendant of an aggregate
            if (RQPUtilities.isIdentifierInAggregateFunction(node))
            {
                // Aggregates over a raw CLOB are avoided by casting any identifier found inside an
                // aggregate function.
                traceNodeCondition(true, "CastBlobToVarchar: under aggregate", xqeTrace);
                return true;
            }

            // #5 Check to see if the node is an identifier that is used on both
            // the inside and outside of an aggregate function in a projection
            // e.g. Min(a), a + b
            //
            // Strategy: get a list of the identifiers in the rqpQuery. If any
            // of them have the same identifier and is inside an aggregate,
            // then this one is on the outside of the agg. so cast it.

            if (node instanceof V5BoundModelIdentifier)
            {
                // Only process this if we are under an aggregate root
                if (parentRQPQuery.getAncestorOfType(SQLNodeTypeEnum.SQLFROMCLAUSE) != null)
                {
                    // Matching uses the identifier string across every bound model identifier in
                    // the enclosing query; this node is among them, but #4 already found it
                    // outside any aggregate, so only another occurrence can return true.
                    String identifier = ((V5BoundModelIdentifier) node).getIdentifier();
                    IXQEQueryNode[] boundModelIdentifiers = parentRQPQuery.getDescendantsOfType(
                            V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);

                    for (int i = 0; i < boundModelIdentifiers.length; i++)
                    {
                        V5BoundModelIdentifier boundModelIdentifier = (V5BoundModelIdentifier) boundModelIdentifiers[i];
                        if (boundModelIdentifier.getIdentifier().equals(identifier))
                        {
                            if (RQPUtilities.isIdentifierInAggregateFunction(boundModelIdentifiers[i]))
                            {
                                return true;
                            }
                        }
                    }
                }
            }
            // Reaching the end without any rule matching means no cast.
            break;
        }

        return false;
    }

    /**
     * Admits only the root RQP query, and only once all parameters are resolved. The first loop is
     * a cheap pre-check: it reads the types of identifiers and generic functions only, leaving
     * references with a null type, and stops at the first CLOB; without one nothing can need a
     * cast. The second loop returns true at the first node needCast accepts, the same test apply
     * uses.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace xqeTrace = environment.getTrace();

        if (node != ((RQPQuery) node).getRootRQPQuery())
        {
            return false;
        }

    	RequestEnvironment requestEnvironment = environment.getRequestEnvironment();
        Parameters parameters = requestEnvironment.getRequestParameters();
        if (parameters.hasUnresolvedParameters())
        {
            traceNodeCondition(false, "Need to resolve parameters", xqeTrace);
            return false;
        }    	
    	
         
        IXQEQueryNode[] childNodes = node.getDescendantsOfTypes(new int[] {V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,
                V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, RQPNodeTypeEnum.RQPDATAITEMREF}, false);
        
        IDataType dataType;
        boolean hasBlobColumn = false;
        for (IXQEQueryNode childNode : childNodes)
        {
            dataType = null;
            if (childNode.getNodeType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
            {
                dataType = ((V5BoundModelIdentifier)childNode).getDataType();
            }
            else if (childNode.getNodeType() == V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN)
            {
                dataType = ((V5GenericFunction)childNode).getDataType();                
            }
            if (dataType == ClobType.CLOBTYPE)
            {
                hasBlobColumn = true;
                break;
            }
        }
        
        if (!hasBlobColumn)
        {
            return false;
        }
                        
        for (IXQEQueryNode childNode : childNodes)
        {
            if (needCast(childNode, environment))
            {
                return true;
            }
        }

        traceNodeCondition(false, "CastBlobToVarchar, no need to cast", xqeTrace);
        return false;
    }

    /**
     * The varchar length to cast for Blob
     */
    private static final int VARCHAR_LENGTH = 1024;

    /**
     * Property name to indicate that we need to make sure the uncasted blob do
     * not exceed the varchar length
     */
    public static final String PROP_NEED_TO_ADJUST_VARCHARSIZE = "needToAdjustToVarcharSize";

}
