package com.norbevia.xqe.data.providers.olap.mdds.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * This class represents a connection parameter.  It is used to store a model
 * path.
 */
public class ModelPathParameter extends AbstractConnectionParameter<String>
{
	public ModelPathParameter(String modelPath)
	{
		// By default the model path counts when the pool matches connections.
		this(modelPath, true);
	}
	
	/**
	 * Passing false for isMatchable leaves the model path out of the pool's matching.
	 */
	public ModelPathParameter(String modelPath, boolean isMatchable)
	{
		super("MODEL_PATH", modelPath, true, isMatchable);
	}
	
	public String getModelPath()
	{
		return value;
	}
}
