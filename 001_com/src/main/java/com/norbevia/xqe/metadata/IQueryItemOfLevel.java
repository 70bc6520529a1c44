/*
 * Query item variant that adds isBoolean and the owning dimension.
 */
package com.norbevia.xqe.metadata;

public interface IQueryItemOfLevel extends IQueryItem{
    public boolean isBoolean();
    public IDimension getDimension();
}
