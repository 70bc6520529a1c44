/*
 * Lets OLAP provider result sets stand as cube result sets, adding no members.
 */
package com.norbevia.xqe.data.providers.olap;

import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;

public interface IResultSet extends ICubeResultSet {

}
