package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiConstants;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiException;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiSAPException;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiStructure;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiTable;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.PPDSCodeTypeEnum;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.VariableEntryTypeEnum;
import com.norbevia.xqe.metadata.VariableSelectionTypeEnum;
import com.norbevia.xqe.metadata.VariableTypeEnum;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.metadata.record.VariableRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.pool.XQELongPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * Class to handle getting information from SAP.
 * 
 */
public class SBWODPMetadataHandler extends SBWODPFunctionHandler
{
    /**  Handy constant for integer 0*/
    private static final int ZERO = 0;
    
    /**  Handy constant for integer 1*/
    private static final int ONE = 1;
    
    /**  Handy constant for integer 2*/
    private static final int TWO = 2;
    
    /**  Handy constant for integer 3*/
    private static final int THREE = 3;
    
    /**  Handy constant for integer 4*/
    private static final int FOUR = 4;
    
    /**  Handy constant for integer 5*/
    private static final int FIVE = 5;
    
    /**
     * The metadata provider.
     */
    private SBWODPMetadataProvider provider = null;

    /**
     * Appended between a hierarchy caption and its version number when a hierarchy has several
     * versions, so a caption "Sales" with version "002" becomes "Sales v002".
     */
    private static final String LETTER_V=" v";       
    
    /**
     * Unique name of the measures dimension; used as the dimension restriction when reading the
     * hierarchy whose default member is the default measure.
     */
    private static final String MEASURES_DUN="[Measures]"; 
    /**
     * The Constructor. Builds a BapiFunctionHandler.
     * 
     * @param mdProvider
     *        The metadata provider
     * @param connection
     *        The connection to use for the asynch call.
     * @param functionName
     * 		  The function that should be run.
     * @throws SBWODPException
     * 		The function name does not exist in the repository.
     * @throws LogonFailureException 
     * 		The logon expired and a relogon was attempted but failed.
     */
    public SBWODPMetadataHandler(SBWODPMetadataProvider mdProvider, 
    							 SBWODPConnection connection, String functionName) 
    	throws SBWODPException, LogonFailureException
    {
    	// The parent constructor binds this handler to one remote function, so each handler runs
    	// only one function; nested calls below construct their own handler for that reason.
    	super(connection, functionName);
    	
    	provider = mdProvider;
    	
    	if (SBWODPLog.isOn("Metadata", LogLevel.TRACE))
    	{
    		SBWODPLog.getLogger("Metadata").log(LogLevel.TRACE,
    					"Constructing SBWODPMetadataHandler");
    	}
    }
    
    /**
     * Go SAP and set the KEY_DATE parameter on the BAPI call.
     * @param keyDate
     *      The key date to set.
     * @throws SBWODPException 
     */
    public void setKeyDate(String keyDate) throws SBWODPException
    {
        // The finally block releases the handler whether or not the call succeeds, so a handler
        // must not be reused after this method returns.
        try
        {
            // Convert the passed in date if need be.
            if (keyDate.contains("-"))
            {
                // Input in a dashed form is converted to the compact SAP form before it is sent;
                // input without a dash is passed through unchanged.
                keyDate = SBWODPUtility.DateUtils.convertDateToSAPDateFormat(keyDate);
            }
            
            setKeyDateParam(keyDate);
        
            executeFunction();
        }
        catch (JBapiException be)
        {
            // Only JBapiException is wrapped here; a null keyDate raises NullPointerException at
            // the contains call, before any parameter is set.
            throw new SBWODPException(SBWODPMessageKeys.ERR_SET_KEY_DATE_FAILED, 
            						  be);
        }
        finally
        {
            release();
        }
    }
    
    /**
     * Get the SAP KEY_DATE for a connection
     * @return String
     *      The SAP key date
     * @throws SBWODPException 
     */
    public String getKeyDate() throws SBWODPException
    {
        try
        {
            // The key date is read back as an export parameter, so the function must be executed
            // before getExportParameter is called.
            executeFunction();
            // Get the key date
            String ret = (String) getExportParameter("KEY_DATE");
            return ret;
        }
        catch (JBapiException be)
        {
            // Like setKeyDate, this releases the handler in finally, so a second call on the same
            // handler is not supported.
            throw new SBWODPException(SBWODPMessageKeys.ERR_GET_KEY_DATE_FAILED, 
            						  be);
        }
        finally
        {
            release();
        }
    }
    
    /**
     * Get the locales.
     *
     * @param restrictions restrictions
     * @return a list of Locales
     * @throws SBWODPException sapbw exception
     */
    public List<String> getLocales(IRestrictions restrictions)
                                        throws SBWODPException
    {
        // Will be converted to XQE Localization object by the provider
        ArrayList<String> result = null;
               
        JBapiTable localeTable = null;

        try
        {
            // Runs without the result check the checked variant applies, so a language table is
            // read even when the call reports a problem.
            executeFunctionNoCheck();
        
            localeTable = getTable("E_T_LANGU");
        
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        localeTable.traceToString(
                        		  SBWODPConfig.instance().getMaxTableDumpRows()));
            }
        
            // The restrictions argument is never read; every row of the language table is returned
            // with no paging or filtering.
            int rowCount = localeTable.getNumRows();
        
            // Create array to hold results
            result = new ArrayList<String>(rowCount);
            
