package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.RelationalOlapDecorationNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5.binding.BindV5MultiPartIdentifierToModel;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ResolveDataItemReferenceAutomaticAggregate;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

/**
 * This is a Xtab applicaton transformation to refine the Automatic and rollup
 * Automatic aggregate type based on its underlying layers. This transformation
 * will be run at the FIRST planning pass.
 * 
 * <ol>
 * <LI>This transformation will change "aggregate" specified as "automatic" or
 * "summarize" into one of "none" "calculated" "total" "average" "count" "min"
 * "max" "median" "variance" "standardDeviation".</LI>
 * <LI>It will change "rollupAggregate" specified as "automatic" or "summarize"
 * into one of "none" "calculated" "total" "average" "count" "min" "max"
 * "median" "variance" "standardDeviation"; when the query uses a bridge, it
 * becomes "calculated".</LI>
 * <LI>It keeps the old "automatic" or "summarize" value in the
 * "orgRollupAggregate" property.</LI>
 * <LI>Need to keep the value of the rollupAggregate when it is "calculated" or
 * "none" specified</LI>
 * <LI>Not calculate the summarized rollupAggregate value in the following case
 * :
 * <ul>
 * <LI>List type XTab or List type reference Xtab.</LI>
 * </ul>
 * </LI>
 * </ol>
 */
public final class RefineAutomaticXtab extends Transformation {
    /**
     * V5 aggregate/summarized attribute for unsupported model value.
     */
    protected static final String[] NONE_V5 = {"none"};

    /**
     * Model aggregate value for unsupported.
     */
    protected static final String[] NONE_MODEL = {"unsupported"};

    /**
     * V5 aggregate/Rollup attribute for Automatic model value.
     */
    protected static final String[] AUTOMATIC_V5 = {"automatic"};
    
    /**
     * Model aggregate value for Automatic.
     */
    protected static final String[] AUTOMATIC_MODEL = {"automatic", "unknown"};
    
    /**
     * V5 aggregate/Rollup attribute for Summarize model value;
     */
    protected static final String[] SUMMARIZE_V5 = {"summarize"};
    
    /**
     * Model aggregate value for summarize.
     */
    protected static final String[] SUMMARIZE_MODEL = new String[0];

    /**
     * V5 aggregate/summarized attribute for Total model value;
     */
    protected static final String[] TOTAL_V5 = {"total"};

    /**
     * Model aggregate value for Total.
     */
    protected static final String[] TOTAL_MODEL = {"sum"};
    
    /**
     * V5 aggregate/summarized attribute for Minimum model value.
     */
    protected static final String[] MIN_V5 = {"minimum"};
    
    /**
     * Model aggregate value for Minimum.
     */
    protected static final String[] MIN_MODEL = {"minimum"};
    
    /**
     * V5 aggregate/summarized attribute for Maximum model value.
     */
    protected static final String[] MAX_V5 = {"maximum"};
    
    /**
     * Model aggregate value for Maximum.
     */
    protected static final String[] MAX_MODEL = {"maximum"};

    /**
     * V5 aggregate/summarized attribute for Average model value;
     */
    protected static final String[] AVG_V5 = {"average"};

    /**
     * Model aggregate value for Average.
     */
    protected static final String[] AVG_MODEL = {"average"};

    /**
     * V5 aggregate/summarized attribute for Count model value;
     */
    protected static final String[] COUNT_V5 = {"count"};

    /**
     * Model aggregate value for Count.
     */
    protected static final String[] COUNT_MODEL = {"count"};

    /**
     * V5 aggregate/summarized attribute for Calculated model value;
     */
    protected static final String[] CALCULATED_V5 = {"calculated", "notApplicable"};
    
    /**
     * Model aggregate value for Calculated.
     */
    protected static final String[] CALCULATED_MODEL = {"calculated", "countNonZero"};
    
    /**
     * V5 aggregate/summarized attribute for CountDistinct model value.
     */
    protected static final String[] COUNTDISTINCT_V5 = {"countDistinct"};
    
    /**
     * Model aggregate value for CountDistinct.
     */
    protected static final String[] COUNTDISTINCT_MODEL = {"countDistinct"};
    
    /**
     * V5 aggregate/summarized attribute for standard deviation model value;
     */
    protected static final String[] STDDEV_V5 = {"standardDeviation"};

    /**
     * Model aggregate value for standard deviation.
     */
    protected static final String[] STDDEV_MODEL = {"standardDeviation"};
    
    /**
     * V5 aggregate/summarized attribute for variance model value;
     */
    protected static final String[] VARIANCE_V5 = {"variance"};

    /**
     * Model aggregate value for variance.
     */
    protected static final String[] VARIANCE_MODEL = {"variance"};
    
    /**
     * V5 aggregate/summarized attribute for median model value;
     */
    protected static final String[] MEDIAN_V5 = {"median"};

    /**
     * Model aggregate value for median.
     */
    protected static final String[] MEDIAN_MODEL = {"median"};

    /**
     * V5 aggregate/Rollup attribute for not app model value;
     */
    protected static final String[] NOTAPP_V5 = {"notApplicable"};

