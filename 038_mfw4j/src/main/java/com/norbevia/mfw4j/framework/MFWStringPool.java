/*
 * Declares one teardown call, destroy, for string pool implementations.
 */
package com.norbevia.mfw4j.framework;

public interface MFWStringPool
{
   public void destroy();

}
