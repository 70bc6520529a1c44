/*
 * Runs metadata queries for one dimensional data source through an ODP session, turning a model
 * node and an OLAP type into a MetadataRestriction and a MetadataOperation. The constructor reads
 * catalog, schema and cube scope from the metadata source, builds a session builder and opens the
 * session at once. Each query method then calls setupODPSessionIfRequired, so a session dropped by
 * handleException or destroy is rebuilt on the next query. The builder is set up in one of two
 * ways: standalone, from a connection spec resolved through the user pool, or from the request
 * context's execution environment. Catalog, schema and cube feed both the connection properties
 * and, when non-empty, every restriction built in makeQueryConstraints. Any query failure releases
 * the session before the error is rethrown.
 */
package com.norbevia.mfwa4j.adaptorDim;

import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.framework.log.MFWLogDimAdaptorTraceEvent;
import com.norbevia.mfw4j.resourcePool.MFWDSConnectionSpec;
import com.norbevia.mfw4j.resourcePool.MFWDSSelectionCriteria;
import com.norbevia.mfw4j.resourcePool.MFWUserPool;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWMessage;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.datasource.DataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.providers.SimpleDataSource;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.olapjapi.IXQEODPSession;
import com.norbevia.xqe.olapjapi.MetadataQueryArgs;
import com.norbevia.xqe.olapjapi.XQEODPSessionBuilder;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.security.EncryptedObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Holds one ODP session at a time. Callers call destroy to release it, and a later query then
 * rebuilds both the builder and the session from mMetadataSource.
 */
final class MFWMetadataRequest {
    //*******************************************************************
    // Private State

    private XQEODPSessionBuilder mODPSessionBuilder = null;
    private IXQEODPSession       mODPSession        = null;    // the ODP session that used to retrieve metadata

	/**
	 * Scope values are read once in the constructor. A null or empty value adds neither a
	 * connection property nor a restriction.
	 */
	private String mCatalog            = null;
	private String mSchema             = null;
	/**
	 * Can be replaced through setCubeName. The new value reaches later restrictions, but a builder
	 * that already exists keeps the cube it put in its connection properties.
	 */
	private String mCube               = null;
	/**
	 * Built from the constructor's clock time in milliseconds and passed to the builder only on
	 * the standalone path.
	 */
	private String mRequestID          = null;
    private String mModelDesignLocale = null;
    /**
     * Kept so setupODPSessionIfRequired can rebuild the builder after destroy has cleared it.
     */
    private MFWMetadataSource mMetadataSource = null;

    //*******************************************************************
    // public methods

    /**
     * Create a new metadata request
     *
     * @param aMetadataSrc architecture specific data source
     * @param modelDesignLocale the locale of the model's management tool
     * @param aContext the user's request context
     */
    MFWMetadataRequest(MFWMetadataSource aMetadataSrc, String modelDesignLocale, MFWRequestContextUser aContext) {
        // The scope values must be Strings or null, since the casts fail on any other type.
        mCatalog = (String)aMetadataSrc.getScope("catalog");
        mSchema  = (String)aMetadataSrc.getScope("schema");
        mCube    = (String)aMetadataSrc.getScope("cube");

        // A constructor run at millisecond count 12345 gives MFWDim:12345. Two requests made in
        // the same millisecond get the same ID.
        mRequestID = "MFWDim:" + Long.toString(System.currentTimeMillis());

        // Must be stored before the builder is made, because createODPSessionBuilder logs it and
        // passes it to setDesignLocale. For the same reason setupConnectionProperties relies on
        // the scope fields set above.
        mModelDesignLocale = modelDesignLocale;
        mMetadataSource = aMetadataSrc;

        // create an ODP session builder
        createODPSessionBuilder(mMetadataSource,aContext);

        //-- create ODP session
        mODPSession = mODPSessionBuilder.createSession();
        // The session is created eagerly, and later queries reuse it until handleException or
        // destroy clears it.
        MFWException.ASSERT(mODPSession != null,"Failed to create an ODP session");
    }

