/*
 * Wraps an expression node bound to a model metadata object and answers questions about that
 * object: its hierarchy, level and query subject, whether it is a measure, query item, calculation
 * or fact, and its regular aggregate and expression text. Almost every method reads getMetadata(),
 * switches on its MetadataType and casts to the matching interface, so the object type decides
 * which branch runs. Node state lives in the inherited property map through get/setPropertyValue:
 * an explicit identifier, the unwound and valid flags, and a resolved query subject name.
 * isSameExpression unwraps RQP data item references and data items before comparing, and capture
 * accepts only an element with no attributes and no child elements.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5Exp_new2.binding.V5NameBinding;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IFilter;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamedSet;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQueryItemOfLevel;
import com.norbevia.xqe.metadata.IQueryItemOfQuerySubject;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * This could be an (reference to) IMember, IQueryItem, ILevel, IHierarchy or IDimension.
 *
 */
public class V5BoundModelIdentifier extends V5BoundToMetadata
{
	public static final String NODE_TYPE_NAME = "V5BoundModelIdentifier";
    /**
     * Keys into the node's property map; the unwound and valid flags are only ever set to TRUE
     * here, so an absent key reads as false.
     */
    private static final String PROP_IS_UNWOUND = "isUnwound";
    private static final String PROP_IS_VALID = "isValid";
    public static final String PROP_IS_DMR_MEMBER_SORT_APPLIED = "isDMRMemberSortApplied";
    /**
     * <p>Property key for the resolved query subject name</p>
     */
    public static final String PROP_RESOLVED_QS_NAME = "resolvedQSName";
    /**
     * Get the hierarchy for current V5ModelIdentifier.
     * @return the iHierarchy object.  Returns null if no Hierachy
     */
    public IHierarchy getHierarchy(){
    	IMetadata metadataObj = this.getMetadata();
    	// Delegates to the static resolver, so unbound metadata gives a null hierarchy rather than
    	// an exception.
    	return getHierarchyFromIMetadata(metadataObj);
    }

    /**
     * Resolves a level from a LEVEL itself, from a MEMBER's level, or from a QUERY_ITEM only when
     * it is a level query item; null input and every other object type give null.
     */
    static public ILevel getLevelFromIMetadata(IMetadata metadataObj) {
        ILevel level = null;
        if(metadataObj != null){
        	switch(metadataObj.getObjectType()){
                case LEVEL:         level = (ILevel) metadataObj; break;
                case MEMBER:        level = ((IMember) metadataObj).getLevel(); break;
                case QUERY_ITEM:
                    if (metadataObj instanceof IQueryItemOfLevel) {
                        // The object is cast to IProperty, not IQueryItemOfLevel, so a level query
                        // item is expected to implement IProperty as well.
                        level = ((IProperty)metadataObj).getLevel();
                    }
                    break;
        	}
        }
        return level;
    }
    
    /**
     * Object types not listed in the switch, and null input, leave the result null.
     */
    static public IHierarchy getHierarchyFromIMetadata(IMetadata metadataObj) {
        IHierarchy hierarchy = null;
        if(metadataObj != null) {
          MetadataType objectType = metadataObj.getObjectType();
          switch (objectType){
          case DIMENSION:
            // Only return the Dimension's Hierachy if it's a Measures Dimension.
            if(((IDimension)metadataObj).isMeasuresDimension()){
              hierarchy = ((IDimension)metadataObj).getDefaultHierarchy();
            }
            break;
          case HIERARCHY:
            hierarchy = (IHierarchy)metadataObj;
            break;
          // A member with no level yields no hierarchy.
          case MEMBER:
            ILevel level = ((IMember)metadataObj).getLevel();
            if(level != null){
              hierarchy = level.getHierarchy();
            }
            break;
          case LEVEL:
            hierarchy = ((ILevel)metadataObj).getHierarchy();
            break;
          case QUERY_ITEM:
            // IProperty is tested before IQueryItemOfQuerySubject, so an object implementing both
            // takes the property's hierarchy.
            if (metadataObj instanceof IProperty) {
              // Return the Hierarchy for this Attribute
              hierarchy = ((IProperty)metadataObj).getHierarchy();
            } else if (metadataObj instanceof IQueryItemOfQuerySubject) {
            	IQueryItemOfQuerySubject qos = (IQueryItemOfQuerySubject) metadataObj;
            	hierarchy = qos.getHierarchy();
            }
            break;
          case CALCULATION:
            // Only a calc type exactly equal to "namedSet" is treated as a set; the calculation is
            // then cast to INamedSet, so such calculations must implement that interface too.
            String calcType = ((ICalculation) metadataObj).getCalcType();
            if (calcType.equals("namedSet")) {
              hierarchy = ((INamedSet) metadataObj).getHierarchy();
            }
            
            break;
          case NAMED_SET:
            hierarchy = ((INamedSet)metadataObj).getHierarchy();
            break;
          }
        }
        return hierarchy;
    }
    
