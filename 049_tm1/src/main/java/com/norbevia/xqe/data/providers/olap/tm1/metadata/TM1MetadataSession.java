/*
 * Answers metadata requests against a TM1 server by turning a set of restrictions into records for
 * catalogs, cubes, dimensions, hierarchies, levels, measures, members, properties and aliases.
 * Each record method reads the restriction values it needs and builds a query object tied to this
 * session. It copies the session locale and filters into the query, applies paging through
 * setRangeRestrictions, executes the query and releases it in a finally block. The catalog record
 * is built locally with no server call, and cube timestamps are read straight from the server API.
 * The session shares its connection, locale, execution environment and one loader with every query
 * it creates.
 */
package com.norbevia.xqe.data.providers.olap.tm1.metadata;

import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.tm1.TM1Connection;
import com.norbevia.xqe.data.providers.olap.tm1.TM1MessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1.TM1ODPException;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.query.AliasRecordQuery;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.query.CubeDefaultMeasureQuery;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.query.CubeRecordQuery;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.query.DimensionRecordQuery;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.query.HierarchyRecordQuery;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.query.HierarchyRootMembersQuery;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.query.LevelRecordQuery;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.query.MeasureRecordQuery;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.query.MemberRecordQuery;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.query.MetadataQuery;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.query.PropertyRecordQuery;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1AliasTable;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Constants;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Utils;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.record.AliasRecord;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;
import com.norbevia.xqe.util.LocalizedString;
import com.ibm.norbevia.tm1.Cube;
import com.ibm.norbevia.tm1.Server;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * A metadata session against TM1 metadata.
 * 
 */
public class TM1MetadataSession {

    // The TM1 connection object
    private final TM1Connection mConnection;

    /**
     * One loader per session, built in the constructor with a reference back to this session and
     * handed out through getLoader.
     */
    private final TM1MetadataLoader mLoader;

    // The locale for localization
    private final Locale mLocale;

    /**
     * Only stored and returned by getExecutionEnvironment; no method here reads it otherwise.
     */
    private final ExecutionEnvironment mExecEnv;


    public TM1MetadataSession(TM1Connection connection, Locale locale, ExecutionEnvironment execEnv) {
        mConnection = connection;
        // The loader is built before mLocale and mExecEnv are assigned, so anything it reads from
        // this session while being constructed sees those two fields as null.
        mLoader = new TM1MetadataLoader(this);
        mLocale = locale;
        mExecEnv = execEnv;
    }

    /**
     * @return The server's connection.
     */
    public TM1Connection getConnection() {
        return mConnection;
    }

    /**
     * @return The underlying server.
     */
    public Server getServer() {
        // Asks the connection each time rather than caching the server, so callers get whatever
        // server the connection currently holds.
        return mConnection.getServer();
    }

    /**
     * @return The execution environment.
     */
    public ExecutionEnvironment getExecutionEnvironment() {
        return mExecEnv;
    }

    /**
     * @return The locale.
     */
    public Locale getLocale() {
        return mLocale;
    }

    /**
     * @return The TM1 metadata loader.
     */
    public TM1MetadataLoader getLoader() {
        return mLoader;
    }

    /**
     * Returns a list of records for the cubes specified by the criteria.
     * 
     * @param restrictions
     *            the restrictions for the DBSCHEMA_CUBES rowset query
     */
    public List<CubeRecord> getCubeRecords(IRestrictions restrictions) throws TM1Exception {
        // Each restriction value is cast directly, so a value of the wrong type fails here with
        // ClassCastException; a null value is passed on to the query as is.
        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
        CubeRecordQuery query = new CubeRecordQuery(this);
        query.setLocale(mLocale);
        query.setCubeName(cubeName);
        setRangeRestrictions(query, restrictions);
        // Releasing in finally frees the query whether execute returns normally or throws; every
        // query-based method here follows the same pattern.
        try {
            return query.execute();
        } finally {
            query.release();
        }
    }

    /**
     * Returns a list of records for DBSCHEMA_DIMENSIONS rowset query.
     * 
     * @param restrictions
     *            the restrictions for the DBSCHEMA_DIMENSIONS rowset query.
     */
    public List<DimensionRecord> getDimensionRecords(IRestrictions restrictions) throws TM1Exception {
        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
        String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);

        DimensionRecordQuery query = new DimensionRecordQuery(this);
        query.setLocale(mLocale);
        query.setCubeName(cubeName);
        query.setDUN(dun);

        setRangeRestrictions(query, restrictions);