    /**
     * Builds mODPSessionBuilder and its connection properties but does not open the session; both
     * callers do that after it returns.
     */
    private void createODPSessionBuilder(MFWMetadataSource aMetadataSrc,MFWRequestContextUser aContext) {
        HashMap<String,Object>  mapConnProps = null;

        MFWLogDimAdaptorTraceEvent myLogger = new MFWLogDimAdaptorTraceEvent();
        // The hash code ties together the log lines written for this request instance.
        myLogger.log(new String[] {
            "======> Starting a new Metadata Request",
            Integer.toString(this.hashCode())});

        //-- VALIDATE mandatory parameters ----------------------------------

        String sCmDataSrc = (String)aMetadataSrc.getConnectionItem("cmDataSource");
        // A non-empty cmDataSource item is required because it names the data source on both paths
        // below.
        MFWException.ASSERT(sCmDataSrc != null && sCmDataSrc.length() > 0,
                            "Expecting a valid CM Data Source connection parameter"
                            );
        myLogger.log(new String[] {"CM Data Source:",sCmDataSrc});
        myLogger.log(new String[] {"design Locale:",mModelDesignLocale});

        //-- BUILD Base session builder ------------------------------------

        mODPSessionBuilder = new XQEODPSessionBuilder(); // Base session builder

        //-- CREATE connection properties

        mapConnProps = new HashMap<String,Object>();

        // Connection properties are filled before the branch, so the custom data source and
        // setDataSource receive the same map.
        setupConnectionProperties(myLogger,aMetadataSrc,mapConnProps);

        //-- set design locale
        mODPSessionBuilder.setDesignLocale(mModelDesignLocale);

        // With no execution environment in the context, the data source is resolved and built
        // here. Otherwise the builder is given the cmDataSource path and type and runs in the
        // context's environment.
        if (aContext.getXQEExecutionEnvironment() == null ) {
            setupStandaloneSessionBuilder(myLogger,sCmDataSrc,aMetadataSrc,aContext,mapConnProps);
        } else {
            mODPSessionBuilder.setDataSource(sCmDataSrc,aMetadataSrc.getType(),mapConnProps);

            // setup the session builder with the context's execution environment
            mODPSessionBuilder.setExecutionEnvironment((ExecutionEnvironment)aContext.getXQEExecutionEnvironment());
        }

    }

    /**
     * release the instance
     */
    void destroy() {
        // Releasing and clearing the session lets destroy be called twice with no effect the
        // second time. Clearing the builder too forces a later query to rebuild it from
        // mMetadataSource, so it picks up any cube set by setCubeName.
        if (mODPSession != null)  {
            mODPSession.release();
            mODPSession = null;
        }

        mODPSessionBuilder = null;
    }

    /**
     * Obtain a connection that used by the request
     *
     * @return the connection string
     * Note:
     *  --the connection string is not fully resolved. The UserID and Password is not implied
     */
    String getResolvedConnectionStr() {
        MFWException.ASSERT(mODPSession != null && mODPSession.getDataSource() != null,
                            "Expecting a valid ODP session witha  valid associated data source"
                            );

        String cnxString = "";

        // for RO session, the data source object is a dummy one, the connection is null, so don't get connection from RO session
        if ("RO".equals(mODPSession.getDataSource().getType()) ) return cnxString;

        // For other types, the connection string is built using the connection's own signon.
        IDataSourceConnection dsCnx = mODPSession.getDataSource().getDataSourceConnection();
        IDataSourceConnectionSignon dsSgn = dsCnx.getSignon();

        cnxString = dsCnx.getConnectionString(dsSgn);

        return cnxString;
    }

    /**
     * set the cube of this metadata request
     *
     * @param aCubeName : the name of the cube
     */
    void setCubeName(String aCubeName) {
        // Affects only restrictions built after this call, and connection properties of a builder
        // created later.
        mCube = aCubeName;
    }

