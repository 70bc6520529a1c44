package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilter;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilter;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.ast.v5Exp.util.V5ParameterUtil;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.types.MemberUniqueNameType;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqemoser.MoserMetadataConnection;

import java.util.List;
import java.util.Map;

/**
 * A dynamic parameter in an expression.
 * 
 */
public class V5Parameter extends V5BoundToMetadata {

	/** Name of this node type when used in an error message. */
	public static final String NODE_TYPE_NAME = "V5Parameter";

	// Property String Static Fields
	/** The value of the parameter, also gives a name to the parameter.
	 * 
	 * Value is a String.
	 */ 
	public static final String PROP_STRING_VALUE = "value";
	/** The position of the parameter in the expression.
	 * 
	 * Value is an Integer.
	 */
	public static final String PROP_STRING_ORDER_INDEX = "orderIndex";
	
	// the embeddedFilter here could be that on the datavalue column
	// or it could be that on a metadata column that is this parameter's meta data 
	/** If this parameter represents the use of an embedded filter, indicates
	 *  whether the parameter is optional .
	 *  
	 *  true if the embedded filter is "Optional"
	 * 	false if the embedded filter is "Required"
	 * 
	 * Value is a String.
	 */
	public static final String PROP_STRING_OPTIONAL_EMBEDDEDFILTER = "optionalEmbeddedFilter";
	/** Cached prompt-wildcard boundedness.
	 *  
	 *  true if the prompt is "in a range" with another prompt of the same name
	 * 	false if it is not "in a range" or this is not a range
	 * 
	 * Value is a boolean.
	 */
	public static final String PROP_STRING_BOUNDRANGE = "boundRange";
	
	private static final String PROP_STRING_ISMATEDATARRESOLVED = "isMetadataResolved";
	
	public static final String PROP_STRING_QUERY_NAME = "queryName";
	private static final String PROP_STRING_ISMASTERDETAIL = "isMasterDetail";
	
	public static final String PROP_MODULE_PATH = "modulePath";
	public static final String PROP_MODEL_PATH = "modelPath";
	
	public static final String PROP_MODEL_FILTER_ITEM = "modelFilterItem";
	
	public static final int MODULE_MAX_ID_PARTS = 4;

