/*
 * Merges the table and view callbacks into one interface without adding any methods.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.elements;

public interface  TableViewHandler extends TableHandler, ViewHandler {

}