    /**
     * Model aggregate value for not app.
     */
    protected static final String[] NOTAPP_MODEL = new String[0];

    /**
     * Aggregate type.
     */
    public enum AggrTypeEnum 
    {
    	/**
         * None type.
         */
        NONE(NONE_MODEL, NONE_V5, false),
        
        /**
         * AUTOMATIC type.
         */
        AUTOMATIC(AUTOMATIC_MODEL, AUTOMATIC_V5, false),
        
        /**
         * SUMMARIZE type.
         */
        SUMMARIZE(SUMMARIZE_MODEL, SUMMARIZE_V5, false),
        
        /**
         * Total type.
         */
        TOTAL(TOTAL_MODEL, TOTAL_V5, true),
        
        /**
         * Minimum type.
         */
        MIN(MIN_MODEL, MIN_V5, true),
        
        /**
         * Maximum type.
         */
        MAX(MAX_MODEL, MAX_V5, true),
        
        /**
         * Average type.
         */
        AVG(AVG_MODEL, AVG_V5, true),
        
        /**
         * Count type.
         */
        COUNT(COUNT_MODEL, COUNT_V5, true),
        
        /**
         * Calculated type.
         */
        CALCULATED(CALCULATED_MODEL, CALCULATED_V5, false),
        
        /**
         * CountDistinct type.
         */
        COUNTDISTINCT(COUNTDISTINCT_MODEL, COUNTDISTINCT_V5, true),
        
        /**
         * Standard Deviation type.
         */
        STDDEV(STDDEV_MODEL, STDDEV_V5, true),
        
        /** 
         *  Variance type.
         */
        VARIANCE(VARIANCE_V5, VARIANCE_V5, true),
        
        /**
         * Median type.
         */
        MEDIAN(MEDIAN_V5, MEDIAN_V5, true);
        
        private String[] modelAggregateString;
        private String[] v5StringType;
    	private boolean explicitAggr = false;

        /**
         * Construct the enumeration type giving both model and V5 string.
         * 
         * @param modelName name string in the model
         * @param theV5StringType Aggregate/Rollup aggregate name string in the XML
         * @param aggr whether the type is an explicit aggregation
         */
        AggrTypeEnum(String[] modelName, String[] theV5StringType, boolean aggr)
        {
            this.modelAggregateString = modelName;
            this.v5StringType = theV5StringType;
            this.explicitAggr = aggr;
        }
        
        /**
         * Get the enumaration giving the model name string.
         * @param name model string
         * @return corresponding enumeration entry value
         */
        public static AggrTypeEnum valueOfModelString(String name)
        {
            // Scans entries in declaration order, so a string listed under two entries maps to the
            // first; "notApplicable" is in both CALCULATED_V5 and NOTAPP_V5, and NOTAPP is not
            // declared, so only this lookup matters.
            for(AggrTypeEnum e : values())
            {
            	for(String aName : e.modelAggregateString)
            	{
                    if(aName.equals(name))
                    {
                        return e;
                    }
            	}
            }
            // Returns null for a null name or any unlisted string; callers must check before
            // reading explicitAggr or getV5Name.
            return null;
        }
        
        /**
         * Get the enumaration giving the V5 string type.
         * @param name string in the V5 XML
         * @return corresponding enumeration entry value
         */
        public static AggrTypeEnum valueOfV5String(String name)
        {
            for(AggrTypeEnum e : values())
            {
            	for(String aName : e.v5StringType)
            	{
                    if(aName.equals(name))
                    {
                        return e;
                    }
            	}    
            }
            // Returns null for a null or unlisted string, which makes passesNodeCondition reject
            // the item.
            return null;
        }
        
        /**
         * Get V5 string name of the enumeration object.
         * 
         * @return V5 string name in the XML
         */
        public String getV5Name()
        {
            // The first string in the array is the canonical name written back, so CALCULATED is
            // written as "calculated", never "notApplicable".
            return this.v5StringType[0];
        }

        /**
         * Is the V5 string name explicit to indicate an aggregation?
         * The only values for which this is true are min, max, count, etc.
         * None of the other values are true because they are either not an aggregate
         * or they indicate automatic aggregation which cannot be determined by v5 data item until
         * the children are known.
         * @return true if this v5 string name indicates a specific aggregation
         */
        public boolean isExplicit()
    	{
        	// True only for TOTAL, MIN, MAX, AVG, COUNT, COUNTDISTINCT, STDDEV, VARIANCE and
        	// MEDIAN.
        	return explicitAggr;
    	}
    }

    /**
     * Create the Transformation of Refine Automatic in XTab.
     */
    public RefineAutomaticXtab()
    {
        mName     = "Refine the automatic aggregate and rollup aggregate type in Xtab.";
        // Runs only in planning pass 1.
        mPassNumbers = new int[]{1};
        // Applies only to nodes of the type that apply and passesNodeCondition cast to V5DataItem.
        mTypes = new int[]{V5NodeTypeEnum.DATAITEM};
    }

