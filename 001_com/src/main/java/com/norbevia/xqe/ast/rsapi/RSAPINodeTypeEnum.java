package com.norbevia.xqe.ast.rsapi;

import java.util.HashMap;

/**
 * @exclude
 * Contains all defined node types which are named nodes 
 * for serialization.
 */
public final class RSAPINodeTypeEnum {
	/**
	 * Must fall within getLowNodeID()..getHighNodeID() of RSAPINodeFactory, 401004..501004.
	 */
	public static final int DATASET          = 401005;  // RSAPI Dataset
    public static final String RSAPI_DATASET = "RSAPIDataset";

    /**
     * Returns name of node type
     * @param type the node type
     * @return the name of the node type, or "Unknown"
     */
    public static String getNodeTypeName(int type) {
        String name = null;
        
        switch (type) {
            
        // Keep this switch and NAME_TO_TYPE_MAP in step, so that name-to-type and type-to-name
        // round-trip.
        case DATASET:
            name = RSAPI_DATASET;
            break;
        default:
            // Any type other than DATASET maps to "Unknown" and is never null.
            name = "Unknown";
        }
        return name;
    }

    /**
     * Filled once in the static initializer and only read afterwards.
     */
    private static final HashMap<String, Integer> NAME_TO_TYPE_MAP = new HashMap<String, Integer>();
    static {
    	NAME_TO_TYPE_MAP.put(RSAPI_DATASET, DATASET);
    }

    /**
     * Private constructor to prevent instantiation
     */
    private RSAPINodeTypeEnum() {
        // no-op
    }

    /**
     * Find the type for the node name.
     * 
     * @param name
     *            The nodes name.
     * @return Integer The type for the node name or null.
     */
    public static Integer getTypeByName(String name) {
        // Returns null for unknown names, and also for a null name, since HashMap accepts a null
        // key.
        return NAME_TO_TYPE_MAP.get(name);
    }
}
