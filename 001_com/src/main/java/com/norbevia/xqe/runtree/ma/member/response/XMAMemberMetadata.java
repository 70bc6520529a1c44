package com.norbevia.xqe.runtree.ma.member.response;

import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.IDynamicField;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.StringField;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.XMATabularResultSet;
import com.norbevia.xqe.runtree.olap.OLAPXNodeRuntimeException;
import com.norbevia.xqe.trace.XQETrace;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

/**
 * Runtime node that answers a member or hierarchy metadata request by querying the OLAP provider's
 * metadata interface with the restrictions set on this node, and returns the results as a tabular
 * hybrid result set.
 */
public class XMAMemberMetadata extends XMAGenerateMemberResponse
{
	private static final long serialVersionUID = 1L;

	protected static final String ATTRIBUTE_CATALOG = "catalog";
	
	private String catalog;
	
	private IRestrictions restrictions = null;


	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getType()
	{
		return	XNodeTypeEnum.XMAMEMBERMETADATA;
	}

	@Override
	public ITabularResultSet executeImpl(XDataContext context )
	{
		ITabularResultSet result = null;
		
		if( getDataSource() == null )
			return null;
		
		// Restrictions are required to choose the query; without them the node reports a failed
		// planned query using the node id from isValidPlannedQuery.
		if( restrictions == null )
		{
			int nodeID = isValidPlannedQuery();

			throw new XQERuntimeException( XQEMessageKeys.PLN_MAQueryFailed, Integer.toString( nodeID ) );
		}
		
		ExecutionEnvironment exeEnvironment	= (ExecutionEnvironment)context.getEnvironment();

		context.setNodeId( this.getId() );
        // The content locale comes from the metadata connection in the context when present;
        // otherwise the arguments are built with a null locale.
        MetadataConnection metadataConnection = (MetadataConnection) context.getProperty("connection");
        Locale locale = null;
        if (metadataConnection != null)
        {
            locale = metadataConnection.getContentLocale();
        }
		MetadataQueryArguments arguments = new MetadataQueryArguments( getDataSource(), exeEnvironment, locale);

		// The provider is chosen by data source type, and a missing provider is an error rather
		// than an empty result.
		IOLAPDataProvider provider = ProviderManager.getInstance().getOLAPProvider( getDataSource().getType() );
		
		if( provider == null )
		{
			throw new OLAPXNodeRuntimeException( XQEMessageKeys.EXE_DataProviderNotFound, getDataSource().getType() );
		}
	
		IOLAPMetadataProvider metadataProvider = provider.getMetadataProvider(arguments);
		
		List<IMember> members = null;
		
		try
		{
			// Since each restriction ultimately has its own processing for the query,
			// we will let the provider handle the details.
			
			// Retrieve the pertinent restrictions that will tell us the appropriate function to call
			String hierarchy	= restrictions.getValueOf( RestrictionType.HIERARCHY_UNIQUE_NAME, null );
			String variable		= restrictions.getValueOf( RestrictionType.VARIABLE, null );
			List<MemberRecord> memberRecords = null;
			List<HierarchyRecord> hierarchyRecords = null;
			
			// A variable restriction with no hierarchy, or an empty one, asks for hierarchies
			// rather than members; each hierarchy record is then shaped as a member so callers see
			// one result type.
			if( variable != null && (hierarchy == null || hierarchy.length() == 0) )
			{
				hierarchyRecords = metadataProvider.getHierarchies( restrictions );
				
				// This preallocated list is replaced by the converter's own list on the next line.
				members = new ArrayList<IMember>( hierarchyRecords.size() );
	
				members = convertHierarchiesToMatchMembers( hierarchyRecords );
			}
			else
			{
				memberRecords = metadataProvider.getMembers( restrictions );
						
				members = new ArrayList<IMember>( memberRecords.size() );					

				members = convertMetadatMembers( memberRecords );
			}
		}
		catch( DataSourceException dse )
		{
			// Get the data source so that its signon can be invalidated
			IDataSource dataSource = arguments.getDataSource();
			// On a data source failure the resolved signon is invalidated so the next attempt
			// resolves it again, and the data source is attached to the exception if it is missing
			// before rethrowing.
			IDataSourceConnection connection = dataSource.getDataSourceConnection();

			// Invalidate the resolved signon
			connection.invalidateResolvedSignon();
			
			if( dse.getDataSource( ) == null )
			{
				dse.setDataSource( dataSource );
			}
			
			// Throw the DataSourceException as it will have SO and connection information
			throw dse;
		}
		finally
		{
			// The metadata provider is released on every path, including the rethrown data source
			// failure.
			metadataProvider.release();
		}
					
		result = new TabularHybridResultSet(context, new XMATabularResultSet(context, members, getId()), getId() );

		if( result == null )
		{
			throw new OLAPXNodeRuntimeException( XQEMessageKeys.EXE_InvalidSAPBWResultSet, getDataSource().getType() );
		}
		
		return result;
	}
	
