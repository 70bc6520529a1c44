package com.norbevia.xqe.data.providers.olap.tm1rest.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * REST Connection model path parameter.
 * 
 */
public class ModelPathParameter extends AbstractConnectionParameter<String> {
	
	/**
	 * ModelPath parameter constructor
	 * @param modelPath
	 */
	public ModelPathParameter(String modelPath) {
		// Defaults to non-matchable.
		this(modelPath, false);
	}

	/**
	 * Constructs a model path parameter.
	 * @param modelPath
	 * @param isMatchable
	 */
	public ModelPathParameter(String modelPath, boolean isMatchable) {
		// The third flag is always true; the caller chooses whether it is matchable.
		super("MODEL_PATH", modelPath, true, isMatchable); //$NON-NLS-1$
	}
	
	/**
	 * Returns the connection parameter model path.
	 * @return String Model path ex: "/content/package"
	 */ 
	public String getModelPath(){
		// Unchecked cast of the stored value to String.
		return value;
	}
}