   /**
	 * Query a list of metadata object
	 *
	 * @param objParent  the metadata object whose items are to be returned
	 * @param olapType   the type of object whose items are to be returned
	 * @param startIndex the start index of return objects (inclusive), zero-based.
     * @param retrievalCount the retrieve count (inclusive of item at "from"), zero-based.
	 * @param aContext  the user request context
	 *
	 * @return the list of metadata records
	 */
	List <? extends MetadataRecord> doMetadataRequest(
	            MFWNodeObject objParent,
	            short olapType,
	            Map<String, ? extends Object> aliasInfo,
	            int startIndex,
	            int retrievalCount,
	            MFWRequestContextUser aContext) {

	    // The session must exist first, because makeQueryConstraints reaches addConstraint, which
	    // reads the session's data source type.
	    setupODPSessionIfRequired(aContext);
	    MetadataRestriction queryConstraints = makeQueryConstraints(objParent,
	                                                                olapType,
	                                                                aliasInfo,
	                                                                startIndex,
	                                                                retrievalCount);

	    // REFRESH is requested only for cube queries whose context asks to ignore the update
	    // retain period.
	    if (aContext.getIgnoreUpdateRetainPeriod() && MFWOLAPSchema.OLAP_TYPE_CUBE == olapType){
	        queryConstraints.add(RestrictionType.REFRESH, Boolean.TRUE);
	    }

	    // Locales are taken from the alias map's keys. For example, aliases keyed en and fr give
	    // PROJECT_LOCALES [en, fr], in the map's key order.
	    if (aliasInfo != null && !aliasInfo.isEmpty()) {
	        queryConstraints.add(RestrictionType.ALIASES, aliasInfo);
	        queryConstraints.add(RestrictionType.PROJECT_LOCALES, new ArrayList<String>(aliasInfo.keySet()));
	    }

	    // Delegates to the overload, which maps olapType to an operation, runs the query and
	    // handles failures.
	    return doMetadataRequest(olapType,queryConstraints,aContext);
	}