    /**
     * Refine the "Automatic" and "Summarize" values of the data item.
     * {@inheritDoc}
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The cast relies on mTypes restricting this transformation to data item nodes.
        V5DataItem v5DataItem = (V5DataItem)node;
        
        String  aggr     = v5DataItem.getAggregateProperty();
        String  rollUp   = v5DataItem.getRollupAggregateProperty();

        AggrTypeEnum aggrType = AggrTypeEnum.valueOfV5String(aggr);
        AggrTypeEnum rollUpType = AggrTypeEnum.valueOfV5String(rollUp);
        
        // Refine aggregate automatic in the XML;
        if( aggrType == AggrTypeEnum.AUTOMATIC ||
            aggrType == AggrTypeEnum.SUMMARIZE )
        {
    		// Only AUTOMATIC or SUMMARIZE reach here, and determineAggrType can return NONE,
    		// CALCULATED, SUMMARIZE or an explicit type; it never returns null for these inputs,
    		// so getV5Name below does not throw.
    		aggrType = determineAggrType(environment, node.getChild(0), aggrType);
            // An aggregate that resolves to NONE is changed to CALCULATED when the rollup is
            // anything other than NONE or AUTOMATIC, including a null rollupType for an
            // unrecognised string, so a rollup never has to summarize an unaggregated value.
            if (aggrType == AggrTypeEnum.NONE && rollUpType != AggrTypeEnum.NONE && rollUpType != AggrTypeEnum.AUTOMATIC)
            {      	
            	aggrType = AggrTypeEnum.CALCULATED;
            }

        	v5DataItem.setAggregateProperty(aggrType.getV5Name());
        }
        
        // Refine rolloupAggregate Automatic in the XML;
        if( rollUpType == AggrTypeEnum.AUTOMATIC || 
            rollUpType == AggrTypeEnum.SUMMARIZE )
        {
            // remember the original rollupAggregate when it is "Automatic" or "Summarize"
            v5DataItem.setPropertyValue("orgRollupAggregate", rollUp);
            
            // if the query uses a bridge, the rollupAggregate type will be set to be "calculated";
            IXQEQueryNode v5Query = v5DataItem.getAncestorOfType(V5NodeTypeEnum.QUERY);
            // The comparison is by reference with Boolean.TRUE, so a property stored as a
            // separately created Boolean holding true would not count as a bridge here.
            if (v5Query.getPropertyValue("queryUsesBridge") == Boolean.TRUE)
            {
            	rollUpType = AggrTypeEnum.CALCULATED;
            }
            else
            {
                // Uses the aggregate type already refined above, so the rollup derivation sees the
                // concrete aggregate rather than "automatic".
                rollUpType = determineRoolupAggrType(aggrType, rollUpType);
            }
            
            // rollUpType is never null here: it entered as AUTOMATIC or SUMMARIZE and
            // determineRoolupAggrType returns a non-null value for those.
            v5DataItem.setRollupAggregateProperty(rollUpType.getV5Name());
        }
    }

    /**
     * Determine the rollup aggregate type from the aggregate type.
     * @param aggregateAutoType aggregate type
     * @param rollupAggrTypeAutomatic rollup type
     * @return Rollup aggregate type
     */
    public static AggrTypeEnum determineRoolupAggrType(AggrTypeEnum aggregateAutoType, AggrTypeEnum rollupAggrTypeAutomatic)
    {
        // In the rollupAggregate property is explicitly specified, "none" or "calculated", leave as is;
        if (rollupAggrTypeAutomatic.explicitAggr || rollupAggrTypeAutomatic == AggrTypeEnum.NONE || rollupAggrTypeAutomatic == AggrTypeEnum.CALCULATED)
        {
            // Explicit aggregates, NONE and CALCULATED are kept unchanged, so calling this with an
            // already refined rollup returns it as is.
            return rollupAggrTypeAutomatic;
        }

        // if the rollupAggregate == "automatic";
        else if( rollupAggrTypeAutomatic == AggrTypeEnum.AUTOMATIC )
        {
            if( aggregateAutoType == AggrTypeEnum.NONE ||
                aggregateAutoType == AggrTypeEnum.AUTOMATIC )
            {
                // With no aggregation on the item, an automatic rollup also becomes NONE.
                rollupAggrTypeAutomatic = AggrTypeEnum.NONE;
            }
            else if( aggregateAutoType.explicitAggr ||
                     aggregateAutoType == AggrTypeEnum.CALCULATED  )
            {
                // Total, minimum and maximum give the same result when applied again to partial
                // results, so the rollup can reuse the aggregate.
                if ( aggregateAutoType == AggrTypeEnum.TOTAL ||
                        aggregateAutoType == AggrTypeEnum.MIN ||
                        aggregateAutoType == AggrTypeEnum.MAX )
                {
                    // aggregate & rollup are the same;
                    rollupAggrTypeAutomatic = aggregateAutoType;
                }
                else if( aggregateAutoType == AggrTypeEnum.COUNT )
                {
                    // rollup will be "total", but aggregate will be count;
                    rollupAggrTypeAutomatic = AggrTypeEnum.TOTAL;
                }
                else
                {
                    // Average, countDistinct, standard deviation, variance, median and calculated
                    // cannot be rebuilt from partial results, e.g. averages 2 (of 1 row) and 4 (of
                    // 3 rows) average to 3, not 3.5, so they are recomputed.
                    rollupAggrTypeAutomatic = AggrTypeEnum.CALCULATED;
                }  
            }
            else
            {
                // Reached for a SUMMARIZE aggregate.
                rollupAggrTypeAutomatic = AggrTypeEnum.MIN;
            }
        }

        // if the rollupAggregate == "summarize": use an explicit aggregate, otherwise minimum
        else
        {
            // aggregateAutoType must not be null here, otherwise reading explicitAggr throws.
            if (aggregateAutoType.explicitAggr)
            {
                // For "summarize" the explicit aggregate is reused as the rollup even when it does
                // not combine across partial results, unlike the automatic branch.
                rollupAggrTypeAutomatic = aggregateAutoType;
            }
            else
            {
                rollupAggrTypeAutomatic = AggrTypeEnum.MIN;
            }
        }

        return rollupAggrTypeAutomatic;
    }

