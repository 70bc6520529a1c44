package com.norbevia.xqe.metadata;

/** Interface used to special case properties of dimensions retrieved from a DB MUN Connection */
public interface IDbDimension {
    // No methods
}
