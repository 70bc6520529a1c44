package com.norbevia.xqe.trace;

import com.norbevia.xqe.data.providers.ProviderManager;

/**
 * Enumeration of component catergories for use as a first parameter in the {@link XQETrace} methods so that a
 * particular component or categorie of events can be selected for traces.
 */
public final class ComponentType {

    /**
     * Values are case sensitive and must match the names used in the trace control specification;
     * "Essbase" differs in case from its constant name.
     */
    public static final String UNSPECIFIED = "UNSPECIFIED";

    // **************************************************************************************************
    //
    // Specified component names - check trace control specification for use
    //
    // **************************************************************************************************
    public static final String XQE = "XQE";
    public static final String XQEODP = "XQEODP";
    public static final String CS = "CS";
    public static final String ESSBASE = "Essbase";
    public static final String ODBO = "ODBO";
    public static final String SBWODP = "SBWODP";
    public static final String SNWODP = "SNWODP";
    public static final String XMLA = "XMLA";
    public static final String MDDS = "MDDS";
    public static final String ROLAP = "ROLAP";
    public static final String NGTM1 = "NGTM1";
    public static final String TM1REST = "TM1REST";

    /**
     * Translates from provider type to ComponentType name for logging.
     * @param providerType the provider type
     * @return the provider's instance name, or <code>null</code> if the provider is unknown
     */
    public static String fromProviderType(String providerType) {
    	// Provider types are resolved through the provider registry rather than mapped to the
    	// constants in this class, so the result may be a name not listed here.
    	ProviderManager.ProviderInfo info = ProviderManager.getInstance().getProviderInfo(providerType);
    	if (info != null) {
    		return info.getInstanceName();
    	}
    	// Callers must handle null for unknown provider types; no fallback to UNSPECIFIED is made.
    	return null;
    }
}