	public static final int[] MODEL_IDENTIFIER_TYPES = { V5ExpNodeTypeEnum.V5_EXP_BETWEEN_EXP, 
		V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP, 
		V5ExpNodeTypeEnum.V5_EXP_IN_EXP, 
		V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP, 
		V5ExpNodeTypeEnum.V5_EXP_RANGE_SET};

	
	/** Set the parameter's value, also gives the name of the parameter.
	 * 
	 * @param value the parameter.
	 */
	public void setValue(final String value)
	{
		setPropertyValue(PROP_STRING_VALUE, value);
	}
	
	
	/**
	 * Get the parameter's value, also gives the name of the parameter.
	 * 
	 * @return this parameter.
	 */
	public String getValue()
	{
		return (String) (getPropertyValue(PROP_STRING_VALUE));
	}

	
	/** 
	 * This node's type.
	 * 
	 * @return this node's type.
	 */
	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_PARAMETER;
	}

	/** {@inheritDoc} */
	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}

	/**
	 * Gets the parameter name used to lookup parameter variables.
	 * Note : Prompt parameters are defined in the form ?Prompt Name?  
	 * 
	 * @return This node's parameter name.
	 */
	public String getParameterName()
	{
		// A prompt value must be at least three characters and be wrapped in '?'. For example,
		// "?Region?" yields "Region". A value like "??" or "Region" yields "". This assumes the
		// value property is set; a null value throws here.
		String value = getValue();
		int iLen = value.length();
		if ( 3 <= iLen ) {
			if ( '?' == value.charAt( 0 ) && '?' == value.charAt( iLen - 1 ) ) {
				return( value.substring( 1, iLen - 1 ) );
			}
		}
		return( "" );
	}
	

	/** 
	 * Set the datatype property of this expression.
	 * 
	 * It is annotated as a property so it can be copied during a query transformation.
	 * 
	 * @param valueType the datatype being stored in the property.
	 */
	public void setDataType(IDataType valueType)
	{
		setPropertyValue("datatype", valueType);
	}

	
	/** 
	 * Get the datatype for this node.
	 * 
	 * If no datatype property has been set then the returned datatype will
	 * be the basic expression's datatype.
	 * 
	 * @return the datatype property, or the basic expression's datatype
	 * 				if none has been explicitly set
	 */
	@Override
	public IDataType getDataType()
	{
		IDataType valueType = (IDataType) getPropertyValue("datatype");

		// if no type yet resolved, try to resolve
		// try to assign parameter's data type using info from sibling

		if (valueType == null)
		{
			V5SimpleNode info = V5ParameterUtil.getAncestorInfoNode(this);

			if (info != null)
			{
				int siblingIndex = info.getSubtreeIndexForDescendant(this);
				valueType = info.getDataTypeOfV5ParameterChildAtIndex(siblingIndex);
			}
		}
		
		if(valueType == null){
			// if metadata used twice in expression or report, use same data type as first
			valueType = (IDataType)resolvePropertyFromOtherParametersWithSameName("datatype");	
		}

		V5Query query = (V5Query)getAncestorOfType(V5NodeTypeEnum.QUERY);
		// Inside a query with an OLAP operand, a metadata-typed parameter is passed as a varchar
		// instead.
		if(query != null && query.hasOlapOperand() && valueType != null && valueType.getSubType() == DataSubType.METADATATYPE)
		{
			//Set data type to a string 
			valueType = DataTypeFactory.getVarcharType();
		}
		IMetadata metaData = getMetadata();
		// A parameter directly under a member-typed set function with no metadata and no type
		// defaults to a member unique name type.
		if(metaData == null && valueType == null && getParent() instanceof V5SetFunction && 
				((V5SetFunction)getParent()).getDataType() instanceof MemberType)
		{
			valueType = MemberUniqueNameType.DEFAULTMEMBERUNIQUENAMETYPE;
		}
			
		
		setDataType(valueType);

		return valueType;
	}


	/** 
	 * Get the metadata object associated with this V5BoundToMetadata object.
	 * 
	 * Internal processing prevents this from being called until the query has been resolved.
	 * 
	 * @return IMetadata associated with this V5BoundToMetadata object.
	 */
	public IMetadata resolveMetadata()
	{
		IMetadata metadata = getMetadata();
		if (null == metadata)
		{
			V5SimpleNode info = V5ParameterUtil.getAncestorInfoNode(this);

			// A sibling exists only when the info node has more than one child. Metadata is taken
			// only from a sibling of category 201120.
			if (info != null && info.getNumberChildren() > 1 )
			{
				int siblingIndex = info.getSubtreeIndexForDescendant(this);

				IXQEQueryNode sibling = info.getV5ParameterChildAtIndex(siblingIndex);
				if ((sibling != null) && (sibling.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)))
				{
					metadata = ((V5SimpleNode)sibling).getMetadata();
				}
			}
			setMetadata(metadata);
		}
		
		//mark that we have already tried to resolve this
		setPropertyValue(PROP_STRING_ISMATEDATARRESOLVED, Boolean.TRUE);	
		
		return metadata;
	
	}
	public Boolean getIsMetadataResovledProperty(){
		return (Boolean)getPropertyValue(PROP_STRING_ISMATEDATARRESOLVED);
	}
	
	
	/**
	 * Gets the model identifier that was resolved for this parameter
	 * 
	 * @return Model identifier to use or null if it has not been set.
	 */
	public String getModelIdentifier()
	{
		return (String)getPropertyValue("modelIdentifier");
	}


	/**
	 * Sets the model identifier that was resolved for this parameter
	 * 
	 * Model identifier can be null in the case that the parameter does not reference
	 * a particular model.
	 * @param identifier Model identifier to use
	 */
	public void setModelIdentifier(String identifier)
	{
		setPropertyValue("modelIdentifier", identifier);
	}

	/**
	 * Resolves the model identifier to use for this parameter
	 */
	public void resolveModelIdentifier()
	{
		String modelId = getModelIdentifier();
		if (modelId == null)
		{
			List<IXQEQueryNode> siblings = V5ParameterUtil.getSiblings(this);
			// The loop stops at the first sibling that yields an identifier. After that, it falls
			// back to same-named parameters elsewhere in the query set.
			for (int index = 0; index < siblings.size() && modelId == null; index++)
			{
				IXQEQueryNode sibling = siblings.get(index);
				modelId = getSiblingModelIdentifier(sibling);
			}
			if (null == modelId)
			{
				modelId = (String)resolvePropertyFromOtherParametersWithSameName("modelIdentifier");
			}
			setModelIdentifier(modelId);
		}
	}
	
	/**
	 * Gets the modelidentifier from siblings
	 * For tuple, we want to add something for this parameter for the following scenario:
	 * An expression like a - (?b? + ?b?),
	 * if we look at ?b? parameter, having information from sibling lexpr b would tell us
	 * what model id to use.
	 */
	private String getSiblingModelIdentifier(final IXQEQueryNode sibling)
	{
		String modelId = null;
		
		// on folder parameter, getModelIdentifier will have null value
		if(sibling.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER 
				&& ((V5Parameter)sibling).getModelIdentifier() == null)
		{
			return null;
		}
		
		V5BoundModelIdentifier multiPartIdentifierNode = null;
		if(sibling.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
		{
			multiPartIdentifierNode = (V5BoundModelIdentifier) sibling;
		}
		else if(sibling.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN && sibling.getNumberChildren() == 1
				&& sibling.getChild(0).isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_TUPLE))
		{
			AbstractV5Tuple tuple = (AbstractV5Tuple) sibling.getChild(0);
			if(tuple.getNumberChildren() == 1 && tuple.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
			{
				multiPartIdentifierNode = (V5BoundModelIdentifier) tuple.getChild(0);
			}
		}
		
		if(multiPartIdentifierNode != null ) 
		{
			if(!skipModelIdentifier(multiPartIdentifierNode))
			{
				
				modelId = multiPartIdentifierNode.getIdentifier();
				modelId = appendModuleAliasForFMObject(multiPartIdentifierNode, modelId);
			}
		}
		else if (sibling.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER)
		{
			// Resolving the model identifier for the sibling parameter. 
			((V5Parameter)sibling).resolveModelIdentifier();
		}
		else
		{
			if (sibling.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER)
			{
				modelId = ((V5BoundParameter)sibling).getIdentifier();
			}
		}
		
		return modelId;
	} 

	/* 
	 * If there is an FMMetadata in the model identifier, this method will append its corresponding alias.
	 */
	private String appendModuleAliasForFMObject(final V5BoundModelIdentifier bmiNode, final String modelId) 
	{
		PlanningEnvironment planningEnvironment = (PlanningEnvironment) getPlanningEnvironment();
		IMetadata meta = bmiNode.getMetadata();
		if (planningEnvironment != null && meta != null && meta.isMFW())
		{
			MetadataConnection mc = planningEnvironment.getMetadataConnection();
			// Aliasing is applied only under a Moser metadata connection. Otherwise the identifier
			// is returned unchanged.
			if (!(mc instanceof MoserMetadataConnection))
			{
				return modelId;
			}
			MoserMetadataConnection moserConn = (MoserMetadataConnection)mc;
    		MetadataConnection mdMC = meta.getConnection();
    		if (mdMC == null)
    		{
    			return modelId;
    		}
    		String alias = moserConn.getAliasMFWMetadataConnection(mdMC);
    		if (alias == null)
    		{
    			return modelId;
    		}
    		String[] parts = bmiNode.getNameParts();
    		// The alias is prefixed unless the identifier already has MODULE_MAX_ID_PARTS parts
    		// with the alias first. For example, with alias "A", identifier "[x].[y]" becomes
    		// "A.[x].[y]".
    		if (parts.length != MODULE_MAX_ID_PARTS || !alias.equals(parts[0]))
    		{
    			return alias + "." +  modelId;
    		}
		}
		return modelId;
	}
	
	/**
	 * Resolves the value expression for this parameter
	 */
	public void resolveValueExpression()
	{
		//don't resolve value expression for 'broken link' parameters
		if (isRelationalParameter()){
			return;
		}

		String valueExpression = getValueExpression();
		if (valueExpression == null && getMetadata() != null)
		{
			V5SimpleNode info = V5ParameterUtil.getAncestorInfoNode(this);

			// A sibling's text is used only when the info node is one of MODEL_IDENTIFIER_TYPES
			// and has more than one child.
			if (info != null && info.getNumberChildren() > 1 && info.isOfTypes(MODEL_IDENTIFIER_TYPES))
			{
				int siblingIndex = info.getSubtreeIndexForDescendant(this);

				IXQEQueryNode sibling = info.getV5ParameterChildAtIndex(siblingIndex);
				if (sibling != null)
				{
					// A sibling parameter without its own value expression stops resolution here.
					// No value expression is stored in that case, and the same-name fallback is
					// not tried.
					if (sibling.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER 
							|| sibling.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER )
					{
						if (((V5BoundToMetadata)sibling).getValueExpression() == null)
						{
							return;
						}
					}
					
					//Look to see if the sibling has any parameter children return of we can't fully resolve that expression
					if (0 < sibling.getDescendantsOfTypes( new int[] {
	                    V5ExpNodeTypeEnum.V5_EXP_PARAMETER, V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER
	                }, false).length )
	                {
	                    return;
	                }

					StringBuilder buffer = new StringBuilder();
					sibling.writeFormattedText(buffer);
					valueExpression = buffer.toString();
				}
			}
			if (null == valueExpression)
			{
				valueExpression = (String)resolvePropertyFromOtherParametersWithSameName("valueExpression");
			}
			
			setValueExpression(valueExpression);
		}
	}
	/**
	 * Get the data item reference for a prompt
	 * @return the data item reference
	 */
	public String getDataItemReference()
	{
		String dataItemRef = "";
		// This looks only in the parent's subtree and takes the first data item reference found.
		// When that reference sits inside a data item, the data item's name replaces the
		// identifier.
		IXQEQueryNode comparisonExpressionNode = this.getParent();
		// the prompt is compared to a data item
		IXQEQueryNode[] node = comparisonExpressionNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
		if(node.length==0)
		{
			// prompted case but there is no data item reference
			return dataItemRef;
		}
		V5BoundDataItemReference dataItemReferenceNode = (V5BoundDataItemReference)node[0];
		dataItemRef = dataItemReferenceNode.getIdentifier();
		V5DataItem dataItem = (V5DataItem)dataItemReferenceNode.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
		if(dataItem != null)
		{
			dataItemRef = dataItem.getNameProperty();
		}

		return dataItemRef;
	}
	
	/**
	 * Get the wildcard parameter information
	 * @return true for optional wildcards
	 */
	public boolean isOptional()
	{
		boolean result = false;
		
		// The nearest enclosing detail filter, summary filter or embedded filter decides this. For
		// an embedded filter, "asNeeded" counts as optional.
		IXQEQueryNode filter = getAncestorOfTypes( new int[] { V5NodeTypeEnum.DETAILFILTER,
					 														  V5NodeTypeEnum.SUMMARYFILTER,
					 														  RQPNodeTypeEnum.RMEMBEDDEDFILTER} );
		if ( filter != null )
		{
			if(filter.getType() == V5NodeTypeEnum.DETAILFILTER)
			{
				if (((V5DetailFilter)filter).getUseProperty().equals("optional"))
				{
					result = true;
				}
			}
			else if(filter.getType() == V5NodeTypeEnum.SUMMARYFILTER)
			{
				if (((V5SummaryFilter)filter).getUseProperty().equals("optional"))
				{
					result = true;
				}
			}
			else if(filter.getType() == RQPNodeTypeEnum.RMEMBEDDEDFILTER)
			{
				if (((RMEmbeddedFilter)filter).getApply().equals("asNeeded"))
				{
					result = true;
				}
			}

		}
		else
		{
			// check if data item is the metadata of a "Optional Embedded Filter"
			String embeddedFilter = (String) getPropertyValue( PROP_STRING_OPTIONAL_EMBEDDEDFILTER );
			if (embeddedFilter != null && embeddedFilter.equals("true"))
			{
				result = true;
			}
		}
		return result;
	}
	
	
	/**
	 * Get the prompt wildcard parameter information
	 * @return true for required wildcards
	 */
	public boolean isRequired()
	{
		boolean result = false;
		
		IXQEQueryNode filter = getAncestorOfTypes( new int[] { V5NodeTypeEnum.DETAILFILTER,
					 														  V5NodeTypeEnum.SUMMARYFILTER,
					 														  RQPNodeTypeEnum.RMEMBEDDEDFILTER} );
		if ( filter != null )
		{
			if(filter.getType() == V5NodeTypeEnum.DETAILFILTER)
			{
				if (((V5DetailFilter)filter).getUseProperty().equals("required"))
				{
					result = true;
				}
			}
			else if(filter.getType() == V5NodeTypeEnum.SUMMARYFILTER)
			{
				if (((V5SummaryFilter)filter).getUseProperty().equals("required"))
				{
					result = true;
				}
			}
			else if(filter.getType() == RQPNodeTypeEnum.RMEMBEDDEDFILTER)
			{
				if (((RMEmbeddedFilter)filter).getApply().equals("always"))
				{
					result = true;
				}
			}
		}		
		else
		{
			// check if data item is the metadata of a "Required Embedded Filter"
			V5DataItem dataItem = (V5DataItem)getAncestorOfType( V5NodeTypeEnum.DATAITEM );
			if ( dataItem != null )
			{
				if (dataItem.getIsProjected())
				{
					result = true;
				}
			}
			else
			{
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Get the wild parameter information
	 * @return true for multivalued wildcards
	 */
	public boolean isMultivalued()
	{
		boolean result = false;
		
		IXQEQueryNode parent = getParent();
		
		// prompt is multivalued if in a list of values
		result = (parent.getType() == V5ExpNodeTypeEnum.V5_EXP_IN_EXP || 
						parent.getType() == V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP ) && parent.getChild( 0 ) != this;

		// or prompt is the member value in a set function 	    
		result = result || (isMemberParameter() && parent.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_SET_FCN));
				
		return result;
	}
	
	/**
	 * Return whether the parent expression is a range and this node is the
	 * right hand operand.
	 * 
	 * @return True if the parent expression is a range and this node is the
	 * right hand operand, false otherwise.
	 */
	public boolean isRightHandOperandOfInRange()
	{
	    IXQEQueryNode parent = getParent();
	    // The parent here is assumed to be non-null.
	    if(parent.getType() == V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP && parent.getChild(0) != this)
	    {
	        return true;
	    }
	    
	    return false;
	}

	/**
	 * Return whether the prompt is a parent expression is a bound range and this.
	 * 
	 * @return True if the parent expression is a bound range and this, false otherwise.
	 */
	public boolean isBoundRange()
	{
		//Check if we have already cached this property
		Object boundRange = this.getPropertyValue(PROP_STRING_BOUNDRANGE);
		if ( boundRange != null )
		{
			return ((Boolean)boundRange).booleanValue();
		}
		
		IXQEQueryNode parent = this.getParent();
		// A node without a parent returns false without caching, so it can be evaluated again once
		// it is attached.
		if ( parent == null )
		{
			return false;
		}
		
		// For a between-style parent (type 201008), child 0 is the tested expression and children
		// 1 and 2 are the bounds. The range is bound only when both bounds are prompts with the
		// same parameter name. The result is stored on both prompts.
		if ( parent.getType() == V5ExpNodeTypeEnum.V5_EXP_BETWEEN_EXP )
		{
			int index = parent.getPositionOfChild( this );
			if ( index == 0 )
			{
				setBoundRangeProperty(false);
				return false;
			}
			
			IXQEQueryNode otherChild;
			if ( index == 1 )
			{
				otherChild = parent.getChild( 2 );
			}
			else
			{
				otherChild = parent.getChild( 1 );
			}
			
			if ( otherChild.getType() != V5ExpNodeTypeEnum.V5_EXP_PARAMETER )
			{
				setBoundRangeProperty(false);
				return false;
			}
			
			V5Parameter otherParameter = (V5Parameter)otherChild;
			
			//check for bounding
			boolean betweenPromptsAreBounded;
			if( this.getParameterName().equals(otherParameter.getParameterName()) ){
				betweenPromptsAreBounded = true;
			} else {
				betweenPromptsAreBounded = false;
			}
			
			setBoundRangeProperty(betweenPromptsAreBounded);
			otherParameter.setBoundRangeProperty(betweenPromptsAreBounded);

			return betweenPromptsAreBounded;
		}

		// parent must be comparison expression
		IXQEQueryNode pp = parent.getParent();
		// This applies only when the grandparent is a logical expression of subtype 0. The bounded
		// pair is two comparisons under it, each holding one prompt.
		if ((pp != null )
			&& (pp.getType() == V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP)
			&& (((V5LogicalExpression) pp).getSubType() == V5LogicalExpression.SUBTYPE_AND))
		{
			// try binding this prompt to the other prompt
			boolean isHighEnd = false;

			IXQEQueryNode otherSideOfPrompt = null;
			
			V5Parameter otherPrompt = null;
			boolean isHighEndOtherPrompt = false;
			IXQEQueryNode otherSideOfOtherPrompt = null;

			// make sure every child is a comparison with a supported operator
			IXQEQueryNode[] comparisonNodes = pp.getChildren();
			// Any child that is not a comparison with one of the four supported subtypes rules out
			// a range. These early returns do not cache a result, so the check runs again on the
			// next call.
			for(int i=0; i<comparisonNodes.length; ++i)
			{
				IXQEQueryNode node = comparisonNodes[i];
				if(node.getType() != V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP)
				{
					return false;
				}
				
				int comparisonSubType = ((V5ComparisonExpression)node).getSubType();	
				if(
				   comparisonSubType != V5ComparisonExpression.SUBTYPE_GREATER 
				&& comparisonSubType != V5ComparisonExpression.SUBTYPE_GREATEREQUAL
				&& comparisonSubType != V5ComparisonExpression.SUBTYPE_LESS
				&& comparisonSubType != V5ComparisonExpression.SUBTYPE_LESSEQUAL
					)
				{
					return false;
				}
			}
			
			// ensure that each comparison in the and expression contains exactly one prompt
			for(int i=0; i<comparisonNodes.length; ++i)
			{
				V5ComparisonExpression compExpr = (V5ComparisonExpression)comparisonNodes[i];
				
				IXQEQueryNode[] prompts = compExpr.getChildrenOfCategory( V5ExpNodeTypeEnum.V5_EXP_PARAMETER );
				if ( prompts.length != 1 )
				{
					return false;
				}
				
				int posOfPrompt = compExpr.getPositionOfChild( prompts[0] );				
		
				int posOfOtherNode;
				if(posOfPrompt == 0)
				{
					posOfOtherNode = 1;
				}
				else
				{
					posOfOtherNode = 0;
				}
				
				if(prompts[0] == this)
				{
					// get the other side of the parent comparison expression
					otherSideOfPrompt = compExpr.getChild(posOfOtherNode);
					
					isHighEnd = isRangeHighEnd(compExpr, posOfPrompt);
				}
				else
				{
					otherPrompt = (V5Parameter)prompts[0];
					
					otherSideOfOtherPrompt = compExpr.getChild(posOfOtherNode);
					
					isHighEndOtherPrompt = isRangeHighEnd(compExpr, posOfPrompt);
				}
			}
			
			// the other prompt must have the same parameter name
			if(otherPrompt == null || otherPrompt.getParameterName().equals(this.getParameterName()) == false)
			{
				setBoundRangeProperty(false);
				if (otherPrompt != null)
				{
					otherPrompt.setBoundRangeProperty(false);
				}
                return false;
			}
			
			// ensure the other sides of the comparison nodes are identical
			if(otherSideOfPrompt == null || otherSideOfPrompt.isSameExpression(otherSideOfOtherPrompt, false) == false)
			{
				setBoundRangeProperty(false);
				if (otherPrompt != null)
				{
					otherPrompt.setBoundRangeProperty(false);
				}
                return false;
			}
			
			// must have one high end and one low end
			if(isHighEnd == isHighEndOtherPrompt)
			{
				setBoundRangeProperty(false);
				otherPrompt.setBoundRangeProperty(false);
				return false;
			}
			
			// In the AND of two comparisons, the low-end comparison must come first and the
			// high-end one second. If this prompt is the high end but its comparison is child 0,
			// or the low end but its comparison is child 1, the pair is not treated as bound.
			if ((isHighEnd && parent == comparisonNodes[0]) || (isHighEnd == false && parent == comparisonNodes[1]))
			{
				setBoundRangeProperty(false);
				otherPrompt.setBoundRangeProperty(false);
				return false;
			}
			
			setBoundRangeProperty(true);
			otherPrompt.setBoundRangeProperty(true);
			return true;
		}
		else
		{
			return false;
		}
	}
	/** 
	 * Is this expression a literal?
	 * 
	 * @return true if the expression is a literal, or does not refer to a metadata object 
	 * 		(and does not define a text member in a members function)
	 */
	@Override
	public boolean isLiteral()
	{
		//Check if we have already cached this property
		Object isLiteralProperty = this.getPropertyValue("isLiteral");
		if (isLiteralProperty != null)
		{
			return ((Boolean)isLiteralProperty).booleanValue();
		}	
			
		//Check if it is inside a members function
		if (isMemberParameter() == true )
		{
			setIsLiteral(false);
			return false;
		}
	
		
		// new relational engine treats everything inside V5 as a literal
		V5Query v5query = (V5Query)getAncestorOfType(
					V5NodeTypeEnum.QUERY ); 
		// Tabular or relational-style queries, and nodes outside any V5 query, always treat the
		// parameter as a literal.
		if ( v5query == null || v5query.isTabular()
				|| v5query.isRelStyle() )
		{
			setIsLiteral(true);
			return true;
		}

		// MSQueryEngine or other @tabular:true supported data source
		if ( ( v5query.isDMR() || v5query.getV5Source().needQueryOverTabularStream() )
				&& ( this.getParent() instanceof V5GenericFunction ) )
		{
			// generic function will use tabular stream while some functions require metadata types
			// for example, Tuple in MAX usually goes to the model, and not get evaluated locally.
			// data type check is needed for these functions.
			IDataType type = getDataType();
			if(!(type instanceof MemberType))
			{
				setIsLiteral(true);
				return true;
			}
		}
		IMetadata metaData = getMetadata();
		if (metaData == null)
		{
			setIsLiteral(true);
			return true;
		}
		//Check if it references a metadata object 
		boolean metadataReference = false;
		
		V5SimpleNode info = V5ParameterUtil.getAncestorInfoNode(this);
		if (info != null && info.getNumberChildren() > 1 )
		{
			int siblingIndex = info.getSubtreeIndexForDescendant(this);

			IXQEQueryNode sibling = info.getV5ParameterChildAtIndex(siblingIndex);
			if (sibling != null)
			{
				V5ExpressionTypeEnum exprType  = V5ExpressionCheck.getExpressionType(sibling);
				
				// A set-typed sibling makes the parameter a non-literal, even when no metadata
				// reference is found.
				if (exprType  == V5ExpressionTypeEnum.SET)
	            {
	                setIsLiteral(false);
	                return false;
	            }
				if (exprType == V5ExpressionTypeEnum.HIERARCHY || exprType == V5ExpressionTypeEnum.LEVEL || exprType == V5ExpressionTypeEnum.MEMBER)
				{
					metadataReference = true;
				}
			}
		}
			
		if (!metadataReference)
		{
			setIsLiteral(true);
			return true;
		}	
		else
		{			  
			// have to put a special check for the properties folder
			boolean isLiteral = false;

			// Property and fact query items, measure-dimension hierarchies and measure members are
			// still literals, even when referenced as metadata.
			if (metaData.getObjectType() == MetadataType.QUERY_ITEM && ((IQueryItem)metaData).isProperty())
			{
				isLiteral = true;
			}		
			else if (metaData.getObjectType() == MetadataType.QUERY_ITEM && ((IQueryItem)metaData).isFact())
			{
				isLiteral = true;
			}	
			else if (metaData.getObjectType() == MetadataType.HIERARCHY && ((IHierarchy)metaData).getDimension().isMeasuresDimension()) 
			{
			    isLiteral = true;
			}
			else if (metaData.getObjectType() == MetadataType.MEMBER && ((IMember)metaData).isMeasure()) 
            {
                isLiteral = true;
            }

			setIsLiteral( isLiteral );
			return isLiteral;
		}
	}
	
	private void setIsLiteral( boolean isLiteral )
	{
		setPropertyValue( "isLiteral", isLiteral );
		
	}
	
	/** 
	 * Set the members parameter member data items
	 * @param value the boolean value
	 */
	public void setIsMemberParameter(boolean value){
		setPropertyValue("isMemberParameter", value);
	}
	
	/** 
	 * Determine if the parameter is the non-tuple member wildcard parameter in a
	 * members function. 
	 * 
	 * @return boolean indicted if the parameter is the wildcard
	 */
	public boolean isMemberParameter(){
		Object isMemberParameter = getPropertyValue("isMemberParameter");
		if(isMemberParameter == null)
			return false;
		return ((Boolean)isMemberParameter).booleanValue();
	}
	
	/** if this node is one of multiple parameters with the same parameter name, look at siblings for needed information to resolve
	 * @param propertyName - this node's property name to search for
	 * @return null or the property
	 */
	private Object resolvePropertyFromOtherParametersWithSameName(String propertyName)
	{
		Object property = null;
		// if there are multiple parameters with the same name, try looking at those siblings for information that is need
		
		Map<String, List<V5Parameter>> v5ParametersMap = getV5ParametersMapFromQuerySet(this);
		
		if(v5ParametersMap != null)
		{
			// The first non-null value from a different parameter with the same name wins.
			// Iteration follows the list order held in the query set's map.
			if(v5ParametersMap.containsKey(this.getParameterName()))
			{
				List<V5Parameter> paramList = v5ParametersMap.get(this.getParameterName());
				// only look at the other parameters with the same name
				for(V5Parameter v5Param: paramList)
				{
					if(v5Param != this)
					{
						property = v5Param.getPropertyValue(propertyName);

						if(null != property)
						{
							return property;
						}
					}
				}
			}
		}
		return property;
		
	}
	
	/** 
	 * Set the position of a filter prompt in its WITH clause.
	 * 
	 * @param orderIndex is the order
	 */
	public void setOrderIndex(int orderIndex){
		// The index is boxed through the integer pool before being stored.
		setPropertyValue(PROP_STRING_ORDER_INDEX, XQEIntegerPool.getInteger(orderIndex));
	}
	
	/** 
	 * Get the position of a prompt in its FILTER clause.
	 * 
	 * Tml report metadata filter has an orderIndex property based
	 * on filter specification in the WITH clause. 
	 * 
	 * @return the order index, or null if it has not been set.
	 */
	public Integer getOrderIndex()
	{
		return (Integer)getPropertyValue(PROP_STRING_ORDER_INDEX);
	}
	

	
	/** Whether this parameter belongs to a relational query
	 * (a tabular, non-DMR V5 query, or an RQP query).
	 * 
	 * @return if this is relational
	 */
	public boolean isRelationalParameter()
	{
		boolean isRel = false;
        V5Query v5query = (V5Query)getAncestorOfType(
        				V5NodeTypeEnum.QUERY ); 
        if ( v5query != null )
        {
        	// Tabular and non-DMR V5 queries count as relational. Outside a V5 query, an enclosing
        	// RQP query also counts.
        	if (v5query.isTabular() && !v5query.isDMR() )
        	{
        		isRel = true;
        	}
        }
        else
        {
        	// broken link fallback mode
	    	RQPQuery rqpQuery = (RQPQuery)getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
	        if ( rqpQuery != null )
	        {
		   	     isRel = true;
	        }
        }
        return isRel;
	}
	
    /** 
     * Gets the V5Parameters map from QuerySet. 
     * @param node This node.
     * @return a Map  
     */

	public static  Map<String, List<V5Parameter>> getV5ParametersMapFromQuerySet( IXQEQueryNode node )
     {
		Map<String, List<V5Parameter>> v5ParamsMap = null;
        V5QuerySet v5QuerySet = V5QuerySet.getRootQuerySet(node);
        if(v5QuerySet != null)
        {
        	v5ParamsMap = v5QuerySet.getV5ParametersMap();
        }
        return v5ParamsMap;
     }
	/** Set the prompt-wildcard boundedness property
	 * 
	 * 	true if the prompt is "in a range" with another prompt of the same name
	 * 	false if is not "in a range" or this is not a range
	 * @param value boolean value
	 */
	public void setBoundRangeProperty(boolean value)
	{
		setPropertyValue(PROP_STRING_BOUNDRANGE, value);	
	}
	
	/** Get the prompt-wildcard boundedness property
	 * 
	 * 	true if the prompt is "in a range" with another prompt of the same name
	 * 	false if is not "in a range" or this is not a range
	 * @return boolean value
	 */
	public boolean getBoundRangeProperty()
	{
		Object boundRange = this.getPropertyValue(PROP_STRING_BOUNDRANGE);
		if (boundRange == null)
		{
			return false;
		}
		else
		{
			return ((Boolean)boundRange).booleanValue();
		}
	}
	
	/**
	 * Classifies which end of a two-sided range the prompt sits on, from the comparison subtype
	 * and the prompt's position (0 = left, 1 = right). Subtypes 0 and 1 with the prompt on the
	 * right, or subtypes 5 and 4 with the prompt on the left, count as the high end. Every other
	 * combination is the low end.
	 */
	private static boolean isRangeHighEnd(V5ComparisonExpression compExpr, int posOfPrompt)
	{
		// if expression is < or <=, then the prompt being the last argument means it is the high end
		// if expression is > or >=, then the prompt being first means it is the high end
		if( (compExpr.getSubType() == V5ComparisonExpression.SUBTYPE_LESS
			|| compExpr.getSubType() == V5ComparisonExpression.SUBTYPE_LESSEQUAL)
			&& posOfPrompt == 1
			)
		{
			return true;
		}
		else if(
				(compExpr.getSubType() == V5ComparisonExpression.SUBTYPE_GREATER
				|| compExpr.getSubType() == V5ComparisonExpression.SUBTYPE_GREATEREQUAL)
				&& posOfPrompt == 0
				)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Returns member or derived hierarchy referred by this data item. Null is returned if this node doesn't refer to
	 * either.
	 * 
	 * @return Instance of IHierarchy referred by this node. Null is returned of this instance is not referring to
	 *         either member or derived hierarchy.
	 */
	public IHierarchy getHierarchy(){
		return V5ParameterUtil.getHierarchy( this );
	}
	
	/**
	 * Return the hierarchy info expression.
	 * @return MDXHierInfo
	 */
	@Override
	public MDXHierInfo getHierarchyInfo()
	{
		// delegate to the method providing implentation details for this class
		IHierarchy hierarchy = getHierarchy();
		if(hierarchy == null)
		{	
			return super.getHierarchyInfo();
		}
		
		MDXHierInfo hierInfo = new MDXHierInfo();
        hierInfo.appendProjectedHierarchy( hierarchy );
        return hierInfo;
	}
	
	/**
	 * Returns the level info of the referred hierarchy. Null is returned if referring data item is neither
	 * a member nor a derived hierarchy.
	 * 
	 * @param forHierarchy Instance of hierarchy info.
	 * @param fncs List of functions to be applied.
	 * 
	 * @return Instance of MDXLevelInfo. Null is returned if referring data item is neither
	 * a member nor a derived hierarchy.
	 */
	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs)
	{
		// delegate to the method providing implentation detail for this class
		return V5ParameterUtil.getHierarchyLevelInfo( this, forHierarchy, fncs );
	}
	
	/**
	 * get parameters with same name
	 * @return parameters with same name
	 */
	public List<V5Parameter> getV5ParametersWithName()
	{
		List<V5Parameter> v5Parameters = null;
		Map<String, List<V5Parameter>> v5ParametersMap = getV5ParametersMapFromQuerySet(this);
		if(v5ParametersMap != null) {
			if(v5ParametersMap.containsKey(this.getParameterName())){
				v5Parameters = v5ParametersMap.get(this.getParameterName());
				return v5Parameters;
			}
		} 
		return null;
	}
	/**
	 * 
	 * @return v5 query
	 */
	public V5Query getV5Query(){
		// For an RQP query, this returns the V5 query that its root refers to.
		IXQEQueryNode query  = getAncestorOfTypes( new int[]{V5NodeTypeEnum.QUERY, RQPNodeTypeEnum.RQPQUERY} );
		if (query == null)
		{ 
	    	  return null; // broken link fallback mode
	    }
	    if(query instanceof RQPQuery)
	    {  	    	
	        return((RQPQuery)query).getRootRQPQuery().getRefV5Query();
	    }
	    else
	    {
	        return((V5Query)query);
	    }
	}
	/**
	 * sets queryName
	 * @param queryName
	 */
    public void setQueryName(String queryName)
    {
        setPropertyValue(PROP_STRING_QUERY_NAME, queryName);
    }
    /**
     * @return queryName
     */
    public  String getQueryName(){
    	return (String)getPropertyValue(PROP_STRING_QUERY_NAME);
    }
    /**
     * @return original query name
     */
	public String getOriginalQueryName()
	{
		// getV5Query may return null here, and that case is not guarded. The name lookup falls
		// back from the original name, to the root query name, to the V5 query name.
		String queryName = (String) getV5Query().getPropertyValue("originalQueryName");
		if (queryName == null)
		{
			queryName = getV5Query().getRootQueryName();
		}
		
		if (queryName == null)
		{
			queryName = getV5Query().getV5QueryName();
		}
		return queryName;
	}
	
    /**
	 * @return isMasterDetail property
	 */
	public Boolean isMasterDetail()
	{
		return (Boolean) getPropertyValue(PROP_STRING_ISMASTERDETAIL);
	}

	/**
	 * Sets property indicating whether this parameter is used as master detail parameter or not.
	 * 
	 * @param isMasterDetail boolean to indicate whether this parameter is used as master detail parameter or not.
	 */
	public void setIsMasterDetail(boolean isMasterDetail)
	{
		setPropertyValue(PROP_STRING_ISMASTERDETAIL, isMasterDetail);
	}

	/**
	 * Gets the master detail link names matching this parameter.
	 * 
	 * @return The master detail link names matching this parameter.
	 */
	public List<String> getMasterDetailLinkNames()
	{
		PlanningEnvironment environment = (PlanningEnvironment) getPlanningEnvironment();
		// This assumes a planning environment with a request environment is attached. The
		// parameter name is trimmed before the link lookup.
		MasterDetailProvider mdProvider = environment.getRequestEnvironment().getMasterDetailProvider();

		return mdProvider.getMasterDetailLinkNamesForParameter(getParameterName().trim(), getQueryName());
	}
	
	@Override
	public boolean isOLAPConstruct()
	{
		boolean b = super.isOLAPConstruct();
		if (b)
		{
			// An OLAP construct is downgraded when its query is a relational cross-tab or uses a
			// set join.
			b = ! isInV5QueryOnSetJoinOperation( this );
		}
		return b;
	}	
    
	/**
	 * Checks whether the input node is placed inside a V5 query whose properties contain the
	 * 'relationalCrossTab' property, or whose source contains a set join operation
	 * (joinType or joinTables).
	 * 
	 * @param node Instance of a node.
	 * @return  true - if the input node is placed inside a V5 query and query properties contains 
	 * 			'relationalCrossTab' property or 
	 * 			'source' node contains set join operation (joinType or joinTables).
	 * 			false - otherwise.
	 */
	public static boolean isInV5QueryOnSetJoinOperation(V5QueryNode node)
	{
		V5Query v5Query = ( V5Query )node.getAncestorOfType( V5NodeTypeEnum.QUERY ) ;
    	if ( v5Query == null )
    	{
    		return false;
    	}
    	
    	if(v5Query.getPropertyValue("relationalCrossTab") != null)
		{
			return true;
		}
		else
		{
			V5Source source = v5Query.getV5Source();
			if(source == null) return false;
			
			// Children of type 101018 or 101019 under the source mark a set join.
			IXQEQueryNode[] nodes  = source.getChildrenOfTypes( new int[] { V5NodeTypeEnum.QUERYOPERATION, 
					V5NodeTypeEnum.JOINOPERATION } );
			
			if(nodes.length > 0) return true;
			else return false;
		}
	}
	
	/*
	 * Check if model identifier is needed or not.
	 * The model identifier is skipped when the query source has a join and the
	 * identifier is resolved to a hierarchy or level metadata object.
	 * */
	private boolean skipModelIdentifier(V5BoundModelIdentifier multiPartIdentifierNode) 
	{
		V5Query v5Query = ( V5Query )(this.getAncestorOfType( V5NodeTypeEnum.QUERY ));
		if(v5Query == null) 
		{
			return false;
		}
		
		V5Source source = v5Query.getV5Source();
		if(source == null)
		{
			return false;
		}
		
		// The identifier is skipped only when the source has a 101019 child and the identifier
		// resolves to a hierarchy or a level.
		if (source.getFirstChildByType(V5NodeTypeEnum.JOINOPERATION) ==	null)
		{
			return false;
		}
		
		IMetadata metadataObj = multiPartIdentifierNode.getMetadata();
		if (metadataObj == null)
		{
			return false;
		}
		
		MetadataType  objectType =  metadataObj.getObjectType();
		 
		return  objectType ==  MetadataType.HIERARCHY || objectType == MetadataType.LEVEL ;
	}

	/*
	 * This method will return moudle name associated with parameter.
	 * */
	public String getModulePath() 
	{
		return (String) getPropertyValue(PROP_MODULE_PATH);
	}

	/*
	 * This method will set the module name in a property.
	 * */
	public void setModulePath(String modulePath) 
	{
			setPropertyValue(PROP_MODULE_PATH, modulePath);
	}

	/*
	 * This method will set the target model name in a property.
	 * */
	public void setModelFilterItem(String modelFilterItem) {
		setPropertyValue(PROP_MODEL_FILTER_ITEM, modelFilterItem);		
	}

	/*
	 * This method will get the target model name from model filter item.
	 * */
	public String getModelFilterItem() {
		return (String) getPropertyValue(PROP_MODEL_FILTER_ITEM);
	}

	/*
	 * This method will set model name and module name in target hierarchy has scoped in source filter item .
	 * */
	public void setModelPath(String validationPath) {
		setPropertyValue(PROP_MODEL_PATH, validationPath);			
	}


	public String getModelPath() {
		return (String) getPropertyValue(PROP_MODEL_PATH);
	}
}
