package com.norbevia.xqe.data.providers.olap.tm1.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

// -------------------------------------------------------------------------
public class ModelPathParameter extends AbstractConnectionParameter<String>
// -------------------------------------------------------------------------
{
    // -------------------------------------------------------------------------
    // Public Constructors
    // -------------------------------------------------------------------------

    /**
     * Constructs a new ModelPathParameter object.
     * 
     * @param modelPath
     *            the path to the cube
     */

    public ModelPathParameter(String modelPath)
    {
        // Defaults to a matchable model path.
        this(modelPath, true);
    }

    // -------------------------------------------------------------------------

    /**
     * Constructs a new ModelPathParameter object.
     * 
     * @param modelPath
     *            the path to the cube
     * @param flag
     *            is this parameter matchable
     */

    public ModelPathParameter(String modelPath, boolean flag)
    {
        // The flag decides whether the model path is used when matching pooled connections.
        super("MODEL_PATH", modelPath, true, flag);
    }

    // -------------------------------------------------------------------------
    // Public Methods
    // -------------------------------------------------------------------------

    /**
     * Returns the path to the cube
     * 
     * @return the path
     */

    public String getModelPath()
    {
        // Returns the stored value unchanged, which may be null.
        return (value);
    }

    // -------------------------------------------------------------------------

}
