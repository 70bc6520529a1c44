package com.ibm.cognos.aurora.core.logging;

/**
 * The logger categories of the aurora core; the packages built on it extend this list.
 */
public interface AthenaCategories {

	/** Aurora core */
	public static final String CORE = "ATHENA.core.aurora_core";

	/** Value formatting */
	public static final String FORMATTING = "ATHENA.core.qls_formatting";

	/** Query logical storage */
	public static final String QLS = "ATHENA.core.qls";
}