	/**
	 * Do a cube request, which will return 1) cube name, 2) measure dimension name
	 *
	 * @param aContext the user's request context
	 * @see CubeRecord
	 * @return CubeRecord
	 */
	CubeRecord doCubeRequest(MFWRequestContextUser aContext, MFWMetadataSource aSource, Map<String,? extends Object> aliasInfo) {
	    CubeRecord cubeRec = null;

	    // Start and count of 0 leave FROM and SIZE out. A null parent is accepted only because the
	    // cube type adds no parent constraints.
	    List <? extends MetadataRecord> cubeResponse = doMetadataRequest(null, //objParent - NONE
	                                                                     MFWOLAPSchema.OLAP_TYPE_CUBE,
	                                                                     aliasInfo,
	                                                                     0,
	                                                                     0,
	                                                                     aContext);

	    // A null or empty response becomes an MFWException whose message is substituted with the
	    // cmDataSource path.
	    if (cubeResponse == null || cubeResponse.size() < 1) {
	        String sCmDataSrc = (String)aSource.getConnectionItem("cmDataSource");
	        MFWException ex = new MFWException();
	        ex.addMessage(new MFWMessage("mfwa4j"
	                                    ,"DIM_ERR_CUBE_QUERY_FAILED"           // Msg ResourceID
	                                    ,new String[] {sCmDataSrc }            // substitution -- cm:// data source
	                                    ));
	            throw ex;
    	}

	    // Only the first record is used. The cast assumes the cube operation returns CubeRecord
	    // instances.
	    cubeRec = (CubeRecord) cubeResponse.get(0);
	    return cubeRec;
	}
	/**
	 * This method is the internal implementation of  of metadata query
	 *
	 * @param olapType
	 * @param queryConstraints
	 * @param aContext
	 * @return the list of metadata records
	 */
	List <? extends MetadataRecord> doMetadataRequest(short olapType,
	                                              MetadataRestriction queryConstraints,
	                                              MFWRequestContextUser aContext) {
        List <? extends MetadataRecord>  outRecords = null;

        MFWLogDimAdaptorTraceEvent myLogger = new MFWLogDimAdaptorTraceEvent();
        // Logging happens before the try, so olapType must be a valid index into gOLAPTypeNames;
        // the same index is used again in the default branch and on failure.
        myLogger.logMDRequest(MFWOLAPSchema.gOLAPTypeNames[olapType],queryConstraints.toString());

        try {
            // Needed here because this overload is package-visible and may be called with
            // constraints built elsewhere, without the other overload having opened a session.
            setupODPSessionIfRequired(aContext);
            MetadataQueryArgs metadataQArgs = new MetadataQueryArgs();
            metadataQArgs.setRestrictions(queryConstraints);
            // Each supported type maps to one MetadataOperation. Measure and measure folder both
            // map to MEASURES; what separates them is the parent constraints set by
            // makeQueryConstraints.
            switch (olapType) {
            case MFWOLAPSchema.OLAP_TYPE_CUBE:
                metadataQArgs.setOperation(MetadataOperation.CUBES);
                break;
            case MFWOLAPSchema.OLAP_TYPE_ATTRIBUTE:
                metadataQArgs.setOperation(MetadataOperation.PROPERTIES);
                break;
            case MFWOLAPSchema.OLAP_TYPE_HIERARCHY:
                metadataQArgs.setOperation(MetadataOperation.HIERARCHIES);
                break;
            case MFWOLAPSchema.OLAP_TYPE_LEVEL:
                metadataQArgs.setOperation(MetadataOperation.LEVELS);
                break;
            case MFWOLAPSchema.OLAP_TYPE_DIMENSION:
                metadataQArgs.setOperation(MetadataOperation.DIMENSIONS);
                break;
            case MFWOLAPSchema.OLAP_TYPE_MEASURE:
            case MFWOLAPSchema.OLAP_TYPE_MEASURE_FOLDER:
                metadataQArgs.setOperation(MetadataOperation.MEASURES);
                break;
            case MFWOLAPSchema.OLAP_TYPE_NAMED_SET:
                metadataQArgs.setOperation(MetadataOperation.NAMEDSETS);
                break;
            case MFWOLAPSchema.OLAP_TYPE_NAMED_SET_MEMBER:
                metadataQArgs.setOperation(MetadataOperation.NAMEDSETMEMBERS);
                break;
            case MFWOLAPSchema.OLAP_TYPE_HIERARCHY_NAMED_SET:
                metadataQArgs.setOperation(MetadataOperation.HIERARCHYNAMEDSETS);
                break;
            case MFWOLAPSchema.OLAP_TYPE_HIERARCHY_ROOT_MEMBER:
                metadataQArgs.setOperation(MetadataOperation.HIERARCHYROOTMEMBERS);
                break;
            case MFWOLAPSchema.OLAP_TYPE_HIERARCHY_CALCULATED_MEMBER:
                metadataQArgs.setOperation(MetadataOperation.HIERARCHYCALCULATEDMEMBERS);
                break;
            case MFWOLAPSchema.OLAP_TYPE_MACRO:
                metadataQArgs.setOperation(MetadataOperation.MACROS);
                break;
            default:
                // Reached for types with no operation here, such as the cube default measure and
                // named set level types, which have their own query methods.
                MFWException.ASSERT(false,
                                    "Unknown OLAP object type to query:",
                                    Integer.toString(olapType)+"="+MFWOLAPSchema.gOLAPTypeNames[olapType]);
                break;
            }

            outRecords = mODPSession.getMetadata(metadataQArgs);
            myLogger.logMDResponse(MFWOLAPSchema.gOLAPTypeNames[olapType],outRecords);
        } catch(Throwable th) {
            myLogger.logMDResponse(MFWOLAPSchema.gOLAPTypeNames[olapType],"****** Failed ******");
            handleException(th);
        }

        return outRecords;
	}

