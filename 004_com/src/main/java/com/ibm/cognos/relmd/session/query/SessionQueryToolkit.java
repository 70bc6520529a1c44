/*
 * Creates the session query pieces: the current catalog setup, the accessible catalogs query, the
 * default catalog schema query, case sensitivity rules and the combined session query rules.
 * accessibleCatalogsQuery takes a CurrentCatalogSetup, so the setup must be built first. Both
 * queries deliver what they find to the Handler passed in and use the VendorAccessResults given to
 * them.
 */
package com.ibm.cognos.relmd.session.query;

import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.cognos.relmd.session._schema.AccessibleCatalogRef;
import com.ibm.cognos.relmd.session._schema.DefaultCatalogSchema;
import com.ibm.cognos.relmd.session.query.functions.AccessibleCatalogsQuery;
import com.ibm.cognos.relmd.session.query.functions.CurrentCatalogSetup;
import com.ibm.cognos.relmd.session.query.functions.DefaultCatalogSchemaQuery;
import com.ibm.norbevia.relmd.session.query.rules.CaseSensitivityRules;
import com.ibm.norbevia.relmd.session.query.rules.CatalogGranularityRules;
import com.ibm.norbevia.relmd.session.query.rules.DefaultCatalogSchemaQueryRules;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessResults;
import com.ibm.cognos.relmd.xmlapi.Handler;

public interface SessionQueryToolkit
{
	/**
	 * Constant rules with storage none and SQL conversion. Interface fields are implicitly static
	 * and final, so every caller shares this one instance.
	 */
	public static final CaseSensitivityRules CASE_SENSITIVITY_RULES_NONE =
		new CaseSensitivityRules()
	{
		public EStorage storage()
		{
			return EStorage.none;
		}
		
		public EConversionType conversionType()
		{
			return EConversionType.sql;
		}
	};
	
	/**
	 * The same as the constant above but with upper-case storage; conversion stays SQL.
	 */
	public static final CaseSensitivityRules CASE_SENSITIVITY_RULES_UPPER =
		new CaseSensitivityRules()
	{
		public EStorage storage()
		{
			return EStorage.upper;
		}
		
		public EConversionType conversionType()
		{
			return EConversionType.sql;
		}
	};
	
	public AccessibleCatalogsQuery accessibleCatalogsQuery
		(
			CurrentCatalogSetup currentCatalogSetup,	
			VendorAccessResults results,
			Handler<AccessibleCatalogRef> handler
		);
		
	public DefaultCatalogSchemaQuery defaultCatalogSchemaQuery
		(
			String dbUserName,
			DefaultCatalogSchemaQueryRules defaultCatalogSchemaQueryRules,
			VendorAccessResults results,
			Handler<DefaultCatalogSchema> defaultCatalogSchemaHandler
		);

	public CurrentCatalogSetup currentCatalogSetup
		(
			CatalogGranularityRules catalogGranularityRules,
			String dbUserName,
			VendorAccessHandler handler
		);
	
	public CaseSensitivityRules caseSensitivityRules
		(
			CaseSensitivityRules.EStorage storage, 
			CaseSensitivityRules.EConversionType conversionType
		);
	
	/**
	 * The one-argument form, for callers that do not choose a conversion type.
	 */
	public CaseSensitivityRules caseSensitivityRules
		(
			CaseSensitivityRules.EStorage storage
		);
		
    public SessionQueryRules sessionQueryRules
	   (
    		DefaultCatalogSchemaQueryRules defaultCatalogSchemaQueryRules,
    		CaseSensitivityRules caseSensitivityRules,
    		Database.ECatalogSupport catalogSupport,
    		CatalogGranularityRules catalogGranularityRules
	   );
}