        try {
            return query.execute();
        } finally {
            query.release();
        }
    }
    
    /**
     * Returns a list of records for DBSCHEMA_ALIAS_EXTENSION rowset query. 
     * 
     * @param restrictions
     *            the restrictions for the DBSCHEMA_ALIAS_EXTENSION rowset query.
     */
    public List<AliasRecord> getAliasRecords(IRestrictions restrictions)
        throws TM1Exception 
    {
        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);

        AliasRecordQuery query = new AliasRecordQuery(this);
        query.setLocale(mLocale);
        query.setCubeName(cubeName);

        setRangeRestrictions(query, restrictions);

        try {
            return query.execute();
        } finally {
            query.release();
        }        
    }


    /** Returns the single fixed catalog record, or none if another catalog is requested. */
    public List<CatalogRecord> getCatalogRecords(IRestrictions restrictions) throws TM1Exception {
        String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        // A null catalog restriction or exactly "CATALOG" yields the single record; any other
        // name, for example "SALES", yields an empty list without touching the server.
        if (null != catalogName && !"CATALOG".equals(catalogName)) {
            return Collections.emptyList();
        }
        CatalogRecord record = new CatalogRecord();
        record.setUniqueName("CATALOG");
        record.setName("CATALOG");
        record.setCaption(new LocalizedString(mLocale, "CATALOG"));
        record.setDescription("");
        return Collections.singletonList(record);
    }

    /**
     * 
     * @param restrictions
     *            restrictions values passed in.
     * @return A default measure unique name for a cube.
     * @throws TM1ODPException
     *             if there is no default measure
     */
    public String getCubeDefaultMeasure(IRestrictions restrictions) throws TM1Exception {
        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);

        CubeDefaultMeasureQuery query = new CubeDefaultMeasureQuery(this);
        query.setLocale(mLocale);
        query.setCubeName(cubeName);

        try {
            // An empty result becomes a TM1ODPException naming the cube; when several names come
            // back only the first is returned. Because this sits inside the try, the query is
            // still released when the exception is thrown.
            List<String> result = query.execute(); 
            if (result.isEmpty()) {
                throw new TM1ODPException(TM1MessageKeys.MET_NO_DEFAULT_MEASURE, cubeName);
            }
            return result.get(0);
        } finally {
            query.release();
        }
    }

    /**
     * Hierarchy records may be narrowed by cube, dimension unique name and hierarchy unique name,
     * plus the FROM/SIZE paging range.
     */
    public List<HierarchyRecord> getHierarchyRecords(IRestrictions restrictions) throws TM1Exception {
        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
        String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        String hun = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);

        HierarchyRecordQuery query = new HierarchyRecordQuery(this);
        query.setLocale(mLocale);
        query.setCubeName(cubeName);
        query.setDUN(dun);
        query.setHUN(hun);

        setRangeRestrictions(query, restrictions);

        try {
            return query.execute();
        } finally {
            query.release();
        }
    }

    /**
     * Root members of a hierarchy, shaped by the alias table parsed from the ALIASES restriction
     * so member captions can follow the chosen alias.
     */
    public List<MemberRecord> getHierarchyRootMemberRecords(IRestrictions restrictions) throws TM1Exception {
        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
        String hun = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
        Map<Object, String> aliases = (Map<Object, String>)restrictions.getValueOf(RestrictionType.ALIASES);
                
        HierarchyRootMembersQuery query = new HierarchyRootMembersQuery(this);
        query.setLocale(mLocale);
        query.setCubeName(cubeName);
        query.setHUN(hun);
        query.setAliasTable(TM1AliasTable.parse(aliases));

        setRangeRestrictions(query, restrictions);

        try {
            return query.execute();
        } finally {
            query.release();
        }        
    }

    /**
     * Level records may be filtered by cube, dimension, hierarchy, level unique name and level
     * number. Unlike the member and measure queries, this one passes LEVEL_NUMBER through
     * unchecked.
     */
    public List<LevelRecord> getLevelRecords(IRestrictions restrictions) throws TM1Exception {
        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
        String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        String hun = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
        String lun = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
        Integer levelNumber = (Integer)restrictions.getValueOf(RestrictionType.LEVEL_NUMBER);
        
        LevelRecordQuery query = new LevelRecordQuery(this);
        query.setLocale(mLocale);
        query.setCubeName(cubeName);
        query.setDUN(dun);
        query.setHUN(hun);
        query.setLUN(lun);
        query.setLevelNumber(levelNumber);
        setRangeRestrictions(query, restrictions);

        try {
            return query.execute();
        } finally {
            query.release();
        }
    }

    /**
     * Measure records for a cube. LEVEL_NUMBER and TREEOP are checked and reduced to simple flags
     * before the query is built.
     */
    public List<MeasureRecord> getMeasureRecords(IRestrictions restrictions) throws TM1Exception {
        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
        String mun = (String) restrictions.getValueOf(RestrictionType.MEASURE_UNIQUE_NAME);
        Integer levelNumber = (Integer)restrictions.getValueOf(RestrictionType.LEVEL_NUMBER);
        EnumSet<TreeOperatorEnum> treeOps = (EnumSet<TreeOperatorEnum>)restrictions.getValueOf(RestrictionType.TREEOP);
        Map<Object, String> aliases = (Map<Object, String>)restrictions.getValueOf(RestrictionType.ALIASES);
        boolean rootsOnly = false;
        // Measures accept only level 0, which means roots only; any other level, such as 1, throws
        // MD_RestrictionIllegalValue with the level number in the message.
        if (null != levelNumber) {
            if (levelNumber == 0) {
                rootsOnly = true;
            } else {
                throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionIllegalValue,
                    "LEVEL_NUMBER", levelNumber.toString());                
            }
        }
          
        // If TREEOP is not specified, only the measure itself is included.
        boolean includeSelf = false;
        boolean includeChildren = false;
        // Only SELF and CHILDREN are allowed, and any other operator rejects the whole set. A null
        // set means SELF only. A non-null empty set skips the loop and the else branch, so both
        // flags stay false.
        if (null != treeOps) {
            for (final TreeOperatorEnum op : treeOps) {
                switch (op) {
                    case SELF:
                        includeSelf = true;
                        break;
                    case CHILDREN:
                        includeChildren = true;
                        break;
                    default:
                        throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionIllegalValue,
                            "TREEOP", treeOps.toString());
                }
            }            
        } else {
            includeSelf = true;
        }

        MeasureRecordQuery query = new MeasureRecordQuery(this);
        query.setLocale(mLocale);
        query.setCubeName(cubeName);
        query.setMUN(mun);
        query.setRootsOnly(rootsOnly);        
        query.setIncludeSelf(includeSelf);
        query.setIncludeChildren(includeChildren);
        query.setAliasTable(TM1AliasTable.parse(aliases));

        setRangeRestrictions(query, restrictions);

        try {
            return query.execute();
        } finally {
            query.release();
        }
    }    

    /**
     * Member records, which take the widest set of restrictions here: names, level, search
     * criteria with depth, tree operators, PPDS codes, aliases and dynamic properties.
     */
    public List<MemberRecord> getMemberRecords(IRestrictions restrictions) throws TM1Exception {
        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
        String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        String hun = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
        String lun = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
        Integer levelNumber = (Integer) restrictions.getValueOf(RestrictionType.LEVEL_NUMBER);
        Integer depth = (Integer)restrictions.getValueOf(RestrictionType.SCOPE);

        // Special case for PC virtual levels. Check to see if the
        // lun is really a levelnumber
        Integer createdLevelNumber = null; 
        // A level unique name matching the virtual-level pattern is turned into a level number,
        // which is used in place of the name when building the query.
        if( isCreatedLevel(lun) ) {
            createdLevelNumber = levelUniqueNameToLevelNumber(lun);
        }

        String mun = (String) restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME);
        @SuppressWarnings("unchecked")
        Collection<String> ppdsCodes = (Collection<String>)restrictions.getValueOf(RestrictionType.PPDS_CODES);
        MASearchCriteria searchCriteria = (MASearchCriteria)restrictions.getValueOf(RestrictionType.MEMBERSEARCH);
        @SuppressWarnings("unchecked")
        EnumSet<TreeOperatorEnum> treeOps = 
            (EnumSet<TreeOperatorEnum>)restrictions.getValueOf(RestrictionType.TREEOP);
        Map<Object, String> aliases = (Map<Object, String>)restrictions.getValueOf(RestrictionType.ALIASES);
        
        MemberRecordQuery query = new MemberRecordQuery(this);
        query.setLocale(mLocale);
        query.setCubeName(cubeName);
        query.setDUN(dun);
        query.setHUN(hun);
        if (createdLevelNumber != null){
        	query.setLevelNumber(createdLevelNumber);	
        	// With no explicit hierarchy, the hierarchy unique name is derived from the virtual
        	// level's unique name so the level number has a hierarchy to apply to.
        	if (hun == null) {
        		query.setHUN(TM1Utils.extractMDDSHUNFromMDDSLUN(lun));        		        		
        	}
        } else {
        	query.setLUN(lun);
        }

        // Runs after the virtual-level branch, so an explicit LEVEL_NUMBER restriction overrides a
        // number taken from the level name.
        if(levelNumber != null) {
        	query.setLevelNumber(levelNumber);
        }
        // SCOPE is applied only through the search criteria. Without a MEMBERSEARCH restriction
        // the depth is dropped, and when present it is written into the caller's criteria object.
        if(searchCriteria != null) {
            if (depth != null) {
                searchCriteria.setDepth(depth);
            }
        }
        query.setMUN(mun);
        query.setPPDSCodes(ppdsCodes);
        query.setTreeOps(treeOps);
        query.setSearchCriteria(searchCriteria);
        query.setAliasTable(TM1AliasTable.parse(aliases));
        // The DIMENSION_PROPERTIES restriction is expected to be a String, and the cast fails
        // otherwise.
        query.setDynamicProperties((String)restrictions.getValueOf(RestrictionType.DIMENSION_PROPERTIES));
        
        setRangeRestrictions(query, restrictions);

        try {
            return query.execute();
        } finally {
            query.release();
        }
    }

    /**
     * Returns the property records matching the restrictions.
     * 
     * @param restrictions
     *            the restrictions to use for the query of properties.
     */
    public List<PropertyRecord> getPropertyRecords(IRestrictions restrictions) throws TM1Exception {
        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
        String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        String hun = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
        String lun = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
        String property = (String) restrictions.getValueOf(RestrictionType.PROPERTY);

        PropertyRecordQuery query = new PropertyRecordQuery(this);
        query.setLocale(mLocale);
        query.setCubeName(cubeName);
        query.setDUN(dun);
        query.setHUN(hun);
        query.setLUN(lun);
        query.setPUN(property);

        setRangeRestrictions(query, restrictions);

        try {
            return query.execute();
        } finally {
            query.release();
        }
    }    

    /**
     * Get cube timestamps
     * 
     * @return TM1CubeTimestamps containing cube schema and data last update timestamps
     * @throws TM1Exception 
     */
    public TM1CubeTimestamps getCubeTimestamps(String cubeName) throws TM1Exception 
    {
        // Goes straight to the server API instead of building a metadata query, so paging and
        // locale do not apply here.
        Server serverAPI = getServer();

        // Find cube object
        Cube cube = serverAPI.findCube(cubeName);
        // An unknown cube name is reported as MET_CANNOT_FIND_CUBE instead of returning null.
        if (null == cube) {
            throw new TM1ODPException(TM1MessageKeys.MET_CANNOT_FIND_CUBE, cubeName);
        }

        // Both timestamps are read before the cube handle is disposed in finally, which also runs
        // when reading either timestamp throws.
        try {
           return new TM1CubeTimestamps(cube.getLastSchemaUpdate(), cube.getLastDataUpdate());
        } finally {
            cube.dispose();
        }
    }
    
    /**
     * Processes range restrictions for the query (from and size)
     * 
     * Adds one to the size if TREEOP contains SELF together with other operators
     * 
     * @param query
     *            [in, out] the query to use to turn the restrictions into a
     *            result
     * @param restrictions
     *            range restrictions (only "from", "size" and the TREEOP
     *            restrictions are used)
     */
    private void setRangeRestrictions(final MetadataQuery<?> query, final IRestrictions restrictions) {
        // FROM is forwarded unchanged when present. SIZE is forwarded too, but it may first be
        // raised by one.
        Integer rangeFrom = (Integer)restrictions.getValueOf(RestrictionType.FROM);
        Integer rangeSize = (Integer)restrictions.getValueOf(RestrictionType.SIZE);
        
        if (null != rangeFrom) {
            query.setRangeFrom(rangeFrom);
        }
        // TREEOP is read again here for every query type, not only measures and members, so any
        // request carrying TREEOP gets this adjustment.
        if (null != rangeSize) {
            // If the treeop set contains more than just SELF and we don't have
            // the automatic size, then add one to the size
            EnumSet<TreeOperatorEnum> treeOpSet = 
                (EnumSet<TreeOperatorEnum>)restrictions.getValueOf(RestrictionType.TREEOP, null);
            
            // The extra slot covers the SELF row returned alongside the others. For example, SIZE
            // 10 with {SELF, CHILDREN} becomes 11, while {SELF} alone or {CHILDREN} alone stays
            // 10. The Integer.MAX_VALUE check keeps an unbounded size from wrapping to a negative
            // number.
            if (treeOpSet != null 
                && treeOpSet.contains(TreeOperatorEnum.SELF)
                && treeOpSet.size() > 1
                && rangeSize != Integer.MAX_VALUE) 
            {
                    rangeSize++;                     
            }
            
            query.setRangeSize(rangeSize);
        }
    }

    /**
     * Uses find, so a match anywhere in the name counts unless the pattern itself is anchored;
     * null is never a created level.
     */
    private static boolean isCreatedLevel(String lun) {
        if (lun == null)
            return false;
        Matcher m = TM1Constants.PC_LEVEL_NAME_PATTERN.matcher(lun);
        return m.find();
    }

    /**
     * Parses capture group 1 of the same pattern as the level number and returns -1 for null or no
     * match. getMemberRecords calls it only after isCreatedLevel succeeds, so the -1 path is not
     * reached from there.
     */
    private static int levelUniqueNameToLevelNumber(String lun) {
        if (lun == null)
            return -1;

        Matcher m = TM1Constants.PC_LEVEL_NAME_PATTERN.matcher(lun);
        if (m.find())
            return Integer.valueOf(m.group(1));

        return -1;
    }
}