	/**
	 * This method will deal with the conversion of metadata members into the MA specific XQE member.
	 * There are cases when we want to receive metadata or level members and this method would be 
	 * called regardless.  So the logic contained in this method should be as generic as possible.
	 * 
	 * @param memberRecords the records to convert
	 * @return the converted members
	 */
	protected List<IMember> convertMetadatMembers( List<MemberRecord> memberRecords )
	{
		// Empty input returns an empty list without touching the cube, so getCube may be null in
		// that case.
		List<IMember> members = new ArrayList<IMember>( memberRecords.size() );

		if( memberRecords.size() == 0 )
		{
			return members;
		}
		
		MetadataConnection connection = getCube().getConnection();
		Iterator<MemberRecord> memberRecordIt = memberRecords.iterator();

		// Process the records into members
		while( memberRecordIt.hasNext() )
		{					
			ILevel level = null;
			String levelUName = null;
			Member member = new Member();
			
			MemberRecord memberRecord = memberRecordIt.next();
			
			// The Member created above is replaced by the converted one; only the converted
			// instance is used.
			member = convertMetadatMember( memberRecord );
			
			levelUName = memberRecord.getLevelUniqueName();
			String dimensionUName = memberRecord.getDimensionUniqueName();
			String hierarchyUName = memberRecord.getHierarchyUniqueName();

			int levelNumber		= memberRecord.getLevelNumber();

			// Retrieve key_date restriction value to use in comparison
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		    String defDate = sdf.format(new GregorianCalendar().getTime());			
			String keyDate = restrictions.getValueOf( RestrictionType.KEY_DATE, defDate );
			
			// Retrieve valid from and valid to restrictions
			DateValue validFrom = restrictions.getValueOf(RestrictionType.VALID_FROM, null);
			DateValue validTo = restrictions.getValueOf(RestrictionType.VALID_TO, null);
			
			// Level lookup first tries the unique name; if that finds nothing and a level number
			// other than -1 is given, it falls back to the level number.
			if( levelUName != null && levelUName.length() != 0 )
			{							
				level = determineLevel( levelUName, dimensionUName, hierarchyUName, keyDate, validFrom, validTo);
			}
			
			if( level == null && levelNumber != -1 )
			{
				level = determineLevel( levelNumber, dimensionUName, hierarchyUName, keyDate, validFrom, validTo);
				
				if( level != null )
				{
					levelUName = level.getUniqueName();
				}
			}
			
			// A member whose level cannot be resolved keeps no level rather than failing.
			if( level != null )
			{
				member.setLevel( level );
			}

			member.setConnection( connection );
						
			members.add( member );
		}
					
		return members;
	}


	private List<IMember> convertHierarchiesToMatchMembers( List<HierarchyRecord> hierarchyRecords )
	{
		List<IMember> members = new ArrayList<IMember>( hierarchyRecords.size() );

		if( hierarchyRecords.size() == 0 )
		{
			return members;
		}
		
		MetadataConnection connection = getCube().getConnection();
		Iterator<HierarchyRecord> hierarchyRecordIt = hierarchyRecords.iterator();

		// Process the records into members
		while( hierarchyRecordIt.hasNext() )
		{					
			ILevel level = null;
			Member member = new Member();
			
			HierarchyRecord hierarchyRecord = hierarchyRecordIt.next();
			
			member = convertHierarchyToMatchMember( hierarchyRecord );
			// Hierarchy-shaped members deliberately carry a null level.
			member.setLevel( level );
			member.setConnection( connection );
						
			members.add( member );
		}
					
		return members;
	}

