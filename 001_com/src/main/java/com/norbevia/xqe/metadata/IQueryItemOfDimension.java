/*
 * Query item that also reports the dimension it belongs to.
 */
package com.norbevia.xqe.metadata;

public interface IQueryItemOfDimension extends IQueryItem {
    public IDimension getDimension();
}
