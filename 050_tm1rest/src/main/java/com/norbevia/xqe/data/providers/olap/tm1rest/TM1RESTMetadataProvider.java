package com.norbevia.xqe.data.providers.olap.tm1rest;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.olap.common.CAMPassportParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UserClassIDsParameter;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.cache.CacheParameters;
import com.norbevia.xqe.data.providers.olap.securecache.SALContext;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTUserNameParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTMetadataSession;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.record.ActionRecord;
import com.norbevia.xqe.metadata.record.AliasRecord;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyNamedSetRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MacroRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.NamedSetRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.VariableRecord;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * Metadata provider for TM1 REST; the metadata requests are handled by a TM1RESTMetadataSession
 */
public class TM1RESTMetadataProvider extends MetadataProviderEnvironmentHelper<TM1RESTConnection> implements IOLAPMetadataProvider {

	/**
	 * Passed to every TM1RESTMetadataSession this provider creates.
	 */
	private final Locale mLocale;
	
    public TM1RESTMetadataProvider( TM1RESTDataProvider tm1DataProvider
                                  , Locale locale
                                  , ConnectionParameters connParams) {
        super(tm1DataProvider, connParams );
        mLocale = locale;
    }

    public void releaseImpl() {
	}
	
	/**
	 * Always returns null, whatever restrictions are passed.
	 */
	public CacheParameters getCacheParameters(IRestrictions restrictions) {
		// No cache parameters
		return null;
	}

	@Override
	protected java.util.List<CatalogRecord> getCatalogs(ExecutionEnvironment executionEnvironment, TM1RESTConnection connection, IRestrictions restrictions) {
		final MetadataOperation op = MetadataOperation.CATALOGS;

        // Validate that required restrictions are present
        validateRequiredRestrictions( op, restrictions );

		// A new session is created for each request, so no state is kept between metadata calls.
		TM1RESTMetadataSession handler = new TM1RESTMetadataSession( connection, mLocale, executionEnvironment);
		return handler.getCatalogRecords(restrictions);
	}

	/**
	 * Every method below that adds a default catalog mutates the caller's restrictions in place.
	 * The placeholder "CATALOG" is added before validation so that a missing catalog never fails
	 * validateRequiredRestrictions.
	 */
	@Override
	protected java.util.List<CubeRecord> getCubes(ExecutionEnvironment executionEnvironment, TM1RESTConnection connection, IRestrictions restrictions) {
		// Does the restriction contain catalog? If not, add default catalog name		
		if ( !isRestrictionContainsCatalog(restrictions) )
		{
			//no catalog, add default name
			restrictions.add(RestrictionType.CATALOG, "CATALOG" );	
		}

        // Validate that required restrictions are present
		final MetadataOperation op = MetadataOperation.CUBES;
        // Validation runs after the default catalog is added; swapping the two steps would reject
        // requests that leave the catalog out.
        validateRequiredRestrictions( op, restrictions );

		TM1RESTMetadataSession handler = new TM1RESTMetadataSession( connection, mLocale, executionEnvironment );
		return handler.getCubeRecords(restrictions);
	}

	@Override
	protected java.util.List<DimensionRecord> getDimensions(ExecutionEnvironment executionEnvironment, TM1RESTConnection connection, IRestrictions restrictions) {
		// Does the restriction contain catalog? If not, add default catalog name		
		if ( !isRestrictionContainsCatalog(restrictions) )
		{
			//no catalog, add default name
			restrictions.add(RestrictionType.CATALOG, "CATALOG" );	
		}

        // Validate that required restrictions are present
		final MetadataOperation op = MetadataOperation.DIMENSIONS;
        validateRequiredRestrictions( op, restrictions );
	
		TM1RESTMetadataSession handler = new TM1RESTMetadataSession( connection, mLocale, executionEnvironment );
		return handler.getDimensionRecords(restrictions);
	}

	@Override
	protected java.util.List<HierarchyRecord> getHierarchies(ExecutionEnvironment executionEnvironment, TM1RESTConnection connection, IRestrictions restrictions) {
		// Does the restriction contain catalog? If not, add default catalog name		
		if ( !isRestrictionContainsCatalog(restrictions) )
		{
			//no catalog, add default name
			restrictions.add(RestrictionType.CATALOG, "CATALOG" );	
		}

        // Validate that required restrictions are present
		final MetadataOperation op = MetadataOperation.HIERARCHIES;
        validateRequiredRestrictions( op, restrictions );
	
		TM1RESTMetadataSession handler = new TM1RESTMetadataSession( connection, mLocale, executionEnvironment );
		return handler.getHierarchyRecords(restrictions);
	}