    /**
     * Given a V5DataItem or Child of a v5dataitem, determine the aggregation.
     * For example, could be called with a v5dataitem or with a v5 identifier. 
     * 
     * @param  environment environment
     * @param node IXQEQueryNode representing either V5DataItem or Child of a V5DataItem
     * @param contextAggrType The aggregation on the existing V5DataItem parent. 
     * @return AggrTypeEnum   automatic data item aggr type, could have none, calculated, summarize or other explicit type
     */
    public static AggrTypeEnum determineAggrType(PlanningEnvironment environment, IXQEQueryNode node, AggrTypeEnum contextAggrType)
    {
        // NONE is the result when the unwrapped node does not have exactly one child.
        AggrTypeEnum rtAggrType = AggrTypeEnum.NONE;

        // If the child of dataItem is a parameter, we need to step down level to get actual expression used for a calculation
        if( node.getType() == V5NodeTypeEnum.EXPRESSION )
        {
            IXQEQueryNode[] children = node.getChildren();
            if( children.length == 1 )
            {
                // A wrapper with a single child is replaced by that child so the real expression
                // is examined.
                node = children[0];
            }
            else
            {
                return rtAggrType;
            }
        }
        
        // with Automatic, determine the type first;
        if( contextAggrType == AggrTypeEnum.AUTOMATIC)
        {
        	// Passing a null parent marks the node as top level, so model-driven lookups below may
        	// answer SUMMARIZE rather than CALCULATED.
        	contextAggrType = determineDefaultExpressionAggregation(environment, node, null);
        	if (contextAggrType != AggrTypeEnum.SUMMARIZE)
        	{
        		// Any answer other than SUMMARIZE, including NONE, is final; SUMMARIZE falls
        		// through to be resolved into a concrete aggregate.
        		return contextAggrType;
        	}
        }

        // when the aggregate property in XML is Summarize
        if( contextAggrType == AggrTypeEnum.SUMMARIZE )
        {
            rtAggrType = resolveSummarized(environment, node);
        }
        else if( contextAggrType == AggrTypeEnum.CALCULATED )
        {
            if(node.getType() != V5NodeTypeEnum.DATAITEM &&
               node.getNumberChildren() > 0 )
            {
                // A non-data-item node with children keeps CALCULATED.
                rtAggrType = contextAggrType;
            }
            else
            {
                // leaf node type;
                rtAggrType = determineExpressionLeafAggregation(environment, node, null);
                if(rtAggrType == AggrTypeEnum.NONE)
                {
                    // A leaf with no aggregation under a calculated context falls back to MIN.
                    rtAggrType = AggrTypeEnum.MIN;
                }
            }
        }
        else
        {
            // Explicit types, NONE and a null type pass through unchanged.
            rtAggrType = contextAggrType;
        }

        return rtAggrType;
    }

    /**
     * Given a V5DataItem without a parent aggregation, accumulate the children aggregations
     * @param  environment environment
     * @param node IXQEQueryNode
     * @param contextParent parent of node
     * @return AggrTypeEnum
     */
    protected static AggrTypeEnum determineDefaultExpressionAggregation(
    		PlanningEnvironment environment, IXQEQueryNode node, IXQEQueryNode contextParent
    )
    {
    	AggrTypeEnum rtAggrType = AggrTypeEnum.NONE;

        if (node.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION))
        {
            // Nodes in this category are always treated as calculated, without looking at their
            // children.
            return AggrTypeEnum.CALCULATED;
        }

        // node at leaf
        if (node.getType() == V5NodeTypeEnum.DATAITEM || node.getNumberChildren() == 0)
        {
            // Data items are treated as leaves even when they have children, because their own
            // aggregate settings are examined instead.
            return determineExpressionLeafAggregation(environment, node, contextParent);
        }

        IXQEQueryNode[] children = node.getChildren();

