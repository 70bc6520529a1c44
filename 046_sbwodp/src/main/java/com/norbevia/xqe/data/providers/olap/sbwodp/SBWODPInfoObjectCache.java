/*
 * Caches SAP BW metadata for InfoProviders, keyed by system, provider name and upper-case
 * run-locale language. It records which kind of object each name is, and the per-InfoObject
 * details: dimension group, OLAP type, ABAP type and text table. getCubeType and
 * getDimensionDetails are the public entry points; both hold the shared LOCK while they read and
 * fill cubeMD. On a miss they run the detail BAPIs (cube, ODSO, InfoSet, InfoObject) in a fixed
 * order, and the first kind that returns component rows decides the result. Each InfoObject found
 * is enriched by a further IOBJ detail call in setInfoObjectDetails before it enters a cached map.
 * Each cache entry is either an SBWODPInfoObjectItem or the STR_NOT_FOUND marker string.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiException;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiSAPException;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiStructure;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiTable;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;

import java.util.TreeMap;

/**
 * Created only through getInstance. All reads and writes of cubeMD happen inside
 * synchronized(LOCK) blocks in getCubeType and getDimensionDetails, and the private loaders are
 * only called from inside those blocks.
 */
final public class SBWODPInfoObjectCache {
    
    /**
     * Maps each key to an SBWODPInfoObjectItem or to the STR_NOT_FOUND string, so readers must
     * check the value with instanceof before casting. TreeMap orders and finds entries with
     * SBWODPInfoObjectKey.compareTo, not with equals or hashCode. Entries are never removed here,
     * so a not-found marker stays for the life of the instance.
     */
    private TreeMap<SBWODPInfoObjectKey, Object> cubeMD = new TreeMap<SBWODPInfoObjectKey, Object>();
    /**
     * Set on the first getInstance call and returned on every call after that.
     */
    private static SBWODPInfoObjectCache theCache = null;
    /**
     * Used to build every SBWODPMetadataHandler and to register and unregister cancel listeners
     * around each BAPI call.
     */
    private SBWODPMetadataProvider provider;
    /**
     * Static and shared by both public lookups, so only one metadata lookup or load runs at a
     * time. Remote BAPI calls are made while this lock is held, so other callers wait for the
     * whole load to finish.
     */
    private static final Object LOCK = new Object();
    /**
     * Stored as the cube value when no BAPI identifies the name. Because it is not an
     * SBWODPInfoObjectItem, later lookups report the unknown type or null for it without calling
     * SAP again.
     */
    private static final String STR_NOT_FOUND = "Not Found";
    
    
    /**
     * Identifies one provider in one language on one system. The same cube name in two languages
     * gives two separate cache entries, each with its own details.
     */
    final public class SBWODPInfoObjectKey implements Comparable<SBWODPInfoObjectKey> {
        
        private String sysKey;
        private String cube;
        private String language;
        
        public SBWODPInfoObjectKey(String systemKey, String cubeName, String lang) {
            this.sysKey = systemKey;
            this.cube = cubeName;
            this.language = lang;
        }
        
        /**
         * Orders by system key, then cube name, then language; the first field that differs
         * decides. For example, ("S1","C","EN") compared with ("S1","C","DE") is positive, because
         * "EN" sorts after "DE". A null in any field throws NullPointerException here, so all
         * three values must be non-null before a key is used with cubeMD.
         */
        public int compareTo(SBWODPInfoObjectKey other) {
            int ret = this.sysKey.compareTo(other.sysKey);
            if (ret == 0) {
                ret = this.cube.compareTo(other.cube);
                if (ret == 0) {
                    ret = this.language.compareTo(other.language);
                }
            }
            return ret;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Mixes in the enclosing cache's hash, so keys built by different cache instances hash
            // differently even when their three fields match.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((cube == null) ? 0 : cube.hashCode());
            result = prime * result
                    + ((language == null) ? 0 : language.hashCode());
            result = prime * result
                    + ((sysKey == null) ? 0 : sysKey.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SBWODPInfoObjectKey other = (SBWODPInfoObjectKey) obj;
            // Keys are equal only if they belong to the same enclosing cache and their three
            // fields match; nulls are treated as equal to each other.
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (cube == null) {
                if (other.cube != null)
                    return false;
            } else if (!cube.equals(other.cube))
                return false;
            if (language == null) {
                if (other.language != null)
                    return false;
            } else if (!language.equals(other.language))
                return false;
            if (sysKey == null) {
                if (other.sysKey != null)
                    return false;
            } else if (!sysKey.equals(other.sysKey))
                return false;
            return true;
        }

        /**
         * Returns the cube name, which the loaders pass as the INFOCUBE, ODSOBJECT, INFOSET or
         * INFOOBJECT parameter.
         */
        public String getName() { return cube; }
        
        private SBWODPInfoObjectCache getOuterType() {
            return SBWODPInfoObjectCache.this;
        }
    }
    
    /**
     * Holds a provider's resolved type label and its map from InfoObject name to details.
     * getCubeType creates it with a null map, and getDimensionDetails fills the map in lazily, one
     * dimension at a time.
     */
    final public class SBWODPInfoObjectItem {
        
        private final String cubeType;
        /**
         * Null until the first dimension lookup stores a map. When a load was aborted, this is an
         * empty map, so every later dimension lookup for the provider is loaded again.
         */
        private TreeMap<String,SBWODPInfoObjDetails> ioMap = null;
        
        public SBWODPInfoObjectItem(String type, TreeMap<String,SBWODPInfoObjDetails> map) { 
            this.cubeType = type;
            ioMap = map;
        }
        
        public TreeMap<String,SBWODPInfoObjDetails> getInfoObjectMap() { return ioMap; }
        public void setInfoObjectMap(TreeMap<String,SBWODPInfoObjDetails> map) { ioMap = map; }
        public String getCubeType() { return cubeType; }
    }
    
    /**
     * Private so that instances come only from getInstance; it writes a trace message when it
     * runs.
     */
    private SBWODPInfoObjectCache(SBWODPMetadataProvider mdProvider) {
        this.provider = mdProvider;
        SBWODPLog.getLogger("Metadata").log(LogLevel.TRACE, "Initializing SBWODPInfoObjectCache");
    }
    
    /**
     * Only the provider passed on the first call is kept. Later calls return the existing instance
     * and ignore their argument.
     */
    public static SBWODPInfoObjectCache getInstance(SBWODPMetadataProvider mdProvider) {
        if (null == theCache) {
            theCache = new SBWODPInfoObjectCache(mdProvider);
        }
        return theCache;
    }
    
