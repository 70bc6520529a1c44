package com.norbevia.xqe.metadata;

/**
 * A model object representing a physical column obtained from metadata
 */
public interface IPhysicalProcArgument extends IPhysicalColumn{
}