	/**
	 *  Obtain the default measure for the cube
	 *
	 * @param aContext -- the user request context
	 * @param aliasInfo -- aliases info.
	 * @return defMsr: the string of the default measure, could be code, caption or business name
	 */
	String queryCubeDefaultMeasure(MFWRequestContextUser aContext, Map<String,? extends Object> aliasInfo){
	    String defMsr = null;
	    MFWLogDimAdaptorTraceEvent myLogger = new MFWLogDimAdaptorTraceEvent();
	    myLogger.logMDRequest(MFWOLAPSchema.gOLAPTypeNames[MFWOLAPSchema.OLAP_TYPE_CUBE_DEFAULT_MEASURE],"Catalog="+mCatalog+",Cube="+mCube);
        try {
            setupODPSessionIfRequired(aContext);

            // make query constraints
            MetadataRestriction cubeRest = makeQueryConstraints(null,MFWOLAPSchema.OLAP_TYPE_CUBE, aliasInfo,0,0);

            // This restriction carries only catalog, schema, cube and alias entries, since the
            // cube case adds no parent constraints.
            defMsr =  mODPSession.getCubeDefaultMeasure(cubeRest);

            myLogger.logMDResponse(MFWOLAPSchema.gOLAPTypeNames[MFWOLAPSchema.OLAP_TYPE_CUBE_DEFAULT_MEASURE],defMsr);
        } catch (Throwable th) {
            myLogger.logMDResponse(MFWOLAPSchema.gOLAPTypeNames[MFWOLAPSchema.OLAP_TYPE_CUBE_DEFAULT_MEASURE],"****** Failed ******");
            handleException(th);
        }
	    return defMsr;
	}


    /**
     *  Obtain all unique names of the selected named set levels
     *
     * @param aContext -- the user request context
     * @param namedSetNode -- metadata object whose items are to be returned
     * @return a list of unique names of the levels of the named set
     */
    List<String> queryNamedSetLevelNames(MFWRequestContextUser aContext, MFWNodeObject namedSetNode){
        List<String> outValues = null;

        MFWLogDimAdaptorTraceEvent myLogger = new MFWLogDimAdaptorTraceEvent();
        myLogger.logMDRequest(MFWOLAPSchema.gOLAPTypeNames[MFWOLAPSchema.OLAP_TYPE_NAMED_SET_LEVEL_UNIQUE_NAMES],"Catalog="+mCatalog+",Cube="+mCube);
        try {
            setupODPSessionIfRequired(aContext);

            // make query constraints, it requires parent object namedSetNode
            MetadataRestriction nsLevslsRest = makeQueryConstraints(namedSetNode,MFWOLAPSchema.OLAP_TYPE_NAMED_SET_LEVEL_UNIQUE_NAMES, null,0,0);

            // The named set level type falls to the default branch of makeQueryConstraints, which
            // walks up from namedSetNode. So the node must sit below a namespace or project.
            outValues =  mODPSession.getNamedSetLevelUniqueNames(nsLevslsRest);

            myLogger.logMDResponse(MFWOLAPSchema.gOLAPTypeNames[MFWOLAPSchema.OLAP_TYPE_NAMED_SET_LEVEL_UNIQUE_NAMES],outValues);
        } catch (Throwable th) {
            myLogger.logMDResponse(MFWOLAPSchema.gOLAPTypeNames[MFWOLAPSchema.OLAP_TYPE_NAMED_SET_LEVEL_UNIQUE_NAMES],"****** Failed ******");
            handleException(th);
        }

        return outValues;
    }

	//*******************************************************************
	//                       private methods

	/**
	 * When active ODP session is needed, create it if not already created
	 *
	 * @param aContext
	 */
    private void setupODPSessionIfRequired(MFWRequestContextUser aContext) {
	     // Only a null session triggers setup. A builder left from the constructor is reused,
	     // while one cleared by destroy is rebuilt first.
	     if (null == mODPSession) {
            if (null == mODPSessionBuilder) {
                createODPSessionBuilder(mMetadataSource,aContext);
            }

            // setup the session builder with the context's execution environment
            mODPSessionBuilder.setExecutionEnvironment((ExecutionEnvironment)aContext.getXQEExecutionEnvironment());

            //-- create ODP session
            mODPSession = mODPSessionBuilder.createSession();
            // The execution environment is set on every rebuild, so a session reopened after a
            // failure runs in the current context's environment.
            MFWException.ASSERT(mODPSession != null,"Failed to create an ODP session");
	     }
	}

	/**
	 * The exception handler -- release the ODP session and re-throw
	 *
	 * @param th
	 */
    private void handleException(Throwable th) {
        // The session is released before rethrowing, so a failed session is never reused; the next
        // query opens a fresh one through setupODPSessionIfRequired.
        if (mODPSession != null) {
            mODPSession.release();
            mODPSession = null;
        }

        // RuntimeExceptions pass through unchanged. Checked exceptions and Errors are wrapped in a
        // new RuntimeException.
        if (th instanceof RuntimeException) {
            throw (RuntimeException)th;
        } else {
            throw new RuntimeException(th);
        }
    }

