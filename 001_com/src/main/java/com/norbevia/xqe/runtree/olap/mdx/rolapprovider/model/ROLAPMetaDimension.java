package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.util.Pair;

import java.util.HashMap;
import java.util.List;

/**
 * Represents a dimension in the cubemodel.xml.
 * 
 * 
 */
public class ROLAPMetaDimension extends ROLAPMetaObject {

	private String type = null;
	private String localizationMethod = null;
	private ROLAPMetaDirtyDataCompensation dirtyDataCompensation = null;
	private ROLAPMetaLevel convergenceLevel = null;
	private String uuid = null;
	static private HashMap<Pair, String> tempUUIDMap;

	private static final String PUBLIC_DIMENSION = "public";
	private static final String PRIVATE_DIMENSION = "private";
	private static final int MAGIC3 = 3;

	/**
	 * Get the category for the dimension.
	 * 
	 * @return the category (Public, Private).
	 */
	public String getCategory() {
		ROLAPMetaCubeModel dimParent = (ROLAPMetaCubeModel) this.getParent();
		// Assumes the parent is a ROLAPMetaCubeModel; any other parent type throws
		// ClassCastException.
		if (dimParent.isCommonCubeModel()) {
			return PUBLIC_DIMENSION;
		} else {
			return PRIVATE_DIMENSION;
		}
	}

	/**
	 * Get the type for the dimension.
	 * 
	 * @return the type (Conventional, Time)
	 */
	public String getType() {
		if (type == null) {
			type = captureAttribute("type");
		}
		return type;
	}

	/**
	 * Get the name of the default hierarchy.
	 * 
	 * @return The name of the default hierarchy.
	 */
	public String getDefaultHierarchyName() {
		String defaultHierarchyName = null;
		List<ROLAPMetaObject> children = getChildren();
		// The first ROLAPMetaDefaultHierarchyRef child wins; if there is none the result is null.
		for (ROLAPMetaObject metaObj : children) {
			if (metaObj instanceof ROLAPMetaDefaultHierarchyRef) {
				defaultHierarchyName = metaObj.getName();
				break;
			}
		}
		return defaultHierarchyName;
	}

	/**
	 * Gets the dirty data compensation object.
	 * 
	 * @return Information about dirty data compensation.
	 */
	public ROLAPMetaDirtyDataCompensation getDirtyDataCompensation() {
		if (dirtyDataCompensation == null) {
			dirtyDataCompensation = (ROLAPMetaDirtyDataCompensation) getFirstChildByType(ROLAPMetaDirtyDataCompensation.class);
		}
		return dirtyDataCompensation;
	}

	/**
	 * If this dimension for ROLAP is a shared dimension, collect the uuid.
	 */
	public void collectUUID() {

		if (getNode() != null) {
			uuid = captureAttribute("uuid");

		}

	}

	/**
	 * Retrieves the localization method for the dimension.
	 * 
	 * @return the localizationMethod part of the parsed cubemodel.xml
	 */
	public String getLocalizationMethod() {
		// The node check lets this run after clearDOMNode, returning the captured value or null.
		if (localizationMethod == null && getNode() != null) {
			localizationMethod = captureAttribute("localizationMethod");
		}
		return localizationMethod;
	}

	/**
	 * get the default convergence level from cubemodel
	 * 
	 * @return the convergenceLevel
	 */
	public ROLAPMetaLevel getConvergenceLevel() {
		// cache the convergence level
		if (convergenceLevel == null) {
			ROLAPMetaDefaultConvergenceLevel metaConvergenceLevel = (ROLAPMetaDefaultConvergenceLevel) getFirstChildByType(ROLAPMetaDefaultConvergenceLevel.class);
			if (metaConvergenceLevel != null) {
				// the child is not ROLAPMetaReferencedLevel, we have to find it
				// in the cube model
				String name = metaConvergenceLevel.getName();
				ROLAPMetaMdSchema mdSchema = getMdSchema();
				ROLAPMetaCubeModel cubeModel = getMetaCubeModel();
				// The default convergence level is looked up in the schema by cube model name,
				// this dimension's name and the level name, not found among this dimension's own
				// children.
				ROLAPMetaObjectKey objectKey = ROLAPMetaObject.createMetaObjectKey(cubeModel
						.getName(), this.getClass(), this.getName(),
						ROLAPMetaLevel.class, name);
				convergenceLevel = (ROLAPMetaLevel) mdSchema.get(objectKey);
			}
		}
		return convergenceLevel;
	}

