/*
 * Represents an SQL aggregate or window (OLAP) function as a node in the query tree. The function
 * kind is a SubType enum and the DISTINCT flag is a boolean, both kept as node properties; a
 * SQLWindow child, when present, makes the node a windowed aggregate, and many methods branch on
 * that child. Support checks build capability keys from an "aggregates." or "olap." prefix plus a
 * function key, and look them up in the data source capabilities. isConvertible reports which
 * subtypes can be rewritten through other supported olap features. getVectorClass and the static
 * class map pick a vectorized implementation from the subtype and the argument or result type.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IFunction;
import com.norbevia.xqe.runtree.relational.vectorization.VectorType;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatchUtil;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateApproxCountDistinctDouble;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateApproxCountDistinctLong;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateAvgDouble;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateAvgLong;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateFirstValueDouble;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateFirstValueLong;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateLastValueDouble;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateLastValueLong;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateMaxDouble;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateMaxLong;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateMinDouble;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateMinLong;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateStdDevPopDouble;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateStdDevPopLong;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateStdDevSampDouble;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateStdDevSampLong;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateSumDouble;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateSumLong;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateVarPopDouble;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateVarPopLong;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateVarSampDouble;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorAggregateVarSampLong;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateApproxCountDistinctDecimal;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateApproxCountDistinctInterval;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateApproxCountDistinctString;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateApproxCountDistinctTimestamp;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateAvgDecimal;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateAvgInterval;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateCount;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateCountStar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateFirstValueDecimal;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateLastValueDecimal;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateMaxDecimal;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateMaxInterval;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateMaxString;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateMaxTimestamp;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateMinDecimal;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateMinInterval;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateMinString;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateMinTimestamp;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateStdDevPopDecimal;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateStdDevSampDecimal;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateSumDecimal;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateSumInterval;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateVarPopDecimal;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateVarSampDecimal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Node for aggregate and window function calls; the function's arguments and an optional SQLWindow
 * are its children, and the window is not counted as an argument.
 */
public class SQLAggregate extends SQLAbstractFunction {
    /**
     * Capability key read in isSupportedImpl; when false, every DISTINCT aggregate in the same
     * projection must be the same expression.
     */
    private static final String           MULTIPLE_DISTINCT          = "supports.multipleDistinctAggregates";
    /**
     * Capability flag of the enclosing query block's data source; when true, isConvertible does
     * not allow the MAX-based rewrite of DIFFERENCE.
     */
    private static final String           SQLSERVER_WINDOW_BEHAVIOUR = "supports.sqlserverWindowBehaviour";
    /**
     * Property key for the DISTINCT flag; isDistinct reads it with a default of false.
     */
    private static final String           PROP_BOOLEAN_DISTINCT      = "distinct";
    /**
     * Property key for the SubType value, which persistAttributeProperty writes by enum constant
     * name.
     */
    private static final String           PROP_ENUM_SUBTYPE          = "subType";
    /**
     * Prefix for windowed capability keys, for example "olap.Lag[any,any]" from
     * isOlapFeatureSupported.
     */
    public static final String            OLAP                       = "olap.";
    /**
     * Prefix for plain aggregate capability keys, for example "aggregates.Sum".
     */
    private static final String           AGGREGATES                 = "aggregates.";
    private static final String           COMMA                      = ",";
    private static final String           OPEN_SQUARE_BRACKET        = "[";
    private static final String           CLOSED_SQUARE_BRACKET      = "]";
    /**
     * Placeholder written once for each parameter in an olap capability key, so the key depends
     * only on the parameter count and not on the parameter types.
     */
    private static final String           ANY_TYPE                   = "any";

    /**
     * Parser factory hook that creates this node with the SQLAGGREGATE node type.
     */
    public static Node jjtCreate(SQLParser p, int id) {
        return create(p, id, SQLNodeTypeEnum.SQLAGGREGATE);
    }

