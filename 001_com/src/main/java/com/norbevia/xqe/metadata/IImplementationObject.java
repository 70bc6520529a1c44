/*
 * Lets an object hold and hand back an untyped implementation object.
 */
package com.norbevia.xqe.metadata;

public interface IImplementationObject {
    public void   setImplementationObject(Object theIsland);
    public Object getImplementationObject(); 
}
