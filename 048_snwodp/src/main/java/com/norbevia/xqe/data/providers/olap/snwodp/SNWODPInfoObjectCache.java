package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.conn.bapi.JBapiException;
import com.norbevia.xqe.conn.bapi.JBapiStructure;
import com.norbevia.xqe.conn.bapi.JBapiTable;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;

import java.util.TreeMap;

/**
 * Manages an in-memory cache of Cube Metadata and corresponding Dimension(s)
 * metadata encountered during a session.
 * 
 */
public final class SNWODPInfoObjectCache {

	/* Member variables */
	private TreeMap<SNWODPInfoObjectKey, Object> cubeMD = new TreeMap<SNWODPInfoObjectKey, Object>();

	/* Member variables */
	private static SNWODPInfoObjectCache theCache = null;

	/* Member variables */
	private SNWODPMetadataProvider provider;
	/**
	 * A single lock shared by every cache instance guards all reads and writes of cubeMD,
	 * including the remote calls made while loading, so only one load runs at a time.
	 */
	private static final Object LOCK = new Object();
	/**
	 * This marker is stored as the cache value when an object could not be resolved. Lookups see
	 * it as "not an SNWODPInfoObjectItem", so the miss is remembered and the remote calls are not
	 * retried for that key.
	 */
	private static final String STR_NOT_FOUND = "Not Found";

	/* Error Messages */
	private static final String BAPI_EXCP_CUBE_DETAIL="BAPI Exception while executing getCubeDetails: ";
	private static final String SNWODP_EXCP_CUBE_DETAIL="Exception while executing getCubeDetails: ";
	private static final String LOGON_EXCP_CUBE_DETAIL="Logon Failure while executing getCubeDetails: ";
	private static final String BAPI_EXCP_ODSO_DETAIL="BAPI Exception while executing getODSObjectDetails: ";
	private static final String SNWODP_EXCP_ODSO_DETAIL="Exception while executing getODSObjectDetails: ";
	private static final String LOGON_EXCP_ODSO_DETAIL="Logon Failure while executing getODSObjectDetails: ";
	private static final String BAPI_EXCP_ISET_DETAIL="BAPI Exception while executing getInfoSetDetails: ";
	private static final String SNWODP_EXCP_ISET_DETAIL="Exception while executing getInfoSetDetails: ";
	private static final String LOGON_EXCP_ISET_DETAIL="Logon Failure while executing getInfoSetDetails: ";
	public static final String DATA_PACKET_ATTRIBUTE = "DPA";

	private static final String BAPI_EXCP_IOBJ_DETAIL="BAPI Exception while executing getIOBJDetails: ";
	private static final String SNWODP_EXCP_IOBJ_DETAIL="Exception while executing getIOBJDetails: ";
	private static final String LOGON_EXCP_IOBJ_DETAIL="Logon Failure while executing getIOBJDetails: ";

	/* BAPI Field Names */
	public final static String ATTRIBUTES = "ATTRIBUTES";
	public final static String ATTRINM = "ATTRINM";

	/* BAPI Function Names */
	private static final String BAPI_IOBJ_GETDETAIL = "BAPI_IOBJ_GETDETAIL";
	private static final String BAPI_ISET_GETDETAIL = "BAPI_ISET_GETDETAIL";
	private static final String BAPI_ODSO_GETDETAIL = "BAPI_ODSO_GETDETAIL";
	private static final String BAPI_CUBE_GETDETAIL = "BAPI_CUBE_GETDETAIL";

	/* Inner Classes */
	/**
	 * class for use in the TreeMap including all pertinent
	 * key fields used for locating SNWODPInfoObjectItem entry
	 * 
	 */
	public final class SNWODPInfoObjectKey implements Comparable<SNWODPInfoObjectKey> {
		/* Member variables */
		private String sysKey;
		private String cube;
		private String language;

		/**
		 * Constructor
		 * 
		 * @param sys
		 *            SystemKey
		 * @param c
		 *            Cube Name
		 * @param lang
		 *            Locale language of request for driving META response
		 */
		public SNWODPInfoObjectKey(String sys, String c, String lang) {
			sysKey = sys;
			cube = c;
			language = lang;
		}

		/**
		 * Comparison Routine for TreeMap lookup
		 */
		public int compareTo(SNWODPInfoObjectKey other) {
			// Keys order by system, then object name, then language. All three must be non-null,
			// or compareTo throws. Callers upper-case the language so that "en" and "EN" share one
			// entry.
			int ret = sysKey.compareTo(other.sysKey);
			if (0 == ret) {
				ret = cube.compareTo(other.cube);
				if (0 == ret) {
					ret = language.compareTo(other.language);
				}
			}
			return ret;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The hash includes the enclosing cache instance, so keys from different cache
			// instances never compare equal.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((cube == null) ? 0 : cube.hashCode());
			result = prime * result
					+ ((language == null) ? 0 : language.hashCode());
			result = prime * result + ((sysKey == null) ? 0 : sysKey.hashCode());
			return result;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SNWODPInfoObjectKey other = (SNWODPInfoObjectKey) obj;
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
		 * get Name
		 * 
		 * @return which object name
		 */
		public String getName() {
			return cube;
		}

		private SNWODPInfoObjectCache getOuterType() {
			return SNWODPInfoObjectCache.this;
		}
	}

	/**
	 * class for use in the TreeMap including all pertinent Cube fields
	 * and InfoObject collection
	 * 
	 */
	public final class SNWODPInfoObjectItem {
		/* Member variables */
		private final String cubeType;

		// map of InfoObject details for this cube
		private TreeMap<String, SNWODPInfoObjDetails> ioMap = null;

		/**
		 * Constructor
		 * 
		 * @param type
		 *            Cube Type
		 * @param map
		 *            InfoObject details map for this cube
		 */
		public SNWODPInfoObjectItem(String type,
				TreeMap<String, SNWODPInfoObjDetails> map) {
			cubeType = type;
			ioMap = map;
		}