    /*
     * This method returns the detail object of the requested information object/cube (if found)
     * in the cubeMD table.  If the object is not found an attempt is made to load the details
     * for all objects for the cube and store them in the cache.
     */
    public SBWODPInfoObjDetails getDimensionDetails(SBWODPConnection connection, 
            String systemKey, String cubeName, String dimName, 
            ExecutionEnvironment executionEnvironment) {
        
        // Unless the provider is an InfoSet, the dimension name is reduced to its InfoObject name
        cubeName = SBWODPUtility.SBWODPNameUtils.extractCubeName(cubeName);
        // getCubeType takes LOCK itself, so it runs before this method's own synchronized block.
        // As a side effect it usually leaves an SBWODPInfoObjectItem with a null map in cubeMD.
        // For an InfoSet the dimension name is kept as given; every other type has it reduced.
        if(!this.getCubeType(connection, systemKey, cubeName, executionEnvironment).equals("Infoset")) {
            dimName = SBWODPUtility.SBWODPNameUtils.extractIObjFromNavAttrName(dimName);
        } 
        
        // Upper-cases the run-locale language, for example "en" becomes "EN", so the key matches
        // the one getCubeType built for the same request.
        String language = executionEnvironment.getRequestEnvironment().getRunLocale().getLanguage().toUpperCase();
        SBWODPInfoObjectKey srchKey = new SBWODPInfoObjectKey(systemKey, cubeName, language);
        
        // Only the full load below is skipped when the cube has already been seen. After
        // getCubeType has cached an entry, o is non-null here, so loadCubeAndDimMetadata runs only
        // if getCubeType cached nothing, which happens when its cube probe failed.
        synchronized(LOCK) {
            //check cache to see if we have already loaded this cube 
            Object o = cubeMD.get(srchKey);
            // If we do not have this cube, try and load it
            if (null == o && loadCubeAndDimMetadata(connection, srchKey, executionEnvironment)) {
                o = cubeMD.get(srchKey);
            }
            //if we have a cube object class type, retrieve data and set return value
            if (null != o && o instanceof SBWODPInfoObjectItem) {
                // If o is the STR_NOT_FOUND string, the instanceof test above fails and the method
                // returns null without contacting SAP.
                TreeMap<String,SBWODPInfoObjDetails> map = ((SBWODPInfoObjectItem)o).getInfoObjectMap();
                // An item created by getCubeType has no map yet. A fresh map is used here, and it
                // is kept only if the dimension is found below.
                if (null == map) {
                    map = new TreeMap<String, SBWODPInfoObjDetails>();
                }
                // The lookup uses the reduced dimension name, so a navigation attribute name is
                // matched by its InfoObject name, unless the provider is an InfoSet.
                SBWODPInfoObjDetails infoObjDetail = map.get(dimName);
                if (infoObjDetail == null) {
                    //dimension not found try to load into cache
                    loadDimensionMetadata(connection, srchKey, dimName, map, executionEnvironment);
                    // loadDimensionMetadata puts its results straight into map, and its return
                    // value is not used. Entries it adds before an abort remain in map, and a
                    // dimension whose OLAP type is the data packet attribute is never added.
                    infoObjDetail = map.get(dimName);
                } 
                if (infoObjDetail != null) {
                    //If we find it, update the cache and return the InfoObj Details
                    ((SBWODPInfoObjectItem)o).setInfoObjectMap(map);
                    return infoObjDetail;
                } else {
                    // A miss here is not cached, so the next request for the same dimension calls
                    // the BAPIs again.
                    String msg = "Could not find Dimension Data: " + dimName + " from Cached Cube: " + cubeName;
                    SBWODPLog.getLogger("Metadata").log(LogLevel.TRACE, msg);
                } 
            } 
        }
        //otherwise return null
        return null;
    }
    
    private static final String BAPI_EXCP_CUBE_DETAIL = "BAPI Exception while executing getCubeDetails: ";
    private static final String SBWODP_EXCP_CUBE_DETAIL = "Exception while executing getCubeDetails: ";
    private static final String LOGON_EXCP_CUBE_DETAIL = "Logon Failure while executing getCubeDetails: ";
    private static final String BAPI_EXCP_ODSO_DETAIL = "BAPI Exception while executing getODSObjectDetails: ";
    private static final String SBWODP_EXCP_ODSO_DETAIL = "Exception while executing getODSObjectDetails: ";
    private static final String LOGON_EXCP_ODSO_DETAIL = "Logon Failure while executing getODSObjectDetails: ";
    private static final String BAPI_EXCP_ISET_DETAIL ="BAPI Exception while executing getInfoSetDetails: ";
    private static final String SBWODP_EXCP_ISET_DETAIL =  "Exception while executing getInfoSetDetails: ";
    private static final String LOGON_EXCP_ISET_DETAIL = "Logon Failure while executing getInfoSetDetails: ";
    /**
     * OLAP type value that setInfoObjectDetails accepts without calling the IOBJ BAPI and without
     * adding the object to the map.
     */
    public static final String DATA_PACKET_ATTRIBUTE = "DPA";
    private static final String BAPI_EXCP_IOBJ_DETAIL = "BAPI Exception while executing getIOBJDetails: ";
    private static final String SBWODP_EXCP_IOBJ_DETAIL =  "Exception while executing getIOBJDetails: ";
    private static final String LOGON_EXCP_IOBJ_DETAIL = "Logon Failure while executing getIOBJDetails: ";
    /**
     * Table name returned by BAPI_IOBJ_GETDETAIL; ATTRINM below is the column read from each row
     * as an attribute name.
     */
    public static final String ATTRIBUTES = "ATTRIBUTES";
    public static final String ATTRINM = "ATTRINM";
    
    /*
     * This method returns the cube type for the requested information object/cube.
     * If the object is not found in the cubeMD cache, a get detail is performed for the object
     * against all possible objects (cube, odso, infoset and iobj) and the cube type is 
     * determined.  This cube type is set in the cache and cube type is returned
     */
    public String getCubeType(SBWODPConnection connection, String systemKey, 
            String cubeName, 
            ExecutionEnvironment executionEnvironment
            ) {
        
        // Builds the key the same way as getDimensionDetails, so both methods read and write the
        // same cube entry.
        String language = executionEnvironment.getRequestEnvironment().getRunLocale().getLanguage().toUpperCase();
        SBWODPInfoObjectKey srchKey = new SBWODPInfoObjectKey(systemKey, cubeName, language);
        
        // Finding and caching happen under one lock, so two threads cannot both probe an empty
        // entry and overwrite each other.
        synchronized(LOCK) {
            //check cache to see if we have already loaded this cube 
            Object o = cubeMD.get(srchKey);
            // If we do not have this cube, try and load it
            if (null == o) {
                // Makes up to four remote calls while LOCK is held. It returns null only when the
                // cube probe fails; every other outcome is a type label string.
                String type = loadCubeType(connection, srchKey, executionEnvironment);
                // A null type comes from a failed cube probe and is not cached, so it is tried
                // again later. An unknown type is cached as not found and never retried.
                if (type == null) {
                    return "Unknown Cube Type";
                } else if (type.equals("Unknown Cube Type")) {
                    cubeMD.put(srchKey, STR_NOT_FOUND); //item not found
                } else {
                    // Caches the type with no InfoObject map. getDimensionDetails adds the map
                    // later, one dimension at a time, instead of running the full load.
                    cubeMD.put(srchKey, new SBWODPInfoObjectItem(type, null));
                }
                return type;
            } else if (o instanceof SBWODPInfoObjectItem) {
                // A cached item answers without a remote call, whichever loader created it.
                return ((SBWODPInfoObjectItem)o).getCubeType();
            } else {
                // Only the STR_NOT_FOUND marker reaches this branch.
                return "Unknown Cube Type"; //"Not found"
            }
        }
    }
    
