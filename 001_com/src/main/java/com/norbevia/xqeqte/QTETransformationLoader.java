package com.norbevia.xqeqte;

/**
 * Holds only a private constructor, so it cannot be created.
 */
public final class QTETransformationLoader {

  /**
   * The constructor is private to prevent construction.
   */
  private QTETransformationLoader()
  {
	}  // constructor

}  // class QTETransformationLoader
