package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.utils.V5NodeFormatResolver;

/**
 * Aggregate function expression operations.
 *
 */
public abstract class V5AggregateFunction extends AbstractV5ValueExpression
{       
    /**
     * Property keys are stored on the node under these exact strings, so renaming one loses values
     * already set under the old key.
     */
    public static final String  PROP_BOOLEAN_DISTINCT = "distinct";
    public static final String PROP_BOOLEAN_REWRITEDISTINCTTRANSFORMATIONAPPLIED = "rewriteDistinctTransformationApplied";
    public static final String  PROP_BOOLEAN_PREFILTER = "prefilter";
    public static final String  PROP_BOOLEAN_ROLLUP_AGG_NODE = "rollupAggregateNode";
    public static final String  PROP_STRING_NAME = "name";
    public static final String  PROP_BOOLEAN_DECOMPOSABLE= "decomposable";
    
    /**
     * Set distinct.
     * 
     * @param distinct   The distinct flag
     */
    public void setDistinct(boolean distinct)
    {
        setPropertyValue(PROP_BOOLEAN_DISTINCT, distinct);
    }

    /**
     * Get distinct.
     * 
     * @return The distinct flag
     */
    public boolean getDistinct()
    {
        // An unset distinct property reads as false.
        Boolean bool = (Boolean)getPropertyValue(PROP_BOOLEAN_DISTINCT);

        if (bool != null) {
            return bool.booleanValue();
        }
        else {
            return false;
        }
    }
    
    /**
     * Records whether the distinct rewrite has already run on this node; unset reads as false.
     */
    public void setRewriteDistinctTransformationIsApplied(boolean rewriteDistinctTransformation)
    {
        setPropertyValue(PROP_BOOLEAN_REWRITEDISTINCTTRANSFORMATIONAPPLIED, rewriteDistinctTransformation);
    }
    
    public boolean getRewriteDistinctTransformationIsApplied()
    {
        Boolean bool = (Boolean)getPropertyValue(PROP_BOOLEAN_REWRITEDISTINCTTRANSFORMATIONAPPLIED);

        if (bool != null) {
            return bool.booleanValue();
        }
        else {
            return false;
        }
    }
    
    /**
     * Set prefilter.
     * 
     * @param prefilter   The prefilter flag
     */
    public void setPrefilter(boolean prefilter)
    {
        setPropertyValue(PROP_BOOLEAN_PREFILTER, prefilter);
    }

    /**
     * Get prefilter.
     * 
     * @return The prefilter flag
     */
    public boolean getPrefilter()
    {
        // An unset prefilter property reads as false.
        Boolean bool = (Boolean)getPropertyValue(PROP_BOOLEAN_PREFILTER);

        if (bool != null) {
            return bool.booleanValue();
        }
        else {
            return false;
        }
    }
    

    /**
     * Set the rollup aggregate flag.
     * 
     * @param rollupAggregate   The rollupAggregate flag
     */
    public void setRollupAggregateNode(boolean rollupAggregate)
    {
        setPropertyValue(PROP_BOOLEAN_ROLLUP_AGG_NODE, rollupAggregate);
    }

    /**
     * Get the rollup flag.
     * 
     * @return The rollupAggregate flag
     */
    public boolean getRollupAggregateNode()
    {
        // An unset rollup property reads as false.
        Boolean bool = (Boolean)getPropertyValue(PROP_BOOLEAN_ROLLUP_AGG_NODE);

        if (bool != null) {
            return bool.booleanValue();
        }
        else {
            return false;
        }
    }
    
    /**
     * Return true if the node is of the specified category.
     * 
     * @param nodeCategory   The node category.
     * 
     * @return True if of category, false otherwise
     */
    @Override
    public boolean isOfCategory(int nodeCategory)
    {
        // The category check must agree with getType so a node matches its own type code.
        if (nodeCategory == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION) {
            return true;
        }
        else {
            return super.isOfCategory(nodeCategory);
        }
    }
    