	/**
	 * Construct the set of constraints
	 *
	 * @param objParent
	 * @param olapType
	 * @param retrievalCount
	 * @return query constraints restrictions
	 */
	MetadataRestriction makeQueryConstraints(MFWNodeObject objParent, short olapType,
	        Map<String,? extends Object> aliasInfo,
	        int startIndex,
	        int retrievalCount) {
        MFWModelRes gModelRes = MFWModelRes.getInstance();
        MetadataRestriction outConstraints = new MetadataRestriction();

        // Zero means no FROM entry at all. For example, startIndex 20 with retrievalCount 10 adds
        // FROM 20 and SIZE 10.
        if (startIndex != 0) {
            outConstraints.add(RestrictionType.FROM, startIndex);
        }

        // With no count given, root member queries still ask for two records. That is enough to
        // tell whether the hierarchy has more than one root without fetching every root.
        if (retrievalCount != 0) {
            outConstraints.add(RestrictionType.SIZE, retrievalCount);
        } else if (olapType == MFWOLAPSchema.OLAP_TYPE_HIERARCHY_ROOT_MEMBER)  {
	        // verify the hierarchy has more than one root member
            outConstraints.add(RestrictionType.SIZE, 2);
        }
        
        // Every restriction, with or without a parent, is limited to this request's catalog,
        // schema and cube whenever those fields are non-empty.
        if (mCatalog != null && mCatalog.length() > 0) {
            outConstraints.add(RestrictionType.CATALOG,mCatalog);
        }
        if (mSchema != null && mSchema.length() > 0) {
            outConstraints.add(RestrictionType.SCHEMA,mSchema);
        }
        if (mCube != null && mCube.length() > 0) {
            outConstraints.add(RestrictionType.CUBE,mCube);
        }

	    if (aliasInfo != null && !aliasInfo.isEmpty()) {
	        outConstraints.add(RestrictionType.ALIASES, aliasInfo);
	        outConstraints.add(RestrictionType.PROJECT_LOCALES, new ArrayList<String>(aliasInfo.keySet()));
	    }
        // add parents constraints

        switch (olapType) {
        case MFWOLAPSchema.OLAP_TYPE_MEASURE:
        case MFWOLAPSchema.OLAP_TYPE_MEASURE_FOLDER:
            // Measure queries need a non-null parent. Under a dimension they ask for level 0
            // measures; under a measure or measure folder they ask for that node's children.
            if (objParent.getNameRID() == gModelRes.RID_dimension) {
                addConstraint(objParent,outConstraints);
                outConstraints.add(RestrictionType.LEVEL_NUMBER, 0);
            } else if (objParent.getNameRID() == gModelRes.RID_measure || objParent.getNameRID() == gModelRes.RID_measureFolder) {
                addConstraint(objParent,outConstraints);
                outConstraints.add(RestrictionType.TREEOP,EnumSet.of(TreeOperatorEnum.CHILDREN));
            } else {
                MFWException.ASSERT(false,"Unexpected parent object when querying measures");
            }
            break;

        case MFWOLAPSchema.OLAP_TYPE_NAMED_SET_MEMBER:
            // Named set members are constrained only by their direct parent, a calculation or a
            // hierarchy named set, and both are added as SET.
            MFWException.ASSERT((objParent.getNameRID() == gModelRes.RID_calculation
                                 || (objParent.getNameRID() == gModelRes.RID_hierarchyNamedSet)),
                                "Unexpected parent object when querying namedSet members");
            addConstraint(objParent,outConstraints);
            break;

        case MFWOLAPSchema.OLAP_TYPE_CUBE:
        case MFWOLAPSchema.OLAP_TYPE_CUBE_DEFAULT_MEASURE:            // no parent
            break;

        default:
            // Other types add one constraint per ancestor, up to but not including the first
            // namespace or project. For example, a level under a hierarchy under a dimension under
            // a namespace adds level, hierarchy and dimension unique names in that order. Folders
            // on the way add nothing. objParent must not be null, and the chain must reach one of
            // these two node kinds.
            while (objParent.getNameRID() != gModelRes.RID_namespace &&
                   objParent.getNameRID() != gModelRes.RID_project) {
                addConstraint(objParent,outConstraints);
                objParent = (MFWNodeObject)objParent.getParent();
            }
            break;
        }

        return outConstraints;
	}