    /*
     * This method performs the detail BAPIs (cube, odso, infoset, iobj) against the information
     * object and determines the object type from the first one that returns components.
     * A failure in the cube probe yields null; any other failure yields the unknown cube type.
     */
    private String loadCubeType(SBWODPConnection connection, SBWODPInfoObjectKey srchKey, ExecutionEnvironment executionEnvironment){
        
        // fnh is reassigned for each of the four probes. Each probe's finally block releases it
        // and unregisters its cancel listener before the next probe starts.
        SBWODPMetadataHandler fnh = null; 
        JBapiTable infoObj = null, odso = null, fObj = null, attrib = null;
        JBapiStructure details = null;
        
        try {
            //checking basic / aggregate / remote / multi-provider / virtual cube
            {
                // The cube probe comes first. An INFOCUBE with any INFOOBJECTS rows settles the
                // type without any further calls.
                fnh = new SBWODPMetadataHandler(provider, connection, "BAPI_CUBE_GETDETAIL");
                provider.addCancelListener(fnh, executionEnvironment);
                
                fnh.setImportParameter("INFOCUBE", srchKey.getName());
                fnh.setImportParameter("OBJVERS", "A");
                
                // Only the row count of the component table is used to decide whether the object
                // exists as this kind.
                fnh.executeFunctionNoCheck();
                
                infoObj = fnh.getTable("INFOOBJECTS"); //component table
                
                // An empty INFOOBJECTS table means the name is not a cube, so the finally block
                // runs and control moves on to the ODSO probe.
                if (infoObj.getNumRows()>0) {
                    details = fnh.getExportStructure("DETAILS");
                    String sapType = details.getString("CUBETYPE");
                    // Maps the one-letter CUBETYPE code to a label. For example, "M" gives
                    // "Multi-Provider", and any letter other than A, B, R, M or V gives the
                    // unknown type.
                    if (sapType.equals("A"))
                        return "Aggregate Cube"; //aggregate cube
                    else if (sapType.equals("B"))
                        return "Basic Cube"; //basic cube
                    else if (sapType.equals("R"))
                        return "Remote Cube"; //remote cube
                    else if (sapType.equals("M"))
                        return "Multi-Provider"; //multiprovider cube
                    else if (sapType.equals("V"))
                        return "Virtual Cube"; //virtual cube
                    else
                        return "Unknown Cube Type"; //unknown cube
                }
            }
        } catch(JBapiSAPException be) {
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_CUBE_DETAIL, be);
            // Any exception ends the whole probe. The later object kinds are not tried, and the
            // caller does not cache the name, so it is tried again later.
            return null;
        } catch(JBapiException be){
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_CUBE_DETAIL, be);
            return null;
        } catch(SBWODPException e){
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, SBWODP_EXCP_CUBE_DETAIL, e);
            return null;
        } catch (LogonFailureException lfe) {
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, LOGON_EXCP_CUBE_DETAIL, lfe);
            return null;
        } finally {
            // Runs on every path out of the cube probe, whether it returns a label, returns null
            // after an exception or falls through, so the handler and tables are freed before the
            // next probe.
            if(details != null) {
                details.release();
            }
            if(infoObj != null) {
                infoObj.release();
            }
            if(fnh != null){
                provider.removeCancelListener(fnh, executionEnvironment);
                fnh.release();
            }
        }
        
        // Reached only when the cube probe returned no component rows.
        try {
            //checking odso-object 
            {
                fnh = new SBWODPMetadataHandler(provider, connection, "BAPI_ODSO_GETDETAIL");
                provider.addCancelListener(fnh, executionEnvironment);
                
                fnh.setImportParameter("ODSOBJECT", srchKey.getName());
                fnh.setImportParameter("OBJVERS", "A");
                
                fnh.executeFunctionNoCheck();
                odso = fnh.getTable("INFOOBJECTS"); //component table
                // Any INFOOBJECTS row marks the name as an ODSO, and the InfoSet and InfoObject
                // probes are skipped.
                if (odso.getNumRows()>0) {
                    return "Operational Data Store Item";
                }
            }
        } catch(JBapiSAPException be) {
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_ODSO_DETAIL, be);
            // From this probe on, a failure returns the unknown type instead of null, so
            // getCubeType caches STR_NOT_FOUND and does not retry.
            return "Unknown Cube Type";
        } catch(JBapiException be){
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_ODSO_DETAIL, be);
            return "Unknown Cube Type";
        } catch(SBWODPException e){
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, SBWODP_EXCP_ODSO_DETAIL, e);
            return "Unknown Cube Type";
        } catch (LogonFailureException lfe) {
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, LOGON_EXCP_ODSO_DETAIL, lfe);
            return "Unknown Cube Type";
        } finally {
            if(odso != null) {
                odso.release();
            }
            if(fnh != null){
                provider.removeCancelListener(fnh, executionEnvironment);
                fnh.release();
            }
        }
        
        // Reached only when neither the cube nor the ODSO probe returned rows.
        try {
            //checking infoSet
            {
                fnh = new SBWODPMetadataHandler(provider, connection, "BAPI_ISET_GETDETAIL");
                provider.addCancelListener(fnh, executionEnvironment);
                
                fnh.setImportParameter("INFOSET", srchKey.getName());
                fnh.setImportParameter("OBJVERS", "A");
                
                fnh.executeFunctionNoCheck();
                // The InfoSet BAPI returns its components in FIELDOBJECTS rather than INFOOBJECTS.
                fObj = fnh.getTable("FIELDOBJECTS"); //component table
                if (fObj.getNumRows()>0) {
                    return "Infoset";
                }
            }
        } catch(JBapiSAPException be) {
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_ISET_DETAIL, be);
            return "Unknown Cube Type";
        } catch(JBapiException be){
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_ISET_DETAIL, be);
            return "Unknown Cube Type";
        } catch(SBWODPException e){
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, SBWODP_EXCP_ISET_DETAIL, e);
            return "Unknown Cube Type";
        } catch (LogonFailureException lfe) {
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, LOGON_EXCP_ISET_DETAIL, lfe);
            return "Unknown Cube Type";
        } finally {
            if(fObj != null) {
                fObj.release();
            }
            if(fnh != null){
                provider.removeCancelListener(fnh, executionEnvironment);
                fnh.release();
            }
        }
        
        // Last probe; unlike the others, it passes the version as "VERSION" and checks the
        // ATTRIBUTES table.
        try {
            //checking info-object
            {
                fnh = new SBWODPMetadataHandler(provider, connection, "BAPI_IOBJ_GETDETAIL");
                provider.addCancelListener(fnh, executionEnvironment);
                
                fnh.setImportParameter("INFOOBJECT", srchKey.getName());
                fnh.setImportParameter("VERSION", "A");
                
                fnh.executeFunctionNoCheck();
                attrib = fnh.getTable(ATTRIBUTES); //component table
                if (attrib.getNumRows()>0) {
                    return "Infoobject";
                }
                else {
                    // A name that none of the four probes recognises ends here. getCubeType then
                    // caches STR_NOT_FOUND for it.
                    return "Unknown Cube Type"; //unknown type
                }
            }
        } catch(JBapiSAPException be) {
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_IOBJ_DETAIL, be);
            return "Unknown Cube Type";
        } catch(JBapiException be){
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_IOBJ_DETAIL, be);
            return "Unknown Cube Type";
        } catch(SBWODPException e){
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, SBWODP_EXCP_IOBJ_DETAIL, e);
            return "Unknown Cube Type";
        } catch (LogonFailureException lfe) {
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, LOGON_EXCP_IOBJ_DETAIL, lfe);
            return "Unknown Cube Type";
        } finally {
            if(attrib != null) {
                attrib.release();
            }
            if(fnh != null){
                provider.removeCancelListener(fnh, executionEnvironment);
                fnh.release();
            }
        }
    }
    
    /*
     * This method first attempts to load a cube from the cube detail BAPI call.  If it can load the cube, it
     * then loads, through the returned information object details, the dimensions that each info object
     * is a member of and the information objects themselves.  This metadata is then cached.
     * If this cube is not found in the cube list, then the odso objects list is checked.  If the object
     * is not found there, the infoset object list is then checked.  And finally, if not found the information
     * object list is then checked.  If the object cannot be found, then a "Not Found" string is placed in the cube
     * cache.  If it is found in one of the lists, then the cache is populated with the found objects
     * for that list.
     */
    private boolean loadCubeAndDimMetadata(SBWODPConnection connection, SBWODPInfoObjectKey srchKey, ExecutionEnvironment executionEnvironment) {

        // Replaced with a new object for each component row, so each map entry is its own details
        // object.
        SBWODPInfoObjDetails data = null;
        SBWODPMetadataHandler fnh = null; 
        JBapiTable
                infoObj = null, //component table
                dio = null, //component table
                dims = null, //component table
                odso = null, //component table
                iobj = null, //component table
                fObj = null, //component table
                tObj = null; //component table
        
        JBapiStructure details = null; //metadata structure
        // Stays at the unknown type if the cube's CUBETYPE letter is not one of the five mapped
        // codes.
        String cubeType = "Unknown Cube Type";
        // A single map is shared by all four stages and is stored in the item of whichever stage
        // succeeds.
        TreeMap<String,SBWODPInfoObjDetails> map = new TreeMap<String, SBWODPInfoObjDetails>();
        // found means the current stage saw at least one component row; abort means one
        // setInfoObjectDetails call failed. Each stage that sets abort also returns, so abort
        // never carries over into a later stage.
        boolean found = false, abort = false;
        
        if (SBWODPLog.isOn("Metadata", LogLevel.TRACE))
            SBWODPLog.getLogger("Metadata").log(LogLevel.TRACE, "Loading cube and dimension metadata");
        
        // The cube stage joins three tables from one BAPI_CUBE_GETDETAIL call: INFOOBJECTS gives
        // the names, DIMENSIONINFOOBJECTS links each name to a dimension, and DIMENSIONS gives the
        // dimension text and OLAP type.
        try {
            //try the cube first
            {
                fnh = new SBWODPMetadataHandler(provider, connection, "BAPI_CUBE_GETDETAIL");
                provider.addCancelListener(fnh, executionEnvironment);
                
                fnh.setImportParameter("INFOCUBE", srchKey.getName());
                fnh.setImportParameter("OBJVERS", "A");
                
                fnh.executeFunctionNoCheck();
                
                //getting component tables for the cube details
                infoObj = fnh.getTable("INFOOBJECTS"); //component table
                dio = fnh.getTable("DIMENSIONINFOOBJECTS"); //component table
                dims = fnh.getTable("DIMENSIONS"); //component table
                
                {
                    // Each INFOOBJECTS row becomes one details object. A failed detail call stops
                    // the loop, and the rows after it are not processed.
                    int rowCount = infoObj.getNumRows();
                
                    for (int ioIdx=0; ioIdx < rowCount; ioIdx++) {
                        
			//resetting local variables for new row
                        String ioName = "";
                        String dimName = "";
                        String dimText = "";

                        data = new SBWODPInfoObjDetails();

                        infoObj.setRow(ioIdx);
                        // Column 3 holds the InfoObject name. It is read without the extra flag
                        // that the text read from DIMENSIONS column 3 uses below.
                        ioName = infoObj.getString(3, false);
                        
                        // When column 5 is "X", the name is reduced with
                        // extractIObjFromNavAttrName before matching. This is the same reduction
                        // getDimensionDetails applies to the requested dimension name.
                        if (infoObj.getString(5, false).equals("X")) {
                            ioName = SBWODPUtility.SBWODPNameUtils.extractIObjFromNavAttrName(ioName);
                        }

                        //start second linear search, grabbing the dimension object for the information object
                        int rowCount2 = dio.getNumRows();
                        // Linear scan for the first DIMENSIONINFOOBJECTS row whose column 4 equals
                        // the name, either directly or after reduction. If no row matches, dimName
                        // stays empty.
                        for (int dioIdx=0; dioIdx<rowCount2; dioIdx++) {
                        
                            dio.setRow(dioIdx);
                            String dioName = dio.getString(4, false);
                            //try and see if one of the names match, if so grab dimension name and save
                            if (ioName.equals(dioName) || 
                                    ioName.equals(SBWODPUtility.SBWODPNameUtils.extractIObjFromNavAttrName(dioName))) {
                                // Column 2 of the matching row is the dimension name, which is
                                // then looked up in DIMENSIONS.
                                dimName = dio.getString(2, false);
                                break;
                            } 
                        }

                        // The map key is the reduced name, so a later lookup by the reduced
                        // dimension name finds this entry.
                        data.setName(ioName);

                        //start third linear search, grabbing the dimension information for the dimension name
                        if (! dimName.equals("")) {

                            // Finds the first DIMENSIONS row whose column 2 equals dimName. When
                            // none matches, the description stays empty and the OLAP type is left
                            // unset, so setInfoObjectDetails fills it from the IOBJ TYPE field.
                            rowCount2 = dims.getNumRows();
                            for (int dIdx=0; dIdx<rowCount2; dIdx++) {
                            
                                dims.setRow(dIdx);
                                if (dimName.equals(dims.getString(2, false))) {
                                    dimText = dims.getString(3);
                                    data.setOlapType( dims.getString(4, false) );
                                    break;
                                }
                            }
                        }
                        // Set even when empty, so an InfoObject with no dimension row gets an
                        // empty group and an empty description.
                        data.setDimGroup(dimName);
                        data.setDimGroupDescription(dimText);
                        
                        // Set before the detail call, so a cube whose very first detail call fails
                        // still counts as found and is cached with an empty map.
                        found = true;
                        // On success, setInfoObjectDetails adds data to the map under its name.
                        // Rows that reduce to the same name overwrite the earlier entry.
                        if (! setInfoObjectDetails(map, data, connection, executionEnvironment)) {
                            abort = true;
                            break;
                        }
		    }
                }
                
                SBWODPInfoObjectItem item = null;
                // A cube with no INFOOBJECTS rows leaves found false, and the loader moves on to
                // the ODSO stage.
                if (found) {
                    // The DETAILS export structure is read only after the loop, and only when the
                    // cube had rows. It is released in the finally block below.
                    details = fnh.getExportStructure("DETAILS");
                    String sapType = details.getString("CUBETYPE");
                    if (sapType.equals("A"))
                        cubeType = "Aggregate Cube"; //aggregate cube
                    else if (sapType.equals("B"))
                        cubeType = "Basic Cube"; //basic cube
                    else if (sapType.equals("R"))
                        cubeType = "Remote Cube"; //remote cube
                    else if (sapType.equals("M"))
                        cubeType = "Multi-Provider"; //multiprovider cube
                    else if (sapType.equals("V"))
                        cubeType = "Virtual Cube"; //virtual cube

                    // On abort, the item is cached with an empty map instead of the partial one,
                    // so getDimensionDetails loads each dimension again on demand.
                    if (abort) {
                        item = new SBWODPInfoObjectItem(cubeType, new TreeMap<String,SBWODPInfoObjDetails>());
                    } else {
                        item = new SBWODPInfoObjectItem(cubeType,map);
                    }
                    // Written while the caller still holds LOCK. The true result tells
                    // getDimensionDetails to read the new entry back.
                    this.cubeMD.put(srchKey,item);
                    return true;
                }
            }
        } catch(JBapiSAPException be) {
            // Cube-stage failures are only logged. Control continues to the ODSO stage, just as it
            // does for an empty cube table.
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_CUBE_DETAIL, be);
        } catch(JBapiException be){
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_CUBE_DETAIL, be);
        } catch(SBWODPException e){
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, SBWODP_EXCP_CUBE_DETAIL, e);
        } catch (LogonFailureException lfe) {
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, LOGON_EXCP_CUBE_DETAIL, lfe);
        } finally {
            // Releases the three tables, the DETAILS structure and the handler, then unregisters
            // the cancel listener. This happens even when the stage returned true.
            if(infoObj != null) {
                infoObj.release();
            }
            if(dio != null) {
                dio.release();
            }
            if(dims != null) {
                dims.release();
            }
            if(details != null) {
                details.release();
            }
            if(fnh != null) {
                provider.removeCancelListener(fnh, executionEnvironment);
                fnh.release();
            }
        }
        
        // Reached when the cube stage found nothing or threw. The ODSO has only a flat INFOOBJECTS
        // list, so its entries carry a name but no dimension group.
        try {
            //try the ODSO object
            found = false;
            {
                fnh = new SBWODPMetadataHandler(provider, connection, "BAPI_ODSO_GETDETAIL");
                provider.addCancelListener(fnh, executionEnvironment);

                fnh.setImportParameter("ODSOBJECT", srchKey.getName());
                fnh.setImportParameter("OBJVERS", "A");

                fnh.executeFunctionNoCheck();

                //getting component table
                odso = fnh.getTable("INFOOBJECTS"); //component table

                // Every ODSO row is sent through setInfoObjectDetails. A failure stops the loop
                // and leads to an empty cached map.
                int rowCount = odso.getNumRows();
                for(int odsIdx=0; odsIdx<rowCount; odsIdx++) {

                    odso.setRow(odsIdx);

                    data = new SBWODPInfoObjDetails();
                    // Columns are read by name here, not by position as in the cube stage.
                    data.setName( odso.getString("INFOOBJECT", false) );
                    
                    found = true;
                    if (! setInfoObjectDetails(map, data, connection, executionEnvironment)) {
                        abort = true;
                        break;
                    }
                }
                
                // The type label matches the one loadCubeType returns for an ODSO, so both loaders
                // report the same type for the same object.
                if (found) {
                    SBWODPInfoObjectItem item = null;
                    if (abort) {
                        item = new SBWODPInfoObjectItem("Operational Data Store Item", new TreeMap<String,SBWODPInfoObjDetails>());
                    } else {
                        item = new SBWODPInfoObjectItem("Operational Data Store Item", map);
                    }
                    this.cubeMD.put(srchKey,item);
                    return true;
                }
            }
        } catch(JBapiSAPException be) {
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_ODSO_DETAIL, be);
        } catch(JBapiException be){
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_ODSO_DETAIL, be);
        } catch(SBWODPException e){
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, SBWODP_EXCP_ODSO_DETAIL, e);
        } catch (LogonFailureException lfe) {
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, LOGON_EXCP_ODSO_DETAIL, lfe);
        } finally {
            if(odso != null) {
                odso.release();
            }
            if(fnh != null) {
                provider.removeCancelListener(fnh, executionEnvironment);
                fnh.release();
            }
        }
        
        
        // Tried only when both the cube and ODSO stages found nothing or threw.
        try {
            //try the INFOSET object
            found = false;
            {
                fnh = new SBWODPMetadataHandler(provider, connection, "BAPI_ISET_GETDETAIL");
                provider.addCancelListener(fnh, executionEnvironment);

                fnh.setImportParameter("INFOSET", srchKey.getName());
                fnh.setImportParameter("OBJVERS", "A");

                fnh.executeFunctionNoCheck();
                //getting component table
                fObj = fnh.getTable("FIELDOBJECTS"); //component table
                tObj = fnh.getTable("TABLEOBJECTS"); //component table

                // Each field row carries a table alias, which is matched against TABLEOBJECTS to
                // find its description.
                String talias="";
                
                int rowCount = fObj.getNumRows();

                for(int fIdx=0; fIdx<rowCount; fIdx++) {

                    fObj.setRow(fIdx);

                    data = new SBWODPInfoObjDetails();
                    // Uses the INTIOBJNM column as the InfoObject name and map key.
                    data.setName( fObj.getString("INTIOBJNM", false) );

                    //second linear search, grabbing the table alias for the text field information
                    talias = fObj.getString("TALIAS", false);
                    
                    // Scans every TABLEOBJECTS row for each field row, so the work grows with the
                    // product of the two table sizes.
                    int rowCount2 = tObj.getNumRows();
                    for (int tIdx=0; tIdx<rowCount2; tIdx++) {
                        
                        tObj.setRow(tIdx);
                        // The loop does not stop at the first match, so when several rows share
                        // the alias, the TEXTLONG of the last one becomes the dimension group.
                        if (talias.equals(tObj.getString("TALIAS", false))) {
                            data.setDimGroup(tObj.getString("TEXTLONG"));
                        }
                    }

                    // As in the cube stage, found is set before the detail call, so an abort on
                    // the first field still caches an Infoset item with an empty map.
                    found = true;
                    if (! setInfoObjectDetails(map, data, connection, executionEnvironment)) {
                        abort = true;
                        break;
                    }
                }
                
                if (found) {
                    SBWODPInfoObjectItem item = null;
                    if (abort) {
                        item = new SBWODPInfoObjectItem("Infoset", new TreeMap<String,SBWODPInfoObjDetails>());
                    } else {
                        item = new SBWODPInfoObjectItem("Infoset", map);
                    }
                    this.cubeMD.put(srchKey,item);
                    return true;
                }
            }
        } catch(JBapiSAPException be) {
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_ISET_DETAIL, be);
        } catch(JBapiException be){
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_ISET_DETAIL, be);
        } catch(SBWODPException e){
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, SBWODP_EXCP_ISET_DETAIL, e);
        } catch (LogonFailureException lfe) {
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, LOGON_EXCP_ISET_DETAIL, lfe);
        } finally {
            if(fObj != null) {
                fObj.release();
            }
            if(tObj != null) {
                tObj.release();
            }
            if(fnh != null) {
                provider.removeCancelListener(fnh, executionEnvironment);
                fnh.release();
            }
        }
        
        // Last stage. Its failures, and an empty ATTRIBUTES table, both cache STR_NOT_FOUND, so
        // the name is not looked up again.
        try {
            //try the IOBJ object
            found = false;
            {
                fnh = new SBWODPMetadataHandler(provider, connection, "BAPI_IOBJ_GETDETAIL");
                provider.addCancelListener(fnh, executionEnvironment);

                fnh.setImportParameter("INFOOBJECT", srchKey.getName());
                // The IOBJ BAPI takes its version under "VERSION" rather than "OBJVERS".
                fnh.setImportParameter("VERSION", "A");

                fnh.executeFunctionNoCheck();
                //getting component table
                iobj = fnh.getTable(ATTRIBUTES); //component table

                int rowCount = iobj.getNumRows();

                for(int iobjIdx=0; iobjIdx<rowCount; iobjIdx++) {

                    iobj.setRow(iobjIdx);

                    data = new SBWODPInfoObjDetails();
                    data.setName( iobj.getString(ATTRINM, false) );

                    found = true;
                    if (! setInfoObjectDetails(map, data, connection, executionEnvironment)) {
                        abort = true;
                        break;
                    }
                    // Runs only after a successful detail call, which has already put data under
                    // the same name, so the map contents stay the same.
                    map.put(data.getName(),data);
                }
                
                if (found) {
                    SBWODPInfoObjectItem item = null;
                    if (abort) {
                        item = new SBWODPInfoObjectItem("Unknown Cube Type", new TreeMap<String,SBWODPInfoObjDetails>());
                    } else {
                        // An InfoObject found here is cached with the unknown cube type label.
                        // getCubeType returns that label for it from then on.
                        item = new SBWODPInfoObjectItem("Unknown Cube Type", map);
                    }
                    this.cubeMD.put(srchKey,item);
                    return true;
                }
                // None of the four stages returned rows. The marker makes later getCubeType calls
                // return the unknown type and getDimensionDetails return null, with no further
                // remote calls.
                this.cubeMD.put(srchKey, STR_NOT_FOUND); // object does not exist
                return false;
            }
        } catch(JBapiSAPException be) {
            found = false;
            // Unlike the earlier stages, a failure here is cached as not found. The key is never
            // retried, even if the failure was a logon problem.
            this.cubeMD.put(srchKey, STR_NOT_FOUND); // object does not exist
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_IOBJ_DETAIL, be);
            return false;
        } catch(JBapiException be){
            found = false;
            this.cubeMD.put(srchKey, STR_NOT_FOUND); // object does not exist
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_IOBJ_DETAIL, be);
            return false;
        } catch(SBWODPException e){
            found = false;
            this.cubeMD.put(srchKey, STR_NOT_FOUND); // object does not exist
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, SBWODP_EXCP_IOBJ_DETAIL, e);
            return false;
        } catch (LogonFailureException lfe) {
            found = false;
            this.cubeMD.put(srchKey, STR_NOT_FOUND); // object does not exist
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, LOGON_EXCP_IOBJ_DETAIL, lfe);
            return false;
        } finally {
            // Still runs after the returns in the try and catch blocks, so the last handler is
            // always unregistered and released.
            if(iobj != null) {
                iobj.release();
            }
            if(fnh != null) {
                provider.removeCancelListener(fnh, executionEnvironment);
                fnh.release();
            }
        }
    }
    
    /*
     * This method loads the details of a single information object (objName) into the given map.
     * For a cube only the matching information object is loaded; otherwise the odso, infoset and
     * iobj lists are tried in turn and all of their objects are added.  Returns the map if found,
     * an empty map if loading was aborted, or null if nothing was found.
     */
    private TreeMap<String,SBWODPInfoObjDetails> loadDimensionMetadata(SBWODPConnection connection, 
            SBWODPInfoObjectKey srchKey, 
            String objName, 
            TreeMap<String,SBWODPInfoObjDetails> map, 
            ExecutionEnvironment executionEnvironment) {
        
        // Shares its stage order with loadCubeAndDimMetadata, but the cube stage loads only the
        // requested InfoObject. The other stages load every component they list into the caller's
        // map.
        SBWODPInfoObjDetails data = null;
        SBWODPMetadataHandler fnh = null; 
        JBapiTable
                infoObj = null, //component table
                dio = null, //component table
                dims = null, //component table
                odso = null, //component table
                iobj = null, //component table
                fObj = null, //component table
                tObj = null; //component table
        
        if (SBWODPLog.isOn("Metadata", LogLevel.TRACE))
            SBWODPLog.getLogger("Metadata").log(LogLevel.TRACE, "Loading dimension metadata");
        // found means at least one detail call succeeded, and abort means one failed. Either flag
        // stops the later stages from running.
        boolean found = false, abort = false;
        try {
            //try the cube first
            {
                // Runs the full cube BAPI again and skips every INFOOBJECTS row whose reduced name
                // differs from objName.
                fnh = new SBWODPMetadataHandler(provider, connection, "BAPI_CUBE_GETDETAIL");
                provider.addCancelListener(fnh, executionEnvironment);
                
                fnh.setImportParameter("INFOCUBE", srchKey.getName());
                fnh.setImportParameter("OBJVERS", "A");
                
                fnh.executeFunctionNoCheck();
                
                //getting component tables for the cube details
                infoObj = fnh.getTable("INFOOBJECTS"); //component table
                dio = fnh.getTable("DIMENSIONINFOOBJECTS"); //component table
                dims = fnh.getTable("DIMENSIONS"); //component table
                
                int rowCount = infoObj.getNumRows();
                
                for (int ioIdx=0; ioIdx < rowCount; ioIdx++) {
                    
                        //resetting local variables for new row
                        String ioName = "";
                        String dimName = "";
                        String dimText = "";

                        data = new SBWODPInfoObjDetails();

                        infoObj.setRow(ioIdx);
                        ioName = infoObj.getString(3, false);
                        
                        if (infoObj.getString(5, false).equals("X")) {
                            ioName = SBWODPUtility.SBWODPNameUtils.extractIObjFromNavAttrName(ioName);
                        }
                        
                        if (!ioName.equals(objName)) {
                            continue;
                        }

                        //start second linear search, grabbing the dimension object for the information object
                        int rowCount2 = dio.getNumRows();
                        // Same dimension lookup as in the full load: the first
                        // DIMENSIONINFOOBJECTS row whose column 4 matches, directly or after
                        // reduction, gives the dimension name.
                        for (int dioIdx=0; dioIdx<rowCount2; dioIdx++) {
                        
                            dio.setRow(dioIdx);
                            String dioName = dio.getString(4, false);
                            //try and see if one of the names match, if so grab dimension name and save
                            if (ioName.equals(dioName) || 
                                    ioName.equals(SBWODPUtility.SBWODPNameUtils.extractIObjFromNavAttrName(dioName))) {
                                dimName = dio.getString(2, false);
                                break;
                            } 
                        }

                        data.setName(ioName);

                        //start third linear search, grabbing the dimension information for the dimension name
                        if (! dimName.equals("")) {

                            rowCount2 = dims.getNumRows();
                            for (int dIdx=0; dIdx<rowCount2; dIdx++) {
                            
                                dims.setRow(dIdx);
                                if (dimName.equals(dims.getString(2, false))) {
                                    dimText = dims.getString(3);
                                    data.setOlapType( dims.getString(4, false) );
                                    break;
                                }
                            }
                        }
                        data.setDimGroup(dimName);
                        data.setDimGroupDescription(dimText);
                        
                        // Stops after the first matching row whether the detail call succeeds or
                        // fails. Only a success sets found; a failure sets abort and ends the
                        // whole load.
                        if (setInfoObjectDetails(map, data, connection, executionEnvironment)) {
                            found = true;
                            break;
                        } else {
                            abort = true;
                            break;
                        }
                }
            }
        } catch(JBapiSAPException se) {
            // A failure leaves found false and abort unchanged, so the ODSO stage still runs
            // afterwards.
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, SBWODP_EXCP_CUBE_DETAIL, se);
            found = false;
        } catch(JBapiException be){
            found = false;
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_CUBE_DETAIL, be);
        } catch(SBWODPException e){
            found = false;
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, SBWODP_EXCP_CUBE_DETAIL, e);
        } catch (LogonFailureException lfe) {
            found = false;
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, LOGON_EXCP_CUBE_DETAIL, lfe);
        } finally {
            if(infoObj != null) {
                infoObj.release();
            }
            if(dio != null) {
                dio.release();
            }
            if(dims != null) {
                dims.release();
            }
            if(fnh != null) {
                provider.removeCancelListener(fnh, executionEnvironment);
                fnh.release();
            }
        }
        
        //not found as a cube load so try the odso objects
        if (!found && !abort) {
            // Runs only when the cube had no row for objName and nothing aborted. It then loads
            // every ODSO component, not just objName.
            try {
                //try the ODSO object
                {
                    fnh = new SBWODPMetadataHandler(provider, connection, "BAPI_ODSO_GETDETAIL");
                    provider.addCancelListener(fnh, executionEnvironment);

                    fnh.setImportParameter("ODSOBJECT", srchKey.getName());
                    fnh.setImportParameter("OBJVERS", "A");

                    fnh.executeFunctionNoCheck();

                    //getting component table
                    odso = fnh.getTable("INFOOBJECTS"); //component table

                    int rowCount = odso.getNumRows();
                    for(int odsIdx=0; odsIdx<rowCount; odsIdx++) {

                        odso.setRow(odsIdx);

                        data = new SBWODPInfoObjDetails();
                        // Each row's INFOOBJECT column becomes a details object with no dimension
                        // group or description.
                        data.setName( odso.getString("INFOOBJECT", false) );
                        
                        // found becomes true as soon as one row succeeds. A later failure sets
                        // abort as well, and abort takes precedence when the result is chosen.
                        if (setInfoObjectDetails(map, data, connection, executionEnvironment)) {
                            found = true;
                        } else  {
                            abort = true;
                            break;
                        }
                    }
                }
            } catch(JBapiSAPException se) {
                // An exception in the middle of the loop resets found to false. Entries already
                // added stay in the map, and the InfoSet stage is tried next.
                SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, SBWODP_EXCP_ODSO_DETAIL, se);
                found = false;
            } catch(JBapiException be){
                found = false;
                SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_ODSO_DETAIL, be);
            } catch(SBWODPException e){
                found = false;
                SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, SBWODP_EXCP_ODSO_DETAIL, e);
            } catch (LogonFailureException lfe) {
                found = false;
                SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, LOGON_EXCP_ODSO_DETAIL, lfe);
            } finally {
                if(odso != null) {
                    odso.release();
                }
                if(fnh != null) {
                    provider.removeCancelListener(fnh, executionEnvironment);
                    fnh.release();
                }
            }
        }
        
        //not found as a cube or odso object; try the infoset
        if (!found && !abort) {
            // Same field and alias matching as the InfoSet stage of the full load. Entries get
            // their dimension group from the last TABLEOBJECTS row with the same alias.
            try {
                //try the INFOSET object
                {
                    fnh = new SBWODPMetadataHandler(provider, connection, "BAPI_ISET_GETDETAIL");
                    provider.addCancelListener(fnh, executionEnvironment);

                    fnh.setImportParameter("INFOSET", srchKey.getName());
                    fnh.setImportParameter("OBJVERS", "A");

                    fnh.executeFunctionNoCheck();
                    //getting component table
                    fObj = fnh.getTable("FIELDOBJECTS"); //component table
                    tObj = fnh.getTable("TABLEOBJECTS"); //component table

                    String talias="";

                    int rowCount = fObj.getNumRows();

                    for(int fIdx=0; fIdx<rowCount; fIdx++) {

                        fObj.setRow(fIdx);

                        data = new SBWODPInfoObjDetails();
                        data.setName( fObj.getString("INTIOBJNM", false) );

                        //second linear search, grabbing the table alias for the text field information
                        talias = fObj.getString("TALIAS", false);

                        int rowCount2 = tObj.getNumRows();
                        for (int tIdx=0; tIdx<rowCount2; tIdx++) {

                            tObj.setRow(tIdx);
                            if (talias.equals(tObj.getString("TALIAS", false))) {
                                data.setDimGroup(tObj.getString("TEXTLONG"));
                            }
                        }
                        // Every field in the InfoSet is added, so one lookup fills the map for all
                        // of its fields.
                        if (setInfoObjectDetails(map, data, connection, executionEnvironment)) {
                            found = true;
                        } else  {
                            abort = true;
                            break;
                        }
                    }
                }
            } catch(JBapiSAPException se) {
                SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, SBWODP_EXCP_ISET_DETAIL, se);
                found = false;
            } catch(JBapiException be){
                found = false;
                SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_ISET_DETAIL, be);
            } catch(SBWODPException e){
                found = false;
                SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, SBWODP_EXCP_ISET_DETAIL, e);
            } catch (LogonFailureException lfe) {
                found = false;
                SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, LOGON_EXCP_ISET_DETAIL, lfe);
            } finally {
                if(fObj != null) {
                    fObj.release();
                }
                if(tObj != null) {
                    tObj.release();
                }
                if(fnh != null) {
                    provider.removeCancelListener(fnh, executionEnvironment);
                    fnh.release();
                }
            }
        }
        
        //not found as cube, odso, or InfoSet so try IOBJ
        if (!found && !abort) {
            // Last stage. Unlike the full load, a failure here caches nothing, so the next lookup
            // of the dimension tries all stages again.
            try {
                //try the IOBJ object
                {
                    fnh = new SBWODPMetadataHandler(provider, connection, "BAPI_IOBJ_GETDETAIL");
                    provider.addCancelListener(fnh, executionEnvironment);

                    fnh.setImportParameter("INFOOBJECT", srchKey.getName());
                    fnh.setImportParameter("VERSION", "A");

                    fnh.executeFunctionNoCheck();
                    //getting component table
                    iobj = fnh.getTable(ATTRIBUTES); //component table

                    int rowCount = iobj.getNumRows();

                    for(int iobjIdx=0; iobjIdx<rowCount; iobjIdx++) {

                        iobj.setRow(iobjIdx);

                        data = new SBWODPInfoObjDetails();
                        data.setName( iobj.getString(ATTRINM, false) );

                        // Adds each attribute under its ATTRINM name through setInfoObjectDetails.
                        if (setInfoObjectDetails(map, data, connection, executionEnvironment)) {
                            found = true;
                        } else  {
                            abort = true;
                            break;
                        }
                    }
                }
            } catch(JBapiSAPException se) {
                SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_IOBJ_DETAIL, se);
                found = false;
            } catch(JBapiException be){
                found = false;
                SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, BAPI_EXCP_IOBJ_DETAIL, be);
            } catch(SBWODPException e){
                found = false;
                SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, SBWODP_EXCP_IOBJ_DETAIL, e);
            } catch (LogonFailureException lfe) {
                found = false;
                SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, LOGON_EXCP_IOBJ_DETAIL, lfe);
            } finally {
                if(iobj != null) {
                    iobj.release();
                }
                if(fnh != null) {
                    provider.removeCancelListener(fnh, executionEnvironment);
                    fnh.release();
                }
            }
        }
        // Abort returns a new empty map rather than the caller's map. Found returns the caller's
        // map, and null means no stage produced an entry. The caller reads its own map afterwards
        // instead of using this value.
        if (abort) {
            return new TreeMap<String, SBWODPInfoObjDetails>();
        } else if (found) {
            return map;
        } else {
            return null;
        }
    }
    
    /* 
     * This method defines the data type of the Information Object using the InfoObj detail BAPI
     * But also determines data type for the Cube Dimension, or the ODSO object.
     */
    private boolean setInfoObjectDetails(
            TreeMap<String, SBWODPInfoObjDetails> map, 
            SBWODPInfoObjDetails infoObj,
            SBWODPConnection connection,
            ExecutionEnvironment executionEnvironment) {
        
        // Objects already typed as the data packet attribute are accepted without a remote call
        // and are not put into the map. Callers treat them as a success, but a later map lookup
        // for them returns null.
        if (infoObj.getOlapType().equals(DATA_PACKET_ATTRIBUTE)) {
            return true;
        }
        // Runs before the remote call, so the object gets this setting even when the call later
        // fails and it is left out of the map.
        infoObj.setIsDateType();
        
        SBWODPMetadataHandler fnh = null;
        JBapiStructure struct = null;

        try {
            // One BAPI_IOBJ_GETDETAIL call per InfoObject. Loading a provider with n components
            // therefore makes n of these calls on top of the provider's own detail call.
            fnh = new SBWODPMetadataHandler(provider, connection, "BAPI_IOBJ_GETDETAIL");
            provider.addCancelListener(fnh, executionEnvironment);
            
            fnh.setImportParameter("INFOOBJECT", infoObj.getName());
            fnh.setImportParameter("VERSION", "A");
            
            fnh.executeFunctionNoCheck();
            //getting detail structure
            struct = fnh.getExportStructure("DETAILS");

            // DATATP from the DETAILS export is stored as the ABAP type without any conversion.
            String abapType = struct.getString("DATATP");
	    infoObj.setAbapType(abapType);

            // Time-dependent text is set only when TXTTIMFL is exactly "1"; any other value clears
            // it.
            infoObj.setHasTimeDepText( struct.getString("TXTTIMFL").equals("1"));
            infoObj.setTextTable( struct.getString("TXTTAB"));
            
            String olapType = infoObj.getOlapType();
            // An OLAP type already taken from the cube's DIMENSIONS table is kept. The IOBJ TYPE
            // field fills it only when it is null or empty, as it is for ODSO, InfoSet and
            // InfoObject entries.
            if (olapType == null || olapType.length() == 0) {
                olapType = struct.getString("TYPE");
                infoObj.setOlapType(olapType);
            }
        } catch(JBapiSAPException se) {
            // On any failure the object is not added and false is returned. The callers treat
            // false as an abort of the whole stage.
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, "BAPI SAP Exception while executing getInfoObjectDetails: "+ se.getMessage());
            return false;
        } catch(JBapiException be){
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, "BAPI Exception while executing getInfoObjectDetails: "+ be.getMessage());
            return false;
        } catch(SBWODPException e){
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, "Exception while executing getInfoObjectDetails: ", e);
            return false;
        } catch (LogonFailureException lfe) {
            SBWODPLog.getLogger("Metadata").log(LogLevel.ERROR, "Logon Failure while executing getInfoObjectDetails: ", lfe);
            return false;
        } finally {
            // Frees the export structure and handler and unregisters the cancel listener, on
            // success and on failure alike.
            if (struct != null) {
                struct.release();
            }
            if (fnh != null) {
                provider.removeCancelListener(fnh, executionEnvironment);
                fnh.release();
            }
        }
        
        // Keyed by name, so a later object with the same name replaces this one. This is the only
        // place where objects enter the map.
        map.put(infoObj.getName(), infoObj);
        return true;
    }
}
