package com.norbevia.xqeqte;

/**
 * Base class for action libraries.
 */
public abstract class QTEActionLibrary {
}