        for (int iChild = 0; iChild < children.length; iChild++)
        {
            // The current node is passed as the parent, so model items inside an expression
            // resolve to CALCULATED rather than SUMMARIZE.
            AggrTypeEnum childAggrType = determineDefaultExpressionAggregation(environment, children[iChild], node);

            if(childAggrType == AggrTypeEnum.CALCULATED)
            {
                // Any calculated child makes the whole expression calculated and stops the scan of
                // later children.
                return AggrTypeEnum.CALCULATED;
            }

            // a child resolving to summarize or an explicit aggregate makes the node summarize
            if(childAggrType == AggrTypeEnum.SUMMARIZE ||
               (childAggrType != null && childAggrType.explicitAggr))
            {
            	// For these two node types only the first operand is treated as calculated; a
            	// summarized later child yields SUMMARIZE, but the last qualifying child decides
            	// the result.
            	if(node.getType() == V5ExpNodeTypeEnum.V5_EXP_IF_EXP || node.getType() == V5ExpNodeTypeEnum.V5_EXP_CASE_EXP)
            	{
                    // the first child of these node types is calculated
                    if(iChild == 0)
                    {
                        rtAggrType = AggrTypeEnum.CALCULATED;
                    }
                    else
                    {
                        rtAggrType = AggrTypeEnum.SUMMARIZE;
                    }
                }
                else
                {
                    // all operands subject to aggregate/summarize, set to Summarize
                    rtAggrType = AggrTypeEnum.SUMMARIZE;
                }
            }
        }