		/**
		 * getter for member map
		 * 
		 * @return
		 */
		public TreeMap<String, SNWODPInfoObjDetails> getInfoObjectMap() {
			return ioMap;
		}

		/**
		 * setter for setting new member map
		 * 
		 * @param map
		 */
		public void setInfoObjectMap(TreeMap<String, SNWODPInfoObjDetails> map) {
			ioMap = map;
		}

		/**
		 * getter for type member
		 * 
		 * @return cube type name
		 */
		public String getCubeType() {
			return cubeType;
		}
	}

	/* Member Functions */
	/**
	 * Constructor
	 * 
	 * @param mdProvider
	 *            metadata provider used for the BAPI calls
	 */
	private SNWODPInfoObjectCache(SNWODPMetadataProvider mdProvider) {
		provider = mdProvider;
		SNWODPLog.getLogger("Metadata").log(LogLevel.TRACE,
				"Initializing SNWODPInfoObjectCache");
	}

	/**
	 * returns an instance handle for the cache
	 * 
	 * @return cache handle
	 */
	public static SNWODPInfoObjectCache getInstance(
			SNWODPMetadataProvider mdProvider) {

		if (null == theCache) {
			theCache = new SNWODPInfoObjectCache(mdProvider);
		}

		return theCache;
	}

	public SNWODPInfoObjDetails getDimensionDetails(SNWODPConnection connection,
			String systemKey, String cubeName, String dimName, ExecutionEnvironment executionEnvironment) 
	{
		// We take the hit of automatically loading both Cube and Dimension cache

		cubeName = SNWODPUtility.SNWODPNameUtils.extractCubeName(cubeName);

		// getCubeType runs first on purpose. On a miss it stores an entry under the same
		// system/name/language key that is built below, so the lookup at 258 normally finds an
		// item whose InfoObject map may still be null.
		if (!((this.getCubeType(connection, systemKey, cubeName, executionEnvironment)).equals("Infoset"))) {
			// Navigation-attribute names are reduced to their InfoObject name for every type
			// except InfoSets. InfoSet field names are used as given.
			dimName = SNWODPUtility.SNWODPNameUtils.extractIObjFromNavAttrName(dimName);
		}

		String language = executionEnvironment.getRequestEnvironment().getRunLocale().getLanguage();
		SNWODPInfoObjectKey srchKey = new SNWODPInfoObjectKey(systemKey, cubeName, language.toUpperCase());
		TreeMap<String, SNWODPInfoObjDetails> map = null;
		synchronized (LOCK) {
			// The lookup, the load and the map update all run under LOCK. Without it, a concurrent
			// request could see a half-filled map.
			Object o = cubeMD.get(srchKey);
			if (null == o) {
				// The cube-wide load runs only when nothing at all is cached for this key. If the
				// entry is the not-found marker, the instanceof check below fails and the method
				// returns null.
				if (loadCubeAndDimMetadata(connection, srchKey, executionEnvironment)) {
					// loadCubeAndDimMetadata loads the cube and its dimension md,
					// so retry the lookup
					o = cubeMD.get(srchKey);
				}
			}
			// Do a quick sanity type check
			if ((o != null) && (o instanceof SNWODPInfoObjectItem)) {
				map = ((SNWODPInfoObjectItem) o).getInfoObjectMap();
				if (null == map) {
					// An item created by getCubeType carries a null map. A fresh map is started
					// here, and line 279 attaches it to the item once a dimension has been
					// resolved.
					map = new TreeMap<String, SNWODPInfoObjDetails>();
				}
				SNWODPInfoObjDetails infoObjDetail = map.get(dimName);
				// If we don't have the Dimension yet, get it
				if (null == infoObjDetail) {
					// This fills the map with at most the requested InfoObject (cube case) or
					// every InfoObject of the object (ODS, InfoSet, InfoObject cases). The map is
					// filled in place, so line 276 reads it again.
					loadDimensionMetadata(connection, srchKey, dimName, map, executionEnvironment);
					infoObjDetail = map.get(dimName);
				}
				if (infoObjDetail != null) {
					((SNWODPInfoObjectItem) o).setInfoObjectMap(map);
					return infoObjDetail;
				} else {
					SNWODPLog.getLogger("Metadata").log(LogLevel.TRACE, "Could not find Dimension Data: " + dimName + " from Cached Cube: " + cubeName);
				}
			} 
			return null;
		} 
	}

	/**
	 * Returns one of the type names below, or "Unknown Cube Type". The first call for a key also
	 * caches either a typed item with no InfoObject map or the not-found marker.
	 */
	public String getCubeType(SNWODPConnection connection, String systemKey, String cubeName, ExecutionEnvironment executionEnvironment) 
	{
		String language = executionEnvironment.getRequestEnvironment().getRunLocale().getLanguage();
		SNWODPInfoObjectKey srchKey = new SNWODPInfoObjectKey(systemKey, cubeName, language.toUpperCase());
		synchronized (LOCK) {
			Object o = cubeMD.get(srchKey);
			if (null == o) {
				String type = loadCubeType(connection, srchKey, executionEnvironment);
				// Cache these before exiting
				if (type.equals("Unknown Cube Type")) {
					cubeMD.put(srchKey, STR_NOT_FOUND);
				} else {
					cubeMD.put(srchKey, new SNWODPInfoObjectItem(type, null));
				}
				return type;
			} else if (o instanceof SNWODPInfoObjectItem) {
				// Do a quick sanity type check
				return ((SNWODPInfoObjectItem) o).getCubeType();
			} else {
				return "Unknown Cube Type";
			} 
		}
	}