            for (int row = 0; row < rowCount; ++row)
            {
                checkForCancel();
                
                localeTable.setRow(row);
            
                // This is just a string with the locale ID.
                String value = localeTable.getString("LAISO", false);
            
                // The caller must construct a xqe localization
                result.add(value);
            }
        }
        catch (JBapiException be)
        {
        	// The finally block releases the table before the handler because the table was
        	// obtained from the handler.
        	throw new SBWODPException(SBWODPMessageKeys.ERR_GET_LOCALES, be);
        }
        
        finally
        {
            if (localeTable != null)
            {
                localeTable.release();
            }
    
            release();
        }
    
        return result;
    }
    
    /**
     * Gets the catalogs.
     *
     * @param restrictions restrictions
     * @return a list of CatalogRecords
     * @throws SBWODPException sapbw exception
     */
    public List<CatalogRecord> getCatalogs(IRestrictions restrictions)
                                        throws SBWODPException
    {
        // When a catalog name is given, the loop below returns on the first exact match, so at
        // most one catalog comes back.
        String catalogNameRestriction = 
        	(String) restrictions.getValueOf(RestrictionType.CATALOG, null);
        
        // Will be converted to XQE CatalogRecord by the provider
        ArrayList<CatalogRecord> result = null;
    
        JBapiTable catalogTable = null;
    
        // Paging defaults: start at row 0 and take up to Integer.MAX_VALUE - 1 rows. One below
        // MAX_VALUE is used so from + size is less likely to overflow in the end calculation.
        int from = 
        	restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
        
        int size = 
        	restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE - 1));
    
        try
        {
            // Import parameters must be set before executeFunction; only the restriction types
            // listed in CATALOG_RESTRICTIONS are sent.
            setImportParams(restrictions, SBWODPConstants.CATALOG_RESTRICTIONS);
        
            executeFunction();
            
            catalogTable = getTable("CATALOGS");
    
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        catalogTable.traceToString(
                        		  SBWODPConfig.instance().getMaxTableDumpRows()));
            }
    
            int rowCount = catalogTable.getNumRows();
    
            // A start position past the end of the table yields an empty list, not an exception. A
            // start equal to the row count passes this test and yields an empty list from the
            // loop.
            if (rowCount < from)
            {
                if (SBWODPLog.isOn("Metadata", LogLevel.WARN))
                {
                    SBWODPLog.getLogger("Metadata").log(LogLevel.WARN,
                    "SBWODPMetadataHandler.getCatalogs: " + 
                    "request starts after end of table");
                }
                
                return Collections.emptyList();
            }
    
            // Size is turned into an exclusive end row. from 0 with size 0 means every row; size 0
            // with a nonzero start means every row from the start; otherwise end = from + size, so
            // from 10 with size 5 gives end 15.
            if (from == 0 && size == 0)
            {
                size = rowCount;
            }
            else if (size == 0)
            {
                size = Integer.MAX_VALUE - 1;
            }
            else // size > 0
            {
                // If from + size exceeds Integer.MAX_VALUE the sum wraps to a negative number,
                // resultEnd becomes negative and the ArrayList capacity below throws
                // IllegalArgumentException.
                size = from + size; // will be converted to end
            }
    
            // Clamping to the row count keeps setRow inside the table; 8 rows with end 15 gives
            // resultEnd 8.
            int resultEnd = Math.min(size, rowCount);
    
            // Create array to hold results
            result = new ArrayList<CatalogRecord>(resultEnd - from);
    
            for (int row = from; row < resultEnd; ++row)
            {
                checkForCancel();
                
                catalogTable.setRow(row);
    
                CatalogRecord catalog = new CatalogRecord();
    
                // Global name is the caption
                // Name is not trimmed since SAP wants it exactly as is
                String name = catalogTable.getString(0, false);
                // The one catalog name also serves as unique name, caption and unique id; it is
                // not trimmed because SAP expects it back exactly as returned.
                catalog.setName(name);
                catalog.setUniqueName(name);
                catalog.setCaption(new LocalizedString(provider.getRunLocale(), name));
                catalog.setUniqueId(RecordType.CATALOG, name);
                catalog.setDescription("");
                
                // If filtering by a catalog name
                if (null != catalogNameRestriction)
                {
                    // A matching catalog ends the method at once; when no row in the page matches,
                    // an empty list is returned.
                    if (catalog.getName().equals(catalogNameRestriction))
                    {
                        // Return this catalog if it matches
                        result.add(catalog);
                        // Returning from inside try still runs the finally block, so the table and
                        // the handler are released on this path too.
                        return result;
                    }
                }
                else
                {
                    result.add(catalog);
                }
            }
        }
        catch (JBapiException be)
        {
        	throw new SBWODPException(SBWODPMessageKeys.ERR_GET_CATALOGS, be);
        }
        finally
        {
            if (catalogTable != null)
            {
                catalogTable.release();
            }
    
            release();
        }
    
        return result;    
    }
 
    
    /**
     * Getter for cubes.
     *
     * @param restrictions from the MDSC
     * @param executionEnvironment of the query (for user cancel support)
     * @return list of cube records
     * @throws SBWODPException sapbw exception
     */
    public List<CubeRecord> getCubes(IRestrictions restrictions, 
                                ExecutionEnvironment executionEnvironment) throws SBWODPException
    {
        List<CubeRecord> result = null;

        JBapiTable cubeTable = null;
    
        // Note: by default, these will not be set in restrictions at this point
        int from = 
        	restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
        
        int size = 
            restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE - 1));
    
        // Check that the catalog has a name
        SBWODPUtility.SBWODPNameUtils.checkCatalogName(restrictions);
        // Set in the error-201 branch so the normal path can tell whether the table was already
        // fetched.
        int rowCount = 0;
        try
        {
            setImportParams(restrictions, SBWODPConstants.CUBE_RESTRICTIONS);

            try
            {
                // Only the SAP error key "201" is tolerated, and only when the CUBES table still
                // has rows; any other key, or 201 with an empty table, is rethrown and becomes
                // ERR_GET_CUBES.
                executeFunction();
            }
            catch (JBapiSAPException be)
            {
                // SAP Error '201': 
                // 'The selected object contains OLAP data with errors.'
                if (be.getErrorKey().equals("201"))
                {
                    // See if we still have rows 
                    cubeTable = getTable("CUBES");
                    // A row count of zero or below in the 201 case is treated as a real failure.
                    rowCount = cubeTable.getNumRows();
                    // If so can continue
                    if (rowCount <= 0)
                    {
                        // Rethrowing the original exception keeps its error key; the outer catch
                        // wraps it as a JBapiException.
                        throw be;
                    }
                }
                else
                {
                    throw be;
                }
            }
            
            // A null table here means the call succeeded without error 201, so the table and its
            // row count are read now.
            if (cubeTable == null)
            {
                cubeTable = getTable("CUBES");
                rowCount = cubeTable.getNumRows();
            }
            
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        cubeTable.traceToString(
                        		  SBWODPConfig.instance().getMaxTableDumpRows()));
            }
    
            // Same paging rule as getCatalogs: a start past the last row returns an empty list.
            if (rowCount < from)
            {
                if (SBWODPLog.isOn("Metadata", LogLevel.WARN))
                {
                    SBWODPLog.getLogger("Metadata").log(LogLevel.WARN,
                           "SBWODPMetadataHandler.getCubes: " + 
                           "request starts after end of table");
                }
                return Collections.emptyList();
            }
    
            // What range to process?
            if (from == 0 && size == 0)
            {
                size = rowCount;
            }
            else if (size == 0)
            {
                size = Integer.MAX_VALUE - 1;
            }
            else // size > 0
            {
                size = from + size; // will be converted to end
            }
    
            // resultEnd is the exclusive last row; a start of 0, size 0 and 12 rows gives
            // resultEnd 12.
            int resultEnd = Math.min(size, rowCount);
    
            // Create array to hold results
            result = new ArrayList<CubeRecord>(resultEnd - from);
            
            // Info object cache can determine if the specified
            // hypercube is MEM, ASYNC, etc
            SBWODPInfoObjectCache iObjCache = SBWODPInfoObjectCache.getInstance(provider);
            
            // checkForCancel runs for each row because the cube-type lookup below may itself call
            // the server.
            for (int row = from; row < resultEnd; ++row)
            {
                checkForCancel();
                
                cubeTable.setRow(row);
    
                CubeRecord cube = new CubeRecord();
    
                // Column 1 holds the cube unique name; it supplies name, unique name, caption and
                // unique id all at once.
                String cubeUName = cubeTable.getString(1, false);
    
                cube.setName(cubeUName);
                cube.setUniqueName(cubeUName);
                cube.setCaption(new LocalizedString(provider.getRunLocale(), cubeUName));
                // The description uses the one-argument getString while the key columns pass
                // false; the two overloads may treat the value differently, so keep each call as
                // it stands.
                cube.setDescription(cubeTable.getString(9));
                cube.setUniqueId(RecordType.CUBE, cube.getUniqueName());
                cube.setCatalogName(cubeTable.getString(0, false));
                
                // Data update date
                String sapTime = cubeTable.getString(7, false);
                // Columns 7, 5 and 4 hold the data-update, schema-update and creation timestamps
                // in SAP form; each is converted on its own.
                TimestampValue tVal = 
                    SBWODPUtility.DateUtils.convertSAPTimestampToTimestampValue(sapTime);
                cube.setDataUpdateDate(tVal);
                
                // Schema update date
                sapTime = cubeTable.getString(5, false);
                tVal = 
                    SBWODPUtility.DateUtils.convertSAPTimestampToTimestampValue(sapTime);
                cube.setSchemaUpdateDate(tVal);
                
                // Created update date
                sapTime = cubeTable.getString(4, false);
                tVal = 
                    SBWODPUtility.DateUtils.convertSAPTimestampToTimestampValue(sapTime);
                cube.setCreatedDate(tVal);
                
                // Determine cube type (MEM, ASYNC, etc.)
                String type = iObjCache.getCubeType(connection,
                                                    connection.getSystemKey(),
                                                    SBWODPUtility.SBWODPNameUtils.extractCubeName(cubeUName),
                                                    executionEnvironment);

                // The cube type from the info-object cache is stored as the dynamic field
                // "CUBETYPE", not in a typed property.
                cube.setDynamicFieldAsString("CUBETYPE", 
                                             type);

                cube.setSchemaName("");
                
                result.add(cube);
            }
        }
        catch (JBapiException be)
        {
        	throw new SBWODPException(SBWODPMessageKeys.ERR_GET_CUBES, be);
        }
        finally
        {
            if (cubeTable != null)
            {
                cubeTable.release();
            }
            release();
        }
    
        return result;
    }
    
     /**
     * Getter for dimensions.
     *
     * @param restrictions from the MDSC
     * @param executionEnvironment of the query (for user cancel support)
     * @return list of dimension records
     * @throws SBWODPException sapbw exception
     */
    public List<DimensionRecord> getDimensions(IRestrictions restrictions, 
    		                               ExecutionEnvironment executionEnvironment) 
    	throws SBWODPException
    {
    	// The cube name is needed both for the key-figure structure check and for the info-object
    	// lookups in the loop.
    	String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE, null);
    	
        List<DimensionRecord> result = null;
    
        JBapiTable dimTable = null;
    
        int from = 
        	restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
        
        int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE - 1));
    
        try
        {
            setImportParams(restrictions, SBWODPConstants.DIMENSION_RESTRICTIONS);
   
            // Only ask for structures when requested and the cube has key figure structures.
            Boolean onlyStructs =
            	restrictions.getValueOf(RestrictionType.ONLY_STRUCTURES, Boolean.FALSE);
            
            // Unboxing onlyStructs throws NullPointerException if the restriction holds a null
            // Boolean. The structure check runs only when the flag is true, because it costs an
            // extra remote call.
            if (onlyStructs && hasKeyFigureStructures(cubeName, executionEnvironment))
            {
            	// "X" and a single blank are the two values this parameter takes here; a blank
            	// means no structure-only filtering.
            	setImportParameter("ONLY_STRUCTURES", "X");
            }
            else
            {
            	setImportParameter("ONLY_STRUCTURES", " ");
            }
            
            // ONLY_STRUCTURES must be set before the call; hasKeyFigureStructures runs on its own
            // handler, so this handler's parameters are not disturbed.
            executeFunction();
            
            dimTable = getTable("DIMENSIONS");
    
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        dimTable.traceToString(
                        		SBWODPConfig.instance().getMaxTableDumpRows()));
            }
            
            int rowCount = dimTable.getNumRows();
    
            if (rowCount < from)
            {
                if (SBWODPLog.isOn("Metadata", LogLevel.WARN))
                {
                    SBWODPLog.getLogger("Metadata").log(LogLevel.WARN,
                            "SBWODPMetadataHandler.getDimensions: " + 
                            "request starts after end of table");
                }
                return Collections.emptyList();
            }
    
            // Same conversion of size into an exclusive end row as in the other getters.
            if (from == 0 && size == 0)
            {
                size = rowCount;
            }
            else if (size == 0)
            {
                size = Integer.MAX_VALUE - 1;
            }
            else // size > 0
            {
                size = from + size;
            }
    
            int resultEnd = Math.min(size, rowCount);

            // Create array to hold results
            result = new ArrayList<DimensionRecord>(resultEnd - from);

            
            // Info object cache can determine time dep text, styles, etc
            SBWODPInfoObjectCache iObjCache = SBWODPInfoObjectCache.getInstance(provider);
            
            for (int row = from; row < resultEnd; ++row)
            {
                checkForCancel();
                
                dimTable.setRow(row);

                // Column 3 is the bracketed dimension unique name; the cache is keyed by the name
                // with its brackets removed.
                String uName = dimTable.getString(3, false);
                String dName = SBWODPUtility.SBWODPNameUtils.removeBrackets(uName);
        		// Column 7 is the API's dimension type code; it may be rewritten from the
        		// info-object details before it is mapped.
        		String type = dimTable.getString(7, false);
        		SBWODPInfoObjDetails details = 
        			iObjCache.getDimensionDetails(connection,
        										  connection.getSystemKey(),
        										  cubeName,
        										  dName,
        										  executionEnvironment);
        		
        		DimensionRecord dimension = new DimensionRecord();
        		
        		// With no info-object details the raw API type is used unchanged, and the group,
        		// text-table and time-dependent-text fields get empty or FALSE defaults.
        		if (null != details)
        		{
                    // determineType may turn the code into "SAPTime" or "1" based on the OLAP and
                    // ABAP types of the info object.
                    type = determineType(type, details);
        			
                    setDimensionType(type, dimension);
        		    dimension.setDimensionGroupName(details.getDimGroup());
        		    dimension.setDimensionGroupDescription(details.getDimGroupDescription());
        		    
        		    if (details.hasTimeDepText())
        		    {
        		        dimension.setDimensionHasTDText(Boolean.TRUE);
        		        dimension.setDimensionTextTableName(details.getTextTable());
        		    }
        		    else
        		    {
        		        dimension.setDimensionHasTDText(Boolean.FALSE);
        		        dimension.setDimensionTextTableName("");
        		    }
        		}
        		else // No info object details available
        		{
        			setDimensionType(type, dimension);
        			dimension.setDimensionGroupName("");
        			dimension.setDimensionGroupDescription("");
        			dimension.setDimensionTextTableName("");
        			dimension.setDimensionHasTDText(Boolean.FALSE);
        		}
        		
                // Account and Scenario dimension members
                // from SAP are always leaf members
        		
                if ((dimension.getType() == DimensionTypeEnum.ACCOUNT) ||
                    (dimension.getType() == DimensionTypeEnum.SCENARIO))
                {
                    dimension.setMembersRollup(false);
                }
                
                dimension.setName(dimTable.getString(2));
                dimension.setUniqueName(uName);
                dimension.setDescription(dimTable.getString(10));
                dimension.setUniqueId(RecordType.DIMENSION, uName);
                dimension.setCatalogName(dimTable.getString(0, false));
                dimension.setCubeName(dimTable.getString(1, false));
                dimension.setCaption(new LocalizedString(provider.getRunLocale(), 
                						dimTable.getString(5)));              
                // Column 9 is the default hierarchy; getMembersFromPPDSCodes reads it from the
                // first dimension returned.
                dimension.setDefaultHierarchyUniqueName(dimTable.getString(9, false));
                // Cardinality and rank are read with getAsInt from columns 8 and 6.
                dimension.setCardinality(dimTable.getAsInt(8));
                dimension.setRank(dimTable.getAsInt(6));
                dimension.setSchemaName("");
        		result.add(dimension);
            }
        }
        catch (JBapiException be)
        {
        	throw new SBWODPException(SBWODPMessageKeys.ERR_GET_DIMS, be);
        }
        
        finally
        {
            if (dimTable != null)
            {
                dimTable.release();
            }
            release();
        }
    
        return result;
    }

    /**
     * Examine the raw SAP data and determine which style it really is
     * 
     * @param apiType
     * 			The dimension type reported by the API
     * @param details
     * 			The info object details
     * @return the correct DIMENSION TYPE
     */
    private String determineType(String apiType, SBWODPInfoObjDetails details)
    {
        // Either type may be null; each comparison is written as constant.equals(value), so a null
        // type matches nothing and throws nothing.
        String olapType = details.getOlapType();
        String abapType = details.getAbapType();
        
        // Determine if this is a time style or a date style.
        // If the type is CHA but is date type then it is a date.
        if ("CHA".equals(olapType))
        { 
            // For a characteristic (CHA), a date type takes precedence over an ABAP TIMS type.
            if (details.isDateType())
            {
                olapType = "DAT"; 
            }
            else if ("TIMS".equals(abapType))
            {
                olapType = "TIM";
            }
        }
        
        // If the olaptype is TIM but the abaptype is DATS then the type is a date
        if (("TIM".equals(olapType)) && 
            ("DATS".equals(abapType)))
        {
            // An OLAP TIM with ABAP type DATS counts as a date. This check also sees values
            // rewritten by the CHA branch above.
            olapType = "DAT";
        }
        
        // At this point we know the correct dimension type
        // 
        // The straight through process for time styles is to
        // use the API types
        //
        // If the type was a date, inform the caller
        // that it is a special type of time.
        if ("1".equals(apiType))
        {
            if ("DAT".equals(olapType))
            {
                apiType = "SAPTime"; 
            }
        }
        else
        {
            if ("TIM".equals(olapType))
            {
                apiType = "1"; 
            }
            else if ("DAT".equals(olapType))
            {
                apiType = "SAPTime"; 
            }
        }
        return apiType;
    }
    
    /**
     * Set the XQE Dimension Type from the SAP DIMENSION_TYPE
     * 
     * 0        Key Figures structure -> MEASURE, structure
     * 1        Time -> TIME
     * SAPTime  Date-like dimension -> SAPTIME
     * 2        Unit/Currency -> MEASURE
     * 3        Characteristic -> REGULAR
     * 4        Technical structure -> REGULAR, structure
    * 
    * @param sapType 
    * 				The SAP type
    * @param d
    * 				The dimension object
    */
    private void setDimensionType(String sapType, DimensionRecord d)
    {
        // sapType must not be null, because equals is called on it. An unrecognized code leaves
        // the record's type and structure flag unset.
        if (sapType.equals(JBapiConstants.DimensionTypes.KEY_FIGURE_STRUCT_STR))
        {
        	d.setType(DimensionTypeEnum.MEASURE);
            d.setIsStructure(Boolean.TRUE);
        }
        else if (sapType.equals(JBapiConstants.DimensionTypes.TIME_STR)) // tim/tim
        {
            d.setType(DimensionTypeEnum.TIME);
            d.setIsStructure(Boolean.FALSE);
        }
        else  if (sapType.equals(JBapiConstants.DimensionTypes.SAPTIME_STR)) // this is a time like dim (date)
        {
            d.setType(DimensionTypeEnum.SAPTIME);
            d.setIsStructure(Boolean.FALSE);
        }
        else if (sapType.equals(JBapiConstants.DimensionTypes.MEASURE_STR))
        {
            d.setType(DimensionTypeEnum.MEASURE);
            d.setIsStructure(Boolean.FALSE);
        }
        else if (sapType.equals(JBapiConstants.DimensionTypes.REGULAR_STR))
        {
            d.setType(DimensionTypeEnum.REGULAR);
            d.setIsStructure(Boolean.FALSE);
        }
        else if (sapType.equals(JBapiConstants.DimensionTypes.CHARACTER_STRUCT_STR))
        {
            d.setType(DimensionTypeEnum.REGULAR);
            d.setIsStructure(Boolean.TRUE);
        }
    }
    
    /**
     * This special private function determines if there are key figure
     * structures other than the key figures stub dimension.
     * 
     * @param cubeName 
     * 					The cube name
     * @param executionEnvironment 
     * 					The execution
     * @return true if there are structures other than the stub member
     * @throws SBWODPException 
     * 						SAP Exception
     */
    private boolean hasKeyFigureStructures(String cubeName, ExecutionEnvironment executionEnvironment)
    	throws SBWODPException
    {
    	// A separate handler is used because this runs while the calling handler's import
    	// parameters are set, and executing on that handler would disturb them.
    	SBWODPMetadataHandler mdh = null;
    	JBapiTable tab = null;
    	
    	try
    	{
    		mdh = new SBWODPMetadataHandler(provider,
			                                connection,
			                                "BAPI_MDPROVIDER_GET_DIMENSIONS");
    		
    		// The nested handler is registered so a user cancel also reaches it; the finally block
    		// removes it again.
    		provider.addCancelListener(mdh, executionEnvironment);    		
    		// Only the cube name is sent, so the result covers every dimension of the cube, not
    		// just the restricted one.
    		mdh.setImportParameter("CUBE_NAM", cubeName);
    		// The unchecked execute lets an empty or warning result count as "no structures"
    		// instead of an error.
    		mdh.executeFunctionNoCheck();
    		tab = mdh.getTable("DIMENSIONS");
    		
    		if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
    		{
    			SBWODPLog.getLogger("Metadata").log(LogLevel.INFO,
    					tab.traceToString(
    							SBWODPConfig.instance().getMaxTableDumpRows()));
    		}
    	
    		int rowCount = tab.getNumRows();
    		
    		// At the end of the day, if there are structure
    		// records return true
    		for (int i =0; i < rowCount; i++)
    		{
    			// The cancel check is made on this handler, not the nested one.
    			checkForCancel();
    			tab.setRow(i);
    			// A type code of "0" in column 7 marks a key figure structure; the first one found
    			// ends the scan with true.
    			if (tab.getString(7, false).equals("0"))
    				return true;
    		}
    		return false;
    	}
    	catch (JBapiException e)
    	{
    		throw new SBWODPException(SBWODPMessageKeys.ERR_GET_DIM_TYPE_FAILED, e);
    	}    	
    	finally
    	{
    		// The table is released before its handler, and the cancel listener is removed before
    		// the handler is released.
    		if (tab != null)
    		{
    			tab.release();
    		}
    		
    		if (mdh != null)
    		{
    			provider.removeCancelListener(mdh, executionEnvironment);
    			mdh.release();
    		}
    	}
    }
    
    /**
     * Getter for hierarchy information.
     *
     * @param restrictions from the MDSC
     * @param executionEnvironment execution
     * @return a list of Hierarchies
     * @throws SBWODPException sapbw exception
     */
    public List<HierarchyRecord> getHierarchy(IRestrictions restrictions,
            ExecutionEnvironment executionEnvironment)
            throws SBWODPException
    {
    	// The hierarchy unique name restriction may be present with an empty value
    	String hierUName = 
    		(String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
    	
    	String variable = 
    		(String) restrictions.getValueOf(RestrictionType.VARIABLE, null);
    	
    	// A variable without a hierarchy unique name is a hierarchy variable request
    	boolean isHierarchyVariableRequest = false;
    	// A variable restriction with no hierarchy unique name, or an empty one, marks a hierarchy
    	// variable request. The three-argument overload reads only the restrictions and never uses
    	// that flag.
    	if(variable != null && (hierUName==null || hierUName.length()==0))isHierarchyVariableRequest = true;
    	
    	return getHierarchy(restrictions, isHierarchyVariableRequest, executionEnvironment);
    }
    
    /**
     * Getter for hierarchy information.
     *
     * @param restrictions from the MDSC
     * @param isHierarchyVariableRequest whether this is a hierarchy variable request
     * @param executionEnvironment execution
     * @return a list of Hierarchies
     * @throws SBWODPException sapbw exception
     */
    public List<HierarchyRecord> getHierarchy(IRestrictions restrictions,
                           boolean isHierarchyVariableRequest,
                           ExecutionEnvironment executionEnvironment)
                                        throws SBWODPException
    {
        // dimName has its brackets removed and is passed on to the time-dependency calls, so it
        // must be set whenever no hierarchy unique name is given.
        String dimName = 
            (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
        
        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE, null);
          
        String hierUName = 
        	(String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
        List<HierarchyRecord> result = null;
        // hierListTemp is filled with each time-dependent hierarchy by ID but is never read later
        // in this method.
        HashMap<String, SBWODPTDStructures.HierarchyObject> hierListTemp = new HashMap<String, SBWODPTDStructures.HierarchyObject>();
        List<SBWODPTDStructures.StructInfo> hierNodeList = null;
        List<SBWODPTDStructures.HierarchyObject> hierList = null;
        boolean isHierUNameSpecified = false;
        SBWODPTDStructures tdStructures = new SBWODPTDStructures();
        JBapiTable tdInfo = null;
        JBapiTable hirTable = null;
        JBapiTable tdStruct = null;
        int hirCard = 0;
        
        // Note: by default, these will not be set in restrictions at this point
        int from = restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
        int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE - 1));
        int resultEnd = 0;
        
        // check if hierarchy UniqueName restriction is not empty
        if ((hierUName != null) && (hierUName.length() != 0))
        {
            isHierUNameSpecified = true;
        }
        else
        {
            isHierUNameSpecified = false;
        }      
      
        
        try
        {   
            setImportParams(restrictions, SBWODPConstants.HIERARCHY_RESTRICTIONS);
            
            // HRY_NAM is set to blank on every call, so any hierarchy name restriction travels
            // only through HRY_UNAM.
            setImportParameter("HRY_NAM", "");
                        
            executeFunction();
        
            hirTable = getTable("HIERARCHIES");
            
          
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        hirTable.traceToString(
                        		 SBWODPConfig.instance().getMaxTableDumpRows()));
            }
            
            int rowCount = hirTable.getNumRows();
        
            
            // Paging below applies only when a hierarchy unique name is given; the time-dependent
            // path walks every row and ignores from and size.
            if (rowCount < from)
            {
                if (SBWODPLog.isOn("Metadata", LogLevel.WARN))
                {
                    SBWODPLog.getLogger("Metadata").log(LogLevel.WARN,
                            "SBWODPMetadataHandler.getHierarchies: " + 
                            "request starts after end of table");
                }
                return Collections.emptyList();
            }            
        
            if (from == 0 && size == 0)
            {
                size = rowCount;
            }
            else if (size == 0)
            {
                size = Integer.MAX_VALUE - 1;
            }
            else // size > 0
            {
                size = from + size;
            }
        
            // Make sure we only process rows up to the size of the table
            resultEnd = Math.min(size, rowCount);
        
            // Create array to hold results
            result = new ArrayList<HierarchyRecord>(resultEnd - from);
       
           
            hierList = new ArrayList<>();
            List<SBWODPTDStructures.HierarchyObject> hierTDList = new ArrayList<SBWODPTDStructures.HierarchyObject>();           
            
            HierarchyRecord hierarchy = null;
            
            // With a unique name given, rows are copied as they are, with no validity dates or
            // version captions.
            if (isHierUNameSpecified)
            { 
                for (int row = from; row < resultEnd; ++row)
                {
                    checkForCancel();
                    
                    hirTable.setRow(row);
                    hierarchy = createHierarchyRecord(hirTable);
                    result.add(hierarchy);                    
                }
            }
            else
            {
                // 1. call 'RSNDI_SHIE_CATALOG_GET'
                tdInfo = getHierarchyTDInfo(SBWODPUtility.SBWODPNameUtils.removeBrackets(dimName), 
                                            executionEnvironment);
                
                // tdInfo is dereferenced here before the null test below, so a null return would
                // throw at this point while logging is on.
                if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
                {
                    SBWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                    		  tdInfo.traceToString(
                    		   SBWODPConfig.instance().getMaxTableDumpRows()));
                }
                
                int rowCount2 = 0;
                
                if (tdInfo != null)
                {
                    // 2. check if the hierarchy uid is still valid
                    hierTDList = findSAPDimensionHierarchies(SBWODPUtility.SBWODPNameUtils.removeBrackets(dimName), tdInfo);
                    // findSAPDimensionHierarchies keeps only entries whose IOBJNM equals the
                    // dimension name with brackets removed, and only those with a restricted
                    // validity range.
                    rowCount2 = tdInfo.getNumRows();
                }
                                
                for (int row=0; row<rowCount ; row++)
                {                    
                    checkForCancel();
                    
                    hirTable.setRow(row);
                    
                    // Column 5 is the hierarchy ID; it is trimmed because the catalog table holds
                    // IDs without padding.
                    String hierID = hirTable.getString(5, false);
                    hierID = hierID.trim();               
                    
                    hirCard = hirTable.getAsInt(8); // hierarchy cardinality
                    String caption = hirTable.getString(6); // text               
                    
                    //Get and set the hierarchy caption with version if a hierarchy has multiple versions
                    // 3. Loop through catalog table
                    if ((rowCount2 != 0) && (hierID.length() != 0))
                    {                       
                        // Every catalog row with a matching ID and a version appends " v<version>"
                        // to the caption, so several matches stack several suffixes.
                        for (int row2=0; row2 < rowCount2; row2++)
                        {
                            tdInfo.setRow(row2);
                            
                            String hierUID = tdInfo.getString("HIEID", false);                        
                                                 
                            if ((hierUID != null) && (hierUID.equals(hierID)))
                            {                        
                                String version = 
                                    tdInfo.getString("VERSION", false);
                           
                                if ((version != null) && (!version.equals("")))                                
                                {  
                                    caption = caption + LETTER_V + version.trim();
                                    caption = caption.trim(); 
                                }                                                           
                            }                          
                        }
                                                                         
                        boolean found = false;
                        
                        // 4. build node list (valid_to and valid_from) for the current hierarchy
                        if (hierNodeList != null)
                            {
                                hierNodeList.clear();
                            }
                        else
                            {
                                hierNodeList = new ArrayList<>();
                            }
                        
                        // Unknown cardinality is treated as very large
                        if (hirCard < 0)
                            {
                                hirCard = 9999999;
                            }
                        
                        int maxTDSRanges = SBWODPConfig.instance().getMaxTDSRanges();
                        
                        // Read the hierarchy structure if ranges are allowed
                        // or the cardinality is below the configured maximum
                        if (((maxTDSRanges > 0) || 
                             (hirCard < SBWODPConfig.instance().getMaxTDSCard())) && 
                             (hierID != null) && 
                             (hierID.length() != 0))
                        {                                
                            SBWODPTDStructures.HierSelStruct hierSelStruct = null;
                            SBWODPTDStructures.TreeSelStruct treeSelStruct = null;                                 
                            // The selection structures are passed as null so the whole hierarchy
                            // is read; "X" suppresses the node-name table.
                            tdStruct = getHierarchyTDStruct(hierID, 
                                                            hierSelStruct, 
                                                            treeSelStruct, 
                                                            "X", 
                                                            executionEnvironment);
                            
                            int nodeCount = tdStruct.getNumRows();                              

                            for (int row3 = 0; row3 < nodeCount; row3++)
                                {
                                    tdStruct.setRow(row3);
                                    // Columns 10 and 11 hold each node's from and to dates as
                                    // 8-digit strings.
                                    String nodeDateFrom = 
                                        tdStruct.getString(10, false); 
                                    String nodeDateTo = 
                                        tdStruct.getString(11, false); 
                                                          
                                    // Only nodes with a restricted validity range are of interest
                                    if (((nodeDateTo != null) && 
                                         (nodeDateFrom != null) && 
                                         ((!nodeDateFrom.equals("10000101")) && 
                                          (!nodeDateFrom.equals("00000000"))) || 
                                         ((!nodeDateTo.equals("99991231")) && 
                                          (!nodeDateTo.equals("00000000")))))
                                        {                                                                                          
                                            found = false;                        
                                            // check if the node range is already been found
                                            for (int row1 = 0; row1 < hierNodeList.size(); row1++)
                                                {
                                                    SBWODPTDStructures.StructInfo structInfo = 
                                                        hierNodeList.get(row1);
                                                    
                                                    if (nodeDateTo.equals(structInfo.getValidTo()) && 
                                                        nodeDateFrom.equals(structInfo.getValidFrom()))                            
                                                        {
                                                            found = true;
                                                            break;                                    
                                                        }                                                             
                                                }                        
                                                            
                                            if (! found)
                                                {      
                                                    SBWODPTDStructures.StructInfo structInfo = 
                                                        tdStructures.new StructInfo(nodeDateFrom, nodeDateTo);    
                                                    hierNodeList.add(structInfo);
                                                }
                                        }
                                    
                                    //apply the maxTDSRanges limit
                                    if (hierNodeList.size() >= maxTDSRanges)
                                    {                                        
                                        break;
                                    }
                                }
                            
                            // The structure table is released on each pass and nulled, so the
                            // finally block releases it only if an exception left it set.
                            tdStruct.release();
                            tdStruct = null;
                        }
                        
                        if (hierNodeList.size() > 0)
                        {                        
                            // loop through node list
                            for (int row1 = 0 ; row1 < hierNodeList.size(); row1++)
                            {
                                checkForCancel();
                                
                                hierarchy = createHierarchyRecord(hirTable);
                                hierarchy.setCaption(new LocalizedString(provider.getRunLocale(), caption));
                                
                                // convert node valid_to and node valid_from from sb format to xsd timestamp format           
                                SBWODPTDStructures.StructInfo structInfo = 
                                    hierNodeList.get(row1);    
                            
                                // Dates go from the SAP 8-digit form to XSD timestamps, so a range
                                // 20200101 to 20201231 becomes two XSD timestamps.
                                hierarchy.setValidTo(SBWODPUtility.DateUtils.
                                    convertDateToXSDTimestamp(structInfo.getValidTo()));                        
                            
                                hierarchy.setValidFrom(SBWODPUtility.DateUtils.
                                    convertDateToXSDTimestamp(structInfo.getValidFrom()));                        
                            
                                SBWODPTDStructures.HierarchyObject tempHierarchy = tdStructures.new HierarchyObject(hierarchy, hierID, SBWODPTDStructures.HierarchyTDType.HRY_TDSTRUCT);
                            
                                hierListTemp.put(hierID, tempHierarchy);
                                hierList.add(tempHierarchy);                    
                            }                        
                            if (hierNodeList != null)
                            {
                                hierNodeList.clear();
                            }
                        }
                        else
                        {                        
                            // No node ranges found: use the versioned caption
                            // and treat the hierarchy as not time dependent.
                            hierarchy = createHierarchyRecord(hirTable);                   
                            // This branch uses the String overload of setCaption, not a
                            // LocalizedString with the run locale.
                            hierarchy.setCaption(caption);
                            
                            SBWODPTDStructures.HierarchyObject tempHierarchy = tdStructures.new HierarchyObject(hierarchy, hierID, SBWODPTDStructures.HierarchyTDType.HRY_NTDEP);
                            hierList.add(tempHierarchy);   
                            
                        }
                    }
                    else
                    {                
                        hierarchy = createHierarchyRecord(hirTable);
                        
                        SBWODPTDStructures.HierarchyObject tempHierarchy = tdStructures.new HierarchyObject(hierarchy, hierID, SBWODPTDStructures.HierarchyTDType.HRY_NTDEP);
                        hierList.add(tempHierarchy); 
                    }                                          
                }   
                
                // Released here, and nulled so that finally does not release it a second time;
                // checkTDHierarchy below issues further calls.
                if (hirTable!= null)
                {
                    hirTable.release();                
                    hirTable = null;
                }
                
                if (tdInfo != null)
                {
                    tdInfo.release();                
                    tdInfo = null;
                }
                
                // For each time-dependent catalog entry, checkTDHierarchy sets the server key date
                // to its valid-to date and reads the hierarchy again, yielding the record that
                // applies at that date.
                rowCount = hierTDList.size();                
                List<HierarchyRecord> hierRecord = new ArrayList<>();
                
                for (int row=0; row<rowCount; row++)
                    {
                        checkForCancel();
                        
                        SBWODPTDStructures.HierarchyObject hierObj = hierTDList.get(row);
                        SBWODPTDStructures.HierarchyTDType type = hierObj.getType();
                        if (type.equals(SBWODPTDStructures.HierarchyTDType.HRY_TDEP))
                            {
                                hierRecord.addAll(checkTDHierarchy(hierObj, cubeName, dimName, executionEnvironment));
                            }
                    }
                
                // flagList marks which time-dependent records were merged into the result in place
                // of a base hierarchy; 0 means still unused.
                List<Integer> flagList = new ArrayList<Integer>(hierRecord.size());
                for (int row=0; row<hierRecord.size(); row++)
                {
               	 flagList.add(row, XQEIntegerPool.getInteger(ZERO));
                }
                
                for (int row=0; row < hierList.size(); row++)
                {
                    checkForCancel();
                    
                    SBWODPTDStructures.HierarchyObject hierObj = hierList.get(row);
                    hierarchy = hierObj.getHierarchy();   
                    hierUName = hierarchy.getUniqueName();                    
                    boolean isTime = false;
                    
                    // A base hierarchy whose unique name matches one or more time-dependent
                    // records is replaced by all of them; otherwise it is added as it is.
                    for (int row2=0; row2<hierRecord.size(); row2++)
                        {
                            HierarchyRecord hierTD = hierRecord.get(row2);
                            String hierUN = hierTD.getUniqueName();
                            if (hierUN.equals(hierUName))
                                {
                                    result.add(hierTD);
                                    // set(index, value) replaces the flag in place, so each flag
                                    // stays with its own record.
                                    flagList.set(row2, XQEIntegerPool.getInteger(ONE));
                                    isTime = true;
                                }
                        }
                    
                    if (! isTime)
                    {
                        result.add(hierarchy);
                    }                
                }
                
                // Time-dependent records whose flag is 0 go at the end of the result, after every
                // base hierarchy.
                for (int row=0; row<hierRecord.size(); row++)
                    {
                        checkForCancel();
                        
                   	 Integer flag = flagList.get(row);
                        if (flag.intValue() == 0)
                            {
                                HierarchyRecord hierTD = hierRecord.get(row);
                                result.add(hierTD);                    
                            }
                    }
            }
        }
        catch (JBapiException be)
        {
        	throw new SBWODPException(SBWODPMessageKeys.ERR_GET_HIERS, be);
        }
        finally
        {
            // Each table is released only if a step above has not already released and nulled it.
            if (hirTable != null)
                {
                    hirTable.release();
                }
            if (tdInfo != null)
                {
                    tdInfo.release();
                }
            if (tdStruct != null)
            {
                tdStruct.release();
            }
            
            // Global release
            release();
        }
    
        return result;
    }

	/**
	 * Create a hierarchy record from a SAP table
	 * 
	 * @param hirTable
	 * 					The table of infor
	 * @return		
	 * 					A hierarchy record
	 */
	private HierarchyRecord createHierarchyRecord(JBapiTable hirTable) 
	{
		HierarchyRecord hierarchy;
		hierarchy = new HierarchyRecord();
	    String caption = hirTable.getString(6); // text
	    // Column 4 is the unique name and column 2 the dimension unique name; the two matching is
	    // what marks the hierarchy balanced and not ragged.
	    hierarchy.setUniqueName(hirTable.getString(4, false));
	    hierarchy.setDescription(hirTable.getString(11));
	    hierarchy.setUniqueId(RecordType.HIERARCHY, hierarchy.getUniqueName());
	    hierarchy.setCatalogName(hirTable.getString(0, false));
	    hierarchy.setCubeName(hirTable.getString(1, false));
	    hierarchy.setDimensionUniqueName(hirTable.getString(2, false));
	    hierarchy.setDefaultMemberUniqueName(hirTable.getString(9, false));
	    hierarchy.setCardinality(hirTable.getAsInt(8));
	    hierarchy.setBalanced(hierarchy.getUniqueName().
	    		                        equals(hierarchy.getDimensionUniqueName()));
	    hierarchy.setRagged(! hierarchy.isBalanced());
	    hierarchy.setParentChild(false);  // This is always false from the SAP server
	    // Name and caption both take the text in column 6, so the hierarchy name is the localized
	    // text, not a key.
	    hierarchy.setName(caption);
	    hierarchy.setCaption(new LocalizedString(provider.getRunLocale(), caption));
	    hierarchy.setHighestRollupMemberUniqueName(hirTable.getString(10,false));
	    hierarchy.setSchemaName("");
	    hierarchy.setDisplayPath("");
		return hierarchy;
	}
    
    /**
     * Function to call 'RSNDI_SHIE_CATALOG_GET' to get information about the hierarchies
     * of a certain InfoObject.
     * @param dim
     *      The dimension.
     * @param executionEnvironment The execution
     * @throws SBWODPException
     *      The function call failed.
     * @return JBapiTable
     * 		The result      
     */
    private JBapiTable getHierarchyTDInfo(String dim, ExecutionEnvironment executionEnvironment) 
    	throws SBWODPException
    {
   	 SBWODPMetadataHandler mdh = null;
    	JBapiTable ret = null;
    	
    	try
    	{
    		
    		mdh = new SBWODPMetadataHandler(provider,
    										connection,
    										"RSNDI_SHIE_CATALOG_GET");

    		provider.addCancelListener(mdh, executionEnvironment);
    		
            // Set input parameters
    		// OBJVERS          Object Version
    		// IOBJNM           InfoObject
    		// LANGU            Language
    		mdh.setImportParameter("I_OBJVERS", "A");
    		mdh.setImportParameter("I_IOBJNM", dim);
    		mdh.setImportParameter("I_LANGU", "E");
    	
    		// Execute the remote function
    		mdh.executeFunctionNoCheck();

    		// Get the hierarchy directory table.
            // Remember to release the returned table when done with it.    		
    		ret = mdh.getTable("E_T_HIEDIR");    		
    		
    		// The caller owns the returned table and must release it; the finally block releases
    		// only the nested handler, and the table is still read after that release.
    		return ret;
    	}
    	catch (JBapiException e)
    	{
            // ret is always null when getTable is the step that fails, so this release covers only
            // failures after the assignment.
            if (ret != null)
            {
                ret.release();
            }
            
            throw new SBWODPException(SBWODPMessageKeys.ERR_GET_HIER_TD_INFO_FAILED,
                                      e,
                                      dim);
    	}
    	finally
    	{
    		if (mdh != null)
    		{
    			provider.removeCancelListener(mdh, executionEnvironment);
    			mdh.release();
    		}
    	}
    }
    
    /**
     * Function to call 'RSNDI_SHIE_STRUCTURE_GET3' to read the structure
     * of a single hierarchy.
     * @param hirID
     *      The hirerachy ID.
     * @param hierSelStruct
     *     The structure introduced for BAPI parameter of RSNDI_SHIE_STRUCTURE_GET3 containing a combination of hierarchy
     *     selection members OBJVERS, HIENM, VERSION, DATETO and IOBJNM.
     * @param treeSelStruct
     *     The structure introduced for BAPI parameter of RSNDI_SHIE_STRUCTURE_GET3 containing a combination of subtree selection 
     *     members NODENAME, DATETO and IOBJNM.
     * @param flag
     *      No table of nodenames filled in the results just the heirarcy structure. 
     * @param executionEnvironment The execution
     * @throws SBWODPException
     *      The function call failed.
     * @return JBapiTable
     * 		The result      
     */
    private JBapiTable getHierarchyTDStruct(String hirID, 
    		                            SBWODPTDStructures.HierSelStruct hierSelStruct, 
    		                            SBWODPTDStructures.TreeSelStruct treeSelStruct,
                                    String flag, ExecutionEnvironment executionEnvironment) 
    	throws SBWODPException
    {
    	SBWODPMetadataHandler mdh = null;
    	JBapiTable ret = null;
        JBapiStructure struct = null;
        JBapiStructure bapiHierSelStruc = null;
        JBapiStructure bapiTreeSelStruc = null;
        
        try
    	{
    		
    		mdh = new SBWODPMetadataHandler(provider, 
    			                                connection,
                                            "RSNDI_SHIE_STRUCTURE_GET3");
    		
    		provider.addCancelListener(mdh, executionEnvironment);
    		
    		// A null flag is sent as an empty string, which fills in the node-name table.
    		if (flag!=null)
    		{
    			mdh.setImportParameter("I_NO_NODENM_TABLE", flag);
    		}
    		else
    		{
    			mdh.setImportParameter("I_NO_NODENM_TABLE", "");	
    		}
    					
            // Get the import parameter
            struct = mdh.getImportStructure("I_S_HIEKEY");
            // OBJVERS "A" selects the active version of the hierarchy whose ID is given.
            struct.setString("OBJVERS", "A");
            struct.setString("HIEID", hirID);
            
            // The hierarchy and subtree selections are optional; when null, their structures are
            // not fetched and so are not sent.
            if (hierSelStruct != null)
            {           
                bapiHierSelStruc = mdh.getImportStructure("I_S_HIESEL");
                bapiHierSelStruc.setString("OBJVERS", hierSelStruct.getFieldValue("OBJVERS"));
                bapiHierSelStruc.setString("HIENM", hierSelStruct.getFieldValue("HIENM"));
                bapiHierSelStruc.setString("VERSION", hierSelStruct.getFieldValue("VERSION"));
                bapiHierSelStruc.setString("DATETO", hierSelStruct.getFieldValue("DATETO"));
                bapiHierSelStruc.setString("IOBJNM", hierSelStruct.getFieldValue("IOBJNM"));
    		    
            }         
    		    
            if (treeSelStruct != null)
            {
                bapiTreeSelStruc = mdh.getImportStructure("I_S_SUBTREESEL");
                bapiTreeSelStruc.setString("NODENAME", treeSelStruct.getFieldValue("NODENAME"));
                bapiTreeSelStruc.setString("DATETO", treeSelStruct.getFieldValue("DATETO"));
                bapiTreeSelStruc.setString("IOBJNM", treeSelStruct.getFieldValue("IOBJNM"));           
    		    
            }

    		mdh.executeFunctionNoCheck();
    		
    		// Get the result
    		ret = mdh.getTable("E_T_HIERSTRUC");
    		
    		// The caller owns the returned table; the import structures and the nested handler are
    		// released here in finally.
    		return ret;
    	}
    	catch (JBapiException e)
    	{
	        if (ret != null)
	        {
	            ret.release();
	        }
	        
	        throw new SBWODPException(SBWODPMessageKeys.ERR_GET_HIER_TD_STRUCT_FAILED, 
	        						  e, hirID);
    	}
    	finally
    	{	        
            if (struct != null)
            {
                struct.release();
            }
            
            if (bapiHierSelStruc != null)
            {
                bapiHierSelStruc.release();
            }
            
            if (bapiTreeSelStruc != null)
            {
                bapiTreeSelStruc.release();
            }        
            
            if (mdh != null)
            {
                provider.removeCancelListener(mdh, executionEnvironment);
                mdh.release();
            }
            
    	}
    }
    
    /**
     * Check if returned hierarchy table has an available hierarchy
     * for the InfoObject defiend by the dimName parameter and 
     * builds a list of hierarchies to return (with dates and others filled in)
     * 
     * @param dimName 
     * 		The dimension unique name
     * @param hierTDTable
     * 		returned hierarhcy table
     * @return list of hierarchies
     */
    private List<SBWODPTDStructures.HierarchyObject> findSAPDimensionHierarchies(String dimName, JBapiTable hierTDTable)
    {
        List<SBWODPTDStructures.HierarchyObject> hierList = new ArrayList<>();
        
        int rowCount = hierTDTable.getNumRows();
        
        SBWODPTDStructures tdStructures = new SBWODPTDStructures();
                
        for (int i=0; i<rowCount; i++)
        {
            checkForCancel();
            
            // The hierarchy record is for the InfoObjects
            // defiend by the dimension. Check that the hierarchy 
            // has a restricted validity range and set the hierarchy
            // From and To dates and ID.  Build and return this new list.
            hierTDTable.setRow(i);
            // Only rows for this info object are taken; dimName must already have its brackets
            // removed to match IOBJNM.
            if (hierTDTable.getString("IOBJNM", false).equals(dimName))
            {                
                String toDate = hierTDTable.getString("DATETO", false);
                String fromDate = hierTDTable.getString("DATEFROM", false);                
                String hierID = hierTDTable.getString("HIEID", false);                
                
                // Same precedence as the node check in getHierarchy: (both non-null and from
                // restricted) or (to restricted). A null toDate throws in the second half.
                if (((toDate != null) && 
                     (fromDate != null) && 
                     ((!fromDate.equals("10000101")) && 
                      (!fromDate.equals("00000000"))) || 
                     ((!toDate.equals("99991231")) && 
                      (!toDate.equals("00000000")))))
                {
                    // This record holds only the validity dates; checkTDHierarchy later uses its
                    // valid-to date as the key date and copies both dates onto the full record.
                    HierarchyRecord hierarchy = new HierarchyRecord();
                    
                    hierarchy.setValidTo(SBWODPUtility.DateUtils.convertDateToXSDTimestamp(toDate));
                            
                    hierarchy.setValidFrom(SBWODPUtility.DateUtils.convertDateToXSDTimestamp(fromDate));     
                                    
                    SBWODPTDStructures.HierarchyObject tempHierarchy = tdStructures.new HierarchyObject(hierarchy, hierID, SBWODPTDStructures.HierarchyTDType.HRY_TDEP);
                    hierList.add(tempHierarchy);
                }
            }
        }
        
        return hierList;
    }

    /**
     * Getter for level information.
     *
     * @param restrictions from the MDSC
     * @return a list of Levels
     * @throws SBWODPException sapbw exception
     */
    public List<LevelRecord> getLevels(IRestrictions restrictions)
                                        throws SBWODPException
    {
        JBapiTable levelTable = null;
        
        // Will be converted to XQE LevelRecords by the provider
        List<LevelRecord> result = null;
    
        // Note: by default, these will not be set in restrictions at this point
        int from = 
        	restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
        
        int size = 
            restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE - 1));
        
    
        try
        {
            setImportParams(restrictions, SBWODPConstants.LEVEL_RESTRICTIONS);
    
            executeFunction();
    
            levelTable = getTable("LEVELS");
    
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        levelTable.traceToString(
                        		SBWODPConfig.instance().getMaxTableDumpRows()));
            }
    
            int rowCount = levelTable.getNumRows();
    
            if (rowCount < from)
            {
                if (SBWODPLog.isOn("Metadata", LogLevel.WARN))
                {
                    SBWODPLog.getLogger("Metadata").log(LogLevel.WARN,
                            "SBWODPMetadataHandler.getLevels: " + 
                            "request starts after end of table");
                }
                return Collections.emptyList();
            }
    
            if (from == 0 && size == 0)
            {
                size = rowCount;
            }
            else if (size == 0)
            {
                size = Integer.MAX_VALUE - 1;
            }
            else // size > 0
            {
                size = from + size; // will be converted to end
            }
    
            int resultEnd = Math.min(size, rowCount);
    
            // Create array to hold results
            result = new ArrayList<LevelRecord>(resultEnd - from);
    
            for (int row = from; row < resultEnd; ++row)
            {
                checkForCancel();
                
                levelTable.setRow(row);
    
                LevelRecord level = new LevelRecord();
                
                String levelName = levelTable.getString(4);
                // The key figures level is renamed "MeasuresLevel"; its unique name and caption
                // are left as returned.
                if (levelName.equals("Key Figures"))
                {
                    levelName = "MeasuresLevel";
                }
                level.setName(levelName);
                level.setUniqueName(levelTable.getString(5, false));
                level.setCaption(new LocalizedString(provider.getRunLocale(), 
                				levelTable.getString(7)));
                level.setDescription(levelTable.getString(11));
                level.setUniqueId(RecordType.LEVEL, level.getUniqueName());
                level.setCatalogName(levelTable.getString(0, false));
                level.setCubeName(levelTable.getString(1, false));
                level.setDimensionUniqueName(levelTable.getString(2, false));
                level.setHierarchyUniqueName(levelTable.getString(3, false));
                level.setCardinality(levelTable.getAsInt(9));
                // The level number is read with getAsInt from column 8.
                level.setLevelNumber(levelTable.getAsInt(8));
                level.setUniqueMemberNames(true);
                level.setSchemaName("");
    
                result.add(level);
            }
        }
        catch (JBapiException be)
        {
        	throw new SBWODPException(SBWODPMessageKeys.ERR_GET_LEVELS, be);
        }
        finally
        {
            if (levelTable != null)
            {
                levelTable.release();
            }
            release();
        }
    
        return result;
    }

    /**
     * Getter for measure information.
     *
     * @param restrictions from the MDSC
     * @param executionEnvironment The execution
     * @return a list of Measures
     * @throws SBWODPException sapbw exception
     */
    public List<MeasureRecord> getMeasures(IRestrictions restrictions,
			                               ExecutionEnvironment executionEnvironment)
                                throws SBWODPException
    {
    	String cubeName = 
    		(String) restrictions.getValueOf(RestrictionType.CUBE, null);
    	
    	Boolean onlyStructs = 
            restrictions.getValueOf(RestrictionType.ONLY_STRUCTURES, Boolean.FALSE);
    	
        // Holds the measure to leave out when SIBLINGS is the only tree operator; an empty string
        // matches nothing.
        String resMUN = "";
        JBapiTable measureTable = null;
        
        // Will be converted to XQE MeasureRecords by the provider
        List<MeasureRecord> result = null;
        JBapiTable aggregateTable = null;
    
        // Note: by default, these will not be set in restrictions at this point
        int from = 
        	restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
        
        boolean skipSelf = false;
        
        int size = 
            restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE - 1));
        
        try
        {
            // Only SELF and SIBLINGS tree operators are supported for measures.
            // For SIBLINGS the measure unique name restriction is removed so that
            // all measures are returned; with SIBLINGS alone the restricted
            // measure itself is skipped.
            EnumSet<TreeOperatorEnum> treeOps = (EnumSet<TreeOperatorEnum>)
                           restrictions.getValueOf(RestrictionType.TREEOP, null);
        
            // Rules: no tree operator set, or a set with SELF or SIBLINGS, gets a query; any other
            // set gets an empty list. With SIBLINGS the name restriction is removed so every
            // measure comes back, and SIBLINGS alone then skips the named measure.
            if (null != treeOps)
            {   
                if (treeOps.contains(TreeOperatorEnum.SELF) || 
                    treeOps.contains(TreeOperatorEnum.SIBLINGS))
                {
                    if (treeOps.contains(TreeOperatorEnum.SIBLINGS))
                    {
                        if (treeOps.size() == 1)
                        {
                            skipSelf = true;
                            // The named measure is read before the restriction is removed, because
                            // removal changes the caller's restrictions object.
                            resMUN = (String) restrictions.getValueOf(RestrictionType.MEASURE_UNIQUE_NAME);
                        }
                        // This changes the caller's restrictions in place; the removed restriction
                        // stays gone after the method returns.
                        restrictions.remove(RestrictionType.MEASURE_UNIQUE_NAME);
                    }
                }
                else
                {
                    // Any other tree operator returns an empty list.
                    return Collections.emptyList();
                }
            }
        	
            setImportParams(restrictions, SBWODPConstants.MEASURE_RESTRICTIONS);
            
            // Only ask for structures when requested and the cube has key figure structures.
            if (onlyStructs && hasKeyFigureStructures(cubeName, executionEnvironment))
            {
            	setImportParameter("ONLY_STRUCTURES", "X");
            }
            else
            {
            	setImportParameter("ONLY_STRUCTURES", " ");
            }
            
            executeFunction();
    
            measureTable = getTable("MEASURES");
    
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        measureTable.traceToString(
                        		SBWODPConfig.instance().getMaxTableDumpRows()));
            }
    
            int rowCount = measureTable.getNumRows();
    
            if (rowCount < from)
            {
                if (SBWODPLog.isOn("Metadata", LogLevel.WARN))
                {
                    SBWODPLog.getLogger("Metadata").log(LogLevel.WARN,
                            "SBWODPMetadataHandler.getMeasures: " + 
                            "request starts after end of table");
                }
                return Collections.emptyList();
            }
    
            if (from == 0 && size == 0)
            {
                // Retrieve all members
                size = rowCount;
            }
            else if (size == 0)
            {
                size = Integer.MAX_VALUE - 1;
            }
            else // size > 0
            {
                size = from + size; // will be converted to end
            }
    
            // Compensate for the table start position
            // and make sure we only process up to end.
            int resultEnd = Math.min(size, rowCount);
    
            // Create array to hold results
            result = new ArrayList<MeasureRecord>(resultEnd - from);
    
            // Get the exceptional aggregator table if present
            aggregateTable = getTable("AGGR_EXCEPTIONAL");
            // An empty exceptional-aggregation table is only logged; measures then keep their
            // regular aggregation and semi-aggregation NONE.
            int rowCount2 = aggregateTable.getNumRows();
            if (rowCount2 == 0)
            {
                if (SBWODPLog.isOn("Metadata", LogLevel.TRACE))
                {
                    SBWODPLog.getLogger("Metadata").log(LogLevel.TRACE,
                            "SBWODPMetadataHandler.getMeasures: " + 
                            "Exceptional Aggregation Table not found");
                }
            }
            
            // Process the result measures
            for (int row = from; row < resultEnd; ++row)
            {
                checkForCancel();
                
                measureTable.setRow(row);
    
                // If set we need to skip a measure so here goes...
                String measureUniqueName = measureTable.getString(3, false);
                // A row is skipped only when skipSelf is set and its unique name equals the
                // removed measure name.
                if (false == skipSelf ||
                	 (false == measureUniqueName.equals(resMUN)))
                {
                	
	                MeasureRecord measure = new MeasureRecord();
    
	                measure.setName(measureTable.getString(2));
	                measure.setUniqueName(measureUniqueName);
	                measure.setDescription(measureTable.getString(11));
	                measure.setUniqueId(RecordType.MEASURE, measure.getUniqueName());
	                measure.setCatalogName(measureTable.getString(0, false));
	                measure.setCubeName(measureTable.getString(1, false));
	                measure.setCaption(new LocalizedString(provider.getRunLocale(), 
	                				measureTable.getString(4)));
	                measure.setUnits(measureTable.getString(10, false));
	                String dataTypeSAP = measureTable.getString(7, false);
	                measure.setDataType(SBWODPUtility.SAPBWTypeUtils.
	                				 sapMeasureDataTypeToXQEDataType(dataTypeSAP));
	                
	                int aggregator = measureTable.getAsInt(6);
	                AggregateTypeEnum regAggType = SBWODPUtility.SAPBWTypeUtils.
	                				convertSAPAggregateType(aggregator);
	                AggregateTypeEnum semiAggType = AggregateTypeEnum.NONE;
	                
	                // Find any exceptional aggregation
	                for (int row2 = 0; row2 < rowCount2; ++row2)
	                {
	                    aggregateTable.setRow(row2);
	                    String aggMeasure = aggregateTable.getString(2, false);
	                    // Only the first matching row counts; it supplies the semi-aggregation and
	                    // its reference dimension.
	                    if (measureUniqueName.equals(aggMeasure))
	                    {
	                        // Got a hit
	                        if (regAggType == AggregateTypeEnum.UNKNOWN)
	                        {
	                            // Unmapped?
	                        	int agg = aggregateTable.getAsInt(3);
	                            regAggType = SBWODPUtility.SAPBWTypeUtils.
	                            			 convertSAPAggregateType(agg);
	                        }
	                        int semiAgg = aggregateTable.getAsInt(4);
	                        String dimRef = 
	                            aggregateTable.getString(5, false);
	                        
	                        semiAggType = SBWODPUtility.SAPBWTypeUtils.
	                        			  convertSAPAggregateType(semiAgg);
	                        measure.setTimestateAggregatorDimension(dimRef);
	                        // Found it now out of here
	                        break;
	                    }
	                }
	                measure.setRegularAggregate(regAggType);
	                measure.setSemiAggregate(semiAggType);
	                measure.setSchemaName("");
	                // SAP measures are always root
	                measure.setDimensionUniqueName("");
	                measure.setHierarchyUniqueName("");
	                measure.setLevelUniqueName("");
	                
	                result.add(measure);
                }
            }
        }
        catch (JBapiException be)
        {
        	throw new SBWODPException(SBWODPMessageKeys.ERR_GET_MEASURES, be);
        }
        finally
        {
            if (aggregateTable != null)
            {
                aggregateTable.release();
            }
    
            if (measureTable != null)
            {
                measureTable.release();
            }
    
            release();
        }
    
        return result;
    }
    
    /**
     * Getter for a member based on PPDSCodes.
     *
     * @param restrictions from the MDSC
     * @param resPPDSCodes restrictions
     * @param executionEnvironment execution
     * @return a list of Members
     * @throws SBWODPException sapbw exception
     */
    public List<MemberRecord> getMembersFromPPDSCodes(IRestrictions restrictions, 
                                            Collection<String> resPPDSCodes, 
                                            ExecutionEnvironment executionEnvironment) 
                                            	throws SBWODPException
    {
        // The caller has set this up 
        String resMUN = 
            (String) restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME);
        
        // Defaults to Integer.MAX_VALUE, unlike the MAX_VALUE - 1 default elsewhere, because here
        // it is compared with a count and never added to.
        int size = 
            restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE)); 
        
        // the caller translated these for his own purposes so get rid of them
        restrictions.remove(RestrictionType.FROM);
        restrictions.remove(RestrictionType.SIZE);
                    
        // Will be converted to XQE MemberRecord by the provider
        ArrayList<MemberRecord> memberRecords = new ArrayList<MemberRecord>();
        
        for(String ppdsCode : resPPDSCodes)
        {
            checkForCancel();
            
            if (null == ppdsCode)
            {
                if (SBWODPLog.isOn("Metadata", LogLevel.WARN))
                {
                    SBWODPLog.getLogger("Metadata").log(LogLevel.WARN,
                    		"Empty PPDSCode restriction");
                }
            }
            else
            {    
                // The first character is the code type prefix and the rest the unique name. An
                // empty code throws StringIndexOutOfBoundsException at this substring.
                String ppdsCodeType = ppdsCode.substring(0, 1);
                String mun = ppdsCode.substring(1);
    
                if (SBWODPLog.isOn("Metadata", LogLevel.TRACE))
                {
                    SBWODPLog.getLogger("Metadata").log(LogLevel.TRACE,
                            "Getting Members for PPDS_CODE:" + ppdsCode);
                }
    
                // Dimension code: walk from the dimension to its default hierarchy, then to that
                // hierarchy's default member. The nested handlers are used because each one
                // releases itself after its call.
                if (ppdsCodeType.equals(PPDSCodeTypeEnum.DIMENSION.getPPDSCodePrefix()))
                {          
                    // Get the dimension
                    restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, mun);
                    
                    SBWODPMetadataHandler dimHandler = 
                        new SBWODPMetadataHandler(provider,
                                                  connection,
                                                  "BAPI_MDPROVIDER_GET_DIMENSIONS");
                    
                    provider.addCancelListener(dimHandler, executionEnvironment);
                    
                    List<DimensionRecord> dimRecord = dimHandler.getDimensions(restrictions,
                                                            executionEnvironment);
                    
                    // The listener is removed only on success; if getDimensions throws, this
                    // handler stays registered.
                    provider.removeCancelListener(dimHandler, executionEnvironment);
                
                    if (dimRecord.size() == 0)
                    {
                        throw new SBWODPException(SBWODPMessageKeys.ERR_CANNOT_FIND_DIMENSION, mun);
                    }
                    
                    DimensionRecord dim = dimRecord.get(0);
                    String hierMun = dim.getDefaultHierarchyUniqueName();
                    
                    // Get the hierarchy of the Dimension
                    restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hierMun);
                    
                    SBWODPMetadataHandler hierHandler = 
                        new SBWODPMetadataHandler(provider,
                                                  connection,
                                                  "BAPI_MDPROVIDER_GET_HIERARCHYS");
                
                    provider.addCancelListener(hierHandler, executionEnvironment);
                    
                    List<HierarchyRecord> hierRecord = 
                        hierHandler.getHierarchy(restrictions, executionEnvironment);
                    
                    provider.removeCancelListener(hierHandler, executionEnvironment);
                
                    if (hierRecord.size() == 0)
                    {
                        throw new SBWODPException(SBWODPMessageKeys.ERR_CANNOT_FIND_HIERARCHY, hierMun);
                    }
                    
                    HierarchyRecord hier = hierRecord.get(0);
                    String memUName = hier.getDefaultMemberUniqueName();
    
                    // Get the member
                    restrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, memUName);
                                    
                    List<SAPBWGenerateRestriction> memberRestrictions = null;
                
                    SBWODPMetadataHandler memHandler = 
                        new SBWODPMetadataHandler(provider,
                                                  connection,
                                                  "BAPI_MDPROVIDER_GET_MEMBERS");
                    
                    provider.addCancelListener(memHandler, executionEnvironment);
    
                    List<MemberRecord> memRecord = 
                        memHandler.getMembers(restrictions,
                                              memberRestrictions, 
                                              false,
                                              executionEnvironment);
                
                    provider.removeCancelListener(memHandler, executionEnvironment);
                
                    if (memRecord.size() == 0)
                    {
                        throw new SBWODPException(SBWODPMessageKeys.ERR_CANNOT_FIND_MEMBER, memUName);
                    }
                    
                    // A member is added while the list holds at most size entries, so up to size +
                    // 1 members can be returned; size 2 allows 3.
                    if (size >= memberRecords.size())
                    {
                        memberRecords.add(memRecord.get(0));
                    }
                    else
                    {
                        break; // Break the outer loop
                    }
                }
                else if (ppdsCodeType.equals(PPDSCodeTypeEnum.MEMBER.getPPDSCodePrefix()))
                {
                    // With a member unique name restriction, member codes naming any other member
                    // are skipped.
                    if (null != resMUN)
                    {
                        // If there is a MUN restriction then confirm this item should get in
                        if (false == resMUN.equals(mun))
                        {
                            if (SBWODPLog.isOn("Metadata", LogLevel.TRACE))
                            {
                                StringBuilder sBuf = new StringBuilder();
                                sBuf.append("PPDSCode restriction (");
                                sBuf.append(mun);
                                sBuf.append(")");
                                sBuf.append("doesn't match MUN restriction (");
                                sBuf.append(resMUN);
                                sBuf.append(").");
                                
                                SBWODPLog.getLogger("Metadata").log(LogLevel.TRACE, sBuf.toString());
                            }
                            continue; // skip this ppdsCode entry in the outer loop
                        }
                    }
    
                    // Get the member
                    restrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, mun);
                
                    List<SAPBWGenerateRestriction> memberRestrictions = null;
                
                    SBWODPMetadataHandler memHandler = 
                        new SBWODPMetadataHandler(provider,
                                                  connection,
                                                  "BAPI_MDPROVIDER_GET_MEMBERS");
                    
                    provider.addCancelListener(memHandler, executionEnvironment);
    
                    List<MemberRecord> memRecord = 
                        memHandler.getMembers(restrictions,
                                              memberRestrictions, 
                                              false,
                                              executionEnvironment);
                
                    provider.removeCancelListener(memHandler, executionEnvironment);
                
                    if (memRecord.size() == 0)
                    {
                        throw new SBWODPException(SBWODPMessageKeys.ERR_CANNOT_FIND_MEMBER, mun);
                    }
                    
                    if (size >= memberRecords.size())
                    {
                        memberRecords.add(memRecord.get(0));
                    }
                    else
                    {
                        break; // Break the outer loop
                    }
                }
                else // Don't know this type of PPDS CODE
                {
                    if (SBWODPLog.isOn("Metadata", LogLevel.WARN))
                    {
                        SBWODPLog.getLogger("Metadata").log(LogLevel.WARN,
                        		"PPDSCode restriction was not a dimension unique name or member unique name:" + ppdsCode);
                    }
                }
            }
        }
        
        return memberRecords;
    }

    /**
     * Getter for Members.
     *
     * @param restrictions from the MDSC
     * @param memberRestrictions restrictions
     * @param isInfoQuery info query
     * @param executionEnvironment exec env
     * @return a list of Members
     * @throws SBWODPException sapbw exception
     */
    public List<MemberRecord> getMembers(IRestrictions restrictions, 
                                     List<SAPBWGenerateRestriction> memberRestrictions, 
                                     boolean isInfoQuery,
                                     ExecutionEnvironment executionEnvironment)
                                throws SBWODPException
    {
        // Don't get dim unique name from member restrictions since 
        // it is also used to get hierarchy details
        String catName = 
            (String) restrictions.getValueOf(RestrictionType.CATALOG, null);
        
        // These names are read before TREEOP or the dimension name are removed below, so the local
        // values still hold the originals.
        String cubeName = 
            (String) restrictions.getValueOf(RestrictionType.CUBE, null);
        
        String dimName = 
            (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
        
        String hirName = 
            (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
        
        String levName = 
            (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME, null);
        
        String memUName = 
        	(String) restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME, null);
        
        EnumSet<TreeOperatorEnum> treeOpSet = (EnumSet<TreeOperatorEnum>)
           restrictions.getValueOf(RestrictionType.TREEOP, null);
        
        ICube cube = (ICube) restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
        
        // With tree operators the level unique name is not set on the members
        if ((null != treeOpSet) && (false == treeOpSet.isEmpty()))
        {
            levName = null;
        }
        
        // Note: by default, these will not be set in restrictions at this point
        // number of rows to skip _query_ offset, e.g. 200
        int from = restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
        // number of row to process _query_ limit, e.g. 100
        int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE - 1));       
        int resultEnd = 0;

        // For an info query the dimension restriction is removed from what is sent, but dimName
        // keeps its value and is still set on every member.
        if (isInfoQuery)
        {
            // Remove dim unique name
            restrictions.remove(RestrictionType.DIMENSION_UNIQUE_NAME);
        }
        
        // Without a member unique name there is nothing for a tree operator to apply to, so TREEOP
        // is not sent; treeOpSet keeps its value for the skip test below.
        if (null == memUName)
        {
            // If no member unique name restriction then no treeop. Could be MEMBERS() or CHILDREN()
            restrictions.remove(RestrictionType.TREEOP);
        }
        
        // assume false
        boolean containsSelf = false;
        //
        // If SELF is a treeop...
        // We need to call BAPI_MDPROVIDER_GET_MEMBERS twice:
        // -- Once with ONLY SELF
        // -- Once with whatever is passed in minus SELF
        //
        if (null != treeOpSet)
        {
            containsSelf = treeOpSet.contains(TreeOperatorEnum.SELF);
        }
        
        List<MemberRecord> selfResult = null;
        
        if (null != treeOpSet)
        {
            // SELF with other operators makes two calls: one with SELF alone on a nested handler,
            // and one here with SELF removed. The SELF results come first in the returned list.
            if ((containsSelf) && (treeOpSet.size() > 1))
            {
                // SELF is a treeop
                // BUT it is also accompanied by other treeops
                // so we need to make the SAP call TWICE

                // Replace the treeop
                restrictions.replace(RestrictionType.TREEOP, 
                			EnumSet.of(TreeOperatorEnum.SELF));
                
                SBWODPMetadataHandler metadataHandler = 
                    new SBWODPMetadataHandler(provider,
                                              connection,
                                              "BAPI_MDPROVIDER_GET_MEMBERS");
        
                provider.addCancelListener(metadataHandler, executionEnvironment);
        
                selfResult = metadataHandler.getMembers(restrictions,
                                     null, 
                                     isInfoQuery,
                                     executionEnvironment);
        
                provider.removeCancelListener(metadataHandler, executionEnvironment);
            
                // This removes SELF from the set held by the restrictions, the same object the
                // caller passed in, so the caller's set changes as well.
                treeOpSet.remove(TreeOperatorEnum.SELF);
                restrictions.replace(RestrictionType.TREEOP, treeOpSet);
            }
        }
        
        if (null == catName)
        {
            // Default to an empty catalog name
            catName = "";
        }
        
        // Derive missing dimension and hierarchy unique names
        // from the member unique name:
        // -- the dimension ends at the first blank (if before the first "]")
        //    or at the first "]"
        // -- the hierarchy ends at the first "]"
        if ((memUName != null) && 
            ((dimName == null) || (hirName == null)))
        {
            // Example: "[0MAT].[X]" has no blank, so the first "]" at index 5 gives the dimension
            // "[0MAT]" and the same hierarchy. If there is no "]", firstBracket is -1 and
            // substring throws.
            int firstBlank = memUName.indexOf(" ");
            int firstBracket = memUName.indexOf("]");
            if (dimName == null)
            {
                if ((firstBlank != -1) && (firstBlank < firstBracket))
                {
                    // Get back to the dimension unique name
                    // and add the "]" to end
                    dimName = memUName.substring(0, firstBlank) + "]";
                }
                else
                {
                    // No blank: cut at the first bracket
                    dimName = memUName.substring(0, firstBracket) + "]";
                }
                
                // Put it back
                restrictions.replace(RestrictionType.DIMENSION_UNIQUE_NAME, dimName);
            }
            
            if (hirName == null)
            {
                // Need a hierarchy also
                hirName = memUName.substring(0, firstBracket) + "]";
                restrictions.replace(RestrictionType.HIERARCHY_UNIQUE_NAME, hirName);
            }
        }
        
        // SAP End_Row: 
        // 		(integer) number of last row to process; 
        // 		default = 0, e.g. all
        //
        // SAP Start_Row: 
        //      (integer) number of first row to process
        if ((size == 0) || (size == Integer.MAX_VALUE - 1))
        {
            resultEnd = 0; // 0 = all
        }
        else if (size == 1)
        {
            // Return one more to see if there are any more
            resultEnd = from + size; 
        }
        else // size > 1
        {
            resultEnd = size + from -1;                
        }

        // Initialize the restrictions for the BAPI calls
        setImportParams(restrictions, SBWODPConstants.MEMBER_RESTRICTIONS);
       
        JBapiTable restrictionTable = null;
        JBapiTable selectedPropTable = null;
        JBapiTable memberTable = null;
        JBapiTable propTable = null;
        
        // Will be converted to XQE MemberRecords by the provider.
        List<MemberRecord> result = null;
        
        try
        {
            // Set selected properties table depending on the choices
            // given by user              
            SBWODPDimensionProperties dimensionProperties = 
                new SBWODPDimensionProperties(restrictions);
            
            // "A" asks for all properties; otherwise only the named properties are sent, through
            // the SELECTED_PROPERTIES table.
            if (dimensionProperties.getAllProperies().equals("A"))
            {                                        
                 setImportParameter("ALL_PROPERTIES", "A");              
            }
            else 
            {                
                setImportParameter("ALL_PROPERTIES", "S");
                
                TreeSet<String> properties = dimensionProperties.getPropertiesName();
                               
                selectedPropTable = getTable("SELECTED_PROPERTIES");
                setSelectedPropTable(selectedPropTable, properties);                               
            }            

            // START_ROW and END_ROW must be set before executeFunction; they are sent as decimal
            // strings.
            setImportParameter("START_ROW", String.valueOf(from));
            setImportParameter("END_ROW", String.valueOf(resultEnd));

            // Pass search restrictions on properties to BAPI
            if ((memberRestrictions != null) && (memberRestrictions.size() > 0))
            {            
                restrictionTable = getTable("RESTRICTIONS");
                setRestrictionTable(restrictionTable, memberRestrictions);                
            }
            
            /*
             * Server side caches can be cleared before each BAPI call, depending on configuration.
             */
            SBWODPConfig config = SBWODPConfig.instance();
            // serverCacheReset is unboxed in equals and used before config is tested for null, so
            // the null test protects nothing.
            Integer serverCacheReset = config.getServerCacheReset();
            if (config != null)
            {
                // Control cache clearing before each BAPI call
                if (serverCacheReset.equals(1)) // RS Meta Data cache including OLAP elements
                { 
                    clearSAPMetadataCache(); // clear RS Business Intelligence meta data cache
                }
                else if (serverCacheReset.equals(2)) // User defined caches
                {
                    clearSAPUserCache(); // clear user defined cache
                }
            }
          
            executeFunction();          
            
            memberTable = getTable("MEMBERS");
          
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                       memberTable.traceToString(
                    		   SBWODPConfig.instance().getMaxTableDumpRows()));
            }
           
            int numberOfRows = memberTable.getNumRows();
           
            // Create array to hold results

            result = new ArrayList<MemberRecord>(numberOfRows);
            
            propTable = getTable("OPTIONAL_PROPERTIES");            
             
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        propTable.traceToString(
                        		  SBWODPConfig.instance().getMaxTableDumpRows()));
            }
            
            int propCount = propTable.getNumRows();

            // Process optional properties
            int propRow = 0;
            
            for (int row = 0; row < numberOfRows; ++row)
            {               
                checkForCancel();
                
                memberTable.setRow(row);
                
                // Column 2 is the member unique name.
                String uName = memberTable.getString(2, true);
                
                // Skip the restricted member itself when only
                // ANCESTORS, DESCENDANTS or SIBLINGS (without SELF) were asked for
                if ((null != treeOpSet) && 
                    (false == treeOpSet.contains(TreeOperatorEnum.SELF)) && 
                    ((treeOpSet.contains(TreeOperatorEnum.ANCESTORS)) || 
                     (treeOpSet.contains(TreeOperatorEnum.DESCENDANTS)) || 
                     (treeOpSet.contains(TreeOperatorEnum.SIBLINGS))) && 
                    (uName.equals(memUName)))
                {
                    continue; // Get next row
                }
                               
                MemberRecord member = new MemberRecord();
                
                member.setName(memberTable.getString(1));
                member.setUniqueName(uName);
                member.setCaption(new LocalizedString(provider.getRunLocale(), 
                				memberTable.getString(5)));
                member.setDescription(memberTable.getString(10));
                member.setUniqueId(RecordType.MEMBER, member.getUniqueName());
                member.setLevelNumber(memberTable.getAsInt(0));
                member.setChildCardinality(memberTable.getAsInt(7));

                member.setParentLevelNumber(memberTable.getAsInt(8) ); 
                member.setParentUniqueName(memberTable.getString(9, true));
                // Level 0 members are roots: parent level -1 and no parents. All others have
                // exactly one parent.
                if (member.getLevelNumber() == 0)
                {
                    member.setParentLevelNumber(- 1);
                    member.setParentCount(0);
                }
                else
                {
                    // One non-root parent
                    // SBW does not have multiple parents
                    member.setParentCount(1); 
                }
                
                member.setCatalogName(catName);
                member.setCubeName(cubeName);
                member.setDimensionUniqueName(dimName);
                member.setHierarchyUniqueName(hirName);
                member.setMemberOrdinal(memberTable.getAsInt(6));
                if (null != levName)
                {
                    member.setLevelUniqueName(levName);
                }
                 
                member.setRollupType(RollupTypeEnum.ROLLUP);
                
                int sapType = memberTable.getAsInt(3);
                // Codes 0 to 2 map to REGULAR; every other code, listed or not, maps to UNKNOWN.
                switch (sapType)
                {
                    case 0: // Normal value
                    case 1:
                    case 2:
                        member.setType(MemberTypeEnum.REGULAR);
                        break;
                    case 3: 
                    case 4:
                    case 5:
                    case 6:
                    default:
                        member.setType(MemberTypeEnum.UNKNOWN);
                        break;
                }

                // Column 6 is the member ordinal; property rows are matched against it.
                Long memOrdinal = XQELongPool.getLong(memberTable.getLong(6) );
                for (int i = propRow; i < propCount; ++i)
                {
                    propTable.setRow(i);
                    
                    // Compare with the member ordinal that we already
                    // have from the row table.
                    //
                    // The property table is expected to be sorted in ascending
                    // order in first column.
                    // If the first column is equal to the row in progress
                    // then add the property as a field on the member.
                    //
                    // If it is less than move to the next entry in the prop table.
                    //
                    // Get out if the prop table is greater than where we are in the
                    // row table.
                    int compVal = 
                        Long.valueOf(propTable.getString(0, false)).compareTo(memOrdinal);
                    
                    if (ZERO == compVal)
                    {
                        // Property field names take the form dimName.[prop]; a name already in
                        // brackets is not bracketed twice.
                        StringBuilder sb = new StringBuilder(dimName);
                        sb.append(".");
                        
                        // Normalize with the brackets
                        String propName = propTable.getString(1, false);
                        boolean isAlreadyEnclosed = 
                             (propName.startsWith("[") && propName.endsWith("]"));
                        
                        if (false == isAlreadyEnclosed)
                        {
                            sb.append("[");
                        }
                        
                        sb.append(propName);
                        
                        if (false == isAlreadyEnclosed)
                        {
                            sb.append("]");
                        }
                        
                        /*
                         * The member's property value will be bound to "SAP_BUSINESS_KEY"
                         * only for the "2" property of the dimension
                         */
                        StringBuilder sb1 = new StringBuilder("2");
                        sb1.append(SBWODPUtility.SBWODPNameUtils.removeBrackets(dimName));
                        
                        if (propName.equals(sb1.toString()))
                        {
                            member.setDynamicFieldAsString("SAP_BUSINESS_KEY", 
                                                           uName);
                            
                            // For time members the unique name is of the form [0CALDAY].[YYYYMMDD]
                            // For SAP business key value must be YYYYMMDD
                            if ((cube != null) && cube.getDimension(dimName).isTimeDimension())
                            {
                                String sapBusinessKey = SBWODPUtility
                                		.getSAPMemberUniqueNameKey(uName);
                                // The business key is replaced by the key part of the unique name
                                // only when that part passes the date check; otherwise the full
                                // unique name stays.
                                if (SBWODPUtility.DateUtils.isDateType(sapBusinessKey))
                                {
                                    member.setDynamicFieldAsString(
                                        "SAP_BUSINESS_KEY", 
                                        sapBusinessKey
                                        );
                                }
                            }
                        }
                        
                        member.setDynamicFieldAsString(
                            sb.toString(), propTable.getString(2, true));
                    }
                    else if (0 < compVal)
                    {
                        // We are done with this set of entries;
                        // the next member continues from here
                        propRow = i;
                        break;
                    }
                } // End of optional properties processing loop
                
                // Runs after the properties are set, because the caption may be taken from one of
                // them.
                member = setCaptionForMembers(member, dimName );

                member.setSchemaName("");
                member.setDataMemberUniqueName(null);
                result.add(member);
            }
        }
        catch (JBapiSAPException be)
        {
            // SAP Error key 012:
            // Unknown member name
            if (be.getErrorKey().equals("012"))
            {
                throw be;
            }
            // SAP Error key 520:
            // Getting members of dimension [member] 
            //     is not allowed in current context.
            // i.e. memUName is not under hierarchy of dimName.  
            else if (be.getErrorKey().equals("520"))
            {
                throw be;
            }
            // SAP Error key 037;
            // Member &1 must not follow member &2
            else if (be.getErrorKey().equals("037"))
            {
                throw be;
            }
            else
            {
                throw new SBWODPException(SBWODPMessageKeys.ERR_BAPI_GET_MEMBERS, be);
            }
        }
        catch (JBapiException be)
        {
        	throw new SBWODPException(SBWODPMessageKeys.ERR_BAPI_GET_MEMBERS, be);
        }
        finally
        {
            if (memberTable != null)
            {
                memberTable.release();
            }
            
            if (propTable != null)
            {
                propTable.release();
            }
            
            if (selectedPropTable != null)
            {
                selectedPropTable.release();
            }
            
            if (restrictionTable != null)
            {
                restrictionTable.release();
            }
    
            release();
        }
    
        // The SELF results go first. When there are none, only the second call's results are
        // returned.
        if ((selfResult != null) && (selfResult.size() > 0))
        {
            selfResult.addAll(result);
            result = selfResult;
        }
        return result;
    }

    /**
     * Getter for properties.
     *
     * @param restrictions from the MDSC
     * @return a list of PropertyRecords
     * @throws SBWODPException sapbw exception
     */
    public List<PropertyRecord> getProperties(IRestrictions restrictions)
                                        throws SBWODPException
    {
        JBapiTable propertyTable = null;
        
        // Will be converted to XQE PropertyRecords by the provider
        List<PropertyRecord> result = null;
    
        // Note: by default, these will not be set in restrictions at this point
        int from = 
        	restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
        
        int size = 
            restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE - 1));
        
    
        try
        {
            setImportParams(restrictions, SBWODPConstants.PROPERTY_RESTRICTIONS);
    
            executeFunction();
            
            propertyTable = getTable("PROPERTIES");
    
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        propertyTable.traceToString(
                        		SBWODPConfig.instance().getMaxTableDumpRows()));
            }
    
            int rowCount = propertyTable.getNumRows();
            
            if (rowCount < from)
            {
                if (SBWODPLog.isOn("Metadata", LogLevel.WARN))
                {
                    SBWODPLog.getLogger("Metadata").log(LogLevel.WARN,
                            "SBWODPMetadataHandler.getProperties: " + 
                            "request starts after end of table");
                }
                return Collections.emptyList();
            }
    
            if (from == 0 && size == 0)
            {
                size = rowCount;
            }
            else if (size == 0)
            {
                size = Integer.MAX_VALUE - 1;
            }
            else // size > 0
            {
                size = from + size; // will be converted to end
            }
            
            int resultEnd = Math.min(size, rowCount);
    
            // Create array to hold results
            result = new ArrayList<PropertyRecord>(resultEnd - from);
    
            for (int row = from; row < resultEnd; ++row)
            {
                checkForCancel();
                
                propertyTable.setRow(row);
    
                PropertyRecord property = new PropertyRecord();
    
                /*
                 * The property unique name (dimUName + . + name) is built here and is not from BAPI
                 */
                String dimUName = propertyTable.getString(2, false);
                String name = propertyTable.getString(7, false);

                // get catalog and cube from the property table
                String catalogName = propertyTable.getString(0, false);
                // An empty catalog or cube column falls back to the restriction values, which may
                // be null.
                if ((catalogName == null) || (catalogName.length() == 0))
                {
                    // use restriction values
                    catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
                }
                String cubeName = propertyTable.getString(1, false);
                if ((cubeName == null) || (cubeName.length() == 0))
                {
                    // use restriction values
                    cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
                }
                
                String caption = propertyTable.getString(8);
                // The unique name is built as dimension + "." + name; the table supplies no
                // property unique name.
                StringBuilder uName = new StringBuilder(dimUName);
                uName.append(".");
                uName.append(name);
                property.setName(name);
                property.setUniqueName(uName.toString());
                property.setCaption(new LocalizedString(provider.getRunLocale(), caption));
                property.setDescription(propertyTable.getString(14));
                property.setUniqueId(RecordType.PROPERTY, uName.toString());
                property.setCatalogName(catalogName);
                property.setCubeName(cubeName);
                property.setDimensionUniqueName(dimUName);
                property.setHierarchyUniqueName(propertyTable.getString(3, false));
                property.setLevelUniqueName(propertyTable.getString(4, false));

                String scaleString = propertyTable.getString(13, false);
                String precisionString = propertyTable.getString(12, false);
                
                int scale = -1;
                int precision = -1;
    
                // An empty scale or precision stays -1, meaning not given. A non-numeric value
                // throws NumberFormatException, which is not wrapped.
                if (!(scaleString.equals("")))
                {
                    scale = Integer.parseInt(scaleString);
                }
    
                if (!(precisionString.equals("")))
                {
                    precision = Integer.parseInt(precisionString);
                }
    
                String dataTypeSAP = propertyTable.getString(9, false);
                
                property.setDataType(SBWODPUtility.SAPBWTypeUtils.
                		sapPropertyDataTypeToXQEDataType(dataTypeSAP,
                										 precision,
                										 scale));
                
                // The key property of a dimension is named with a two character
                // prefix followed by the dimension name
                String temp = "[" + name.substring(2);
                // Both the "Key" caption and the name must match before the property is marked as
                // the business key.
                if (caption.equals("Key") && temp.equals(dimUName))
                {     
                    property.setRoleType(RoleTypeEnum.BUSINESS_KEY);
                    
                    property.setDynamicFieldAsString
                    (
                        "XQE_CUSTOM_PROPERTY_NAME", 
                        "SAP_BUSINESS_KEY"
                    );
                }
                
                property.setSchemaName("");
                result.add(property);
            }
        }
        catch (JBapiException be)
        {
        	throw new SBWODPException(SBWODPMessageKeys.ERR_GET_PROPERTIES, be);
        }
        finally
        {
            if (propertyTable != null)
            {
                propertyTable.release();
            }
            release();
        }
    
        return result;
    }
    
    /**
     * Sets parameters to be passed into a SBW function call.
     *
     * @param restrictions - the complete resttriction set
     * @param restrictionTypes - the specific ones to add to call parameters
     * @throws SBWODPException odp exception
     */
    public void setImportParams(IRestrictions restrictions,
                                RestrictionType[] restrictionTypes) throws SBWODPException
    {
        for (int i = 0; i < restrictionTypes.length; ++i)
        {
            checkForCancel();
            // Add restriction values
            RestrictionType type = restrictionTypes[i];
            String strVal = null;
            Integer intVal = null;
            EnumSet<TreeOperatorEnum> setVal = null;
            
            try
            {
                // Each restriction type maps to one import parameter; types with no value are not
                // sent, so parameters left from an earlier call on this handler keep their values.
                if (type.equals(RestrictionType.CATALOG))
                {
                    // string
                    strVal = 
                        (String) restrictions.getValueOf(type, null);
                    if (null != strVal)
                    {
                        setImportParameter("CAT_NAM", strVal);
                    }
                }
                else if (type.equals(RestrictionType.CUBE))
                {
                    // string
                    strVal = 
                        (String) restrictions.getValueOf(type, null);
                    if (null != strVal)
                    {
                        strVal = SBWODPUtility.SBWODPNameUtils.removeBrackets(strVal);
                        setImportParameter("CUBE_NAM", strVal);
                    }
                }
                else if (type.equals(RestrictionType.DIMENSION_UNIQUE_NAME))
                {
                    // string
                    strVal = 
                        (String) restrictions.getValueOf(type, null);
                    if (null != strVal)
                    {
                        setImportParameter("DIM_UNAM", strVal);
                    }
                }
                else if (type.equals(RestrictionType.HIERARCHY_UNIQUE_NAME))
                {
                    // string
                    strVal = 
                        (String) restrictions.getValueOf(type, null);
                    if (null != strVal)
                    {
                        setImportParameter("HRY_UNAM", strVal);
                    }
                }
                else if (type.equals(RestrictionType.LEVEL_UNIQUE_NAME))
                {
                    // string
                    strVal = 
                        (String) restrictions.getValueOf(type, null);
                    if (null != strVal)
                    {
                        setImportParameter("LVL_UNAM", strVal);
                    }
                }
                else if (type.equals(RestrictionType.LEVEL_NUMBER))
                {
                    // numeric
                    intVal = 
                        (Integer) restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, null);
                    if (null != intVal)
                    {
                        setImportParameter("LVL_NUMBER", intVal.toString());
                    }
                }
                else if (type.equals(RestrictionType.LEVEL_UNIQUE_NAME))
                {
                    // string
                    strVal = 
                        (String) restrictions.getValueOf(type, null);
                    if (null != strVal)
                    {
                        setImportParameter("LVL_NAM", strVal);
                    }
                }
                else if (type.equals(RestrictionType.MEMBER_UNIQUE_NAME))
                {
                    //string
                    strVal = 
                        (String) restrictions.getValueOf(type, null);
                    if (null != strVal)
                    {
                        setImportParameter("MEM_UNAM", strVal);
                    }
                }
                else if (type.equals(RestrictionType.MEMBER_CAPTION))
                {
                    // string
                    strVal = 
                        (String) restrictions.getValueOf(type, null);
                    if (null != strVal)
                    {
                        setImportParameter("MEM_CAP", strVal);
                    }
                }
                else if (type.equals(RestrictionType.TREEOP))
                {
                    // Tree operator set converted to an integer flag
                    setVal = 
                    (EnumSet<TreeOperatorEnum>) restrictions.getValueOf(RestrictionType.TREEOP, null);
                
                    if (null != setVal)
                    {
                        // The tree operator set is sent as one integer made from the whole set.
                        int op = SBWODPUtility.convertTreeOperatorEnumSetToInt(setVal);
                        setImportParameter("TREEOP", 
                                XQEIntegerPool.getInteger(op).toString());
                    }
                }
                else if (type.equals(RestrictionType.MEASURE_UNIQUE_NAME))
                {
                    // string
                    strVal = 
                        (String) restrictions.getValueOf(type, null);
                    if (null != strVal)
                    {
                        setImportParameter("MES_UNAM", strVal);
                    }
                }
                else if (type.equals(RestrictionType.PROPERTY))
                {
                    // strings
                    strVal = 
                        (String) restrictions.getValueOf(type, null);
                    if (null != strVal)
                    {
                        setImportParameter("PRPTY_NAM", strVal);
                    }
                }
                else if (type.equals(RestrictionType.PROPERTY_TYPE))
                {
                    // Property Restriction:PROPERTY_TYPE 
                    strVal = 
                        (String) restrictions.getValueOf(type, null);
                    if (null != strVal)
                    {
                        setImportParameter("PRPTY_TYPE", strVal);
                    }
                }
            }
            catch (JBapiException e)
            {
                throw new SBWODPException(SBWODPMessageKeys.ERR_ADD_RESTRICTION,
                                          e, type.toString());
            }
        }        
    }

    /**
     * Getter for variables.
     *
     * @param restrictions from the MDSC
     * @param executionEnvironment execution
     * @return a list of Variables
     * @throws SBWODPException sapbw exception
     */
    public List<VariableRecord> getVariables(IRestrictions restrictions,
                                        ExecutionEnvironment executionEnvironment) 
        throws SBWODPException
    {
        JBapiTable varTable = null;
        
        // Will be converted to XQE VariableRecords by the provider
        List<VariableRecord> result = null;
    
        // Note: by default, these will not be set in restrictions at this point
        int from = 
        	restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
        
        int size = 
            restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE - 1));

    
        try
        {
            setImportParams(restrictions, SBWODPConstants.VARIABLE_RESTRICTIONS);
    
            executeFunction();
    
            varTable = getTable("VARIABLES");
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        varTable.traceToString(
                        		SBWODPConfig.instance().getMaxTableDumpRows()));
            }
    
            int rowCount = varTable.getNumRows();
    
            if (rowCount < from)
            {
                if (SBWODPLog.isOn("Metadata", LogLevel.WARN))
                {
                    SBWODPLog.getLogger("Metadata").log(LogLevel.WARN,
                            "SBWODPMetadataHandler.getVariables: " + 
                            "request starts after end of table");
                }
                return Collections.emptyList();
            }
    
            if (from == 0 && size == 0)
            {
                size = rowCount;
            }
            else if (size == 0 || size ==  -  1)
            {
                size = Integer.MAX_VALUE - 1;
            }
            else // size > 0
            {
                size = from + size; // will be converted to end
            }
            
            int resultEnd = Math.min(size, rowCount);
            
            // Info object cache can determine abap data type
            SBWODPInfoObjectCache iObjCache = SBWODPInfoObjectCache.getInstance(provider);
            
            // Create array to hold results
            result = new ArrayList<VariableRecord>(resultEnd - from);
            
            for (int row = from; row < resultEnd; ++row)
            {                
                checkForCancel();
                
                varTable.setRow(row);
    
                VariableRecord variable = new VariableRecord();
        
                // Every variable is created with key date false; nothing later in this method sets
                // it true.
                variable.setKeyDate(false);  // Variable cannot be key date by default
                
                String name = varTable.getString(2);
            
                variable.setName(name);
                variable.setUniqueName(name);
                variable.setCaption(new LocalizedString(provider.getRunLocale(), 
                				varTable.getString(3)));
                variable.setDescription(varTable.getString(18));
                variable.setCatalogName(varTable.getString(0,  false));
                String cubeName = varTable.getString(1, false);
                variable.setCubeName(cubeName);
                
                String dimUName = varTable.getString(12, false);
                variable.setDimensionUniqueName(dimUName);
                
            
                String hirUName = varTable.getString(13, false);
                variable.setHierarchyUniqueName(hirUName);
                
                variable.setUniqueId(RecordType.VARIABLE, variable.getName());
                variable.setLowCaption(varTable.getString(16));
                variable.setHighCaption(varTable.getString(17));
                
                // Determine selection type
                int val = varTable.getAsInt(10);
                // Codes 2, 3 and 4 map to interval, complex and multi-valued; anything else is a
                // single value.
                switch (val)
                {
                     case JBapiConstants.VariableTypes.SELECTION_TYPE_INTERVAL:
                         variable.setSelectionType(VariableSelectionTypeEnum.INTERVAL);
                        break;
                    case JBapiConstants.VariableTypes.SELECTION_TYPE_COMPLEX:
                        variable.setSelectionType(VariableSelectionTypeEnum.COMPLEX);
                        break;
                    case JBapiConstants.VariableTypes.SELECTION_TYPE_MULTI_SINGLES:
                        variable.setSelectionType(VariableSelectionTypeEnum.MULTIVALUED);
                        break;
                    case JBapiConstants.VariableTypes.SELECTION_TYPE_VALUE:
                    case 5:
                    case 6:
                    default:
                        variable.setSelectionType(VariableSelectionTypeEnum.VALUE);
                        break;
                }
            
                // Determine variable type.
                VariableTypeEnum varType;
                val = varTable.getAsInt(6);
                switch (val)
                {
                    case JBapiConstants.VariableTypes.MEMBER: // Members type
                        // this is a hueristic match
                        if (dimUName.equals(hirUName))
                        {
                            variable.setType(VariableTypeEnum.LEAF_MEMBER);
                            varType = VariableTypeEnum.LEAF_MEMBER;
                        }
                        else
                        {
                            variable.setType(VariableTypeEnum.MEMBER);
                            varType = VariableTypeEnum.MEMBER;
                        }
                        break;
                    case JBapiConstants.VariableTypes.NUMERIC: // Numeric
                        variable.setType(VariableTypeEnum.NUMERIC);
                        varType = VariableTypeEnum.NUMERIC;
                        break;
                    case JBapiConstants.VariableTypes.HIERARCHY:
                        variable.setType(VariableTypeEnum.HIERARCHY);
                        varType = VariableTypeEnum.HIERARCHY;
                        break;
                    default: // defaults to members
                        variable.setType(VariableTypeEnum.MEMBER);
                        varType = VariableTypeEnum.MEMBER;
                        break;
                }
            
                // Determine arg type
                val = varTable.getAsInt(11);
                // Codes 1 and 2 are mandatory; anything else is optional.
                switch (val)
                {
                    case JBapiConstants.VariableTypes.ENTRY_TYPE_MANDATORY:
                    case JBapiConstants.VariableTypes.ENTRY_TYPE_MANDATORY_NOT_DEFAULT:
                        variable.setEntryType(VariableEntryTypeEnum.MANDATORY);
                        break;
                    default:
                        variable.setEntryType(VariableEntryTypeEnum.OPTIONAL);
                        break;
                }
            
                IValue value = null;
                String defaultLow = varTable.getString(14);
                String defaultHigh = varTable.getString(15);
                
                // The default low and high values are stored as trimmed strings whatever the data
                // type set later.
                StringValue value1 = DataValueFactory.createStringValue();
                value1.set(defaultLow.trim());
                variable.setDefaultLow((Value) value1);
                
                StringValue value2 = DataValueFactory.createStringValue();
                value2.set(defaultHigh.trim());
                variable.setDefaultHigh((Value) value2);
                
                String dataTypeSAP = varTable.getString(7, false);
                boolean isDateType = false;
        
                String dName = SBWODPUtility.SBWODPNameUtils.removeBrackets(dimUName);
                SBWODPInfoObjDetails details = 
                	iObjCache.getDimensionDetails(connection,
                								connection.getSystemKey(),
                								cubeName,
                								dName,
                								executionEnvironment);
                						
                if (null != details)
                {
                		isDateType = details.isDateType();
                }
                Object o = SBWODPUtility.SAPBWTypeUtils.
                				sapVariableDataTypeToXQEDataType(dataTypeSAP, 
                												 isDateType);
                // String typed member variables take member unique names
                if (((IDataType) o).getTypeName().equals("string") && 
                    (varType.equals(VariableTypeEnum.LEAF_MEMBER) || 
                     varType.equals(VariableTypeEnum.MEMBER)))
                {
                    o = DataTypeFactory.getMemberUniqueNameType();
                }
                
                variable.setDataType((IDataType) o);
                variable.setSchemaName("");
             
                result.add(variable);
            }
        }
        catch (JBapiException be)
        {
        	throw new SBWODPException(SBWODPMessageKeys.ERR_GET_VARIABLES, be);
        }
        finally
        {
            if (varTable != null)
            {
                varTable.release();
            }
    
            release();
        }
    
        return result;
    }
    
    /**
     * Make a call to sap and then use that response
     * to return the default measure.
     * 
     * @param cubeName
     * 					The cube
     * @param catalogName
     * 					The catalog
     * @param executionEnvironment
     * 					The execution environment		
     * @return
     * 		The measure unique name
     */
    public String getDefaultMeasure(String cubeName, 
    							    String catalogName, 
    							    ExecutionEnvironment executionEnvironment)
    {
        // An empty string is returned when no hierarchy is found for the measures dimension.
        String measureUniqeName = "";
        
        // Use metadata provider to get the hierarchy of the Measures dimension
        MetadataRestriction hirRestrictions = new MetadataRestriction();
        
        // Add restrictions necessary
        hirRestrictions.add(RestrictionType.CATALOG, catalogName);
        hirRestrictions.add(RestrictionType.CUBE, cubeName);
        hirRestrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, MEASURES_DUN);
    
        SBWODPMetadataHandler metadataHandler = null;
        
        try
        {
            // A separate handler is used so this handler stays free; getHierarchy on the nested
            // handler releases it, and finally calls release once more.
            metadataHandler = new SBWODPMetadataHandler(provider,
                                                        connection,
                                                        "BAPI_MDPROVIDER_GET_HIERARCHYS");
            
            provider.addCancelListener(metadataHandler, executionEnvironment);
    
            List<HierarchyRecord> hirs = 
                metadataHandler.getHierarchy(hirRestrictions, executionEnvironment);
        
            if (hirs.isEmpty() == false)
            {
                // There should only be one
                HierarchyRecord hir = hirs.get(ZERO);
            
                // Get the default member unique name
                measureUniqeName = hir.getDefaultMemberUniqueName();
            }
        }
        catch (JBapiException be)
        {
        	throw new SBWODPException(SBWODPMessageKeys.ERR_GET_DEFAULT_MEASURE, be);
        }
        finally
        {
            if (null != metadataHandler)
            {
                provider.removeCancelListener(metadataHandler, executionEnvironment);
            	metadataHandler.release();
            }
        }      
        
        return measureUniqeName;
    }
    
    /**
     * Same as getDefaultMeasure but uses this handler
     * instead of a separate one.
     *  
     * @param cubeName
     * 				The cube name
     * @param catalogName
     * 				The catalog name
     * @param executionEnvironment
     * 				The execution
     * @return
     * 			The measure unique name
     */
    public String getDefaultMeasureExternal(String cubeName, 
							    			String catalogName, 
							    			ExecutionEnvironment executionEnvironment)
    {
        String measureUniqeName = "";
        
        // Use metadata provider to get the hierarchy of the Measures dimension
        MetadataRestriction hirRestrictions = new MetadataRestriction();
        
        // Add restrictions necessary
        hirRestrictions.add(RestrictionType.CATALOG, catalogName);
        hirRestrictions.add(RestrictionType.CUBE, cubeName);
        hirRestrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, MEASURES_DUN);
    
        try
        {
            // Runs on this handler, so getHierarchy releases it in its own finally; this handler
            // must not be used for another call afterwards.
            List<HierarchyRecord> hirs = 
                getHierarchy(hirRestrictions, executionEnvironment);
        
            if (hirs.isEmpty() == false)
            {
                // There should only be one
                HierarchyRecord hir = hirs.get(ZERO);
            
                // Get the default member unique name
                measureUniqeName = hir.getDefaultMemberUniqueName();
            }
        }
        catch (JBapiException be)
        {
        	throw new SBWODPException(SBWODPMessageKeys.ERR_GET_DEFAULT_MEASURE, be);
        }
        
        // Don't release the provider in this external version
        
        return measureUniqeName;
    }

    /**
     * Set the restriction stable parameters
     * @param restrictionTable
     *      The restriction table.
     * @param memberRestrictions 
     *      The retrictions on the reporting property to set
     * @throws SBWODPException 
     */
    private void setRestrictionTable(JBapiTable restrictionTable, List<SAPBWGenerateRestriction> memberRestrictions) 
    	throws SBWODPException
    {
        try
        {
            // Clear and add one entry for each restriction
            restrictionTable.clear();

            for (SAPBWGenerateRestriction res : memberRestrictions)
            {
                checkForCancel();
                
                // Log the listing
                if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
                {
                    SBWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                    		res.printRestriction());
                }

                restrictionTable.appendRow();
                List<String> resRow = res.getSapRestriction();

                // A restriction row has PRPTY_NAM, SIGN, OPTION, LOW and HIGH
                if (resRow.size() != 5)
                {
                    throw new SBWODPException(SBWODPMessageKeys.ERR_SEARCH_RESTRICTION);
                }
                
                // appendRow adds at the end, so the new row is at count - 1 and must be made
                // current before setValue.
                int rowIndex = restrictionTable.getNumRows() -1;
                restrictionTable.setRow(rowIndex);
                
                restrictionTable.setValue("PRPTY_NAM", resRow.get(0));
                restrictionTable.setValue("SIGN", resRow.get(1));
                restrictionTable.setValue("OPTION", resRow.get(2));
                restrictionTable.setValue("LOW", resRow.get(3));
                restrictionTable.setValue("HIGH", resRow.get(4));
            }
        }
        catch (JBapiException be)
        {
            throw new SBWODPException(SBWODPMessageKeys.ERR_SET_RESTRICTIONS, be);
        }
    }
  
    /**
     * Set the selected properties table to be passed to SAP
     * 
     * @param selectedPropTable
     *      The Selected_Properties table
     * @param properties 
     *      The properties of interest
     * @throws SBWODPException 
     */
    private void setSelectedPropTable(JBapiTable selectedPropTable, TreeSet<String> properties) 
    	throws SBWODPException
    {
        try
        {
            // Clear and add one entry for each property
            selectedPropTable.clear();
            
            for (String prop : properties)
            {
                checkForCancel();
                
                // Log the listing
                if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
                {
                    SBWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                    		prop);
                }
                
                // Properties are appended in the TreeSet's sorted order.
                selectedPropTable.appendRow();
                int rowIndex = selectedPropTable.getNumRows() -1;
                
                selectedPropTable.setRow(rowIndex);
                selectedPropTable.setValue("PRPTY_NAM", prop);
            }
        }
        catch (JBapiException be)
        {
            throw new SBWODPException(SBWODPMessageKeys.ERR_SET_SELECTED_TABLE, be);
        }
    }
    
    /**
     * Load Levels
     * from OLAPCube
     * 
     * @param cube
     * 				 The cube
     * @param dimUName
     * 				 The dimension unique name
     * @param hierUName
     * 			     The unique name of the hierarchy
     * @param executionEnvironment
     * 				 Execution
     * @return 
     * 				A list of levels
     * @throws SBWODPException sapbw exception
     */
    public List<LevelRecord> loadLevels(String cube, 
    		                        String dimUName, 
    		                        String hierUName, 
    		                        ExecutionEnvironment executionEnvironment)
    	throws SBWODPException
    {
        // Use metadata provider to get the levels of the hierarchy
        MetadataRestriction lvlRestrictions = new MetadataRestriction();
        
        // Add restrictions necessary
        lvlRestrictions.add(RestrictionType.CUBE, cube);
        lvlRestrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimUName);
        lvlRestrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hierUName);
    
        SBWODPMetadataHandler metadataHandler = null;
        
        try
        {
            metadataHandler = new SBWODPMetadataHandler(provider,
                                                        connection,
                                                        "BAPI_MDPROVIDER_GET_LEVELS");
        
            provider.addCancelListener(metadataHandler, executionEnvironment);
        
            // The levels are read inside try so finally can remove the listener and release the
            // nested handler.
            return metadataHandler.getLevels(lvlRestrictions);
        }
        catch (JBapiException be)
        {
        	throw new SBWODPException(SBWODPMessageKeys.ERR_LOAD_HIER_LEVELS, be);
        }
        finally
        {      
            if (null != metadataHandler)
            {
                provider.removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
        }
    }    
    
    /**
     * Gets the member caption for performance.
     *
     * @param restrictions from the MDSC
     * @param executionEnvironment execution
     * @return - MemberRecord
     * @throws SBWODPException sapbw exception
     */
    public List<MemberRecord> fastGetMemberMetadata (IRestrictions restrictions,
    										ExecutionEnvironment executionEnvironment) 
    	throws SBWODPException
    {
        // Don't get dim unique name from member restrictions since 
        // it is also used to get hierarchy details
        String catName = (String)restrictions.getValueOf(RestrictionType.CATALOG);
        String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE);
        String dimName = 
            (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        String hirName = 
        	(String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
               
        List<MemberRecord> result = null;
        JBapiTable values = null;     
        MemberRecord tempMember = null;

        try
        {      
            values = fastGetMemberMetadata(dimName, cubeName, executionEnvironment);

            int numberOfRows = values.getNumRows();
            
            result = new ArrayList<MemberRecord>(numberOfRows);
            
            for (int row = 0; row < numberOfRows; ++row)
            {
                checkForCancel();
                
                values.setRow(row);
                
                MemberRecord member = new MemberRecord();
                member.setCatalogName(catName);
                member.setCubeName(cubeName);
                member.setDimensionUniqueName(dimName);
                member.setHierarchyUniqueName(hirName);
        	
                String key = values.getString(0, false);
                // Member unique names are built as dimension + ".[" + key + "]", so key "A1" on
                // "[0MAT]" gives "[0MAT].[A1]".
                String name = ".[" + key + "]";
                member.setName(dimName + name);
                member.setUniqueName(dimName + name);
                member.setUniqueId(RecordType.MEMBER, member.getUniqueName());
                member.setCaption(new LocalizedString(provider.getRunLocale(), 
                							values.getString(3)));
                member.setLevelNumber(1);
                member.setChildCardinality(0);
                member.setRollupType(RollupTypeEnum.ROLLUP);
                
                // If key = '#', send a getmembers BAPI
                // to SAP to get the correct caption
                if (key.equals("#"))
                {
                    tempMember = member;
                    String memberUName = dimName + name;
                    // These restrictions change the caller's object and stay set after the method
                    // returns.
                    restrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, memberUName);
                    restrictions.replace(RestrictionType.LEVEL_NUMBER, 1);
                    restrictions.replace(RestrictionType.TREEOP, 
                                                EnumSet.of(TreeOperatorEnum.SELF));           
                    restrictions.replace(RestrictionType.FROM, 0);
                    restrictions.replace(RestrictionType.SIZE, 0);

                    if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
                    {
                        SBWODPLog.getLogger("Metadata").log(
                                LogLevel.INFO,
                                "SBWODPMetadataProvider.getMembers search restrictions: " + 
                                restrictions.toString());
                    }
                    // This getMembers runs on this same handler, which releases it in its own
                    // finally; the outer finally then releases it again.
                    List<MemberRecord> resultMember = 
                        getMembers(restrictions, null, false, executionEnvironment);
            
                    // Assumes the member query returns at least one row; an empty result throws
                    // IndexOutOfBoundsException.
                    MemberRecord notAssignMember = resultMember.get(0);
                    String caption = notAssignMember.getCaption().toString();
                    tempMember.setCaption(new LocalizedString(provider.getRunLocale(), caption));
                }
                else
                {
                    result.add(member);
                }               
            }
            
            if (tempMember != null)
            {
                result.add(tempMember);
            }
        }
        catch (JBapiException be)
        {
        	throw new SBWODPException(SBWODPMessageKeys.ERR_BAPI_FAST_GET_MEMBERS, be);
        }
        
        finally
        {
            if (values != null)
            {
                values.release();
            }
        
            release();
        }
            
        return result;
    } 
    
    /**
     * Call the function in SAP.
     * @param dimName 
     * 					The dimension
     * @param cubeName 
     * 					The cube
     * @param executionEnvironment
     * 					The execution
     * @return
     * 			A JBAPITable of values
     * @throws SBWODPException 
     * 					SAP call failed
     */
    private JBapiTable fastGetMemberMetadata (String dimName, String cubeName, ExecutionEnvironment executionEnvironment) 
    	throws SBWODPException
    {
        SBWODPMetadataHandler mdh = null;
        JBapiTable params = null;
        JBapiTable values = null;
    
        try
        {
            mdh = new SBWODPMetadataHandler(provider,
                                            connection,
                                            "RSZ_X_VALUES_GET");
            
            provider.addCancelListener(mdh, executionEnvironment);            
            
            params = mdh.getTable("I_T_PARAMS");
            params.appendRow();
            
            int rowIndex = 0;
            String catalogName;
            
            // The catalog is taken from the cube name: a leading "$" is dropped; otherwise it is
            // the text up to the first "/", without a leading "[". An empty cube name throws at
            // this substring.
            if (cubeName.substring(0, 1).equals("$"))
            {
                // Name prefixed with "$"
                catalogName = cubeName.substring(1);
            }
            else
            {
                // Get first part of the cube name up to the slash
                int index = cubeName.indexOf("/");
                if (cubeName.substring(0,1).equals("["))
                {
                    // Cube with brackets - remove brackets
                    catalogName = cubeName.substring(1, index);
                }
                else
                {
                    catalogName = cubeName.substring(0, index);
                }                
            }
  
            // Set the I_T_PARAMS table entry
            params.setRow(rowIndex);
            params.setValue("CHANM", SBWODPUtility.SBWODPNameUtils.
            										removeBrackets(dimName));
            params.setValue("DATE", "");
            params.setValue("READ_ALL_ATR", "");
            params.setValue("ONLY_AUTH", "");
            params.setValue("ONLY_FACTS", "");
            // ONLY_INFOCUBE "X" limits values to the given InfoCube.
            params.setValue("ONLY_INFOCUBE", "X");
            params.setValue("INFOCUBE", catalogName);
            params.setValue("HANDLE", "");
            params.setValue("CONTEXT", "");   
                       
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                		params.traceToString(
                				SBWODPConfig.instance().getMaxTableDumpRows()));
            }

            // Call
            mdh.executeFunctionNoCheck();
        
            values = mdh.getTable("E_T_VALUES");
            
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        values.traceToString(
                        		  SBWODPConfig.instance().getMaxTableDumpRows()));
            }
        
            // The caller must release the returned table; only the parameter table and the nested
            // handler are released here.
            return values;
        }
        catch (JBapiException e)
        {
            if (values != null)
            {
                values.release();
            }
            
            throw new SBWODPException(SBWODPMessageKeys.ERR_FAST_GET_MEMBERS, e);
        }
        
        finally
        {
            if (params != null)
            {
                params.release();
            }
        
            if (mdh != null)
            {
                provider.removeCancelListener(mdh, executionEnvironment);
                mdh.release();
            }
        }
    }
    
    /**
     * Build a list of TD Hierarchy objects from a provided hierarchy and dimension.
     * 
     * @param hierarchyObj
     * 				The time dependent hierarchy
     * @param cubeName
     * 				The cube name
     * @param dimUName
     * 				The dimension unique name
     * @param executionEnvironment 
     * 				The execution
     * @return the matching hierarchy records
     */
    private List<HierarchyRecord> checkTDHierarchy(SBWODPTDStructures.HierarchyObject hierarchyObj, String cubeName, String dimUName, ExecutionEnvironment executionEnvironment)
    {
    	HierarchyRecord hierarchy = hierarchyObj.getHierarchy();
    	
    	// The hierarchy's valid-to date becomes the server key date before the hierarchy is read,
    	// so the read returns the version valid at that date; the key date is not restored
    	// afterwards.
    	String sKeyDate = hierarchy.getValidTo();
        provider.setKeyDate(connection, sKeyDate, executionEnvironment);
        
        MetadataRestriction restrictions = new MetadataRestriction();
        
        // Add restrictions necessary
        restrictions.add(RestrictionType.CUBE, cubeName);
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimUName);
        
        List<HierarchyRecord> hierRecord = new ArrayList<HierarchyRecord>();
        SBWODPMetadataHandler metadataHandler = null;
        JBapiTable hirTable = null;
        
        try
        {
            metadataHandler = new SBWODPMetadataHandler(provider,
                                                        connection,
                                                        "BAPI_MDPROVIDER_GET_HIERARCHYS");
            
            provider.addCancelListener(metadataHandler, executionEnvironment);
            metadataHandler.setImportParams(restrictions,
                                            SBWODPConstants.HIERARCHY_RESTRICTIONS);
        
            // A blank HRY_NAM asks for every hierarchy of the dimension; the wanted one is then
            // found by its trimmed ID.
            metadataHandler.setImportParameter("HRY_NAM", "");                        
        
            metadataHandler.executeFunctionNoCheck();
        
            hirTable = metadataHandler.getTable("HIERARCHIES");
            
            boolean found = false;
            String hierUID = hierarchyObj.getHierarchyID();
            int rowCount = hirTable.getNumRows();
            
            for (int row = 0; row < rowCount; ++row)
            {
                checkForCancel();
                
                hirTable.setRow(row);
                
                String hierID = hirTable.getString(5, false); 
                                
                // Only the first row with a matching ID is used; the original validity dates are
                // copied onto the new record.
                if (hierUID.equals(hierID.trim()))
                {
                    HierarchyRecord tempHier = createHierarchyRecord(hirTable);
                    
            		tempHier.setValidTo(hierarchy.getValidTo());              
            		tempHier.setValidFrom(hierarchy.getValidFrom());
            		
            		hierRecord.add(tempHier);
            		
            		found = true;
            		
            		break;
                }
            }
            
            if (found == false)
            {
                if (hirTable != null)
                {
                    hirTable.release();
                }
            
                // When no row matches, this SBWODPException is thrown inside try; the table is
                // released here and again in finally.
                throw new SBWODPException(SBWODPMessageKeys.ERR_NO_RECORD_FOUND_FOR_UID, 
                                          hierUID);
            }
            
            return hierRecord;
        }
        catch (JBapiException be)
        {
        	throw new SBWODPException(SBWODPMessageKeys.ERR_GET_HIER_TD, be);
        }    
        finally
        {   
            if (hirTable != null)
            {
                hirTable.release();
            }
            
            if (null != metadataHandler)
            {
                provider.removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
            
            // This also releases the handler that called checkTDHierarchy, while getHierarchy is
            // still using it.
            release();
        }    	
    }
    
    /**
     * To set the caption for member based on the config setting.
     * 
     * @param member
     *          The member object.
     * @param dimName 
     * 				The dimension name
     * @return
     * 			The member record with caption set
     */
    private MemberRecord setCaptionForMembers(MemberRecord member, String dimName)        
    {               
        String configPropertyName = 
            SBWODPConfig.instance().getDisplayProperty();
                      
        // Check for a valid config property or the default (i.e. caption)
        configPropertyName = configPropertyName.toUpperCase();       
        
        SBWODPUtility.DisplayPropertiesForCaption displayProperty = 
            SBWODPUtility.DisplayPropertiesForCaption.getDisplayProperty(configPropertyName);
        
        String prefix = displayProperty.getDimensionPrefix();
                
        // DESCRIPTION uses the description as caption and CAPTION leaves it as it is; any other
        // setting looks for a prefixed dimension property and keeps the caption when that value is
        // missing or empty.
        if (configPropertyName.equals(SBWODPUtility.DisplayPropertiesForCaption.
        											DESCRIPTION.getPropertyName()))
        {
            member.setCaption(new LocalizedString(provider.getRunLocale(), 
            					member.getDescription()));
            
            return member;
        }
        else if (configPropertyName.equals(SBWODPUtility.DisplayPropertiesForCaption.
        											CAPTION.getPropertyName()))
        {
            return member;
        }
        
        String dimProperyName = 
        	SBWODPUtility.SBWODPNameUtils.makeDimPropertyName(prefix, dimName);
        
        String propertyValue = 
        	member.getDynamicFieldAsString(dimProperyName);
        
        if ((null != propertyValue) && (0 != propertyValue.length()))
        {
            member.setCaption(new LocalizedString(provider.getRunLocale(), 
            					propertyValue));        	
        }
            
        return member;
    } 
}
