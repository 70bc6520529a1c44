package com.norbevia.xqe.exception;

/**
 * Indicates that an exception is an internal exception.
 */
public interface IInternalException 
{
}