	/**
	 * Add constraint to query object
	 *
	 * @param objNode
	 * @param queryRestriction
	 */
	private void addConstraint(MFWNodeObject objNode, MetadataRestriction queryRestriction) {
	    // The type check below reads mODPSession, so a session must exist before any restriction
	    // with parents is built.
	    short ridObj = objNode.getNameRID();
        MFWModelRes gModelRes = MFWModelRes.getInstance();
        // Plain folders and hierarchy folders are skipped rather than rejected, so they can sit
        // anywhere in a parent chain.
        if (ridObj == gModelRes.RID_folder || ridObj == gModelRes.RID_hierarchyFolder) {
            return; // not a real metadata object
        }

	    // add measureFolder only in case of an RO session.
	    if (!"RO".equals(mODPSession.getDataSource().getType()) && ridObj == gModelRes.RID_measureFolder) {
	        return; // measure folder restricted.
	    }

	    // Every constrained node must carry an externalName, which becomes the unique name or set
	    // name in the restriction.
	    String extName = objNode.getPropertyValue(gModelRes.RID_externalName);
	    MFWException.ASSERT(extName != null,"An externalName is expected -- AddConstraint");
	    if (ridObj == gModelRes.RID_dimension) {
	        queryRestriction.add(RestrictionType.DIMENSION_UNIQUE_NAME,extName);

	    } else if (ridObj == gModelRes.RID_hierarchy) {
	        queryRestriction.add(RestrictionType.HIERARCHY_UNIQUE_NAME,extName);

	    } else if (ridObj == gModelRes.RID_level) {
	        queryRestriction.add(RestrictionType.LEVEL_UNIQUE_NAME,extName);

	    } else if (ridObj == gModelRes.RID_measure || ridObj == gModelRes.RID_measureFolder) {
	        queryRestriction.add(RestrictionType.MEASURE_UNIQUE_NAME,extName);

	    } else if (ridObj == gModelRes.RID_calculation) {
            // Calculations and hierarchy named sets both become SET, matching the two parent kinds
            // makeQueryConstraints allows for named set members.
            queryRestriction.add(RestrictionType.SET,extName);

	    } else if (ridObj == gModelRes.RID_hierarchyNamedSet) {
            queryRestriction.add(RestrictionType.SET,extName);
	    } else {
	        MFWException.ASSERT(false,"Unexpected object type -- AddConstraint");

	    }
	}

    /**
     * Setup the connection properties
     *
     * @param myLogger
     * @param aMetadataSrc
     * @param mapConnProps
     */
    private void setupConnectionProperties(MFWLogDimAdaptorTraceEvent myLogger,
                                           MFWMetadataSource          aMetadataSrc,
                                           HashMap<String,Object>   mapConnProps) {
        //-- Catalog  ---------------------------------------------------------
        if (mCatalog != null && mCatalog.length() > 0) {
            // Only non-empty values go into the map; an absent scope value is simply left out
            // rather than stored as an empty string.
            mapConnProps.put("catalog",mCatalog);
            myLogger.log(new String[] {"catalog:",mCatalog});
        }
        //-- Schema  ---------------------------------------------------------
        if (mSchema != null && mSchema.length() > 0) {
            mapConnProps.put("schema",mSchema);
            myLogger.log(new String[] {"schema:",mSchema});
        }
        //-- Cube  ---------------------------------------------------------
        if (mCube != null && mCube.length() > 0) {
            mapConnProps.put("cube",mCube);
            myLogger.log(new String[] {"cube:",mCube});
        }
        //-- Attribute  ---------------------------------------------------------
        String temp = (String)aMetadataSrc.getConnectionItem("attribute");
        // attribute comes from the connection items, unlike catalog, schema and cube, which come
        // from the scope fields.
        if (temp != null && temp.length() > 0) {
            mapConnProps.put("attribute",temp);
            myLogger.log(new String[] {"attribute:",temp});
        }

        // adding locales
        if (aMetadataSrc.getAliasInfo() != null) {
            // The locales are stored as the alias map's key set itself, whereas query restrictions
            // use an ArrayList copy of it.
            mapConnProps.put("project_locales",  aMetadataSrc.getAliasInfo().keySet());
        }
    }