    /**
     * Each constant's key serves three purposes: it is the function name for non-UDF aggregates,
     * the suffix of capability keys, and the middle part of vector class names. For example, SUM
     * gives "Sum", "aggregates.Sum" and "XVectorAggregateSumLong". The UDF key is never used as a
     * function name, because getFunctionName returns the superclass name for UDF.
     */
    public enum SubType {
        UDF( "udaf" ),
        MAX("Max") , 
        MIN("Min"), 
        SUM("Sum"),
        AVG("Avg"),
        COUNT("Count"),
        COUNT_STAR("CountStar"),
        APPROX_COUNT_DISTINCT("ApproxCountDistinct"),
        STDDEV_POP("StdDevPop"),
        STDDEV_SAMP("StdDevSamp"),
        VAR_POP("VarPop"),
        VAR_SAMP("VarSamp"),
        FIRST_VALUE("FirstValue"),
        LAG("Lag"),
        LAST_VALUE("LastValue"),
        LEAD("Lead"),
        EVERY("Every"),
        ANY("Any"),
        PERCENTILE_CONT("PercentileCont"),
        PERCENTILE_DISC("PercentileDisc"),
        COVAR_POP("CovarPop"),
        COVAR_SAMP("CovarSamp"),
        CORR("Corr"),
        REGR_SLOPE("RegrSlope"),
        REGR_INTERCEPT("RegrIntercept"),
        REGR_COUNT("RegrCount"),
        REGR_R2("RegrR2"),
        REGR_AVGX("RegrAvgX"),
        REGR_AVGY("RegrAvgY"),
        REGR_SXX("RegrSXX"),
        REGR_SYY("RegrSYY"),
        REGR_SXY("RegrSXY"),
        XMLAGG("XMLAgg"),
        ROW_NUMBER("RowNumber"),
        RANK("Rank"),
        DENSE_RANK("DenseRank"),
        PERCENT_RANK("PercentRank"),
        CUME_DIST("CumeDist"),
        CUME_DIST_H("CumeDistH"),
        NTILE("NTile"),
        TERTILE("Tertile"),
        RATIO_TO_REPORT("RatioToReport"),
        DIFFERENCE("Difference"),
        GROUPING("Grouping"),
        NTH_VALUE("NthValue"),
        ARRAY_AGG("ArrayAgg"),
        COLLECT("Collect"),
        MEDIAN("Median"),
        JSON_ARRAYAGG("JSONArrayAgg"),
        JSON_OBJECTAGG("JSONObjectAgg")
        ;

        /**
         * Set once by the constructor and never changed.
         */
        private String key;

        private SubType( String theKey) {
            this.key = theKey;
        }

        /**
         * Package-private; code outside the package gets the same string through
         * getAggregateFunctionName.
         */
        String key() {
            return this.key;
        }
    };
    
