/*
 * Generic marker type, parameterized by item type, that declares no methods.
 */
package com.ibm.cognos.relmd.xmlapi;

public interface Updater<T> {

}
