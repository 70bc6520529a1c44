/*
 * A final class with only a private constructor, so nothing can create or extend it.
 */
package com.norbevia.xqe.query.engine;

public final class QTETransformationLoader {

	/**
	 * Not instantiable.
	 */
	private QTETransformationLoader() {
	}

    
}