    /**
     * Builds a SimpleDataSource from a connection spec resolved through the user pool and installs
     * it as the builder's custom data source. It then sets locales, request ID, connection spec
     * and request envelope, falling back to empty XML elements when the context has none.
     */
    private void setupStandaloneSessionBuilder(MFWLogDimAdaptorTraceEvent myLogger,
                                               String sCmDataSrc,
                                               MFWMetadataSource aMetadataSrc,
                                               MFWRequestContextUser aContext,
                                               HashMap<String,Object> mapConnProps) {
        //-- we need to directly look up the data source
	MFWDSSelectionCriteria dsSelection = new MFWDSSelectionCriteria(sCmDataSrc);
	// The selection criteria carry only the cmDataSource path. The user pool resolves it against
	// the request context into a connection string and signon credentials.
	MFWDSConnectionSpec myResolvedSpec = MFWUserPool.getInstance().getConnectionSpec(aContext, dsSelection);

	String signonUID    = myResolvedSpec.getSignonUserID();
	String signonPWD    = myResolvedSpec.getSignonUserPWD();
	String sRawConnStr = myResolvedSpec.getConnectionString();

	myLogger.log(new String[] {"Connection Str:",sRawConnStr});
	myLogger.log(new String[] {"UID:",signonUID});
	// Only a fixed mask is written to the trace in place of the password.
	myLogger.log(new String[] {"PWD:","********"});
	// The signon's ID and path are derived from the data source path: for path P they are
	// P--signon and P/connection[0]/signon[0]. The password is wrapped in EncryptedObject.
	IDataSourceConnectionSignon signon = DataSourceConnectionSignon.createSignon(aMetadataSrc.getType(),sCmDataSrc+"--signon",sCmDataSrc+"/connection[0]/signon[0]",signonUID,new EncryptedObject(signonPWD),null,null);
	IDataSource testingDS = SimpleDataSource.newInstance(sCmDataSrc
	                , aMetadataSrc.getType()
	        , sRawConnStr     // should resolve to CM 
	        , mapConnProps
	        , signon );

	mODPSessionBuilder.setCustomDataSource(testingDS);
	mODPSessionBuilder.setProductLocale(aContext.getProductLocale());   // System UI Translation
	mODPSessionBuilder.setRunLocale(aContext.getContentLocale());   // RunTime Request content locale
	// The request ID is passed only on this standalone path.
	mODPSessionBuilder.setRequestId(mRequestID);

	//-- default pass through connection spec
	if (aContext.getConnectionSpec() != null) {
	    mODPSessionBuilder.setConnectionSpec(aContext.getConnectionSpec());
	} else {
	    // Without a connection spec in the context, an empty connection element is used.
	    mODPSessionBuilder.setConnectionSpec(buildElement("<connection/>"));
	}

	//-- default empty BI Bus header
	if (aContext.getBiBusEnvelope() != null) {
	    mODPSessionBuilder.setRequestEnvelope(aContext.getBiBusEnvelope());
	} else {
	    // Without an envelope in the context, the request gets an empty header element in the
	    // standard SOAP envelope namespace.
	    BIBusEnvelope elmEnvelope = new BIBusEnvelope(buildElement("<soapenv:Header xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"/>"));
	    mODPSessionBuilder.setRequestEnvelope(elmEnvelope);
	}
    }

	/**
	 * Parses a literal XML string and returns its root element. A DocumentException becomes an
	 * unchecked RuntimeException, so callers need no throws clause.
	 */
	private Element buildElement(String strXML) {
	    try {
            StringReader    myReader = new StringReader(strXML);
	        SAXReader       myParser = new SAXReader();

		Document        document = myParser.read(myReader);
		    return document.getRootElement();
	    } catch (DocumentException de) {
	        throw new RuntimeException(de);
	    }
	}
}