	/**
	 * Probes the object as an InfoCube, then an ODS Object, then an InfoSet, then an InfoObject,
	 * and stops at the first probe whose table has rows. An exception in any probe ends the search
	 * with "Unknown Cube Type" and skips the remaining probes. An empty table moves on to the next
	 * probe.
	 */
	private String loadCubeType(SNWODPConnection connection,
			SNWODPInfoObjectKey srchKey,ExecutionEnvironment executionEnvironment) {

		// Check if Cube Type is Basic Cube, Remote Cube, Aggregate Cube, Virtual Cube
		// by calling BAPI_CUBE_GETDETAIL and inspecting the DETAIL for CUBETYPE.
		//
		// If that returns no InfoObjects, try BAPI_ODSO_GETDETAIL for an ODS Object,
		// then BAPI_ISET_GETDETAIL for an InfoSet and finally BAPI_IOBJ_GETDETAIL
		// for an InfoObject. Each step only succeeds if its table has rows.

		SNWODPMetadataHandler fnh = null;
		JBapiTable infoObj = null;
		JBapiTable odso = null;
		JBapiTable fObj = null;
		JBapiTable attrib = null;
		JBapiStructure details = null;


		try {
			// First Check if Cube Type is Basic Cube, Remote Cube, Aggregate Cube, Virtual Cube
			// -- START --
			fnh = new SNWODPMetadataHandler(provider, connection,
					BAPI_CUBE_GETDETAIL);
			// Registering the handler lets a cancel of the request interrupt this call. Every
			// finally block below unregisters it before releasing it.
			provider.addCancelListener(fnh, executionEnvironment);
			fnh.setImportParameter("INFOCUBE", srchKey.getName());
			fnh.setImportParameter("OBJVERS", "A");

			// The NoCheck variant is used for the probes. A name that belongs to another object
			// type is expected to come back as an empty table, not as a failure of the chain.
			fnh.executeFunctionNoCheck();
			infoObj = fnh.getTable("INFOOBJECTS");

			// Since InfoObjects was successfully obtained from Cube Detail
			// then we can conclude that it is not an ODS Object or InfoSet
			if (infoObj.getNumRows() > 0) {				
				details = fnh.getExportStructure("DETAILS");
				// Maps the server codes A, B, R, M and V to display names. Any other code yields
				// "Unknown Cube Type", even though the object is a cube.
				String sapType = details.getField("CUBETYPE");
				if(sapType.equals("A"))
        {
					return "Aggregate Cube";
        }
        else if(sapType.equals("B"))
        {
        	return "Basic Cube";
        }
        else if(sapType.equals("R"))
        {
        	return "Remote Cube";
        }
        else if(sapType.equals("M"))
        {
        	return "Multi-Provider";
        }
        else if(sapType.equals("V"))
        {
        	return "Virtual Cube";
        }
        else
        {
					return "Unknown Cube Type";
        }
			}
			// -- END --
		} catch (JBapiException be) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
					BAPI_EXCP_CUBE_DETAIL, be);
			return "Unknown Cube Type";
		} catch (SNWODPException e) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
				SNWODP_EXCP_CUBE_DETAIL, e);
			return "Unknown Cube Type";
		} catch (LogonFailureException lfe) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
				LOGON_EXCP_CUBE_DETAIL, lfe);
			return "Unknown Cube Type";
		} 
		finally {
			// -- CLEANUP CALL LIST FOR BAPI_CUBE_GETDETAIL --
			if (details != null) {
				details.release();
			}
			if (infoObj != null) {
				infoObj.release();
			}
			if (fnh!=null) {
				provider.removeCancelListener(fnh, executionEnvironment);
				fnh.release();
				// fnh is cleared so that, if the next constructor throws, the following finally
				// does not release this handler a second time.
				fnh = null;
				}
		}


		try {
			// Now Check if Cube Type is ODS Object
			// -- START --
			fnh = new SNWODPMetadataHandler(provider, connection,
					BAPI_ODSO_GETDETAIL);
			provider.addCancelListener(fnh, executionEnvironment);
			fnh.setImportParameter("ODSOBJECT", srchKey.getName());
			fnh.setImportParameter("OBJVERS", "A");

			fnh.executeFunctionNoCheck();
			odso = fnh.getTable("INFOOBJECTS");

			// Since InfoObjects was successfully obtained from ODS Detail then we can
			// conclude that it is an ODS Object
			if(odso.getNumRows()>0)
			{
				return "Operational Data Store Item";
			}			
			// -- END --
		} catch (JBapiException be) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
					BAPI_EXCP_ODSO_DETAIL, be);
			return "Unknown Cube Type";
		} catch (SNWODPException e) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
				SNWODP_EXCP_ODSO_DETAIL, e);
			return "Unknown Cube Type";
		} catch (LogonFailureException lfe) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
				LOGON_EXCP_ODSO_DETAIL, lfe);
			return "Unknown Cube Type";
		}
		finally
		{
			// -- CLEANUP CALL LIST FOR BAPI_ODSO_GETDETAIL --
			if (odso != null) {
				odso.release();
			}
			if (fnh!=null) {
				provider.removeCancelListener(fnh, executionEnvironment);
				fnh.release();
				fnh = null;
				}
		}

		// Also we've already tacitly ruled out Cube and ODS Object so 
		// Now Check if Cube Type is InfoSet
		// -- START --
		// We've ruled out Cube Type and ODSO. Therefore we can make the assumption that
		// if the object lookup now returns successful we know it is an InfoSet. If it is
		// not successful this would imply that is it Info Object or Invalid

		try{

			fnh = new SNWODPMetadataHandler(provider, connection,
					BAPI_ISET_GETDETAIL);
			provider.addCancelListener(fnh, executionEnvironment);
			fnh.setImportParameter("INFOSET", srchKey.getName());
			fnh.setImportParameter("OBJVERS", "A");

			fnh.executeFunctionNoCheck();

			fObj = fnh.getTable("FIELDOBJECTS");

			if(fObj.getNumRows()>0)
			{
				return "Infoset";
			}			
			// -- END --
		} catch (JBapiException be) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
					BAPI_EXCP_ISET_DETAIL, be);
			return "Unknown Cube Type";
		} catch (SNWODPException e) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
					SNWODP_EXCP_ISET_DETAIL, e);
			return "Unknown Cube Type";
		} catch (LogonFailureException lfe) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
					LOGON_EXCP_ISET_DETAIL, lfe);
			return "Unknown Cube Type";
		}
		finally
		{
			// -- CLEANUP CALL LIST FOR BAPI_ISET_GETDETAIL --
			if (fObj != null) {		
				fObj.release();
			}
			if (fnh!=null) {
				provider.removeCancelListener(fnh, executionEnvironment);
				fnh.release();
				fnh = null;
				}
		}
		
		// The final probe reports "Infoobject" only if the object has attributes. An InfoObject
		// without attributes ends as "Unknown Cube Type".
		try{
			fnh = new SNWODPMetadataHandler(provider, connection,
					BAPI_IOBJ_GETDETAIL);
			provider.addCancelListener(fnh, executionEnvironment);
			fnh.setImportParameter("INFOOBJECT", srchKey.getName());
			fnh.setImportParameter("VERSION", "A");

			fnh.executeFunctionNoCheck();

			attrib = fnh.getTable("ATTRIBUTES");

			if(attrib.getNumRows() > 0)
			{
				return "Infoobject";
			}
			else
			{
				return "Unknown Cube Type";
			}			
		} catch (JBapiException be) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
					BAPI_EXCP_IOBJ_DETAIL, be);
			return "Unknown Cube Type";
		} catch (SNWODPException e) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
					SNWODP_EXCP_IOBJ_DETAIL, e);
			return "Unknown Cube Type";
		} catch (LogonFailureException lfe) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
					LOGON_EXCP_IOBJ_DETAIL, lfe);
			return "Unknown Cube Type";
		}
		finally{
			// -- CLEANUP CALL LIST FOR BAPI_IOBJ_GETDETAIL --
			if (attrib!=null)
			{
				attrib.release();
			}

			if (fnh!=null)
			{
				provider.removeCancelListener(fnh, executionEnvironment);
				fnh.release();
			}
		}
	}
	
	/**
	 * Loads the type and the InfoObject details for the whole object in one pass and caches the
	 * result. It returns true when a typed item was cached.
	 */
	private boolean loadCubeAndDimMetadata(SNWODPConnection connection,

			SNWODPInfoObjectKey srchKey, ExecutionEnvironment executionEnvironment) {
		SNWODPInfoObjDetails data = null;
		SNWODPMetadataHandler fnh = null;
		JBapiTable infoObj = null;
		JBapiTable dio = null;
		JBapiTable dims = null;
		JBapiTable odso = null;
		JBapiTable iobj = null;
		JBapiTable fObj = null;
		JBapiTable tObj = null;
		JBapiStructure details = null;
		String cubeType = "Unknown Cube Type";
		TreeMap<String, SNWODPInfoObjDetails> map = new TreeMap<String, SNWODPInfoObjDetails>();
		boolean abort = false;
		boolean found = false;

		if (SNWODPLog.isOn("Metadata", LogLevel.TRACE)) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.TRACE,
					"Loading cube and dimension metadata");
		}

		// First Check if Cube Type is Basic Cube, Remote Cube, Aggregate Cube, Virtual Cube
		// -- START --
		try {
			fnh = new SNWODPMetadataHandler(provider, connection,
					BAPI_CUBE_GETDETAIL);
			provider.addCancelListener(fnh, executionEnvironment);
			fnh.setImportParameter("INFOCUBE", srchKey.getName());
			fnh.setImportParameter("OBJVERS", "A");

			fnh.executeFunctionNoCheck();

			infoObj = fnh.getTable("INFOOBJECTS");
			dio = fnh.getTable("DIMENSIONINFOOBJECTS");
			dims = fnh.getTable("DIMENSIONS");

			String ioName = "";
			String dimName = "";
			String dimText = "";

			// Each INFOOBJECTS row becomes one details entry. Its dimension is then looked up in
			// DIMENSIONINFOOBJECTS, and the dimension's text and OLAP type in DIMENSIONS.
			for (int ioIdx = 0;ioIdx < infoObj.getNumRows(); ioIdx++) {
				ioName = "";
				dimName = "";
				dimText = "";
				data = new SNWODPInfoObjDetails();
				infoObj.moveTo(ioIdx);
				ioName = infoObj.getFieldByIndex(3);
				// Column 5 equal to "X" marks the name in column 3 as a navigation attribute, so
				// the name is reduced to its InfoObject before matching.
				if (infoObj.getFieldByIndex(5).equals("X")) {
					ioName = SNWODPUtility.SNWODPNameUtils.extractIObjFromNavAttrName(ioName);
				}

				for (int dioIdx = 0;dioIdx < dio.getNumRows(); dioIdx++) {
					dio.moveTo(dioIdx);
					String dioName = dio.getFieldByIndex(4);
					// Both the raw and the reduced DIMENSIONINFOOBJECTS name are compared, so a
					// navigation attribute still finds the dimension of its base InfoObject.
					if (ioName.equals(dioName) || ioName.equals(SNWODPUtility.SNWODPNameUtils.extractIObjFromNavAttrName(dioName)))
					{
						dimName = dio.getFieldByIndex(2);
						break;
					}
					
				}

				data.setName(ioName);
				// An empty dimension name means no dimension matched. In that case the OLAP type
				// is left for setInfoObjectDetails to fill from the InfoObject's own details.
				if (!dimName.equals("")) { 
					for (int dIdx = 0; dIdx < dims.getNumRows(); dIdx++) {
						dims.moveTo(dIdx);
						if (dimName.equals(dims.getFieldByIndex(2))) {
							dimText = dims.getFieldByIndex(3);
							data.setOlapType(dims.getFieldByIndex(4));
							break;
						}
					}
				}
				data.setDimGroup(dimName);
				data.setDimGroupDescription(dimText);
				found = true;
				// If any detail lookup fails, the scan stops. The type is still cached, but with
				// an empty map, so each dimension is then fetched one by one through
				// loadDimensionMetadata.
				if (!setInfoObjectDetails(map, data, connection, executionEnvironment)) {
					abort = true;
					break;
				}
			}
			
			// If InfoObjects were retrieved it is a Cube object; otherwise
			// fall through and check for ODSO, InfoSet and InfoObject

			SNWODPInfoObjectItem item = null;

			// found becomes true on the first row, so any cube that has InfoObjects is cached as a
			// cube even when the rest failed. An unrecognised code keeps "Unknown Cube Type" as
			// the cached type.
			if (found) {
				details = fnh.getExportStructure("DETAILS");
				String sapType = details.getField("CUBETYPE");
				if(sapType.equals("A"))
        {
					cubeType = "Aggregate Cube";
        }
        else if(sapType.equals("B"))
        {
        	cubeType = "Basic Cube";
        }
        else if(sapType.equals("R"))
        {
        	cubeType = "Remote Cube";
        }
        else if(sapType.equals("M"))
        {
        	cubeType = "Multi-Provider";
        }
        else if(sapType.equals("V"))
        {
        	cubeType = "Virtual Cube";
        }
				if (abort) {
					item = new SNWODPInfoObjectItem(cubeType, new TreeMap<String, SNWODPInfoObjDetails>());
				} else {
					item = new SNWODPInfoObjectItem(cubeType, map);
				}
				cubeMD.put(srchKey, item);
				return true;
			}
			
			// -- END --
		} catch (JBapiException be) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
					BAPI_EXCP_CUBE_DETAIL, be);
		} catch (SNWODPException e) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
				SNWODP_EXCP_CUBE_DETAIL, e);
		} catch (LogonFailureException lfe) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
				LOGON_EXCP_CUBE_DETAIL, lfe);
		} 
		finally {
			// -- CLEANUP CALL LIST FOR BAPI_CUBE_GETDETAIL --
			if (infoObj != null) {
				infoObj.release();
			}
			if (dio != null) {
				dio.release();
			}
			if (dims != null) {
				dims.release();
			}
			if (details != null) {
				details.release();
			}
			if (fnh!=null) {
				provider.removeCancelListener(fnh, executionEnvironment);
				fnh.release();
				}
		}

		// It is not a Cube Type, check for an ODS Object next
		// -- START --
		try {
			// Try next in likely order which is an ODSO
			found = false;
			fnh = new SNWODPMetadataHandler(provider, connection,
					BAPI_ODSO_GETDETAIL);
			provider.addCancelListener(fnh, executionEnvironment);
			fnh.setImportParameter("ODSOBJECT", srchKey.getName());
			fnh.setImportParameter("OBJVERS", "A");

			fnh.executeFunctionNoCheck();

			odso = fnh.getTable("INFOOBJECTS");

			//Must enumerate all InfoObjects that are part of the ODS Object
			for (int odsIdx = 0; odsIdx < odso.getNumRows(); odsIdx++) {
				odso.moveTo(odsIdx);
				data = new SNWODPInfoObjDetails();
				// ODS InfoObjects carry no dimension group, so their OLAP type comes only from
				// setInfoObjectDetails.
				data.setName(odso.getField("INFOOBJECT"));
				found = true;
				if (!setInfoObjectDetails(map, data, connection, executionEnvironment)) {
					abort = true;
					break;
				}
			}

			if (found) {
				SNWODPInfoObjectItem item = null;
				if (abort) {
					item = new SNWODPInfoObjectItem("Operational Data Store Item",
						new TreeMap<String, SNWODPInfoObjDetails>());
				} else {
					item = new SNWODPInfoObjectItem("Operational Data Store Item", map);
				}
				cubeMD.put(srchKey, item);
				return true;
			}
			// -- END --
		} catch (JBapiException be) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
					BAPI_EXCP_ODSO_DETAIL, be);
		} catch (SNWODPException e) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
				SNWODP_EXCP_ODSO_DETAIL, e);
		} catch (LogonFailureException lfe) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
				LOGON_EXCP_ODSO_DETAIL, lfe);
		}
		finally
		{
			// -- CLEANUP CALL LIST FOR BAPI_ODSO_GETDETAIL --
			if (odso != null) {
				odso.release();
			}
			if (fnh!=null) {
				provider.removeCancelListener(fnh, executionEnvironment);
				fnh.release();
				}
		}

		// Also we've already tacitly ruled out Cube and ODS Object so 
		// Now Check if Cube Type is InfoSet
		// -- START --
		// We've ruled out Cube Type and ODSO. Therefore we can make the assumption that
		// if the object lookup now returns successful we know it is an InfoSet. If it is
		// not successful this would imply that is it InfoObject or Invalid

		try{
			found = false;
			fnh = new SNWODPMetadataHandler(provider, connection,
					BAPI_ISET_GETDETAIL);
			provider.addCancelListener(fnh, executionEnvironment);
			fnh.setImportParameter("INFOSET", srchKey.getName());
			fnh.setImportParameter("OBJVERS", "A");

			fnh.executeFunctionNoCheck();

			fObj = fnh.getTable("FIELDOBJECTS");
			tObj = fnh.getTable("TABLEOBJECTS");

			String talias = "";

			for (int fIdx = 0; fIdx < fObj.getNumRows(); fIdx++) {
				fObj.moveTo(fIdx);
				data = new SNWODPInfoObjDetails();
				data.setName(fObj.getField("INTIOBJNM"));
				// TALIAS links a field to the table it comes from. That table's long text becomes
				// the field's dimension group, and if several rows match, the last one wins.
				talias = fObj.getField("TALIAS");

				for (int tIdx = 0; tIdx < tObj.getNumRows(); tIdx++) {
					tObj.moveTo(tIdx);
					if (talias.equals(tObj.getField("TALIAS"))) {
						data.setDimGroup(tObj.getField("TEXTLONG"));
					}

				}
				found = true;
				if (!setInfoObjectDetails(map, data, connection, executionEnvironment)) {
					abort = true;
					break;
				}
			}

			if (found) {
				SNWODPInfoObjectItem item = null;
				if (abort) {
					item = new SNWODPInfoObjectItem("Infoset",
						new TreeMap<String, SNWODPInfoObjDetails>());
				} else {
					item = new SNWODPInfoObjectItem("Infoset", map);
				}
				cubeMD.put(srchKey, item);
				return true;
			}
			// An InfoSet probe with no fields returns here and caches not-found. So the InfoObject
			// probe below runs only when the InfoSet probe threw an exception.
			cubeMD.put(srchKey, STR_NOT_FOUND);
			return false;

			// -- END --
		} catch (JBapiException be) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
					BAPI_EXCP_ISET_DETAIL, be);
		} catch (SNWODPException e) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
				SNWODP_EXCP_ISET_DETAIL, e);
		} catch (LogonFailureException lfe) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
				LOGON_EXCP_ISET_DETAIL, lfe);
		}
		finally
		{
			// -- CLEANUP CALL LIST FOR BAPI_ISET_GETDETAIL --
			if (fObj != null) {
				fObj.release();
			}
			if (tObj != null) {
				tObj.release();
			}
			if (fnh!=null) {
				provider.removeCancelListener(fnh, executionEnvironment);
				fnh.release();
				}
		}


		// It is not an ODS Object or InfoSet. Invalid or InfoObject.
		// -- START --
		try {
			// Last Try InfoObject
			found = false;
			fnh = new SNWODPMetadataHandler(provider, connection, BAPI_IOBJ_GETDETAIL);
			provider.addCancelListener(fnh, executionEnvironment);
			fnh.setImportParameter("INFOOBJECT", srchKey.getName());
			fnh.setImportParameter("VERSION", "A");

			fnh.executeFunctionNoCheck();

			iobj = fnh.getTable("ATTRIBUTES");
			for (int iobjIdx = 0; iobjIdx < iobj.getNumRows(); iobjIdx++) {
				iobj.moveTo(iobjIdx);
				data = new SNWODPInfoObjDetails();
				// Each attribute of the InfoObject becomes one entry, and the object itself is
				// cached with type "Unknown Cube Type".
				data.setName(iobj.getField("ATTRINM"));
				found = true;
				if (!setInfoObjectDetails(map, data, connection, executionEnvironment)) {
					abort = true;
					break;
				}
				map.put(data.getName(), data);
			}
			if (found) {
				SNWODPInfoObjectItem item = null;
				if (abort) {
					item = new SNWODPInfoObjectItem("Unknown Cube Type",
						new TreeMap<String, SNWODPInfoObjDetails>());
				} else {
					item = new SNWODPInfoObjectItem("Unknown Cube Type", map);
				}
				cubeMD.put(srchKey, item);
				return true;
			}
			cubeMD.put(srchKey, STR_NOT_FOUND);
			return false;
		} catch (JBapiException be) {
			found = false;
			// Any failure of the last probe caches not-found for this key, so it is not probed
			// again.
			cubeMD.put(srchKey, STR_NOT_FOUND);
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
					BAPI_EXCP_IOBJ_DETAIL, be);
			return false;
		} catch (SNWODPException e) {
			found = false;
			cubeMD.put(srchKey, STR_NOT_FOUND);
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
				SNWODP_EXCP_IOBJ_DETAIL, e);
			return false;
		} catch (LogonFailureException lfe) {
			found = false;
			cubeMD.put(srchKey, STR_NOT_FOUND);
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
				LOGON_EXCP_IOBJ_DETAIL, lfe);
			return false;
		}
		finally
		{
			// -- CLEANUP CALL LIST FOR BAPI_IOBJ_GETDETAIL --
			if (iobj != null) {
				iobj.release();
			}
			if (fnh!=null) {
				provider.removeCancelListener(fnh, executionEnvironment);
				fnh.release();
				}
		}
		// -- END --
	}

	/**
	 * Resolves a single InfoObject into `map`, which it fills in place. It returns an empty map if
	 * a detail lookup failed, `map` if anything was added, and null if nothing was found.
	 */
	private TreeMap<String, SNWODPInfoObjDetails> loadDimensionMetadata(SNWODPConnection connection,
			SNWODPInfoObjectKey srchKey, String objName,
			TreeMap<String, SNWODPInfoObjDetails> map, ExecutionEnvironment executionEnvironment) {
		SNWODPInfoObjDetails data = null;
		SNWODPMetadataHandler fnh = null;
		JBapiTable infoObj = null;
		JBapiTable dio = null;
		JBapiTable dims = null;
		JBapiTable odso = null;
		JBapiTable iobj = null;
		JBapiTable fObj = null;
		JBapiTable tObj = null;

		if (SNWODPLog.isOn("Metadata", LogLevel.TRACE)) 
		{
			SNWODPLog.getLogger("Metadata").log(LogLevel.TRACE, "Loading dimension metadata");
		}

		boolean found = false;
		boolean abort = false;
		// First Check if Cube Type is Basic Cube, Remote Cube, Aggregate Cube, Virtual Cube
		// -- START --
		try {
			found = false;
			fnh = new SNWODPMetadataHandler(provider, connection,BAPI_CUBE_GETDETAIL);
			provider.addCancelListener(fnh, executionEnvironment);
			fnh.setImportParameter("INFOCUBE", srchKey.getName());
			fnh.setImportParameter("OBJVERS", "A");
			fnh.executeFunctionNoCheck();

			infoObj = fnh.getTable("INFOOBJECTS");
			dio = fnh.getTable("DIMENSIONINFOOBJECTS");
			dims = fnh.getTable("DIMENSIONS");

			String ioName = "";
			String dimName = "";
			String dimText = "";

			for (int ioIdx=0; ioIdx<infoObj.getNumRows(); ioIdx++) {
				ioName = "";
				dimName = "";
				dimText = "";
				data = new SNWODPInfoObjDetails();
				infoObj.moveTo(ioIdx);
				ioName = infoObj.getFieldByIndex(3);
				if (infoObj.getFieldByIndex(5).equals("X")) {
					ioName = SNWODPUtility.SNWODPNameUtils.extractIObjFromNavAttrName(ioName);
				}
				// In the cube case only the requested InfoObject is resolved, and the loop stops
				// after the first row that matches it.
				if (!ioName.equals(objName)) {
					continue;
				}

				for (int dioIdx = 0; dioIdx < dio.getNumRows(); dioIdx++) {
					dio.moveTo(dioIdx);
					String dioName = dio.getFieldByIndex(4);
					if (ioName.equals(dioName) || ioName.equals(SNWODPUtility.SNWODPNameUtils.extractIObjFromNavAttrName(dioName))) {
						dimName = dio.getFieldByIndex(2);
						break;
					}
				}

				data.setName(ioName);
				if (!dimName.equals("")) { 
					for (int dIdx = 0; dIdx < dims.getNumRows(); dIdx++) {
						dims.moveTo(dIdx);
						if (dimName.equals(dims.getFieldByIndex(2))) {
							dimText = dims.getFieldByIndex(3);
							data.setOlapType(dims.getFieldByIndex(4));
							break;
						}
					}
				}
				data.setDimGroup(dimName);
				data.setDimGroupDescription(dimText);
				if (setInfoObjectDetails(map, data, connection, executionEnvironment)) {
					found = true;
				} else {
					abort = true;
				}
				break;
			}
		} catch (JBapiException be) {
			found = false;
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
					BAPI_EXCP_CUBE_DETAIL, be);
		} catch (SNWODPException e) {
			found = false;
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
				SNWODP_EXCP_CUBE_DETAIL, e);
		} catch (LogonFailureException lfe) {
			found = false;
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
				LOGON_EXCP_CUBE_DETAIL, lfe);
		} 
		finally {
			if (infoObj != null) {
				infoObj.release();
			}
			if (dio != null) {
				dio.release();
			}
			if (dims != null) {
				dims.release();
			}
			if (fnh!=null) {
				provider.removeCancelListener(fnh, executionEnvironment);
				fnh.release();
			}
		}

		// The later probes run only when the earlier ones found nothing and no detail lookup
		// failed. They add every InfoObject of the object, not just objName.
		if (!found && !abort) {
			// Not found in a Cube, check for an ODS Object next
			// -- START --
			try {
				// Try next in likely order which is an ODSO
				found = false;
				fnh = new SNWODPMetadataHandler(provider, connection,
						BAPI_ODSO_GETDETAIL);
				provider.addCancelListener(fnh, executionEnvironment);
				fnh.setImportParameter("ODSOBJECT", srchKey.getName());
				fnh.setImportParameter("OBJVERS", "A");
				fnh.executeFunctionNoCheck();

				odso = fnh.getTable("INFOOBJECTS");

				//Must enumerate all InfoObjects that are part of the ODS Object
				for (int odsIdx = 0; odsIdx < odso.getNumRows(); odsIdx++) {
					odso.moveTo(odsIdx);
					data = new SNWODPInfoObjDetails();
					data.setName(odso.getField("INFOOBJECT"));
					if (!setInfoObjectDetails(map, data, connection, executionEnvironment)) {
						abort = true;
						break;
					}
					// found is set only after a successful detail lookup, unlike in
					// loadCubeAndDimMetadata, where it is set before the lookup.
					found = true;
				}
			} catch (JBapiException be) {
				found = false;
				SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
						BAPI_EXCP_ODSO_DETAIL, be);
			} catch (SNWODPException e) {
				found = false;
				SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
					SNWODP_EXCP_ODSO_DETAIL, e);
			} catch (LogonFailureException lfe) {
				found = false;
				SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
					LOGON_EXCP_ODSO_DETAIL, lfe);
			}
			finally
			{
				// -- CLEANUP CALL LIST FOR BAPI_ODSO_GETDETAIL --
				if (odso != null) {
					odso.release();
				}
				if (fnh!=null) {
					provider.removeCancelListener(fnh, executionEnvironment);
					fnh.release();
					}
			}
		}

		if(!found && !abort) {
			// -- START --
			// We've ruled out Cube Type and ODSO. Therefore we can make the assumption that
			// if the object lookup now returns successful we know it is an InfoSet. If it is
			// not successful this would imply that is it InfoObject or Invalid

			try{
				found = false;
				fnh = new SNWODPMetadataHandler(provider, connection, BAPI_ISET_GETDETAIL);
				provider.addCancelListener(fnh, executionEnvironment);
				fnh.setImportParameter("INFOSET", srchKey.getName());
				fnh.setImportParameter("OBJVERS", "A");
				fnh.executeFunctionNoCheck();

				fObj = fnh.getTable("FIELDOBJECTS");
				tObj = fnh.getTable("TABLEOBJECTS");

				// Loop through all InfoObjects that are part of this InfoSet
				String talias = "";
				for (int fIdx = 0; fIdx < fObj.getNumRows(); fIdx++) {
					fObj.moveTo(fIdx);
					data = new SNWODPInfoObjDetails();
					data.setName(fObj.getField("INTIOBJNM"));
					talias = fObj.getField("TALIAS");
					for (int tIdx = 0; tIdx < tObj.getNumRows(); tIdx++) {
						tObj.moveTo(tIdx);
						if (talias.equals(tObj.getField("TALIAS"))) {
							data.setDimGroup(tObj.getField("TEXTLONG"));
						}
					}
					if (!setInfoObjectDetails(map, data, connection, executionEnvironment)) {
						abort = true;
						break;
					}
					found = true;

				}
			} catch (JBapiException be) {
				found = false;
				SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
						BAPI_EXCP_ISET_DETAIL, be);
			} catch (SNWODPException e) {
				found = false;
				SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
					SNWODP_EXCP_ISET_DETAIL, e);
			} catch (LogonFailureException lfe) {
				found = false;
				SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
					LOGON_EXCP_ISET_DETAIL, lfe);
			}
			finally
			{
				// -- CLEANUP CALL LIST FOR BAPI_ISET_GETDETAIL --
				if (fObj != null)
				{
					fObj.release();
				}
				if (tObj != null)
				{
					tObj.release();
				}
				if (fnh!=null) {
					provider.removeCancelListener(fnh, executionEnvironment);
					fnh.release();
					}
			}
		}

		if (!found && !abort) {
			// It is not an ODS Object or InfoSet. Invalid or InfoObject.
			// -- START --
			try {
				// Last Try InfoObject
				found = false;
				fnh = new SNWODPMetadataHandler(provider, connection, BAPI_IOBJ_GETDETAIL);
				provider.addCancelListener(fnh, executionEnvironment);
				fnh.setImportParameter("INFOOBJECT", srchKey.getName());
				fnh.setImportParameter("VERSION", "A");
				fnh.executeFunctionNoCheck();
				iobj = fnh.getTable("ATTRIBUTES");
				for (int iobjIdx = 0; iobjIdx < iobj.getNumRows(); iobjIdx++) {
					iobj.moveTo(iobjIdx);
					data = new SNWODPInfoObjDetails();
					data.setName(iobj.getField("ATTRINM"));
					if (!setInfoObjectDetails(map, data, connection, executionEnvironment)) {
						abort = true;
						break;
					}
					found = true;
				}
			} catch (JBapiException be) {
				found = false;
				SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
						BAPI_EXCP_IOBJ_DETAIL, be);
			} catch (SNWODPException e) {
				found = false;
				SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
					SNWODP_EXCP_IOBJ_DETAIL, e);
			} catch (LogonFailureException lfe) {
				found = false;
				SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
					LOGON_EXCP_IOBJ_DETAIL, lfe);
			}
			finally
			{
				// -- CLEANUP CALL LIST FOR BAPI_IOBJ_GETDETAIL --
				if (iobj != null) {
					iobj.release();
				}
				if (fnh!=null) {
					provider.removeCancelListener(fnh, executionEnvironment);
					fnh.release();
					}
			}
		}
		if (abort) {
			return new TreeMap<String, SNWODPInfoObjDetails>();
		}
		if (found) {
			return map;
		}
		return null;
	}


	/**
	 * Fetches data type, text flags and text table for one InfoObject and adds it to `map`. It
	 * returns false on any server or logon failure, in which case the map is left untouched.
	 */
	private boolean setInfoObjectDetails(TreeMap<String, SNWODPInfoObjDetails> map, SNWODPInfoObjDetails infoObj, SNWODPConnection connection, ExecutionEnvironment executionEnvironment) {
		// Data packet attributes are reported as handled but are never added to the map, so a
		// lookup for one still returns null.
		if (infoObj.getOlapType().equals(DATA_PACKET_ATTRIBUTE)) {
			return true;
		}
		infoObj.setIsDateType();

		SNWODPMetadataHandler fnh = null;
		JBapiStructure struct = null;

		try {
			fnh = new SNWODPMetadataHandler(provider, connection, BAPI_IOBJ_GETDETAIL);
			provider.addCancelListener(fnh, executionEnvironment);
			fnh.setImportParameter("INFOOBJECT", infoObj.getName());
			fnh.setImportParameter("VERSION", "A");
			// The checked execute is used here, unlike in the probes, because this object name is
			// expected to exist.
			fnh.executeFunction();

			// The data type comes from BAPI_IOBJ_GETDETAIL
			struct = fnh.getExportStructure("DETAILS");
			String abapType = struct.getField("DATATP");
			
			infoObj.setAbapType(abapType);

			// Do we have time dependent text?
			String hasTimeDepTextStr = struct.getField("TXTTIMFL");
			// TXTTIMFL "1" marks time-dependent texts, and any other value, including null, counts
			// as false.
			infoObj.setHasTimeDepText("1".equals(hasTimeDepTextStr));

			// Get the physical text table name
			infoObj.setTextTable(struct.getField("TXTTAB"));

			// Only set the OLAP Type if we have not got one from somewhere
			// else.
			String olapType = infoObj.getOlapType();
			// An OLAP type already taken from the cube's DIMENSIONS table wins over the
			// InfoObject's own TYPE field.
			if (olapType == null || olapType.length() == 0) {
				olapType = struct.getField("TYPE");
				infoObj.setOlapType(olapType);
			}

		} catch (JBapiException be) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
					"BAPI Exception while executing getInfoObjectDetails: "
							+ be.getMessage());
			return false;
		} catch (SNWODPException e) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
				"Exception while executing getInfoObjectDetails: ", e);
			return false;
		} catch (LogonFailureException lfe) {
			SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
				"Logon Failure while executing getInfoObjectDetails: ", lfe);
			return false;
		}
		finally
		{
			if (struct != null) {	
				struct.release();
			}
			if (fnh!=null) {
				provider.removeCancelListener(fnh, executionEnvironment);
				fnh.release();
			}
		}
		map.put(infoObj.getName(), infoObj);
		return true;
	}
}