    /**
     * Double dispatch, so the visitor runs its aggregate-specific overload.
     */
    @Override
    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities caps) {
        visitor.visit(this, caps);
    }
   
    @Override
    public int getType() {
        return SQLNodeTypeEnum.SQLAGGREGATE;
    }
    
    /**
     * Casts the stored property back to the enum; restoreAttributeProperty and setSubType are the
     * two writers shown.
     */
    public SubType getSubType() {
        return (SubType) getPropertyValue( PROP_ENUM_SUBTYPE );
    }
    
    public void setSubType( SubType subType) {
        setPropertyValue( PROP_ENUM_SUBTYPE, subType);
    }
    
    /**
     * A user-defined aggregate keeps the name stored by the superclass, because all of them share
     * the UDF subtype. Built-in subtypes return their enum key; for example COUNT_STAR gives
     * "CountStar".
     */
    @Override
    public String getFunctionName() {
        SubType subType = getSubType();
        if ( subType == SubType.UDF) {
            return super.getFunctionName();
        }
        
        return subType.key();
    }
    
    /**
     * The window is a child but not an argument. For example, SUM(x) OVER (...) has two children,
     * x and the window, and this returns 1. Only one window child is subtracted.
     */
    @Override
    public int getNumberParameters() {
        //The window child is not counted as a parameter
        int nParameters = getNumberChildren();
        IXQEQueryNode window = getFirstChildByType(  SQLNodeTypeEnum.SQLWINDOW);
        if( window != null) {
            nParameters--;
        }
        
        return nParameters;
    }
    
    /**
     * Stored as a node property; it changes the capability suffix, equality, support and
     * vectorization results.
     */
    public void setDistinct( boolean distinct) {
        setPropertyValue( PROP_BOOLEAN_DISTINCT, distinct);
    }
    
    @Override
    public boolean isUdf( ) {
       return getSubType() == SubType.UDF;
    }
    
    /**
     * Missing property means not distinct.
     */
    public boolean isDistinct( ) {
        return getBooleanPropertyValue( PROP_BOOLEAN_DISTINCT, Boolean.FALSE);
    }

    /**
     * With a window child the key starts with "olap."; otherwise it starts with "aggregates.". The
     * SQL function name from the superclass follows the prefix.
     */
    @Override
    protected String getCapabilityPrefix() {
        IXQEQueryNode window = getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW);

        StringBuilder key = new StringBuilder();
        
        if (window != null) {
            key.append(OLAP);
        } else {
            key.append(AGGREGATES);
        }
        key.append(getSQLFunctionName());
        return key.toString();
    }

    /**
     * For distinct aggregates this adds ".distinct" to the capability key, so distinct support is
     * checked separately from the plain form.
     */
    @Override
    protected String getCapabilitySuffix() {
        if (isDistinct()) {
            return ".distinct";
        }
        
        return "";
    }
    
    /**
     * Two aggregates match only when they have the same DISTINCT flag, the same subtype, the same
     * name (for UDFs), the same number of children and pairwise matching children. Because the
     * window is a child, SUM(x) and SUM(x) OVER (...) differ in child count and are not the same.
     */
    @Override
    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton) {
        //if the aggregated expression is not equal, or the value of one aggregate can not be calculated using the value of another,
        //they should be considered as different expressions
        if( this == node) {
            return true;
        }
        
        if( node instanceof SQLAggregate) {
           SQLAggregate aggNode = (SQLAggregate)node;
           if( this.isDistinct() == aggNode.isDistinct() &&
               this.getSubType() == aggNode.getSubType()) {
               // All user-defined aggregates share the UDF subtype, so the name is what tells them
               // apart.
               if( this.getSubType() == SubType.UDF) {
                   //function name must match.
                   if( !this.getFunctionName().equals( aggNode.getFunctionName())) {
                       return false;
                   }
               }

               if( getNumberChildren() != aggNode.getNumberChildren()) {
                   return false;
               }

               // Children are compared by position. Argument order matters, and the window is
               // compared like any other child through its own isSameExpression.
               for( int i = 0; i < getNumberChildren(); i++) {
                   if( !getChild(i).isSameExpression( aggNode.getChild(i), compareCalcDefiniton)) {
                       return false;
                   }
               }
               return true;
           }
        }
        
        return false;
    }

    /**
     * Returns the window child of this aggregate, creating and adding one if none exists.
     */
    public SQLWindow createOrGetWindow(IXQENodeFactory nodeFactory) {
        // Only the first window child is reused. A new window is appended as the last child, so
        // after this call isWindowedAggregate returns true and getNumberParameters excludes it.
        IXQEQueryNode[] windows = getChildrenOfType(SQLNodeTypeEnum.SQLWINDOW);

        if (windows.length > 0) {
            return (SQLWindow) windows[0];
        }

        SQLWindow window = (SQLWindow) nodeFactory.createNode(SQLNodeTypeEnum.SQLWINDOW);
        addChild(window);

        return window;
    }

    /**
     * Turns a plain aggregate into a windowed one if needed, by creating the window and its sort
     * key list on demand. A true sortOrder sets the key ascending. The key item becomes the child
     * of a new sort key, which is appended after any existing keys, so call order decides sort
     * priority.
     */
    public SQLSortKey addSortKey(IXQEQueryNode sortKeyItem, boolean sortOrder,
                                 IXQENodeFactory nodeFactory) {
        SQLWindow window = createOrGetWindow(nodeFactory);

        SQLSortKeyList sortKeyList = window.createOrGetSortKeyList(nodeFactory);

        SQLSortKey sortKey = (SQLSortKey) nodeFactory.createNode(SQLNodeTypeEnum.SQLSORTKEY);

        sortKey.setAscending(sortOrder);
        sortKey.addChild(sortKeyItem);

        sortKeyList.addChild(sortKey);

        return sortKey;
    }

    /**
     * This also creates the window and the sort key list when they are absent. Calling it on a
     * standard aggregate therefore makes it windowed.
     */
    public SQLSortKeyList getSortKeyList(IXQENodeFactory nodeFactory) {
        SQLWindow window = createOrGetWindow(nodeFactory);

        SQLSortKeyList sortKeyList = window.createOrGetSortKeyList(nodeFactory);

        return sortKeyList;
    }

    /**
     * Same as the three-argument form, and then sets how nulls sort on the new key.
     */
    public void addSortKey(IXQEQueryNode sortKeyItem, boolean sortOrder,
                           SQLSortKey.NullOrdering nullOrdering, IXQENodeFactory nodeFactory) {
        SQLSortKey sortKey = addSortKey(sortKeyItem, sortOrder, nodeFactory);

        sortKey.setNullOrder(nullOrdering);
    }

    /**
     * The window child alone decides windowing; what the window contains is not checked.
     */
    public boolean isWindowedAggregate() {
        return getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW) != null;
    }

    /**
     * Always the opposite of isWindowedAggregate.
     */
    public boolean isStandardAggregate() {
        return getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW) == null;
    }

    @Override
    public boolean isProjectable() {
        return true;
    }

    /**
     * Feeds the group-by projection check: only standard aggregates qualify.
     */
    @Override
    public boolean isProjectableForGroupBy() {
        //windowed aggregates cannot be projected in group by clause
        return isWindowedAggregate() == false;
    }
    
    @Override
    public boolean hasWindowedAggregates() {
        return isWindowedAggregate();
    }

    /**
     * Looks up "aggregates." plus the subtype key, for example "aggregates.Avg". The feature
     * counts as supported only when the value is non-null and non-empty. DISTINCT and argument
     * types play no part.
     */
    public static boolean isAggregateFeatureSupported(IDataSourceCapabilities caps, SubType subType ) {
        String key = AGGREGATES + subType.key();
        
        String pattern = caps.getStringValue(key, null);
        
        if ((pattern == null) || (pattern.length() == 0)) {
            pattern = null;
        }
        return pattern != null;
    }
    
    /**
     * Builds the key from the parameter count. For example, LAG with nParams 2 gives
     * "olap.Lag[any,any]", and nParams 0 gives "olap.Lag[]". As in isAggregateFeatureSupported, an
     * empty value counts as unsupported.
     */
    public static boolean isOlapFeatureSupported(IDataSourceCapabilities caps, SubType subType, int nParams ) {
        String key = OLAP + subType.key() + OPEN_SQUARE_BRACKET;
       
        for( int i = 0; i < nParams; i++) {
            if( i != 0) {
                key += COMMA;
            }
            key += ANY_TYPE;
        }
        
        key += CLOSED_SQUARE_BRACKET;
        
        String pattern = caps.getStringValue(key, null);
        
        if ((pattern == null) || (pattern.length() == 0)) {
            pattern = null;
        }
        return pattern != null;
    }
    
    /**
     * A user-defined aggregate counts as supported when no registered function matches its name
     * and parameter types, or when the match is a database function. Built-in subtypes start from
     * the superclass check and then pass through stricter tests. After that, the multiple-distinct
     * rule and the ROW_NUMBER rule apply to both kinds. Reasons are recorded only for some
     * failures.
     */
    @Override
    protected boolean isSupportedImpl(IDataSource dataSource, List<String> unsupportedReasons) {
        boolean result = false;
        
        if( getSubType() == SubType.UDF) {
            IFunction function = FunctionManager.getUserDefinedFunction(getFunctionName(), getParameterTypes());
            if( function == null || function.isDbFunction()) {
                result = true;
            }
        }
        else {
            result = super.isSupportedImpl(dataSource, unsupportedReasons);
            if (result && getSubType() == SubType.COUNT) {
                // COUNT's first child is cast to SQLExpression. A constant argument such as
                // COUNT(1) also needs "supports.constantsInCount", and no reason is recorded when
                // it is missing.
                SQLExpression param = (SQLExpression) getChild(0);
                if (param.isConstantExpression()) {
                    if (!dataSource.getCapabilities().isSupported("supports.constantsInCount")) {
                        result = false;
                    }
                }
            }

            // Only nested aggregates that are windowed need "supports.nestedOlap"; nested standard
            // aggregates leave the result unchanged. The loop stops at the first windowed
            // descendant it finds.
            if (result && getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, false) != null) {
                List<IXQEQueryNode> aggregates = getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, false);
                boolean nestedOlap = false;
                for (int i = 0; i < aggregates.size() && !nestedOlap; ++i) {
                    nestedOlap = ((SQLAggregate)aggregates.get(i)).isWindowedAggregate();
                }

                if (nestedOlap) {
                    result = dataSource.getCapabilities().isSupported("supports.nestedOlap");
                    if (!result) {
                        addUnsupportedReason(unsupportedReasons, "Nested olap aggregates.", this);
                    }
                }
            }

            // A subquery anywhere below the aggregate needs the "supports.subqueriesInAggregate"
            // capability.
            if (result && getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLSUBQUERY, false) != null) {
                result = dataSource.getCapabilities().isSupported("supports.subqueriesInAggregate");
                if (!result) {
                    addUnsupportedReason(unsupportedReasons, "Subquery in Aggregate.", this);
                }
            }

            // DISTINCT combined with a window ORDER BY is rejected outright, whatever the
            // capabilities, and no reason is recorded.
            result = result && !(isDistinct() && (hasOrderBy()));
        }

        // Only the ancestor's child at index 1 is scanned, cast to SQLValueList, and only
        // aggregates directly under it are collected. Neighbours are compared in pairs, and the
        // check passes only when they all match. For example, COUNT(DISTINCT x) and COUNT(DISTINCT
        // x) pass, but COUNT(DISTINCT x) and SUM(DISTINCT x) fail, because isSameExpression also
        // compares subtypes.
        if ((result) && (dataSource.getCapabilities().getBooleanValue(MULTIPLE_DISTINCT) == false)) {
           //Distinct aggregates in the same projection must all be the same expression
           IXQEQueryNode ancestor = getAncestorOfType(new int[] {SQLNodeTypeEnum.SQLPROJECT, SQLNodeTypeEnum.SQLGROUPBY});
           SQLValueList vList = (SQLValueList) ancestor.getChild(1);
           IXQEQueryNode[] aggregates = vList.getChildrenOfType(SQLNodeTypeEnum.SQLAGGREGATE);
           
           List<IXQEQueryNode> distinctAggregates = new ArrayList<IXQEQueryNode>();
           
           for(IXQEQueryNode agg: aggregates) {
               if(((SQLAggregate)agg).isDistinct()) {
                   distinctAggregates.add(agg);
               }
           }
           
           for(int i = 1; i < distinctAggregates.size(); ++i) {
               if(!distinctAggregates.get(i-1).isSameExpression(distinctAggregates.get(i), false)) {
                   addUnsupportedReason(unsupportedReasons, "Cannot support multiple distinct aggregates in a projection.", this);
                   result = false;
                   break;
               }
               
           }
        }

        // This assignment replaces the result computed above instead of combining with it, so the
        // ROW_NUMBER capability and the sampling-scope window decide the outcome for that case.
        if (getSubType() == SubType.ROW_NUMBER && !hasOrderBy()) {
            //ROW_NUMBER without ORDER BY needs explicit support unless the window is a sampling scope
            result = dataSource.getCapabilities().isSupported("supports.rowNumberNoOrderBy");
            SQLWindow window = (SQLWindow)getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW);
            if (!result && null != window && window.isSamplingScope()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * True only when a window child exists and has an ORDER BY; partitioning alone does not count.
     */
    private boolean hasOrderBy() {
        SQLWindow window = (SQLWindow) getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW);
        if (window == null) {
            return false;
        }

        if (null == window.getOrderBy()) {
            return false;
        }

        return true;
    }

    /**
     * Static access to the enum key, for example "Median" for MEDIAN.
     */
    public static String getAggregateFunctionName(SubType subType) {
        return subType.key();
    }

    /**
     * Built-in subtypes use the overloaded pattern from the capabilities. A UDF gets positional
     * String.format specifiers, one for each argument, with the window excluded. For example, a
     * UDF named "myagg" with two arguments and a window gives "myagg(%1$s,%2$s)".
     */
    @Override
    public String getPattern(IDataSourceCapabilities caps) {
       if( getSubType() != SubType.UDF) {
           return super.getOverloadedPattern( caps);
       }
        
        
        int nChildren = getNumberChildren();
        IXQEQueryNode window = getFirstChildByType(  SQLNodeTypeEnum.SQLWINDOW);
        if( window != null) {
            nChildren--;
        }
        
        StringBuilder buffer = new StringBuilder();
        buffer.append(getFunctionName());
        
        buffer.append("(");
        
        for(int i = 0; i < nChildren; ++i) {
            if(i > 0) {
                buffer.append(",");
            }
            buffer.append("%");
            buffer.append(i+1);         
            buffer.append("$s");
        }
        
        buffer.append(")");
       
        return buffer.toString();
    }

    /**
     * Reports whether a subtype without direct support can be expressed through other supported
     * olap features; every subtype not listed here returns false. DIFFERENCE needs LAG, or failing
     * that MAX, with the same parameter count. RATIO_TO_REPORT needs a one-argument SUM plus
     * division or a cast. ROW_NUMBER needs a one-argument SUM and the window shape. TERTILE needs
     * NTILE and searched CASE.
     */
    @Override
    public boolean isConvertible(IDataSourceCapabilities caps) {
        boolean status;
        switch( getSubType()) {
        case DIFFERENCE:
            status = isOlapFeatureSupported( caps, SubType.LAG, getNumberParameters());
            if( !status) {
                status = isOlapFeatureSupported( caps, SubType.MAX, getNumberParameters());
                if (status) {
                    // This flag is read from the data source of the enclosing query block, not
                    // from the caps argument.
                    SQLQueryBlock pQueryBlock = (SQLQueryBlock)getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
                    IDataSourceCapabilities dsCap = pQueryBlock.getDataSource().getCapabilities();
                    if (dsCap.getBooleanValue(SQLSERVER_WINDOW_BEHAVIOUR) == true) {
                        status = false;
                        break;
                    }
                    
                    status = checkWindowSpecificationSupport( caps);
                }
            }
            break;
        case RATIO_TO_REPORT:
            status = isOlapFeatureSupported( caps, SubType.SUM, 1);
            if( status) {
                // Since && binds tighter than ||, status is true when division of (dt, dt) is
                // supported and dt is not exact numeric, or when integer division is not
                // supported. Otherwise, supported casting of dt to double can still set it. For an
                // integer dt where integer division is supported, the result depends only on the
                // cast.
                IDataType dt = ((SQLQueryNode)getChild(0)).getDataType();
                IDataType[] dta = {dt, dt};
                IDataType[] dtb = {dt, DataTypeFactory.getDoubleType() };
                status = SQLAbstractFunction.isFeatureSupported( caps, "operators.arithmetic.Divide", dta) && dt.isExactNumeric() == false ||
                        caps.getBooleanValue( "supports.integerDivision") == false;
                status |= SQLAbstractFunction.isFeatureSupported( caps, "expressions.Cast", dtb);
             }
            break;
        case ROW_NUMBER:
        	status = isOlapFeatureSupported( caps, SubType.SUM, 1);
        	status = status && checkWindowSpecificationSupport( caps);
            break;
        case TERTILE:
            status = isOlapFeatureSupported(caps, SubType.NTILE, 1);
            status = status && SQLSearchedCase.isFeatureSupported(caps);
            break;
        default:
            status = false;
            break;
        }
        return status;
    }
    
    /**
     * Precondition: the aggregate has a window child, since the first one is read without a check.
     * The key lists P for partitioning, then O for ordering, then F. A window with both gives
     * "olap.Window.Specification[POF]", and one with neither gives "olap.Window.Specification[F]".
     */
    public boolean checkWindowSpecificationSupport(IDataSourceCapabilities caps) {
   	 
        String wSpec ;
       
        //olap.Window.Specification[F] corresponds to no partition no order by
        IXQEQueryNode[] windows = getChildrenOfType(SQLNodeTypeEnum.SQLWINDOW);
        
        SQLWindow win = (SQLWindow)windows[0];
      
        final String prefixAgg = "olap.Window.Specification[";	   
      
	    wSpec = prefixAgg;
	         
	    if(win.getPartitionBy() != null) {
	           wSpec = wSpec + "P";
	    }
	    if(win.getOrderBy() != null) {
	           wSpec = wSpec + "O";
	    }
	    wSpec = wSpec + "F]";
        
       return  caps.getBooleanValue(wSpec);
    }
    
    /**
     * True only for a report-aggregate window with no partition and no order. Such an aggregate
     * covers the whole input, so it yields one value for every row.
     */
    @Override
    public boolean isConstantValue() {
        SQLWindow window = (SQLWindow) getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW);
        if (window == null) {
            return false;
        }
        
        return window.isReportAggregate() && window.getPartitionBy() == null &&
                window.getOrderBy() == null; 
    }
    
    /* 
     * An aggregate is not directly executed, hence always returns false.
     */
    public boolean isExecutable() {
        return false;
    }
    
    /**
     * Among the subtypes, only XMLAGG marks this node as an XML function.
     */
    @Override
    public boolean isXMLFunction() {
        return getSubType() == SubType.XMLAGG;
    }
    
    /**
     * Treating SubType values as simple makes them go through persistAttributeProperty instead of
     * being persisted as nested objects.
     */
    @Override
    protected boolean isSimpleType(XQEPersistContext ctx, Object value) {
        return super.isSimpleType(ctx, value) || value instanceof SubType;
    }
    
    /**
     * Writes the enum constant name, such as "COUNT_STAR", not the key "CountStar", under the
     * "sub:" prefix; restoreAttributeProperty matches on that same constant name.
     */
    @Override
    protected void persistAttributeProperty(XQEPersistContext ctx, String key, Object value) {
        if ( value instanceof SubType) {
            ctx.property(key, ((SubType)value).name(), "sub:");
        }
        else {
            super.persistAttributeProperty(ctx, key, value);
        }
    }
    
    /**
     * Attributes in the SubType namespace are matched against constant names and stored under the
     * attribute's own name. A value with no matching constant is skipped, so the property stays
     * unset. Other attributes go to the superclass.
     */
    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
        Namespace ns = att.getNamespace();
        if (ns.getURI().equals("http://developer.norbevia.com/Types/SubType")) {
            for (SubType val : SubType.values()) {
                if (val.name().equals(att.getValue())) {
                    setPropertyValue(att.getName(), val);
                    break;
                }
            }
        }
        else {
            super.restoreAttributeProperty(ctx, att, inputNode);
        }
    }

    /**
     * Maps a simple class name, built as "XVectorAggregate" plus the function key plus a type
     * suffix, to its vectorized implementation. Any combination not listed here makes
     * getVectorClass throw.
     */
    private static final Map<String, Class<?>> VECTOR_CLASS_MAP;
    static {
        VECTOR_CLASS_MAP = new HashMap<String, Class<?>>();
        VECTOR_CLASS_MAP.put("XVectorAggregateCount", XVectorAggregateCount.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateCountStar", XVectorAggregateCountStar.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateAvgLong", XVectorAggregateAvgLong.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateAvgDouble", XVectorAggregateAvgDouble.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateAvgDecimal", XVectorAggregateAvgDecimal.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateAvgInterval", XVectorAggregateAvgInterval.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateFirstValueLong", XVectorAggregateFirstValueLong.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateFirstValueDouble", XVectorAggregateFirstValueDouble.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateFirstValueDecimal", XVectorAggregateFirstValueDecimal.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateLastValueLong", XVectorAggregateLastValueLong.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateLastValueDouble", XVectorAggregateLastValueDouble.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateLastValueDecimal", XVectorAggregateLastValueDecimal.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateMaxLong", XVectorAggregateMaxLong.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateMaxDouble", XVectorAggregateMaxDouble.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateMaxDecimal", XVectorAggregateMaxDecimal.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateMaxInterval", XVectorAggregateMaxInterval.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateMaxTimestamp", XVectorAggregateMaxTimestamp.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateMinLong", XVectorAggregateMinLong.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateMinDouble", XVectorAggregateMinDouble.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateMinDecimal", XVectorAggregateMinDecimal.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateMinInterval", XVectorAggregateMinInterval.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateMinTimestamp", XVectorAggregateMinTimestamp.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateStdDevPopLong", XVectorAggregateStdDevPopLong.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateStdDevPopDouble", XVectorAggregateStdDevPopDouble.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateStdDevPopDecimal", XVectorAggregateStdDevPopDecimal.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateStdDevSampLong", XVectorAggregateStdDevSampLong.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateStdDevSampDouble", XVectorAggregateStdDevSampDouble.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateStdDevSampDecimal", XVectorAggregateStdDevSampDecimal.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateVarPopLong", XVectorAggregateVarPopLong.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateVarPopDouble", XVectorAggregateVarPopDouble.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateVarPopDecimal", XVectorAggregateVarPopDecimal.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateVarSampLong", XVectorAggregateVarSampLong.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateVarSampDouble", XVectorAggregateVarSampDouble.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateVarSampDecimal", XVectorAggregateVarSampDecimal.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateMinString", XVectorAggregateMinString.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateMaxString", XVectorAggregateMaxString.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateSumLong", XVectorAggregateSumLong.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateSumDouble", XVectorAggregateSumDouble.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateSumDecimal", XVectorAggregateSumDecimal.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateSumInterval", XVectorAggregateSumInterval.class);
        
        VECTOR_CLASS_MAP.put("XVectorAggregateApproxCountDistinctLong", XVectorAggregateApproxCountDistinctLong.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateApproxCountDistinctDouble", XVectorAggregateApproxCountDistinctDouble.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateApproxCountDistinctString", XVectorAggregateApproxCountDistinctString.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateApproxCountDistinctDecimal", XVectorAggregateApproxCountDistinctDecimal.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateApproxCountDistinctTimestamp", XVectorAggregateApproxCountDistinctTimestamp.class);
        VECTOR_CLASS_MAP.put("XVectorAggregateApproxCountDistinctInterval", XVectorAggregateApproxCountDistinctInterval.class);      
    }
    
    /**
     * Stands in for the type or argument name in the error when neither is known.
     */
    private final static String UNKNOWN = "unknown";
    /**
     * Get the vector class corresponding to the datatype specified
     */
    public Class<?> getVectorClass(IDataType resultType) {
        SubType subType = getSubType();
        String className = null;
        String typeName = null;
        String argumentName = null;
        IValueExpression exprNode = null;
        if (subType == SubType.COUNT || subType == SubType.COUNT_STAR) {
           className = String.format("XVectorAggregate%s", getFunctionName());
        } else {
           // Only the first child is inspected; any further arguments and the window do not affect
           // the class chosen.
           exprNode = (IValueExpression)getChild(0);
           if (XVectorRowBatchUtil.getVectorTypeFromDataType(resultType) == VectorType.DECIMAL) {
              // A decimal result selects the decimal implementation regardless of the argument type name
              className = String.format("XVectorAggregate%sDecimal", getFunctionName());
           } else {
              typeName  = getTypeName(exprNode);
              className = String.format("XVectorAggregate%s%s", getFunctionName(), typeName);
           }
        }
        Class<?> theClassName = VECTOR_CLASS_MAP.get( className );
        if ( theClassName == null ){
           // The argument name comes only from the error message's "name" property. A missing
           // expression (the COUNT paths) or any exception while reading it falls back to
           // "unknown".
           try {
               if (exprNode != null) 
                   argumentName = (String) exprNode.getPropertyValue("name");
               else
                   argumentName = UNKNOWN;
           } catch (Exception e) {
               argumentName = UNKNOWN;
           }
           
           // On the decimal path typeName is never set, so a missing Decimal class is reported
           // with type "unknown".
           if ( typeName == null ){
              typeName = UNKNOWN;
           }
           throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidArgumentType, typeName, argumentName, getFunctionName());
        }
        return theClassName;
    }

    /**
     * A windowed aggregate passes the first test whatever its subtype or DISTINCT flag. A standard
     * aggregate must be non-distinct and belong to the listed subtypes. After that, every child,
     * the window included, must be vectorizable; the loop stops at the first child that is not.
     */
    @Override
    public boolean isVectorizable(List<String> unsupportedReasons) {
        boolean vectorizable = false;

        SubType subType = getSubType();
        vectorizable = isWindowedAggregate() || 
            ( (!isDistinct()) && 
              ( subType == SubType.MIN          || subType == SubType.MAX          || 
                subType == SubType.SUM          || subType == SubType.AVG          ||
                subType == SubType.VAR_POP      || subType == SubType.VAR_SAMP     || 
                subType == SubType.STDDEV_POP   || subType == SubType.STDDEV_SAMP  || 
                subType == SubType.COUNT        || subType == SubType.COUNT_STAR   ||
                subType == SubType.FIRST_VALUE  || subType == SubType.LAST_VALUE   ||
                subType == SubType.APPROX_COUNT_DISTINCT )
            );
        
        // One reason is added for a failed first test; children add their own reasons only when
        // the first test passed.
        if (!vectorizable) {
           if ( isDistinct() ){
              addUnsupportedReasonForVQE(unsupportedReasons, "Unsupported distinct aggregate");
           } else {
              addUnsupportedReasonForVQE(unsupportedReasons, "Unsupported aggregate: " + subType.key());
           }
        }
        
        
        for(int i = 0; i < getNumberChildren() && vectorizable; ++i) {
           vectorizable = vectorizable && ((ISQLQueryNode)getChild(i)).isVectorizable(unsupportedReasons);
        }
        
        return vectorizable;
        
    }

    /**
     * Adds the aggregate category to whatever categories the superclass reports.
     */
    @Override
    public boolean isOfCategory(int category) {
    	if (category == SQLNodeTypeEnum.SQLAGGREGATE)
    		return true;
    	return super.isOfCategory(category);
    }
    
    
}
