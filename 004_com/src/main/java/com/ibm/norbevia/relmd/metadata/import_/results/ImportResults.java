/*
 * Pairs a Handler for object type T with a Handler for context type Y.
 */
package com.ibm.norbevia.relmd.metadata.import_.results;

import com.ibm.cognos.relmd.xmlapi.Handler;

public interface ImportResults<T,Y>
{
	Handler<T> objectHandler();
	Handler<Y> contextHandler();
}
