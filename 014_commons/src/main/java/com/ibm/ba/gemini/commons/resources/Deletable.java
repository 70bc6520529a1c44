package com.ibm.ba.gemini.commons.resources;

/**
 * Interface used to abstract things which can be deleted. 
 *
 */
public interface Deletable {

    /**
     * Delete whatever this is
     * @return - true if the resource was deleted, false otherwise
     */
	boolean delete();
}
