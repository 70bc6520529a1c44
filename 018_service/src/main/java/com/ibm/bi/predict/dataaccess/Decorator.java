package com.ibm.bi.predict.dataaccess;

/**
 * Tells how a provider's values are to be shown; a provider without one returns null.
 */
public interface Decorator {
}