	/**
	 * Captures the contents for the meta object. Always clear the DOM node
	 * after capture to save memory.
	 */
	@Override
	public void captureContents() {
		super.captureContents();
		collectNames();
		collectDescriptions();
		collectComplete();
		getType();
		getLocalizationMethod();
		// Every value read from the node must be captured before clearDOMNode runs.
		collectUUID();
		clearDOMNode();
	}

	/**
	 * Checks to see what dimension type this is
	 * 
	 * @return true if it is a time dimension, otherwise false.
	 */
	public boolean isTimeDimension() {
		// Determine if this is a time dimension
		boolean isTime = false;
		// Throws NullPointerException when the dimension has no type attribute.
		if (getType().equalsIgnoreCase("time")) {
			isTime = true;
		}
		return isTime;
	}

	/**
	 * Get this dimension's security rules.
	 * 
	 * @return The security rules object for this dimension.
	 */
	public ROLAPMetaSecurityRules getSecurityRules() {
		return (ROLAPMetaSecurityRules) getChild("ROLAPMetaSecurityRules");
	}

	/**
	 * Retrieves shared ROLAP UUID for a given cube
	 * 
	 * @param cube
	 *            : the cube
	 * @return UUID part of dimension string
	 */
	public String getSharedDimensionUUID(ROLAPCube cube) {

		// A shared dimension may carry its own UUID
		if (uuid != null) {
			// A uuid attribute on the dimension takes precedence over the system-property map.
			return uuid;
		}

		// if there is no override map no UUID is available
		if (tempUUIDMap == null) {
			// The map exists only between parseSharableDimUUIDs and clearTempUUIDMap.
			return null;
		}

		// The map is keyed by cube name and dim name, look for this combination
		Pair pair = new Pair(cube.getName(), this.getName());
		String value = tempUUIDMap.get(pair);

		return (value);

	}


	/**
	 * Reads the shared dimension definitions from the system property
	 * 'shareableDimensions' and sets up the tempUUIDMap.
	 */
	public static void parseSharableDimUUIDs() {

		// Create map to store the UUID for each cube/dim
		tempUUIDMap = new HashMap<Pair, String>();
		
		// get shared dims from the system property
		String value = System.getProperty("shareableDimensions");
		if (value != null) {


			// Format is one or more definitions separated by "|", each of the form "Cubes:a,b
			// Dim:d UUID:u". For "Cubes:c1,c2 Dim:Time UUID:x", both (c1, Time) and (c2, Time) map
			// to "x".
			String[] uuidDefs = value.split("\\|");
			for (String uuidDef : uuidDefs) {

				// Parse the line on Cubes:, Dim: or UUID:
				String[] def = uuidDef.split("Cubes:|Dim:|UUID:");

				// Each definition must contain all three markers in order; otherwise def has too
				// few elements and the indexing throws ArrayIndexOutOfBoundsException.
				String[] cubes = def[1].split(",");
				for (String cube : cubes) {
					// Read the cube, dim, UUID
					String cubeName = cube.trim();
					String dimensionName = def[2].trim();
					// Unlike the cube and dimension names, the UUID is not trimmed, so any
					// trailing spaces before "|" stay in the value.
					String uuid = def[3];

					// Store this info in the map to be returned in getSharedDimensionUUID
					Pair pair = new Pair(cubeName, dimensionName);
					// If a cube and dimension pair appears more than once, the last definition
					// wins.
					tempUUIDMap.put(pair, uuid);

				}

			}

		}
	}

	/**
	 * Releases the temporary UUID map.
	 */
	public static void clearTempUUIDMap() {
		tempUUIDMap = null;
	}
}
