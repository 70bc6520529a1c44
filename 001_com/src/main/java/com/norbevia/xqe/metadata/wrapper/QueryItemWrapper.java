package com.norbevia.xqe.metadata.wrapper;

import com.norbevia.xqe.metadata.IQueryItem;

/**
 * Provides access to a wrapped query item.
 * 
 */
public interface QueryItemWrapper
{
   /**
    * Gets the query item object.
    * 
    * @return IQueryItem
    */
   public IQueryItem getQueryItem();
}
