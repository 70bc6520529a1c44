/*
 * Empty marker type that both the text and XML log viewer interfaces extend.
 */
package com.ibm.datatools.services.logViewer;

public interface LogViewer {

}