	@Override
	protected java.util.List<MemberRecord> getHierarchyRootMembers(ExecutionEnvironment executionEnvironment, TM1RESTConnection connection, IRestrictions restrictions) {
		// Does the restriction contain catalog? If not, add default catalog name		
		if ( !isRestrictionContainsCatalog(restrictions) )
		{
			//no catalog, add default name
			restrictions.add(RestrictionType.CATALOG, "CATALOG" );	
		}

        // Validate that required restrictions are present
		final MetadataOperation op = MetadataOperation.HIERARCHYROOTMEMBERS;
        validateRequiredRestrictions( op, restrictions );
	
		TM1RESTMetadataSession handler = new TM1RESTMetadataSession( connection, mLocale, executionEnvironment );
		return handler.getHierarchyRootMemberRecords(restrictions);
	}

	@Override
	protected java.util.List<LevelRecord> getLevels(ExecutionEnvironment executionEnvironment, TM1RESTConnection connection, IRestrictions restrictions) {
		// Does the restriction contain catalog? If not, add default catalog name		
		if ( !isRestrictionContainsCatalog(restrictions) )
		{
			//no catalog, add default name
			restrictions.add(RestrictionType.CATALOG, "CATALOG" );	
		}

        // Validate that required restrictions are present
		final MetadataOperation op = MetadataOperation.LEVELS;
        validateRequiredRestrictions( op, restrictions );
	
		TM1RESTMetadataSession handler = new TM1RESTMetadataSession( connection, mLocale, executionEnvironment );
		return handler.getLevelRecords(restrictions);
	}

	@Override
	protected String getCubeDefaultMeasure(ExecutionEnvironment executionEnvironment, TM1RESTConnection connection, IRestrictions restrictions) {
		// Does the restriction contain catalog? If not, add default catalog name		
		if ( !isRestrictionContainsCatalog(restrictions) )
		{
			//no catalog, add default name
			restrictions.add(RestrictionType.CATALOG, "CATALOG" );	
		}

        // Validate that required restrictions are present
		final MetadataOperation op = MetadataOperation.CUBEDEFAULTMEASURE;
        validateRequiredRestrictions( op, restrictions );
	
		TM1RESTMetadataSession handler = new TM1RESTMetadataSession( connection, mLocale, executionEnvironment );
		return handler.getCubeDefaultMeasure(restrictions);
	}