        // NONE when no child is aggregated, e.g. an expression of constants.
        return rtAggrType;
    }

    /**
     * Resolve the default expression summarized aggregate type.
     * 
     * @param node IXQEQueryNode
     * @return AggrTypeEnum aggregation type
     */
    protected static AggrTypeEnum determineExpressionLeafAggregation(
    		PlanningEnvironment environment, IXQEQueryNode node, IXQEQueryNode contextParentExprNode 
    )
    {
        AggrTypeEnum rtAggrType = AggrTypeEnum.NONE;

        if( node.getType() == LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION )
        {
        	// Only wrap type 0 yields CALCULATED; a null or any other wrap type gives NONE.
        	Integer tp = ((RelationalOlapDecorationNode)node).getWrapType();
        	if(tp != null)
        	{
        		int iTp = tp.intValue();
        		if(iTp == 0)
        		{
        			rtAggrType = AggrTypeEnum.CALCULATED;
        		}
        	}
            return rtAggrType;
        }
        
        // Case: is a V5 dataitem;
        if( node.getType() == V5NodeTypeEnum.DATAITEM )
        {        
            // The presence of "orgDefined" marks the item as a query reference, which changes how
            // a calculated result is reported below.
            boolean bQueryRef = node.getPropertyValue("orgDefined") != null;
            return  determineDataItemExpressionAggregation(environment, node, contextParentExprNode, bQueryRef);
        }
        
        // only handle these types of a V5 Identifier
        if(!node.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER) )
        {
            return AggrTypeEnum.NONE;
        }

        if(node.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER))
        {
        	// Bound model identifiers are resolved from model metadata rather than by node type.
        	return determineModelDrivenAggregation(environment, (V5BoundModelIdentifier)node, contextParentExprNode);
        }

        // read model information for simple reference item
        switch(node.getType())
        {            
            // IDENTIFIER types(leaf)
        	case V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE:
            {
                // if references to a data item:(if not call before, we can't detect its summarization type before loop to its model level)
        		V5BoundDataItemReference dataItemRef = (V5BoundDataItemReference) node;
        		V5DataItem v5DataItem = dataItemRef.getRefDataItem();
                // The referenced data item is resolved through its own aggregate setting, carrying
                // the reference's query-ref flag.
                rtAggrType = determineDataItemExpressionAggregation(environment, v5DataItem, contextParentExprNode, dataItemRef.isQueryRefItem());
            }
            break;
           
        	case V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE:
            {
                V5BoundQueryItemReference queryItemRef = (V5BoundQueryItemReference) node;
                V5DataItem v5DataItem = queryItemRef.getRefDataItem();
                // A missing referenced item or one with other than one child leaves the result
                // NONE.
                if(v5DataItem != null && v5DataItem.getNumberChildren() == 1)
                {
                    // If there is only one child then we can use its aggregation.
                    String     aggr     = v5DataItem.getAggregateProperty();
                    AggrTypeEnum aggrType = AggrTypeEnum.valueOfV5String(aggr);

                    // aggrType may be null for an unrecognised aggregate string; determineAggrType
                    // then returns it unchanged.
                    rtAggrType = determineAggrType(environment, v5DataItem.getChild(0), aggrType);
                }
            }
            break;

            // Scalar types(leaf) handled as calculated
        	case V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBERSET_REFERENCE:
            {
                // Scalar leaves are treated as calculated.
                rtAggrType = AggrTypeEnum.CALCULATED;
            }
            break;

            default:
                break;
        }
        
        return rtAggrType;
    }

    /**
     * Process the data item.
     * 
     * @param node IXQEQueryNode references to a data item
     * @return AggrTypeEnum
     */
    private static AggrTypeEnum determineDataItemExpressionAggregation(PlanningEnvironment environment,
                                                                       IXQEQueryNode node,
                                                                       IXQEQueryNode contextParentExprNode,
                                                                       boolean bQueryRef)
    {
        AggrTypeEnum rtAggrType = AggrTypeEnum.NONE;
        
        // only handled when the data item has exactly one child
        V5DataItem v5DataItem = (V5DataItem) node;
       
       // Items with zero or several children resolve to NONE.
       if( v5DataItem.getNumberChildren() != 1 )
        {
            return rtAggrType;
        }
        
        String     aggr     = v5DataItem.getAggregateProperty();
        AggrTypeEnum aggrType = AggrTypeEnum.valueOfV5String(aggr);
        
        rtAggrType = determineAggrType(environment, v5DataItem.getChild(0), aggrType);

        if( bQueryRef )
        {
            if( rtAggrType == AggrTypeEnum.CALCULATED)
            {
                // For a query reference a calculated result is replaced by the aggregate implied
                // by the data item's data type.
                rtAggrType = determineDatatypeDrivenAggregation(v5DataItem);
            }
        }
        else
        {
            if( rtAggrType != AggrTypeEnum.NONE )
            {
                // For a plain data item reference any aggregated result becomes CALCULATED, since
                // the referenced item already aggregates.
                rtAggrType = AggrTypeEnum.CALCULATED;
            }
        }

        return rtAggrType;
    }

    /**
     * Resolve the default model aggregate type.
     * 
     * @param environment Planning Environment
     * @param node IXQEQueryNode model level node, referenced in the XML
     * @return AggrTypeEnum
     */
    public static AggrTypeEnum resolveSummarized(PlanningEnvironment environment, IXQEQueryNode node)
    {
        // SUMMARIZE is not explicit, so without a model lookup the data type decides the
        // aggregate.
        AggrTypeEnum rtAggrType = AggrTypeEnum.SUMMARIZE; // default value if model lookup attempted
        
        if( node.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER )
        {
            rtAggrType = determineModelDrivenAggregation(environment, (V5BoundModelIdentifier)node, null);
        }

        if(!rtAggrType.explicitAggr)
        {
            // Any non-explicit model result, such as SUMMARIZE or CALCULATED, is replaced by a
            // data-type aggregate, so this method always returns an explicit type.
            rtAggrType = determineDatatypeDrivenAggregation(node);
        }

        return rtAggrType;
    } 
    
    // handled differently based on measure, model
    public static AggrTypeEnum determineModelDrivenAggregation(PlanningEnvironment environment, V5BoundModelIdentifier node, IXQEQueryNode contextParentExprNode)
    {
    	AggrTypeEnum rtAggrType = AggrTypeEnum.NONE;
    	
        // using the model level aggregate property;
        if( node.isQueryItem() )
        {
            IQueryItem queryItem = (IQueryItem)node.getMetadata();
            if( queryItem.isFact() )
            {
                String aggr = queryItem.getRegularAggregate();
                // The model string is tried against model names first and then against V5 names.
                AggrTypeEnum aggrType = AggrTypeEnum.valueOfModelString(aggr);
                if(aggrType == null)
                {
                	aggrType = AggrTypeEnum.valueOfV5String(aggr);
                }
                if(aggrType == null)
                {
                    // An unrecognised model aggregate, including null, falls back to MIN.
                    aggrType = AggrTypeEnum.MIN; // default for QueryItems.  If unsupported, etc.. take min
                }
                else if(aggrType == AggrTypeEnum.AUTOMATIC)
                {
                    String itemExprStr = queryItem.getExpression();
                    if(itemExprStr != null && itemExprStr.length() > 0)
                    {
                        // The item's own expression is parsed and bound so its aggregate can be
                        // derived from its parts.
                        IXQEQueryNode itemExpr = RQPUtilities.createV5ValueExpressionMetadata(itemExprStr, environment, node, queryItem);
                        itemExpr = bindV5MultiPartIdentifierToModel(environment, itemExpr);
                        aggrType = determineAggrType(environment, itemExpr, aggrType);
                        // The temporary expression tree is detached after use so it does not
                        // remain attached to the query.
                        itemExpr.detach();
                    }
                }
                else if(aggrType == AggrTypeEnum.CALCULATED ||
                        aggrType == AggrTypeEnum.SUMMARIZE
                        )
                {
                    aggrType = determineDatatypeDrivenAggregation(node);
                }

                if(aggrType == AggrTypeEnum.NONE ||
                	aggrType == AggrTypeEnum.AUTOMATIC)
                {
                 	// A notice is added only when the model value was literally "unsupported".
                 	if ("unsupported".equals(aggr)) {
                		ResolveDataItemReferenceAutomaticAggregate.addNagIfFactItemIsUnsupported(environment, node);
                	}
                	// Fact query items with no usable aggregate fall back to MIN.
                	rtAggrType = AggrTypeEnum.MIN;
                }
                else
                {
                	rtAggrType = aggrType;
                }
                
                // Only reached by a non-explicit type such as CALCULATED; the parent context
                // decides between CALCULATED and SUMMARIZE.
                if(!rtAggrType.explicitAggr)
                {
                	// if there is a parent expression Use CALCULATED ELSE SUMMARIZE
                	if(contextParentExprNode != null)
                	{
                		rtAggrType = AggrTypeEnum.CALCULATED;
                	}
                	else
                	{
                		rtAggrType = AggrTypeEnum.SUMMARIZE; 
                	}
                }
            }
        }
        else if( node.isMeasure() )
        {
        	IMeasure measure = (IMeasure)node.getMetadata();

            AggregateTypeEnum  aggrTp = measure.getRegularAggregate();      
            String aggr = aggrTp.getModelName();

            AggrTypeEnum aggrType = AggrTypeEnum.valueOfModelString(aggr);
            
            IAggregateRule[] aggregateRules = measure.getAggregateRules();
            // a measure with aggregate rules is treated as calculated
            if(aggrType == null || aggregateRules.length > 0)
            {
                  // A measure with aggregate rules, or with an unrecognised aggregate, is treated
                  // as calculated.
                  aggrType = AggrTypeEnum.CALCULATED;
            }
            else if(aggrType == AggrTypeEnum.NONE)
            {
            	// A measure with no aggregate falls back to MIN, unlike the later NONE check which
            	// gives SUMMARIZE.
            	aggrType = AggrTypeEnum.MIN;            	
            }
            else if(aggrType == AggrTypeEnum.AUTOMATIC)
            {                
                String itemExprStr = (String)measure.getProperty("expression");        
                if(itemExprStr != null && itemExprStr.length() > 0)
                {
                    IXQEQueryNode itemExpr = RQPUtilities.createV5ValueExpressionMetadata(itemExprStr, environment, node, DMRUtilities.getWrapped(measure));
                    itemExpr = bindV5MultiPartIdentifierToModel(environment, itemExpr);
                    aggrType = determineAggrType(environment, itemExpr, aggrType);
                    itemExpr.detach();
                }
            }
            
            if(aggrType == AggrTypeEnum.NONE ||
               aggrType == AggrTypeEnum.AUTOMATIC)
            {
                // An expression that still resolves to NONE or AUTOMATIC is left to be summarized.
                rtAggrType = AggrTypeEnum.SUMMARIZE;
            }
            else
            {
            	rtAggrType = aggrType;
            }
            
            if(!rtAggrType.explicitAggr)
            { 
            	// if there is a parent expression Use CALCULATED ELSE SUMMARIZE
            	if(contextParentExprNode != null)
            	{
            		rtAggrType = AggrTypeEnum.CALCULATED;
            	}
            	else
            	{        
            		rtAggrType = AggrTypeEnum.SUMMARIZE;
            	}
            }
        }
        else if(node.isCalculation() )
        {
        	ICalculation calculation = (ICalculation)node.getMetadata();

            if( calculation.isFact() )
            {
                // valueOfModelString may return null here; the next check replaces null with
                // CALCULATED before explicitAggr is read.
                rtAggrType = AggrTypeEnum.valueOfModelString(calculation.getRegularAggregate());
                if(rtAggrType == null ||
                   rtAggrType == AggrTypeEnum.NONE ||
                   rtAggrType == AggrTypeEnum.AUTOMATIC )
                {
                    rtAggrType = AggrTypeEnum.CALCULATED;
                }
                // Calculations that are not facts keep the initial NONE.
                if(!rtAggrType.explicitAggr)
                {
                	// if there is a parent expression Use CALCULATED ELSE SUMMARIZE
                	if(contextParentExprNode != null)
                	{                		
                		rtAggrType = AggrTypeEnum.CALCULATED;
                	}
                	else
                	{
                		rtAggrType = AggrTypeEnum.SUMMARIZE;
                	}
                }
           }
        }
       
        return rtAggrType;
    }
    
    /**
     * Bind V5MultiPartIdentifier To Model nodes.
     * 
     * @param environment Planning Evironment
     * @param node Query Node (tree)
     * @return new root node
     */
    public static IXQEQueryNode bindV5MultiPartIdentifierToModel(PlanningEnvironment environment, IXQEQueryNode node)
    {
    	if(node.getType() == V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER)
    	{
    		// A lone identifier is replaced by its bound node so the caller receives the new root.
    		V5BoundModelIdentifier boundNode = BindV5MultiPartIdentifierToModel.bindV5MultiPartIdentifierToModel(environment, (V5MultiPartIdentifier)node);
            // if it could not be bound, then we may end up with none or a wrong expression
            if( boundNode != null )
            {
                return boundNode;
            }

            // When binding fails, the unbound identifier is returned and later lookups may resolve
            // to NONE.
            return node;

    	}
    	
        // For a larger tree each identifier is bound in place and the original root is returned.
        IXQEQueryNode[] identifiers = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, false);
        for(IXQEQueryNode identifier : identifiers)
        {
            BindV5MultiPartIdentifierToModel.bindV5MultiPartIdentifierToModel(environment, (V5MultiPartIdentifier)identifier);
        }

        return node;
    }
  
    /**
     * Get datatype driven aggregate enumeration.
     * 
     * @param  node IXQEQueryNode
     * @return AggrTypeEnum
     */
    protected static AggrTypeEnum determineDatatypeDrivenAggregation(IXQEQueryNode node)
    {
        // If there is no data type to examine, return count.
        AggrTypeEnum rt = AggrTypeEnum.COUNT;

        // Check if there is a data type;
        if( node.isOfCategory( V5ExpNodeTypeEnum.V5_SIMPLE_NODE )  || node.getType() == V5NodeTypeEnum.DATAITEM  )
        {
            IDataType dt = null;
            if( node.getType() == V5NodeTypeEnum.DATAITEM )
            {
            	dt = ((V5DataItem)node).getDataType();
            }
            else
            {
            	dt = ((V5SimpleNode)node).getDataType();
            }
            // A missing data type also gives COUNT.
            if (dt == null)
            {
                return rt;
            }
            
            // Numeric and interval values are summed; date and time values take the latest value.
            if(dt.isNumeric() || dt.isInterval())
            {
                // TOTAL for integer, numeric, etc.
                rt = AggrTypeEnum.TOTAL;
            }
            else if(dt.isDate() || dt.isTime() || dt.isTimestamp())
            { 
                // MAX for date and time types
                rt = AggrTypeEnum.MAX;
            }
        }

        return rt;
    }

    /** To determine whether the transformation can be applied to the
     *  tree rooted at given node.
     * {@inheritDoc}
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {       
        XQETrace trace = environment.getTrace();

        V5DataItem v5DataItem = (V5DataItem)node;
        
        String  aggr      = v5DataItem.getAggregateProperty();
        String  rollUp    = v5DataItem.getRollupAggregateProperty();
        
        boolean status = false;

        AggrTypeEnum aggrType = AggrTypeEnum.valueOfV5String(aggr);

        if( aggrType != null )
        {
            // run if aggregate or rollup aggregate is Summarize or Automatic;
            AggrTypeEnum rollUpType = AggrTypeEnum.valueOfV5String(rollUp);
            if( rollUpType != null && (  rollUpType == AggrTypeEnum.AUTOMATIC  ||
                                     rollUpType == AggrTypeEnum.SUMMARIZE   ||
                                     aggrType == AggrTypeEnum.AUTOMATIC  ||
                                     aggrType == AggrTypeEnum.SUMMARIZE))
            {
                // Only items with exactly one child are refined, matching the getChild(0) calls in
                // apply.
                if(v5DataItem.getNumberChildren() == 1)
                {
                    // run only when the result definition of the query is NOT a list;
                    IXQEQueryNode parent = v5DataItem.getAncestorOfType(V5NodeTypeEnum.SELECTION);
                    if( parent != null )
                    {
                        parent = parent.getParent();
                        // The item must sit in a query whose parent is the node type searched for
                        // result definitions, otherwise the condition fails.
                        if( parent.getType() == V5NodeTypeEnum.QUERY )
                        {
                            String queryName = ((V5Query)parent).getV5QueryName();
                            parent = parent.getParent();
                            if( parent.getType() == V5NodeTypeEnum.QUERYSET )
                            {
                                V5QueryResultDefinition v5QRD    = null;
                                IXQEQueryNode[]         qrds     = parent.getChildrenOfType( V5NodeTypeEnum.QUERYRESULTDEFINITION );
                                if( qrds.length > 0 )
                                {
                                    for( IXQEQueryNode qrdNode : qrds )
                                    {
                                        V5QueryResultDefinition qrd = (V5QueryResultDefinition)qrdNode;
                                        // The result definition is matched to the query by name;
                                        // the first match wins.
                                        if( queryName.equals(qrd.getRefQueryProperty()) )
                                        {
                                            v5QRD = (V5QueryResultDefinition)qrdNode;
                                            break;
                                        }
                                    }
                                }
                                else 
                                {
                                    // Without direct result definitions, the dataset referring to
                                    // this query is searched instead.
                                    IXQEQueryNode[] rsapis = parent.getChildrenOfType(RSAPINodeTypeEnum.DATASET);
                                    for( IXQEQueryNode aNode : rsapis )
                                    {
                                        RSAPIDataset rsapiDataset = (RSAPIDataset)aNode;
                                        if(queryName.equals(rsapiDataset.getRefQueryName()))
                                        {    
                                            qrds = rsapiDataset.getDescendantsOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION, false);
                                            // A dataset with zero or several result definitions is
                                            // treated as not found.
                                            if( qrds.length == 1 )
                                            {
                                                v5QRD = (V5QueryResultDefinition)qrds[0];
                                            }
                                            break;
                                        }
                                    }                                    
                                }

                                // When no result definition is found the item is not refined.
                                if( v5QRD != null )
                                {
                                    //run if not list;
                                    status = !(v5QRD.isList());
                                }
                            }
                        }
                    }
                }
            }
        }

        if( status )
        {
            // Refinement runs only for non-list (crosstab) results.
            traceNodeCondition( status, "need to refine automatic in XTab.", trace );
        }
        else
        {
            traceNodeCondition( status, "no automatic.", trace );
        }
      
        return status;
    }
}