    /**
     * @return datatype for the node
     */
    @Override
	public IDataType getDataType()
    {
        // Requires bound metadata; unlike most methods here it does not check for null.
        return getMetadata().getDataType();
    }    
    
	public boolean isOfCategory(int category)
	{
		// Matches its own category first, then defers to the superclass so the node also answers
		// true for every ancestor category.
		if(category==V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
			return true;
		return super.isOfCategory(category);
	}
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER;
	}

	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}

    /**
     *  Determine if idenifier represents a Measure
     *
     * @return TRUE if the IModelIdentifier represents a Measure
     */
    public boolean isMeasure()
    {
        IMetadata mdObject = getMetadata();

        if (null != mdObject)
        {
            // Only a MEMBER counts; an IMeasure whose object type is anything else makes this
            // method return false.
            if (mdObject.getObjectType() == MetadataType.MEMBER)
            {
                return((IMember) mdObject).isMeasure();               
            }
        }

        return false;
    }

    public boolean isQueryItem()
    {
    	IMetadata md = getMetadata();
    	if(null != md)
    		return md.getObjectType() == MetadataType.QUERY_ITEM;
    	else
    		return false;
    }
        
    /**
     * MDX HierarchyInfo
     *
     * @return MDXHierInfo
     */
    public MDXHierInfo getHierarchyInfo()
    {
        // Always returns a fresh info object, empty when no hierarchy resolves, so callers never
        // see null.
        MDXHierInfo hierInfo = new MDXHierInfo();
        IHierarchy hierarchy = getHierarchy();

        if(hierarchy != null){
            hierInfo.appendProjectedHierarchy(hierarchy);
        }
        return hierInfo;
    }
    /**
     * @param node
     * @return true if two nodes are same.
     */
    @Override
    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton)
    {
        boolean status = false;
        // Same node type: identical metadata objects match at once; otherwise both identifiers
        // must be non-null and equal and the metadata must be equal. Null metadata on either side,
        // or differing identifiers, gives false even if the metadata objects are equal.
        if (getType() == node.getType())
        {
            V5BoundModelIdentifier other = (V5BoundModelIdentifier)node;
             
            IMetadata mdThis = getMetadata();
            IMetadata mdOther = other.getMetadata();

            if(mdThis != null && mdOther != null){
                if(mdThis == mdOther){
                    return true;
                }
                // getIdentifier falls back to the metadata's V5 unique name, so a node without an
                // explicit identifier can still match one that has one.
                String idThis = getIdentifier();
                String idOther = other.getIdentifier();
                if(idThis != null && idOther != null)
                {
                    if(idThis.equals(idOther))
                    {
                        return mdThis.equals(mdOther);
                    }
                }
            }
        } 
        else if (node.getType() == RQPNodeTypeEnum.RQPDATAITEMREF)
        {
        	// data item reference: compare against the referenced item
        	IXQEQueryNode target = ((RQPDataItemRef)node).getReferencedItem();
        	// Recursion unwraps layers one at a time, for example a reference to a data item leads
        	// to the data item, then to its expression, which is compared as a node.
        	if(target != null)
        		return this.isSameExpression(target, compareCalcDefiniton);
        } 
        else if (node.getType() == RQPNodeTypeEnum.RQPDATAITEM)
        {
        	// data item: compare against its expression
        	IXQEQueryNode expression = ((RQPDataItem)node).getExpression();
        	if(expression != null)
        		return this.isSameExpression(expression, compareCalcDefiniton);
		}
        // status is never reassigned, so every unmatched path returns false.
        return status;
    }
    
    public IQuerySubject getQuerySubject()
    {
    	IMetadata metadataObj = this.getMetadata();
    	if (null == metadataObj) return null;
    	
        return getQuerySubject(metadataObj);
    }
    /**
     * QUERY_ITEM objects give their query subject and any IMeasure gives its own; everything else
     * gives null. The argument must be non-null.
     */
    static public IQuerySubject getQuerySubject(IMetadata metadataObj){
    	if(metadataObj.getObjectType() == MetadataType.QUERY_ITEM)
        	{
            IQueryItem qi = (IQueryItem)metadataObj;
            return qi.getQuerySubject();
    	}
        if (metadataObj instanceof IMeasure)
        {
        	IMeasure measure = (IMeasure) metadataObj;
            return measure.getQuerySubject();
        }
        return null;  	
    }
    
    /**
     * check if Identifier maps to a Norbevia Calculated Datitem
     * @return true if Identifier maps to a Norbevia Calculated Datitem
     */
    public boolean isCalculation() {
    	IMetadata mdObj = this.getMetadata();
    	if (null == mdObj) return false;
    	
    	return mdObj.getObjectType()==MetadataType.CALCULATION;
    }
    
    
    /** 
     * check if the identifier resolves to a QueryItem
     * with a defined regularAggregate
     * @return true if the identifier is resolvable to a QueryItem with 
     * a defined regularAggregate or false otherwise 
     */
     public boolean isQueryItemWithDefinedRegularAggregate() {
    
     // The cast holds because isQueryItem has just confirmed a non-null QUERY_ITEM; whether the
     // aggregate counts as defined is left to V5AggregateEnum.
     if(isQueryItem()) {
    	IQueryItem queryItem = (IQueryItem)getMetadata();
        if(V5AggregateEnum.isDefinedRegularAggregate(queryItem.getRegularAggregate())) {
	    return true;	     	
          }
      }
    	return false;
     }

    /** 
     * returns true if the identifier resolves to a Fact QueryItem
     * with a standard regularAggregate.
     * @return true if this is a Fact QueryItem with a standard aggregate.
     */
     public boolean isFactQueryItemWithStandardRegularAggregate() {
    
     if(isQueryItem()) {
    	IQueryItem queryItem = (IQueryItem)getMetadata();
        // Both conditions are needed: a fact query item with a non-standard aggregate returns
        // false.
        if(queryItem.isFact() && 
           V5AggregateEnum.isStandardAggregate(queryItem.getRegularAggregate())) {
	    return true;	     	
          }
      }
    	return false;
     }
     
    /** 
     * returns true if the identifier resolves to a Fact QueryItem
     * with a regularAggregate of automatic or calculated.
     * @return true if this is a Fact QueryItem with a regularAggregate of automatic or calculated.
     */
     public boolean isFactQueryItemWithAutomaticOrCalculatedRegularAggregate() {
    
     if(isQueryItem()) {
    	IQueryItem queryItem = (IQueryItem)getMetadata();
        // Strings are matched exactly and case-sensitively, so "Automatic" would not count.
        if(queryItem.isFact() && 
           ("automatic".equals(queryItem.getRegularAggregate()) ||
            "calculated".equals(queryItem.getRegularAggregate())) ) {
	    return true;	     	
          }
      }
    	return false;
     }


     /**
      * Returns true only for a fact query item whose regular aggregate is "calculated" and whose
      * built value expression contains a user-defined aggregate; each earlier guard short-circuits
      * to false.
      */
     public boolean isFactQueryItemUsingAggregateUDF(PlanningEnvironment env) {
         if (!isQueryItem())
            return false;

         IQueryItem queryItem = (IQueryItem) getMetadata();
         if (!queryItem.isFact())
            return false;

         // This check passes only for a "calculated" regular aggregate. Any other string
         // returns false here.
         if (!"calculated".equals(queryItem.getRegularAggregate()))
            return false;

         // The value expression is built from the metadata through RQPUtilities using the planning
         // environment; a null result means there is nothing to scan.
         IXQEQueryNode exp = getV5ValueExpression(env);
         if (exp == null)
            return false;

         if (hasUdfAggregate(exp))
            return true;

         return false;
      }

      /**
       * Scans every summary function ExpressionAnalyzer finds and returns true at the first UDF
       * subtype; an empty array gives false. Each entry is cast to V5ValueSummaryFunction, so the
       * analyzer is expected to return only that node type.
       */
      public static boolean hasUdfAggregate(IXQEQueryNode exp) {
         IXQEQueryNode[] aggs = ExpressionAnalyzer.getSummaryFunctions(exp);
         for (IXQEQueryNode agg : aggs) {
            V5ValueSummaryFunction sf = (V5ValueSummaryFunction) agg;
            // sub type of a user-defined aggregate function
            if (sf.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_UDF)
               return true;
         }

         return false;
      }


    /** 
     * check if the identifier resolves to a Calculation
     * with a defined regularAggregate
     * @return true if the identifier is resolvable to a Calculation with 
     * a defined regularAggregate or false otherwise 
     */
     public boolean isCalculationWithDefinedRegularAggregate() {
    
     // Same test as for query items, applied to calculations.
     if(isCalculation()) {
    	ICalculation calculation = (ICalculation)getMetadata();
        if(V5AggregateEnum.isDefinedRegularAggregate(calculation.getRegularAggregate())) {
	    return true;	     	
          }
     }
     	return false;
     }   
    /** 
     * check if the identifier resolves to a Fact QueryItem
     * @return true if the identifier is resolvable to a Fact QueryItem or false otherwise 
     */
     public boolean isFactQueryItem() {
    
     if(isQueryItem()) {
    	IQueryItem queryItem = (IQueryItem)getMetadata();
        return queryItem.isFact();	     	
     }
    	return false;
     }
     
    /**
     * gets the regular aggregate for a QueryItem, Calculation or Measure
     * @return string with the regular aggregate name if defined or null otherwise
     */
     public String getRegularAggregate() {

     	// Checks query item, then calculation, then measure. For a measure the aggregate is an
     	// object and its model name is returned; the metadata is cast to IMeasure after isMeasure
     	// only checked IMember, so measure members must implement IMeasure.
     	if(isQueryItem()) {
     		IQueryItem queryItem = ( IQueryItem)getMetadata();
        	return queryItem.getRegularAggregate();
    	}else if(isCalculation()) {
    	  ICalculation calculation = (ICalculation)getMetadata();
          return calculation.getRegularAggregate();             
		} else if (this.isMeasure()) {
        	IMeasure measure = (IMeasure) getMetadata();
        	return measure.getRegularAggregate().getModelName();
    	}
    	
    	return null; 	
     }
     
     
     
     public String getColumnName() {
    	 // Query items use their unique name, or the caption when no unique name is set; other
    	 // types use the superclass column name.
    	 if (this.isQueryItem()) {
    		IQueryItem queryItem = (IQueryItem)getMetadata();
    		String columnName = queryItem.getUniqueName();
    		if (columnName == null)
    		   columnName = queryItem.getCaption();
    		return columnName;   
    	 }
    	 else
    		return super.getColumnName();
     }

     public String getNativeName()
     {
        // Same value as getIdentifier: the explicit identifier, otherwise the metadata's V5 unique
        // name.
        return getIdentifier();     
     }

     
    /** return a regular aggregate name appropriate for RQP
     * RQP reports "sum" as "total"
     * @return string with the regular aggregate name for RQP
     */
    public String convertRegularAggregateSumToTotal() {
    String regularAggregate = getRegularAggregate();
			
	    // The match is exact and case-sensitive: "sum" becomes "total", while "average" or "Sum"
	    // pass through unchanged.
	    if(regularAggregate.equals("sum")) {
		  regularAggregate = "total";
	    }
	 
	    return regularAggregate;    
    }
    
    public String getExpression() {
        IMetadata metadata = getMetadata();
        if (metadata == null) return null;
        return this.getExpression(metadata);
    }
    
    /**
     * SHORTCUT recurses on its target, so a chain of shortcuts is followed until a non-shortcut
     * object is reached. Members give an expression only when they are measures, and unlisted
     * types give null.
     */
    public String getExpression(IMetadata metadata) {
        if (metadata == null) return null;
        switch (metadata.getObjectType()) {
        case MEMBER :
            if (metadata instanceof IMeasure)
                return ((IMeasure)metadata).getExpression();
            else 
                return null;
        case QUERY_ITEM : return ((IQueryItem)metadata).getExpression();
        case CALCULATION: return ((ICalculation)metadata).getExpression();
        case EMBEDDED_FILTER : return ((IEmbeddedFilter)metadata).getExpression();
        case FILTER : return ((IFilter)metadata).getExpression();
        case SHORTCUT : return getExpression(((IShortcut)metadata).getTarget());
        default: break; 
        }
        return null;
    }

    public IXQEQueryNode getV5ValueExpression(PlanningEnvironment environment)
    {
        // Building the V5 expression tree is delegated to RQPUtilities; this node only supplies
        // its metadata.
        return RQPUtilities.getV5ValueExpression(getMetadata(), environment);
    }

    public boolean isUnwound() {
        // An absent property reads as false; the flag cannot be cleared through this class.
        Boolean isUnwound = (Boolean) getPropertyValue(PROP_IS_UNWOUND);
        return (isUnwound != null && isUnwound.booleanValue());
    }

    public void setIsUnwound() {
        setPropertyValue(PROP_IS_UNWOUND, Boolean.TRUE);
    }

    public boolean isValid() {
        // Holds only after setIsValid has stored TRUE.
        return (getBooleanPropertyValue(PROP_IS_VALID) == Boolean.TRUE);
    }

    public void setIsValid() {
        setPropertyValue(PROP_IS_VALID, Boolean.TRUE);
    }
    
    /**
     * Fills the result only when this node's hierarchy equals the first projected hierarchy of
     * forHierarchy; otherwise an empty info object is returned. Levels, members and level query
     * items project their level, hierarchies project all of their levels, and dimensions, other
     * query items and unlisted types project the hierarchy without levels.
     */
    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
        MDXLevelInfo levelInfo = new MDXLevelInfo();
        if (this.getHierarchy().equals(forHierarchy.getHierarchyInfo().getProjectedHierarchy(0))) {
            IMetadata metadataObj = this.getMetadata();
            if (metadataObj != null)
            {
                switch (metadataObj.getObjectType())
                {
                case LEVEL :
                    levelInfo.addProjectedHierarchy((ILevel)metadataObj);
                    break ;
                case MEMBER :
                    levelInfo.addProjectedHierarchy(((IMember)metadataObj).getLevel());
                    break;
                case QUERY_ITEM :
                    if (metadataObj instanceof IQueryItemOfLevel) {
                        levelInfo.addProjectedHierarchy(((IProperty)metadataObj).getLevel());
                    } else {
                        levelInfo.addProjectedHierarchyNoLevels(this.getHierarchy());
                    }
                    break;
                case HIERARCHY:
                    levelInfo.addProjectedHierarchy(this.getHierarchy());
                    break ;
                case DIMENSION: 
                    levelInfo.addProjectedHierarchyNoLevels(this.getHierarchy()); 
                    break;
                case CALCULATION:
                    String calcType = ((ICalculation) metadataObj).getCalcType();                
                    // A named-set calculation projects its set's levels; any other calculation
                    // projects its hierarchy without levels.
                    if (calcType.equals("namedSet")) {
                        levelInfo.addProjectedLevels(((INamedSet)metadataObj).getLevels());
                    } else {
                        levelInfo.addProjectedHierarchyNoLevels(this.getHierarchy());
                    }
                    break;
                case NAMED_SET:
                    // An object typed NAMED_SET that is not an INamedSet falls back to projecting
                    // its whole hierarchy with levels.
                    if (metadataObj instanceof INamedSet) {
                        levelInfo.addProjectedLevels(((INamedSet)metadataObj).getLevels());
                    } else {
                        levelInfo.addProjectedHierarchy(this.getHierarchy());
                    }
                    break;
                default: levelInfo.addProjectedHierarchyNoLevels(this.getHierarchy());
                } 
            }
        }
        return levelInfo;
    }
    
    public void setIdentifier(String identifier)
    {
        // An explicit identifier set here takes precedence over the unique name derived from the
        // metadata in getIdentifier.
        setPropertyValue(PROP_STRING_IDENTIFIER, identifier);
    }

    public String getIdentifier()
    {
        // Lookup order: the stored property first, then the metadata's V5 unique name, and null
        // when neither exists.
        String identifier = (String) getPropertyValue(PROP_STRING_IDENTIFIER);
        if (identifier == null)
        {
            IMetadata metadata = getMetadata();
            if (null == metadata)
            {
                return null;
            }
            identifier = metadata.getV5UniqueName();
        }
        return identifier;
    }
    
    public boolean isMeasureWithStandardRegularAggregate()
    {
        if (isMeasure())
        {
            IMeasure measure = (IMeasure) getMetadata();
            // Only a MeasureWrapper supplies a V5 aggregate type; any other measure is tested with
            // the empty default.
            String regAggregate = "";
            if (measure instanceof MeasureWrapper)
            {
                regAggregate = ((MeasureWrapper) measure).getRegularAggregateV5Type();
            }
            if (V5AggregateEnum.isStandardAggregate(regAggregate))
            {
                return true;
            }
        }
        return false;
    }
    
    public boolean isMeasureAutomaticOrCalculatedRegularAggregate()
    {
        if (isMeasure())
        {
            IMeasure measure = (IMeasure) getMetadata();
            // A measure that is not a MeasureWrapper keeps the empty default, which matches
            // neither "automatic" nor "calculated".
            String regularAggregate = "";
            if (measure instanceof MeasureWrapper)
            {
                regularAggregate = ((MeasureWrapper) measure).getRegularAggregateV5Type();
            }
            if (regularAggregate.equals("automatic") || 
                regularAggregate.equals("calculated"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the Identifier is a Literal
     * 
     * @return true if the Identifier is a Literal
     */
    public boolean isLiteral()
    {
        // Three cases count: a query item with usage exactly "attribute", any fact query item, and
        // a member of a measures dimension. Bound metadata is required.
        IMetadata metaData = getMetadata();

        if (metaData.getObjectType() == MetadataType.QUERY_ITEM
                && ((IQueryItem) metaData).getUsage().equals("attribute"))
        {
            return true;
        }
        if (metaData.getObjectType() == MetadataType.QUERY_ITEM) {
            if (((IQueryItem) metaData).isFact()) {
                return true;
            }
            
        }
        if (metaData.getObjectType() == MetadataType.MEMBER) {
            if (((IMember)metaData).getDimension().isMeasuresDimension()) {
                return true;
            }
            
        }
        return false;
    }

    public boolean isExplicitProperty() {
        // Defaults to FALSE when the property was never set.
        return getBooleanPropertyValue("isExplicitProperty", Boolean.FALSE);
    }
    
    public boolean isNullable() {
        IMetadata metadataObj = this.getMetadata();
        // Only query items report their own nullability.
        if (metadataObj instanceof IQueryItem) return ((IQueryItem)metadataObj).isNullable();
        // all others are nullable
        return true;    
    }
    
    public static IQuerySubject getQuerySubject(PlanningEnvironment environment, String identifier) {
        // Binds the identifier through a fresh V5NameBinding on the environment, then applies the
        // metadata-based lookup to the bound result.
        V5NameBinding nameBinding = new V5NameBinding(environment);
        IMetadata metadata = nameBinding.bindModelIdentifier(identifier, true);
        return getQuerySubject(metadata);
    }
    
    public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException 
    {
        env.isReadV5SpecFormat();
        env.getNodeFactory();

        // No attributes or children
        int size = inputNode.attributeCount();
        // Any attribute is rejected: the first iteration throws, so only the first attribute's
        // name is reported.
        for (int i=0; i<size; ++i)
        {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
        }
        
        List children = inputNode.elements();
        // Any child element is rejected, and only the first child's name appears in the exception.
        if (children.size()>0)
        {  
            Element child = (Element)  children.get(0);
            String childname = child.getName();
            throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
        }
    }

    public void setResolvedQSName(String value)
    {
      setPropertyValue(PROP_RESOLVED_QS_NAME, value);
    }

    public String getResolvedQSName()
    {
      // Returns null until setResolvedQSName has stored a value.
      return (String)getPropertyValue(PROP_RESOLVED_QS_NAME);
    }
    public boolean isFactUsage()
    {
        // Query items use their fact flag and calculations need a usage of exactly "fact".
        // Measures always count as fact usage, and anything else, including unbound metadata, does
        // not.
        if(this.isQueryItem())
        {
            return this.isFactQueryItem();
        }
        else if(this.isCalculation())
        {
            ICalculation calculation = (ICalculation)getMetadata();
            return( calculation.getUsage().equals("fact"));
        }
        else if(this.isMeasure())
            return true;
        else
            return false;
    }
  
}