	@Override
	protected java.util.List<MemberRecord> getMembers(ExecutionEnvironment executionEnvironment, TM1RESTConnection connection, IRestrictions restrictions) {

		// Does the restriction contain catalog? If not, add default catalog name		
		if ( !isRestrictionContainsCatalog(restrictions) )
		{
			//no catalog, add default name
			restrictions.add(RestrictionType.CATALOG, "CATALOG" );	
		}

        // Validate that required restrictions are present
		final MetadataOperation op = MetadataOperation.MEMBERS;
        validateRequiredRestrictions( op, restrictions );

		// Make sure we have a member unique name when TreeOp is not empty 
		String mun = (String)restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME, null);
		// The cast to EnumSet rests on TREEOP being stored as an EnumSet; any other type throws
		// ClassCastException.
		@SuppressWarnings("unchecked")
		EnumSet<TreeOperatorEnum> treeOps =
		 (EnumSet<TreeOperatorEnum>)restrictions.getValueOf(RestrictionType.TREEOP);
		// A tree operation is relative to a member, so a non-empty TREEOP with no member unique
		// name is rejected. A null or empty TREEOP with no member unique name passes through to
		// the session.
		if (mun == null) {
			if (treeOps != null && !treeOps.isEmpty()) {
				throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing, RestrictionType.MEMBER_UNIQUE_NAME.toString() );
			}
		}


		TM1RESTMetadataSession handler = new TM1RESTMetadataSession( connection, mLocale, executionEnvironment );
		return handler.getMemberRecords(restrictions);
	}

	@Override
	protected java.util.List<MeasureRecord> getMeasures(ExecutionEnvironment executionEnvironment, TM1RESTConnection connection, IRestrictions restrictions) {
		// Does the restriction contain catalog? If not, add default catalog name		
		if ( !isRestrictionContainsCatalog(restrictions) )
		{
			//no catalog, add default name
			restrictions.add(RestrictionType.CATALOG, "CATALOG" );	
		}

        // Validate that required restrictions are present
		final MetadataOperation op = MetadataOperation.MEASURES;
        validateRequiredRestrictions( op, restrictions );
	
		TM1RESTMetadataSession handler = new TM1RESTMetadataSession(connection, mLocale, executionEnvironment);
		return handler.getMeasureRecords(restrictions);
	}
	
	/**
	 * Returns an empty list, and the restrictions are not read.
	 */
	public List<AliasRecord> getAliases(IRestrictions restrictions) {
		return Collections.emptyList();
	}

	@Override
	protected java.util.List<PropertyRecord> getProperties(ExecutionEnvironment executionEnvironment, TM1RESTConnection connection, IRestrictions restrictions) {

		// Does the restriction contain catalog? If not, add default catalog name		
		if ( !isRestrictionContainsCatalog(restrictions) )
		{
			//no catalog, add default name
			restrictions.add(RestrictionType.CATALOG, "CATALOG" );	
		}

        // Validate that required restrictions are present
		final MetadataOperation op = MetadataOperation.PROPERTIES;
        validateRequiredRestrictions( op, restrictions );

		TM1RESTMetadataSession handler = new TM1RESTMetadataSession( connection, mLocale, executionEnvironment );
		return handler.getPropertyRecords(restrictions);
	}

	private boolean isRestrictionContainsCatalog ( IRestrictions restrictions ){

		String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG, null);

		// A catalog restriction present with a non-String value would throw ClassCastException
		// from the cast above, not return false.
		return  (catalogName != null) ? true : false;
	}

	 /**
	  * The restrictions are defaulted and validated before the empty list is returned, so invalid
	  * restrictions still throw here.
	  */
	 public List<ActionRecord> getActions( IRestrictions restrictions ) {

		// Does the restriction contain catalog? If not, add default catalog name		
		if ( !isRestrictionContainsCatalog(restrictions) )
		{
			//no catalog, add default name
			restrictions.add(RestrictionType.CATALOG, "CATALOG" );	
		}

        // Validate that required restrictions are present
		final MetadataOperation op = MetadataOperation.ACTIONS;
        validateRequiredRestrictions( op, restrictions );

		return Collections.emptyList();
	 }

	 public List<MemberRecord> getHierarchyCalculatedMembers( IRestrictions restrictions ) {
		return Collections.emptyList();
	 }


	 public List<MacroRecord> getMacros( IRestrictions restrictions ) {
		return Collections.emptyList();
	 }

	
	@Override
	public List<NamedSetRecord> getNamedSets(ExecutionEnvironment executionEnvironment, TM1RESTConnection connection, IRestrictions restrictions) {

			//empty list
			return Collections.emptyList();
	}
	
	/**
	 * When the configuration property is absent the default is true, so loading is on unless it is
	 * explicitly disabled. No default catalog is added in this method, unlike the other
	 * session-backed lookups.
	 */
	@Override
	public List<HierarchyNamedSetRecord> getHierarchyNamedSets(ExecutionEnvironment executionEnvironment, TM1RESTConnection connection, IRestrictions restrictions) {

		XQEConfiguration cfg = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		if (cfg.getBooleanProperty ( "queryExecution.loadHierarchyNamedSets[@enabled]",true)) {

			final MetadataOperation op = MetadataOperation.HIERARCHYNAMEDSETS;
			validateRequiredRestrictions( op, restrictions );
	
			TM1RESTMetadataSession handler = new TM1RESTMetadataSession( connection, mLocale, executionEnvironment );

			return handler.getHierarchyNamedSetRecords(restrictions);
		
		} else {
			// Loading of hierarchy named sets is disabled
			return Collections.emptyList();
		}
	}

	@Override
	protected java.util.List<MemberRecord> getNamedSetMembers(ExecutionEnvironment executionEnvironment, TM1RESTConnection connection, IRestrictions restrictions) {
		// Does the restriction contain catalog? If not, add default catalog name		
		if ( !isRestrictionContainsCatalog(restrictions) )
		{
			//no catalog, add default name
			restrictions.add(RestrictionType.CATALOG, "CATALOG" );	
		}

		// Both the NAMEDSETS and NAMEDSETMEMBERS requirements must hold; the request fails on
		// whichever check finds a restriction missing first.
		final MetadataOperation op = MetadataOperation.NAMEDSETS;
        validateRequiredRestrictions( op, restrictions );

		final MetadataOperation op2 = MetadataOperation.NAMEDSETMEMBERS;
        validateRequiredRestrictions( op2, restrictions ); 

		TM1RESTMetadataSession handler = new TM1RESTMetadataSession( connection, mLocale, executionEnvironment );
		return handler.getNamedSetMemberRecords(restrictions);
	}
	
	@Override
	public List<String> getNamedSetLevelUniqueNames(ExecutionEnvironment executionEnvironment, TM1RESTConnection connection, IRestrictions restrictions) {
		// Does the restriction contain catalog? If not, add default catalog name		
		if ( !isRestrictionContainsCatalog(restrictions) )
		{
			//no catalog, add default name
			restrictions.add(RestrictionType.CATALOG, "CATALOG" );	
		}

		// Checks the NAMEDSETS requirements before the NAMEDSETLEVELUNIQUENAMES ones, in the same
		// way as getNamedSetMembers.
		final MetadataOperation op = MetadataOperation.NAMEDSETS;
        validateRequiredRestrictions( op, restrictions );
		final MetadataOperation op2 = MetadataOperation.NAMEDSETLEVELUNIQUENAMES;
        validateRequiredRestrictions( op2, restrictions);
	
		TM1RESTMetadataSession handler = new TM1RESTMetadataSession( connection, mLocale, executionEnvironment );
		return handler.getNamedSetLevelUniqueNames(restrictions);
	}
	
	public List<VariableRecord> getVariables( IRestrictions restrictions ){
		return Collections.emptyList();
	}

	   /**
	    * Builds the security context the metadata query runs under. Mode 3 uses the group list
	    * only when a dimension is restricted and the user id for cube-only requests; mode 2 always
	    * prefers the group list; any other mode uses the user id. When the group list is null,
	    * every mode falls back to the user id.
	    */
	   @Override
		public SALContext getMetadataQueryContext ( ExecutionEnvironment theEexecutionEnvironment
                , TM1RESTConnection connection
                , String userId
                , MetadataOperation opType
                , short securityContextMode
                , IRestrictions restrictions
				) {

			/*
			 * The security context is either the user id or the user group list,
			 * depending on the security context mode and on whether a dimension is restricted.
			 */
			String securityContext = null;
			ConnectionParameters connParams =  connection.getConnectionParameters();

	    	String uId = null;
			// A dimension restriction decides whether mode 3 uses the group list or the user id.
			String dim = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);

	    	TM1RESTUserNameParameter userNameParam = connParams.get(TM1RESTUserNameParameter.class);
	    	if (userNameParam != null) {
	        	uId = userNameParam.value();
	    	}
	    	
	    	// if still null, fall back on the CAM passport
	    	if (uId == null) {
		    	// Reached only when there is no user name parameter or its value is null; if the
		    	// CAM passport parameter is also absent, the call on it throws
		    	// NullPointerException.
		    	CAMPassportParameter paramCamPassport = connParams.get(CAMPassportParameter.class);
		    	uId=paramCamPassport.value();
	    	}

	    	// The group list starts as the user id, so with no user-group security mode both
	    	// values are the same.
	    	String userGroupList =  uId;

	    	if (TM1RESTConnection.securityModeHasUserGroups(connParams)) {
	    		// The cast assumes the UserClassIDsParameter is present whenever the security mode
	    		// has user groups; if it is absent, this line throws NullPointerException.
	    		userGroupList = connParams.get(UserClassIDsParameter.class).value();
	    	}


 	    
	    	int secContexMode3 = 3;

	    	// if null group, keep uId
	    	if (securityContextMode == secContexMode3) {
	    		// No dim, only cube security
	    		if (dim == null)
	    			securityContext = uId;
	    		else {
					   if (userGroupList != null)
						securityContext = userGroupList;
					   else
						securityContext = uId;
	    		}
	    	} else if (securityContextMode == 2) {
	    		if (userGroupList != null)
	    			securityContext = userGroupList;
	    		else
	    			securityContext = uId;
	    	} else 
	    		securityContext = uId;

			
		// Only the first SALContext argument is filled; the other two are always null here.
		return new SALContext (securityContext, null, null);

 	}

		public boolean isReplacementVariableUsedFor(IRestrictions restrictions ){
		       // No replacement variables are used
		return false;
	}	

}
