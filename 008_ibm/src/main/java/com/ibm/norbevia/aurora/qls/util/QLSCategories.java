package com.ibm.norbevia.aurora.qls.util;

import com.ibm.cognos.aurora.core.logging.AthenaCategories;

/**
 * This interface contains the categories used in the QLS package.
 */
public interface QLSCategories extends AthenaCategories {

	/** QLS Query */
	public static final String QUERY = "ATHENA.core.qls.query";
	
	/** QLS Result */
	public static final String RESULT = "ATHENA.core.qls.result";
	
	/** QLS Model */
	public static final String MODEL = "ATHENA.core.qls.model";
	
	/** QLS Model Cache */
	public static final String MODEL_CACHE = "ATHENA.core.qls.model.cache";
	
	/** QLS Connection */
	public static final String CONNECTION= "ATHENA.core.qls.connection";

	/** QLS Connection Pool*/
	public static final String CONNECTION_POOL= "ATHENA.core.qls.connection.pool";
}
