package com.norbevia.xqe.data.providers.olap.xmla;
import com.norbevia.xqe.data.olap.common.MSASCommonDimTypes;
import com.norbevia.xqe.data.olap.common.MSASCommonHierStructure;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARow;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARowset;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.RankComparator;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class XMLAMetadataProvider
    extends MetadataProviderEnvironmentHelper<XMLAConnection>
    implements IOLAPMetadataProvider
{

    /**
     * Returns a <code>List</code> of hierarchy records that satisfy the given
     * restrictions. If no record satisfies the restrictions, returns an empty list.
     */
    @Override
    protected List<HierarchyRecord> getHierarchies(
        ExecutionEnvironment    executionEnvironment,
        XMLAConnection          connection,
        IRestrictions           restrictions
    )
    {
        XMLALogContext logCtx = XMLALogContext.enter();
        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.HIERARCHIES);
        try
        {
            validateHierarchyRestrictions(restrictions);

            boolean useCache = canUseCache();

            List<HierarchyRecord> answer = null;

            // The copy lets the catalog name case be adjusted and used as the cache key without
            // changing the caller's restrictions. Those restrictions are read again below for the
            // cache lookup after the put and for paging.
            IRestrictions newRestrictions = restrictions.duplicate( );
            // Fix catalog name case if needed
            fixCatalogNameCase( newRestrictions );

            // These names come from the original restrictions, so the XMLA request uses the
            // catalog as the caller gave it, not the case-adjusted copy.
            String catalogName = (String)restrictions.getTypedValueOf( RestrictionType.CATALOG, String.class );
            String schemaName = (String)restrictions.getValueOf( RestrictionType.SCHEMA );
            String cubeName = (String)restrictions.getValueOf( RestrictionType.CUBE );

            // These are the filter values used after the request. The branches below can replace
            // them with the names that are actually sent to the server.
            String dunRes = (String)restrictions.getValueOf( RestrictionType.DIMENSION_UNIQUE_NAME );
            String hunRes = (String)restrictions.getValueOf( RestrictionType.HIERARCHY_UNIQUE_NAME );

            if( useCache )
            {
                answer = getCachedMetadata( MetadataOperation.HIERARCHIES, newRestrictions );
                if (null != answer)
                {
                    return answer;
                }
            }

            // When model metadata can be prefetched, only catalog, schema and cube are kept. The
            // discover request then fetches every hierarchy of the cube so the cache holds the
            // full set, and dunRes or hunRes narrows the result afterwards.
            if( canPrefetchModelMetadata( ) )
                newRestrictions = restrictions.duplicate( new RestrictionType[] { RestrictionType.CATALOG, RestrictionType.SCHEMA, RestrictionType.CUBE } );

            String dimensionUniqueName = (String)newRestrictions.getValueOf( RestrictionType.DIMENSION_UNIQUE_NAME );
            String hierarchyUniqueName = (String)newRestrictions.getValueOf( RestrictionType.HIERARCHY_UNIQUE_NAME );

            XMLACapabilities capabilities = connection.getCapabilities( );
            KeyValueList xmlaProperties = new KeyValueList( );
            KeyValueList xmlaRestrictions = new KeyValueList( );
            answer = new ArrayList<HierarchyRecord>( );

            xmlaRestrictions.add( "CATALOG_NAME", catalogName );

            if( null != schemaName )
                xmlaRestrictions.add( "SCHEMA_NAME", schemaName );
            xmlaRestrictions.add( "CUBE_NAME", cubeName );

            // If the server lists hierarchies as dimensions, a dimension unique name is really a
            // hierarchy unique name. It is sent as HIERARCHY_UNIQUE_NAME and kept as hunRes, and
            // dunRes stays as the caller gave it.
            if( capabilities.canReturnHierarchiesAsDimensions( ) )
            {
                // Server returns hierarchies as dimensions
                // Provider needs to be able to query by dimension (in form of
                // dimension unique name) or hierarchy (also in form of
                // dimension unique name) 
                if( null != hierarchyUniqueName )
                {
                    // Remember the hierarchy name for filtering
                    hunRes = hierarchyUniqueName;

                    // Hierarchy unique name is provided, use it in the query
                    xmlaRestrictions.add( "HIERARCHY_UNIQUE_NAME", hierarchyUniqueName );
                }
                else if( null != dimensionUniqueName )
                {
                    // Remember the hierarchy name for filtering
                    hunRes = dimensionUniqueName;

                    // Dimension unique name must be in fact hierarchy unique name
                    // pack it to hierarchy restriction
                    xmlaRestrictions.add( "HIERARCHY_UNIQUE_NAME", dimensionUniqueName );
                }
            }
            else
            {
                // Server return real hierarchies
                if( null != dimensionUniqueName )
                {
                    // Remember the dimension name for filtering
                    dunRes = dimensionUniqueName;

                    xmlaRestrictions.add( "DIMENSION_UNIQUE_NAME", dimensionUniqueName );
                }

                if( null != hierarchyUniqueName )
                {
                    // Remember the hierarchy name for filtering
                    hunRes = hierarchyUniqueName;

                    xmlaRestrictions.add( "HIERARCHY_UNIQUE_NAME", hierarchyUniqueName );
                }
            }

            XMLARowset rowset =
                connection.performDiscoverRequest(
                    executionEnvironment,
                    "MDSCHEMA_HIERARCHIES",
                    xmlaRestrictions,
                    xmlaProperties
                );

            int cubeNameOrd              = rowset.getColumnOrdinal( "CUBE_NAME" );
            int dimensionUniqueNameOrd   = rowset.getColumnOrdinal( "DIMENSION_UNIQUE_NAME" );
            int defaultMemberOrd         = rowset.getColumnOrdinal( "DEFAULT_MEMBER" );
            int hierarchyCaptionOrd      = rowset.getColumnOrdinal( "HIERARCHY_CAPTION" );
            int hierarchyUniqueNameOrd   = rowset.getColumnOrdinal( "HIERARCHY_UNIQUE_NAME" );
            int hierarchyCardinalityOrd  = rowset.getColumnOrdinal( "HIERARCHY_CARDINALITY" );
            int structureOrd             = rowset.getColumnOrdinal( "STRUCTURE" );
            int descriptionOrd           = rowset.getColumnOrdinal( "DESCRIPTION" );
            int schemaNameOrd            = rowset.getColumnOrdinal( "SCHEMA_NAME" );
            int hierarchyNameOrd         = rowset.getColumnOrdinal( "HIERARCHY_NAME" );
            int dimensionTypeOrd         = rowset.getColumnOrdinal( "DIMENSION_TYPE" );
            int allMemberOrd             = rowset.getColumnOrdinal( "ALL_MEMBER" );
            int hierarchyOriginOrd       = rowset.getColumnOrdinal( "HIERARCHY_ORIGIN" );
            int hierarchyDisplayFolderOrd= rowset.getColumnOrdinal( "HIERARCHY_DISPLAY_FOLDER" );
            int hierarchyOrdinalOrd      = rowset.getColumnOrdinal( "HIERARCHY_ORDINAL" );
            int parentChildOrd           = rowset.getColumnOrdinal( "PARENT_CHILD" );

            // Each record's rank starts as its row position. Measure hierarchies and servers that
            // supply HIERARCHY_ORDINAL change it further down.
            for( int i = 0; i < rowset.numRows( ); i++ )
            {
                XMLARow currentRow = rowset.getRow( i );
                HierarchyRecord hierRec = new HierarchyRecord( );
                XMLAValue value = null;
                String caption = null;

                // The catalog comes from the connection, not the row, so every record carries the
                // connection's catalog name.
                hierRec.setRank( i );

                hierRec.setCatalogName( getCatalogNameFromConnection(connection) );

                value = currentRow.getValue( schemaNameOrd );
                if( !value.isNull( ) )
                    hierRec.setSchemaName( value.getString( ) );

                value = currentRow.getValue( cubeNameOrd );
                if( !value.isNull( ) )
                    hierRec.setCubeName( value.getString( ) );
                else
                    throwMissingColumnException( "CUBE_NAME" );

                value = currentRow.getValue( hierarchyUniqueNameOrd );
                if( !value.isNull( ) )
                {
                    hierRec.setUniqueName( value.getString( ) );

                    // If server return hierarchies as dimensions, then
                    // dimension unique name is the same as hierarchy unique name
                    if( capabilities.canReturnHierarchiesAsDimensions( ) )
                        hierRec.setDimensionUniqueName( hierRec.getUniqueName( ) );
                }
                else
                    throwMissingColumnException( "HIERARCHY_UNIQUE_NAME" );

                value = currentRow.getValue( hierarchyCaptionOrd );
                if( !value.isNull( ) )
                {
                    caption = value.getString( );
                    hierRec.setCaption( getLocalizedString( connection, caption ) );
                }
                else
                    throwMissingColumnException( "HIERARCHY_CAPTION" );


                // A null or empty HIERARCHY_NAME falls back to the caption. The caption is always
                // non-null here because a null caption has already thrown.
                value = currentRow.getValue( hierarchyNameOrd );
                if( !value.isNull( ) &&
                     value.getString( ).length( ) > 0 
                  )
                    hierRec.setName( value.getString( ) );
                else
                    hierRec.setName( caption );

                value = currentRow.getValue( dimensionUniqueNameOrd );

                if( !value.isNull( ) )
                {
                    // If server return hierarchies as dimensions, then
                    // dimension unique name == hierarchy unique name and 
                    // has been initialized already before
                    if( !capabilities.canReturnHierarchiesAsDimensions( ) )
                        hierRec.setDimensionUniqueName( value.getString( ) );
                }
                else
                    throwMissingColumnException( "DIMENSION_UNIQUE_NAME" );

                value = currentRow.getValue( dimensionTypeOrd );
                if( !value.isNull( ) )
                {
                    DimensionTypeEnum type = MSASCommonDimTypes.convertOLEDBDimensionTypeToEnum( value.getInteger( ) );

                    // Force measure hierarchy to rank Integer.MAX_VALUE
                    if( type == DimensionTypeEnum.MEASURE )
                    {
                        hierRec.setRank( Integer.MAX_VALUE );
                    }
                    // If rank is to be re-calculated
                    else if( capabilities.canApplyNewRankToHierarchies( ) )
                    {
                        // HIERARCHY_ORDINAL is read without a null check.
                        value = currentRow.getValue( hierarchyOrdinalOrd );
                        hierRec.setRank( value.getInteger( ) );
                    }
                }

                value = currentRow.getValue( descriptionOrd );
                if( !value.isNull( ) )
                    hierRec.setDescription( value.getString( ) );

                value = currentRow.getValue( defaultMemberOrd );
                if( !value.isNull( ) )
                {
                    // For the measure hierarchy keep the default measure
                    // only if that measure exists
                    if( hierRec.getUniqueName( ).equals( "[Measures]" ) )
                    {
                        MetadataRestriction newMeasureRestrictions =
                            new MetadataRestriction( );
                        newMeasureRestrictions.add(
                            RestrictionType.CATALOG,
                            newRestrictions.getValueOf( RestrictionType.CATALOG )
                        );

                        newMeasureRestrictions.add(
                            RestrictionType.CUBE,
                            newRestrictions.getValueOf( RestrictionType.CUBE )
                        );

                        newMeasureRestrictions.add(
                            RestrictionType.HIERARCHY_UNIQUE_NAME,
                            hierRec.getUniqueName( )
                        );

                        newMeasureRestrictions.add(
                            RestrictionType.MEASURE_UNIQUE_NAME,
                            value.getString( )
                        );

                        if (validateDefaultMeasure(
                                executionEnvironment,
                                connection,
                                newMeasureRestrictions
                            )
                        ) {
                            hierRec.setDefaultMemberUniqueName( value.getString( ) );
                        }
                    }
                    else
                        hierRec.setDefaultMemberUniqueName( value.getString( ) );
                }
                else
                    throwMissingColumnException( "DEFAULT_MEMBER" );

                value = currentRow.getValue( allMemberOrd );
                if( !value.isNull( ) )
                    hierRec.setHighestRollupMemberUniqueName( value.getString( ) );

                value = currentRow.getValue( hierarchyCardinalityOrd );
                if( !value.isNull( ) )
                    hierRec.setCardinality( value.getInteger( ) );
                else
                    throwMissingColumnException( "HIERARCHY_CARDINALITY" );

                value = currentRow.getValue( parentChildOrd );
                if( !value.isNull( ) )
                {
                    boolean boolValue = value.getBoolean( );

                    // Force measure hierarchy to be p/c
                    if( hierRec.getUniqueName( ).equals( "[Measures]" ) )
                    {
                        hierRec.setParentChild( true );
                    }
                    else if(
                            boolValue
                            &&
                            capabilities.canFakeExtraLevelForParentChildHierarchy( )
                           )
                    {
                        hierRec.setParentChild( false );
                        hierRec.setDynamicFieldAsBoolean( "isFakeLevelBasedHierarchy", true );
                    }
                    else
                    {
                        hierRec.setParentChild( boolValue );
                    }
                }
                else
                {
                    // Force measure hierarchy to be p/c
                    if( hierRec.getUniqueName( ).equals( "[Measures]" ) )
                    {
                        hierRec.setParentChild( true );
                    }
                    else if( capabilities.canDetermineParentChildByLevelNames( ) )
                    {
                        MetadataRestriction newPCRestrictions =
                            new MetadataRestriction( );
                        newPCRestrictions.add(
                            RestrictionType.CATALOG,
                            newRestrictions.getValueOf( RestrictionType.CATALOG )
                        );

                        newPCRestrictions.add(
                            RestrictionType.CUBE,
                            newRestrictions.getValueOf( RestrictionType.CUBE )
                        );

                        newPCRestrictions.add(
                            RestrictionType.HIERARCHY_UNIQUE_NAME,
                            hierRec.getUniqueName( )
                        );

                        hierRec.setParentChild(
                            isParentChildHierarchyBasedOnLevelNames(
                                executionEnvironment,
                                connection,
                                newPCRestrictions
                            )
                        );
                    }
                    else
                    {
                        hierRec.setParentChild( false );
                    }
                }

                value = currentRow.getValue( hierarchyDisplayFolderOrd );
                if( !value.isNull( ) )
                    hierRec.setDisplayPath( value.getString( ) );

                // HIERARCHY_ORIGIN is handled after PARENT_CHILD, so bit 1 on an attribute
                // hierarchy can turn parent-child on even when PARENT_CHILD said false. Bit 1 has
                // an effect only when bit 2 is also set; for example 3 gives attribute plus
                // parent-child, 2 gives attribute only, and 1 gives neither.
                value = currentRow.getValue( hierarchyOriginOrd );
                if( !value.isNull( ) )
                {
                    int intValue = value.getInteger( );

                    // Figure out if hierarchy is attribute hierarchy
                    if( ( 2 & intValue )
                            != 0 )
                    {
                        hierRec.setAttributeHierarchy( true );

                        // An attribute hierarchy that also has bit 1 set
                        // is treated as p/c
                        if( ( 1 & intValue )
                                != 0 )
                        {
                            hierRec.setParentChild( true );
                        }
                    }
                    else
                    {
                        hierRec.setAttributeHierarchy( false );
                    }
                }

                value = currentRow.getValue( structureOrd );
                if( !value.isNull( ) )
                {
                    int intValue = value.getInteger( );

                    // The structure conversion runs after parent-child is settled. The
                    // forced-unbalanced checks below rely on the final ragged and parent-child
                    // flags.
                    MSASCommonHierStructure.convertHierarchyStructure(
                        hierRec,
                        intValue
                    );
                }
                else
                    throwMissingColumnException( "STRUCTURE" );

                // The two checks are exclusive. A ragged hierarchy is handled by the first branch,
                // and the parent-child branch only logs for hierarchies that are not ragged.
                if(
                    capabilities.canForceRaggedToUnbalanced() &&
                    hierRec.isRagged()
                  )
                {
                    hierRec.setBalanced( false );

                    if( XMLALog.getLogger( "Metadata" ).isOn( ) )
                    {
                        XMLALog.getLogger( "Metadata" ).log(
                            "Ragged hierarchy changed to unbalanced:" + 
                            hierRec.getUniqueName( )
                        );
                    }
                }

                else if(
                         capabilities.canForceParentChildToUnbalanced( ) &&
                         hierRec.isParentChild( )
                       )
                {
                    hierRec.setBalanced( false );

                    if( XMLALog.getLogger( "Metadata" ).isOn( ) )
                    {
                        XMLALog.getLogger( "Metadata" ).log(
                            "Parent-Child hierarchy changed to unbalanced:" +
                            hierRec.getUniqueName( )
                        );
                    }
                }

                // After the caption fallback the name can still be empty, for example when the
                // caption is empty. The last identifier of the unique name is used then, and a
                // unique name that cannot be parsed fails the whole request.
                if( hierRec.getName( ) == null || hierRec.getName( ).length( ) == 0 )
                {
                    try
                    {
                        String name =
                            UniqueNameParser.parseLastIdentifier( 
                                hierRec.getUniqueName( ) 
                            );
                        hierRec.setName( name );
                    }
                    catch ( UniqueNameParserException e )
                    {
                        if( XMLALog.isOn( "Exception", LogLevel.ERROR ) )
                        {
                            XMLALog.getLogger( "Exception" ).log(
                                LogLevel.ERROR,
                                "Unable to parse hierarchy name. Stack trace:",
                                e
                            );
                        }
                        throw new XQERuntimeException( XQEMessageKeys.GEN_UnexpectedException, e );
                    }
                }

                hierRec.setUniqueId( RecordType.HIERARCHY, hierRec.getUniqueName( ) );

                answer.add( hierRec );
            }

            // Sort answer if needed
            if( capabilities.canSortHierarchiesByOrdinal( ) )
            {
                // The sort is stable, so hierarchies with equal rank keep the server's row order.
                java.util.Collections.sort(
                    answer,
                    new RankComparator( )
                );
            }

            if( useCache )
            {
                putCachedMetadata( MetadataOperation.HIERARCHIES, newRestrictions, answer );

                // The full unfiltered list was just stored under newRestrictions. Looking up again
                // with the caller's original restrictions can return a cache view already narrowed
                // by dimension or hierarchy, and in that case local filtering and paging are
                // skipped.
                List<HierarchyRecord> cachedAnswer = getCachedMetadata( MetadataOperation.HIERARCHIES, restrictions );
                if (null != cachedAnswer)
                {
                    return cachedAnswer;
                }
            }
            
            // filterHierarchyRecords returns an empty list rather than null. The null check below
            // is a second guard.
            answer = filterHierarchyRecords( answer, dunRes, hunRes );

            if( null == answer )
                answer = Collections.emptyList( );

            // FROM defaults to 0 and SIZE to Integer.MAX_VALUE, so with no paging restrictions the
            // whole filtered list is returned.
            int from = (Integer)restrictions.getValueOf( RestrictionType.FROM, 0 );
            int size = (Integer)restrictions.getValueOf( RestrictionType.SIZE, Integer.MAX_VALUE );

            // With FROM at 0 the list is returned whole and SIZE is ignored, even when SIZE is
            // smaller than the list.
            if( from == 0 )
            {
                return answer;
            }

            int toIndex = answer.size( );

            if( size != 0 ) {
                // Math.min keeps the end index inside the list; for example from 5, size 10 and 12
                // records give subList(5, 12). When from + size overflows int it goes negative,
                // and subList then throws.
                toIndex = Math.min(from + size, answer.size( ) );
            }

            // SIZE 0 means everything from FROM to the end. A FROM larger than the list size makes
            // subList throw.
            return answer.subList( from, toIndex );
        }
        finally
        {
            // The log context opened at the top is always closed, including on early cache returns
            // and thrown exceptions.
            logCtx.exit( );
        }
    }

    /**
     * With no dimension name the list is returned as given, or empty if it is null. Otherwise only
     * records whose unique name equals dunRes are kept, and a null list then throws.
     */
    private List<DimensionRecord> filterDimensionRecords(
        List<DimensionRecord>    cachedAnswer,
        String                   dunRes
    )
    {
        if( dunRes == null )
        {
            if( cachedAnswer == null )
                return Collections.emptyList( );
            else
                return cachedAnswer;
        }
        else
        {
            List<DimensionRecord> answer = new ArrayList<DimensionRecord>( );
            for( DimensionRecord dimRec : cachedAnswer )
            {
                if( dunRes.equals( dimRec.getUniqueName( ) ) )
                {
                    answer.add( dimRec );
                }
            }

            return answer;

        }
    }

    /**
     * With both names null the list passes through. A dimension name is matched first and a
     * hierarchy name then narrows that match; with only a hierarchy name, records are matched on
     * their unique name alone.
     */
    private List<HierarchyRecord> filterHierarchyRecords(
        List<HierarchyRecord>    cachedAnswer,
        String                   dunRes,
        String                   hunRes
    )
    {
        if( dunRes == null && hunRes == null )
        {
            if( cachedAnswer == null )
                return Collections.emptyList( );
            else
                return cachedAnswer;
        }
        else
        {
            List<HierarchyRecord> answer = new ArrayList<HierarchyRecord>( );
            for( HierarchyRecord hierRec : cachedAnswer )
            {
                if( dunRes != null )
                {
                    if( dunRes.equals( hierRec.getDimensionUniqueName( ) ) )
                    {
                        if( hunRes != null )
                        {
                            if( hunRes.equals( hierRec.getUniqueName( ) ) )
                                answer.add( hierRec );
                        }
                        else
                        {
                            answer.add( hierRec );
                        }
                    }
                }
                else if( hunRes.equals( hierRec.getUniqueName( ) ) )
                {
                    answer.add( hierRec );
                }
            }

            return answer;

        }
    }

    /**
     * Records are matched against munRes. skipSelf drops the matching record and includeSiblings
     * keeps all the others. With both false the result is the match only, and with skipSelf and no
     * includeSiblings it is always empty.
     */
    private List<MeasureRecord> filterMeasureRecords(
        List<MeasureRecord>      cachedAnswer,
        String                   munRes,
        boolean                  skipSelf,
        boolean                  includeSiblings
    )
    {
        if( munRes == null )
        {
            if( cachedAnswer == null )
                return Collections.emptyList( );
            else
                return cachedAnswer;
        }
        else
        {
            List<MeasureRecord> answer = new ArrayList<MeasureRecord>( );

            for( MeasureRecord measureRec : cachedAnswer )
            {
                if( munRes.equals( measureRec.getUniqueName( ) ) )
                {
                    if( !skipSelf )
                    {
                        answer.add( measureRec );
                    }
                }
                else if( includeSiblings )
                {
                    answer.add( measureRec );
                }
            }

            return answer;
        }
    }

    /**
     * Returns true if the measure uniquename which is being default member 
     * of measure hierarchy is valid, and false otherwise.
     *
     * @param executionEnvironment The current execution environment.
     * @param connection The connection in which the metadata retrieval operation is being performed.
     * @param restrictions The set of restrictions to limit the search. Must include CATALOG, CUBE, HIERARCHY_UNIQUE_NAME and MEASURE_UNIQUE_NAME restriction.
     * @return The flag whether default measure is valid
     */
    private boolean validateDefaultMeasure(
        ExecutionEnvironment    executionEnvironment,
        XMLAConnection          connection,
        IRestrictions           restrictions
    )
    {
        String measureUniqueName =
            (String)restrictions.getValueOf( RestrictionType.MEASURE_UNIQUE_NAME );

        MeasureRecord measureRec =
            getMeasureRecord(
                executionEnvironment,
                connection,
                restrictions,
                measureUniqueName
            );

        // The default measure is valid exactly when a measure record is found for its unique name
        // within the given catalog, cube and hierarchy.
        return null != measureRec;
    }

    /**
     * Returns true if hierarchy is parent-child based on level names, false otherwise.
     *
     * @param executionEnvironment The current execution environment.
     * @param connection The connection in which the metadata retrieval operation is being performed.
     * @param restrictions The set of restrictions to limit the search. Must include CATALOG, CUBE and HIERARCHY_UNIQUE_NAME restriction.
     * @return The flag whether hierarchy is parent-child
     */
    private boolean isParentChildHierarchyBasedOnLevelNames(
        ExecutionEnvironment    executionEnvironment,
        XMLAConnection          connection,
        IRestrictions           restrictions
    )
    {
        String hierarchyUniqueName =
            (String)restrictions.getValueOf( RestrictionType.HIERARCHY_UNIQUE_NAME );

        // This starts as true, so a hierarchy with no levels counts as parent-child. Any level
        // caption other than "(All)" or one starting with "Level " makes it level-based.
        boolean isParentChild = true;
        MetadataRestriction newRestrictions =
            new MetadataRestriction( );
        newRestrictions.add(
            RestrictionType.CATALOG,
            restrictions.getValueOf( RestrictionType.CATALOG )
        );
        newRestrictions.add(
            RestrictionType.CUBE,
            restrictions.getValueOf( RestrictionType.CUBE )
        );
        newRestrictions.add(
            RestrictionType.HIERARCHY_UNIQUE_NAME,
            hierarchyUniqueName
        );

        List<LevelRecord> hierLevels =
            getLevels(
                newRestrictions
            );
        for( LevelRecord levelRec : hierLevels )
        {
            // toString on the caption means a level with a null caption throws here, so the null
            // test below never sees null.
            String caption = levelRec.getCaption( ).toString( );
            if(
                null != caption &&
                !caption.startsWith( "Level " ) && //$NON-NLS-1$
                !caption.equals( "(All)" ) //$NON-NLS-1$
              )
            {
                isParentChild = false;
                break;
            }
        }

        return isParentChild;
    }

}
