/*
 * Answers metadata requests for one TM1 connection. Each public getter reads named values from an
 * IRestrictions object and copies them onto a new query object built around this session. It then
 * writes optional debug and audit log entries, runs the query, and releases it in a finally block,
 * so release happens even when execute throws. The session holds only the connection and a loader
 * created from it once, at construction. Catalog records are not queried; a single fixed catalog
 * is built in memory. Cube timestamps are read straight from the server API.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata;

import com.ibm.cognos.aurora.api.query.provider.IRestrictions;
import com.ibm.cognos.aurora.api.query.provider.dim.ETreeOp;
import com.ibm.cognos.aurora.api.query.provider.dim.ICatalogRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.ICubeRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.IDimensionRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.IHierarchyRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.ILevelRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.IMeasureRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.IMemberRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.IPropertyRecord;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LogDataHelper;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.core.logging.Operation;
import com.ibm.cognos.aurora.core.logging.event.AuditLogBaseEvent;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.olap.metadata.CatalogRecord;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.TM1Connection;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1MessageKeys;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.query.CubeDefaultMeasureQuery;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.query.CubeRecordQuery;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.query.DimensionRecordQuery;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.query.HierarchyRecordQuery;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.query.HierarchyRootMembersQuery;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.query.LevelRecordQuery;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.query.MeasureRecordQuery;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.query.MemberRecordQuery;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.query.MetadataQuery;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.query.PropertyRecordQuery;
import com.ibm.norbevia.tm1.Cube;
import com.ibm.norbevia.tm1.Server;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class TM1MetadataSession
{
	/**
	 * Set once in the constructor and shared by the loader and by every query built here; the
	 * session never replaces it.
	 */
	private final TM1Connection mConnection;
	/**
	 * Created from the same connection in the constructor, so one loader serves the whole life of
	 * the session.
	 */
	private final TM1MetadataLoader mLoader;

    /**
     * One static logger shared by all sessions; it is checked before each message is formatted, so
     * disabled levels cost only the check.
     */
    private static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls_providers"); //$NON-NLS-1$
	
	public TM1MetadataSession(TM1Connection connection)
	{
		mConnection = connection;
		mLoader = new TM1MetadataLoader(mConnection);
	}
	
	public TM1Connection getConnection()
	{
		return mConnection;
	}
	
	public Server getServer()
	{
		return mConnection.getServer();
	}
	
	public TM1MetadataLoader getLoader()
	{
		return mLoader;
	}
	
	/**
	 * Cube records, filtered by an optional CUBE_NAME plus the shared FROM/SIZE range; a missing
	 * cube name reaches the query as null.
	 */
	public List<ICubeRecord> getCubeRecords(IRestrictions restrictions) throws TM1Exception
	{
		String cubeName = restrictions.stringValue("CUBE_NAME", null); //$NON-NLS-1$

		CubeRecordQuery query = new CubeRecordQuery(this);
		query.setCubeName(cubeName);
		setRangeRestrictions(query, restrictions);
		
		try
		{
	        // The message string is only formatted inside this guard. %h prints the connection's
	        // identity hash in hex, which separates log lines from different connections without
	        // calling the connection's own toString.
	        if (logger.isDebugEnabled()) 
	        {
	            logger.debug(String.format("Fetching cube records [CONNECTION_ID=%h, RESTRICTIONS=%s]", //$NON-NLS-1$
	            						System.identityHashCode(this.mConnection),
	            						restrictions.toString()),
	            						TM1MetadataSession.class.getName() + "::getCubeRecords()");  //$NON-NLS-1$
	        }
	        
            // The audit event leaves its first three text fields empty and records the query class
            // and cube name as function debug data.
            if (logger.isAuditDebugEventEnabled())
            {
                logger.auditDebugEvent(
                    new AuditLogBaseEvent( 
                        "",
                        "",
                        "", 
                        Operation.QUERY, 
                        LogDataHelper.createFunctionDebugLogData( 
                            "execute", //$NON-NLS-1$
                            "CubeRecordQuery",  //$NON-NLS-1$
                            "Cube Name: " + cubeName)));
            }
	        
			// The result list is produced before the finally block runs, so the caller gets it
			// even though the query is released right after.
			return query.execute();
		}
		finally
		{
			// Runs on both normal return and exception, so a failing execute still releases the
			// query.
			query.release();
		}
	}
	
	/**
	 * Dimension records, filtered by cube name and dimension unique name; each absent restriction
	 * is passed on as null.
	 */
	public List<IDimensionRecord> getDimensionRecords(IRestrictions restrictions) throws TM1Exception
	{
		String cubeName = restrictions.stringValue("CUBE_NAME", null); //$NON-NLS-1$
		String dun = restrictions.stringValue("DIMENSION_UNIQUE_NAME", null); //$NON-NLS-1$

		DimensionRecordQuery query = new DimensionRecordQuery(this);
		query.setCubeName(cubeName);
		query.setDUN(dun);
		setRangeRestrictions(query, restrictions);
		
		try
		{
		    if (logger.isDebugEnabled()) 
            {
                logger.debug(String.format("Fetching dimension records [CONNECTION_ID=%h, RESTRICTIONS=%s]", //$NON-NLS-1$
                							System.identityHashCode(this.mConnection),
                							restrictions.toString()),
                							TM1MetadataSession.class.getName() + "::getDimensionRecords()");  //$NON-NLS-1$
            }
		    
            if (logger.isAuditDebugEventEnabled())
            {
                logger.auditDebugEvent(
                    new AuditLogBaseEvent( 
                        "",
                        "",
                        "", 
                        Operation.QUERY, 
                        LogDataHelper.createFunctionDebugLogData( 
                            "execute", //$NON-NLS-1$
                            "DimensionRecordQuery",  //$NON-NLS-1$
                            String.format("Cube Name : %s; DUN: %s",cubeName, dun))));
            }
		    
			return query.execute();
		}
		finally
		{
			query.release();
		}
	}

	
	/**
	 * Synthesizes the only catalog instead of querying the server. A null CATALOG_NAME or exactly
	 * "CATALOG" yields one record, and any other name yields an empty list. For example,
	 * CATALOG_NAME "Sales" returns empty.
	 */
	public List<ICatalogRecord> getCatalogRecords(IRestrictions restrictions)  throws TM1Exception
	{
		String catalogName = restrictions.stringValue("CATALOG_NAME", null); //$NON-NLS-1$

		if (null != catalogName && !"CATALOG".equals(catalogName))  //$NON-NLS-1$
		{
			return Collections.emptyList();
		}
		
		CatalogRecord record = new CatalogRecord();
		record.setCatalogName("CATALOG"); //$NON-NLS-1$
		
		// The cast makes the list element type ICatalogRecord, matching the declared return type;
		// the singleton list cannot be modified by the caller.
		List<ICatalogRecord> ret = Collections.singletonList((ICatalogRecord)record);
		return ret;
	}
	
	/**
	 * Takes only the cube name; no FROM/SIZE range is applied, since a single value is wanted.
	 */
	public String getCubeDefaultMeasure(IRestrictions restrictions) throws TM1Exception
	{
		String cubeName = restrictions.stringValue("CUBE_NAME", null); //$NON-NLS-1$

		CubeDefaultMeasureQuery query = new CubeDefaultMeasureQuery(this);
		query.setCubeName(cubeName);

		try
		{
		    if (logger.isDebugEnabled()) 
            {
                logger.debug(String.format("Fetching cube default measure [CONNECTION_ID=%h, RESTRICTIONS=%s]", //$NON-NLS-1$
                							System.identityHashCode(this.mConnection),
                							restrictions.toString()),
                							TM1MetadataSession.class.getName() + "::getCubeDefaultMeasure()");  //$NON-NLS-1$
            }
		    
            if (logger.isAuditDebugEventEnabled())
            {
                logger.auditDebugEvent(
                    new AuditLogBaseEvent( 
                        "",
                        "",
                        "", 
                        Operation.QUERY, 
                        LogDataHelper.createFunctionDebugLogData( 
                            "execute", //$NON-NLS-1$
                            "CubeDefaultMeasureQuery",  //$NON-NLS-1$
                            "Cube Name: " + cubeName)));
            }
		    
			List<String> ret = query.execute();
			
			// No default measure found gives null rather than an exception, so callers must check
			// for null.
			if (ret.isEmpty())
			{
				return null;
			}
			
			// If the query returns several names, only the first is used and the rest are ignored.
			return ret.get(0);
		}
		finally
		{
			query.release();
		}
	}
	
	/**
	 * Hierarchy records, narrowed by cube, dimension and hierarchy unique names together with the
	 * shared range.
	 */
	public List<IHierarchyRecord> getHierarchyRecords(IRestrictions restrictions) throws TM1Exception
	{
		String cubeName = restrictions.stringValue("CUBE_NAME", null); //$NON-NLS-1$
		String dun = restrictions.stringValue("DIMENSION_UNIQUE_NAME", null); //$NON-NLS-1$
		String hun = restrictions.stringValue("HIERARCHY_UNIQUE_NAME", null); //$NON-NLS-1$

		HierarchyRecordQuery query = new HierarchyRecordQuery(this);
		query.setCubeName(cubeName);
		query.setDUN(dun);
		query.setHUN(hun);
		setRangeRestrictions(query, restrictions);
		
		try
		{
            if (logger.isDebugEnabled()) 
            {
                logger.debug(String.format("Fetching hierarchy records [CONNECTION_ID=%h, RESTRICTIONS=%s]", //$NON-NLS-1$
                							System.identityHashCode(this.mConnection),
                							restrictions.toString()),
                							TM1MetadataSession.class.getName() + "::getHierarchyRecords()");  //$NON-NLS-1$
            }
            
            if (logger.isAuditDebugEventEnabled())
            {
                logger.auditDebugEvent(
                    new AuditLogBaseEvent( 
                        "",
                        "",
                        "", 
                        Operation.QUERY, 
                        LogDataHelper.createFunctionDebugLogData( 
                            "execute", //$NON-NLS-1$
                            "HierarchyRecordQuery",  //$NON-NLS-1$
                            String.format("Cube Name : %s;  DUN: %s;  HUN: %s", cubeName, dun, hun))));
            }
            
			return query.execute();
		}
		finally
		{
			query.release();
		}
	}
	
	/**
	 * Root members of a hierarchy; only cube name and hierarchy unique name are read, and
	 * DIMENSION_UNIQUE_NAME is not consulted here.
	 */
	public List<IMemberRecord> getHierarchyRootMemberRecords(IRestrictions restrictions) throws TM1Exception
	{
		String cubeName = restrictions.stringValue("CUBE_NAME", null); //$NON-NLS-1$
		String hun = restrictions.stringValue("HIERARCHY_UNIQUE_NAME", null); //$NON-NLS-1$

		HierarchyRootMembersQuery query = new HierarchyRootMembersQuery(this);
		query.setCubeName(cubeName);
		query.setHUN(hun);
		setRangeRestrictions(query, restrictions);
		
		try
		{
            if (logger.isDebugEnabled()) 
            {
                logger.debug(String.format("Fetching hierarchy root member records [CONNECTION_ID=%h, RESTRICTIONS=%s]", //$NON-NLS-1$
                							System.identityHashCode(this.mConnection),
                							restrictions.toString()),
                							TM1MetadataSession.class.getName() + "::getHierarchyRootMemberRecords()");  //$NON-NLS-1$
            }
            
            if (logger.isAuditDebugEventEnabled())
            {
                logger.auditDebugEvent(
                    new AuditLogBaseEvent( 
                        "",
                        "",
                        "", 
                        Operation.QUERY, 
                        LogDataHelper.createFunctionDebugLogData( 
                            "execute", //$NON-NLS-1$
                            "HierarchyRootMembersQuery",  //$NON-NLS-1$
                            String.format("Cube Name : %s;  HUN: %s",cubeName, hun))));
            }
			
			return query.execute();
		}
		finally
		{
			query.release();
		}
	}
	
	/**
	 * Level records, narrowed by cube, dimension, hierarchy and level names, plus an optional
	 * level number.
	 */
	public List<ILevelRecord> getLevelRecords(IRestrictions restrictions) throws TM1Exception
	{
		String cubeName = restrictions.stringValue("CUBE_NAME", null); //$NON-NLS-1$
		String dun = restrictions.stringValue("DIMENSION_UNIQUE_NAME", null); //$NON-NLS-1$
		String hun = restrictions.stringValue("HIERARCHY_UNIQUE_NAME", null); //$NON-NLS-1$
		String lun = restrictions.stringValue("LEVEL_UNIQUE_NAME", null); //$NON-NLS-1$
		int levelNumber = restrictions.intValue("LEVEL_NUMBER", -1); //$NON-NLS-1$

		LevelRecordQuery query = new LevelRecordQuery(this);
		query.setCubeName(cubeName);
		query.setDUN(dun);
		query.setHUN(hun);
		query.setLUN(lun);
		
		// -1 is the marker for an absent LEVEL_NUMBER; in that case setLevelNumber is not called
		// and the query keeps its own default. The audit text below still prints -1.
		if (-1 != levelNumber)
		{
			query.setLevelNumber(levelNumber);
		}

		setRangeRestrictions(query, restrictions);
		
		try
		{
		    if (logger.isDebugEnabled()) 
            {
                logger.debug(String.format("Fetching level records [CONNECTION_ID=%h, RESTRICTIONS=%s]", //$NON-NLS-1$
                							System.identityHashCode(this.mConnection),
                							restrictions.toString()),
                							TM1MetadataSession.class.getName() + "::getLevelRecords()");  //$NON-NLS-1$
            }
		    
		    if (logger.isAuditDebugEventEnabled())
            {
                logger.auditDebugEvent(
                    new AuditLogBaseEvent( 
                        "",
                        "",
                        "", 
                        Operation.QUERY, 
                        LogDataHelper.createFunctionDebugLogData( 
                            "execute", //$NON-NLS-1$
                            "LevelRecordQuery",  //$NON-NLS-1$
                            String.format("Cube Name : %s;  DUN: %s;  HUN: %s;  LUN: %s;  levelNumber: %d",cubeName, dun, hun, lun, levelNumber))));
            }
		    
			return query.execute();
		}
		finally
		{
			query.release();
		}
	}
	
	/**
	 * Measure records. The TREEOPS set is reduced to two flags before the query is built, so
	 * invalid operations fail before any query object exists.
	 */
	public List<IMeasureRecord> getMeasureRecords(IRestrictions restrictions) throws TM1Exception
	{
		String cubeName = restrictions.stringValue("CUBE_NAME", null); //$NON-NLS-1$
		boolean rootsOnly = restrictions.booleanValue("ROOTS_ONLY", false); //$NON-NLS-1$
		String lun = restrictions.stringValue("LEVEL_UNIQUE_NAME", null); //$NON-NLS-1$
		int levelNumber = restrictions.intValue("LEVEL_NUMBER", -1); //$NON-NLS-1$
		String mun = restrictions.stringValue("MEASURE_UNIQUE_NAME", null); //$NON-NLS-1$
		EnumSet<ETreeOp> treeOps = restrictions.enumSetValue("TREEOPS", null); //$NON-NLS-1$
		
		// Without tree operations only the measure itself is requested
		boolean includeSelf = false;
		// An empty but non-null TREEOPS set leaves both flags false, because the loop body never
		// runs. Only a null set turns on includeSelf by default.
		boolean includeChildren = false;
		if (null == treeOps)
		{
			includeSelf = true;
		}
		else
		{
			// Each operation in the set turns its own flag on. For example, {SELF, CHILDREN} sets
			// both flags, and {CHILDREN} sets only includeChildren.
			for (ETreeOp op : treeOps)
			{
				switch (op)
				{
				case SELF:		includeSelf = true; break;
				case CHILDREN:	includeChildren = true; break;
				// Any other tree operation throws an unchecked IllegalArgumentException, which is
				// not a TM1Exception, so callers catching only TM1Exception will not catch it.
				default:
					throw new IllegalArgumentException("Unsupported ETreeOp: " + op.toString()); //$NON-NLS-1$
				}
			}
		}

		MeasureRecordQuery query = new MeasureRecordQuery(this);
		query.setCubeName(cubeName);

		// Same -1 marker as in getLevelRecords: an absent LEVEL_NUMBER leaves the query's own
		// level number untouched.
		if (-1 != levelNumber)
		{
			query.setLevelNumber(levelNumber);
		}
		
		query.setLUN(lun);
		query.setMUN(mun);
		// ROOTS_ONLY defaults to false when the restriction is absent, and it is always passed to
		// the query, unlike the level number.
		query.setRootsOnly(rootsOnly);
		query.setIncludeSelf(includeSelf);
		query.setIncludeChildren(includeChildren);
		setRangeRestrictions(query, restrictions);
		
		try
		{
            if (logger.isDebugEnabled()) 
            {
                logger.debug(String.format("Fetching measure records [CONNECTION_ID=%h, RESTRICTIONS=%s]", //$NON-NLS-1$
                							System.identityHashCode(this.mConnection),
                							restrictions.toString()),
                							TM1MetadataSession.class.getName() + "::getMeasureRecords()");  //$NON-NLS-1$
            }
            
		    if (logger.isAuditDebugEventEnabled())
            {
                logger.auditDebugEvent(
                    new AuditLogBaseEvent( 
                        "",
                        "",
                        "", 
                        Operation.QUERY, 
                        LogDataHelper.createFunctionDebugLogData( 
                            "execute", //$NON-NLS-1$
                            "MeasureRecordQuery",  //$NON-NLS-1$
                            String.format("Cube Name : %s;  levelNumber: %d;  LUN: %s;  MUN: %s;  includeSelf: %b; includeChildren: %b",cubeName, levelNumber, lun, mun, includeSelf, includeChildren))));
            }
            
			return query.execute();
		}
		finally
		{
			query.release();
		}
	}
	
	/**
	 * Member records. Unlike getMeasureRecords, the TREEOPS set is passed to the query unchecked,
	 * including when it is null or empty.
	 */
	public List<IMemberRecord> getMemberRecords(IRestrictions restrictions) throws TM1Exception
	{
		String cubeName = restrictions.stringValue("CUBE_NAME", null); //$NON-NLS-1$
		String dun = restrictions.stringValue("DIMENSION_UNIQUE_NAME", null); //$NON-NLS-1$
		String hun = restrictions.stringValue("HIERARCHY_UNIQUE_NAME", null); //$NON-NLS-1$
		String lun = restrictions.stringValue("LEVEL_UNIQUE_NAME", null); //$NON-NLS-1$
		int levelNumber = restrictions.intValue("LEVEL_NUMBER", -1); //$NON-NLS-1$
		String mun = restrictions.stringValue("MEMBER_UNIQUE_NAME", null); //$NON-NLS-1$
		EnumSet<ETreeOp> treeOps = restrictions.enumSetValue("TREEOPS", null); //$NON-NLS-1$

		MemberRecordQuery query = new MemberRecordQuery(this);
		query.setCubeName(cubeName);
		query.setDUN(dun);
		query.setHUN(hun);
		query.setLUN(lun);
		
		// -1 marks an absent LEVEL_NUMBER, so setLevelNumber is only called for a supplied value.
		if (-1 != levelNumber)
		{
			query.setLevelNumber(levelNumber);
		}
		
		query.setMUN(mun);
		query.setTreeOps(treeOps);
		setRangeRestrictions(query, restrictions);
		
		try
		{
            if (logger.isDebugEnabled()) 
            {
                logger.debug(String.format("Fetching member records [CONNECTION_ID=%h, RESTRICTIONS=%s]", //$NON-NLS-1$
                							System.identityHashCode(this.mConnection),
                							restrictions.toString()),
                							TM1MetadataSession.class.getName() + "::getMemberRecords()");  //$NON-NLS-1$
            }
            
		    // treeOps may be null here, so the audit text prints the literal "null" instead of
		    // calling toString on it.
		    if (logger.isAuditDebugEventEnabled())
            {
                logger.auditDebugEvent(
                    new AuditLogBaseEvent( 
                        "",
                        "",
                        "", 
                        Operation.QUERY, 
                        LogDataHelper.createFunctionDebugLogData( 
                            "execute", //$NON-NLS-1$
                            "MemberRecordQuery",  //$NON-NLS-1$
                            String.format("Cube Name : %s;  DUN: %s; HUN: %s;  LUN: %s;  levelNumber: %d;  MUN: %s;  treeOps: %s",cubeName, dun, hun, lun,levelNumber, mun, treeOps != null ? treeOps.toString() : "null"))));
            }
		    
			return query.execute();
		}
		finally
		{
			query.release();
		}
	}
	
	/**
	 * Property records, filtered by cube, dimension, hierarchy and level names. PROPERTY_NAME is
	 * handed to the query through setPUN.
	 */
	public List<IPropertyRecord> getPropertyRecords(IRestrictions restrictions) throws TM1Exception
	{
		String cubeName = restrictions.stringValue("CUBE_NAME", null); //$NON-NLS-1$
		String dun = restrictions.stringValue("DIMENSION_UNIQUE_NAME", null); //$NON-NLS-1$
		String hun = restrictions.stringValue("HIERARCHY_UNIQUE_NAME", null); //$NON-NLS-1$
		String lun = restrictions.stringValue("LEVEL_UNIQUE_NAME", null); //$NON-NLS-1$
		String property = restrictions.stringValue("PROPERTY_NAME", null); //$NON-NLS-1$

		PropertyRecordQuery query = new PropertyRecordQuery(this);
		query.setCubeName(cubeName);
		query.setDUN(dun);
		query.setHUN(hun);
		query.setLUN(lun);
		query.setPUN(property);
		setRangeRestrictions(query, restrictions);
		
		try
		{
		    if (logger.isDebugEnabled()) 
            {
                logger.debug(String.format("Fetching property records [CONNECTION_ID=%h, RESTRICTIONS=%s]", //$NON-NLS-1$
                							System.identityHashCode(this.mConnection),
                							restrictions.toString()),
                							TM1MetadataSession.class.getName() + "::getPropertyRecords()");  //$NON-NLS-1$
            }
		    
            if (logger.isAuditDebugEventEnabled())
            {
                logger.auditDebugEvent(
                    new AuditLogBaseEvent( 
                        "",
                        "",
                        "", 
                        Operation.QUERY, 
                        LogDataHelper.createFunctionDebugLogData( 
                            "execute", //$NON-NLS-1$
                            "PropertyRecordQuery",  //$NON-NLS-1$
                            String.format("Cube Name : %s;  DUN: %s; HUN: %s;  LUN: %s;  Property: %s",cubeName, dun, hun, lun, property))));
            }
		    
			return query.execute();
		}
		finally
		{
			query.release();
		}
	}
	
	/**
	 * Reads the last schema-update and data-update times of one cube directly from the server,
	 * without a query object or range restrictions.
	 */
	public TM1CubeTimestamps getCubeTimestamps(String cubeName) throws TM1Exception
	{
	    Server serverAPI = getServer();
	    Cube cube = serverAPI.findCube(cubeName);
	    // A missing cube raises the unchecked QLSRuntimeException with the cube name as its
	    // argument, not a TM1Exception.
	    if (null == cube)
		{
	        throw new QLSRuntimeException(TM1MessageKeys.MET_CubeNotFound, cubeName);
		}

	    try
	    {
	        // Both timestamps are read into the result before the finally block disposes the cube
	        // handle.
	        return new TM1CubeTimestamps(cube.getLastSchemaUpdate(), cube.getLastDataUpdate());
	    }
	    finally
	    {
	        // Disposes the handle found above on every path, including when reading a timestamp
	        // throws.
	        cube.dispose();
	    }
	}
	
	// A value of -1 means the range bound was not restricted
	private void setRangeRestrictions(final MetadataQuery<?> query, final IRestrictions restrictions)
	{

		// FROM and SIZE are applied independently: FROM=20 with no SIZE sets only the start, and
		// SIZE=10 with no FROM sets only the size. A caller cannot request -1 as a real bound,
		// because it reads as absent.
		int rangeFrom = restrictions.intValue("FROM", -1); //$NON-NLS-1$
		int rangeSize = restrictions.intValue("SIZE", -1); //$NON-NLS-1$
		
		if (-1 != rangeFrom)
		{
			query.setRangeFrom(rangeFrom);
		}
		
		if (-1 != rangeSize)
		{
			query.setRangeSize(rangeSize);
		}
	}

}