    @Override
    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION;
    }
    
    /**
     * Return the formatting string.
     * 
     * @return The formatting string
     */
    @Override
    public String getFormat()
    {
        V5NodeFormatResolver formatResolver = V5NodeFormatResolver.getV5NodeFormatResolver();
        
        // A format string of the form "@n" refers to the nth child, counted from 1; for example
        // "@2" takes the format of child index 1.
        String formatString = formatResolver.resolveFormat(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, getSubType());
        
        if (formatString != null && formatString.startsWith("@")) {
            // A suffix that is not a whole number makes Integer.valueOf throw
            // NumberFormatException.
            int argu = Integer.valueOf(formatString.substring(1)).intValue() - 1;

            IXQEQueryNode child = getChild(argu);
            
            // Only simple-node children carry a format, so any other child yields no format at
            // all.
            if (!(child instanceof V5SimpleNode)) {
                return null;
            }
            
            V5SimpleNode childNode = (V5SimpleNode)child;
            
            formatString = childNode.getFormat();
        }

        return formatString;
    }
    
    /**
     * Get the ForClause
     * 
     * @return The ForClause reference, null if none
     */
    public V5AggregateBreakClause getForClause()
    {
        // Returns null when no child of the break-clause type is present.
        return (V5AggregateBreakClause)(getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE));
    }

    
    /**
     * Set the name.
     * 
     * @param name   The name
     */
    @Deprecated
    public void setName(String name)
    {
        setNativeName(name);
    }
    
    /**
     * Return true if the two nodes contain equal expressions.
     * 
     * @param node                    The node to compare
     * @param compareCalcDefiniton    The compareCalcDefiniton flag
     * @return True if the expressions are equal, false otherwise
     */
    @Override
    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton)
    {        
        // Check if base checks pass
        if (super.isSameExpression(node, compareCalcDefiniton) == false) {
            return false;
        }
        
        // The casts assume the base comparison already rejected nodes that are not aggregate
        // functions.
        if (getPrefilter() != ((V5AggregateFunction)node).getPrefilter())
        {
            return(false);
        }

        if (getDistinct() != ((V5AggregateFunction)node).getDistinct())
        {
            return(false);
        }
        
        // Only user-defined aggregates compare native names; other subtypes are already told apart
        // by subtype.
        if (getSubType() == V5AggregateFunctionSubtype.SUBTYPE_UDF && !nativeNameMatches(node))
        {
            return false;
        }
        
        // When only one side has a target query, it is compared with the query that contains the
        // other node, so an unset target means the enclosing query.
        RQPQuery thisTargetQuery = (RQPQuery)getPropertyValue("targetQuery");
        RQPQuery nodeTargetQuery = (RQPQuery)node.getPropertyValue("targetQuery");
        // Neither node names a target query, so both use their enclosing queries and count as
        // equal here.
        if (thisTargetQuery == null && nodeTargetQuery == null) {
            return true;
        }
        else if (thisTargetQuery == null) {
            return nodeTargetQuery.getName().equals(RQPNode.getRQPQuery(this).getName());
        }
        else if (nodeTargetQuery == null) {
            return thisTargetQuery.getName().equals(RQPNode.getRQPQuery(node).getName());
        }
        
        return(thisTargetQuery.getName().equals(nodeTargetQuery.getName()));                           
    }
    
    private boolean nativeNameMatches(IXQEQueryNode that)
    {
        String nativeNameThis = this.getNativeName();
        String nativeNameThat = ((V5AggregateFunction)that).getNativeName();
        // Covers both names being null as well as the same instance.
        if (nativeNameThis == nativeNameThat)
        {
            return true;
        }
        
        if (nativeNameThis == null || nativeNameThat == null)
        {
            return false;
        }
        
        if (!nativeNameThis.equals(nativeNameThat))
        {
            return false;
        }
        
        return true;
    }

    /**
     * Determines if the ForClause is for the whole report.
     * 
     * @return true if the ForClause is for the whole report false if otherwise
     */
    public boolean isForReport()
    {
        // A break clause with no children means the whole report; with no break clause this
        // returns false.
        IXQEQueryNode forClause = getForClause();
        if (forClause != null)
        {
            return forClause.getNumberChildren() == 0;
        }
        
        return false;
    }
    
    @Override
    @Deprecated
    public String getName() {
        return getNativeName();
    }

    public boolean isDecomposable() {
      // Unlike the other flags, an unset decomposable property reads as true.
      Boolean bool = (Boolean) getPropertyValue(PROP_BOOLEAN_DECOMPOSABLE);
      if (bool != null) {
        return bool.booleanValue();
      } else {
        return true;
      }
    }

    public void setDecomposable(boolean decomposable) {
        setPropertyValue(PROP_BOOLEAN_DECOMPOSABLE, decomposable);
    }

    @Override
    public String getNativeName() {
        // An explicit native name wins; otherwise the name comes from the subtype, which is an
        // empty string for an unknown subtype.
        String name = super.getNativeName();
        if (name != null)
        {
           return name;
        }
        return V5AggregateFunctionSubtype.getName(getSubType());
    }

    @Override
    public void setSubType(int subtype) {
        super.setSubType(subtype);
        // A stored native name is kept only for user-defined aggregates, so that other subtypes
        // report the name that matches their subtype.
        if (subtype != V5AggregateFunctionSubtype.SUBTYPE_UDF)
        {
            this.removeProperty("nativeName");
        }
    }

    public final static String  PROP_AVOID_REWRITING_DISTINCT_AGGREGATE = "avoidRewritingDistinctAggregate";
    public final static String  PROP_DERTERMINANT_KEY_PROJECTIONS = "determinantKeyProjections";
    public final static String  PROP_BOOLEAN_ALL = "all";

    /**
     * Set to avoid rewriting a distinct aggregate.
     */
    public void setAvoidRewritingDistinctAggregate() {
        // This can only set the flag to true; nothing here clears it.
        setPropertyValue(PROP_AVOID_REWRITING_DISTINCT_AGGREGATE, new Boolean(true));
    }
    /**
     * @return True if rewriting a distinct aggregate is to be avoided
     */
    public boolean getAvoidRewritingDistinctAggregate() {
        // An unset value reads as false, so rewriting is allowed by default.
        Boolean value = (Boolean)getPropertyValue(PROP_AVOID_REWRITING_DISTINCT_AGGREGATE);
        if (null != value) {
            return value.booleanValue();
        } else {
            return false;
        }
    }
};
