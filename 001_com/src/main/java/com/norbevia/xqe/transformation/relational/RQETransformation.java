package com.norbevia.xqe.transformation.relational;

import com.norbevia.xqe.query.engine.Transformation;

/**
 * All transformations that work on the relational tree go through this class.
 */
public abstract class RQETransformation extends Transformation
{
}
