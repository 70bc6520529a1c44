/*
 * Represents a member property reference as a value expression, with the property in child 0 and a
 * member or set expression in child 1. MDX text is written in one of several forms, chosen by two
 * boolean flags kept as node properties and, for the Essbase form, by the enclosing query's local
 * processing settings. The type predicates come from the property's data type or its query item
 * metadata. Hierarchy and level info come from the expression child, not the property.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQueryItemOfHierarchy;
import com.norbevia.xqe.metadata.IQueryItemOfLevel;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.Iterator;
import java.util.Set;

public class CogMDXProperties extends AbstractMDXValueExpression
{
    /**
     * The key is private, so this flag is read and written only through isContextDone and
     * setContextDone.
     */
    private static final String PROP_BOOLEAN_CONTEXT_DONE = "contextDone";

    //flag to check if we should use the essbase property format in mdxwriter
    public static final String PROP_BOOLEAN_ESSBASE_PROPERTY_FORMAT = "essbasePropertyFormat";

    public static final String PROP_BOOLEAN_WRITE_YK_PROPERTY_KEYWORD = "writeYKPropertyKeyword";
    
    public static final String CAPABILITIES_USE_LOLAP = "v5.useLocalOLAP";
    
    /**
     * Both flags start false, so by default the plain PROPERTIES("name") form is written.
     */
    public CogMDXProperties(){
    	setPropertyValue(PROP_BOOLEAN_ESSBASE_PROPERTY_FORMAT, Boolean.FALSE);
    	setPropertyValue(PROP_BOOLEAN_WRITE_YK_PROPERTY_KEYWORD, Boolean.FALSE);
    }
    
    @Override
    public boolean isUseEssbasePropertyFormat()
    {        
    	// A missing or non-Boolean value counts as false.
    	return Boolean.TRUE.equals(getPropertyValue(PROP_BOOLEAN_ESSBASE_PROPERTY_FORMAT));
    }
    
    public boolean isWriteYKTypedKeyWord()
    {        
    	return Boolean.TRUE.equals(getPropertyValue(PROP_BOOLEAN_WRITE_YK_PROPERTY_KEYWORD));
    }

    @Override
    public void setUseEssbasePropertyFormat(boolean essbasePropertyFormat)
    {		
		setPropertyValue(PROP_BOOLEAN_ESSBASE_PROPERTY_FORMAT, essbasePropertyFormat);
    }	
    
    public void setWriteYKTypedKeyWord(boolean beYKDTPropertyFormat)
    {
    	setPropertyValue(PROP_BOOLEAN_WRITE_YK_PROPERTY_KEYWORD, beYKDTPropertyFormat);
    }


    @Override
	public int getType()
    {
        return OLAPNodeTypeEnum.COGMDX_PROPERTIES;
    }

    @Override
	public boolean isOfCategory(int category)
    {
        switch(category)
        {
            case OLAPNodeTypeEnum.COGMDX_PROPERTIES:
                return true;
        }

        return super.isOfCategory(category);
    }

    /** 
     * Writes the property reference as MDX text, in the Essbase or
     * typed form when the matching flag is set.
     */ 
    @Override
	public void writeFormattedText( StringBuilder str )
    {
    	// With the Essbase flag set and a Boolean property, the IIF form is written. Otherwise the
    	// text is the expression, a dot, and one of the property forms below.
    	if (isUseEssbasePropertyFormat() && isBooleanProperty())
    	{
    		writeFormattedBooleanPropertyText(str);
    	}
    	else
    	{    		
	    	getChild(1).writeFormattedText( str );
	    	str.append(".");
	
	    	if(isUseEssbasePropertyFormat()){
	    		// The enclosing query supplies the local processing settings. The local PROPERTIES
	    		// form is chosen only when local processing is on and remote processing is not
	    		// forced.
	    		MDXQuery mdxQuery = (MDXQuery)getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
	    		boolean isLOLAP = mdxQuery.getUseLocalQueryProcessing();
	    		
	    		String name = ((BaseProperty)getChild(0)).getMDXName();
	    		// For LEVEL_NUMBER with local processing the text is
	    		// <expr>.PROPERTIES("LEVEL_NUMBER"); otherwise it is <expr>.LEVEL_NUMBER, without
	    		// brackets.
	    		if (name.equalsIgnoreCase("LEVEL_NUMBER") || name.equalsIgnoreCase("GEN_NUMBER")){
	    			if (isLOLAP && !mdxQuery.getForceRemoteQueryProcessing()){
	    				writeFormattedCommonPropertyText(str);
	    			}else{
	    				str.append(name);
	    			}
	    		}else if (name.equalsIgnoreCase("MEMBER_NAME")){
	    			if (isLOLAP && !mdxQuery.getForceRemoteQueryProcessing()){
	    				str.append("PROPERTIES");
	    				str.append( "(" );
	    				str.append( "\"" );
	    				str.append( name );
	    				str.append( "\"" );
	    				str.append( ")" );
	    			}else{
	    				str.append("[");
	        			str.append(name);
	        			str.append("]");
	    			}
	    		}else if (name.equalsIgnoreCase("DESCRIPTION")){
	    			name = "COMMENTS";
	    			str.append("[");
        			str.append(name);
        			str.append("]");    			
	    		}else if (name.equalsIgnoreCase("MEMBER_CAPTION")){
	    			// In remote mode a caption is written as bare MEMBER_NAME; in local mode it
	    			// stays MEMBER_CAPTION inside PROPERTIES("...").
	    			name = "MEMBER_NAME";
	    			if (isLOLAP && !mdxQuery.getForceRemoteQueryProcessing()){
	    				name = "MEMBER_CAPTION";
	    				str.append("PROPERTIES");
	    				str.append( "(" );
	    				str.append( "\"" );
	    				str.append( name );
	    				str.append( "\"" );
	    				str.append( ")" );
	    			}else{
	    				str.append(name);
	    			}
	    		}else{
	    			// Any other name is written bracketed, for example
	    			// <expr>.[MEMBER_UNIQUE_NAME].
	    			str.append("[");
	    			str.append(name);
	    			str.append("]");
	    		}
	    	}else if (isWriteYKTypedKeyWord()) {		
	    		// The typed form is written as PROPERTIES("name",TYPED), with no space after the
	    		// comma.
	    		str.append("PROPERTIES");
	            str.append( "(" );
	            str.append( "\"" );
	            str.append( ((BaseProperty)getChild( 0 )).getMDXName() );
	            str.append( "\"" );
	            str.append(",").append("TYPED");
	            str.append( ")" );
	    	} else{
	    		writeFormattedCommonPropertyText(str);
	    	}
    	}

    }
    public void writeFormattedBooleanPropertyText( StringBuilder str )
    {    	
    	// The guard repeats the caller's condition, so a direct call appends nothing unless the
    	// Essbase flag is set and the property is Boolean. The output is IIF(<expr>.[name], 1, 0),
    	// turning the Boolean property into 1 or 0.
    	if (isUseEssbasePropertyFormat() && isBooleanProperty())
    	{
    		str.append("IIF").append("(");
    		
    		getChild( 1 ).writeFormattedText( str );
	    	str.append( "." );    	
	    	
	    	str.append( "[" );
            str.append( ((BaseProperty)getChild( 0 )).getMDXName() );
            str.append( "]" );
            
            str.append(", ").append(XQEIntegerPool.getInteger(1));
            str.append(", ").append(XQEIntegerPool.getInteger(0));
            str.append(")");
    	}
    }
    
    public void writeFormattedCommonPropertyText ( StringBuilder str )
    {    
    	str.append("PROPERTIES");
		str.append( "(" );
		str.append( "\"" );
		str.append( ((BaseProperty)getChild( 0 )).getMDXName() );
		str.append( "\"" );
		str.append( ")" );
    }

    @Override
	public int getMinimumNumberChildren()
    {
        // Both children are required: the property at index 0 and the expression at index 1.
        return 2; // Property is mandatory, expression is mandatory
    }

    @Override
	public int[] getRequiredCategoriesForChildAtIndex( int index )
    {
        switch( index )
        {
            case 0 :    // Property
                return new int[]{ OLAPNodeTypeEnum.MDX_BASE_PROPERTY };
            case 1 :    // Expression
                // The expression may be either a member or a set.
                return new int[]{ OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER, OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
        }
        return new int[0];
    }

    @Override
    public void dumpFormattedXMLQuery( XQETrace trace )
    {
        // The trace holds an apply element with an empty propertyValue element, followed by each
        // child's own dump.
        trace.beginElement( "apply", -1 );
        trace.beginElement( "propertyValue", -1 );
        trace.endElement();

        Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
        while( childIterator.hasNext() )
        {
            childIterator.next().dumpFormattedXMLQuery( trace );
        }

        trace.endElement();
    }

    // All the main getDAGInfo routines are the same for Expr
    @Override
    public MDXHierInfo getHierarchyInfo()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXNode)getChild(1)).getHierarchyInfo();
    }

    @Override
    protected MDXLevelInfo getLevelInfo( IHierarchy hierarchy )
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXNode)getChild(1)).getLevelInfo( hierarchy );
    }

    @Override
    public boolean isLiteral()
    {
        return false;
    }

    public IHierarchy getHierarchy()
    {
        // Unlike the other accessors, this does not validate the children first; it takes the
        // expression's first projected hierarchy.
        return ((AbstractMDXNode)getChild(1)).getHierarchyInfo().getProjectedHierarchy(0);
    }


    @Override
    public Set<MDXHierInfo> getContextDependentValueExpressionHierarchyInfo(AbstractMDXNode contextBoundary)
    {
        throwOnInvalidChildCategories();
        // Adds the expression child's hierarchy info to the inherited set, so the value depends on
        // that hierarchy's context.
        Set<MDXHierInfo> result = super.getContextDependentValueExpressionHierarchyInfo(contextBoundary);
        MDXHierInfo childHierInfo = ((AbstractMDXNode)getChild(1)).getHierarchyInfo();
        result.add(childHierInfo);
        return result;
    }

    @Override
    public boolean isBoolean()
    {
        return isBooleanProperty();
    }

    
    @Override
	public boolean isDateTime() {
		// Date and timestamp properties both count as date-time.
		return isDateProperty() || isDateTimeProperty();
	}
    
    @Override
	public boolean isNumeric() {
		return isNumericProperty();
	}

	@Override
	public boolean isString() {		
		return isStringProperty();
	}
	

	/**
	 * isStringProperty
	 *
	 * Determines in Property is of string type
	 * 
	 * @return bStringProperty - true if the type is a text type
	 */
		public boolean isStringProperty()
		{
		
			boolean bString = false;
			IDataType dType = getPropertyDataType();
			// A property with no known data type counts as a string, so isString is true for it
			// while isNumeric and isDateTime are false.
			if (dType !=null && dType.isTextType())
			{
				bString = true;
			} else if(dType == null) // as of now we dont know the type, for some props hence we
									 // return true for this case
			{
				bString = true;
			}
			return bString;		
		}
    
    
    /**
     * isBooleanProperty
     *
     * Determines if the current property is of Boolean type
     * 
     * @return bBooleanProperty - true if the Property is Boolean
     */
		public boolean isBooleanProperty()
		{
			boolean bBoolean = false;
			BaseProperty prop = (BaseProperty)getChild(0);
			IQueryItem metaData = prop.getPropertyMetadata();
			
			// Only level and hierarchy query items can report Boolean; any other metadata, or
			// null, gives false.
			if (metaData instanceof IQueryItemOfLevel)
			{
				IQueryItemOfLevel property = (IQueryItemOfLevel)metaData;
				if (property.isBoolean())
				{
					bBoolean = true;
				}
			}
			else if (metaData instanceof IQueryItemOfHierarchy)
			{
				IQueryItemOfHierarchy property = (IQueryItemOfHierarchy)metaData;
				if (property.isBoolean())
				{
					bBoolean = true;
				}
			}
	
			return bBoolean;
		}

		
		public boolean isNumericProperty() {
			boolean bNumeric = false;
	
			IDataType dType = getPropertyDataType();

			// Integer and other numeric data types both count as numeric; a null type does not.
			if(dType != null && (dType.isInteger() || dType.isNumeric()))
				bNumeric = true;
	
			return bNumeric;
		}
		
		
		public boolean isDateTimeProperty() {
			boolean bDateTime = false;
	
			IDataType dType = getPropertyDataType();
			
			if(dType != null && dType.isTimestamp())
				bDateTime = true;
			
			return bDateTime;
		}
		
		public boolean isDateProperty() {
			boolean bDate = false;
			
			IDataType dType = getPropertyDataType();
			if(dType != null && dType.isDate())
				bDate = true;
			
			return bDate;
		}
	
	
		private IDataType getPropertyDataType() {
			BaseProperty prop = (BaseProperty)getChild(0);
			IDataType dType = prop.getDataType();
			return dType;
		}
			
    /**
     * Get the flag that notes if we have determined this CogMDXProperties node is the top of the context
     */
    public boolean isContextDone()
    {
        // This is false until setContextDone(true) is called.
        return Boolean.TRUE.equals(getPropertyValue(PROP_BOOLEAN_CONTEXT_DONE));
    }

    /**
     * Set the flag that notes if we have determined this CogMDXProperties node is the top of the context
     */
    public void setContextDone( boolean contextDone )
    {
        setPropertyValue(PROP_BOOLEAN_CONTEXT_DONE,  contextDone  );
    }
}
