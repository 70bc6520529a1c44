package com.norbevia.xqe.data.providers.olap.xmla;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARow;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARowset;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAValue;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.RankComparator;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.LocalizedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class XMLAMetadataProvider extends MetadataProviderEnvironmentHelper<XMLAConnection> implements IOLAPMetadataProvider {

	/**
	 * 
	 * This method
	 * 1) creates the fake intrinsic properties for every hierarchy except measures and adds them into the list of prop recs.
	 * 
	 * @param executionEnvironment
	 * @param connection
	 * @param restrictions
	 * @param propertyRecords
	 */
	private void addFakePropertiesForAllHierarchies(
			ExecutionEnvironment executionEnvironment, XMLAConnection connection,
			IRestrictions restrictions, List<PropertyRecord> propertyRecords)
	{
		// The duplicate is reused for every hierarchy in the loop, and each pass adds that
		// hierarchy's dimension and hierarchy names to it before the call.
		IRestrictions newRestrictions = restrictions.duplicate();
	    // When calling getHierarchies() below, need to remove these
		newRestrictions.remove( RestrictionType.FROM );
		newRestrictions.remove( RestrictionType.SIZE );			
		List<HierarchyRecord> hierRecords = getHierarchies( executionEnvironment, connection, newRestrictions );
		for ( HierarchyRecord hierRec : hierRecords )
		{
			// Measures get no fake properties, here or in addFakeIntrinsicLevelProperties.
			if ( ! hierRec.getUniqueName().equals( "[Measures]" ) )
			{
				newRestrictions.add( RestrictionType.DIMENSION_UNIQUE_NAME, hierRec.getDimensionUniqueName() );
				newRestrictions.add( RestrictionType.HIERARCHY_UNIQUE_NAME, hierRec.getUniqueName() );
				addFakeIntrinsicHierProperties( executionEnvironment,connection,propertyRecords,newRestrictions,hierRec );
			}
		}
	}	

	/**
	 * Add fake properties for one hierarchy, or for each of its levels if it is not parent-child.
	 * 
	 * @param executionEnvironment XMLA execution environment.
	 * 
	 * @param connection XMLA connection to use.
	 * 
	 * @param propertyRecords List of properties that will be appended to.
	 * 
	 * @param restrictions restrictions of the request
	 * 
	 * @param hierRec hierarchy to add the properties for
	 */
	private void addFakeIntrinsicHierProperties( ExecutionEnvironment executionEnvironment, XMLAConnection connection, List<PropertyRecord> propertyRecords, IRestrictions restrictions, HierarchyRecord hierRec )
	{
		XMLACapabilities capabilities = connection.getCapabilities(); 
		// Parent-child hierarchies get their fake properties once for the whole hierarchy, with no
		// level name; other hierarchies get one set for each level.
		if (hierRec.isParentChild())
		{
        	// MEMBER_KEY is added only when the provider can fake it; the rollup and PPDS code
        	// properties are always added.
        	if (capabilities.canFakeMemberKey())
        		addFakeIntrinsicPropertyForHierarchy( connection,restrictions,propertyRecords,hierRec,RoleTypeEnum.BUSINESS_KEY );
        	
    		addFakeIntrinsicPropertyForHierarchy(connection,restrictions,propertyRecords,hierRec,RoleTypeEnum.MEMBER_ROLLUP );
    		addFakeIntrinsicPropertyForHierarchy(connection,restrictions,propertyRecords,hierRec,RoleTypeEnum.PPDS_CODE );
		} else
		{
			IRestrictions newRestrictions = restrictions.duplicate();	
		    // When calling getLevels() below, need to remove these
            newRestrictions.remove( RestrictionType.FROM);
		    newRestrictions.remove( RestrictionType.SIZE);			

		    // FROM and SIZE are removed so every level is returned, not just one page of them.
		    List<LevelRecord> levelRecords = getLevels( executionEnvironment, connection, newRestrictions );
		    for (LevelRecord levelRec : levelRecords){
		    	if (capabilities.canFakeMemberKey())
		    		addFakeIntrinsicPropertyForLevel(connection,newRestrictions, propertyRecords, levelRec, RoleTypeEnum.BUSINESS_KEY );
	    		addFakeIntrinsicPropertyForLevel(connection,newRestrictions, propertyRecords, levelRec, RoleTypeEnum.MEMBER_ROLLUP );
	    		addFakeIntrinsicPropertyForLevel(connection,newRestrictions, propertyRecords, levelRec, RoleTypeEnum.PPDS_CODE );
		    }		
		}

	}
	
	/**
	 * Add fake properties for level.
	 * 
	 * @param executionEnvironment XMLA execution environment.
	 * 
	 * @param connection XMLA connection to use.
	 * 
	 * @param propertyRecords List of properties that will be appended to.
	 * 
	 * @param restrictions restrictions of the request
	 * 
	 * @param levelRec level to add the properties for
	 */
	private void addFakeIntrinsicLevelProperties( ExecutionEnvironment executionEnvironment, XMLAConnection connection, List<PropertyRecord> propertyRecords, IRestrictions restrictions,LevelRecord levelRec ) 
	{
		if (levelRec.getHierarchyUniqueName().equals("[Measures]"))
			return;
		
		XMLACapabilities capabilities = connection.getCapabilities(); 

    	if (capabilities.canFakeMemberKey())
    		addFakeIntrinsicPropertyForLevel(connection,restrictions, propertyRecords, levelRec, RoleTypeEnum.BUSINESS_KEY );
		addFakeIntrinsicPropertyForLevel(connection,restrictions, propertyRecords, levelRec, RoleTypeEnum.MEMBER_ROLLUP );
		addFakeIntrinsicPropertyForLevel(connection,restrictions, propertyRecords, levelRec, RoleTypeEnum.PPDS_CODE );
	}
	

	/*
	 * This method adds a fake member key, rollup or PPDS code property for the given role at level.
	 */
	private void addFakeIntrinsicPropertyForLevel( XMLAConnection connection,IRestrictions restrictions, List<PropertyRecord> propertyRecords, LevelRecord levelRec, RoleTypeEnum roleType )
    {
    	// A role other than the three handled leaves the name and caption empty.
    	String propertyName="";
    	String caption="";
    	if (roleType == RoleTypeEnum.BUSINESS_KEY)
    	{
    		propertyName = "MEMBER_KEY";
    		StringBuilder newCaption = new StringBuilder();
    		// Example: a level captioned "Year" gets the caption "Year - Key".
    		newCaption.append(levelRec.getCaption().toString());
    		newCaption.append(" - Key");
    		caption = newCaption.toString();
    	}
    	else
    	{
    		if (roleType == RoleTypeEnum.MEMBER_ROLLUP)
    		{
    			propertyName = "_rollupType";
    			caption = "_rollupType";
    		}
    		else if (roleType == RoleTypeEnum.PPDS_CODE)
    		{
    			propertyName = "PPDS_CODE";
    			caption = "PPDS_CODE";
    		}
    	}

    	LocalizedString propCaption = getLocalizedString( connection, caption );
    	//default type for these properties is string
		PropertyRecord property = createFakeProperty( propertyName, levelRec.getDimensionUniqueName() , 
		        levelRec.getHierarchyUniqueName(), levelRec.getUniqueName(), roleType, StringType.DEFAULTSTRINGTYPE, propCaption );

		property.setCatalogName( getCatalogNameFromConnection( connection ));
		// The cube name comes from the request restrictions, and is null when no cube restriction
		// is given.
		property.setCubeName( (String)restrictions.getValueOf( RestrictionType.CUBE, null ));

     	propertyRecords.add( property );       
    	
    }
	
    /*
     * This method adds a fake member key, rollup or PPDS code property for the given role at hierarchy level.
    */
	private void addFakeIntrinsicPropertyForHierarchy( XMLAConnection connection,IRestrictions restrictions, List<PropertyRecord> propertyRecords, HierarchyRecord hierRec, RoleTypeEnum roleType )
    {
    	String propertyName="";
    	String caption="";
    	if (roleType == RoleTypeEnum.BUSINESS_KEY)
    	{
    		propertyName = "MEMBER_KEY";
    		StringBuilder newCaption = new StringBuilder();
    		newCaption.append(hierRec.getCaption().toString());
    		newCaption.append(" - Key");
    		caption = newCaption.toString();
    	}
    	else
    	{
    		if (roleType == RoleTypeEnum.MEMBER_ROLLUP)
    		{
    			propertyName = "_rollupType";
    			caption = "_rollupType";
    		}
    		else if (roleType == RoleTypeEnum.PPDS_CODE)
    		{
    			propertyName = "PPDS_CODE";
    			caption = "PPDS_CODE";
    		}
    	}

    	LocalizedString propCaption = getLocalizedString( connection, caption );
    	//default type for these properties is string
		PropertyRecord property = createFakeProperty( propertyName, hierRec.getDimensionUniqueName() , 
		        hierRec.getUniqueName(), null, roleType, StringType.DEFAULTSTRINGTYPE, propCaption );

		property.setCatalogName( getCatalogNameFromConnection( connection ));
		property.setCubeName( (String)restrictions.getValueOf( RestrictionType.CUBE, null ));

     	propertyRecords.add( property );      
    }    
    
	private List<PropertyRecord> getAndReturnCachedProperties( ExecutionEnvironment executionEnvironment, XMLAConnection connection, IRestrictions restrictions )
	{		
        String dunRes = restrictions.getTypedValueOf( RestrictionType.DIMENSION_UNIQUE_NAME, String.class );
		String hunRes = restrictions.getTypedValueOf( RestrictionType.HIERARCHY_UNIQUE_NAME, String.class );
		String lunRes = restrictions.getTypedValueOf( RestrictionType.LEVEL_UNIQUE_NAME, String.class );

		XMLACapabilities capabilities = connection.getCapabilities();  
		// For providers that expose hierarchies as dimensions, a dimension restriction with no
		// hierarchy restriction is treated as a hierarchy name, and the dimension name is always
		// dropped.
		if ( capabilities.canReturnHierarchiesAsDimensions() )
		{
            // When hierarchies are returned as dimensions, we only work with hierarchies
			if ( null != dunRes && null == hunRes)
				hunRes = dunRes;
			dunRes = null;
		}
        
        DimensionRecord dimRec = null;
        HierarchyRecord hierRec = null;         
        LevelRecord levelRec = null;
        
        // Let's validate the DUN and HUN and the LUN
        if (null != dunRes)
        {
            dimRec = getDimensionRecord( executionEnvironment, connection, restrictions, dunRes );
            if (null == dimRec)
            {		
                throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_DIMENSION,dunRes, restrictions.getTypedValueOf(RestrictionType.CUBE,String.class),restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class));
            }
        }
        if (null != hunRes)
        {
            hierRec = getHierarchyRecord( executionEnvironment, connection, restrictions, hunRes );	
            if (null == hierRec)
            {		
                throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_HIERARCHY, hunRes,restrictions.getTypedValueOf(RestrictionType.CUBE,String.class),restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class));
            }
        }
        
        if (null != lunRes)
        {
            levelRec = getLevelRecord( connection, restrictions, lunRes );
            if (null == levelRec)
            {		
                throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_LEVEL,lunRes);
            }
        }
        
        // first check the cache
        List<PropertyRecord> answer = getCachedMetadata(MetadataOperation.PROPERTIES, restrictions);
        if (null != answer)
        {
            // Fake properties are appended to the list the cache returned, after the lookup and
            // before paging, so FROM and SIZE count them as well.
            addFakePropertiesForRestrictions(executionEnvironment, connection, restrictions, answer, dimRec, hierRec, levelRec);
            
            answer = applyFromAndSizeForProperties(restrictions, answer);
            
            return answer;
        }
        
        // Get all properties and stick in cache. Only specify catalog, schema and cube when prefetching!
        IRestrictions newRestrictions;
        // When prefetching, only catalog, schema and cube key the cached list, so one fetch serves
        // every later dimension, hierarchy or level request on the same cube.
        if ( canPrefetchModelMetadata() )
            newRestrictions = restrictions.duplicate(new RestrictionType[]{ RestrictionType.CATALOG, RestrictionType.SCHEMA, RestrictionType.CUBE } );
        else
            newRestrictions = restrictions.duplicate();  // make a copy so we don't inadvertently ruin the original

        answer = getAllProperties(executionEnvironment, connection, newRestrictions );
        //sort the answer in the desired order (by rank)
        Collections.sort(answer, new RankComparator()); 
        // next save the allproperties in the cache
        putCachedMetadata(MetadataOperation.PROPERTIES, newRestrictions, answer);

        // get the value out of the cache
        List<PropertyRecord> cachedAnswer = getCachedMetadata(MetadataOperation.PROPERTIES, restrictions);
        if (null != cachedAnswer)
        {
            addFakePropertiesForRestrictions(executionEnvironment, connection, restrictions, cachedAnswer, dimRec, hierRec, levelRec);
            
            cachedAnswer = applyFromAndSizeForProperties(restrictions, cachedAnswer);
            
            return cachedAnswer;
        }
        // filter it
        answer = filterPropertyRecords( answer, dunRes, hunRes, lunRes);     
        addFakePropertiesForRestrictions(executionEnvironment, connection, restrictions, answer, dimRec, hierRec, levelRec);
        
        answer = applyFromAndSizeForProperties(restrictions, answer);
        
        return answer;
        	
	}

	private List<PropertyRecord> applyFromAndSizeForProperties(IRestrictions restrictions, List<PropertyRecord> answer)
    {
        // FROM defaults to 0 and SIZE to Integer.MAX_VALUE, so with neither restriction present
        // the list is returned as is. Example: 10 records, FROM 4, SIZE 3 gives indexes 4 to 6;
        // FROM 4, SIZE 20 gives indexes 4 to 9, clamped to the list size.
        int from = (Integer)restrictions.getValueOf(RestrictionType.FROM, 0);            
        int size = (Integer)restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);

        if (from != 0)
        {
            int toIndex = answer.size();
            // A FROM at or past the end gives an empty, immutable list rather than an exception.
            if (from >= toIndex)
            {
                // FIXME: should this be an exception ???
                return Collections.emptyList();
            }
            else
            {
                // A SIZE of 0 together with a nonzero FROM means "everything from FROM on", not an
                // empty page; with FROM 0, a SIZE of 0 gives an empty sublist instead.
                if (size != 0)
                    toIndex = Math.min(from+size, answer.size());
                // subList returns a view backed by the list it was cut from, so later changes to
                // that list show through the page.
                return answer.subList(from,  toIndex);
            }
        }
        else if (size != Integer.MAX_VALUE)
        {
            return answer.subList(0, Math.min(size, answer.size()));
        }
        else
        {
            return answer;
        }
    }

    private void addFakePropertiesForRestrictions(ExecutionEnvironment executionEnvironment, XMLAConnection connection,
                                                    IRestrictions restrictions, List<PropertyRecord> answer, DimensionRecord dimRec,
                                                    HierarchyRecord hierRec, LevelRecord levelRec)
    {
        if (levelRec != null) {
            addFakeIntrinsicLevelProperties( executionEnvironment,connection,answer,restrictions,levelRec );
        } else if (hierRec != null) {
            addFakeIntrinsicHierProperties( executionEnvironment,connection,answer,restrictions,hierRec );
        } else {
            addFakePropertiesForAllHierarchies(executionEnvironment, connection, restrictions, answer);
        }
    }

    private List<PropertyRecord> getAllProperties( ExecutionEnvironment executionEnvironment, XMLAConnection connection, IRestrictions restrictions )
	{
	    XMLACapabilities capabilities = connection.getCapabilities(); 

	    KeyValueList xmlaProperties = new KeyValueList();
        KeyValueList xmlaRestrictions = new KeyValueList();


        // The duplicate keeps the caller's restrictions unchanged while FROM and SIZE are taken
        // out for the server request.
        IRestrictions newRestrictions = restrictions.duplicate();  // make a copy so we don't inadvertently ruin the original
        // Though the user may have specified FROM and SIZE as restrictions for this call, we need to
        // remove them when calling getProperties. Why? Because multiple calls may end up here to get 
        // all properties and filter them.  But we only want to do most of the work once.  Thus, we don't want
        // to get all properties over and over again when different FROM and SIZE values are specified.
        // Since we can't tell the underlying engine to do so, we need to do it here.
        newRestrictions.remove( RestrictionType.FROM );
        newRestrictions.remove( RestrictionType.SIZE );
        
        String catalogName = newRestrictions.getTypedValueOf( RestrictionType.CATALOG, String.class );
        String schemaName = newRestrictions.getTypedValueOf( RestrictionType.SCHEMA, String.class );
        String cubeName = newRestrictions.getTypedValueOf( RestrictionType.CUBE, String.class );
        
        // CATALOG_NAME and CUBE_NAME are always sent, even when null; SCHEMA_NAME is sent only
        // when present.
        xmlaRestrictions.add( "CATALOG_NAME", catalogName );
        if ( null != schemaName  )
            xmlaRestrictions.add( "SCHEMA_NAME", schemaName );
        xmlaRestrictions.add( "CUBE_NAME", cubeName );
        
        // The log context is always exited in the finally block, even when a missing column
        // throws.
        XMLALogContext logCtx = XMLALogContext.enter();
        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.PROPERTIES);
        
        ArrayList<PropertyRecord> propertyRecords = null;
        
        try
        {
            XMLARowset rowset =  connection.performDiscoverRequest( executionEnvironment, "MDSCHEMA_PROPERTIES" , xmlaRestrictions, xmlaProperties );
                
            // get columns ordinals
            int cubeNameOrd = rowset.getColumnOrdinal( "CUBE_NAME" );
            int propertyNameOrd = rowset.getColumnOrdinal( "PROPERTY_NAME" );
            int dimensionUniqueNameOrd = rowset.getColumnOrdinal( "DIMENSION_UNIQUE_NAME" );
            int hierarchyUniqueNameOrd = rowset.getColumnOrdinal( "HIERARCHY_UNIQUE_NAME" );
            int levelUniqueNameOrd = rowset.getColumnOrdinal( "LEVEL_UNIQUE_NAME" );
            int propertyCaptionOrd = rowset.getColumnOrdinal( "PROPERTY_CAPTION" );        
            int dataTypeOrd = rowset.getColumnOrdinal( "DATA_TYPE" );
            int descriptionOrd = rowset.getColumnOrdinal( "DESCRIPTION" );
            int schemaNameOrd = rowset.getColumnOrdinal( "SCHEMA_NAME" ); 
            int numericScaleOrd = rowset.getColumnOrdinal( "NUMERIC_SCALE" ); 
            int numericPrecisionOrd = rowset.getColumnOrdinal( "NUMERIC_PRECISION" ); 
        
            
            String propertyName = null;
            String sDUN = null;
            String sHUN = null;
            String sLUN = null;
            int dbScale = -1;
            int dbPrecision = -1;
            
            LevelRecord levelRec = null;
            DimensionRecord dimRec = null;
            HierarchyRecord hierRec = null;
            
            propertyRecords = new ArrayList<PropertyRecord>(rowset.numRows() );
            
            for ( int i = 0; i < rowset.numRows(); i++ )           
            {
                XMLARow currentRow = rowset.getRow(i);
                
                XMLAValue value = null;
                
                // the next 4 columns are keys for this record
                value = currentRow.getValue(propertyNameOrd);
                if ( !value.isNull() )
                    propertyName = value.getString();
                else
                {
                    // PROPERTY_NAME, DIMENSION_UNIQUE_NAME, HIERARCHY_UNIQUE_NAME,
                    // LEVEL_UNIQUE_NAME, PROPERTY_CAPTION, CUBE_NAME and DATA_TYPE are required
                    // and a null in any of them ends the whole request; DESCRIPTION, SCHEMA_NAME
                    // and the numeric columns are optional.
                    throwMissingColumnException("PROPERTY_NAME");
                }
                
                value = currentRow.getValue(dimensionUniqueNameOrd);
                if ( !value.isNull() )
                {
                    sDUN  = value.getString();
                    // Rows on the measures dimension are skipped before any dimension, hierarchy
                    // or level lookup is made.
                    if (sDUN.equals("[Measures]"))
                    {
                        // ignore the properties on the measures dimension as we are not interested in this stuff.
                        continue;
                    }
                }
                else
                {
                    throwMissingColumnException("DIMENSION_UNIQUE_NAME");
                }                
                // Rows usually arrive grouped by dimension, hierarchy and level, so a lookup is
                // repeated only when the name changes from the previous row. A new dimension
                // clears the hierarchy and level kept from the last row, and a new hierarchy
                // clears the level.
                if (null == dimRec || false == sDUN.equals( dimRec.getUniqueName() )){    
                    // avoid getting dimension more than necessary
                    dimRec = getDimensionRecord( executionEnvironment, connection, newRestrictions, sDUN );
                hierRec = null;
                levelRec = null;
                }
                
                value = currentRow.getValue(hierarchyUniqueNameOrd);
                if (!value.isNull())
                    sHUN = value.getString();
                else
                {
                    throwMissingColumnException("HIERARCHY_UNIQUE_NAME");
                }
                if (null == hierRec || false == sHUN.equals(hierRec.getUniqueName()))
                {
                    // avoid lookup in the hierarchy cache
                    hierRec = getHierarchyRecord( executionEnvironment, connection, newRestrictions, sHUN );
                    levelRec = null;
                }
                
                value = currentRow.getValue(levelUniqueNameOrd);
                if (!value.isNull())
                    sLUN = value.getString();
                else
                {
                    throwMissingColumnException("LEVEL_UNIQUE_NAME");
                }
                if (null == levelRec || false == sLUN.equals(levelRec.getUniqueName()))
                {
                    // avoid lookup in the level cache
                    levelRec = getLevelRecord( connection, newRestrictions, sLUN );
                }
                
                // The record takes the hierarchy name as its dimension name, matching the
                // hierarchy-only handling in getAndReturnCachedProperties.
                if ( capabilities.canReturnHierarchiesAsDimensions() )
                {
                    // Here we only work with hierarchies, as we cannot relate dimensions to hierarchies.  
                    // For example we cannot tell which dimension a 'auto' hierarchy is related too.
                    sDUN  = hierRec.getUniqueName();
                } 

                // When member keys cannot be faked, the server's KEY0 and KEY1 rows are turned
                // into key properties here; KEY0 is handled before KEY1 is seen for the same
                // level.
                if ( false == capabilities.canFakeMemberKey())
                {
                    if (propertyName.equals("KEY0"))
                        createKey0Property( connection,newRestrictions, propertyRecords,hierRec, levelRec, sDUN, sLUN );
                    else
                        if (propertyName.equals("KEY1"))
                            updateMultiPartKeyProperty( propertyRecords, hierRec, sLUN );
                }
                
                if ( false == skipProperty(executionEnvironment, connection, propertyName, null) )
                {			
                    String uniqueName = createPropertyUniqueName( hierRec, propertyName, sLUN );
                    // Server rows that repeat a unique name already added for this hierarchy are
                    // dropped, so each property appears once.
                    if ( ! doesPropertyRecordExist( propertyRecords, hierRec, uniqueName ))
                    {
                        PropertyRecord propRec = new PropertyRecord();
                        propRec.setUniqueName( uniqueName );
                        propRec.setName(propertyName);
                        propRec.setDimensionUniqueName( sDUN );
                        propRec.setHierarchyUniqueName( hierRec.getUniqueName());
                        // Parent-child properties get no level unique name, matching the fake
                        // hierarchy-level properties.
                        if (false == hierRec.isParentChild() )
                        {
                            // Only non parent-child hierarchies have a level unique name
                            propRec.setLevelUniqueName( sLUN );
                        }	
            
                        
                        String newCaption = null;					
                        // Without faked member keys, a MEMBER_KEY caption is built from the
                        // hierarchy and level rather than read from the row.
                        if (capabilities.canFakeMemberKey() == false && propertyName.equals("MEMBER_KEY"))
                            newCaption = constructMemberKeyCaption( executionEnvironment, connection,newRestrictions, hierRec,sLUN,levelRec  );
                        else
                        {
                            value = currentRow.getValue( propertyCaptionOrd );
                            if (!value.isNull())
                                newCaption = value.getString();
                                
                        }
                            
                        if (null == newCaption)
                        {
                            throwMissingColumnException("PROPERTY_CAPTION");
                        }
                        propRec.setCaption(getLocalizedString(connection, newCaption));                    
                        
                        // this is an optional column.					
                        value = currentRow.getValue( descriptionOrd );
                        if ( !value.isNull())
                            propRec.setDescription( value.getString() );
                        
                        propRec.setCatalogName( getCatalogNameFromConnection(connection) );
                        
                        // this is an optional column.
                        value = currentRow.getValue( schemaNameOrd );
                        if ( !value.isNull()  )
                            propRec.setSchemaName( value.getString() );
                        value = currentRow.getValue( cubeNameOrd );
                        if ( !value.isNull() )
                            propRec.setCubeName( value.getString() );
                        else
                        {
                            throwMissingColumnException("CUBE_NAME");
                        }
                        // Scale and precision are reset to 0 for each row, so a null column never
                        // carries over the previous row's value.
                        dbScale = 0;
                        value = currentRow.getValue( numericScaleOrd );
                        if (!value.isNull())
                            dbScale = value.getInteger();
                        
                        dbPrecision = 0;
                        value = currentRow.getValue(numericPrecisionOrd );
                        if (!value.isNull())
                            dbPrecision = value.getInteger();				
                        
                        value = currentRow.getValue( dataTypeOrd );
                        if (!value.isNull())    {
                            int intValue = value.getInteger();
                            setPropertyDatatypeInfo(propRec, intValue, dbPrecision, dbScale);
                        }
                        else
                        {
                            throwMissingColumnException("DATA_TYPE");
                        }
                        
                        // a "MEMBER_KEY" property gets the business key role.
                        if (propertyName.equals("MEMBER_KEY") )
                            propRec.setRoleType(RoleTypeEnum.BUSINESS_KEY);			
                                            
                        // The unique id is derived from the unique name, so records with the same
                        // name get the same id.
                        propRec.setUniqueId(RecordType.PROPERTY,  propRec.getUniqueName());
                                            
                        propertyRecords.add( propRec );
                    }
                }
            }
        }
        finally
        {
            logCtx.exit();
        }
		return propertyRecords;
	}


}