	/**
	 * Takes a MemberRecord and converts it to a metadata provider Member.
	 * 
	 * @param memberRecord the record to convert
	 * @return the converted member
	 */
	private Member convertMetadatMember( MemberRecord memberRecord )
	{

		Member member = new Member();
		
		member.setName(memberRecord.getName() );
		member.setUniqueName( memberRecord.getUniqueName() );
		// getCaption is dereferenced, so a record without a caption fails here.
		member.setCaption( memberRecord.getCaption().toString() );
		member.setChildrenCardinality( memberRecord.getChildCardinality() );
			
		member.setDescription( memberRecord.getDescription() );
		member.setParentUniqueName( memberRecord.getParentUniqueName() );
		member.setParentLevelNumber( memberRecord.getParentLevelNumber() );
		member.setUniqueID( memberRecord.getUniqueId() );
		member.setRollupType( memberRecord.getRollupType() );
	
		Iterator<IDynamicField> fieldIter = memberRecord.getDynamicFieldIterator();
		
		
		// For Essbase and TM sources the member name is used as the business key.
		if( DataSourceTypeEnum.isEssbase( getCube().getModelDataSource().getInterface() ) || DataSourceTypeEnum.isTM( getCube().getModelDataSource().getInterface() ) )
		{
			StringValue value = DataValueFactory.createStringValue();
			
			value.set( memberRecord.getName() );
			
			member.setBusinessKey( value );
		}
		
		boolean isSAP = DataSourceTypeEnum.isSAPBW( getCube().getModelDataSource().getInterface() );
 		boolean isTM = DataSourceTypeEnum.isTM( getCube().getModelDataSource().getInterface() );
		while( fieldIter.hasNext() )
		{
			IDynamicField nextField = fieldIter.next();
			
			// Only string fields are copied into member properties; other dynamic field types are
			// dropped.
			if( nextField instanceof StringField )
			{
				if( (isSAP && nextField.getName().equals("SAP_BUSINESS_KEY")) ||
					(isTM && nextField.getName().equals("MEMBER_KEY")))
				{
					StringValue value = DataValueFactory.createStringValue();
					
					value.set( nextField.stringValue() );
					
					member.setBusinessKey( value );
				}
				
				member.setProperty( nextField.getName(), nextField.stringValue() );
			}
		}
		
		return member;
	}
	
	/**
	 * Takes a HierarchyRecord and converts it to a metadata provider Member.  Using the current names like
	 * (convertMetadatMember) for simplicity
	 * 
	 * @param hierarchyRecord the record to convert
	 * @return the converted member
	 */
	private Member convertHierarchyToMatchMember( HierarchyRecord hierarchyRecord )
	{

		Member member = new Member();
		
		member.setName(hierarchyRecord.getName() );
		member.setUniqueName( hierarchyRecord.getUniqueName() );
		member.setCaption( hierarchyRecord.getCaption().toString() );
		member.setChildrenCardinality( hierarchyRecord.getCardinality() );
			 
		member.setDescription( hierarchyRecord.getDescription() );
		// The dimension unique name stands in as the parent so the response can find the
		// hierarchy's dimension from getParentUniqueName.
		member.setParentUniqueName( hierarchyRecord.getDimensionUniqueName() );
		member.setParentLevelNumber( 0);
		member.setUniqueID( hierarchyRecord.getUniqueId() );
		member.setRollupType( RollupTypeEnum.ROLLUP );
		return member;
	}

	
	/**
	 * Captures information from serialized planning element.
	 * 
	 * @param env The planning environment used by XQE to access the query while it is being planned.
	 * @param inputNode The planning element that holds the serialized information.
	 */
	public void capture(PlanningEnvironment env, Element inputNode, ICube theCube, MetadataRestriction memberRestrictions )
	{
		// Only the catalog and data source are read from the planning element; the cube and
		// restrictions arguments are not stored here.
		setCatalog( inputNode.attributeValue( ATTRIBUTE_CATALOG ) );
		String dataSourceName = inputNode.attributeValue( "dataSource" );
		IDataSource dataSource = env.getExecutionEnvironment().getDataSourceByModelName( dataSourceName );
			
		setDataSource(dataSource);
	
	}
	
	@Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics ) 
	{
		trace.attribute( ATTRIBUTE_CATALOG, getCatalog() );
		
		if( getDataSource() == null )
		{
			return;
		}
		
		trace.attribute( "dataSource", getDataSource().getName() );
		trace.attribute( "dataSourceType", getDataSource().getType() );	
    }


	/**
	 * @return the catalog
	 */
	public String getCatalog() {
			return catalog;
		}


	/**
	 * @param theCatalog the catalog to set
	 */
	public void setCatalog( String theCatalog ) {
		this.catalog = theCatalog;
	}


	/**
	 * @return the restrictions
	 */
	public IRestrictions getRestrictions() {
		return restrictions;
	}


	/**
	 * @param theRestrictions the restrictions to set
	 */
	public void setRestrictions( IRestrictions theRestrictions ) {
		this.restrictions = theRestrictions;
	}
}
